/*
 * Holds a forced generation and a dispatch key for routing a query.
 */
package com.daltetra.lambda.model.api;

public class PredictionQueryDispatch {
	public String forcedGeneration;
	public String dispatchKey;
}
