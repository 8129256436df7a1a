/*
 * Renders EDA filters as readable text: a value filter becomes its values joined by ", ", and an
 * interval filter becomes bracket notation whose brackets show which ends are closed. A bound at
 * the largest double magnitude is shown as an infinity sign instead of a number.
 */
package com.daltetra.dip.recipes.eda;

import com.daltetra.dip.eda.compute.filtering.AnumFilter;
import com.daltetra.dip.eda.compute.filtering.IntervalFilter;

public final class FilterFormatter {
	
	private FilterFormatter() {
		
	}

    public static String formatValue(AnumFilter anumFilter) {
        return String.join(", ", anumFilter.values);
    }

    public static String formatValue(IntervalFilter intervalFilter) {
        // A bound that is not strictly inside the range of finite doubles prints as infinity: left
        // -Double.MAX_VALUE, right 5.0 and closed LEFT give "[-∞, 5.0)".
        String left = intervalFilter.left > -Double.MAX_VALUE ? Double.toString(intervalFilter.left) : "-\u221E";
        String right = intervalFilter.right < Double.MAX_VALUE ? Double.toString(intervalFilter.right) : "+\u221E";
        switch (intervalFilter.closed) {
            case LEFT: return String.format("[%s, %s)", left, right);
            case RIGHT: return String.format("(%s, %s]", left, right);
            case BOTH: return String.format("[%s, %s]", left, right);
            case NEITHER: return String.format("(%s, %s)", left, right);
            // Reached only if the closed mode holds a value other than the four handled above.
            default: throw new RuntimeException(String.format("Unexpected closed mode for interval filter: %s", intervalFilter.closed));
        }
    }
}
