/*
 * Builds a sentence fragment saying how much past data a time series forecasting model needs when
 * scoring. It uses the model's iperf minimum size and maximum used timesteps, each rendered in the
 * model's time unit by TimeSeriesUtil.prettyTimeStep. Other model details raise an IOException.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.docgen.helpers.TimeSeriesUtil;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;

/**
 * Extract the number of past timesteps used for forecasting a timeseries.
 *
 */
public class TimeseriesScoringDataLengthExtractor implements ModelExtractor<String> {

    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase modelDetails) throws IOException {
        if (!(modelDetails instanceof TimeseriesForecastingModelDetails)) {
            throw new IOException(String.format("Extractor '%s' does not support model details of type '%s'", this.getClass().getSimpleName(), modelDetails.getClass().getSimpleName()));
        }

        TimeseriesForecastingModelDetails timeseriesModelDetails = (TimeseriesForecastingModelDetails) modelDetails;

        // A minimum of zero skips time-step formatting entirely and returns the generic phrase,
        // whatever the maximum is.
        if (timeseriesModelDetails.iperf.minTimeseriesSizeForScoring == 0) {
            return "the past data";
        }

        String output = String.format("at least %s of past data", TimeSeriesUtil.prettyTimeStep(timeseriesModelDetails.iperf.minTimeseriesSizeForScoring, timeseriesModelDetails.coreParams.timestepParams.timeunit));
        // The parenthetical is added only when the maximum is strictly greater than the minimum.
        // With min 10 and max 30, the result is "at least X of past data (for every evaluation
        // window, up to Y will be used for forecasting)", where X and Y are prettyTimeStep of 10
        // and 30. With max 10, the result stops after "past data".
        if (timeseriesModelDetails.iperf.maxUsedTimestepsForScoring > timeseriesModelDetails.iperf.minTimeseriesSizeForScoring) {
            output += String.format(" (for every evaluation window, up to %s will be used for forecasting)", TimeSeriesUtil.prettyTimeStep(timeseriesModelDetails.iperf.maxUsedTimestepsForScoring, timeseriesModelDetails.coreParams.timestepParams.timeunit));
        }
        return output;
    }
}
