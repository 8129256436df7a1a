/*
 * Declares the output schema, recipe type and alternative hypotheses for the pairwise t-test,
 * tying the payload to PairwiseTTestStat. The alternatives array is exposed through
 * getAlternatives. getSchemaColumns lists the per-pair row columns, which include the variance
 * assumption, t statistic and degrees of freedom alongside raw and adjusted p-values.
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

public class PairwiseTTestRecipePayloadParams extends StatsTestRecipePayloadParams<PairwiseTTestStat> implements NSampleTestRecipePayloadParams, StatsTestRecipePayloadParamsWithAlternativeHypothesis {
  /**
   * Recipe type identifier returned by getType.
   */
  public static final String TYPE = "recipe_pairwise-t-test";

  @Override
  public String getType() {
    return TYPE;
  }

  /**
   * Defaults to a single two-sided alternative; the no-argument constructor leaves this default in
   * place.
   */
  public AlternativeHypothesis[] alternatives = new AlternativeHypothesis[]{AlternativeHypothesis.TWO_SIDED};

  public PairwiseTTestRecipePayloadParams() {
  }

  public PairwiseTTestRecipePayloadParams(
      PairwiseTTestStat stat,
      AlternativeHypothesis alternative,
      double confidenceLevel,
      @Nullable SplitBySpec splitBy) {
    super(stat, confidenceLevel, splitBy);
    // Replaces the default with a one-element array holding the requested alternative.
    this.alternatives = new AlternativeHypothesis[]{alternative};
  }

  @Override
  public AlternativeHypothesis[] getAlternatives() {
    // Returns the field itself rather than a copy, so changes made through the returned array are
    // seen by this object.
    return alternatives;
  }

  @Override
  public List<SchemaColumn> getSchemaColumns() {
    List<SchemaColumn> columns = new ArrayList<>();
    columns.add(new SchemaColumn("variable", Type.STRING));
    columns.add(new SchemaColumn("populations_defined_by", Type.STRING));
    columns.add(new SchemaColumn("all_populations", Type.STRING));
    columns.add(new SchemaColumn(EDASchemaColumns.population(1), Type.STRING));
    columns.add(new SchemaColumn(EDASchemaColumns.population(2), Type.STRING));
    columns.add(new SchemaColumn("sample_statistics", Type.STRING));
    columns.add(new SchemaColumn("sample_statistics_all_populations", Type.STRING));
    // Stored as a string that records which variance assumption the test was run under.
    columns.add(new SchemaColumn("variance_assumption", Type.STRING));
    columns.add(new SchemaColumn("t_statistic", Type.DOUBLE));
    // Stored as a double so that degrees of freedom which are not whole numbers fit.
    columns.add(new SchemaColumn("degrees_of_freedom", Type.DOUBLE));
    columns.add(new SchemaColumn("significance_level", Type.DOUBLE));
    columns.add(new SchemaColumn("p_values_adjustment", Type.STRING));
    columns.add(new SchemaColumn("p_value", Type.DOUBLE));
    columns.add(new SchemaColumn("adjusted_p_value", Type.DOUBLE));
    columns.add(new SchemaColumn("conclusion", Type.STRING));
    return columns;
  }
}
