package com.daltetra.dip.recipes.eda.stats;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.common.GroupedComputation;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.filtering.AnumFilter;
import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.compute.grouping.MergeGrouping;
import com.daltetra.dip.eda.worksheets.cards.fragments.BoxPlotFragment;
import com.daltetra.dip.recipes.eda.StatsTestRecipePayloadParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Abstract base for tests involving multiple populations.
 *
 * This defines a common implementation for the computation plan and result extraction.
 * Subclasses are required to implement:
 * - getPopulationGrouping: the grouping modality for the statistical units
 * - getTestComputation: the computation to produce the test statistic
 * - extractTestRows: the fragment of result rows specific to the test results
 */
public abstract class AbstractMultiSampleTestStat extends AbstractTestStat {
    /**
     * Column that both the box plots and the test statistic are computed on.
     */
    public String testColumn;

    /**
     * One population is created for each value of the group-by column.
     */
    public String groupByColumn;

    protected AbstractMultiSampleTestStat(String testColumn, String groupByColumn) {
        this.testColumn = testColumn;
        this.groupByColumn = groupByColumn;
    }

    protected AbstractMultiSampleTestStat() {}

    /**
     * Records which column defines the populations and which column is tested, so every output row
     * identifies its test setup.
     */
    @Override
    protected void fillTestParams(Row row, ColumnFactory cf) {
        row.put(cf.column("populations_defined_by"), groupByColumn);
        row.put(cf.column("variable"), testColumn);
    }

    /**
     * One population is created for each value of the group-by values
     */
    protected abstract Grouping getPopulationGrouping();

    protected abstract Computation getTestComputation(StatsTestRecipePayloadParams<?> payloadParams);

    /**
     * The three sub-computations must stay in this order. extractRows reads their results by
     * position 0, 1 and 2.
     */
    @Override
    public MultiComputation getComputationPlan(StatsTestRecipePayloadParams<?> payloadParams) {
        // the different grouping modalities for the statistical units
        var grouping = getPopulationGrouping();

        return new MultiComputation(
                // box plots by splitting mode
                new GroupedComputation(BoxPlotFragment.getComputationPlan(testColumn), grouping),
                // merged box plots
                new GroupedComputation(BoxPlotFragment.getComputationPlan(testColumn), new MergeGrouping(grouping)),
                // test computation specific to the implementation
                getTestComputation(payloadParams)
            );
    }

    /**
     * In case of success, we have the following sub-results, in order:
     * <pre>
     * {@code
     * 0: Grouped(BoxPlotFragment, BY-POP)
     * 1: Grouped(BoxPlotFragment, ALL-POPS)
     * 2: (specific to the test computation)
     * }
     * </pre>
     */
    @Override
    public List<Row> extractRows(ComputationResult result, StatsTestRecipePayloadParams<?> payloadParams, ColumnFactory cf, RowFactory rf) {
        var significanceLevel = payloadParams.significanceLevel();

        List<String> warnings = result.collectWarnings();
        Collection<String> errors = result.collectErrors();

        // If the whole plan is unavailable, the output is a single row holding only the test
        // parameters, significance level, warnings and errors.
        if (!result.isAvailable()) {
            var row = rowBase(significanceLevel, warnings, errors, cf, rf);
            return Collections.singletonList(row);
        }

        MultiComputation.MultiComputationResult mcr = result.asMulti();

        ComputationResult populationBoxPlotResult = mcr.get(0);
        // The sets merge warnings and errors from both box-plot results without duplicates.
        Set<String> boxPlotWarnings = new HashSet<>(populationBoxPlotResult.collectWarnings());
        Set<String> boxPlotErrors = new HashSet<>(populationBoxPlotResult.collectErrors());
        // Stays an empty list when the per-population box plots are unavailable. Their errors are
        // still forwarded through boxPlotErrors.
        List<PopulationBoxPlot> populationBoxPlots = Collections.emptyList();
        if (populationBoxPlotResult.isAvailable()) {
            populationBoxPlots = extractPopulationBoxPlots(populationBoxPlotResult.asAvailable());
        }

        ComputationResult mergedBoxPlotResult = mcr.get(1);
        boxPlotWarnings.addAll(mergedBoxPlotResult.collectWarnings());
        boxPlotErrors.addAll(mergedBoxPlotResult.collectErrors());
        // Stays null when the merged box plot is unavailable, which is why subclasses receive it
        // as @Nullable.
        BoxPlotFragment mergedBoxPlot = null;
        if (mergedBoxPlotResult.isAvailable()) {
            List<ComputationResult> r = mergedBoxPlotResult.asGrouped().results;
            // Only more than one group is rejected here. An empty group list reaches get(0), which
            // throws IndexOutOfBoundsException.
            if (r.size() > 1) {
                throw new IllegalArgumentException(String.format("Expected exactly one group for the merged population, got %d", r.size()));
            }
            mergedBoxPlot = BoxPlotFragment.build(r.get(0));
        }

        // The test result is passed on whether or not it is available. extractTestRows must check
        // availability before reading it.
        return extractTestRows(mcr.get(2), payloadParams,
                populationBoxPlots, mergedBoxPlot,
                boxPlotWarnings, boxPlotErrors,
                cf, rf);
    }

    protected abstract List<Row> extractTestRows(
        ComputationResult testResult, StatsTestRecipePayloadParams<?> payloadParams,
        List<PopulationBoxPlot> populationBoxPlots, @Nullable BoxPlotFragment mergedBoxPlot,
        Collection<String> boxPlotWarnings, Collection<String> boxPlotErrors,
        ColumnFactory cf, RowFactory rf);

    /**
     * Extracts the modality values from the filter which corresponds to one population
     */
    protected static List<String> extractPopulationValues(Filter filter) {
        // Only AnumFilter is supported. Any other filter type throws. The values are copied into a
        // new list.
        if (filter instanceof AnumFilter) {
            return new ArrayList<>((((AnumFilter)filter).values));
        } else {
            throw new IllegalArgumentException(String.format("Unexpected filter resulting from group-by: %s", filter.getClass().getSimpleName()));
        }
    }

    /**
     * Converts the result of {@code GroupedComputation(BoxPlotFragment.getComputationPlan(column), groupBy)}
     * into a list of {@link PopulationBoxPlot}s.
     */
    protected List<PopulationBoxPlot> extractPopulationBoxPlots(AvailableResult result) {
        var populationBoxPlots = new ArrayList<PopulationBoxPlot>();
        // Produces one PopulationBoxPlot per group, in the order the grouped result yields them.
        // Pairwise indices i and j later refer to positions in this list.
        for (GroupedComputation.GroupResult gr: result.asGrouped()) {
            var boxPlot = new PopulationBoxPlot(
                    extractPopulationValues(gr.filter),
                    BoxPlotFragment.build(gr.result)
            );
            populationBoxPlots.add(boxPlot);
        }
        return populationBoxPlots;
    }
}
