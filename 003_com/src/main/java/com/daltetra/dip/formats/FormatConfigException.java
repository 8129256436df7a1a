/*
 * Unchecked exception, since it extends IllegalArgumentException, that carries only a message.
 */
package com.daltetra.dip.formats;

public class FormatConfigException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    public FormatConfigException(String message) {
        super(message);
    }

}
