/*
 * Runs pairwise Mood median tests between populations and writes one row per compared pair.
 * getTestComputation builds one PairwiseMoodTest that covers all populations. fillTestResult is
 * called for each pair, and testIndex selects that pair's entries in the result's statistics,
 * p-value and adjusted p-value arrays. fillTestParams adds the test identifier after the base
 * class's shared parameters.
 */
package com.daltetra.dip.recipes.eda.stats;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.univariate.PairwiseMoodTest;
import com.daltetra.dip.eda.compute.stats.PValueAdjustmentMethod;
import com.daltetra.dip.recipes.eda.StatsTestRecipePayloadParams;

import java.util.List;

import org.jspecify.annotations.Nullable;

public class PairwiseMoodTestStat extends AbstractPairwiseTestStat {
  private static final String PAIRWISE_MEDIAN_MOOD_TEST = "MEDIAN_MOOD_TEST_PAIRWISE";

  public PairwiseMoodTestStat(String testColumn, String groupByColumn, @Nullable List<String> generatedPopulations, int maxPopulationCount, @Nullable String referenceGroup, PValueAdjustmentMethod adjustmentMethod) {
    super(testColumn, groupByColumn, generatedPopulations, maxPopulationCount, referenceGroup, adjustmentMethod);
  }

  public PairwiseMoodTestStat() {
  }

  @Override
  protected void fillTestParams(Row row, ColumnFactory cf) {
    super.fillTestParams(row, cf);
    row.put(cf.column("test"), PAIRWISE_MEDIAN_MOOD_TEST);
  }

  @Override
  protected Computation getTestComputation(StatsTestRecipePayloadParams<?> payloadParams) {
    // Only whether a reference group is set is passed on, not which group it is.
    return new PairwiseMoodTest(this.testColumn, getPopulationGrouping(), referenceGroup != null, adjustmentMethod);
  }

  @Override
  protected void fillTestResult(AvailableResult result, double alpha, ColumnFactory cf, Row row, int group1, int group2, int testIndex) {
    var tr = result.as(PairwiseMoodTest.PairwiseMoodTestResult.class);

    // An index past the end of the adjusted p-values is rejected before any column is written.
    if (testIndex >= tr.adjustedPvalues.length) {
      throw new IllegalArgumentException(String.format("Requested test index %d superior to number of available test results %d", testIndex, tr.adjustedPvalues.length));
    }

    final double p = tr.pvalues[testIndex];
    final double adjustedP = tr.adjustedPvalues[testIndex];
    // The decision uses the adjusted p-value, matching the adjustment method chosen for the
    // comparisons.
    final String conclusion = conclusion(adjustedP, alpha);

    row.put(cf.column("pearson_chi2_statistic"), tr.statistics[testIndex]);
    row.put(cf.column("p_value"), p);
    row.put(cf.column("adjusted_p_value"), adjustedP);
    row.put(cf.column("conclusion"), conclusion);
  }
}
