/*
 * Groups rows of one numeric column into bins. The settings choose a binning mode (AUTO by
 * default), an optional bin count, optional custom bounds, and whether to keep missing values. The
 * nested result holds the final edges and turns them into one interval filter per bin, plus a
 * missing-value filter when hasNA is set.
 */
package com.daltetra.dip.eda.compute.grouping;

import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.eda.compute.filtering.IntervalFilter;
import com.daltetra.dip.eda.compute.filtering.MissingValueFilter;
import com.daltetra.dip.eda.worksheets.models.BinningMode;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class BinnedGrouping extends Grouping {
    
    public static final String TYPE = "binned";

    public String column;
    
    public BinningMode mode = BinningMode.AUTO;
    
    public boolean keepNA = false;
    public @Nullable Integer nbBins = null;
    public double @Nullable [] customBounds = null;
    
    private BinnedGrouping() {
    }
    
    public BinnedGrouping(String column) {
        this.column = column;
    }
    
    public BinnedGrouping(String column, BinningMode mode, boolean keepNA, @Nullable Integer nbBins, double @Nullable [] customBounds) {
        this.column = column;
        this.mode = mode;
        this.keepNA = keepNA;
        this.nbBins = nbBins;
        this.customBounds = customBounds;
    }

    public static class BinnedGroupingResult extends GroupingResult {
        
        public String column;
        public double[] edges;
        public boolean hasNA;
        
        public List<Filter> listFilters() {
            List<Filter> filters = new ArrayList<>();
            // Each adjacent pair of edges gives one LEFT-closed interval, so edges {0, 10, 20}
            // give 0 to 10 and 10 to 20; with fewer than two edges, no interval is made.
            for (int i = 1; i < edges.length ; i++) {
                double left = edges[i - 1];
                double right = edges[i];
                filters.add(new IntervalFilter(column, left, right, IntervalFilter.ClosedMode.LEFT));
            }
            // Missing values get their own group, placed after all the intervals.
            if (hasNA) {
                filters.add(new MissingValueFilter(column));

            }
            return filters;
        }

        public int size() {
            // Matches the listFilters count, and max keeps an empty edges array from giving minus
            // one. For example, edges {0, 10, 20} with hasNA give 3.
            return Math.max(edges.length - 1, 0) + (hasNA ? 1 : 0);
        }
    }
}
