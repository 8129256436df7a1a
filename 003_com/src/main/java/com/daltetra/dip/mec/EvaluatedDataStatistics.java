/*
 * Plain data holder for statistics computed on evaluated data: a row count plus a map from string
 * key to per-feature Univariate statistics, each with counts, top modalities, continuous
 * summaries, outlier examples and histogram arrays. It has no logic of its own, and all fields are
 * public and filled in by callers.
 */
package com.daltetra.dip.mec;

import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class EvaluatedDataStatistics {
	public int nbRows;

	public static class Modality {
		public String value;
		public int count;
	}

	public static class Univariate {
		public String type;
		public FeaturePreprocessingParams.FeatureType featureType;
		public FeaturePreprocessingParams.Role featureRole;

		public int unique;
		public String[] uniqueExamples;  // Examples of modalities for categoricals
		public int distinct;
		public int count;

		/**
		 * Starts as an empty mutable list, so modalities can be appended without a null check.
		 */
		public List<Modality> top = Lists.newArrayList();

		/* Continuous */
		public Object mean;
		public Double stddev;
		public Object sum;
		public Object min;
		public Object p25;
		public Object median;
		public Object p75;
		public Object max;
		public int topOutlier;
		public int bottomOutlier;

		public Object[] outlierExamples;
		/* End continuous */

		/* Dimension (categorical or date) */
		public double[] histogramBins;
		public String[] histogramDateBins; 		// Special case for date columns
		public int[] histogramCounts;
	}

	/**
	 * Also starts empty rather than null, so lookups and puts work right after construction.
	 */
	public Map<String, Univariate> univariate = Maps.newHashMap();

}
