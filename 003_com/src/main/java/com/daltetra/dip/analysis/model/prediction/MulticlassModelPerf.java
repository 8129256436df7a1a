/*
 * Holds evaluation results for a multiclass model: the class list, a confusion structure,
 * one-vs-all curves and scores by string key, and a Metrics object with each score and its
 * standard deviation. getMetricMap turns Metrics into named entries and adds the deviation entries
 * when asked. It then hands the map to MetricMapProvider, which merges in the custom metric
 * results.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.model.MetricMapProvider;
import com.daltetra.dip.analysis.model.core.CustomMetricResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MulticlassModelPerf extends PredictionModelPerf {

  // [y_t] -> [perClass]
  public static class MulticlassActualClassConfusion {
    /**
     * Count of rows whose actual class is this one, stored as a double like the per-predicted
     * values.
     */
    public double actualClassCount;
    public Map<String, Double> perPredicted;

    public MulticlassActualClassConfusion() {
      this.perPredicted = new HashMap<>();
    }
  }

  // [class_t] -> [confusion_t]
  public static class MulticlassConfusion {
    /**
     * Keyed by actual class; each entry splits that class's rows by predicted class.
     */
    public Map<String, MulticlassActualClassConfusion> perActual;
    public long totalRows;

    public MulticlassConfusion() {
      this.perActual = new HashMap<>();
    }
  }

  public static class Point {
    public double x;
    public double y;

    public Point() {
    }

    public Point(double x, double y) {
      this.x = x;
      this.y = y;
    }
  }

  public String[] classes;
  public MulticlassConfusion confusion;

  public Map<String,List<BinaryClassificationModelPerf.RocVizBin>> oneVsAllRocCurves = new HashMap<>();
  public Map<String, Double> oneVsAllRocAUC = new HashMap<>();
  public Map<String,BinaryClassificationModelPerf.PrVizData> oneVsAllPrCurves = new HashMap<>();
  public  Map<String, Double> oneVsAllAveragePrecision = new HashMap<>();
  public Map<String, BinaryClassificationModelPerf.PerClassPredictedProbabilityDensityData> densityData= new HashMap<>();
  public Map<String,List<BinaryClassificationModelPerf.CalibrationBin>> oneVsAllCalibrationCurves = new HashMap<>();
  public Map<String,Double> oneVsAllCalibrationLoss = new HashMap<>();

  public static class Metrics {
    /**
     * Score fields are boxed, so a missing score stays null, while the std fields are primitives
     * that default to 0.0.
     */
    public Double mrocAUC;
    public double mrocAUCstd;
    public Double averagePrecision;
    public double averagePrecisionstd;
    public Double mcalibrationLoss;
    public double mcalibrationLossstd;
    public Double recall;
    public double recallstd;
    public Double precision;
    public double precisionstd;
    public Double f1;
    public double f1std;
    public Double accuracy;
    public double accuracystd;
    public Double logLoss;
    public double logLossstd;
    public Double hammingLoss;
    public double hammingLossstd;
    public Double customScore;
    public double customScorestd;

    public PredictionModelPerf.AssertionsMetrics assertionsMetrics;
    public PredictionModelPerf.OverridesMetrics overridesMetrics;
    public CustomMetricResult[] customMetricsResults;
  }

  public Metrics metrics;

  /**
   * Creates Metrics up front so getMetricMap can read its fields on a fresh instance.
   */
  public MulticlassModelPerf() {
    super();
    metrics = new Metrics();
  }

  @Override
  public Map<String, Double> getMetricMap(boolean withStdMetrics) {
    Map<String, Double> metricMap = new HashMap<>();
    metricMap.put("mrocAUC", metrics.mrocAUC);
    metricMap.put("averagePrecision", metrics.averagePrecision);
    metricMap.put("mcalibrationLoss", metrics.mcalibrationLoss);
    metricMap.put("recall", metrics.recall);
    metricMap.put("precision", metrics.precision);
    metricMap.put("f1", metrics.f1);
    metricMap.put("accuracy", metrics.accuracy);
    metricMap.put("logLoss", metrics.logLoss);
    metricMap.put("hammingLoss", metrics.hammingLoss);

    // Std entries are added only when asked for; they are autoboxed from primitives, so an unset
    // one shows as 0.0, not null.
    if (withStdMetrics) {
      metricMap.put("mrocAUCstd", metrics.mrocAUCstd);
      metricMap.put("averagePrecisionstd", metrics.averagePrecisionstd);
      metricMap.put("mcalibrationLossstd", metrics.mcalibrationLossstd);
      metricMap.put("recallstd", metrics.recallstd);
      metricMap.put("precisionstd", metrics.precisionstd);
      metricMap.put("f1std", metrics.f1std);
      metricMap.put("accuracystd", metrics.accuracystd);
      metricMap.put("logLossstd", metrics.logLossstd);
      metricMap.put("hammingLossstd", metrics.hammingLossstd);
    }

    // Returns whatever the provider returns after merging the custom results, passing the same std
    // flag through.
    return MetricMapProvider.addCustomMetricsToMetricMap(metrics.customMetricsResults, metricMap, withStdMetrics);
  }
}
