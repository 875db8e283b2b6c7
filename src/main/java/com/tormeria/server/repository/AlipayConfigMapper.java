/*
 * Adds a lookup of Alipay config by appCode, which returns null when no row matches.
 */
package com.tormeria.server.repository;

import com.tormeria.server.pojo.entity.UcAlipayConfigEntity;
import org.apache.ibatis.annotations.Select;
import tk.mybatis.mapper.common.Mapper;

public interface AlipayConfigMapper extends Mapper<UcAlipayConfigEntity> {

    @Select("SELECT * FROM uc_alipay_config WHERE app_code = #{appCode}")
    UcAlipayConfigEntity getByAppCode(String appCode);
}
