/*
 * A conjunction of child filters held in a public array, with column renaming forwarded to every
 * child in turn.
 */
package com.daltetra.dip.eda.compute.filtering;

import org.apache.commons.lang3.ArrayUtils;

public class AndFilter extends Filter {
    
    public Filter[] filters;

    private AndFilter() {
    }
    
    public AndFilter(String name, Filter... filters) {
        super(name);
        this.filters = filters;
    }
    
    @Override
    public void trimColumnNamePrefix(String prefix) {
        for (Filter filter:filters) {
            filter.trimColumnNamePrefix(prefix);
        }
    }
    
    @Override
    public Filter and(Filter other) {
        // Appends other to a new copy of the array, so chains of and stay one flat level instead
        // of nesting; the result has no name, so any name on this filter is dropped.
        return new AndFilter(null, ArrayUtils.addAll(filters, other));
    }

    
}
