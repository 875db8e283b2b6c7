/*
 * Maps per-app Alipay settings; AlipayAuthServiceImpl builds its client from the appId, privateKey
 * and alipayPublicKey of the row matching appCode.
 */
package com.tormeria.server.pojo.entity;

import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import tk.mybatis.mapper.annotation.KeySql;

@Data
@Table(name = "uc_alipay_config")
public class UcAlipayConfigEntity {
    @Id
    @KeySql(useGeneratedKeys = true)
    private Long id;

    private String appCode;

    private String appId;

    private String privateKey;

    private String alipayPublicKey;

    /** AlipayEncrypt 解密用的 AES 密钥 */
    private String secret;
}
