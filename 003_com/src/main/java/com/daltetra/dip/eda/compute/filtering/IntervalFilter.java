/*
 * A filter on one numeric column between two double bounds, where ClosedMode selects LEFT, RIGHT,
 * BOTH or NEITHER.
 */
package com.daltetra.dip.eda.compute.filtering;

public class IntervalFilter extends Filter {
    
    public String column;
    
    public double left;
    public double right;

    public ClosedMode closed;
    
    public IntervalFilter(String column, double left, double right, ClosedMode closed) {
        // Stores the bounds as given, with no check that left is at most right.
        this.column = column;
        this.closed = closed;
        this.left = left;
        this.right = right;
    }

    private IntervalFilter() {
    }
    
    
    
    @Override
    public void trimColumnNamePrefix(String prefix) {
        // Uses the same rule as the other column filters and strips the prefix only on a match.
        if (column.startsWith(prefix)) {
            column = column.substring(prefix.length());
        }
    }

    public static enum ClosedMode {
        LEFT,
        RIGHT,
        BOTH,
        NEITHER;
    }


}
