/*
 * Unchecked error raised when a chart refers to a column that does not exist. It carries a fixed
 * code and title, the missing name and, optionally, where the column was used.
 */
package com.daltetra.dip.exceptions;

public class PivotMissingColumnException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public final String code = "MISSING_COLUMN";
    public final String title = "Unable to build chart";
    public String invalidColumnName;

    public PivotMissingContext pivotMissingContext;

    public PivotMissingColumnException(String invalidColumnName) {
        super(String.format("Column %s does not exist", invalidColumnName));
        this.invalidColumnName = invalidColumnName;
    }

    public PivotMissingColumnException(String invalidColumnName, PivotMissingContext pivotMissingContext) {
        super(String.format("Column %s does not exist", invalidColumnName) + getMessageForMissingContext(pivotMissingContext));
        this.invalidColumnName = invalidColumnName;
        this.pivotMissingContext = pivotMissingContext;
    }

    /**
     * Builds the message suffix from the context. Column x in FILTERS gives "Column x does not
     * exist (used in filters)", while null adds nothing.
     */
    private static String getMessageForMissingContext(PivotMissingContext pivotMissingContext) {
        String baseMessage = " (used %s)";
        if (pivotMissingContext == PivotMissingContext.FILTERS) {
            return String.format(baseMessage, "in filters");
        } else if (pivotMissingContext == PivotMissingContext.BREAK_DOWN) {
            return String.format(baseMessage, "to break down");
        }
        return "";
    }

}
