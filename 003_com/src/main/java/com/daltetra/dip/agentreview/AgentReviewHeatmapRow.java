/*
 * One heatmap row per test, holding its query, whether the test was deleted, and one cell per run
 * id kept in insertion order.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.LinkedHashMap;
import java.util.Map;

@UIModel
public class AgentReviewHeatmapRow {
    public String testId;
    public String query;
    public boolean hasTestBeenDeleted;
    public Map<String, AgentReviewHeatmapCell> statusPerRunId = new LinkedHashMap<>();
}
