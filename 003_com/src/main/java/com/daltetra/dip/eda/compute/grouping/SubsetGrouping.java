/*
 * Defines a grouping that keeps only the rows selected by one filter; its result is a single group
 * carrying that filter.
 */
package com.daltetra.dip.eda.compute.grouping;

import com.daltetra.dip.eda.compute.filtering.AllFilter;
import com.daltetra.dip.eda.compute.filtering.Filter;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class SubsetGrouping extends Grouping {
    public static final String TYPE = "subset";
    
    public Filter filter;

    private SubsetGrouping() {}

    public SubsetGrouping(Filter filter) {
        this.filter = filter;
    }
    
    public static class SubsetGroupingResult extends GroupingResult {
        public Filter filter;
        

        private SubsetGroupingResult() {
            super();
        }

        public SubsetGroupingResult(Filter filter) {
            this.filter = filter;
        }
        
        @Override
        public List<Filter> listFilters() {
            // The single entry matches size() returning 1.
            return ImmutableList.of(filter);
        }

        @Override
        public int size() {
            return 1;
        }
        
    }
    
    /**
     * Shortcut for a subset built on AllFilter, giving one group over the whole input.
     */
    public static SubsetGrouping all() {
        return new SubsetGrouping(new AllFilter());
    }

}
