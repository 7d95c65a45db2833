/*
 * Treats null, empty and whitespace-only strings alike as empty.
 */
package com.brasavex.utils;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
