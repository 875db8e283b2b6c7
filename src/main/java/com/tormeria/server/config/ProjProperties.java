package com.tormeria.server.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Bound from the proj prefix; for example, proj.wx-api-url becomes the RestTemplate root URI.
 */
@Data
@Component
@ConfigurationProperties("proj")
public class ProjProperties {

    /** 支付宝开放平台网关 */
    private String alipayGatewayUrl;

    /** 百度 accessToken 接口 */
    private String getAccessTokenUrl;

    /** 百度 sessionKey 接口 */
    private String getSessionKeyUrl;

    /** 百度 swanid 与 openid 映射接口 */
    private String swanOpenAdd;

    /** 微信公众号接口地址 */
    private String wxApiUrl;

    private String wxAppid;

    private String wxSecret;
}
