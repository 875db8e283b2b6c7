/*
 * Maps a uc_baidu_empower row found by swanId; its update mapper changes only isEmpower and lets
 * the database stamp updateTime.
 */
package com.tormeria.server.pojo.entity;

import java.util.Date;

import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import tk.mybatis.mapper.annotation.KeySql;

@Data
@Table(name = "uc_baidu_empower")
public class UcBaiduEmpowerConfigEntity {
    @Id
    @KeySql(useGeneratedKeys = true)
    private Long id;

    private String swanId;

    private Integer isEmpower;

    private Date createTime;

    private Date updateTime;
}
