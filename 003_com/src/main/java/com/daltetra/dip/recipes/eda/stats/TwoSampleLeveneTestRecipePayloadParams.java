/*
 * Declares the output schema and type identifier for a two-sample Levene test recipe, tied to
 * TwoSampleLeveneTestStat through the generic parameter. Compared with the other two-sample
 * schemas, it adds the centre settings and one centre value per population before the F statistic.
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

public class TwoSampleLeveneTestRecipePayloadParams extends StatsTestRecipePayloadParams<TwoSampleLeveneTestStat>
    implements TwoSampleTestRecipePayloadParams
{

    public TwoSampleLeveneTestRecipePayloadParams(
        TwoSampleLeveneTestStat stat,
        double confidenceLevel,
        @Nullable SplitBySpec splitBy
    ) {
        super(stat, confidenceLevel, splitBy);
    }

    /**
     * No-argument constructor that leaves state to the base class defaults.
     */
    public TwoSampleLeveneTestRecipePayloadParams() {}

    @Override
    public List<SchemaColumn> getSchemaColumns() {
        // Order of addition fixes the output column order. center_settings holds JSON, which is
        // why it is a STRING column. The two centre value columns are numeric.
        List<SchemaColumn> columns = new ArrayList<>();
        columns.add(new SchemaColumn("variable", Type.STRING));
        columns.add(new SchemaColumn("populations_defined_by", Type.STRING));
        columns.add(new SchemaColumn(EDASchemaColumns.population(1), Type.STRING));
        columns.add(new SchemaColumn(EDASchemaColumns.population(2), Type.STRING));
        columns.add(new SchemaColumn(EDASchemaColumns.sampleStatistics(1), Type.STRING));
        columns.add(new SchemaColumn(EDASchemaColumns.sampleStatistics(2), Type.STRING));
        columns.add(new SchemaColumn("sample_statistics_both_populations", Type.STRING));
        columns.add(new SchemaColumn("center_settings", Type.STRING));
        // Filled by TwoSampleLeveneTestStat from the first and second entries of the computation's
        // centre array.
        columns.add(new SchemaColumn(EDASchemaColumns.leveneCenterValue(1), Type.DOUBLE));
        columns.add(new SchemaColumn(EDASchemaColumns.leveneCenterValue(2), Type.DOUBLE));
        // f_statistic receives the statistic of the Levene result.
        columns.add(new SchemaColumn("f_statistic", Type.DOUBLE));
        columns.add(new SchemaColumn("significance_level", Type.DOUBLE));
        columns.add(new SchemaColumn("p_value", Type.DOUBLE));
        columns.add(new SchemaColumn("conclusion", Type.STRING));
        return columns;
    }

    /**
     * Returned by getType to identify this recipe payload.
     */
    public static final String TYPE = "recipe_two-sample-levene-test";

    @Override
    public String getType() {
        return TYPE;
    }

}
