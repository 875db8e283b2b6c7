/*
 * Request pairing a WeChat code with an appIdType string.
 */
package com.tormeria.common.pojo.vo;

import lombok.Data;

@Data
public class GetWxOpenidReqVO {
    private String code;

    private String appIdType;
}
