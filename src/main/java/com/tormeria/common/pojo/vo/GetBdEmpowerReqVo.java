/*
 * Request holding a swanid and an isQuery flag, with Lombok-generated accessors.
 */
package com.tormeria.common.pojo.vo;

import lombok.Data;

@Data
public class GetBdEmpowerReqVo {
    private String swanid;

    private Integer isQuery;
}
