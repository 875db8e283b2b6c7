/*
 * Pairs each error code with a Chinese message; BaseResponse.error(ErrorEnum) copies both into a
 * response, so a code such as 10002 never counts as success.
 */
package com.tormeria.common.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum ErrorEnum {

    LOGIN_WX_ERROR(10001, "登录失败"),
    INVALID_PARAMETER(10002, "参数错误"),
    BD_GET_PHONE_FAILED(20001, "获取百度手机号失败"),
    BD_GET_SESSIONKEY_FAILED(20002, "获取百度sessionkey失败"),
    BD_GET_TOKEN_FAILED(20003, "获取百度accessToken失败");

    private final Integer code;

    private final String message;
}
