/*
 * Holds account, user and Alipay profile fields together with a token string, in a data class
 * whose accessors, equals and hashCode come from Lombok's @Data.
 */
package com.tormeria.common.pojo.login;

import lombok.Data;

@Data
public class AlipayLoginRespVO {
    private Long accountId;

    private Long userId;

    private String appCode;

    private Short accountType;

    private Short accountStatus;

    private Integer userType;

    private Integer status;

    private Integer isActive;

    private String contactMobile;

    private String alipayUserId;

    private String nickname;

    private String headPortrait;

    private Integer subordinateType;

    private String token;
}
