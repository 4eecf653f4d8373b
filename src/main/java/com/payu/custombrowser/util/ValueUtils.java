package com.payu.custombrowser.util;

public final class ValueUtils {

    private ValueUtils() {
    }

    // The value as text; null when there is none
    public static String getString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    // The text as an int; 0 when it is no number
    public static int parse(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
