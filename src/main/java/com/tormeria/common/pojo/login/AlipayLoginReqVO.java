/*
 * Carries the request fields for an Alipay login; AlipayLoginService.alipayLogin takes it together
 * with a caller IP and a source string.
 */
package com.tormeria.common.pojo.login;

import lombok.Data;

@Data
public class AlipayLoginReqVO {
    private String appCode;

    private String code;

    private String encrypdata;

    private String alipayUserId;

    private Integer userType;

    private Integer subordinateType;

    private String loginDeviceNum;

    private String loginDeviceType;

    private String channelCode;
}
