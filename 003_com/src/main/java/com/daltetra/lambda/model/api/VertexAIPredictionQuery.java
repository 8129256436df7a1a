/*
 * Request body in instances/parameters form that can be turned into a MultiplePredictionQuery,
 * which builds one item per instance.
 */
package com.daltetra.lambda.model.api;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class VertexAIPredictionQuery {
	public List<JsonObject> instances = new ArrayList<>();
	/**
	 * Not used when converting to a MultiplePredictionQuery
	 */
	public List<JsonObject> parameters = new ArrayList<>();

	/**
	 * Each instance object becomes the features of a new item, in list order. An empty instances
	 * list yields a query with no items.
	 */
	public MultiplePredictionQuery toMultiplePredictionQuery() {
		MultiplePredictionQuery mpq = new MultiplePredictionQuery();
		instances.forEach(instance -> {
			MultiplePredictionQuery.Item item = new MultiplePredictionQuery.Item();
			item.features = instance;
			mpq.items.add(item);
		});
		return mpq;
	}
}
