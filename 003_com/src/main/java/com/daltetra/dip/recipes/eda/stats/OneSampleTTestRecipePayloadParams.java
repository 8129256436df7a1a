/*
 * Describes the payload for a one-sample mean-test recipe whose stats may mix t-tests and z-tests.
 * Besides the stats, confidence level and split, it carries the alternative hypotheses to test. It
 * exposes them through the alternative-hypothesis interface, which OneSampleTTestStat uses to
 * build one computation per alternative. The z-test columns appear in the output schema only when
 * some stat needs them.
 */
package com.daltetra.dip.recipes.eda.stats;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.eda.compute.stats.AlternativeHypothesis;
import com.daltetra.dip.eda.worksheets.models.SplitBySpec;
import com.daltetra.dip.recipes.eda.StatsTestRecipePayloadParams;
import com.daltetra.dip.recipes.eda.StatsTestRecipePayloadParamsWithAlternativeHypothesis;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class OneSampleTTestRecipePayloadParams extends StatsTestRecipePayloadParams<OneSampleTTestStat> implements StatsTestRecipePayloadParamsWithAlternativeHypothesis {

    public static final String TYPE = "recipe_one-sample-t-test";
    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Defaults to a single two-sided alternative. The four-argument constructor replaces it with a
     * one-element array holding the given alternative. Each entry yields its own test computation
     * and output row.
     */
    public AlternativeHypothesis[] alternatives = new AlternativeHypothesis[] { AlternativeHypothesis.TWO_SIDED };

    public OneSampleTTestRecipePayloadParams(OneSampleTTestStat stat, AlternativeHypothesis alternative, double confidenceLevel, @Nullable SplitBySpec splitBy) {
        super(stat, confidenceLevel, splitBy);
        this.alternatives = new AlternativeHypothesis[] { alternative };
    }

    public OneSampleTTestRecipePayloadParams() {
        super();
    }

    @Override
    public List<SchemaColumn> getSchemaColumns() {

        // A stat with a non-null knownStdDev runs as a z-test, and if any stat does, the whole
        // schema gains known_std_dev and z_statistic. For example, with two stats of which one has
        // knownStdDev 2.0, both columns exist and the t-test rows leave them empty.
        boolean containsZTest = this.stats.stream().anyMatch(s -> s.knownStdDev != null);

        List<SchemaColumn> columns = new ArrayList<>();
        columns.add(new SchemaColumn("variable", Type.STRING));
        columns.add(new SchemaColumn("hypothesized_mean", Type.DOUBLE));
        if (containsZTest) {
            columns.add(new SchemaColumn("known_std_dev", Type.DOUBLE));
        }
        columns.add(new SchemaColumn("sample_statistics", Type.STRING));
        columns.add(new SchemaColumn("sample_mean_confidence_interval", Type.STRING));
        columns.add(new SchemaColumn("t_statistic", Type.DOUBLE));
        if (containsZTest) {
            columns.add(new SchemaColumn("z_statistic", Type.DOUBLE));
        }
        // Only the t-test branch writes degrees_of_freedom, so it stays empty on z-test rows.
        columns.add(new SchemaColumn("degrees_of_freedom", Type.INT));
        columns.add(new SchemaColumn("significance_level", Type.DOUBLE));
        columns.add(new SchemaColumn("p_value", Type.DOUBLE));
        columns.add(new SchemaColumn("conclusion", Type.STRING));

        return columns;
    }

    @Override
    public AlternativeHypothesis[] getAlternatives() {
        return alternatives;
    }

}
