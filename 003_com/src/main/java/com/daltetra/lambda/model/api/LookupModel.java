/*
 * Defines lookup request and response shapes: JSON data with context, sent singly or in batches,
 * and answered per item with data plus an ignored flag and reason.
 */
package com.daltetra.lambda.model.api;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class LookupModel {

	public static class Item {
		public JsonObject data;
		public JsonObject context;
	}

	/**
	 * A single lookup has exactly the fields of one batch item.
	 */
	public static class SingleLookupQuery extends Item {}

	public static class MultipleLookupQuery {
		public List<Item> items = new ArrayList<>();
	}

	public static class LookupResponseItem {
		public JsonObject data;
		public boolean ignored;
		public PredictionResponse.IgnoreReason ignoreReason;
	}

	public static class LookupResult {
		public List<LookupResponseItem> results = new ArrayList<>();
		public ResponseElements.Context apiContext;
	}

}
