/*
 * Holds a runnable insight's run-as user, runnable type and JSON config, which starts empty rather
 * than null.
 */
package com.daltetra.dip.dashboards.insights.runnable;

import com.daltetra.dip.dashboards.model.InsightParams;
import com.google.gson.JsonObject;

public class DSSRunnableInsightParams implements InsightParams {
	public String runAsUser;
	public String runnableType;
	public JsonObject config = new JsonObject();
}
