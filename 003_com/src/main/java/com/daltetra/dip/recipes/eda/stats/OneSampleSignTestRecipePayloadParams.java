/*
 * Describes the payload for a one-sample sign-test recipe. It holds a OneSampleSignTestStat with
 * the confidence level and an optional split, exposes the recipe type key, and declares the output
 * columns that OneSampleSignTestStat fills.
 */
package com.daltetra.dip.recipes.eda.stats;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.eda.worksheets.models.SplitBySpec;
import com.daltetra.dip.recipes.eda.StatsTestRecipePayloadParams;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class OneSampleSignTestRecipePayloadParams extends StatsTestRecipePayloadParams<OneSampleSignTestStat> {
    /**
     * The key that getType returns for this recipe.
     */
    public static final String TYPE = "recipe_one-sample-sign-test";
    @Override
    public String getType() {
        return TYPE;
    }

    public OneSampleSignTestRecipePayloadParams(OneSampleSignTestStat stat, double confidenceLevel, @Nullable SplitBySpec splitBy) {
        super(stat, confidenceLevel, splitBy);
    }

    public OneSampleSignTestRecipePayloadParams() {
        super();
    }

    @Override
    public List<SchemaColumn> getSchemaColumns() {
        // The three count columns are INT. OneSampleSignTestStat fills them from the sign-test
        // result's nbSmaller, nbLarger and nbEqual. They stay empty when the test computation is
        // unavailable.
        List<SchemaColumn> columns = new ArrayList<>();

        columns.add(new SchemaColumn("variable", Type.STRING));
        columns.add(new SchemaColumn("hypothesized_median", Type.DOUBLE));
        columns.add(new SchemaColumn("sample_statistics", Type.STRING));
        columns.add(new SchemaColumn("count_inferior_to_hypothesized_median", Type.INT));
        columns.add(new SchemaColumn("count_superior_to_hypothesized_median", Type.INT));
        columns.add(new SchemaColumn("count_equal_to_hypothesized_median", Type.INT));
        columns.add(new SchemaColumn("significance_level", Type.DOUBLE));
        columns.add(new SchemaColumn("p_value", Type.DOUBLE));
        columns.add(new SchemaColumn("conclusion", Type.STRING));

        return columns;
    }

}
