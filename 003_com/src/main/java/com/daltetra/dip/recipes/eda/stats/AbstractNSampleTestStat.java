/*
 * Turns the result of a non-pairwise test over several populations into exactly one output row.
 * extractTestRows merges the test's and the box plots' warnings and errors, builds the base row
 * and adds the population box plots. It then lets the subclass's fillTestResult write the test
 * outcome. fillTestResult runs only when the test result is available, so a failed test still
 * yields one row with its errors and whatever box plots were computed.
 */
package com.daltetra.dip.recipes.eda.stats;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.worksheets.cards.fragments.BoxPlotFragment;
import com.daltetra.dip.recipes.eda.StatsTestRecipePayloadParams;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Abstract base for tests where the input is a multiple populations
 * as a single test (not pairwise)
 */
public abstract class AbstractNSampleTestStat extends AbstractNSampleOrPairwiseTestStat {

    protected AbstractNSampleTestStat(String testColumn, String groupByColumn,
            @Nullable List<String> groupValues, int maxPopulations) {
        super(testColumn, groupByColumn, groupValues, maxPopulations);
    }

    protected AbstractNSampleTestStat() {}

    /**
     * Receives a row that already holds the parameters, significance level, messages and
     * populations; implementations add the test outcome columns to it.
     */
    protected abstract void fillTestResult(AvailableResult testResult, double significanceLevel, ColumnFactory cf, Row row);

    @Override
    protected List<Row> extractTestRows(
            ComputationResult testResult,
            StatsTestRecipePayloadParams<?> payloadParams,
            List<PopulationBoxPlot> populationBoxPlots,
            @Nullable BoxPlotFragment mergedBoxPlot,
            Collection<String> boxPlotWarnings,
            Collection<String> boxPlotErrors,
            ColumnFactory cf, RowFactory rf) {
        // The LinkedHashSet keeps the test's own messages first, in their order. It drops box-plot
        // messages that repeat one of them, so a warning reported by both is written once.
        var warnings = new LinkedHashSet<>(testResult.collectWarnings());
        warnings.addAll(boxPlotWarnings);
        var errors = new LinkedHashSet<>(testResult.collectErrors());
        errors.addAll(boxPlotErrors);

        var significanceLevel = payloadParams.significanceLevel();
        var row = rowBase(significanceLevel, warnings, errors, cf, rf);

        fillPopulations(populationBoxPlots, mergedBoxPlot, row, cf);

        if (testResult.isAvailable()) {
            fillTestResult(testResult.asAvailable(), significanceLevel, cf, row);
        }

        return Collections.singletonList(row);
    }
}
