/*
 * Gives a "Yes" or "No" answer, for a time series forecasting model, on whether its algorithm can
 * score new identifiers, decided by a fixed switch over the algorithm. Algorithms outside the
 * listed cases, and models that are not time series forecasting models, raise IOException naming
 * the extractor.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;

public class TimeseriesAlgorithmCanScoreNewIdentifiersExtractor implements ModelExtractor<String> {
    public String extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException
    {
        if (model instanceof TimeseriesForecastingModelDetails) {
            TimeseriesForecastingModelDetails timeseriesModelDetails = (TimeseriesForecastingModelDetails)model;
            PreTrainPredictionModelingParams.Algorithm algorithm = timeseriesModelDetails.modeling.algorithm;
            // A null algorithm makes this switch throw NullPointerException rather than reach the
            // default case.
            switch (algorithm) {
                case ARIMA:
                case CROSTON:
                case ETS:
                case AUTO_ARIMA:
                case SEASONAL_LOESS:
                case PROPHET:
                case RIDGE_REGRESSION:
                case RANDOM_FOREST_REGRESSION:
                case XGBOOST_REGRESSION:
                case LIGHTGBM_REGRESSION: {
                    // The statistical models and the regression-based models grouped here all
                    // answer "No".
                    return "No";
                }
                case SEASONAL_NAIVE:
                case TRIVIAL_IDENTITY_TIMESERIES: {
                    return "Yes";
                }
                // These GluonTS, NHITS and TFT algorithms form a second "Yes" group, separate from
                // the seasonal naive and trivial identity group above but returning the same
                // answer.
                case GLUONTS_NPTS_FORECASTER:
                case GLUONTS_SIMPLE_FEEDFORWARD:
                case GLUONTS_DEEPAR:
                case GLUONTS_TRANSFORMER:
                case GLUONTS_MQCNN:
                case GLUONTS_TORCH_SIMPLE_FEEDFORWARD:
                case GLUONTS_TORCH_DEEPAR:
                case NHITS:
                case TFT: {
                    return "Yes";
                }
                default: throw new IOException(String.format("Extractor '%s' does not support algorithms of type '%s'",
                        this.getClass().getSimpleName(),
                        algorithm));
            }
        }
        throw new IOException(String.format("Extractor '%s' does not support model details of type '%s'",
                this.getClass().getSimpleName(),
                model.getClass().getSimpleName()));
    }
}
