/*
 * Describes a batch prediction request: a list of feature and context JSON items, plus partition,
 * dispatch, explanation and Python advanced options that apply to the whole batch.
 */
package com.daltetra.lambda.model.api;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class MultiplePredictionQuery {
	public List<Item> items = new ArrayList<>();
	
	public String partition;
	public PyPredictionAdvancedOptions pyPredictionAdvancedOptions;
	public PredictionQueryDispatch dispatch;
	public ExplanationsQuery explanations;

	public static class Item {
		public JsonObject features;
		public JsonObject context;
	}

    /**
     * Each flag is false unless the request sets it.
     */
    public static class PyPredictionAdvancedOptions {
        public boolean dumpInputRecords;
        public boolean dumpInputDataFrame;
        public boolean dumpPreprocessedFirstLine;
        public boolean failOnNADummy;
        public boolean failOnOthersDummy;
    }
}
