/*
 * Builds a parallel-coordinates plot over several numeric columns, with optional highlighting by a
 * filter and optional coloring by a split. The computation plan nests three groupings: an outer
 * grouping built by GroupingHelpers from the columns, then subsampling to maxNumberOfPoints, then
 * a cross of highlight groups and color groups, with each innermost cell fetching the column
 * values. buildFromFullyAvailableResult unwraps the same nesting in the same order and emits one
 * ParallelCoordinates entry per cross cell. The nesting order and the cross argument order are
 * what make the index arithmetic in the result builder correct.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.compute.computations.common.GroupedComputation;
import com.daltetra.dip.eda.compute.computations.multivariate.FetchValues;
import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.eda.compute.filtering.NotFilter;
import com.daltetra.dip.eda.compute.grouping.CrossGrouping;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.compute.grouping.GroupingResult;
import com.daltetra.dip.eda.compute.grouping.SubsampledGrouping;
import com.daltetra.dip.eda.compute.grouping.SubsetGrouping;
import com.daltetra.dip.eda.compute.grouping.UnionGrouping;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractCompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.CardWithColorBy;
import com.daltetra.dip.eda.worksheets.cards.common.CardWithHighlight;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.GroupingHelpers;
import com.daltetra.dip.eda.worksheets.cards.common.Series;
import com.daltetra.dip.eda.worksheets.models.SplitBySpec;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.daltetra.dip.utils.ImmutableValueObject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public class ParallelCoordinatesPlotCard extends MultivariateCard implements CardWithHighlight, CardWithColorBy {

    public static final String TYPE = "parallel_coordinates_plot";

    /**
     * Passed to SubsampledGrouping as the limit on how many rows are fetched for the plot.
     */
    public int maxNumberOfPoints = 10000;
    public @Nullable Filter highlightFilter;
    public @Nullable SplitBySpec colorBy;

    public ParallelCoordinatesPlotCard(List<Variable> columns) {
        this.columns = columns;
    }

    /** Constructor for jackson */
    private ParallelCoordinatesPlotCard() {}

    @Override
    public void setColorBy(SplitBySpec colorBy) {
        this.colorBy = colorBy;
    }

    @Override
    public void setHighlightFilter(Filter filter) {
        this.highlightFilter = filter;
    }

    @Override
    protected CompiledCard compileNoSplitNoFilter() {
        return new AbstractCompiledCard<GroupedComputation, GroupedComputation.GroupedComputationResult>() {

            @Override
            public GroupedComputation getComputationPlan() {
                Grouping highlightGrouping;
                // Without a filter there is one highlight group covering all rows; with one there
                // are two: matching rows first, then the rest.
                if (highlightFilter == null) {
                    highlightGrouping = SubsetGrouping.all();
                } else {
                    highlightGrouping = new UnionGrouping(new SubsetGrouping(highlightFilter), new SubsetGrouping(new NotFilter(highlightFilter)));
                }
                Grouping groupByGrouping;
                if (colorBy == null) {
                    groupByGrouping = SubsetGrouping.all();
                } else {
                    groupByGrouping = colorBy.asGrouping();
                }
                // Result unwrapping depends on this nesting: level one is the outer column
                // grouping, level two the subsample, level three the cross of highlight and color
                // groups.
                return new GroupedComputation(
                        new GroupedComputation(
                                new GroupedComputation(new FetchValues(getColumnNames()), new CrossGrouping(highlightGrouping, groupByGrouping)),
                                new SubsampledGrouping(maxNumberOfPoints)),
                                GroupingHelpers.groupOverNotMissingNumericalColumns(columns));
            }

            @Override
            protected CardResult buildFromFullyAvailableResult(GroupedComputation.GroupedComputationResult result) {
                // Only the first group of the outer grouping is read; results of any further outer
                // groups are ignored.
                GroupedComputation.GroupedComputationResult subsetGroupResult = result.results.get(0).asGrouped();
                GroupedComputation.GroupedComputationResult subsampleGroupResult = subsetGroupResult.results.get(0).asGrouped();
                // Index 0 is the highlight grouping and index 1 the color grouping, matching the
                // argument order of the CrossGrouping above.
                GroupingResult highlightGroups = subsampleGroupResult.groups.asCross().groups.get(0);
                GroupingResult groupByGroups = subsampleGroupResult.groups.asCross().groups.get(1);

                ParallelCoordinatesPlotCardResult cardResult = new ParallelCoordinatesPlotCardResult();
                cardResult.groups.addAll(groupByGroups.listFilters());
                for (int highlightIndex = 0; highlightIndex < highlightGroups.size(); highlightIndex++) {
                    for (int groupIndex = 0; groupIndex < groupByGroups.size(); groupIndex++) {
                        // Assumes row-major layout with the highlight grouping varying slowest;
                        // for example, with 2 highlight groups and 3 color groups, highlightIndex
                        // 1 and groupIndex 2 give 1*3+2 = 5.
                        int computationIndex = highlightIndex * groupByGroups.size() + groupIndex;
                        FetchValues.FetchValuesResult fetchResult = subsampleGroupResult.results.get(computationIndex).as(FetchValues.FetchValuesResult.class);
                        ParallelCoordinates coordinates = new ParallelCoordinates();
                        coordinates.groupIndex = groupIndex;
                        // Index 0 is the filter-matching subset only when two highlight groups
                        // exist; with a single all-rows group, no line is marked highlighted.
                        coordinates.isHighlighted = highlightGroups.size() > 1 && highlightIndex == 0;
                        coordinates.columnSeries = fetchResult.series.stream().map(s -> new Series(s)).collect(Collectors.toList());
                        cardResult.parallelCoordinates.add(coordinates);
                    }
                }
                return cardResult;
            }

        };
    }

    public static class ParallelCoordinates extends ImmutableValueObject {
        public boolean isHighlighted;
        public int groupIndex;
        public List<Series> columnSeries;
    }

    public static class ParallelCoordinatesPlotCardResult extends CardResult {
        /**
         * Filters of the color groups, in the order that ParallelCoordinates.groupIndex refers to.
         */
        List<Filter> groups = new ArrayList<>();
        List<ParallelCoordinates> parallelCoordinates = new ArrayList<>();
    }

}
