/*
 * Contract of two getters: one returns a full identifier as a String, the other a ModelTrainInfo
 * object.
 */
package com.daltetra.dip.analysis.model;

public interface ModelSnippetData {
	String getFullModelId();
	ModelTrainInfo getTrainInfo();
}
