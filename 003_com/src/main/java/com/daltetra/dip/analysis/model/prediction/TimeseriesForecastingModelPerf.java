/*
 * Holds forecasting metrics for a timeseries model: one entry per timeseries identifier plus an
 * aggregated entry. Each entry carries mean and std pairs, worst values and custom metric results,
 * and can break down further by forecast distance with a point count per distance. getMetricMap
 * always returns an empty map, so callers that read metrics as a flat name-to-value map get no
 * entries from this type.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.model.core.CustomMetricResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TimeseriesForecastingModelPerf extends PredictionModelPerf {

    public static class TimeseriesForecastingMetricEntry {
        // metrics
        public Double mase;
        public Double masestd;

        public Double mape;
        public Double mapestd;

        public Double meanAbsoluteQuantileLoss;
        public Double meanAbsoluteQuantileLossstd;

        public Double meanWeightedQuantileLoss;
        public Double meanWeightedQuantileLossstd;

        public Double mse;
        public Double msestd;

        public Double msis;
        public Double msisstd;

        public Double nd;
        public Double ndstd;

        public Double rmse;
        public Double rmsestd;

        public Double smape;
        public Double smapestd;

        public Double mae;
        public Double maestd;

        public Double customScore;
        public Double customScorestd;

        /**
         * Custom metric results are kept as an array next to the built-in score fields rather than
         * merged into them.
         */
        public CustomMetricResult[] customMetricsResults;

        // worst metrics
        public Double worstMase;
        public Double worstMape;
        public Double worstSmape;
        public Double worstMse;
        public Double worstMsis;
        public Double worstMae;
        // no worst quantile loss metrics
    }

    public static class TimeseriesForecastingMetricAndCount extends TimeseriesForecastingMetricEntry {
        public Integer computePointNb; // number of points used to compute metrics
    }

    public static class TimeseriesForecastingMetrics extends TimeseriesForecastingMetricEntry {
        /**
         * Same metric set as the parent entry, split per Integer key, with each value also
         * recording how many points produced it.
         */
        public Map<Integer, TimeseriesForecastingMetricAndCount> perForecastDistanceMetrics;
    }

    public Map<String, TimeseriesForecastingMetrics> perTimeseriesMetrics = new HashMap<>();
    public TimeseriesForecastingMetrics aggregatedMetrics;

    /**
     * Returns Collections.emptyMap, which is immutable, whatever withStdMetrics is; the
     * per-timeseries and aggregated fields are the only way to read these metrics.
     */
    @Override
    public Map<String, Double> getMetricMap(boolean withStdMetrics) {
        return Collections.emptyMap();
    }

}
