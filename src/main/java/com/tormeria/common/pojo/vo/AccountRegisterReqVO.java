/*
 * Input to AccountServiceImpl.register, where userType must be non-null and a value of 1 also
 * creates a patient row.
 */
package com.tormeria.common.pojo.vo;

import lombok.Data;

@Data
public class AccountRegisterReqVO {
    private String appCode;

    private String accountNo;

    private String password;

    private Boolean ignorePassword;

    private Short userType;

    private Short accountType;

    private String contactMobile;
}
