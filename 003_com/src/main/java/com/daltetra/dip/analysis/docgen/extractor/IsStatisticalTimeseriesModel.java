package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;
import java.util.Arrays;

/**
 * Special extractor that can be used only for time series forecasting models.
 * This extractor outputs a simple Yes or No representing if this model is
 * statistical or not.
 */
public class IsStatisticalTimeseriesModel extends GenericTimeseriesExtractor<String> {
    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        // Only the algorithms listed here are reported as statistical. Any other algorithm gives
        // "No", so a new statistical algorithm must be added to this list to be reported as "Yes".
        if (isSupportedAlgorithm(model, Arrays.asList(
                PreTrainPredictionModelingParams.Algorithm.AUTO_ARIMA,
                PreTrainPredictionModelingParams.Algorithm.SEASONAL_LOESS,
                PreTrainPredictionModelingParams.Algorithm.PROPHET,
                PreTrainPredictionModelingParams.Algorithm.ARIMA,
                PreTrainPredictionModelingParams.Algorithm.ETS,
                PreTrainPredictionModelingParams.Algorithm.CROSTON,
                PreTrainPredictionModelingParams.Algorithm.GLUONTS_NPTS_FORECASTER))) {
            return "Yes";
        } else {
            return "No";
        }
    }
}
