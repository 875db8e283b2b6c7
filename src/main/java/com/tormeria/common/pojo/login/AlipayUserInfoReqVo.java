/*
 * Request data for alipayUserinfo: an authorization code and an app code.
 */
package com.tormeria.common.pojo.login;

import lombok.Data;

@Data
public class AlipayUserInfoReqVo {
    private String code;

    private String appCode;
}
