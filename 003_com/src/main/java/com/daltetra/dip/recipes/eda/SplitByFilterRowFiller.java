/*
 * Records in a row how a split-by filter chose its rows. It always writes split_mode, and it
 * writes split_by and split_value only for filter kinds that carry them.
 */
package com.daltetra.dip.recipes.eda;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.eda.compute.filtering.AllFilter;
import com.daltetra.dip.eda.compute.filtering.AnumFilter;
import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.eda.compute.filtering.IntervalFilter;
import com.daltetra.dip.eda.compute.filtering.MissingValueFilter;

import java.util.Objects;

public class SplitByFilterRowFiller {

    private final ColumnFactory cf;

    public SplitByFilterRowFiller(ColumnFactory cf) {
        this.cf = cf;
    }

    public void fill(Row row, Filter filter) {
        if (filter instanceof AllFilter) {
            row.put(cf.column("split_mode"), "ALL_ROWS");
        }
        else if (filter instanceof AnumFilter anumFilter) {
            row.put(cf.column("split_mode"), "CATEGORY");
            row.put(cf.column("split_by"), anumFilter.column);
            row.put(cf.column("split_value"), FilterFormatter.formatValue(anumFilter));
        }
        else if (filter instanceof IntervalFilter intervalFilter) {
            row.put(cf.column("split_mode"), "INTERVAL");
            row.put(cf.column("split_by"), intervalFilter.column);
            row.put(cf.column("split_value"), FilterFormatter.formatValue(intervalFilter));
        }
        else if (filter instanceof MissingValueFilter missingValueFilter) {
            // Missing-value splits carry no value, so split_value stays unset.
            row.put(cf.column("split_mode"), "MISSING_VALUES");
            row.put(cf.column("split_by"), missingValueFilter.column);
        }
        else if (Objects.equals(filter.name, "Others")) {
            row.put(cf.column("split_mode"), "OTHER_ROWS");
        }
        else {
            // Any other filter fails here rather than leaving split_mode unset.
            throw new IllegalArgumentException(String.format("Unexpected filter resulting from split-by: %s", filter.getClass().getSimpleName()));
        }
    }
}
