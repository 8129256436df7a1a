/*
 * Runs a two-sample t-test on the test column between two populations defined by the group-by
 * column. getTestComputation builds one pairwise t-test for each alternative hypothesis in the
 * payload params. extractTestRows turns each alternative's result into one output row, adding
 * population box plot data and merged warnings and errors. When the result is available, the row
 * also gets the confidence interval, statistic, degrees of freedom, p-value and conclusion. The
 * variance assumption set here is passed to every test and is also recorded by fillTestParams.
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
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public class TwoSampleTTestStat extends AbstractTwoSampleTestStat {
    /**
     * Value written to the test column of the parameter row to identify this test.
     */
    private static final String TWO_SAMPLE_T_TEST = "T_TEST_TWO_SAMPLE";

    /**
     * Passed unchanged to each PairwiseTTest; stays at equal variances when the no-argument
     * constructor is used.
     */
    public VarianceAssumption varianceAssumption = VarianceAssumption.EQUAL;

//----------------------------------------------------------------------
// Constructors
//----------------------------------------------------------------------

    public TwoSampleTTestStat(String testColumn, String groupByColumn, String @Nullable[] groupValues1, String @Nullable[] groupValues2, VarianceAssumption varianceAssumption) {
        super(testColumn, groupByColumn, groupValues1, groupValues2);
        this.varianceAssumption = varianceAssumption;
    }

    public TwoSampleTTestStat() {
    }

    @Override
    protected void fillTestParams(Row row, ColumnFactory cf) {
        // Superclass fields are written first, then the test kind and the variance assumption name
        // are added.
        super.fillTestParams(row, cf);

        row.put(cf.column("test"), TWO_SAMPLE_T_TEST);
        row.put(cf.column("variance_assumption"), varianceAssumption.name());
    }

    @Override
    protected MultiComputation getTestComputation(StatsTestRecipePayloadParams<?> payloadParams) {
        // One computation per alternative, built in the order that getAlternatives returns them.
        List<Computation> tests = new ArrayList<>();
        for (AlternativeHypothesis alternative : payloadParams.as(TwoSampleTTestRecipePayloadParams.class).getAlternatives()) {
            // Every test uses the same column, population grouping and confidence level;
            // PValueAdjustmentMethod.NONE requests no p-value adjustment, so with several
            // alternatives each p-value stands on its own.
            tests.add(
                    new PairwiseTTest(
                            testColumn, getPopulationGrouping(),
                            false, varianceAssumption,
                            PValueAdjustmentMethod.NONE,
                            alternative, payloadParams.confidenceLevel
                    )
            );
        }
        return new MultiComputation(tests);
    }

    @Override
    protected List<Row> extractTestRows(ComputationResult testResult, StatsTestRecipePayloadParams<?> payloadParams, List<PopulationBoxPlot> populationBoxPlots, @Nullable BoxPlotFragment mergedBoxPlot, Collection<String> boxPlotWarnings, Collection<String> boxPlotErrors, ColumnFactory cf, RowFactory rf) {
        // Pairs each alternative with its own result taken from the multi-computation result.
        List<StatsTestRecipePayloadParamsWithAlternativeHypothesis.AlternativeComputationResult> alternativeResults = payloadParams.as(TwoSampleTTestRecipePayloadParams.class).buildResultsForAlternatives(testResult);

        double significanceLevel = payloadParams.significanceLevel();
        List<Row> rows = new ArrayList<>();

        for (StatsTestRecipePayloadParamsWithAlternativeHypothesis.AlternativeComputationResult alternativeResult : alternativeResults) {
            AlternativeHypothesis alternative = alternativeResult.alternative;
            ComputationResult tr = alternativeResult.result;

            // The LinkedHashSet drops messages that both the test and the box plots report, and
            // keeps the test's messages first in their original order.
            Set<String> warningsForAlternative = new LinkedHashSet<>(tr.collectWarnings());
            warningsForAlternative.addAll(boxPlotWarnings);
            Set<String> errorsForAlternative = new LinkedHashSet<>(tr.collectErrors());
            errorsForAlternative.addAll(boxPlotErrors);

            // The row is built even when the test failed, so each alternative result yields
            // exactly one row carrying its warnings and errors.
            Row row = rowBase(significanceLevel, warningsForAlternative, errorsForAlternative, cf, rf);
            fillPopulations(populationBoxPlots, mergedBoxPlot, row, cf);

            row.put(cf.column("alternative_hypothesis"), alternative.name());
            row.put(cf.column("alternative_hypothesis_explanation"), getAlternativeExplanation(alternative));

            // Statistic columns are filled only for an available result; otherwise they stay
            // absent.
            if (tr.isAvailable()) {
                fillTestResult(tr.asAvailable(), significanceLevel, cf, row);
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Maps each alternative to a sentence stated as population 2 against population 1; any other
     * enum value throws.
     */
    private static String getAlternativeExplanation(AlternativeHypothesis alternative) {
        switch (alternative) {
            case LOWER:
                return "population 2 mean < population 1 mean";
            case GREATER:
                return "population 2 mean > population 1 mean";
            case TWO_SIDED:
                return "population 2 mean ≠ population 1 mean";
            default:
                throw new IllegalArgumentException("Unknown alternative type");
        }
    }

    @Override
    protected void fillTestResult(AvailableResult result, double significanceLevel, ColumnFactory cf, Row row) {
        PairwiseTTest.PairwiseTTestResult tr = result.as(PairwiseTTest.PairwiseTTestResult.class);

        // The interval is labelled with level 1 - significanceLevel, e.g. 0.95 for a significance
        // level of 0.05; only the first entry of each result array is read.
        DifferenceOfMeansCI differenceOfMeansCI = new DifferenceOfMeansCI(tr.meanDiffs[0], 1d - significanceLevel, tr.ciLowers[0], tr.ciUppers[0]);
        row.put(cf.column("difference_of_sample_means_confidence_interval"), JSON.json(differenceOfMeansCI));

        double pValue = tr.pvalues[0];
        // The conclusion is computed from the p-value and the significance level by an inherited
        // method.
        String conclusion = conclusion(pValue, significanceLevel);

        row.put(cf.column("t_statistic"), tr.statistics[0]);
        row.put(cf.column("degrees_of_freedom"), tr.dofs[0]);
        row.put(cf.column("p_value"), pValue);
        row.put(cf.column("conclusion"), conclusion);
    }
}
