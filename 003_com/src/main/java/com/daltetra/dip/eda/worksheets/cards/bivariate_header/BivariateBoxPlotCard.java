/*
 * Builds a card that bins one column into groups and draws a box plot of the other column's values
 * within each group. getAxisVariable picks which column is binned and getAggregatedVariable
 * returns the other one. The compiled card turns the card's binning settings into a grouping
 * through GroupingHelpers and runs the BoxPlotFragment computation once per group. It then turns
 * each per-group result into a fragment and pairs the fragments with the group filters in a
 * BivariateBoxPlotCardResult.
 */
package com.daltetra.dip.eda.worksheets.cards.bivariate_header;

import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.common.GroupedComputation;
import com.daltetra.dip.eda.compute.engine.ComputationResultDataStreamer;
import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.worksheets.cards.BivariateCard;
import com.daltetra.dip.eda.worksheets.cards.CardResult;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractCompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.GroupingHelpers;
import com.daltetra.dip.eda.worksheets.cards.fragments.BoxPlotFragment;
import com.daltetra.dip.eda.worksheets.models.BinningMode;
import com.daltetra.dip.eda.worksheets.models.Variable;

import java.util.ArrayList;
import java.util.List;

/**
 * Card summarizing associations between a categorical and continuous column using a box plot.
 *
 * When one variable is continuous and the other categorical, the axis with the categorical column
 * has bins, the other displays the BoxPlot for the values in that bin.
 *
 */
public class BivariateBoxPlotCard extends BivariateCard {
    public static final String TYPE = "bivariate_box_plot";

    /**
     * Passed to GroupingHelpers, together with groupOthers, binningMode and
     * customBinningBoundaries, to build the grouping of the axis column.
     */
    public int maxValues = 5;
    public boolean groupOthers = true;
    BinningMode binningMode = BinningMode.AUTO;
    /**
     * Empty by default; it only goes to GroupingHelpers with the other binning settings.
     */
    public double[] customBinningBoundaries = new double[0];

    /**
     * Chooses the binned column. For x continuous and y categorical it returns y. For x
     * categorical and y continuous, or both continuous, it returns x. Two categorical columns
     * throw, because there is no continuous column to summarize.
     */
    private Variable getAxisVariable() {
        if (xColumn.isCategorical() && yColumn.isCategorical()) {
            throw new RuntimeException("Box plot cannot be computed on two categorical variables");
        }

        // If x is continuous and y categorical, swap them
        if (xColumn.isContinuous() && !yColumn.isContinuous()) {
            return yColumn;
        } else {
            return xColumn;
        }
    }
    /**
     * Compares by reference against xColumn, so it always returns whichever column getAxisVariable
     * did not pick. It calls getAxisVariable again, so it throws in the same case.
     */
    private Variable getAggregatedVariable() {
        return getAxisVariable() == xColumn ? yColumn : xColumn;
    }



    @Override
    protected CompiledCard compileNoSplitNoFilter() {
        return new AbstractCompiledCard<GroupedComputation, GroupedComputation.GroupedComputationResult>() {
            @Override
            public GroupedComputation getComputationPlan() {
                // appendIfNotFound is passed as true. The resulting grouping defines the bins
                // along the axis.
                Grouping grouping = GroupingHelpers.handleCustomizableVariableGrouping(getAxisVariable(), binningMode, maxValues,
                        groupOthers, customBinningBoundaries, true /* appendIfNotFound */);
                // The box plot plan is built on the aggregated column's name and repeated for
                // every group of the axis grouping.
                return new GroupedComputation(
                        BoxPlotFragment.getComputationPlan(getAggregatedVariable().name),
                        grouping);
            }

            @Override
            protected CardResult buildFromAvailableResult(GroupedComputation.GroupedComputationResult result, ComputationResultDataStreamer dataStreamer) {
                // The group filters come from the result's own grouping. They describe the bins
                // that were actually computed, not the card's settings.
                List<Filter> axisVals = result.groups.listFilters();
                List<BoxPlotFragment> boxPlots = new ArrayList<>();
                // Builds one fragment per entry of result.results, in that order, so boxPlots has
                // exactly as many entries as there are per-group results.
                for (ComputationResult cr: result.results) {
                    boxPlots.add(BoxPlotFragment.build(cr));
                }
                // The axis and aggregated columns are resolved again from the card's current
                // xColumn and yColumn when the result is built.
                return new BivariateBoxPlotCardResult(boxPlots, axisVals, getAxisVariable(), getAggregatedVariable());
            }
        };
    }

    public static class BivariateBoxPlotCardResult extends CardResult {
        public List<BoxPlotFragment> boxPlots; //indexed by bin/value of the agg_by variable
        public List<Filter> axisVals; //values of the axis variable
        public Variable axisVariable, aggregatedVariable;

        public BivariateBoxPlotCardResult(List<BoxPlotFragment> boxPlots, List<Filter> axisVals,
                                          Variable axisVariable, Variable aggregatedVariable) {
            this.boxPlots = boxPlots;
            this.axisVals = axisVals;
            this.axisVariable = axisVariable;
            this.aggregatedVariable = aggregatedVariable;
        }

        @SuppressWarnings("unused")
        private BivariateBoxPlotCardResult() {}
    }
}
