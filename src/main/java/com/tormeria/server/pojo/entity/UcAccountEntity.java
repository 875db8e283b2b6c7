/*
 * Maps a uc_account row; register fills it and stores a BCrypt hash, not the raw text, in
 * password.
 */
package com.tormeria.server.pojo.entity;

import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import tk.mybatis.mapper.annotation.KeySql;

@Data
@Table(name = "uc_account")
public class UcAccountEntity {
    /**
     * The database generates this on insert and writes it back into the entity, which register
     * relies on to return it.
     */
    @Id
    @KeySql(useGeneratedKeys = true)
    private Long accountId;

    private Long userId;

    private String accountNo;

    private String password;

    private String relatedMobileNumber;

    private String appCode;

    private Short userType;

    private Short accountType;

    private Short status;

    private Integer isActive;
}
