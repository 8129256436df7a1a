package com.google.refine.expr;

/**
 * Thrown when the text of a formula cannot be parsed.
 */
public class ParsingException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParsingException(String message) {
        super(message);
    }
}
