package com.daltetra.dip.docgen.resolver;

/**
 * A placeholder used where it does not apply, which is a fault of the template.
 */
public class BadTemplatePlaceholderException extends PlaceholderExpectedException {
    private static final long serialVersionUID = 1L;

    public BadTemplatePlaceholderException(String message) {
        super(message);
    }
}
