/*
 * Holds text embedding drift results per column and copies the three scores (Euclidean distance,
 * cosine similarity, classifier Gini) into per-feature maps on a performance metrics object, keyed
 * by column name.
 */
package com.daltetra.dip.mec.drift;

import com.daltetra.dip.analysis.model.prediction.PredictionModelPerformanceMetrics;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class TextDriftResult {

	public static class EmbeddingDriftMetrics {
		@Nullable Double euclidianDistance, cosineSimilarity, classifierGini;
	}

	/**
	 * Classifier sample sizes for the reference and current sides; ImageDriftResult reuses this
	 * type for its own sample size.
	 */
	public static class SampleSize {
		public @Nullable int referenceClassifierSampleSize;
		public @Nullable int currentClassifierSampleSize;
	}

	public Map<String, EmbeddingDriftMetrics> columns = new HashMap<>();
	public @Nullable SampleSize sampleSize;

	/**
	 * Missing maps are created first; entries for other columns are kept, while an entry for the
	 * same column is overwritten, with null when the score is null.
	 */
	public void populateMetrics(PredictionModelPerformanceMetrics metrics) {
		if (metrics.euclidianDistancePerFeature == null) metrics.euclidianDistancePerFeature = new HashMap<>();
		if (metrics.cosineSimilarityPerFeature == null) metrics.cosineSimilarityPerFeature = new HashMap<>();
		if (metrics.classifierGiniPerFeature == null) metrics.classifierGiniPerFeature = new HashMap<>();

		columns.forEach((column, drift) -> {
			metrics.euclidianDistancePerFeature.put(column, drift.euclidianDistance);
			metrics.cosineSimilarityPerFeature.put(column, drift.cosineSimilarity);
			metrics.classifierGiniPerFeature.put(column, drift.classifierGini);
		});
	}
}
