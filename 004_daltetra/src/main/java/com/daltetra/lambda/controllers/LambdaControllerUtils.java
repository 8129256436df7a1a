/*
 * Builds prediction and lookup queries from GET request parameters, each parameter becoming a
 * string property of a Gson object, taken from the parameter's first value.
 */
package com.daltetra.lambda.controllers;

import com.daltetra.lambda.model.api.LookupModel;
import com.daltetra.lambda.model.api.SinglePredictionQuery;
import com.google.gson.JsonObject;

import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Turns the parameters of a GET request into the query objects of the "simple" endpoints: each
 * parameter becomes a string field, from its first value.
 */
public class LambdaControllerUtils {

    private LambdaControllerUtils() {}

    public static JsonObject makeObjectFromReqParams(Map<String, String[]> params) {
        JsonObject obj = new JsonObject();
        for (Map.Entry<String, String[]> e : params.entrySet()) {
            // Parameters without any value are skipped, and further values of a repeated parameter
            // are dropped: a=1&a=2 gives {"a":"1"}.
            if (e.getValue() != null && e.getValue().length > 0) {
                obj.addProperty(e.getKey(), e.getValue()[0]);
            }
        }
        return obj;
    }

    public static SinglePredictionQuery httpGETReqToPredictionQuery(HttpServletRequest req) {
        SinglePredictionQuery spq = new SinglePredictionQuery();
        // All features arrive as JSON strings, numbers included, since request parameters carry no
        // types.
        spq.features = makeObjectFromReqParams(req.getParameterMap());
        return spq;
    }

    public static LookupModel.SingleLookupQuery httpGETReqToLookupQuery(HttpServletRequest req) {
        LookupModel.SingleLookupQuery slq = new LookupModel.SingleLookupQuery();
        slq.data = makeObjectFromReqParams(req.getParameterMap());
        return slq;
    }
}
