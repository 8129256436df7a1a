/*
 * Runs a two-sample Levene test on the test column split into two populations, using a
 * configurable centre and an optional trim proportion. Both settings go to the LeveneTestNSamp
 * computation and are also recorded as JSON in the row. fillTestResult requires exactly two centre
 * values and writes them, then the statistic, p-value and conclusion.
 */
package com.daltetra.dip.recipes.eda.stats;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.univariate.LeveneTestNSamp;
import com.daltetra.dip.eda.compute.stats.LeveneCenter;
import com.daltetra.dip.recipes.eda.EDASchemaColumns;
import com.daltetra.dip.recipes.eda.StatsTestRecipePayloadParams;
import com.daltetra.dip.utils.JSON;

import org.jspecify.annotations.Nullable;

public class TwoSampleLeveneTestStat extends AbstractTwoSampleTestStat {

    /**
     * Written to the "test" column so that output rows identify this test.
     */
    private static final String TWO_SAMPLE_LEVENE_TEST = "LEVENE_TEST_TWO_SAMPLE";

    /**
     * MEDIAN is the default when no centre is given, for example after the no-argument
     * constructor.
     */
    public LeveneCenter center = LeveneCenter.MEDIAN;
    /**
     * May be null. It is passed as-is both to the computation and to the centre settings JSON.
     */
    public @Nullable Double proportionToTrim;

    public TwoSampleLeveneTestStat(String testColumn, String groupByColumn, String @Nullable [] groupValues1, String @Nullable [] groupValues2, LeveneCenter center, @Nullable Double proportionToTrim) {
        super(testColumn, groupByColumn, groupValues1, groupValues2);
        this.center = center;
        this.proportionToTrim = proportionToTrim;
    }

    /**
     * Leaves center at MEDIAN and proportionToTrim at null.
     */
    public TwoSampleLeveneTestStat() {}

    @Override
    protected void fillTestParams(Row row, ColumnFactory cf) {
        super.fillTestParams(row, cf);
        row.put(cf.column("test"), TWO_SAMPLE_LEVENE_TEST);

        // Bundles the centre and trim proportion so that both are serialized together into the
        // single center_settings column.
        final AbstractTestStat.LeveneCenterSettings leveneCenterSettings = new AbstractTestStat.LeveneCenterSettings(center, proportionToTrim);
        row.put(cf.column("center_settings"), JSON.json(leveneCenterSettings));
    }

    @Override
    protected Computation getTestComputation(StatsTestRecipePayloadParams<?> payloadParams) {
        // payloadParams is not read; the centre and trim proportion configure the computation
        // directly.
        return new LeveneTestNSamp(testColumn, getPopulationGrouping(), center, proportionToTrim);
    }

    @Override
    protected void fillTestResult(AvailableResult result, double significanceLevel, ColumnFactory cf, Row row) {
        LeveneTestNSamp.LeveneTestNSampResult tr = result.as(LeveneTestNSamp.LeveneTestNSampResult.class);

        // A two-sample test must yield one centre per population. Any other count throws before
        // anything is written to the row.
        if (tr.centers.length != 2) {
            throw new IllegalArgumentException(String.format("Expected exactly two center values (one for each sample), got %d", tr.centers.length));
        }
        // centers[0] goes to population 1 and centers[1] to population 2.
        row.put(cf.column(EDASchemaColumns.leveneCenterValue(1)), tr.centers[0]);
        row.put(cf.column(EDASchemaColumns.leveneCenterValue(2)), tr.centers[1]);

        double pValue = tr.pvalue;
        // The conclusion comes from the single raw p-value of the test.
        String conclusion = conclusion(pValue, significanceLevel);
        row.put(cf.column("f_statistic"), tr.statistic);
        row.put(cf.column("p_value"), pValue);
        row.put(cf.column("conclusion"), conclusion);
    }

}
