/*
 * Declares Alipay authorization, turning an app's auth code into the member info response, and a
 * lookup of stored Alipay bindings by user id, type, app and status.
 */
package com.tormeria.server.service;

import com.alipay.api.response.AlipayUserInfoShareResponse;
import com.tormeria.framework.response.BaseResponse;
import com.tormeria.server.pojo.entity.UcAlipayAuthEntity;
import com.tormeria.server.pojo.vo.AlipayAuthReqVO;
import java.util.Optional;

public interface AlipayAuthService {

    BaseResponse<AlipayUserInfoShareResponse> alipayAuth(AlipayAuthReqVO alipayAuthReqVO);

    Optional<UcAlipayAuthEntity> findByAlipayUserIdAndUserTypeAndAppCodeAndStatus(String alipayUserId, Integer userType,
                                                                                  String appCode, Integer status);
}
