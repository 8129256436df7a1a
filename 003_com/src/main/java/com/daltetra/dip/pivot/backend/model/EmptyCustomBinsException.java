/*
 * Unchecked exception whose message is given directly or built with String.format.
 */
package com.daltetra.dip.pivot.backend.model;

public class EmptyCustomBinsException extends RuntimeException {
    public EmptyCustomBinsException(String message) {
        super(message);
    }

    /**
     * A bad format or argument list makes String.format throw before this exception is created.
     */
    public EmptyCustomBinsException(String format, Object... args) {
        super(String.format(format, args));
    }

    private static final long serialVersionUID = 1L;
}
