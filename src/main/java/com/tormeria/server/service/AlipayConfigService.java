/*
 * Looks up an app's Alipay configuration by its appCode.
 */
package com.tormeria.server.service;

import com.tormeria.server.pojo.entity.UcAlipayConfigEntity;

public interface AlipayConfigService {

    UcAlipayConfigEntity getByAppCode(String appCode);
}
