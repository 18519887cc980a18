/*
 * Stand-in for the maker's com.mhdt toolkit (no registry serves it): the validation error type.
 */
package com.mhdt;

public class ValidateSupport {

    public static class ValidateException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public ValidateException(String message) {
            super(message);
        }
    }
}
