/*
 * Groups an openId, its sessionKey and a phone number for one Baidu login.
 */
package com.tormeria.server.pojo.bo;

import lombok.Data;

@Data
public class BaiduLoginDTO {
    private String openId;

    private String sessionKey;

    private String phoneNumber;
}
