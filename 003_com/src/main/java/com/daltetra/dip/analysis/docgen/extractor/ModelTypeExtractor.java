/*
 * Maps the model's runtime class to a display label, testing classical prediction, clustering and
 * forecasting in that order. The first match wins, and any other class yields "Invalid model type"
 * rather than an error.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelDetails;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.jayway.jsonpath.DocumentContext;

/**
 * Extractor for the model type.
 */
public class ModelTypeExtractor implements ModelExtractor<String> {
	@Override
	public String extract(DocumentContext documentContext, ModelDetailsBase model) {
		if (model instanceof ClassicalPredictionModelDetails) {
			return "Prediction";
		}
		if (model instanceof ClusteringModelDetails) {
			return "Clustering";
		}
		if (model instanceof TimeseriesForecastingModelDetails) {
			return "Time Series Forecasting";
		}
		return "Invalid model type";
	}
}
