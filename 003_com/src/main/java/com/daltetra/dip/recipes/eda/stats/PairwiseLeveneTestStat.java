/*
 * Runs pairwise Levene tests between populations and writes one row per compared pair.
 * getTestComputation builds a single PairwiseLeveneTest over all populations. fillTestResult is
 * then called for each pair with the two group indices and the index of that pair's test. It picks
 * the matching center values, statistic, raw p-value and adjusted p-value out of the shared result
 * arrays. The center and trim settings configure both the computation and the row's
 * center_settings column.
 */
package com.daltetra.dip.recipes.eda.stats;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.univariate.PairwiseLeveneTest;
import com.daltetra.dip.eda.compute.stats.LeveneCenter;
import com.daltetra.dip.eda.compute.stats.PValueAdjustmentMethod;
import com.daltetra.dip.recipes.eda.EDASchemaColumns;
import com.daltetra.dip.recipes.eda.StatsTestRecipePayloadParams;
import com.daltetra.dip.utils.JSON;

import java.util.List;

import org.jspecify.annotations.Nullable;

public class PairwiseLeveneTestStat extends AbstractPairwiseTestStat {
  private static final String PAIRWISE_LEVENE_TEST = "LEVENE_TEST_PAIRWISE";

  public PairwiseLeveneTestStat(String testColumn, String groupByColumn, @Nullable List<String> generatedPopulations, int maxPopulationCount, @Nullable String referenceGroup, PValueAdjustmentMethod adjustmentMethod, LeveneCenter center, @Nullable Double proportionToTrim) {
    super(testColumn, groupByColumn, generatedPopulations, maxPopulationCount, referenceGroup, adjustmentMethod);
    this.center = center;
    this.proportionToTrim = proportionToTrim;
  }

  public PairwiseLeveneTestStat() {
  }

  /**
   * The median is kept when the no-argument constructor is used; proportionToTrim stays null
   * unless a value is given.
   */
  public LeveneCenter center = LeveneCenter.MEDIAN;
  public @Nullable Double proportionToTrim;

  @Override
  protected void fillTestParams(Row row, ColumnFactory cf) {
    super.fillTestParams(row, cf);
    row.put(cf.column("test"), PAIRWISE_LEVENE_TEST);
    // Settings are recorded as given, including a null trim proportion.
    var settings = new LeveneCenterSettings(center, proportionToTrim);
    row.put(cf.column("center_settings"), JSON.json(settings));
  }

  @Override
  protected Computation getTestComputation(StatsTestRecipePayloadParams<?> payloadParams) {
    // The boolean only tells the computation whether a reference group was set; its name is not
    // passed.
    return new PairwiseLeveneTest(this.testColumn, getPopulationGrouping(), referenceGroup != null, adjustmentMethod, center, proportionToTrim);
  }

  @Override
  protected void fillTestResult(AvailableResult result, double alpha, ColumnFactory cf, Row row, int group1, int group2, int testIndex) {
    var tr = result.as(PairwiseLeveneTest.PairwiseLeveneTestResult.class);

    // The two indexings differ: centers hold one value per population and are read by group1 and
    // group2, while the arrays below hold one value per compared pair and are read by testIndex.
    fillLeveneCenters(tr.centers, row, cf, group1, group2);

    if (testIndex >= tr.adjustedPvalues.length) {
      throw new IllegalArgumentException(String.format("Requested test index %d superior to number of available test results %d", testIndex, tr.adjustedPvalues.length));
    }

    final double p = tr.pvalues[testIndex];
    final double adjustedP = tr.adjustedPvalues[testIndex];
    // The decision uses the adjusted p-value, so it reflects the chosen adjustment for multiple
    // comparisons.
    final String conclusion = conclusion(adjustedP, alpha);

    row.put(cf.column("f_statistic"), tr.statistics[testIndex]);
    row.put(cf.column("p_value"), p);
    row.put(cf.column("adjusted_p_value"), adjustedP);
    row.put(cf.column("conclusion"), conclusion);
  }

  private void fillLeveneCenters(double[] centers, Row row, ColumnFactory cf, int group1, int group2) {
    // Both indices are checked before either column is written, so a bad index leaves neither
    // center value in the row.
    for (int group : List.of(group1, group2)) {
      if (group >= centers.length) {
        throw new IllegalArgumentException(String.format("Requested center index %d superior to number of available centers %d", group, centers.length));
      }
    }
    row.put(cf.column(EDASchemaColumns.leveneCenterValue(1)), centers[group1]);
    row.put(cf.column(EDASchemaColumns.leveneCenterValue(2)), centers[group2]);
  }

}
