/*
 * Holds what preprocessing produced: categorical encodings in a map keyed by string, plus separate
 * JSON objects for other feature-processing steps and feature selection.
 */
package com.daltetra.dip.analysis.model;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class PreprocessingReport {
	public static class CategoricalEncoding {
		public String[] values;
		public String[] targetValues;
		public int[] counts;
		public double[][] encodings;
	}
	
	public Map<String, CategoricalEncoding> categoricalEncodings = new HashMap<>();
	public JsonObject pairwise_linear;
	public JsonObject polynomial_interactions;
    public JsonObject countvec;
    public JsonObject tfidfvec;

	public JsonObject featureSelection;
	
}
