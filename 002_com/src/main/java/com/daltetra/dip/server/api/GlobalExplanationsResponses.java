package com.daltetra.dip.server.api;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.exceptions.APIIllegalArgumentException;

import java.util.Optional;
import java.util.concurrent.Callable;

public class GlobalExplanationsResponses {

    /** Build the response of a get endpoint for prediction models, invalid parameter error for clustering/LLM or other types.
     *  Returns the value if present, or an empty object otherwise. */
    public static Object getForPredictionOrReject(MLTask.MLTaskType type, String noun, Callable<Optional<?>> value) throws Exception {
        // The action text ends up in the rejection message, e.g. "Cannot get <noun> for clustering
        // models".
        return dispatch(type, "get " + noun, noun, () -> {
            Optional<?> result = value.call();
            // An absent value yields an empty object instead of null, so the endpoint still
            // answers with a body.
            return result.isPresent() ? result.get() : new Object();
        });
    }

    /** Run a computation for prediction models, invalid parameter error for clustering/LLM or other types. */
    public static Object computeForPredictionOrReject(MLTask.MLTaskType type, String noun, Callable<Object> computation) throws Exception {
        return dispatch(type, "compute " + noun, noun, computation);
    }

    /**
     * Only PREDICTION runs the action. Clustering and the three LLM types get a type-specific
     * invalid-parameter error, and any other type gets a generic one that names the type.
     */
    private static Object dispatch(MLTask.MLTaskType type, String action, String noun, Callable<Object> predictionAction) throws Exception {
        switch (type) {
            case PREDICTION -> {
                return predictionAction.call();
            }
            case CLUSTERING -> throw invalid("Cannot " + action + " for clustering models");
            case LLM_GENERIC_RAW, LLM_GENERIC_PROMPTABLE_COMPLETION, LLM_CLASSIFICATION ->
                throw invalid("Cannot " + action + " for LLM models");
            default -> throw invalid("Unsupported model type for " + noun + ": " + type);
        }
    }

    private static APIIllegalArgumentException invalid(String message) {
        return new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, message);
    }

}
