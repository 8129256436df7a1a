package com.daltetra.dip;

/**
 * Thrown when a chart has no row left to show because its filters removed every row.
 */
public class PivotAllFilteredOutException extends ApplicativeException {

    private static final long serialVersionUID = 1L;

    public PivotAllFilteredOutException() {
        super("No rows", "All rows have been filtered out.");
    }
}
