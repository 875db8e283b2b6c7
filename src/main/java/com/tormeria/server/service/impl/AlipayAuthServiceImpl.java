/*
 * Turns an Alipay authorization code into the member's shared profile. alipayAuth loads the app's
 * config by appCode, builds an RSA2-signing client from its keys, exchanges the code for an access
 * token, then fetches member info with that token; the token step has to come first because the
 * second call needs its result. Each failure returns a code-500 BaseResponse carrying the
 * gateway's sub message or the exception's error message. The second method only forwards a
 * binding lookup to AlipayAuthMapper.
 */
package com.tormeria.server.service.impl;

import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.DefaultAlipayClient;
import com.alipay.api.request.AlipaySystemOauthTokenRequest;
import com.alipay.api.request.AlipayUserInfoShareRequest;
import com.alipay.api.response.AlipaySystemOauthTokenResponse;
import com.alipay.api.response.AlipayUserInfoShareResponse;
import com.tormeria.framework.response.BaseResponse;
import com.tormeria.server.config.ProjProperties;
import com.tormeria.server.pojo.entity.UcAlipayAuthEntity;
import com.tormeria.server.pojo.entity.UcAlipayConfigEntity;
import com.tormeria.server.pojo.vo.AlipayAuthReqVO;
import com.tormeria.server.repository.AlipayAuthMapper;
import com.tormeria.server.service.AlipayAuthService;
import com.tormeria.server.service.AlipayConfigService;
import java.util.Optional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AlipayAuthServiceImpl implements AlipayAuthService {

    private static final Logger log = LoggerFactory.getLogger(AlipayAuthServiceImpl.class);

    @Autowired
    private AlipayConfigService alipayConfigService;

    @Autowired
    private AlipayAuthMapper alipayAuthMapper;

    @Autowired
    private ProjProperties projProperties;

    @Override
    public BaseResponse<AlipayUserInfoShareResponse> alipayAuth(AlipayAuthReqVO alipayAuthReqVO) {
        UcAlipayConfigEntity config = alipayConfigService.getByAppCode(alipayAuthReqVO.getAppCode());
        // An unknown appCode stops here, before any network call.
        if (config == null) {
            return BaseResponse.error("获取支付宝配置失败");
        }
        // The client is rebuilt on every call from the current config row, so changes to that row
        // apply on the next request.
        AlipayClient alipayClient = new DefaultAlipayClient(projProperties.getAlipayGatewayUrl(), config.getAppId(),
                config.getPrivateKey(), "json", "UTF-8", config.getAlipayPublicKey(), "RSA2");
        try {
            //用授权码换取授权令牌
            AlipaySystemOauthTokenRequest tokenRequest = new AlipaySystemOauthTokenRequest();
            tokenRequest.setGrantType("authorization_code");
            tokenRequest.setCode(alipayAuthReqVO.getCode());
            AlipaySystemOauthTokenResponse tokenResponse = alipayClient.execute(tokenRequest);
            // On an error answer the body is logged and the gateway's sub message becomes the
            // response msg.
            if (!tokenResponse.isSuccess()) {
                log.error("支付宝换取授权令牌失败：{}", tokenResponse.getBody());
                return BaseResponse.error(tokenResponse.getSubMsg());
            }
            //用授权令牌获取会员信息
            AlipayUserInfoShareResponse response = alipayClient.execute(new AlipayUserInfoShareRequest(), tokenResponse.getAccessToken());
            if (!response.isSuccess()) {
                log.error("支付宝获取会员信息失败：{}", response.getBody());
                return BaseResponse.error(response.getSubMsg());
            }
            return BaseResponse.success(response);
        } catch (AlipayApiException e) {
            // Exceptions from either execute call end here and are reported with their error
            // message instead of being rethrown.
            log.error("支付宝授权出现异常:" + e.getErrMsg(), e);
            return BaseResponse.error(e.getErrMsg());
        }
    }

    @Override
    public Optional<UcAlipayAuthEntity> findByAlipayUserIdAndUserTypeAndAppCodeAndStatus(String alipayUserId, Integer userType,
                                                                                         String appCode, Integer status) {
        return alipayAuthMapper.findByAlipayUserIdAndUserTypeAndAppCodeAndStatus(alipayUserId, userType, appCode, status);
    }
}
