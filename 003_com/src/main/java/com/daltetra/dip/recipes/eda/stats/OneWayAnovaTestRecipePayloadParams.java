/*
 * Describes the payload for a one-way ANOVA recipe. It holds a OneWayAnovaTestStat with the
 * confidence level and an optional split, and implements NSampleTestRecipePayloadParams. It
 * declares output columns for the variable, the column that defines the populations,
 * per-population and pooled sample statistics, the mean confidence interval, and the F test
 * result.
 */
package com.daltetra.dip.recipes.eda.stats;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.eda.worksheets.models.SplitBySpec;
import com.daltetra.dip.recipes.eda.StatsTestRecipePayloadParams;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class OneWayAnovaTestRecipePayloadParams extends StatsTestRecipePayloadParams<OneWayAnovaTestStat> implements NSampleTestRecipePayloadParams {
    /**
     * The key that getType returns for this recipe.
     */
    public static final String TYPE = "recipe_one-way-anova-test";

    @Override
    public String getType() {
        return TYPE;
    }

    public OneWayAnovaTestRecipePayloadParams(OneWayAnovaTestStat stat, double confidenceLevel, @Nullable SplitBySpec splitBy) {
        super(stat, confidenceLevel, splitBy);
    }

    public OneWayAnovaTestRecipePayloadParams() {
        super();
    }

    @Override
    public List<SchemaColumn> getSchemaColumns() {

        // Structured values such as the sample statistics, the population list and the confidence
        // interval are declared STRING. This matches how the one-sample stats store such values as
        // JSON text. degrees_of_freedom is a single INT column.
        List<SchemaColumn> columns = new ArrayList<>();
        columns.add(new SchemaColumn("variable", Type.STRING));
        columns.add(new SchemaColumn("populations_defined_by", Type.STRING));
        columns.add(new SchemaColumn("all_populations", Type.STRING));
        columns.add(new SchemaColumn("sample_statistics", Type.STRING));
        columns.add(new SchemaColumn("sample_statistics_all_populations", Type.STRING));
        columns.add(new SchemaColumn("sample_mean_confidence_interval", Type.STRING));
        columns.add(new SchemaColumn("f_statistic", Type.DOUBLE));
        columns.add(new SchemaColumn("degrees_of_freedom", Type.INT));
        columns.add(new SchemaColumn("significance_level", Type.DOUBLE));
        columns.add(new SchemaColumn("p_value", Type.DOUBLE));
        columns.add(new SchemaColumn("conclusion", Type.STRING));

        return columns;
    }

}
