/*
 * Declares account registration, which returns the new user and account ids wrapped in a
 * BaseResponse.
 */
package com.tormeria.server.service;

import com.tormeria.common.pojo.vo.AccountRegisterReqVO;
import com.tormeria.common.pojo.vo.BaseIdRespVO;
import com.tormeria.framework.response.BaseResponse;

public interface IAccountService {

    BaseResponse<BaseIdRespVO> register(AccountRegisterReqVO accountRegisterReqVO);
}
