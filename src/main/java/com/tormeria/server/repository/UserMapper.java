/*
 * Gives uc_user the generic tk.mybatis CRUD methods with no custom queries.
 */
package com.tormeria.server.repository;

import com.tormeria.server.pojo.entity.UserEntity;
import tk.mybatis.mapper.common.Mapper;

public interface UserMapper extends Mapper<UserEntity> {
}
