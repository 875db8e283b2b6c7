/*
 * Status codes are kept as Integer, the type UcBdAuthMapper's openid lookup takes for its status
 * filter.
 */
package com.tormeria.server.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

public class WxAuthEnums {

    @Getter
    @AllArgsConstructor
    public enum WxAuthStatusEnum {
        /** 已绑定 */
        NORMAL(1),
        /** 已解绑 */
        UNBIND(0);

        private final Integer value;
    }
}
