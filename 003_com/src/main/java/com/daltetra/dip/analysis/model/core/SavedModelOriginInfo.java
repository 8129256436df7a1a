/*
 * Records whether a saved model was exported from an analysis or trained from a recipe, plus job
 * and model identifiers.
 */
package com.daltetra.dip.analysis.model.core;

public class SavedModelOriginInfo {
	public Origin origin;
	public enum Origin {
		EXPORTED_FROM_ANALYSIS,
		TRAINED_FROM_RECIPE;
	}
	public String jobId;
	public Integer jobIdUpdate;
	public String fullModelId;
}
