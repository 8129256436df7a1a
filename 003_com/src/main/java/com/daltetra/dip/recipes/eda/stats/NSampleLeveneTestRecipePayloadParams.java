/*
 * Holds the parameters of an N-sample Levene test recipe: an NSampleLeveneTestStat plus a
 * confidence level and an optional split-by spec. It declares the output schema and implements the
 * NSampleTestRecipePayloadParams marker interface, which the Mood test params also implement.
 */
package com.daltetra.dip.recipes.eda.stats;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.eda.worksheets.models.SplitBySpec;
import com.daltetra.dip.recipes.eda.StatsTestRecipePayloadParams;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class NSampleLeveneTestRecipePayloadParams extends StatsTestRecipePayloadParams<NSampleLeveneTestStat> implements NSampleTestRecipePayloadParams {

    /**
     * Identifier returned by getType for this kind of payload.
     */
    static public final String TYPE = "recipe_n-sample-levene-test";

    @Override
    public String getType() {
        return TYPE;
    }

    public NSampleLeveneTestRecipePayloadParams(NSampleLeveneTestStat stat, double confidenceLevel, @Nullable SplitBySpec splitBy) {
        super(stat, confidenceLevel, splitBy);
    }

    // For serialization
    public NSampleLeveneTestRecipePayloadParams() {}

    /**
     * Beyond the population columns it shares with the Mood test schema, this adds center_settings
     * and center_values, which NSampleLeveneTestStat fills with JSON strings. It also adds
     * f_statistic for the test statistic.
     */
    @Override
    public List<SchemaColumn> getSchemaColumns() {
        List<SchemaColumn> columns = new ArrayList<>();
        columns.add(new SchemaColumn("variable", Type.STRING));
        columns.add(new SchemaColumn("populations_defined_by", Type.STRING));
        columns.add(new SchemaColumn("all_populations", Type.STRING));
        columns.add(new SchemaColumn("sample_statistics", Type.STRING));
        columns.add(new SchemaColumn("sample_statistics_all_populations", Type.STRING));
        columns.add(new SchemaColumn("center_settings", Type.STRING));
        columns.add(new SchemaColumn("center_values", Type.STRING));
        columns.add(new SchemaColumn("f_statistic", Type.DOUBLE));
        columns.add(new SchemaColumn("significance_level", Type.DOUBLE));
        columns.add(new SchemaColumn("p_value", Type.DOUBLE));
        columns.add(new SchemaColumn("conclusion", Type.STRING));
        return columns;
    }
}
