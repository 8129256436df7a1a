/*
 * Declares the output schema and the type identifier for a two-sample Kolmogorov–Smirnov test
 * recipe. The generic parameter ties it to TwoSampleKSTestStat, and the confidence level and
 * optional split-by spec are handed to the base class.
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

public class TwoSampleKSTestRecipePayloadParams extends StatsTestRecipePayloadParams<TwoSampleKSTestStat>
    implements TwoSampleTestRecipePayloadParams
{

    public TwoSampleKSTestRecipePayloadParams(
        TwoSampleKSTestStat stat,
        double confidenceLevel,
        @Nullable SplitBySpec splitBy
    ) {
        super(stat, confidenceLevel, splitBy);
    }

    /**
     * No-argument constructor that leaves the state to the base class defaults.
     */
    public TwoSampleKSTestRecipePayloadParams() {}

    @Override
    public List<SchemaColumn> getSchemaColumns() {
        // Order of addition fixes the column order of the output dataset. ks_statistic, p_value
        // and conclusion are the names TwoSampleKSTestStat.fillTestResult writes.
        List<SchemaColumn> columns = new ArrayList<>();
        columns.add(new SchemaColumn("variable", Type.STRING));
        columns.add(new SchemaColumn("populations_defined_by", Type.STRING));
        // One population column per sample, with names built from the sample number 1 or 2.
        columns.add(new SchemaColumn(EDASchemaColumns.population(1), Type.STRING));
        columns.add(new SchemaColumn(EDASchemaColumns.population(2), Type.STRING));
        columns.add(new SchemaColumn(EDASchemaColumns.sampleStatistics(1), Type.STRING));
        columns.add(new SchemaColumn(EDASchemaColumns.sampleStatistics(2), Type.STRING));
        columns.add(new SchemaColumn("sample_statistics_both_populations", Type.STRING));
        columns.add(new SchemaColumn("ks_statistic", Type.DOUBLE));
        columns.add(new SchemaColumn("significance_level", Type.DOUBLE));
        columns.add(new SchemaColumn("p_value", Type.DOUBLE));
        columns.add(new SchemaColumn("conclusion", Type.STRING));
        return columns;
    }

    /**
     * Returned by getType to identify this recipe payload.
     */
    public static final String TYPE = "recipe_two-sample-ks-test";

    @Override
    public String getType() {
        return TYPE;
    }

}
