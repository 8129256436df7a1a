/*
 * Counts rows over every combination of an x bin and a y bin. When a highlight filter is set, it
 * also counts the highlighted rows for every combination. The plan crosses a subset dimension (all
 * rows, then the highlighted subset) with the binned x and y groupings and counts each cell. The
 * flat results are split into a counts array and an optional highlightedCounts array of the same
 * length. setHighlightFilter must be called before compiling for the highlighted block to appear
 * in the plan.
 */
package com.daltetra.dip.eda.worksheets.cards.bivariate_header;

import com.daltetra.dip.eda.compute.computations.common.Count;
import com.daltetra.dip.eda.compute.computations.common.GroupedComputation;
import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.eda.compute.grouping.CrossGrouping;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.compute.grouping.SubsetGrouping;
import com.daltetra.dip.eda.compute.grouping.UnionGrouping;
import com.daltetra.dip.eda.worksheets.cards.CardResult;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractCompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.CardWithHighlight;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.GroupingHelpers;
import com.daltetra.dip.utils.ImmutableValueObject;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class BivariateHistogramCard extends Abstract2DPivotCard implements CardWithHighlight {
    public static final String TYPE = "bivariate_histogram";

    /**
     * Null means no highlight: the plan then has a single subset and highlightedCounts stays null.
     */
    @Nullable Filter highlightFilter;

    @Override
    protected CompiledCard compileNoSplitNoFilter() {
        return new AbstractCompiledCard<GroupedComputation, GroupedComputation.GroupedComputationResult>() {
            @Override
            public GroupedComputation getComputationPlan() {

                // The binning fields come from Abstract2DPivotCard, and each axis is configured
                // independently.
                Grouping xAxis = GroupingHelpers.handleCustomizableVariableGrouping(xColumn, xBinningMode, maxValuesX,
                        groupWithOthersX, xCustomBinningBoundaries, true /* appendIfNotFound */);
                Grouping yAxis = GroupingHelpers.handleCustomizableVariableGrouping(yColumn, yBinningMode, maxValuesY,
                        groupWithOthersY, yCustomBinningBoundaries, true /* appendIfNotFound */);

                // Index 0 of this union always covers all rows. Index 1, present only with a
                // highlight filter, covers the highlighted rows.
                List<Grouping> subsets = new ArrayList<>();
                subsets.add(SubsetGrouping.all());
                if (highlightFilter != null) {
                    subsets.add(new SubsetGrouping(highlightFilter));
                }

                // The subset union is the first dimension of the cross. The result is read in
                // blocks, one per subset, each holding one count per x/y combination.
                return new GroupedComputation(
                        new Count(),
                        new CrossGrouping(
                                new UnionGrouping(subsets),
                                xAxis,
                                yAxis
                        )
                );
            }

            @Override
            protected CardResult buildFromFullyAvailableResult(GroupedComputation.GroupedComputationResult result) {
                // Positions 1 and 2 are the x and y axes, because position 0 of the cross is the
                // subset union.
                List<Filter> xVals = result.groups.asCross().groups.get(1).listFilters();
                List<Filter> yVals = result.groups.asCross().groups.get(2).listFilters();
                // For 3 x bins and 2 y bins, counts has 6 entries, taken from results 0 to 5 (the
                // all-rows block).
                long[] counts = new long[xVals.size() * yVals.size()];
                for (int i = 0; i < counts.length; i++) {
                    counts[i] = result.results.get(i).as(Count.CountResult.class).count;
                }
                long[] highlightedCounts = null;
                if (highlightFilter != null) {
                    highlightedCounts = new long[xVals.size() * yVals.size()];
                    for (int i = 0; i < highlightedCounts.length; i++) {
                        // The highlighted block follows the all-rows block. With 6 cells,
                        // highlightedCounts[i] reads results 6 + i, for results 6 to 11.
                        highlightedCounts[i] = result.results.get(counts.length + i).as(Count.CountResult.class).count;
                    }
                }
                BivariateHistogramData histogramData = new BivariateHistogramData(xVals, yVals, counts, highlightedCounts);
                return new BivariateHistogramCardResult(histogramData);
            }
        };
    }


    @Override
    public void setHighlightFilter(Filter filter) {
        this.highlightFilter = filter;
    }

    public static class BivariateHistogramCardResult extends CardResult {
        public BivariateHistogramData histogram;

        public BivariateHistogramCardResult(BivariateHistogramData histogramData) {
            this.histogram = histogramData;
        }

        @SuppressWarnings("unused")
        private BivariateHistogramCardResult() {}
    }

    /**
     * Holds the x and y bin filters with the flat cell counts from the all-rows subset and, when a
     * highlight was set, the matching counts for the highlighted subset.
     */
    public static class BivariateHistogramData extends ImmutableValueObject {
        public List<Filter> xBins;
        public List<Filter> yBins;
        /**
         * Length xBins.size() * yBins.size(), in the order the grouping returned the cells.
         */
        public long[] counts;
        /**
         * Null when no highlight filter was set. Otherwise it has the same length and cell order
         * as counts.
         */
        public long @Nullable [] highlightedCounts;

        public BivariateHistogramData(List<Filter> xBins, List<Filter> yBins, long[] counts, long @Nullable [] highlightedCounts) {
            this.xBins = xBins;
            this.yBins = yBins;
            this.counts = counts;
            this.highlightedCounts = highlightedCounts;
        }

        @SuppressWarnings("unused")
        private BivariateHistogramData() {}
    }
}
