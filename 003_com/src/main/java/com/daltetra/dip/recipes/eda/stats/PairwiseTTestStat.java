/*
 * Runs a pairwise t-test across the populations of a grouped column and turns its results into
 * output rows. It runs one test per alternative hypothesis requested in the payload params.
 * getTestComputation bundles one PairwiseTTest per alternative into a MultiComputation.
 * extractTestRows splits the combined result back per alternative and writes one row per
 * population pair, or a single row when there are fewer than two populations. fillTestResult then
 * reads the values at the pair's flat index. Both override methods cast the payload params to
 * PairwiseTTestRecipePayloadParams with as(), so that is the payload type they expect.
 */
package com.daltetra.dip.recipes.eda.stats;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.computations.univariate.PairwiseTTest;
import com.daltetra.dip.eda.compute.stats.AlternativeHypothesis;
import com.daltetra.dip.eda.compute.stats.PValueAdjustmentMethod;
import com.daltetra.dip.eda.compute.stats.VarianceAssumption;
import com.daltetra.dip.eda.worksheets.cards.fragments.BoxPlotFragment;
import com.daltetra.dip.recipes.eda.StatsTestRecipePayloadParams;
import com.daltetra.dip.recipes.eda.StatsTestRecipePayloadParamsWithAlternativeHypothesis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public class PairwiseTTestStat extends AbstractPairwiseTestStat {

    /**
     * Written to the "test" column of every row so that output rows identify which test produced
     * them.
     */
    private static final String PAIRWISE_T_TEST = "T_TEST_PAIRWISE";

    /**
     * Defaults to EQUAL so an instance built with the no-argument constructor still has a value.
     * It is written to the row by enum name and passed unchanged to every PairwiseTTest.
     */
    public VarianceAssumption varianceAssumption = VarianceAssumption.EQUAL;

    public PairwiseTTestStat(String testColumn, String groupByColumn, @Nullable List<String> groupValues, int maxPopulations,
                             @Nullable String referenceGroup, VarianceAssumption varianceAssumption, PValueAdjustmentMethod adjustmentMethod) {
        super(testColumn, groupByColumn, groupValues, maxPopulations, referenceGroup, adjustmentMethod);
        this.varianceAssumption = varianceAssumption;
    }

    /**
     * Leaves every field at its default, including the EQUAL variance assumption.
     */
    public PairwiseTTestStat() {}

    @Override
    protected void fillTestParams(Row row, ColumnFactory cf) {
        // Base columns are filled first, then the test name and the variance assumption are added
        // to the same row.
        super.fillTestParams(row, cf);
        row.put(cf.column("test"), PAIRWISE_T_TEST);
        row.put(cf.column("variance_assumption"), varianceAssumption.name());
    }

    @Override
    protected MultiComputation getTestComputation(StatsTestRecipePayloadParams<?> payloadParams) {
        // One computation per alternative, in the order getAlternatives returns them.
        // buildResultsForAlternatives later pairs each result with its alternative.
        List<Computation> tests = new ArrayList<>();
        for (AlternativeHypothesis alternative: payloadParams.as(PairwiseTTestRecipePayloadParams.class).getAlternatives()) {
            // The boolean argument is true only when a reference group is set. The confidence
            // level comes from the payload params, not from this stat.
            tests.add(new PairwiseTTest(
                testColumn, getPopulationGrouping(), referenceGroup != null, varianceAssumption, adjustmentMethod, alternative, payloadParams.confidenceLevel
            ));
        }
        return new MultiComputation(tests);
    }

    @Override
    protected List<Row> extractTestRows(
        ComputationResult testResult, StatsTestRecipePayloadParams<?> payloadParams,
        List<PopulationBoxPlot> populationBoxPlots, @Nullable BoxPlotFragment mergedBoxPlot,
        Collection<String> boxPlotWarnings, Collection<String> boxPlotErrors,
        ColumnFactory cf, RowFactory rf
    ) {
        // Pairs each requested alternative with its own result taken out of the MultiComputation
        // result.
        List<StatsTestRecipePayloadParamsWithAlternativeHypothesis.AlternativeComputationResult> alternativeResults = payloadParams.as(PairwiseTTestRecipePayloadParams.class).buildResultsForAlternatives(testResult);
        double significanceLevel = payloadParams.significanceLevel();
        List<Row> rows = new ArrayList<>();
        for (StatsTestRecipePayloadParamsWithAlternativeHypothesis.AlternativeComputationResult alternativeResult: alternativeResults) {
            final AlternativeHypothesis alternative = alternativeResult.alternative;
            final ComputationResult tr = alternativeResult.result;
            // LinkedHashSet keeps the first-seen order and drops repeated messages: the test's
            // warnings come first, then the box plot warnings. Each alternative gets its own sets,
            // and the box plot messages are appended to every one of them.
            final Set<String> warningsForAlternative = new LinkedHashSet<>(tr.collectWarnings());
            warningsForAlternative.addAll(boxPlotWarnings);
            final Set<String> errorsForAlternative = new LinkedHashSet<>(tr.collectErrors());
            errorsForAlternative.addAll(boxPlotErrors);
            int n = getNumberOfPopulations(tr, populationBoxPlots);
            // With fewer than two populations no pair exists, so one row is still written for this
            // alternative. It uses population indices 0 and 1 and carries no test statistics.
            if (n < 2) {
                Row row = rowBase(significanceLevel, warningsForAlternative, errorsForAlternative, cf, rf);
                fillPopulations(populationBoxPlots, mergedBoxPlot, 0, 1, row, cf);
                row.put(cf.column("alternative_hypothesis"), alternative.name());
                row.put(cf.column("alternative_hypothesis_explanation"), getAlternativeExplanation(alternative));
                rows.add(row);
            } else {
                // One row per pair visited by iteratePairs, added in visit order. flatIndex is the
                // position of that pair in the result arrays read by fillTestResult.
                iteratePairs(n, (i, j, flatIndex) -> {
                    Row row = rowBase(significanceLevel, warningsForAlternative, errorsForAlternative, cf, rf);
                    fillPopulations(populationBoxPlots, mergedBoxPlot, i, j, row, cf);
                    row.put(cf.column("alternative_hypothesis"), alternative.name());
                    row.put(cf.column("alternative_hypothesis_explanation"), getAlternativeExplanation(alternative));
                    // When the result is not available, the row still carries the populations, the
                    // hypothesis and the merged messages, but no statistic, p-value or conclusion
                    // columns.
                    if (tr.isAvailable()) {
                        fillTestResult(tr.asAvailable(), significanceLevel, cf, row, i, j, flatIndex);
                    }
                    rows.add(row);
                });
            }
        }
        return rows;
    }

    /**
     * Text always states the comparison as population 2 against population 1. Any
     * AlternativeHypothesis value not listed here reaches the default branch and throws.
     */
    private static String getAlternativeExplanation(final AlternativeHypothesis alternative) {
        switch (alternative) {
            case LOWER:
                return "population 2 mean < population 1 mean";
            case GREATER:
                return "population 2 mean > population 1 mean";
            case TWO_SIDED:
                return "population 2 mean \u2260 population 1 mean";
            default:
                throw new IllegalArgumentException("Unknown alternative type");
        }
    }

    @Override
    protected void fillTestResult(AvailableResult result, double significanceLevel, ColumnFactory cf, Row row, int i, int j, int rowIndex) {
        // The cast fails unless the result comes from a PairwiseTTest computation.
        PairwiseTTest.PairwiseTTestResult tr = result.as(PairwiseTTest.PairwiseTTestResult.class);

        // Only the length of adjustedPvalues is checked, but pvalues, statistics and dofs are read
        // at the same index. For example, with 3 adjusted values, rowIndex 3 throws here, while
        // rowIndex 2 reads the last entry of each array.
        if (rowIndex >= tr.adjustedPvalues.length) {
            throw new IllegalArgumentException(String.format(
                "Requested test index %d superior to number of available test results %d",
                rowIndex, tr.adjustedPvalues.length
            ));
        }

        double pValue = tr.pvalues[rowIndex];
        double adjustedPValue = tr.adjustedPvalues[rowIndex];
        // The conclusion is drawn from the adjusted p-value, not the raw one, while both values
        // are still written to the row.
        String conclusion = conclusion(adjustedPValue, significanceLevel);
        row.put(cf.column("t_statistic"), tr.statistics[rowIndex]);
        row.put(cf.column("degrees_of_freedom"), tr.dofs[rowIndex]);
        row.put(cf.column("p_value"), pValue);
        row.put(cf.column("adjusted_p_value"), adjustedPValue);
        row.put(cf.column("conclusion"), conclusion);
    }

}
