package com.daltetra.lambda.model.api;

import com.google.gson.JsonElement;

public class FunctionResponse {
    public JsonElement response; // PredictionResponse json, or query json, etc. Format is dependent on the request.
    public Boolean responseIsEmpty; // identifiable empty response

    /**
     * Transient, so Gson leaves it out of the serialized response.
     */
    public transient Boolean isRespCustom; // whether the response is custom or standard

    public static class Timing {
        public long preProcessing;
        public long wait;
        public long execution;
        public long functionInternal;
    }

    /**
     * Created with the response, so timing is never null on a new instance.
     */
    public Timing timing = new Timing();

    public ResponseElements.Context apiContext;
}
