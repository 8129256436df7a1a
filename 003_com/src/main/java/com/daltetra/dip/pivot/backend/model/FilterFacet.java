/*
 * Facet data for one chart filter: discrete values with counts, numeric bounds and histogram bars
 * for ranges, and optional date-part settings.
 */
package com.daltetra.dip.pivot.backend.model;

import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.shaker.filter.FilterRequest;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;

@UIModel
public class FilterFacet {
    /**
     * One facet value. rowCount is a boxed Long, so the three-argument constructor leaves it null.
     */
    public static class Val {
        public String id;
        public String label;
        public long count;
        public Long rowCount;

        public Val(String id, String label, long count) {
            this.id = id;
            this.label = label;
            this.count = count;
        }

        public Val(String id, String label, long count, Long rowCount) {
            this.id = id;
            this.label = label;
            this.count = count;
            this.rowCount = rowCount;
        }

        /**
         * Uses the id as the label and always sets rowCount.
         */
        public Val(String id, long count, long rowCount) {
            this.id = id;
            this.label = id;
            this.count = count;
            this.rowCount = rowCount;
        }
    }

    public static class HistogramBar {
        public double minValue;
        public double maxValue;
        public long count;
    }

    public int filterIdx;
    public String column;
    public FilterRequest.FilterType type;
    public boolean isRange;
    public int filteredRecords;
    public boolean isAGlobalFilter;
    public List<Val> values = new ArrayList<>();
    public long totalNbValues;
    public int count;
    public boolean isTruncated;
    public double minValue, maxValue;
    public double globalMinValue, globalMaxValue;
    /**
     * The date part and relative option may be null.
     */
    @UINullable
    public ChartFilter.DateFilterPart part;
    @UINullable
    public ChartFilter.DateRelativeOption option;
    public List<HistogramBar> histogramBars = new ArrayList<HistogramBar>();
}
