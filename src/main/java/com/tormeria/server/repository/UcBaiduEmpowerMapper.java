/*
 * Reads empower rows by swanId and updates their flag.
 */
package com.tormeria.server.repository;

import com.tormeria.server.pojo.entity.UcBaiduEmpowerConfigEntity;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import tk.mybatis.mapper.common.Mapper;

public interface UcBaiduEmpowerMapper extends Mapper<UcBaiduEmpowerConfigEntity> {

    @Select("SELECT * FROM uc_baidu_empower WHERE swan_id = #{swanId}")
    UcBaiduEmpowerConfigEntity getBySwanId(String swanId);

    /**
     * Only isEmpower is taken from the entity; update_time comes from the database clock via
     * NOW(), and other fields are ignored.
     */
    @Update("UPDATE uc_baidu_empower SET is_empower = #{isEmpower}, update_time = NOW() WHERE id = #{id}")
    int updateBaiduConfigEntityById(UcBaiduEmpowerConfigEntity entity);
}
