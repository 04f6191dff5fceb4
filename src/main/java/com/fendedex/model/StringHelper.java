package com.fendedex.model;

final class StringHelper {
    /**
     * True for a string with at least one character; null and "" are empty.
     */
    static boolean isNotEmpty(CharSequence value) {
        return value != null && value.length() > 0;
    }
}
