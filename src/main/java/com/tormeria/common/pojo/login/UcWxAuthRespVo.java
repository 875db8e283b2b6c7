/*
 * Mirrors every field of UcWxAuthEntity and adds an isPerfect flag; Lombok's @Data supplies the
 * accessors, so no mapping logic lives here.
 */
package com.tormeria.common.pojo.login;

import java.util.Date;

import lombok.Data;

@Data
public class UcWxAuthRespVo {
    private Long id;

    private Long accountId;

    private Long userId;

    private Integer userType;

    private String wxOpenid;

    private Integer subordinateType;

    private String appIdType;

    private String nickname;

    private String headPortrait;

    private Integer status;

    private Date createTime;

    private Date updateTime;

    private Boolean isPerfect;
}
