/*
 * A filter with no column of its own that drops out of conjunctions, because and returns the other
 * filter itself rather than wrapping both.
 */
package com.daltetra.dip.eda.compute.filtering;

import com.google.common.annotations.VisibleForTesting;

public class AllFilter extends Filter {

    @VisibleForTesting
    public AllFilter(String name) {
        super(name);
    }
    
    public AllFilter() {

    }
    
    @Override
    public void trimColumnNamePrefix(String prefix) {
        // nothing to do
    }

    @Override
    public Filter and(Filter other) {
        return other;
    }
}
