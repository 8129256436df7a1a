/*
 * Configures and reports Mood's median test across N populations of one column. The parent
 * supplies the population grouping and the shared parameter columns, and getTestComputation builds
 * MoodTestNSamp from that grouping. fillTestResult writes the statistic into the
 * pearson_chi2_statistic column, along with the p-value and the conclusion.
 */
package com.daltetra.dip.recipes.eda.stats;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.univariate.MoodTestNSamp;
import com.daltetra.dip.recipes.eda.StatsTestRecipePayloadParams;

import java.util.List;

import org.jspecify.annotations.Nullable;

public class NSampleMoodTestStat extends AbstractNSampleTestStat {
    /**
     * Value written to the generic "test" column to identify this test in the output row.
     */
    private static final String N_SAMPLE_MEDIAN_MOOD_TEST = "MEDIAN_MOOD_TEST_N_SAMPLE";

    /** Extract populations from a single column */
    public NSampleMoodTestStat(String testColumn, String groupByColumn, @Nullable List<String> groupValues, int maxPopulations) {
        super(testColumn, groupByColumn, groupValues, maxPopulations);
    }

    // For serialization
    public NSampleMoodTestStat() {}

    @Override
    protected void fillTestParams(Row row, ColumnFactory cf) {
        // Keeps the parent's parameter columns and adds only the test identifier.
        super.fillTestParams(row, cf);

        row.put(cf.column("test"), N_SAMPLE_MEDIAN_MOOD_TEST);
    }

    @Override
    protected Computation getTestComputation(StatsTestRecipePayloadParams<?> payloadParams) {
        return new MoodTestNSamp(testColumn, getPopulationGrouping());
    }

    @Override 
    protected void fillTestResult(AvailableResult result, double significanceLevel, ColumnFactory cf, Row row) {
        MoodTestNSamp.MoodTestNSampResult tr = result.as(MoodTestNSamp.MoodTestNSampResult.class);
        double pValue = tr.pvalue;
        String conclusion = conclusion(pValue, significanceLevel);
        row.put(cf.column("pearson_chi2_statistic"), tr.statistic);
        row.put(cf.column("p_value"), pValue);
        row.put(cf.column("conclusion"), conclusion);
    }
}
