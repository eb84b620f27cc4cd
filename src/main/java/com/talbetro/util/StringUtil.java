/*
 * Both overloads end in String.join with ", ". ["a", "b"] gives "a, b", and an empty list gives
 * "". The array form wraps its array with Arrays.asList without copying it.
 */
package com.talbetro.util;

import java.util.Arrays;
import java.util.List;

/**
 * Text helpers for log messages.
 */
public final class StringUtil {
    private StringUtil() {
    }

    /**
     * @param values values to list; null gives an empty text
     * @return the values separated by ", "
     */
    public static String convertToString(List<String> values) {
        return values == null ? "" : String.join(", ", values);
    }

    public static String convertToString(String[] values) {
        return values == null ? "" : convertToString(Arrays.asList(values));
    }
}
