/*
 * Maps a uc_alipay_auth row linking an Alipay user id to an account and user; AlipayAuthMapper
 * looks rows up by alipayUserId, userType, appCode and status.
 */
package com.tormeria.server.pojo.entity;

import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import tk.mybatis.mapper.annotation.KeySql;

@Data
@Table(name = "uc_alipay_auth")
public class UcAlipayAuthEntity {
    @Id
    @KeySql(useGeneratedKeys = true)
    private Long id;

    private Long accountId;

    private Long userId;

    private Integer userType;

    private String appCode;

    private String alipayUserId;

    private String nickname;

    private String headPortrait;

    private Integer subordinateType;

    private Integer status;
}
