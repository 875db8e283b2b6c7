/*
 * Minimal uc_user row; register inserts it first so its generated userId can key the account and
 * patient rows.
 */
package com.tormeria.server.pojo.entity;

import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import tk.mybatis.mapper.annotation.KeySql;

@Data
@Table(name = "uc_user")
public class UserEntity {
    @Id
    @KeySql(useGeneratedKeys = true)
    private Long userId;

    private Short userStatus;
}
