/*
 * Groups rows of one column by its string values. The settings hold the column, an optional cap on
 * the number of values, optional values to exclude, and whether to add an others group. The nested
 * result turns the chosen values into filters: each value becomes an AnumFilter holding just that
 * value. An optional final Others group negates the set of all listed values, so together the
 * groups cover every row.
 */
package com.daltetra.dip.eda.compute.grouping;

import com.daltetra.dip.eda.compute.filtering.AnumFilter;
import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.eda.compute.filtering.NotFilter;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class AnumGrouping extends Grouping {

    public static final String TYPE = "anum";
    
    public String column;

    public @Nullable Integer maxValues;
    public @Nullable List<String> excludeValues;
    public boolean groupOthers;
    
    private AnumGrouping() {
    }
    
    public AnumGrouping(String column) {
        // Defaults to at most 20 values, no excluded values and no others group.
        this(column, 20, false);
    }
    
    public AnumGrouping(String column, @Nullable Integer maxValues, boolean groupOthers) {
        this(column, maxValues, null, groupOthers);
    }
    
    public AnumGrouping(String column, @Nullable Integer maxValues, @Nullable List<String> excludeValues, boolean groupOthers) {
        this.column = column;
        this.maxValues = maxValues;
        this.excludeValues = excludeValues;
        this.groupOthers = groupOthers;
    }
    
    public static class AnumGroupingResult extends GroupingResult {
        
        public String[] values;
        public String column;
        public boolean hasOthers;
        public boolean hasAllValues;
        
        private AnumGroupingResult() {}
        
        @VisibleForTesting
        public AnumGroupingResult(String column, String[] values, boolean hasOthers, boolean hasAllValues) {
            this.values = values;
            this.column = column;
            this.hasOthers = hasOthers;
            this.hasAllValues = hasAllValues;
        }
        
        public List<Filter> listFilters() {
            // Builds the filters in the order of values and puts the Others group last.
            // ImmutableSet.of rejects a null value, and copyOf removes duplicates. For example,
            // values {"a","b"} with hasOthers give a, b and NOT {a,b} named Others.
            List<Filter> filters = new ArrayList<>();
            for (String value:values) {
                filters.add(new AnumFilter(column, ImmutableSet.of(value)));
            }
            if (hasOthers) {
                filters.add(new NotFilter("Others", new AnumFilter(column, ImmutableSet.copyOf(values))));
            }
            return filters;
        }

        public int size() {
            // Counts the same groups that listFilters builds, so {"a","b"} with hasOthers gives 3.
            return values.length + (hasOthers ? 1 : 0);
        }
    }
}
