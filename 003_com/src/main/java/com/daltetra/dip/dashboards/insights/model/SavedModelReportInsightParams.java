/*
 * Insight parameters for a saved model report: the model's smart id and an optional version.
 */
package com.daltetra.dip.dashboards.insights.model;

import com.daltetra.dip.dashboards.model.InsightParams;

import org.jspecify.annotations.Nullable;

public class SavedModelReportInsightParams implements InsightParams {
	public String savedModelSmartId;
	public @Nullable String version;
}
