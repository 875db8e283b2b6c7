/*
 * Returns the generated userId and accountId from a successful register call.
 */
package com.tormeria.common.pojo.vo;

import lombok.Data;

@Data
public class BaseIdRespVO {
    private Long userId;

    private Long accountId;
}
