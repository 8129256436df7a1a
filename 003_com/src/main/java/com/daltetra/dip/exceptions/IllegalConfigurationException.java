/*
 * Unchecked exception for invalid or incomplete settings; the varargs constructor builds its
 * message with String.format, so ("bad %s", "port") gives "bad port".
 */
package com.daltetra.dip.exceptions;

/**
 * Thrown when settings are invalid or incomplete.
 */
public class IllegalConfigurationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public IllegalConfigurationException(String message) {
        super(message);
    }

    public IllegalConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public IllegalConfigurationException(String format, Object... args) {
        super(String.format(format, args));
    }
}
