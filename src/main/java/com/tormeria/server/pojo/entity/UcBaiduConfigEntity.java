/*
 * Maps per-app Baidu credentials and a stored accessToken; BaiduConfigMapper rewrites all four
 * non-id columns of a row at once.
 */
package com.tormeria.server.pojo.entity;

import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import tk.mybatis.mapper.annotation.KeySql;

@Data
@Table(name = "uc_baidu_config")
public class UcBaiduConfigEntity {
    @Id
    @KeySql(useGeneratedKeys = true)
    private Long id;

    private String appCode;

    private String appKey;

    private String appSecret;

    private String accessToken;
}
