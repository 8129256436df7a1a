/*
 * Wraps a translator parsing error in an unchecked exception, keeping the error for callers.
 */
package com.daltetra.dip.experimenttracking.mlflowfilter;

/**
 * Parsing error encapsulated into an in-house exception
 */
public class MLflowFilterParsingException extends RuntimeException {
    private final MLflowSearchTranslator.ParsingError parsingError;

    public MLflowFilterParsingException(MLflowSearchTranslator.ParsingError parsingError) {
        // A null error yields an empty message rather than a NullPointerException.
        super(parsingError != null? parsingError.message: "");
        this.parsingError = parsingError;
    }

    public MLflowSearchTranslator.ParsingError getParsingError() {
        return parsingError;
    }
}
