/*
 * Per-column filter settings sent with a pivot request. It covers facet, date, range,
 * explicit-condition and aggregation variants in one flat model, and computes the default for
 * including empty values.
 */
package com.daltetra.dip.pivot.backend.model;

import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.List;

@UIModel
public class RowFilter {
    public ChartFilter.FilterType filterType;
    public String column;

    public AxisDef.Type columnType;
    public ChartFilter.DateFilterType dateFilterType;
    public ChartFilter.DateFilterPart dateFilterPart;
    public ChartFilter.DateRelativeOption dateFilterOption;
    public @UINullable ChartFilter.CustomOptions customOptions;

    public boolean active = true;

    public Double minValue;
    public Double maxValue;

    public String timezone;

    public List<String> excludedValues;
    public List<String> selectedValues;

    public boolean explicitExclude;
    public List<ChartFilter.ExplicitCondition> explicitConditions;

    public boolean isAGlobalFilter;
    public boolean excludeOtherValues;

    public boolean allValuesInSample;
    public boolean useMinimalUi;

    public Boolean includeEmptyValues;

    public ChartFilter.FilterSortingOptions facetSorting;

    public @UINullable ChartFilter.AggregationFilterOptions aggregationFilterOptions;

    /**
     * An explicit includeEmptyValues wins. Otherwise empties are included only for a non-global
     * filter with neither bound set. For example, a non-global filter with minValue 3 gives false.
     */
    public boolean getIncludeEmptyValuesOrDefault() {
        if (includeEmptyValues != null) {
            return includeEmptyValues;
        } else {
            return !isAGlobalFilter
                    && minValue == null
                    && maxValue == null;
        }
    }

    public boolean isAggregationFilter() {
        return filterType == ChartFilter.FilterType.AGGREGATION_FILTER;
    }
}
