/*
 * Declares the output schema and recipe type for the pairwise Mood median test, tying the payload
 * to PairwiseMoodTestStat. The column list matches what that class writes for each pair of
 * populations. After the shared population and sample-statistic columns come a Pearson chi-square
 * statistic, raw and adjusted p-values, and a conclusion.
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

public class PairwiseMoodTestRecipePayloadParams extends StatsTestRecipePayloadParams<PairwiseMoodTestStat> implements NSampleTestRecipePayloadParams {
  /**
   * Recipe type identifier returned by getType.
   */
  public static final String TYPE = "recipe_pairwise-mood-test";

  @Override
  public String getType() {
    return TYPE;
  }

  public PairwiseMoodTestRecipePayloadParams() {
  }

  public PairwiseMoodTestRecipePayloadParams(PairwiseMoodTestStat stat, double confidenceLevel, @Nullable SplitBySpec splitBy) {
    super(stat, confidenceLevel, splitBy);
  }

  @Override
  public List<SchemaColumn> getSchemaColumns() {
    List<SchemaColumn> columns = new ArrayList<>();
    columns.add(new SchemaColumn("variable", Type.STRING));
    columns.add(new SchemaColumn("populations_defined_by", Type.STRING));
    columns.add(new SchemaColumn("all_populations", Type.STRING));
    // The two population columns identify the pair compared in a given row.
    columns.add(new SchemaColumn(EDASchemaColumns.population(1), Type.STRING));
    columns.add(new SchemaColumn(EDASchemaColumns.population(2), Type.STRING));
    columns.add(new SchemaColumn("sample_statistics", Type.STRING));
    columns.add(new SchemaColumn("sample_statistics_all_populations", Type.STRING));
    // Filled from the per-test statistics array of PairwiseMoodTest's result, in place of the F
    // statistic used by the Levene schema.
    columns.add(new SchemaColumn("pearson_chi2_statistic", Type.DOUBLE));
    columns.add(new SchemaColumn("significance_level", Type.DOUBLE));
    columns.add(new SchemaColumn("p_values_adjustment", Type.STRING));
    columns.add(new SchemaColumn("p_value", Type.DOUBLE));
    columns.add(new SchemaColumn("adjusted_p_value", Type.DOUBLE));
    columns.add(new SchemaColumn("conclusion", Type.STRING));
    return columns;
  }
}
