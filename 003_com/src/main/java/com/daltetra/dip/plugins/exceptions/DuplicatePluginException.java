/*
 * Checked exception for a duplicate plugin, carrying only the caller's message.
 */
package com.daltetra.dip.plugins.exceptions;

public class DuplicatePluginException extends Exception {

    private static final long serialVersionUID = 1L;

    public DuplicatePluginException(String message) {
        super(message);
    }
}
