/*
 * Builds a two-column table of information criteria for a forecasting model with one time series,
 * with one row per criterion holding its display name and value. Multi-series models are rejected
 * with a message that names the multi-series placeholder, and models without computed criteria are
 * rejected too.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.docgen.transform.Placeholder;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelIntrinsicPerf;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Generate table showing information criteria for one timeseries
 */
public class InformationCriteriaSingleExtractor extends GenericTimeseriesExtractor<List<List<String>>> {

    @Override
    public List<List<String>> extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        assertModelIsSupported(model, MODELS_WITH_INFORMATION_CRITERIA);
        TimeseriesForecastingModelDetails timeseriesModelDetails = (TimeseriesForecastingModelDetails) model;
        // A non-empty identifier list means several series, which need the per-series table
        // instead.
        if (timeseriesModelDetails.getCoreParams().timeseriesIdentifiers.size() != 0) {
            throw new IOException(String.format("Wrong placeholder. Extractor '%s' does not support multiple time series. Use {{%s}} instead.",
                    this.getClass().getSimpleName(), Placeholder.RESULT_INFORMATION_CRITERIA_MULTI_TABLE.placeholderName));
        }

        List<TimeseriesForecastingModelIntrinsicPerf.InformationCriterion> informationCriteria = ((TimeseriesForecastingModelDetails) model).iperf.informationCriteria;
        if (informationCriteria == null) {
            throw new IOException(String.format("Information criteria was not computed on this model. Compute them to display it in your model report."));
        }
        List<List<String>> output = new ArrayList<>();

        // With a single series, each criterion's values map holds one entry, so its first value is
        // taken. An empty map makes get() throw NoSuchElementException.
        informationCriteria.forEach(
                c -> output.add(Arrays.asList(c.displayName, c.values.values().stream().findFirst().get().toString()))
        );

        return output;
    }
}
