/*
 * Mirrors the fields of UcBaiduEmpowerConfigEntity except its database id.
 */
package com.tormeria.common.pojo.vo;

import java.util.Date;

import lombok.Data;

@Data
public class BaiduEmpowerResVo {
    private String swanId;

    private Integer isEmpower;

    private Date createTime;

    private Date updateTime;
}
