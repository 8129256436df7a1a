/*
 * Gives a "Yes" or "No" answer for a timeseries forecasting model, chosen only by its modeling
 * algorithm; the document context is not read. Other model kinds and unlisted algorithms raise
 * IOException, which callers must handle as an unsupported case.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;

public class TimeseriesAlgorithmCanScoreNewSeriesExtractor implements ModelExtractor<String> {
    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        // The pattern binding both checks the type and gives a typed variable, so the field access
        // below needs no cast.
        if (!(model instanceof TimeseriesForecastingModelDetails timeseriesModelDetails)) {
            throw new IOException(String.format("Extractor '%s' does not support model details of type '%s'", this.getClass().getSimpleName(), model.getClass().getSimpleName()));
        } else {
            // A null algorithm makes the switch throw NullPointerException rather than reach the
            // default branch.
            PreTrainPredictionModelingParams.Algorithm algorithm = timeseriesModelDetails.modeling.algorithm;
            return switch (algorithm) {
                // Both these algorithms answer "Yes".
                case TRIVIAL_IDENTITY_TIMESERIES, SEASONAL_NAIVE -> "Yes";
                // These algorithms answer "No".
                case AUTO_ARIMA,
                        ARIMA,
                        CROSTON,
                        ETS,
                        SEASONAL_LOESS,
                        PROPHET,
                        RIDGE_REGRESSION,
                        RANDOM_FOREST_REGRESSION,
                        XGBOOST_REGRESSION,
                        LIGHTGBM_REGRESSION
                        -> "No";
                // These algorithms also answer "Yes".
                case GLUONTS_NPTS_FORECASTER,
                        GLUONTS_SIMPLE_FEEDFORWARD,
                        GLUONTS_DEEPAR,
                        GLUONTS_TRANSFORMER,
                        GLUONTS_MQCNN,
                        GLUONTS_TORCH_SIMPLE_FEEDFORWARD,
                        GLUONTS_TORCH_DEEPAR,
                        NHITS,
                        TFT
                        -> "Yes";
                // Any other algorithm raises an error naming it instead of guessing an answer.
                default -> throw new IOException(String.format("Extractor '%s' does not support algorithms of type '%s'", this.getClass().getSimpleName(), algorithm));
            };
        }
    }
}
