/*
 * Queries and inserts uc_wx_auth rows, by openid or by user, on top of tk.mybatis's generic
 * mapper.
 */
package com.tormeria.server.repository;

import com.tormeria.server.pojo.entity.UcWxAuthEntity;
import java.util.Optional;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import tk.mybatis.mapper.common.Mapper;

public interface UcBdAuthMapper extends Mapper<UcWxAuthEntity> {

    @Select("SELECT * FROM uc_wx_auth WHERE wx_openid = #{wxOpenid} AND subordinate_type = #{subordinateType}"
            + " AND app_id_type = #{appIdType} AND status = #{status} LIMIT 1")
    Optional<UcWxAuthEntity> findByWxOpenidAndSubordinateTypeAndAppIdTypeAndStatus(@Param("wxOpenid") String wxOpenid,
            @Param("subordinateType") Integer subordinateType, @Param("appIdType") String appIdType, @Param("status") Integer status);

    /**
     * Unlike the openid lookup this has no status filter, so a row of any status can come back.
     */
    @Select("SELECT * FROM uc_wx_auth WHERE user_id = #{userId} AND user_type = #{userType} LIMIT 1")
    Optional<UcWxAuthEntity> findByUserIdAndUserType(@Param("userId") Long userId, @Param("userType") Integer userType);

    /**
     * Delegates to tk.mybatis insert, which writes null fields as NULL instead of skipping them as
     * insertSelective does.
     */
    default int save(UcWxAuthEntity entity) {
        return insert(entity);
    }
}
