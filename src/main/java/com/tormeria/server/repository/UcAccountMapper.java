/*
 * Finds an account by phone within one user type and app, matching the phone against either the
 * account number or the related mobile number.
 */
package com.tormeria.server.repository;

import com.tormeria.server.pojo.entity.UcAccountEntity;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import tk.mybatis.mapper.common.Mapper;

public interface UcAccountMapper extends Mapper<UcAccountEntity> {

    /**
     * Matches accounts of any status; LIMIT 1 gives at most one row, null when none matches, and
     * an unspecified one when several do, as there is no ORDER BY.
     */
    @Select("SELECT * FROM uc_account WHERE user_type = #{userType} AND app_code = #{appCode}"
            + " AND (account_no = #{phone} OR related_mobile_number = #{phone}) LIMIT 1")
    UcAccountEntity selectByUserTypeAndAppCodeAndAccountNoOrRelatedMobileNumber(
            @Param("userType") Short userType, @Param("appCode") String appCode, @Param("phone") String phone);

    /**
     * Same lookup narrowed to one status, such as AccountStatusEnum.NORMAL's value 1.
     */
    @Select("SELECT * FROM uc_account WHERE user_type = #{userType} AND app_code = #{appCode} AND status = #{status}"
            + " AND (account_no = #{phone} OR related_mobile_number = #{phone}) LIMIT 1")
    UcAccountEntity selectByUserTypeAndAppCodeAndStatusAndAccountNoOrRelatedMobileNumber(
            @Param("userType") Short userType, @Param("appCode") String appCode, @Param("status") Short status, @Param("phone") String phone);
}
