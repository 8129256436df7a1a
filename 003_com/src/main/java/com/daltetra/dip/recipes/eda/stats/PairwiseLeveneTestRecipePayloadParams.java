/*
 * Declares the output schema and recipe type for the pairwise Levene test, tying the payload to
 * PairwiseLeveneTestStat. getSchemaColumns lists, in order, the columns a row carries for one pair
 * of populations. These are the descriptive population columns, the JSON center settings, the
 * center value of each population in the pair, the F statistic, raw and adjusted p-values, and the
 * conclusion.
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

public class PairwiseLeveneTestRecipePayloadParams extends StatsTestRecipePayloadParams<PairwiseLeveneTestStat> implements NSampleTestRecipePayloadParams {
  /**
   * Recipe type identifier returned by getType.
   */
  public static final String TYPE = "recipe_pairwise-levene-test";

  @Override
  public String getType() {
    return TYPE;
  }

  public PairwiseLeveneTestRecipePayloadParams() {
  }

  public PairwiseLeveneTestRecipePayloadParams(PairwiseLeveneTestStat stat,
                                               double confidenceLevel,
                                               @Nullable SplitBySpec splitBy) {
    super(stat, confidenceLevel, splitBy);
  }

  @Override
  public List<SchemaColumn> getSchemaColumns() {
    List<SchemaColumn> columns = new ArrayList<>();
    columns.add(new SchemaColumn("variable", Type.STRING));
    columns.add(new SchemaColumn("populations_defined_by", Type.STRING));
    columns.add(new SchemaColumn("all_populations", Type.STRING));
    // population(1) and population(2) name the two populations compared in a row; the center value
    // columns below use the same 1 and 2 numbering.
    columns.add(new SchemaColumn(EDASchemaColumns.population(1), Type.STRING));
    columns.add(new SchemaColumn(EDASchemaColumns.population(2), Type.STRING));
    columns.add(new SchemaColumn("sample_statistics", Type.STRING));
    columns.add(new SchemaColumn("sample_statistics_all_populations", Type.STRING));
    // Holds the JSON that PairwiseLeveneTestStat.fillTestParams builds from the center choice and
    // trim proportion.
    columns.add(new SchemaColumn("center_settings", Type.STRING));
    columns.add(new SchemaColumn(EDASchemaColumns.leveneCenterValue(1), Type.DOUBLE));
    columns.add(new SchemaColumn(EDASchemaColumns.leveneCenterValue(2), Type.DOUBLE));
    columns.add(new SchemaColumn("f_statistic", Type.DOUBLE));
    columns.add(new SchemaColumn("significance_level", Type.DOUBLE));
    columns.add(new SchemaColumn("p_values_adjustment", Type.STRING));
    columns.add(new SchemaColumn("p_value", Type.DOUBLE));
    // The conclusion column is decided from this adjusted value, not from p_value.
    columns.add(new SchemaColumn("adjusted_p_value", Type.DOUBLE));
    columns.add(new SchemaColumn("conclusion", Type.STRING));
    return columns;
  }
}
