/*
 * Turns a one-way ANOVA result over several populations into one output row. A caller gets the
 * computation from getTestComputation, which groups the test column by the base class's population
 * grouping at the payload's confidence level. The result then comes back to fillTestResult, which
 * writes per-group mean confidence intervals, the F statistic, degrees of freedom, p-value and
 * conclusion. fillTestParams adds the test identifier after the base class has written its shared
 * parameters.
 */
package com.daltetra.dip.recipes.eda.stats;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.univariate.OneWayAnova;
import com.daltetra.dip.eda.compute.grouping.GroupingResult;
import com.daltetra.dip.recipes.eda.StatsTestRecipePayloadParams;
import com.daltetra.dip.utils.JSON;

import java.util.LinkedHashMap;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class OneWayAnovaTestStat extends AbstractNSampleTestStat {
  /**
   * Identifier written to the "test" column of every row this class fills.
   */
  private static final String ONE_WAY_ANOVA_TEST = "ONE_WAY_ANOVA_TEST_N_SAMPLE";

  public OneWayAnovaTestStat() {
  }

  public OneWayAnovaTestStat(String x, String group, @Nullable List<String> generatedPopulations, int maxPopulationCount) {
    super(x, group, generatedPopulations, maxPopulationCount);
  }

  @Override
  protected void fillTestParams(Row row, ColumnFactory cf) {
    super.fillTestParams(row, cf);
    row.put(cf.column("test"), ONE_WAY_ANOVA_TEST);
  }

  @Override
  protected Computation getTestComputation(StatsTestRecipePayloadParams<?> payloadParams) {
    return new OneWayAnova(testColumn, getPopulationGrouping(), payloadParams.confidenceLevel);
  }

  @Override
  protected void fillTestResult(AvailableResult result, double alpha, ColumnFactory cf, Row row) {
    var tr = result.as(OneWayAnova.OneWayAnovaResult.class);

    // The interval level comes from the significance level rather than from the payload, so alpha
    // 0.05 gives intervals at 0.95.
    fillCIs(tr.groups, 1 - alpha, tr.means, tr.ciLowers, tr.ciUppers, row, cf);

    final double p = tr.pvalue;
    // The unadjusted p-value is used because a single test covers all groups at once.
    final String conclusion = conclusion(p, alpha);

    row.put(cf.column("f_statistic"), tr.statistic);
    row.put(cf.column("degrees_of_freedom"), tr.dof);
    row.put(cf.column("p_value"), p);
    row.put(cf.column("conclusion"), conclusion);
  }

  // Maps each group's single modality to its sample mean confidence interval
  private void fillCIs(GroupingResult groups, double confidenceLevel, double[] means, double[] lows, double[] highs, Row row, ColumnFactory cf) {
    // Keeps insertion order, so the JSON lists groups in the order the grouping returns its
    // filters; a repeated modality would overwrite the earlier entry.
    var sampleMeanCIs = new LinkedHashMap<String, SampleMeanCI>();

    var filters = groups.listFilters();
    int nGroups = filters.size();

    // The three arrays are indexed in step with the filters, so any length mismatch is rejected
    // before anything is written to the row.
    if (means.length != nGroups) {
      throw new IllegalArgumentException(String.format("Expected as many means as groups, got %d means and %d groups", means.length, nGroups));
    }
    if (lows.length != nGroups) {
      throw new IllegalArgumentException(String.format("Expected as many CIs as groups, got %d CI lower bounds and %d groups", lows.length, nGroups));
    }
    if (highs.length != nGroups) {
      throw new IllegalArgumentException(String.format("Expected as many CIs as groups, got %d CI upper bounds and %d groups", highs.length, nGroups));
    }

    for (int i = 0; i < nGroups; ++i) {
      var modalities = extractPopulationValues(filters.get(i));
      // A group's filter must come from exactly one population value, because that value is the
      // group's key; a filter with several values or none fails the whole row.
      if (modalities.size() != 1) {
        throw new IllegalArgumentException(String.format("Expected exactly 1 modality, got %d", modalities.size()));
      }

      var sampleMeanCI = new SampleMeanCI(means[i], confidenceLevel, lows[i], highs[i]);
      sampleMeanCIs.put(modalities.get(0), sampleMeanCI);
    }

    // With no groups, the column is left unset rather than holding an empty JSON object.
    if (!sampleMeanCIs.isEmpty()) {
      row.put(cf.column("sample_mean_confidence_interval"), JSON.json(sampleMeanCIs));
    }
  }
}
