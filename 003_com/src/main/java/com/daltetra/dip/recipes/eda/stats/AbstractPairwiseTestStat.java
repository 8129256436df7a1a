/*
 * Expands one pairwise test result into one output row per compared pair of populations. When a
 * reference group is set, the population grouping lists it first and then adds the other chosen or
 * most frequent values with the reference removed. extractTestRows infers the population count n
 * from the number of pairs in the test result, or from the box plots when the test failed.
 * iteratePairs then visits each pair (i, j) with i < j, and each visited pair becomes one row
 * filled by the subclass's fillTestResult. With fewer than two populations, a single row without
 * test values is returned.
 */
package com.daltetra.dip.recipes.eda.stats;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.univariate.PairwiseTestResult;
import com.daltetra.dip.eda.compute.filtering.AnumFilter;
import com.daltetra.dip.eda.compute.grouping.AnumGrouping;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.compute.grouping.SubsetGrouping;
import com.daltetra.dip.eda.compute.grouping.UnionGrouping;
import com.daltetra.dip.eda.compute.stats.PValueAdjustmentMethod;
import com.daltetra.dip.eda.worksheets.cards.fragments.BoxPlotFragment;
import com.daltetra.dip.recipes.eda.EDASchemaColumns;
import com.daltetra.dip.recipes.eda.StatsTestRecipePayloadParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.lang3.function.TriConsumer;
import org.jspecify.annotations.Nullable;

/**
 * Abstract base for pairwise tests (both many-to-many and many-to-one)
 */
public abstract class AbstractPairwiseTestStat extends AbstractNSampleOrPairwiseTestStat {

    /**
     * Procedure for correcting for multiple testing
     */
    public PValueAdjustmentMethod adjustmentMethod = PValueAdjustmentMethod.NONE;

    /**
     * If provided, the reference group for many-to-one comparison
     */
    public @Nullable String referenceGroup;

    protected AbstractPairwiseTestStat(String testColumn, String groupByColumn,
            @Nullable List<String> groupValues, int maxPopulations,
            @Nullable String referenceGroup, PValueAdjustmentMethod adjustmentMethod) {
        super(testColumn, groupByColumn, groupValues, maxPopulations);
        this.referenceGroup = referenceGroup;
        this.adjustmentMethod = adjustmentMethod;
    }

    protected AbstractPairwiseTestStat() {}

    @Override
    protected Grouping getPopulationGrouping() {
        if (referenceGroup == null) {
            return super.getPopulationGrouping();
        }

        // The reference population is the first subset given to the union. With a reference group,
        // iteratePairs produces only pairs whose first index is 0, so it relies on that ordering.
        Grouping referenceGroupGrouping = new SubsetGrouping(AnumFilter.single(groupByColumn, referenceGroup));

        if (groupValues == null) {
            // take the most frequent values, excluding the reference group
            Grouping testedGroupsGrouping = new AnumGrouping(groupByColumn, maxPopulations,
                    Collections.singletonList(referenceGroup), false);
            return new UnionGrouping(referenceGroupGrouping, testedGroupsGrouping);
        } else {
            // only those values, excluding the reference group
            List<Grouping> subsets = new ArrayList<>();
            subsets.add(referenceGroupGrouping);
            for (String groupValue: groupValues) {
                // Skips the reference if it was also listed, so it is not grouped twice; for
                // example, groupValues [A, B, C] with reference B gives the subsets B, A, C.
                if (groupValue.equals(referenceGroup)) {
                    continue;
                }
                subsets.add(new SubsetGrouping(AnumFilter.single(groupByColumn, groupValue)));
            }
            return new UnionGrouping(subsets);
        }
    }

    @Override
    protected void fillTestParams(Row row, ColumnFactory cf) {
        super.fillTestParams(row, cf);
        // Stores the enum constant's name, for example NONE when no correction is configured.
        row.put(cf.column("p_values_adjustment"), adjustmentMethod.name());
    }

    protected void fillPopulations(List<PopulationBoxPlot> populationBoxPlots, @Nullable BoxPlotFragment mergedBoxPlot,
            int i, int j, Row row, ColumnFactory cf) {
        fillPopulations(populationBoxPlots, mergedBoxPlot, row, cf);
        // The bound checks cover pair indices beyond the available box plots. The n < 2 path calls
        // with (0, 1); with a single box plot, only population 1 is filled and population 2 is
        // left unset.
        if (i < populationBoxPlots.size()) {
            var pbp = populationBoxPlots.get(i);
            String modality = pbp.getSingleValue();
            row.put(cf.column(EDASchemaColumns.population(1)), modality);
        }
        if (j < populationBoxPlots.size()) {
            var pbp = populationBoxPlots.get(j);
            String modality = pbp.getSingleValue();
            row.put(cf.column(EDASchemaColumns.population(2)), modality);
        }
    }

    protected abstract void fillTestResult(AvailableResult testResult, double significanceLevel,
            ColumnFactory cf, Row row, int i, int j, int flatIndex);

    @Override
    protected List<Row> extractTestRows(
            ComputationResult testResult,
            StatsTestRecipePayloadParams<?> payloadParams,
            List<PopulationBoxPlot> populationBoxPlots,
            @Nullable BoxPlotFragment mergedBoxPlot,
            Collection<String> boxPlotWarnings,
            Collection<String> boxPlotErrors,
            ColumnFactory cf, RowFactory rf) {
        var warnings = new LinkedHashSet<>(testResult.collectWarnings());
        warnings.addAll(boxPlotWarnings);
        var errors = new LinkedHashSet<>(testResult.collectErrors());
        errors.addAll(boxPlotErrors);

        var significanceLevel = payloadParams.significanceLevel();

        // n drives how many rows are emitted, so it must match the pair layout that iteratePairs
        // walks.
        int n = getNumberOfPopulations(testResult, populationBoxPlots);
        // Covers a failed test with fewer than two box plots, and an available result that reports
        // no pairs: one row carries the parameters, messages and any population that exists.
        if (n < 2) {
            var row = rowBase(significanceLevel, warnings, errors, cf, rf);
            fillPopulations(populationBoxPlots, mergedBoxPlot, 0, 1, row, cf);
            return Collections.singletonList(row);
        } else {
            List<Row> rows = new ArrayList<>();
            // Every pair row repeats the same merged warnings and errors, because they belong to
            // the whole test and not to one pair.
            iteratePairs(n, (i, j, flatIndex) -> {
                var row = rowBase(significanceLevel, warnings, errors, cf, rf);
                fillPopulations(populationBoxPlots, mergedBoxPlot, i, j, row, cf);
                if (testResult.isAvailable()) {
                    fillTestResult(testResult.asAvailable(), significanceLevel, cf, row, i, j, flatIndex);
                }
                rows.add(row);
            });
            return rows;
        }
    }

    protected int getNumberOfPopulations(ComputationResult testResult, List<PopulationBoxPlot> populationBoxPlots) {
        if (!testResult.isAvailable()) {
            // we do not know about the actual results (an error occurred)
            // so use the number of actual populations for which we have box plots
            return populationBoxPlots.size();
        } else {
            // Pair counts map back to populations: with a reference group, 3 pairs mean 4
            // populations (the reference plus 3 tested groups).
            int nPairs = testResult.as(PairwiseTestResult.class).getNumberOfPairs();
            if (referenceGroup != null) {
                // one pair for each non-reference group against the reference group
                return nPairs + 1;
            } else {
                // n(n-1) = 2|P| where n is the return value of this function
                // and |P| is the number of pairs
                int n = 1;
                // Finds the smallest n with n(n-1) >= 2 * nPairs. For example, nPairs = 6 steps n
                // through 1, 2 and 3 (0, 2 and 6 are below 12) and stops at 4. nPairs = 0 stops at
                // once with n = 1, so the single-row path is taken.
                while (n * (n - 1) < 2 * nPairs) {
                    n++;
                }
                return n;
            }
        }
    }

    protected void iteratePairs(int nPopulations, TriConsumer<Integer, Integer, Integer> consumer) {
        int flatIndex = 0;
        // With a reference group the condition stops i after 0, so only pairs (0, j) are visited.
        // For example, n = 3 without a reference yields (0,1,0), (0,2,1), (1,2,2), and with a
        // reference yields (0,1,0), (0,2,1). flatIndex numbers the visited pairs in that order.
        for (int i = 0; i < nPopulations && (referenceGroup == null || i <= 0); i++) {
            for (int j = 0; j < nPopulations; j++) {
                if (i < j) {
                    consumer.accept(i, j, flatIndex);
                    flatIndex++;
                }
            }
        }
    }
}
