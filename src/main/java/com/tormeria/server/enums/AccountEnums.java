/*
 * Holds account status codes; register stores NORMAL's value 1 in each new account's status.
 */
package com.tormeria.server.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

public class AccountEnums {

    /**
     * 账号状态，与用户状态取值一致
     */
    @Getter
    @AllArgsConstructor
    public enum AccountStatusEnum {
        /** 正常 */
        NORMAL((short) 1);

        private final Short value;
    }
}
