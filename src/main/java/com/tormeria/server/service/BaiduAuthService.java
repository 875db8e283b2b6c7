/*
 * Declares the six Baidu-side authorization operations, each wrapping its result in a
 * BaseResponse: a login that takes encrypted data, an IV, a code, an app code and a union id,
 * account binding, openid lookup, access-token retrieval by app code, and two empower queries.
 */
package com.tormeria.server.service;

import com.tormeria.common.pojo.login.UcWxAuthRespVo;
import com.tormeria.common.pojo.login.WxBindingReqVo;
import com.tormeria.common.pojo.vo.BaiduEmpowerResVo;
import com.tormeria.common.pojo.vo.GetBdEmpowerReqVo;
import com.tormeria.common.pojo.vo.GetWxOpenidReqVO;
import com.tormeria.common.pojo.vo.GetWxOpenidRespVO;
import com.tormeria.framework.response.BaseResponse;
import com.tormeria.server.pojo.bo.BaiduLoginDTO;

public interface BaiduAuthService {
    BaseResponse<BaiduLoginDTO> getPhoneNumber(String encrypdata, String ivdata, String code, String appCode, String unionId);

    BaseResponse<UcWxAuthRespVo> bdBinding(WxBindingReqVo reqVo);


    BaseResponse<GetWxOpenidRespVO> getBdOpenid(GetWxOpenidReqVO reqVo);

    BaseResponse<String> getbdAccessToken(String appCode);

    BaseResponse<Boolean> getBdEmpower(GetBdEmpowerReqVo reqVo);

    BaseResponse<BaiduEmpowerResVo> getEmpowerTime(GetBdEmpowerReqVo reqVo);
}
