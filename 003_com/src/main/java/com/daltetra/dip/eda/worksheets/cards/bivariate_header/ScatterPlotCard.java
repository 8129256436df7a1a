/*
 * Builds a scatter-plot card. It asks the compute engine for the X and Y values of rows where both
 * columns are non-missing numbers, subsamples them to maxNumberOfPoints, and then splits them by
 * the optional highlight filter crossed with the optional colorBy split. Each cell of that split
 * becomes one ScatterPlotSeries. getComputationPlan and buildFromAvailableResult must agree on
 * this nesting, because the result is read back by position: outer group, then subsample group,
 * then cross cells. When showTrend is set, every cell also fits a PolynomialCurve, and its
 * parameters go into that series' trend.
 */
package com.daltetra.dip.eda.worksheets.cards.bivariate_header;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.bivariate.FitCurve;
import com.daltetra.dip.eda.compute.computations.common.GroupedComputation;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.computations.multivariate.FetchValues;
import com.daltetra.dip.eda.compute.curves.PolynomialCurve;
import com.daltetra.dip.eda.compute.engine.ComputationResultDataStreamer;
import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.eda.compute.filtering.NotFilter;
import com.daltetra.dip.eda.compute.grouping.CrossGrouping;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.compute.grouping.GroupingResult;
import com.daltetra.dip.eda.compute.grouping.SubsampledGrouping;
import com.daltetra.dip.eda.compute.grouping.SubsetGrouping;
import com.daltetra.dip.eda.compute.grouping.UnionGrouping;
import com.daltetra.dip.eda.worksheets.cards.BivariateCard;
import com.daltetra.dip.eda.worksheets.cards.CardResult;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractCompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.CardWithColorBy;
import com.daltetra.dip.eda.worksheets.cards.common.CardWithHighlight;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.GroupingHelpers;
import com.daltetra.dip.eda.worksheets.models.SplitBySpec;
import com.daltetra.dip.utils.ImmutableValueObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class ScatterPlotCard extends BivariateCard implements CardWithHighlight, CardWithColorBy {
    public static final String TYPE = "scatter_plot";

    /**
     * One drawable point set. xSeries and ySeries come from the same fetched rows, so index i of
     * one pairs with index i of the other. groupIndex points into ScatterPlotCardResult.groups.
     */
    public static class ScatterPlotSeries extends ImmutableValueObject {
        public boolean isHighlighted;
        public int groupIndex;
        public double[] xSeries;
        public double[] ySeries;
        /**
         * Stays null when showTrend is off or when the curve fit for this cell is not available.
         * The series still carries its points in that case.
         */
        public PolynomialCurve.@Nullable ParametrizedPolynomialCurve trend; // nullable
    }

    public static class ScatterPlotCardResult extends CardResult {
        /**
         * Filters of the colorBy split, in the order that series groupIndex values refer to. Holds
         * a single entry when colorBy is null, as the loop in buildFromAvailableResult relies on.
         */
        List<Filter> groups = new ArrayList<>();
        public List<ScatterPlotSeries> series = new ArrayList<>();

        private ScatterPlotCardResult() {
        }
    }

    public int symbolSize = 4;

    /**
     * Passed to SubsampledGrouping, which wraps the highlight/colour split. The cap therefore
     * applies to all points together before they are split into series, not to each series
     * separately.
     */
    public int maxNumberOfPoints = 100_000;// number of points for the scatter-plot

    boolean showTrend;// whether to show a trend to highlight (working underneath: fitting a polynomial curve)

    @Nullable
    Filter highlightFilter;// null = nothing to highlight

    @Nullable
    SplitBySpec colorBy;// null = nothing to split by

    @Override
    public void setHighlightFilter(Filter filter) {
        this.highlightFilter = filter;
    }

    @Override
    public void setColorBy(SplitBySpec colorBy) {
        this.colorBy = colorBy;
    }

    @Override
    // well not that of other Bivariate but regrouping by highlightFilter AND splittingBy
    protected CompiledCard compileNoSplitNoFilter() {
        return new AbstractCompiledCard<GroupedComputation, GroupedComputation.GroupedComputationResult>() {

            @Override
            public GroupedComputation getComputationPlan() {
                Grouping highlightGrouping;
                // Without a filter all rows form one group. With a filter, the union lists the
                // matching rows first and the rest second, and buildFromAvailableResult relies on
                // that order when it flags index 0 as highlighted.
                if (highlightFilter == null) {
                    highlightGrouping = SubsetGrouping.all();
                } else {
                    highlightGrouping = new UnionGrouping(
                            new SubsetGrouping(highlightFilter),// The good ones to highlight FIRST
                            new SubsetGrouping(new NotFilter(highlightFilter))
                    );
                }

                Grouping colorByGrouping;
                if (colorBy == null) {
                    colorByGrouping = SubsetGrouping.all();
                } else {
                    colorByGrouping = colorBy.asGrouping();
                }

                List<Computation> subComputations = new ArrayList<>();// first is fetchValues, then fitCurve if needed
                FetchValues fetchValues = new FetchValues(Arrays.asList(xColumn.name, yColumn.name));
                subComputations.add(fetchValues);
                // The fit runs inside every cell of the cross grouping, so each highlight/colour
                // combination gets its own trend.
                if (showTrend) {
                    FitCurve fitCurve = new FitCurve(xColumn.name, yColumn.name, new PolynomialCurve(1));
                    subComputations.add(fitCurve);
                }

                // Nesting from outside in: keep rows whose X and Y are non-missing numbers,
                // subsample that set, then cross highlight groups with colour groups and run the
                // fetch (and the optional fit) in every cell.
                return new GroupedComputation(
                        new GroupedComputation(
                                new GroupedComputation(
                                        new MultiComputation(subComputations),
                                        new CrossGrouping(
                                                highlightGrouping,
                                                colorByGrouping
                                        )
                                ),
                                new SubsampledGrouping(maxNumberOfPoints)
                        ),
                    GroupingHelpers.groupOverNotMissingNumericalColumns(xColumn, yColumn)
                );
            }

            @Override
            protected CardResult buildFromAvailableResult(GroupedComputation.GroupedComputationResult result, ComputationResultDataStreamer dataStreamer) {
                // Only group 0 is read at the non-missing level and at the subsample level. If
                // either level is unavailable, the whole card becomes unavailable with that
                // level's first unavailable cause.
                ComputationResult topLevelSubsetResult = result.results.get(0);
                if (!topLevelSubsetResult.isAvailable()) {
                    return buildFromUnavailableResult(topLevelSubsetResult.getFirstUnavailableResult());
                }
                ComputationResult subsampleResult = topLevelSubsetResult.asGrouped().results.get(0);
                if (!subsampleResult.isAvailable()) {
                    return buildFromUnavailableResult(subsampleResult.getFirstUnavailableResult());
                }

                GroupedComputation.GroupedComputationResult subsampleGroupResult = subsampleResult.asGrouped();
                // here, we need to identify highlighted, if they exist, and group by colorBy or keep as is
                GroupingResult highlightGroups = subsampleGroupResult.groups.asCross().groups.get(0);
                GroupingResult colorByGroups = subsampleGroupResult.groups.asCross().groups.get(1);

                ScatterPlotCardResult cardResult = new ScatterPlotCardResult();
                cardResult.groups.addAll(colorByGroups.listFilters());

                for (int highlightIndex = 0; highlightIndex < highlightGroups.size(); highlightIndex++) {
                    for (int groupIndex = 0; groupIndex < colorByGroups.size(); groupIndex++) {// will be 1 if no colorBy
                        // Cells are laid out with highlight as the outer index. For example, with
                        // 2 highlight groups and 3 colours, highlight 1 and colour 2 read result 1
                        // * 3 + 2 = 5.
                        int computationIndex = highlightIndex * colorByGroups.size() + groupIndex;
                        ComputationResult computationResult = subsampleGroupResult.results.get(computationIndex);
                        // A missing fetch in any cell makes the whole card unavailable, whereas a
                        // missing trend further down only leaves that one series without a curve.
                        if (!computationResult.isAvailable()) {
                            return buildFromUnavailableResult(computationResult.getFirstUnavailableResult());
                        }

                        ComputationResult firstResult = computationResult.asMulti().get(0);
                        if (!firstResult.isAvailable()) {
                            return buildFromUnavailableResult(firstResult.getFirstUnavailableResult());
                        }

                        ScatterPlotSeries series = new ScatterPlotSeries();
                        series.groupIndex = groupIndex;
                        // The flag is set only when a highlight filter split the rows in two.
                        // SubsetGrouping.all() gives a single group, so no series is flagged.
                        series.isHighlighted = highlightGroups.size() > 1 && highlightIndex == 0;// NB hardcoded good values in highlighted

                        FetchValues.FetchValuesResult fetchValuesResult = firstResult.as(FetchValues.FetchValuesResult.class);
                        // FetchValues was built with X before Y, so series 0 holds X and series 1
                        // holds Y.
                        series.xSeries = fetchValuesResult.series.get(0);
                        series.ySeries = fetchValuesResult.series.get(1);

                        if (showTrend) {
                            // Multi entry 1 exists only because showTrend added FitCurve after
                            // FetchValues when the plan was built.
                            ComputationResult secondResult = computationResult.asMulti().get(1);
                            if (secondResult.isAvailable()) {
                                FitCurve.FitCurveResult fitCurveResult = secondResult.as(FitCurve.FitCurveResult.class);
                                series.trend = (PolynomialCurve.ParametrizedPolynomialCurve) fitCurveResult.parametrized;// TODO Nullability
                            }
                        }

                        cardResult.series.add(series);
                    }
                }

                return cardResult;
            }
        };
    }

}
