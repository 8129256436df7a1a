/*
 * Turns three numeric columns into 3D scatter series. The plan nests grouped computations:
 * outermost is the grouping from GroupingHelpers.groupOverNotMissingNumericalColumns, then a
 * SubsampledGrouping capped by maxNumberOfPoints, then the cross of a highlight split and a
 * color-by split, with FetchValues of the three columns innermost. buildFromFullyAvailableResult
 * unwraps the same levels in the same order and emits one series per highlight and color-by cell.
 * highlightFilter and colorBy are read only when getComputationPlan runs, so setter calls affect
 * only plans built after them.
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
import com.daltetra.dip.eda.worksheets.models.SplitBySpec;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.daltetra.dip.utils.ImmutableValueObject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

public class ScatterPlot3DCard extends TrivariateCard implements CardWithHighlight, CardWithColorBy {

    private ScatterPlot3DCard() {}

    public ScatterPlot3DCard(Variable xColumn, Variable yColumn, Variable zColumn) {
        this.xColumn = xColumn;
        this.yColumn = yColumn;
        this.zColumn = zColumn;
    }


    public static final String TYPE = "scatter_plot_3d";


    public int symbolSize = 4;
    /**
     * Passed as the only argument of SubsampledGrouping, the cap applied at the subsampling level
     * of the plan.
     */
    public int maxNumberOfPoints = 100000;


    /**
     * Null gives a single all-rows highlight group. Otherwise rows split into the filter's matches
     * and non-matches, and only the matches are flagged as highlighted.
     */
    public @Nullable Filter highlightFilter;

    @Override
    public void setHighlightFilter(Filter filter) {
        this.highlightFilter = filter;
    }


    /**
     * Null gives a single all-rows color group, so each highlight group yields exactly one series.
     */
    public @Nullable SplitBySpec colorBy;

    @Override
    public void setColorBy(SplitBySpec colorBy) {
        this.colorBy = colorBy;
    }


    @Override
    protected CompiledCard compileNoSplitNoFilter() {
        return new AbstractCompiledCard<GroupedComputation, GroupedComputation.GroupedComputationResult>() {

            @Override
            public GroupedComputation getComputationPlan() {
                // The order x, y, z here fixes the order of fetchResult.series, which the builder
                // reads at 0, 1 and 2.
                List<String> columnNames = Stream.of(xColumn, yColumn, zColumn)
                        .map(it -> it.name)
                        .collect(Collectors.toList());

                Grouping highlightGrouping;
                if (highlightFilter == null) {
                    highlightGrouping = SubsetGrouping.all();
                } else {
                    // The filter group must come first, because the builder treats highlight index
                    // 0 as the highlighted group.
                    highlightGrouping = new UnionGrouping(new SubsetGrouping(highlightFilter), new SubsetGrouping(new NotFilter(highlightFilter)));
                }

                Grouping colorByGrouping;
                if (colorBy == null) {
                    colorByGrouping = SubsetGrouping.all();
                } else {
                    colorByGrouping = colorBy.asGrouping();
                }

                // The nesting order matters because the builder unwraps results from outer to
                // inner and must meet the cross grouping at the third level.
                return new GroupedComputation(
                        new GroupedComputation(
                                new GroupedComputation(
                                        new FetchValues(columnNames),
                                        new CrossGrouping(highlightGrouping, colorByGrouping)
                                ),
                                new SubsampledGrouping(maxNumberOfPoints)
                        ),
                        GroupingHelpers.groupOverNotMissingNumericalColumns(xColumn, yColumn, zColumn)
                );
            }

            @Override
            protected CardResult buildFromFullyAvailableResult(GroupedComputation.GroupedComputationResult result) {
                // Only the first group of the outermost grouping is read.
                GroupedComputation.GroupedComputationResult subsetGroupResult = result.results.get(0).asGrouped();
                // Only the first group of the subsampling level is read, and its results are the
                // per-cell FetchValues results.
                GroupedComputation.GroupedComputationResult subsampleGroupResult = subsetGroupResult.results.get(0).asGrouped();
                // Cross groups come back in the order passed to CrossGrouping: 0 is highlight and
                // 1 is color-by.
                GroupingResult highlightGroups = subsampleGroupResult.groups.asCross().groups.get(0);
                GroupingResult colorByGroups = subsampleGroupResult.groups.asCross().groups.get(1);

                ScatterPlot3DCardResult cardResult = new ScatterPlot3DCardResult();
                // Each series' groupIndex points into this list of color-by filters.
                cardResult.groups.addAll(colorByGroups.listFilters());

                for (int highlightIndex = 0; highlightIndex < highlightGroups.size(); highlightIndex++) {
                    for (int groupIndex = 0; groupIndex < colorByGroups.size(); groupIndex++) {
                        // Cells are flattened with highlight as the slower-varying axis. With 2
                        // highlight groups and 3 color groups, highlightIndex 1 and groupIndex 2
                        // give 1*3+2 = 5, the last of 6 results.
                        int computationIndex = highlightIndex * colorByGroups.size() + groupIndex;
                        FetchValues.FetchValuesResult fetchResult = subsampleGroupResult.results.get(computationIndex).as(FetchValues.FetchValuesResult.class);
                        ScatterPlot3DSeries series3d = new ScatterPlot3DSeries();
                        series3d.groupIndex = groupIndex;
                        // With a highlight filter there are two groups, so index 0 (the matches)
                        // is highlighted and index 1 is not.
                        series3d.isHighlighted = highlightGroups.size() > 1 && highlightIndex == 0; // no highlight if no highlight filter specified
                        series3d.xSeries = fetchResult.series.get(0);
                        series3d.ySeries = fetchResult.series.get(1);
                        series3d.zSeries = fetchResult.series.get(2);
                        cardResult.series3d.add(series3d);
                    }
                }

                return cardResult;
            }
        };
    }


    /**
     * One highlight and color-by cell. The three arrays come from one FetchValues result, in x, y,
     * z order.
     */
    public static class ScatterPlot3DSeries extends ImmutableValueObject {
        public boolean isHighlighted;
        public int groupIndex;
        public double[] xSeries, ySeries, zSeries;
    }

    /**
     * series3d holds one entry per highlight group times color group, in highlight-major order.
     * groups holds the color-by filters that groupIndex refers to.
     */
    public static class ScatterPlot3DCardResult extends CardResult {
        private ScatterPlot3DCardResult() {}

        public List<Filter> groups = new ArrayList<>();
        public List<ScatterPlot3DSeries> series3d = new ArrayList<>();
    }

}
