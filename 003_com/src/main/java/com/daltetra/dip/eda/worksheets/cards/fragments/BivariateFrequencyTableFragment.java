/*
 * Plans and assembles a two-way table of row counts for variables x and y. The plan crosses "all
 * rows plus each x group" with "all rows plus each y group" and counts each cell, so one
 * computation yields the grand total, both sets of margins and every cell. buildFrequencyTable
 * reads those counts back by position from the flat result list and drops the leading "all"
 * entries from the labels. It then derives expected counts under independence from the margins.
 */
package com.daltetra.dip.eda.worksheets.cards.fragments;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.common.Count;
import com.daltetra.dip.eda.compute.computations.common.GroupedComputation;
import com.daltetra.dip.eda.compute.filtering.AllFilter;
import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.eda.compute.grouping.CrossGrouping;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.compute.grouping.SubsetGrouping;
import com.daltetra.dip.eda.compute.grouping.UnionGrouping;
import com.daltetra.dip.eda.worksheets.cards.common.GroupingHelpers;
import com.daltetra.dip.eda.worksheets.models.BinningMode;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
public class BivariateFrequencyTableFragment extends ImmutableValueObject {

    /**
     * Labels of each column in the table
     */
    public List<Filter> xValues;
    /**
     * Labels of each row in the table
     */
    public List<Filter> yValues;

    /**
     * Total of all table
     */
    public long total;

    /**
     * Counts of each cell in the table (X * Y)
     */
    public long[] counts;

    /**
     * Expected counts of each cell in the table (X * Y)
     */
    public double[] expectedCounts;

    /**
     * Totals by column
     */
    public long[] xCounts;

    /**
     * Totals by row
     */
    public long[] yCounts;

    /**
     * keepNA is true for both axes, which only matters for continuous variables, since only the
     * binning path of handleCustomizableVariableGrouping uses it.
     */
    public static Computation getFrequencyTablePlan(
            final Variable x,
            final Variable y,
            final BinningMode xBinningMode,
            final BinningMode yBinningMode,
            final @Nullable Integer maxValuesX,
            final @Nullable Integer maxValuesY,
            final boolean groupWithOthersX,
            final boolean groupWithOthersY,
            final double[] xCustomBinningBoundaries,
            final double[] yCustomBinningBoundaries) {

        Grouping xGrouping = GroupingHelpers.handleCustomizableVariableGrouping(
            x,
            xBinningMode,
            maxValuesX,
            groupWithOthersX,
            xCustomBinningBoundaries,
            true);

        Grouping yGrouping = GroupingHelpers.handleCustomizableVariableGrouping(
            y,
            yBinningMode,
            maxValuesY,
            groupWithOthersY,
            yCustomBinningBoundaries,
            true);

        // The all-rows subset comes first in each union, so position 0 on each axis is the axis
        // total, which buildFrequencyTable relies on.
        return new GroupedComputation(
                new Count(),
                new CrossGrouping(
                        new UnionGrouping(
                                new SubsetGrouping(new AllFilter()),
                                xGrouping),
                        new UnionGrouping(
                                new SubsetGrouping(new AllFilter()),
                                yGrouping)));
    }

    public static BivariateFrequencyTableFragment buildFrequencyTable(ComputationResult genericResult) {
        GroupedComputation.GroupedComputationResult result = genericResult.asGrouped();

        // Group 0 of the cross is the x union and group 1 is the y union, matching the order in
        // getFrequencyTablePlan.
        List<Filter> xFilters = result.asGrouped()
                .groups.asCross().groups.get(0)
                .listFilters();
        List<Filter> yFilters = result.asGrouped()
                .groups.asCross().groups.get(1)
                .listFilters();

        //Individual value filters without the all grouping filter
        List<Filter> xValues = xFilters.subList(1, xFilters.size());
        // subList(1, ...) drops the all-rows filter; the resulting lists are views over the
        // returned filter lists.
        List<Filter> yValues = yFilters.subList(1, yFilters.size());

        int nbXValues = xValues.size();
        int nbYValues = yValues.size();
        int nbTotalCells = nbXValues * nbYValues;

        // Result 0 pairs all x with all y, which gives the grand total.
        long totalCount = result.results.get(0).as(Count.CountResult.class).count;

        long[] counts = new long[nbTotalCells];
        for (int i = 0; i < nbXValues; i++) {
            for (int j = 0; j < nbYValues; j++) {
                // Results are read with x as the outer index and a stride of nbYValues+1, and each
                // axis is offset by 1 for its all entry; with 3 y values, cell (i=1, j=2) is at
                // 2*4+3 = 11.
                counts[i * nbYValues + j] = result
                        .results.get((i+1) * (nbYValues+1) + (j+1))
                        .as(Count.CountResult.class).count;
            }
        }

        long[] xCounts = new long[nbXValues];
        long[] yCounts = new long[nbYValues];
        for (int i = 0; i < nbXValues; i++) {
            // Position (i+1, 0) pairs x group i with all y, giving that column's total.
            xCounts[i] = result.results.get((i+1) * (nbYValues+1)).as(Count.CountResult.class).count;
        }
        for (int j = 0; j < nbYValues; j++) {
            // Position (0, j+1) pairs all x with y group j, giving that row's total.
            yCounts[j] = result.results.get(j+1).as(Count.CountResult.class).count;
        }

        double[] expectedCounts = new double[nbTotalCells];
        // With a zero total, the expected counts stay at 0 instead of dividing by zero.
        if (totalCount > 0) {
            for (int i = 0; i < nbXValues; i++) {
                for (int j = 0; j < nbYValues; j++) {
                    // Expected count is column total times row total over the grand total; for
                    // example, 30 * 20 / 100 = 6.0. The product is taken in long before the
                    // conversion to double.
                    expectedCounts[i * nbYValues + j] = (double)(xCounts[i] * yCounts[j]) / (double)totalCount;
                }
            }
        }

        BivariateFrequencyTableFragment tableData = new BivariateFrequencyTableFragment();
        tableData.xValues = xValues;
        tableData.yValues = yValues;
        tableData.total = totalCount;
        tableData.counts = counts;
        tableData.expectedCounts = expectedCounts;
        tableData.xCounts = xCounts;
        tableData.yCounts = yCounts;

        return tableData;
    }
}
