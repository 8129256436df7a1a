/*
 * Holds the evaluation results of a regression model: error summary statistics, scatterplot
 * points, metric scores each paired with a std value, and residual diagnostics. getMetricMap
 * flattens the main scores into a map keyed by metric name, optionally adds the std entries, and
 * passes that map with the custom metric results and the same flag to MetricMapProvider, whose
 * return value becomes the result. The metrics field must be set before getMetricMap is called, or
 * it throws NullPointerException.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.model.MetricMapProvider;
import com.daltetra.dip.analysis.model.core.CustomMetricResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// If regression task, fill this
public class RegressionModelPerf extends PredictionModelPerf {
    public static class RegressionPerformance {
        // For regression only
        public List<PredictionModelPerf.HistogramBin> error_distribution;

        /**
         * These plain doubles read as 0.0 when never assigned, while the raw_ fields below are
         * boxed Doubles and can stay null.
         */
        public double min_error, p25_error, median_error, average_error, std_error, p75_error, p90_error, max_error;
        public Double raw_min_error, raw_average_error, raw_std_error, raw_max_error;
    }

    public static class ScatterplotData {
        public double[] x;
        public double[] y;
    }

    public RegressionPerformance regression_performance;
    public ScatterplotData scatterPlotData;

    public static class RegressionMetrics {
        /**
         * Every score has a companion field ending in std; all are boxed, so any of them can be
         * null.
         */
        public Double evs, evsstd;
        public Double mape, mapestd;
        public Double mae, maestd;
        public Double mse, msestd;
        public Double rmse, rmsestd;
        public Double rmsle, rmslestd;
        public Double r2, r2std;
        public Double pearson, pearsonstd;
        public Double customScore, customScorestd;
        public AssertionsMetrics assertionsMetrics;
        public OverridesMetrics overridesMetrics;

        public CustomMetricResult[] customMetricsResults;
    }

    public RegressionMetrics metrics;

    public static class RegressionResiduals {
        public static class Stats {
            /**
             * These fields have package access only, unlike the public fields around them, so code
             * outside this package cannot read them directly.
             */
            Double jarqueBera;
            Double jarqueBeraPValue;
            Double skew;
            Double kurtosis;
        }

        /**
         * The residual lists start empty rather than null, so they can be iterated without a null
         * check unless they are reassigned.
         */
        public List<Double> residuals = new ArrayList<>();
        public Double residualsMean;
        public Double residualsStd;
        public List<Double> stdResiduals = new ArrayList<>();
        public List<Double> theoreticalQuantiles = new ArrayList<>();
        public Stats stats;
    }

    public RegressionResiduals residuals;

    @Override
    public Map<String,  Double> getMetricMap(boolean withStdMetrics) {
        // HashMap accepts null values, so a metric that was never set gives a key mapped to null
        // rather than a missing key.
        Map<String, Double> metricMap = new HashMap<>();
        metricMap.put("evs", metrics.evs);
        metricMap.put("mape", metrics.mape);
        metricMap.put("mae", metrics.mae);
        metricMap.put("mse", metrics.mse);
        metricMap.put("rmse", metrics.rmse);
        metricMap.put("rmsle", metrics.rmsle);
        metricMap.put("r2", metrics.r2);
        metricMap.put("pearson", metrics.pearson);
        // Each std key is the metric name plus std, so r2 gives r2std; customScore and
        // customScorestd are never put in this map.
        if (withStdMetrics) {
            metricMap.put("evsstd", metrics.evsstd);
            metricMap.put("r2std", metrics.r2std);
            metricMap.put("rmslestd", metrics.rmslestd);
            metricMap.put("rmsestd", metrics.rmsestd);
            metricMap.put("msestd", metrics.msestd);
            metricMap.put("maestd", metrics.maestd);
            metricMap.put("mapestd", metrics.mapestd);
            metricMap.put("pearsonstd", metrics.pearsonstd);
        }
        return MetricMapProvider.addCustomMetricsToMetricMap(metrics.customMetricsResults, metricMap, withStdMetrics);
    }
}
