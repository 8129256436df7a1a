/*
 * Builds a table of fitted ARIMA orders for a model with several time series, one row per series.
 * The header holds the identifier column names from extractHeadersFromMap, then p and q, then d,
 * P, Q and D depending on two flags. Each data row parses its series key as a JSON object and
 * writes the identifier values, then the orders looked up by that same key. Header and rows check
 * the same stationary flag and seasonal test, so their columns stay aligned. Single-series models
 * are refused and pointed to the single-table placeholder.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.docgen.transform.Placeholder;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TimeseriesArimaOrdersMultiExtractor extends GenericMultiTimeseriesExtractor<List<List<String>>> {
    @Override
    public List<List<String>> extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        assertModelIsSupported(model, Arrays.asList(PreTrainPredictionModelingParams.Algorithm.AUTO_ARIMA));

        TimeseriesForecastingModelDetails timeseriesModelDetails = (TimeseriesForecastingModelDetails) model;
        // An empty identifier list means the model holds a single series, whose keys are not
        // identifier JSON, so this table cannot be built.
        if (timeseriesModelDetails.getCoreParams().timeseriesIdentifiers.size() == 0) {
            throw new IOException(String.format("Wrong placeholder. Extractor '%s' does not support single time series. Use {{%s}} instead.", getClass().getSimpleName(), Placeholder.RESULT_AUTOARIMA_ORDERS_SINGLE_TABLE.placeholderName));
        }
        PostTrainPredictionModelingParams.AutoArimaParams autoArimaParams = ((PostTrainPredictionModelingParams) timeseriesModelDetails.actualParams.resolved).auto_arima_timeseries_params;
        List<List<String>> output = new ArrayList<>();
        // With no fitted p orders the result is an empty list, with no header row either.
        if (autoArimaParams.p.isEmpty()) {
            return output;
        }

        // Identifier columns come first, taken from the keys of the p map, and the order columns
        // are appended after them.
        List<String> headerRow = extractHeadersFromMap(autoArimaParams.p);
        headerRow.add("p");
        headerRow.add("q");
        // Differencing orders are shown only for non-stationary fits. For example,
        // stationary=false and m=12 gives the identifiers then p, q, d, P, Q, D, while
        // stationary=true and m=1 gives only the identifiers then p and q.
        if (!autoArimaParams.stationary) {
            headerRow.add("d");
        }

        // A seasonal period m above 1 marks a seasonal fit; m of 1 or less adds no seasonal
        // columns.
        boolean isSeasonalAutoARIMA = autoArimaParams.m > 1;
        if (isSeasonalAutoARIMA) {
            headerRow.add("P");
            headerRow.add("Q");
            if (!autoArimaParams.stationary) {
                headerRow.add("D");
            }
        }
        output.add(headerRow);
        // Each key of the p map names one series, and the q, d, P, Q and D maps are read with that
        // same key.
        for (String timeseriesIdentifierString: autoArimaParams.p.keySet()) {
            List<String> row = new ArrayList<>();
            JsonObject tsIdentifiers = JSON.parse(timeseriesIdentifierString, JsonObject.class);
            // Cells follow the key order of the parsed object, which must match the header's
            // identifier order. For example, the key {"store":"A","item":"7"} gives the cells A
            // and 7, then the orders.
            for (String identifier: tsIdentifiers.keySet()) {
                row.add(tsIdentifiers.get(identifier).getAsString());
            }

            row.add(String.valueOf(autoArimaParams.p.get(timeseriesIdentifierString)));
            row.add(String.valueOf(autoArimaParams.q.get(timeseriesIdentifierString)));
            if (!autoArimaParams.stationary) {
                row.add(String.valueOf(autoArimaParams.d.get(timeseriesIdentifierString)));
            }
            if (isSeasonalAutoARIMA) {
                row.add(String.valueOf(autoArimaParams.P.get(timeseriesIdentifierString)));
                row.add(String.valueOf(autoArimaParams.Q.get(timeseriesIdentifierString)));
                if (!autoArimaParams.stationary) {
                    row.add(String.valueOf(autoArimaParams.D.get(timeseriesIdentifierString)));
                }
            }
            output.add(row);
        }
        return output;
    }
}
