/*
 * Response wrapping a single openid string; Lombok generates its accessors.
 */
package com.tormeria.common.pojo.vo;

import lombok.Data;

@Data
public class GetWxOpenidRespVO {
    private String openid;
}
