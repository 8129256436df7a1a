/*
 * Runs a two-sample Kolmogorov–Smirnov test on the test column split into two populations.
 * getTestComputation builds the KsTest2Samp computation. fillTestParams adds the test name to a
 * row, and fillTestResult writes the statistic, p-value and conclusion from an available result.
 */
package com.daltetra.dip.recipes.eda.stats;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.univariate.KsTest2Samp;
import com.daltetra.dip.recipes.eda.StatsTestRecipePayloadParams;

import org.jspecify.annotations.Nullable;

public class TwoSampleKSTestStat extends AbstractTwoSampleTestStat {

    /**
     * Written to the "test" column so that output rows identify this test.
     */
    private static final String TWO_SAMPLE_KOLMOGOROV_SMIRNOV_TEST = "KS_TEST_TWO_SAMPLE";

    public TwoSampleKSTestStat(String testColumn, String groupByColumn, String @Nullable [] groupValues1, String @Nullable [] groupValues2) {
        super(testColumn, groupByColumn, groupValues1, groupValues2);
    }

    /**
     * Leaves fields at their defaults.
     */
    public TwoSampleKSTestStat() {}

    @Override
    protected void fillTestParams(Row row, ColumnFactory cf) {
        super.fillTestParams(row, cf);
        row.put(cf.column("test"), TWO_SAMPLE_KOLMOGOROV_SMIRNOV_TEST);
    }

    @Override
    protected Computation getTestComputation(StatsTestRecipePayloadParams<?> payloadParams) {
        // payloadParams is not read, so the computation depends only on the test column and the
        // population grouping.
        return new KsTest2Samp(testColumn, getPopulationGrouping());
    }

    @Override
    protected void fillTestResult(AvailableResult result, double significanceLevel, ColumnFactory cf, Row row) {
        // The cast fails unless the result comes from a KsTest2Samp computation.
        KsTest2Samp.KsTest2SampResult tr = result.as(KsTest2Samp.KsTest2SampResult.class);
        double pValue = tr.pvalue;
        // The conclusion comes from the single raw p-value; no adjusted value exists for this
        // test.
        String conclusion = conclusion(pValue, significanceLevel);
        row.put(cf.column("ks_statistic"), tr.statistic);
        row.put(cf.column("p_value"), pValue);
        row.put(cf.column("conclusion"), conclusion);
    }
}
