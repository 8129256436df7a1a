/*
 * Describes a time series model's time step as text by reading its number of time units and its
 * time unit and passing both to TimeSeriesUtil.prettyTimeStep. Any other model type gets an
 * IOException naming the extractor and the model class.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.docgen.helpers.TimeSeriesUtil;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.analysis.model.prediction.TimestepParams;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;

public class TimeStepExtractor implements ModelExtractor<String> {

    public String extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        if (model instanceof TimeseriesForecastingModelDetails) {
            TimeseriesForecastingModelDetails timeseriesModel = (TimeseriesForecastingModelDetails) model;
            // The core params and their timestep settings are dereferenced directly, so both must
            // be set on the model.
            long numTimeUnits = timeseriesModel.coreParams.timestepParams.numberOfTimeunits;
            TimestepParams.Timeunit timeunit = timeseriesModel.coreParams.timestepParams.timeunit;

            return TimeSeriesUtil.prettyTimeStep(numTimeUnits, timeunit);
        }

        throw new IOException(String.format("Extractor '%s' does not support model details of type '%s'",
                this.getClass().getSimpleName(), model.getClass().getSimpleName()));
    }
}
