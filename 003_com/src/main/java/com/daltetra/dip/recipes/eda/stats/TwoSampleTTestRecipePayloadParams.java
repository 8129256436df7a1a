/*
 * Holds the parameters of a two-sample t-test recipe: the stat to run, the confidence level, an
 * optional split, and the alternative hypotheses to test. The stat reads the alternatives back
 * through getAlternatives and builds one test for each of them. getSchemaColumns fixes the shape
 * of the output rows that those tests fill.
 */
package com.daltetra.dip.recipes.eda.stats;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.eda.compute.stats.AlternativeHypothesis;
import com.daltetra.dip.eda.worksheets.models.SplitBySpec;
import com.daltetra.dip.recipes.eda.EDASchemaColumns;
import com.daltetra.dip.recipes.eda.StatsTestRecipePayloadParams;
import com.daltetra.dip.recipes.eda.StatsTestRecipePayloadParamsWithAlternativeHypothesis;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class TwoSampleTTestRecipePayloadParams extends StatsTestRecipePayloadParams<TwoSampleTTestStat> implements TwoSampleTestRecipePayloadParams, StatsTestRecipePayloadParamsWithAlternativeHypothesis {

    /**
     * Type key that getType returns for this kind of recipe payload.
     */
    public static final String TYPE = "recipe_two-sample-t-test";
    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Defaults to a single two-sided alternative, so an instance built with the no-argument
     * constructor still tests exactly one hypothesis unless this field is set.
     */
    public AlternativeHypothesis[] alternatives = new AlternativeHypothesis[]{AlternativeHypothesis.TWO_SIDED};

    public TwoSampleTTestRecipePayloadParams(TwoSampleTTestStat stat, AlternativeHypothesis alternative, double confidenceLevel, @Nullable SplitBySpec splitBy) {
        super(stat, confidenceLevel, splitBy);
        // Replaces the default with a one-element array, so this constructor can only ask for one
        // alternative.
        alternatives = new AlternativeHypothesis[]{alternative};
    }

    public TwoSampleTTestRecipePayloadParams() {
    }

    @Override
    public List<SchemaColumn> getSchemaColumns() {
        // Fourteen output columns in a fixed order. The t statistic, degrees of freedom,
        // significance level and p-value are doubles. Everything else is a string, including the
        // confidence interval, which is serialized as JSON.
        List<SchemaColumn> columns = new ArrayList<>();
        columns.add(new SchemaColumn("variable", Type.STRING));
        columns.add(new SchemaColumn("populations_defined_by", Type.STRING));
        columns.add(new SchemaColumn(EDASchemaColumns.population(1), Type.STRING));
        columns.add(new SchemaColumn(EDASchemaColumns.population(2), Type.STRING));
        columns.add(new SchemaColumn(EDASchemaColumns.sampleStatistics(1), Type.STRING));
        columns.add(new SchemaColumn(EDASchemaColumns.sampleStatistics(2), Type.STRING));
        columns.add(new SchemaColumn("sample_statistics_both_populations", Type.STRING));
        columns.add(new SchemaColumn("variance_assumption", Type.STRING));
        columns.add(new SchemaColumn("difference_of_sample_means_confidence_interval", Type.STRING));
        columns.add(new SchemaColumn("t_statistic", Type.DOUBLE));
        columns.add(new SchemaColumn("degrees_of_freedom", Type.DOUBLE));
        columns.add(new SchemaColumn("significance_level", Type.DOUBLE));
        columns.add(new SchemaColumn("p_value", Type.DOUBLE));
        columns.add(new SchemaColumn("conclusion", Type.STRING));
        return columns;
    }

    @Override
    public AlternativeHypothesis[] getAlternatives() {
        // Returns the field array itself, so a caller that writes into it changes these params.
        return alternatives;
    }


}
