/*
 * Builds a table of information criteria for a forecasting model with several time series. It has
 * one row per series, and after the identifier columns it has one column per criterion.
 * Single-series models are rejected with a message that names the single-series placeholder, and
 * so are models whose criteria were not computed. Series keys are JSON strings taken from the
 * first criterion's values map and parsed back into identifier values.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.docgen.transform.Placeholder;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelIntrinsicPerf;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Generate table showing information criteria per time series
 */
public class InformationCriteriaMultiExtractor extends GenericMultiTimeseriesExtractor<List<List<String>>> {

    @Override
    public List<List<String>> extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        assertModelIsSupported(model, MODELS_WITH_INFORMATION_CRITERIA);
        TimeseriesForecastingModelDetails timeseriesModelDetails = (TimeseriesForecastingModelDetails) model;
        // An empty identifier list means a single series, which this table cannot show, so the
        // error points the template author to the single-table placeholder.
        if (timeseriesModelDetails.getCoreParams().timeseriesIdentifiers.size() == 0) {
            throw new IOException(String.format("Wrong placeholder. Extractor '%s' does not support single time series. Use {{%s}} instead.",
                    this.getClass().getSimpleName(), Placeholder.RESULT_INFORMATION_CRITERIA_SINGLE_TABLE.placeholderName));
        }

        List<TimeseriesForecastingModelIntrinsicPerf.InformationCriterion> informationCriteria = ((TimeseriesForecastingModelDetails) model).iperf.informationCriteria;
        if (informationCriteria == null) {
            throw new IOException(String.format("Information criteria was not computed on this model. Compute them to display it in your model report."));
        }
        List<List<String>> output = new ArrayList<>();

        // Get column names
        List<String> headerRow = extractHeadersFromMap(informationCriteria.get(0).values);
        informationCriteria.forEach(c -> headerRow.add(c.displayName));
        output.add(headerRow);

        // Rows follow the keys of the first criterion, and every other criterion is looked up by
        // the same key string, so all criteria are expected to share their keys.
        for (String timeseriesIdentifierString: informationCriteria.get(0).values.keySet()) {
            List<String> row = new ArrayList<>();
            JsonObject tsIdentifiers = JSON.parse(timeseriesIdentifierString, JsonObject.class);
            // Identifier cells follow the key order of the parsed object. For the key
            // {"store":"A","item":"7"} with criterion values 12.5 and 14.0, the row is A, 7, 12.5,
            // 14.0. It lines up with the header only if extractHeadersFromMap lists the
            // identifiers in the same order.
            for (String identifier : tsIdentifiers.keySet()) {
                row.add(tsIdentifiers.get(identifier).getAsString());
            }
            informationCriteria.forEach(
                    c -> row.add(c.values.get(timeseriesIdentifierString).toString()));
            output.add(row);
        }
        return output;
    }
}
