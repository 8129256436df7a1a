/*
 * Holds the parameters of an N-sample Mood median test recipe: an NSampleMoodTestStat plus a
 * confidence level and an optional split-by spec. It declares the output schema and carries the
 * NSampleTestRecipePayloadParams marker shared with the Levene params.
 */
package com.daltetra.dip.recipes.eda.stats;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.eda.worksheets.models.SplitBySpec;
import com.daltetra.dip.recipes.eda.StatsTestRecipePayloadParams;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class NSampleMoodTestRecipePayloadParams extends StatsTestRecipePayloadParams<NSampleMoodTestStat> implements NSampleTestRecipePayloadParams {

    /**
     * Identifier returned by getType for this kind of payload.
     */
    static public final String TYPE = "recipe_n-sample-mood-test";

    @Override
    public String getType() {
        return TYPE;
    }

    public NSampleMoodTestRecipePayloadParams(NSampleMoodTestStat stat, double confidenceLevel, @Nullable SplitBySpec splitBy) {
        super(stat, confidenceLevel, splitBy);
    }

    // For serialization
    public NSampleMoodTestRecipePayloadParams() {}

    /**
     * The population columns match the Levene schema. The test statistic goes in
     * pearson_chi2_statistic, which is the column NSampleMoodTestStat writes it to.
     */
    @Override
    public List<SchemaColumn> getSchemaColumns() {
        List<SchemaColumn> columns = new ArrayList<>();
        columns.add(new SchemaColumn("variable", Type.STRING));
        columns.add(new SchemaColumn("populations_defined_by", Type.STRING));
        columns.add(new SchemaColumn("all_populations", Type.STRING));
        columns.add(new SchemaColumn("sample_statistics", Type.STRING));
        columns.add(new SchemaColumn("sample_statistics_all_populations", Type.STRING));    
        columns.add(new SchemaColumn("pearson_chi2_statistic", Type.DOUBLE));
        columns.add(new SchemaColumn("significance_level", Type.DOUBLE));
        columns.add(new SchemaColumn("p_value", Type.DOUBLE));
        columns.add(new SchemaColumn("conclusion", Type.STRING));
        return columns;
    }
}
