/*
 * Plans and reads a histogram of one variable's row counts per bin or value, optionally alongside
 * counts for a highlighted subset. The plan crosses a union of subsets with the variable's
 * grouping and counts each cell; all rows come first in that union, and the highlight comes second
 * when given. buildResult relies on that layout: the first block of results, one per bin, holds
 * the full counts, and the second block holds the highlighted counts.
 */
package com.daltetra.dip.eda.worksheets.cards.fragments;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.common.Count;
import com.daltetra.dip.eda.compute.computations.common.GroupedComputation;
import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.eda.compute.grouping.CrossGrouping;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.compute.grouping.GroupingResult;
import com.daltetra.dip.eda.compute.grouping.SubsetGrouping;
import com.daltetra.dip.eda.compute.grouping.UnionGrouping;
import com.daltetra.dip.eda.worksheets.cards.common.GroupingHelpers;
import com.daltetra.dip.eda.worksheets.models.BinningMode;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
public class NumericalHistogramFragment extends ImmutableValueObject {
    /**
     * The filters defining each bin
     */
    public List<Filter> bins;

    /**
     * Count of rows in each bin
     */
    public long[] counts;

    /**
     * Count of rows in each bin of the highlighted subset
     */
    public long @Nullable [] highlightedCounts;

    public static NumericalHistogramFragment buildResult(ComputationResult result) {
        NumericalHistogramFragment histogram = new NumericalHistogramFragment();

        GroupedComputation.GroupedComputationResult groupedResults = result.asGrouped();

        CrossGrouping.CrossGroupingResult crossGroupingResult = groupedResults.groups.asCross();

        UnionGrouping.UnionGroupingResult subsetsGroupingResult = crossGroupingResult.groups.get(0).asUnion();

        GroupingResult binningResults = crossGroupingResult.groups.get(1);

        // The subset union has a second member only when getPlan received a highlight filter.
        boolean hasHighlighting = subsetsGroupingResult.size() > 1;

        if (hasHighlighting) {
            // Left null when there is no highlight.
            histogram.highlightedCounts = new long[binningResults.size()];
        }

        histogram.counts = new long[binningResults.size()];

        for (int i = 0; i < binningResults.size(); i++) {
            // Subset is the outer index, so with 10 bins, result 3 is bin 3 for all rows and
            // result 13 is bin 3 for the highlighted rows.
            histogram.counts[i] = groupedResults.results.get(i).as(Count.CountResult.class).count;
            if (hasHighlighting) {
                histogram.highlightedCounts[i] = groupedResults.results.get(i+binningResults.size()).as(Count.CountResult.class).count;
            }
        }

        // Bin filters come from the binning group alone, in the same order as the counts.
        histogram.bins = binningResults.listFilters();

        return histogram;
    }

    public static Computation getPlan(Variable variable) {
        // Defaults to automatic binning with no bin count, no custom boundaries and no highlight.
        return getPlan(variable, BinningMode.AUTO, null, null, null);
    }

    public static Computation getPlan(Variable variable,
                                      BinningMode binningMode,
                                      Integer nbBins,
                                      double[] customBinningBoundaries,
                                      @Nullable Filter highlightFilter) {
        // Values are never grouped into others here, and keepNA false takes effect only when the
        // variable is continuous and gets binned.
        Grouping grouping = GroupingHelpers.handleCustomizableVariableGrouping(
                variable,
                binningMode,
                nbBins,
                false,
                customBinningBoundaries,
                false);

        List<Grouping> subsets = new ArrayList<>();
        // All rows must come first, since buildResult reads the first block of results as the full
        // counts.
        subsets.add(SubsetGrouping.all());

        if (highlightFilter != null) {
            subsets.add(new SubsetGrouping(highlightFilter));
        }

        return new GroupedComputation(
                new Count(),
                new CrossGrouping(
                        new UnionGrouping(subsets),
                        grouping));
    }
}
