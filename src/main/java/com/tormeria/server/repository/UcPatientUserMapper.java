/*
 * Looks up a patient row by userId, returning an empty Optional when there is none.
 */
package com.tormeria.server.repository;

import com.tormeria.server.pojo.entity.UcPatientUserEntity;
import java.util.Optional;
import org.apache.ibatis.annotations.Select;
import tk.mybatis.mapper.common.Mapper;

public interface UcPatientUserMapper extends Mapper<UcPatientUserEntity> {

    @Select("SELECT * FROM uc_patient_user WHERE user_id = #{userId}")
    Optional<UcPatientUserEntity> findByUserId(Long userId);
}
