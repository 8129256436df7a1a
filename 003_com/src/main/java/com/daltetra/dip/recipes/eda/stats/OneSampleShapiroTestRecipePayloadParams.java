/*
 * Describes the payload for a recipe that runs a one-sample Shapiro–Wilk normality test. It wraps
 * one OneSampleShapiroTestStat with the confidence level and an optional split, and reports the
 * recipe type key through getType. It also declares the output columns that the stat's extractRows
 * fills.
 */
package com.daltetra.dip.recipes.eda.stats;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.eda.worksheets.models.SplitBySpec;
import com.daltetra.dip.recipes.eda.StatsTestRecipePayloadParams;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class OneSampleShapiroTestRecipePayloadParams extends StatsTestRecipePayloadParams<OneSampleShapiroTestStat> {

    /**
     * The key that getType returns for this recipe.
     */
    public static final String TYPE = "recipe_one-sample-shapiro-test";
    @Override
    public String getType() {
        return TYPE;
    }

    public OneSampleShapiroTestRecipePayloadParams(OneSampleShapiroTestStat stat, double confidenceLevel, @Nullable SplitBySpec splitBy) {
        super(stat, confidenceLevel, splitBy);
    }

    /**
     * No-argument constructor; stat, confidence level and split keep whatever the superclass's
     * no-argument constructor sets.
     */
    public OneSampleShapiroTestRecipePayloadParams() {
        super();
    }

    @Override
    public List<SchemaColumn> getSchemaColumns() {
        // Column names must match the cf.column keys written in OneSampleShapiroTestStat. When the
        // Shapiro computation is unavailable, w_statistic, p_value and conclusion stay unset.
        List<SchemaColumn> columns = new ArrayList<>();

        columns.add(new SchemaColumn("variable", Type.STRING));
        columns.add(new SchemaColumn("sample_statistics", Type.STRING));
        columns.add(new SchemaColumn("w_statistic", Type.DOUBLE));
        columns.add(new SchemaColumn("significance_level", Type.DOUBLE));
        columns.add(new SchemaColumn("p_value", Type.DOUBLE));
        columns.add(new SchemaColumn("conclusion", Type.STRING));

        return columns;
    }

}
