/*
 * Renders the forecast horizon as a duration: the number of time units per step times the
 * prediction length, in the step's unit, formatted by TimeSeriesUtil.prettyTimeStep. For example,
 * steps of 2 weeks with a prediction length of 3 are passed on as 6 in the WEEK unit.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.docgen.helpers.TimeSeriesUtil;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.analysis.model.prediction.TimestepParams;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;

public class TimeseriesForecastHorizonExtractor implements ModelExtractor<String> {
    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException{
        if (!(model instanceof TimeseriesForecastingModelDetails)) {
            throw new IOException(String.format("Extractor '%s' does not support model details of type '%s'", getClass().getSimpleName(), model.getClass().getSimpleName()));
        }
        TimeseriesForecastingModelDetails timeseriesModelDetails = (TimeseriesForecastingModelDetails) model;
        // Both factors are read as long, so the product is computed in long arithmetic.
        long numTimeUnits = timeseriesModelDetails.coreParams.timestepParams.numberOfTimeunits;
        long predictionLength = timeseriesModelDetails.coreParams.predictionLength;
        TimestepParams.Timeunit timeunit = timeseriesModelDetails.coreParams.timestepParams.timeunit;
        return TimeSeriesUtil.prettyTimeStep(numTimeUnits * predictionLength, timeunit);
    }
}
