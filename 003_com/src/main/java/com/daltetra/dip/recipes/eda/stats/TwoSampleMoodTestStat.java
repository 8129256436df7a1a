/*
 * Runs a two-sample Mood median test on the test column split into two populations.
 * getTestComputation builds a MoodTestNSamp, fillTestParams adds the test name to the row, and
 * fillTestResult writes the statistic, p-value and conclusion of an available result.
 */
package com.daltetra.dip.recipes.eda.stats;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.univariate.MoodTestNSamp;
import com.daltetra.dip.recipes.eda.StatsTestRecipePayloadParams;

import org.jspecify.annotations.Nullable;

public class TwoSampleMoodTestStat extends AbstractTwoSampleTestStat {

    /**
     * Written to the "test" column so that output rows identify this test.
     */
    private static final String TWO_SAMPLE_MEDIAN_MOOD_TEST = "MEDIAN_MOOD_TEST_TWO_SAMPLE";

    public TwoSampleMoodTestStat(String testColumn, String groupByColumn, String @Nullable [] groupValues1, String @Nullable [] groupValues2) {
        super(testColumn, groupByColumn, groupValues1, groupValues2);
    }

    /**
     * Leaves fields at their defaults.
     */
    public TwoSampleMoodTestStat() {}

    @Override
    protected void fillTestParams(Row row, ColumnFactory cf) {
        super.fillTestParams(row, cf);
        row.put(cf.column("test"), TWO_SAMPLE_MEDIAN_MOOD_TEST);
    }

    @Override
    protected Computation getTestComputation(StatsTestRecipePayloadParams<?> payloadParams) {
        // payloadParams is not read; only the test column and the population grouping shape the
        // computation.
        return new MoodTestNSamp(testColumn, getPopulationGrouping());
    }

    @Override
    protected void fillTestResult(AvailableResult result, double significanceLevel, ColumnFactory cf, Row row) {
        // The cast fails unless the result comes from a MoodTestNSamp computation.
        MoodTestNSamp.MoodTestNSampResult tr = result.as(MoodTestNSamp.MoodTestNSampResult.class);
        double pValue = tr.pvalue;
        String conclusion = conclusion(pValue, significanceLevel);
        // The Mood result's statistic is stored under the pearson_chi2_statistic column, and the
        // conclusion is derived from the raw p-value.
        row.put(cf.column("pearson_chi2_statistic"), tr.statistic);
        row.put(cf.column("p_value"), pValue);
        row.put(cf.column("conclusion"), conclusion);
    }

}
