/*
 * Builds one column filter per explicit condition and uses them to clear entries of a per-row
 * boolean array for an in-memory table. The constructor maps each condition's column type to a
 * numerical range, single-value alphanumeric or date filter. filter then tests every row against
 * all of those filters together.
 */
package com.daltetra.dip.shaker.filter;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.shaker.text.StringMatchingMode;
import com.daltetra.dip.shaker.text.StringNormalizationMode;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;

public class ExplicitExcludeFilter  implements DisplayFilter {
    private List<DisplayFilterColumn> columnFilters = new ArrayList<>();

    public ExplicitExcludeFilter(List<ChartFilter.ExplicitCondition> explicitConditions) {
        for (ChartFilter.ExplicitCondition explicitCondition : explicitConditions) {
            DisplayFilterColumn filter = getFilterFromExplicitCondition(explicitCondition);
            if (filter != null) {
                columnFilters.add(filter);
            }
        }
    }

    /**
     * Any column type other than NUMERICAL, ALPHANUM or DATE yields null, which the constructor
     * skips. Dates with a RANGE filter type use min and max; other date types use the single value
     * as a one-element set.
     */
    private DisplayFilterColumn getFilterFromExplicitCondition(ChartFilter.ExplicitCondition explicitCondition) {
        switch (explicitCondition.columnType) {
            case NUMERICAL:
                return new NumericalRangeFilter(explicitCondition.column, explicitCondition.minValue, explicitCondition.maxValue, false);
            case ALPHANUM:
                return new AlphanumValueFilter(explicitCondition.column, new String[]{explicitCondition.singleValue}, false, StringMatchingMode.FULL_STRING,
                        StringNormalizationMode.EXACT);
            case DATE:
                if (explicitCondition.dateFilterType == ChartFilter.DateFilterType.RANGE) {
                    return new DateRangeFilter(explicitCondition.column, explicitCondition.minValue, explicitCondition.maxValue, false);
                } else {
                    return new DateNonRangeFilter(explicitCondition.column, explicitCondition.dateFilterPart,
                            Sets.newHashSet(new String[]{explicitCondition.singleValue}), false);
                }
        }

        return null;
    }

    @Override
    public void filter(MemTable table, boolean[] filters) {
        for(int i = 0; i < table.rows.size(); ++i) {
            MemRow row = table.rows.get(i);
            // Starts true, so acc ends as the AND of every filterRow result; with no column
            // filters it stays true and the row is cleared.
            boolean acc = true;
            for (DisplayFilterColumn columnFilter : columnFilters) {
                Column cd = table.getColumn(columnFilter.column);
                acc &= columnFilter.filterRow(row, cd);
            }
            // This only ever clears entries: a false entry stays false, and a true one becomes
            // false when every column filter returned true.
            filters[i] &= !acc;
        }
    }
}
