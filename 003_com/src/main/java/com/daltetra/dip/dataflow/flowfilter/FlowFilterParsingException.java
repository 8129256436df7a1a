package com.daltetra.dip.dataflow.flowfilter;

/**
 * Unchecked exception carrying a ParsingError; its message is the error's message, or empty when
 * the error is null, and getParsingError returns the error unchanged.
 */
public class FlowFilterParsingException extends RuntimeException {
    private FlowFilterExpressionEvaluator.ParsingError parsingError;

    public FlowFilterParsingException(FlowFilterExpressionEvaluator.ParsingError parsingError) {
        super(parsingError != null ? parsingError.message : "");
        this.parsingError = parsingError;

    }

    public FlowFilterExpressionEvaluator.ParsingError getParsingError() {
        return parsingError;
    }
}
