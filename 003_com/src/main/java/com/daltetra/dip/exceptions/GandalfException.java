/*
 * Unchecked exception that always carries the same fixed message and no cause.
 */
package com.daltetra.dip.exceptions;

public class GandalfException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public GandalfException() {
        super("YOU SHALL NOT PASS!");
    }
}
