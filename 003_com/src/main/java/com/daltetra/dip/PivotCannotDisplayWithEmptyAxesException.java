package com.daltetra.dip;

/**
 * Thrown when a chart cannot be drawn because all its axes are empty.
 */
public class PivotCannotDisplayWithEmptyAxesException extends ApplicativeException {

    private static final long serialVersionUID = 1L;

    public PivotCannotDisplayWithEmptyAxesException() {
        super("Empty axes", "The chart cannot be displayed because all its axes are empty.");
    }
}
