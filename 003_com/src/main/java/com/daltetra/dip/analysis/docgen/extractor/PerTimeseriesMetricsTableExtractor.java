/*
 * Produces a per-time-series metrics table for a time series forecasting model, using the
 * performance data reached through the model's parsed full model id. Each map key is a JSON object
 * string of identifier names to values. The first key supplies the identifier column headers, and
 * every key supplies one row's identifier cells, followed by six formatted metric cells. Any other
 * model type raises an IOException.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelPerf;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class PerTimeseriesMetricsTableExtractor implements ModelExtractor<List<List<String>>> {
    @Override
    public List<List<String>> extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {

        if (model instanceof TimeseriesForecastingModelDetails timeseriesModel) {
            FullModelId fmi = FullModelId.parse(timeseriesModel.fullModelId);
            TimeseriesForecastingModelPerf fullPerf = fmi.getTimeseriesForecastingPerf(true);

            List<List<String>> output = new ArrayList<>();

            // Nothing to do if no per-timeseries metrics
            if (fullPerf.perTimeseriesMetrics.isEmpty()) {
                return output;
            }

            // Extract little trick to get the time series identifier names from first time series identifier string
            Map.Entry<String, TimeseriesForecastingModelPerf.TimeseriesForecastingMetrics> firstRowEntry = fullPerf.perTimeseriesMetrics.entrySet().iterator().next();
            // Headers come only from the first key, so rows line up with them only when every key
            // lists the same identifier names in the same order.
            JsonObject tsIdentifiersHeaders = JSON.parse(firstRowEntry.getKey(), JsonObject.class);

            // Add metric headers after the identifier headers
            List<String> headerRow = new ArrayList<>(tsIdentifiersHeaders.keySet());
            // The six metric headers must stay in the same order as the metricValueString calls
            // below.
            headerRow.add("MASE");
            headerRow.add("MAPE");
            headerRow.add("MSE");
            headerRow.add("MSIS");
            headerRow.add("SMAPE");
            headerRow.add("MAE");

            output.add(headerRow);

            for (Map.Entry<String, TimeseriesForecastingModelPerf.TimeseriesForecastingMetrics> entry : fullPerf.perTimeseriesMetrics.entrySet()) {
                String timeseriesIdentifierString = entry.getKey();
                TimeseriesForecastingModelPerf.TimeseriesForecastingMetrics metrics = entry.getValue();
                List<String> row = new ArrayList<>();
                JsonObject tsIdentifiers = JSON.parse(timeseriesIdentifierString, JsonObject.class);
                for (String identifier: tsIdentifiers.keySet()) {
                    // Values are written in the key's own field order, one text cell per
                    // identifier.
                    row.add(tsIdentifiers.get(identifier).getAsString());
                }

                // MAPE and SMAPE are passed with percentage true, so they are scaled by 100 and
                // suffixed with %.
                row.add(metricValueString(metrics.mase, metrics.masestd, false));
                row.add(metricValueString(metrics.mape, metrics.mapestd, true));
                row.add(metricValueString(metrics.mse, metrics.msestd, false));
                row.add(metricValueString(metrics.msis, metrics.msisstd, false));
                row.add(metricValueString(metrics.smape, metrics.smapestd, true));
                row.add(metricValueString(metrics.mae, metrics.maestd, false));

                output.add(row);
            }

            return output;
        } else {
            throw new IOException(String.format("Extractor '%s' does not support model details of type '%s'", getClass().getSimpleName(), model.getClass().getSimpleName()));
        }
    }

    /**
     * Formats one metric cell: "-" when the value is null, otherwise the value to five significant
     * digits, plus twice the standard deviation in parentheses when one is present. For example, a
     * MAPE of 0.0523 with std 0.01 becomes 5.23 and 1, printed as "5.2300% (±2.0000%)".
     */
    private String metricValueString(@Nullable Double metricValue, @Nullable Double metricStd, boolean percentage) {
        if (metricValue == null) {
            return "-";
        } else {
            String percentString = (percentage) ? "%" : "";
            if (percentage) {
                metricValue = metricValue * 100;
                if (metricStd != null) {
                    metricStd = metricStd * 100;
                }
            }
            String cellValue = String.format("%.5g%s", metricValue, percentString);
            if (metricStd != null) {
                // The spread shown is two times the std, not the std itself.
                cellValue += String.format(" (±%.5g%s)", 2 * metricStd, percentString);
            }
            return cellValue;
        }
    }
}
