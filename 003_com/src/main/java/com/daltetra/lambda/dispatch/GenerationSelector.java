package com.daltetra.lambda.dispatch;

import com.daltetra.lambda.model.api.PredictionQueryDispatch;

/**
 * Picks the generation of a service that serves one query.
 */
public interface GenerationSelector {
    /**
     * @param dispatch the query's dispatch input, may be null
     * @return the id of the selected generation
     */
    String select(PredictionQueryDispatch dispatch);
}
