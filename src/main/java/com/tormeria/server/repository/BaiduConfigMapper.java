/*
 * Reads and rewrites per-app Baidu config rows.
 */
package com.tormeria.server.repository;

import com.tormeria.server.pojo.entity.UcBaiduConfigEntity;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import tk.mybatis.mapper.common.Mapper;

public interface BaiduConfigMapper extends Mapper<UcBaiduConfigEntity> {

    @Select("SELECT * FROM uc_baidu_config WHERE app_code = #{appCode}")
    UcBaiduConfigEntity getByAppCode(String appCode);

    /**
     * Writes every listed column from the entity, so null fields overwrite stored values; returns
     * the number of rows changed, 0 for an unknown id.
     */
    @Update("UPDATE uc_baidu_config SET app_code = #{appCode}, app_key = #{appKey}, app_secret = #{appSecret},"
            + " access_token = #{accessToken} WHERE id = #{id}")
    int updateBaiduConfigEntityById(UcBaiduConfigEntity entity);
}
