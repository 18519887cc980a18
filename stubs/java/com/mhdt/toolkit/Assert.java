/*
 * Stand-in for the maker's com.mhdt toolkit (no registry serves it): argument and state checks
 * that throw with the caller's message.
 */
package com.mhdt.toolkit;

import com.mhdt.degist.Validate;

public class Assert {

    public static void notNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void notNullOrEmpty(String value, String message) {
        if (Validate.isNullOrEmpty(value)) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void state(boolean expression, String message) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }
}
