/*
 * Adds one custom Alipay auth lookup to tk.mybatis's generic CRUD mapper.
 */
package com.tormeria.server.repository;

import com.tormeria.server.pojo.entity.UcAlipayAuthEntity;
import java.util.Optional;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import tk.mybatis.mapper.common.Mapper;

public interface AlipayAuthMapper extends Mapper<UcAlipayAuthEntity> {

    /**
     * LIMIT 1 returns at most one row and an empty Optional means no match; with several matches
     * the chosen row is unspecified, since there is no ORDER BY.
     */
    @Select("SELECT * FROM uc_alipay_auth WHERE alipay_user_id = #{alipayUserId} AND user_type = #{userType}"
            + " AND app_code = #{appCode} AND status = #{status} LIMIT 1")
    Optional<UcAlipayAuthEntity> findByAlipayUserIdAndUserTypeAndAppCodeAndStatus(@Param("alipayUserId") String alipayUserId,
            @Param("userType") Integer userType, @Param("appCode") String appCode, @Param("status") Integer status);
}
