/*
 * Maps a uc_wx_auth row tying a WeChat openid to an account and user; UcBdAuthMapper reads and
 * inserts these rows.
 */
package com.tormeria.server.pojo.entity;

import java.util.Date;

import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import tk.mybatis.mapper.annotation.KeySql;

@Data
@Table(name = "uc_wx_auth")
public class UcWxAuthEntity {
    /**
     * Generated by the database and written back into the entity when UcBdAuthMapper.save inserts
     * it.
     */
    @Id
    @KeySql(useGeneratedKeys = true)
    private Long id;

    private Long accountId;

    private Long userId;

    private Integer userType;

    private String wxOpenid;

    private Integer subordinateType;

    private String appIdType;

    private String nickname;

    private String headPortrait;

    private Integer status;

    private Date createTime;

    private Date updateTime;
}
