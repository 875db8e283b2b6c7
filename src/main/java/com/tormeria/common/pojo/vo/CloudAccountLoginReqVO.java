/*
 * Login context that genLoginToken serializes whole into the Redis value; appCode and
 * loginDeviceType also form the key.
 */
package com.tormeria.common.pojo.vo;

import lombok.Data;

@Data
public class CloudAccountLoginReqVO {
    private String appCode;

    private String channelCode;

    private String loginDeviceNum;

    private String loginDeviceType;

    private String loginIp;
}
