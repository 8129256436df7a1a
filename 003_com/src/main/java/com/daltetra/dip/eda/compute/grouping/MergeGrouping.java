/*
 * Collapses an inner grouping into a single group whose filter combines all of the inner result's
 * filters.
 */
package com.daltetra.dip.eda.compute.grouping;

import com.daltetra.dip.eda.compute.filtering.AllFilter;
import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.eda.compute.filtering.NotFilter;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class MergeGrouping extends Grouping {
    public static final String TYPE = "merge";
    
    private Grouping innerGrouping;
    
    public MergeGrouping(Grouping grouping) {
        innerGrouping = grouping;
    }
    
    private MergeGrouping() {};
    
    public static class MergeGroupingResult extends GroupingResult {
        
        private GroupingResult innerGroupingResult;
        
        Filter getFilter() {
            // Builds NOT(All AND NOT f1 AND NOT f2 ...), which by De Morgan matches a row when at
            // least one inner filter does; with no inner filters it is just the negation of
            // AllFilter.
            Filter current = new AllFilter();
            for (Filter innerFilter : innerGroupingResult.listFilters()) {
                current = current.and(new NotFilter(innerFilter));
            }
            return new NotFilter(current);
        }
        
        @Override
        public List<Filter> listFilters() {
            return ImmutableList.of(getFilter());
        }

        @Override
        public int size() {
            // Always one group, whatever the inner result's size.
            return 1;
        }
        
    }
}
