/*
 * Input to alipayAuth: appCode selects the config, and code is exchanged for a token.
 */
package com.tormeria.server.pojo.vo;

import lombok.Data;

@Data
public class AlipayAuthReqVO {
    private String appCode;

    private String code;
}
