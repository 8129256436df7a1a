/*
 * Wraps one prediction result together with its timing and API context.
 */
package com.daltetra.lambda.model.api;

public class SinglePredictionResponse {
	public SinglePredictionResponse() {
	}

	/**
	 * Takes the first result of a batch response; the size check runs only when assertions are
	 * enabled.
	 */
	public SinglePredictionResponse(PredictionResponse presp) {
		assert presp.results.size() == 1;
		timing = presp.timing;
		result = presp.results.get(0);
		apiContext = presp.apiContext;
	}

	public PredictionResponse.PredictionResponseItem result = null;

	public PredictionResponse.PredictionResponseTiming timing = new PredictionResponse.PredictionResponseTiming();

	public ResponseElements.Context apiContext;
}
