/*
 * Configures and reports a Levene test comparing variances across N populations of one column,
 * with the populations taken from the grouping supplied by the parent class. getTestComputation
 * passes the chosen center and trim proportion to LeveneTestNSamp. fillTestParams records those
 * settings as JSON. fillTestResult writes the F statistic, the p-value, the conclusion and a map
 * from each population's modality to its computed center.
 */
package com.daltetra.dip.recipes.eda.stats;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.univariate.LeveneTestNSamp;
import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.eda.compute.grouping.GroupingResult;
import com.daltetra.dip.eda.compute.stats.LeveneCenter;
import com.daltetra.dip.recipes.eda.StatsTestRecipePayloadParams;
import com.daltetra.dip.utils.JSON;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class NSampleLeveneTestStat extends AbstractNSampleTestStat {

    /**
     * Value written to the generic "test" column to identify this test in the output row.
     */
    private static final String N_SAMPLE_LEVENE_TEST = "LEVENE_TEST_N_SAMPLE";
    
    /** How to compute the "center" of each group */
    public LeveneCenter center = LeveneCenter.MEDIAN;

    /**
     * when center is "trimmed", this gives the proportion to cut off of the ends of each contributing group
     */
    public @Nullable Double proportionToTrim;

    /** Extract populations from a single column */
    public NSampleLeveneTestStat(String testColumn, String groupByColumn, @Nullable List<String> groupValues, int maxPopulations, LeveneCenter center, @Nullable Double proportionToTrim) {    
        // The parent keeps the population definition; only the center options are stored here.
        super(testColumn, groupByColumn, groupValues, maxPopulations);
        this.center = center;
        this.proportionToTrim = proportionToTrim;
    }

    // For serialization
    public NSampleLeveneTestStat() {}

    @Override
    protected void fillTestParams(Row row, ColumnFactory cf) {
        super.fillTestParams(row, cf);

        row.put(cf.column("test"), N_SAMPLE_LEVENE_TEST);

        // proportionToTrim is passed along as it is, whatever the center setting.
        LeveneCenterSettings leveneCenterSettings = new LeveneCenterSettings(center, proportionToTrim);
        row.put(cf.column("center_settings"), JSON.json(leveneCenterSettings));
    }

    @Override 
    protected Computation getTestComputation(StatsTestRecipePayloadParams<?> payloadParams) {
        return new LeveneTestNSamp(testColumn, getPopulationGrouping(), center, proportionToTrim);
    }

    @Override 
    protected void fillTestResult(AvailableResult result, double significanceLevel, ColumnFactory cf, Row row) {
        LeveneTestNSamp.LeveneTestNSampResult tr = result.as(LeveneTestNSamp.LeveneTestNSampResult.class);
        // Centers are matched to groups by index, so both arrays must come from the same result
        // object.
        fillLeveneCenters(tr.groups, tr.centers, row, cf);
        double pValue = tr.pvalue;
        String conclusion = conclusion(pValue, significanceLevel);
        row.put(cf.column("f_statistic"), tr.statistic);
        row.put(cf.column("p_value"), pValue);
        row.put(cf.column("conclusion"), conclusion);
    }

    /**
     * Pairs each group's filter with the center at the same index. With groups A and B and centers
     * [2.5, 4.0], the map becomes {A: 2.5, B: 4.0}, and LinkedHashMap keeps group order. A length
     * mismatch, or a filter that does not yield exactly one modality, throws
     * IllegalArgumentException. With no groups nothing is written and center_values stays unset.
     */
    private void fillLeveneCenters(GroupingResult groups, double[] centers, Row row, ColumnFactory cf) {
        Map<String, Double> leveneCenterValues = new LinkedHashMap<>(); 
        List<Filter> filters = groups.listFilters();
        int nGroups = filters.size();
        if (centers.length != nGroups) {
            throw new IllegalArgumentException(String.format(
                    "Expected as many center values as groups, got %d center values and %d groups",
                    centers.length, nGroups));
        }
        for (int i = 0; i < nGroups; i++) {
            List<String> values = extractPopulationValues(filters.get(i));
            if (values.size() != 1) {
                throw new IllegalArgumentException(String.format(
                        "Expected exactly 1 modality, got %d",
                        values.size()));
            }
            String modality = values.get(0);
            leveneCenterValues.put(modality, centers[i]);
        }
        if (!leveneCenterValues.isEmpty()) {
            row.put(cf.column("center_values"), JSON.json(leveneCenterValues));
        }
    }
}
