/*
 * Holds the parameters of a chi-square independence test recipe, pairing a
 * Chi2IndependenceTestStat with a confidence level and an optional split-by spec. It also declares
 * the output schema for the single row that stat produces.
 */
package com.daltetra.dip.recipes.eda.stats;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.eda.worksheets.models.SplitBySpec;
import com.daltetra.dip.recipes.eda.EDASchemaColumns;
import com.daltetra.dip.recipes.eda.StatsTestRecipePayloadParams;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class Chi2IndependenceTestRecipePayloadParams extends StatsTestRecipePayloadParams<Chi2IndependenceTestStat> {

    /**
     * Identifier returned by getType for this kind of payload.
     */
    static public final String TYPE = "recipe_chi2-independence-test";

    @Override
    public String getType() {
        return TYPE;
    }

    public Chi2IndependenceTestRecipePayloadParams(Chi2IndependenceTestStat stat, double confidenceLevel, @Nullable SplitBySpec splitBy) {
        super(stat, confidenceLevel, splitBy);
    }

    // For serialization
    public Chi2IndependenceTestRecipePayloadParams() {}

    /**
     * The names match the columns written by Chi2IndependenceTestStat. The contingency table is a
     * JSON string, and degrees of freedom is the only INT column.
     */
    @Override
    public List<SchemaColumn> getSchemaColumns() {
        List<SchemaColumn> columns = new ArrayList<>();
        columns.add(new SchemaColumn(EDASchemaColumns.testVariable(1), Type.STRING));
        columns.add(new SchemaColumn(EDASchemaColumns.testVariable(2), Type.STRING));
        columns.add(new SchemaColumn("contingency_table", Type.STRING));
        columns.add(new SchemaColumn("pearson_chi2_statistic", Type.DOUBLE));
        columns.add(new SchemaColumn("degrees_of_freedom", Type.INT));
        columns.add(new SchemaColumn("significance_level", Type.DOUBLE));
        columns.add(new SchemaColumn("p_value", Type.DOUBLE));
        columns.add(new SchemaColumn("conclusion", Type.STRING));
        return columns;
    }
}
