/*
 * Plain request holder for a forecast, with every field public and mutable.
 */
package com.daltetra.lambda.model.api;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class ForecastQuery {
    /**
     * Starts as an empty list rather than null, so callers can add items straight away.
     */
    public List<JsonObject> items = new ArrayList<JsonObject>();
    public String partition;
    public MultiplePredictionQuery.PyPredictionAdvancedOptions pyPredictionAdvancedOptions;
    public PredictionQueryDispatch dispatch;
}
