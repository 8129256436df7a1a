/*
 * One cell of a results heatmap: a nullable status and result id, and whether the test's query
 * changed.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public class AgentReviewHeatmapCell {
    public @Nullable AgentReviewStatus status;
    public @Nullable String resultId;
    public boolean hasQueryChanged;
}
