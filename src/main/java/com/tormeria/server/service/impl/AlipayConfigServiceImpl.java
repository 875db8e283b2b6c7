/*
 * Forwards the appCode lookup straight to AlipayConfigMapper, so a missing config comes back as
 * null for callers such as AlipayAuthServiceImpl to check.
 */
package com.tormeria.server.service.impl;

import com.tormeria.server.pojo.entity.UcAlipayConfigEntity;
import com.tormeria.server.repository.AlipayConfigMapper;
import com.tormeria.server.service.AlipayConfigService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AlipayConfigServiceImpl implements AlipayConfigService {

    @Autowired
    private AlipayConfigMapper alipayConfigMapper;

    @Override
    public UcAlipayConfigEntity getByAppCode(String appCode) {
        return alipayConfigMapper.getByAppCode(appCode);
    }
}
