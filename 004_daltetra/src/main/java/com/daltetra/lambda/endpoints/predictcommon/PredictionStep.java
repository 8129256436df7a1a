package com.daltetra.lambda.endpoints.predictcommon;

import com.daltetra.lambda.model.api.PredictionResponse;

/**
 * The step of a prediction pipeline that scores the prepared rows of a message.
 */
public interface PredictionStep {
    PredictionResponse process(PipelineMessage message) throws Exception;

    void destroy();
}
