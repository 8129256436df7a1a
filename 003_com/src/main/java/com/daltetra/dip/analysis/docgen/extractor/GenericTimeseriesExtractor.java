/*
 * Shared base for extractors that apply only to time series forecasting models; it gates them on
 * the model's resolved training algorithm. isSupportedAlgorithm returns whether that algorithm is
 * in a given list. It throws for models that are not time series forecasting models, or whose
 * resolved params are not post-train prediction params. assertModelIsSupported turns a false
 * answer into an IOException. Two algorithm lists are shared with subclasses.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public abstract class GenericTimeseriesExtractor<T> implements ModelExtractor<T> {
    /**
     * isSupportedAlgorithm throws for unsupported model or param types. So the cast below is
     * reached only for a time series model whose resolved params are
     * PostTrainPredictionModelingParams and whose algorithm is not in the list.
     */
    void assertModelIsSupported(ModelDetailsBase model, List<PreTrainPredictionModelingParams.Algorithm> supportedAlgorithms) throws IOException {
        if (!isSupportedAlgorithm(model, supportedAlgorithms)) {
            PostTrainPredictionModelingParams predictionModelingParams = (PostTrainPredictionModelingParams) model.actualParams.resolved;
            throw new IOException(String.format("Extractor '%s' does not support algorithms of type '%s'", this.getClass().getSimpleName(), predictionModelingParams.algorithm));
        }
    }

    boolean isSupportedAlgorithm(ModelDetailsBase model, List<PreTrainPredictionModelingParams.Algorithm> supportedAlgorithms) throws IOException {
        // Non-forecasting models are rejected with an exception rather than false, so callers get
        // an error instead of "No" for them.
        if (model instanceof TimeseriesForecastingModelDetails) {
            final TimeseriesForecastingModelDetails timeseriesModelDetails = (TimeseriesForecastingModelDetails) model;
            if (timeseriesModelDetails.actualParams.resolved instanceof PostTrainPredictionModelingParams) {
                final PostTrainPredictionModelingParams predictionModelingParams = (PostTrainPredictionModelingParams) timeseriesModelDetails.actualParams.resolved;
                // List membership uses equals, which for enum constants is identity; ETS, for
                // example, is in both lists below.
                return supportedAlgorithms.contains(predictionModelingParams.algorithm);
            } else {
                throw new IOException(String.format("Extractor '%s' does not support PostTrainModelingParams of type '%s'", this.getClass().getSimpleName(), timeseriesModelDetails.actualParams.resolved.getClass().getSimpleName()));
            }
        } else {
            throw new IOException(String.format("Extractor '%s' does not support model details of type '%s'", this.getClass().getSimpleName(), model.getClass().getSimpleName()));
        }
    }

    // Model-specific constants
    protected static final List<PreTrainPredictionModelingParams.Algorithm> MODELS_WITH_COEFFICIENTS = Arrays.asList(
            PreTrainPredictionModelingParams.Algorithm.AUTO_ARIMA,
            PreTrainPredictionModelingParams.Algorithm.SEASONAL_LOESS,
            PreTrainPredictionModelingParams.Algorithm.PROPHET,
            PreTrainPredictionModelingParams.Algorithm.RIDGE_REGRESSION,
            PreTrainPredictionModelingParams.Algorithm.ARIMA,
            PreTrainPredictionModelingParams.Algorithm.ETS);

    /**
     * Every algorithm here is also in MODELS_WITH_COEFFICIENTS, so any model that answers "Yes"
     * for information criteria also answers "Yes" for coefficients.
     */
    protected static final List<PreTrainPredictionModelingParams.Algorithm> MODELS_WITH_INFORMATION_CRITERIA = Arrays.asList(
            PreTrainPredictionModelingParams.Algorithm.AUTO_ARIMA,
            PreTrainPredictionModelingParams.Algorithm.SEASONAL_LOESS,
            PreTrainPredictionModelingParams.Algorithm.ETS);
}
