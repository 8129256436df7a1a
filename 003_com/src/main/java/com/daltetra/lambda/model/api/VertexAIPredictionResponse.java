/*
 * Wraps a PredictionResponse and exposes its results under the name predictions.
 */
package com.daltetra.lambda.model.api;

import java.util.List;

public class VertexAIPredictionResponse {
	public List<PredictionResponse.PredictionResponseItem> predictions;

	/**
	 * Takes the same list object rather than a copy.
	 */
	public VertexAIPredictionResponse(PredictionResponse presp) {
		this.predictions = presp.results;
	}
}
