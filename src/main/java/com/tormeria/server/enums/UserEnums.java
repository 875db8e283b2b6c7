/*
 * Holds user status and type codes; register gives each new user NORMAL status 1 and adds a
 * patient row only for type 1.
 */
package com.tormeria.server.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

public class UserEnums {

    @Getter
    @AllArgsConstructor
    public enum UserStatusEnum {
        /** 正常 */
        NORMAL((short) 1),
        /** 信息不完善 */
        IMPERFECT((short) 2);

        private final Short userStatusValue;
    }

    @Getter
    @AllArgsConstructor
    public enum UserTypeEnum {
        /** 患者 */
        PATIENT(1);

        private final Integer userTypeValue;
    }
}
