/*
 * Wraps any payload with a numeric code and a message so callers share one response shape;
 * instances come from the static factories, which all go through build.
 */
package com.tormeria.framework.response;

import com.tormeria.common.enums.ErrorEnum;
import lombok.Data;

@Data
public class BaseResponse<T> {

    public static final int SUCCESS_CODE = 200;

    public static final int ERROR_CODE = 500;

    private Integer code;

    private String msg;

    private T data;

    public static <T> BaseResponse<T> success(T data) {
        return build(SUCCESS_CODE, "success", data);
    }

    public static <T> BaseResponse<T> error(String msg) {
        return build(ERROR_CODE, msg, null);
    }

    /**
     * Uses the enum's own code, so error(INVALID_PARAMETER) yields code 10002.
     */
    public static <T> BaseResponse<T> error(ErrorEnum errorEnum) {
        return build(errorEnum.getCode(), errorEnum.getMessage(), null);
    }

    private static <T> BaseResponse<T> build(Integer code, String msg, T data) {
        BaseResponse<T> response = new BaseResponse<>();
        response.setCode(code);
        response.setMsg(msg);
        response.setData(data);
        return response;
    }

    public boolean isSuccess() {
        // Only 200 counts as success; the null check keeps unboxing from throwing when code was
        // never set.
        return code != null && code == SUCCESS_CODE;
    }
}
