/*
 * Holds image drift results per column and copies them into a performance metrics object. Each
 * column maps to an ImageDriftMetrics with three embedding-level scores, drift results for eleven
 * per-image properties, and classifier probability info for the reference and current data.
 * populateMetrics flattens these into one map per metric on the metrics object passed in, each
 * keyed by column name.
 */
package com.daltetra.dip.mec.drift;

import com.daltetra.dip.analysis.model.prediction.PredictionModelPerformanceMetrics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class ImageDriftResult {

	/**
	 * Classifier probability output for one side of the comparison, stored as refPredictionInfos
	 * or curPredictionInfos; populateMetrics does not copy any of it.
	 */
	public static class ProbasClassifer {
		public double[] x;
		public double[] pdf;
		public List<Map<String, Object>> top5;
		public @Nullable String managedFolderSmartName;
	}

	public static class ImageDriftMetrics {
		@Nullable Double euclidianDistance, cosineSimilarity, classifierGini;
		/**
		 * Each property holds a full univariate drift result, but only its ksTestPvalue reaches
		 * the metrics maps.
		 */
		DriftResult.UnivariateDriftResult.@Nullable NumericalColumnDrift meanRed, meanGreen, meanBlue, meanSaturation, rmsContrast, laplacianVar,
				tenengrad, entropy, edgeDensity, area, aspectRatio;

		@Nullable ProbasClassifer refPredictionInfos, curPredictionInfos;
	}

	public Map<String, ImageDriftMetrics> columns = new HashMap<>();
	public TextDriftResult.@Nullable SampleSize sampleSize;

	/**
	 * Any missing per-feature map is created first, so the puts below never hit a null map, and
	 * maps already filled elsewhere are extended rather than replaced.
	 */
	public void populateMetrics(PredictionModelPerformanceMetrics metrics) {
		if (metrics.euclidianDistancePerFeature == null) metrics.euclidianDistancePerFeature = new HashMap<>();
		if (metrics.cosineSimilarityPerFeature == null) metrics.cosineSimilarityPerFeature = new HashMap<>();
		if (metrics.classifierGiniPerFeature == null) metrics.classifierGiniPerFeature = new HashMap<>();
		if (metrics.meanRedPerFeature == null) metrics.meanRedPerFeature = new HashMap<>();
		if (metrics.meanGreenPerFeature == null) metrics.meanGreenPerFeature = new HashMap<>();
		if (metrics.meanBluePerFeature == null) metrics.meanBluePerFeature = new HashMap<>();
		if (metrics.meanSaturationPerFeature == null) metrics.meanSaturationPerFeature = new HashMap<>();
		if (metrics.rmsContrastPerFeature == null) metrics.rmsContrastPerFeature = new HashMap<>();
		if (metrics.laplacianVarPerFeature == null) metrics.laplacianVarPerFeature = new HashMap<>();
		if (metrics.tenengradPerFeature == null) metrics.tenengradPerFeature = new HashMap<>();
		if (metrics.entropyPerFeature == null) metrics.entropyPerFeature = new HashMap<>();
		if (metrics.edgeDensityPerFeature == null) metrics.edgeDensityPerFeature = new HashMap<>();
		if (metrics.areaPerFeature == null) metrics.areaPerFeature = new HashMap<>();
		if (metrics.aspectRatioPerFeature == null) metrics.aspectRatioPerFeature = new HashMap<>();

		// Every column is written into every map, overwriting an earlier value under the same
		// column name; a null score is put as a null entry rather than skipped.
		columns.forEach((column, drift) -> {
			metrics.euclidianDistancePerFeature.put(column, drift.euclidianDistance);
			metrics.cosineSimilarityPerFeature.put(column, drift.cosineSimilarity);
			metrics.classifierGiniPerFeature.put(column, drift.classifierGini);
			// An absent property result yields a null p-value, e.g. a column whose meanRed is null
			// gets null under its name in meanRedPerFeature.
			metrics.meanRedPerFeature.put(column, drift.meanRed != null ? drift.meanRed.ksTestPvalue : null);
			metrics.meanGreenPerFeature.put(column, drift.meanGreen != null ? drift.meanGreen.ksTestPvalue : null);
			metrics.meanBluePerFeature.put(column, drift.meanBlue != null ? drift.meanBlue.ksTestPvalue : null);
			metrics.meanSaturationPerFeature.put(column, drift.meanSaturation != null ? drift.meanSaturation.ksTestPvalue : null);
			metrics.rmsContrastPerFeature.put(column, drift.rmsContrast != null ? drift.rmsContrast.ksTestPvalue : null);
			metrics.laplacianVarPerFeature.put(column, drift.laplacianVar != null ? drift.laplacianVar.ksTestPvalue : null);
			metrics.tenengradPerFeature.put(column, drift.tenengrad != null ? drift.tenengrad.ksTestPvalue : null);
			metrics.entropyPerFeature.put(column, drift.entropy != null ? drift.entropy.ksTestPvalue : null);
			metrics.edgeDensityPerFeature.put(column, drift.edgeDensity != null ? drift.edgeDensity.ksTestPvalue : null);
			metrics.areaPerFeature.put(column, drift.area != null ? drift.area.ksTestPvalue : null);
			metrics.aspectRatioPerFeature.put(column, drift.aspectRatio != null ? drift.aspectRatio.ksTestPvalue : null);
		});
	}
}
