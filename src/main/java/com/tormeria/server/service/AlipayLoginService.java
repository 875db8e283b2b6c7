/*
 * Declares Alipay login, which also takes the caller's IP and a source string, and an Alipay user
 * info lookup returning the raw share response.
 */
package com.tormeria.server.service;

import com.alipay.api.response.AlipayUserInfoShareResponse;
import com.tormeria.common.pojo.login.AlipayLoginReqVO;
import com.tormeria.common.pojo.login.AlipayUserInfoReqVo;
import com.tormeria.framework.response.BaseResponse;

public interface AlipayLoginService {

    BaseResponse alipayLogin(String ip, AlipayLoginReqVO alipayLoginReqVO, String source);

    BaseResponse<AlipayUserInfoShareResponse> alipayUserinfo(AlipayUserInfoReqVo alipayUserInfoReqVo);
}
