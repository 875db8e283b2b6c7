/*
 * Carries the same user, account, openid and profile fields as UcWxAuthEntity, without its id,
 * status and timestamps.
 */
package com.tormeria.common.pojo.login;

import lombok.Data;

@Data
public class WxBindingReqVo {
    private String wxOpenid;

    private Integer subordinateType;

    private String appIdType;

    private Long userId;

    private Integer userType;

    private Long accountId;

    private String nickname;

    private String headPortrait;
}
