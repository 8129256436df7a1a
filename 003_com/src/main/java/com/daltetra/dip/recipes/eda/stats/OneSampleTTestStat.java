/*
 * Tests a column's mean against a hypothesized mean, once for each alternative hypothesis in the
 * payload. It runs a t-test when knownStdDev is null and a z-test otherwise. The plan nests a
 * box-plot computation at index 0 and a multi-computation of the per-alternative tests at index 1.
 * extractRows pairs the inner results with their alternatives through the payload's
 * buildResultsForAlternatives and emits one row per alternative, all sharing the same box plot.
 * Both methods cast the payload to OneSampleTTestRecipePayloadParams, so it must be of that type.
 */
package com.daltetra.dip.recipes.eda.stats;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.computations.univariate.TTest1Samp;
import com.daltetra.dip.eda.compute.computations.univariate.ZTest1Samp;
import com.daltetra.dip.eda.compute.stats.AlternativeHypothesis;
import com.daltetra.dip.eda.worksheets.cards.fragments.BoxPlotFragment;
import com.daltetra.dip.recipes.eda.StatsTestRecipePayloadParams;
import com.daltetra.dip.recipes.eda.StatsTestRecipePayloadParamsWithAlternativeHypothesis;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public class OneSampleTTestStat extends AbstractTestStat {

    /**
     * The value written to the "test" column for t-tests; the next constant is the z-test
     * counterpart.
     */
    private static final String ONE_SAMPLE_T_TEST = "T_TEST_ONE_SAMPLE";
    private static final String ONE_SAMPLE_Z_TEST = "Z_TEST_ONE_SAMPLE";

    public String column;
    /**
     * Defaults to 0, so a stat built with the no-argument constructor tests against a mean of 0
     * unless the field is set afterwards.
     */
    public double hypothesizedMean = 0D;

    // if knownStdDev == null implies that T-test is done
    public @Nullable Double knownStdDev;

    public OneSampleTTestStat(String column, double hypothesizedMean, @Nullable Double knownStdDev) {
        this.column = column;
        this.hypothesizedMean = hypothesizedMean;
        this.knownStdDev = knownStdDev;
    }

    public OneSampleTTestStat() {
        super();
    }

    @Override
    public MultiComputation getComputationPlan(StatsTestRecipePayloadParams<?> payloadParams) {

        // One test per selected alternative
        List<Computation> tests = new ArrayList<>();
        // Tests are added in the order of getAlternatives, so inner computation i belongs to
        // alternative i. With the default payload this loop builds one two-sided test.
        for(AlternativeHypothesis alternative: payloadParams.as(OneSampleTTestRecipePayloadParams.class).getAlternatives()) {
            // fillTestParams and extractRows repeat this null check on knownStdDev. The result
            // cast in extractRows must match the computation type chosen here.
            Computation test = (knownStdDev == null)
                    ? new TTest1Samp(this.column, this.hypothesizedMean, alternative, payloadParams.confidenceLevel)
                    : new ZTest1Samp(this.column, this.hypothesizedMean, this.knownStdDev, alternative, payloadParams.confidenceLevel);
            tests.add(test);
        }

        // The tests are wrapped in their own MultiComputation, so index 1 holds every
        // alternative's test however many there are.
        return new MultiComputation(
                BoxPlotFragment.getComputationPlan(this.column),
                new MultiComputation(tests));
    }

    @Override
    protected void fillTestParams(Row row, ColumnFactory cf) {
        if (knownStdDev == null) {
            row.put(cf.column("test"), ONE_SAMPLE_T_TEST);
        } else {
            row.put(cf.column("test"), ONE_SAMPLE_Z_TEST);
            // known_std_dev is written only for z-tests, matching the column that the payload adds
            // when any stat has a known standard deviation.
            row.put(cf.column("known_std_dev"), this.knownStdDev.doubleValue());
        }
        row.put(cf.column("variable"), this.column);
        row.put(cf.column("hypothesized_mean"), this.hypothesizedMean);
    }

    @Override
    public List<Row> extractRows(ComputationResult result, StatsTestRecipePayloadParams<?> payloadParams, ColumnFactory cf, RowFactory rf) {

        double significanceLevel = payloadParams.significanceLevel();
        List<String> warnings = result.collectWarnings();
        Collection<String> errors = result.collectErrors();

        // If the whole result is unavailable, the method returns a single base row without
        // alternative columns, even when several alternatives were requested.
        if(!result.isAvailable()) {
            Row row = rowBase(significanceLevel, warnings, errors, cf, rf);
            return Collections.singletonList(row);
        }

        MultiComputation.MultiComputationResult mcr = result.asMulti();

        ComputationResult boxPlotResult = mcr.get(0);
        // The box plot's warnings and errors are collected once and then merged into each
        // alternative's row.
        List<String> boxPlotWarnings = boxPlotResult.collectWarnings();
        Collection<String> boxPlotErrors = boxPlotResult.collectErrors();
        BoxPlotFragment boxPlot = BoxPlotFragment.build(boxPlotResult);

        List<StatsTestRecipePayloadParamsWithAlternativeHypothesis.AlternativeComputationResult> alternativeResults = payloadParams.as(OneSampleTTestRecipePayloadParams.class).buildResultsForAlternatives(mcr.get(1));

        List<Row> rows = new ArrayList<>();
        for(StatsTestRecipePayloadParamsWithAlternativeHypothesis.AlternativeComputationResult alternativeResult: alternativeResults) {

            AlternativeHypothesis alternative = alternativeResult.alternative;
            ComputationResult testResult = alternativeResult.result;

            // The LinkedHashSet keeps the test's messages first, then the box plot's, and drops
            // duplicates. For example, test warnings [a, b] merged with box-plot warnings [b, c]
            // give [a, b, c].
            Set<String> warningsForAlternative = new LinkedHashSet<>(testResult.collectWarnings());
            warningsForAlternative.addAll(boxPlotWarnings);
            Set<String> errorsForAlternative = new LinkedHashSet<>(testResult.collectErrors());
            errorsForAlternative.addAll(boxPlotErrors);

            // On this path rowBase receives the merged per-alternative sets; the top-level
            // warnings and errors are used only in the unavailable branch above.
            Row row = rowBase(significanceLevel, warningsForAlternative, errorsForAlternative, cf, rf);
            row.put(cf.column("sample_statistics"), JSON.json(boxPlot));
            row.put(cf.column("alternative_hypothesis"), alternative.name());
            row.put(cf.column("alternative_hypothesis_explanation"), getAlternativeExplanation(alternative));

            // If this alternative's test failed, the row still carries sample_statistics and the
            // alternative, but no confidence interval, statistic, p-value or conclusion.
            if(testResult.isAvailable()) {
                if (knownStdDev == null) {
                    TTest1Samp.TTest1SampResult tr = testResult.as(TTest1Samp.TTest1SampResult.class);

                    // Combines the sample mean, the requested confidence level and the interval
                    // bounds, then stores the result as JSON text in a STRING column.
                    SampleMeanCI sampleMeanCI = new SampleMeanCI(tr.mean, payloadParams.confidenceLevel, tr.ciLower, tr.ciUpper);

                    row.put(cf.column("sample_mean_confidence_interval"), JSON.json(sampleMeanCI));

                    double pValue = tr.pvalue;

                    String conclusion = conclusion(pValue, significanceLevel);
                    row.put(cf.column("t_statistic"), tr.statistic);
                    // Degrees of freedom exist only for the t-test; the z-test branch below never
                    // sets this column.
                    row.put(cf.column("degrees_of_freedom"), tr.dof);
                    row.put(cf.column("p_value"), pValue);
                    row.put(cf.column("conclusion"), conclusion);
                } else {
                    ZTest1Samp.ZTest1SampResult tr = testResult.as(ZTest1Samp.ZTest1SampResult.class);

                    SampleMeanCI sampleMeanCI = new SampleMeanCI(tr.mean, payloadParams.confidenceLevel, tr.ciLower, tr.ciUpper);

                    row.put(cf.column("sample_mean_confidence_interval"), JSON.json(sampleMeanCI));

                    double pValue = tr.pvalue;

                    String conclusion = conclusion(pValue, significanceLevel);
                    // z-test rows fill z_statistic instead of t_statistic.
                    row.put(cf.column("z_statistic"), tr.statistic);
                    row.put(cf.column("p_value"), pValue);
                    row.put(cf.column("conclusion"), conclusion);
                }
            }

            rows.add(row);
        }

        return rows;
    }

    /**
     * Returns the human-readable form of each alternative. An enum value without a case throws
     * IllegalArgumentException, so any new alternative needs a case here.
     */
    private static String getAlternativeExplanation(AlternativeHypothesis alternative) {
        switch (alternative) {
            case LOWER:
                return "population mean < hypothesized mean";
            case GREATER:
                return "population mean > hypothesized mean";
            case TWO_SIDED:
                return "population mean \u2260 hypothesized mean"; // ≠
            default:
                throw new IllegalArgumentException("Unknown alternative type");
        }
    }

}
