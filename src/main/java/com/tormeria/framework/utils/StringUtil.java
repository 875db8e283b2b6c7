/*
 * Null-safe blank checks: null, empty and whitespace-only strings such as "  " count as blank.
 */
package com.tormeria.framework.utils;

public class StringUtil {

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }
}
