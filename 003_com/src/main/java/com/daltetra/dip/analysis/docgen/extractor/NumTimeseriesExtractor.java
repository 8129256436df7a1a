/*
 * Reports how many time series a forecasting model covers, as a string. It loads the performance
 * data through the parsed full model id and counts the per-series metric entries. Other model
 * types raise IOException naming the extractor and the model class.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelPerf;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;

/**
 * Extractor for the number of time series in a timeseries forecasting model.
 */
public class NumTimeseriesExtractor implements ModelExtractor<String> {
    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        if (model instanceof TimeseriesForecastingModelDetails) {
            TimeseriesForecastingModelDetails timeseriesModel = (TimeseriesForecastingModelDetails) model;
            FullModelId fmi = FullModelId.parse(timeseriesModel.fullModelId);
            TimeseriesForecastingModelPerf fullPerf = fmi.getTimeseriesForecastingPerf(true);
            // The count is the size of perTimeseriesMetrics, so three entries give "3".
            return String.valueOf(fullPerf.perTimeseriesMetrics.size());
        } else {
            throw new IOException(String.format("Extractor '%s' does not support model details of type '%s'",
                    this.getClass().getSimpleName(), model.getClass().getSimpleName()));
        }
    }
}
