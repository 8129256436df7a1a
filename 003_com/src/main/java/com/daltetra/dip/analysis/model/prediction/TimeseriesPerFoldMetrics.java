/*
 * Builds per-fold forecasting metrics for each timeseries. For every identifier and each of its
 * fold date ranges, taken from the model's evaluation forecasts, it pairs the fold id and dates
 * with that fold's metrics for the identifier, looked up in a map keyed by fold id. Results are
 * grouped by identifier in a TreeMap, so identifiers iterate in sorted order, and each list keeps
 * the order of the fold ranges.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.ml.FullModelId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TimeseriesPerFoldMetrics {

    public static class PerFoldTimeseriesForecastingMetrics {
        public String foldId;
        public String startDate;
        public String endDate;
        public TimeseriesForecastingModelPerf.TimeseriesForecastingMetrics metrics;
    }

    /**
     * Package-private; TreeMap keeps identifiers sorted for callers that iterate it.
     */
    Map<String, List<PerFoldTimeseriesForecastingMetrics>> perFoldMetrics;

    public TimeseriesPerFoldMetrics() {
        this.perFoldMetrics = new TreeMap<>();
    }

    /**
     * The first fold seen for an identifier creates its list; later folds are appended in call
     * order, and duplicates are kept.
     */
    public void add(String timeseriesIdentifier, PerFoldTimeseriesForecastingMetrics foldMetric) {
        if (!perFoldMetrics.containsKey(timeseriesIdentifier)) {
            perFoldMetrics.put(timeseriesIdentifier, new ArrayList<>());
        }
        perFoldMetrics.get(timeseriesIdentifier).add(foldMetric);
    }

    public static TimeseriesPerFoldMetrics computeTimeseriesPerFoldMetrics(
        FullModelId fmi,
        Map<String, TimeseriesForecastingModelPerf> perFoldPerf
    ) throws IOException {
        TimeseriesEvaluationForecasts forecasts = fmi.getTimeseriesEvaluationForecasts();

        // go through all the folds and their date ranges to aggregate per fold metrics
        Map<String, List<TimeseriesEvaluationForecasts.FoldDateRange>> dateRanges = forecasts.getTimeseriesFoldsDateRange();
        TimeseriesPerFoldMetrics returner = new TimeseriesPerFoldMetrics();
        for (String tsIdentifier : dateRanges.keySet()) {
            List<TimeseriesEvaluationForecasts.FoldDateRange> foldDateRanges = dateRanges.get(tsIdentifier);
            for (TimeseriesEvaluationForecasts.FoldDateRange foldDateRange : foldDateRanges) {
                String foldId = foldDateRange.foldId;
                PerFoldTimeseriesForecastingMetrics foldMetrics = new PerFoldTimeseriesForecastingMetrics();
                foldMetrics.foldId = foldId;
                foldMetrics.startDate = foldDateRange.startDate;
                foldMetrics.endDate = foldDateRange.endDate;
                // A fold id missing from perFoldPerf makes get return null, and the dereference
                // throws NullPointerException; an identifier missing from that fold's map leaves
                // metrics null.
                foldMetrics.metrics = perFoldPerf.get(foldId).perTimeseriesMetrics.get(tsIdentifier);
                returner.add(tsIdentifier, foldMetrics);
            }
        }
        return returner;
    }
}
