/*
 * Data record for one agent review run: who started it, which agent version and commits it used,
 * its time span, execution count and state. getFutureHistoryKey combines the project key, review
 * id and run id into one string key.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

/**
 * Holds characteristics info of a test run for an agent
 */
@UIModel
@PartOfPublicAPI
public class AgentReviewRun {

    public String id;
    public String projectKey;
    public String reviewProjectLastCommitId;

    public String agentReviewId;
    public String createdBy;
    public @Nullable String createdByDisplayName;

    public String agentProjectLastCommitId;
    public String agentSmartId;
    public String agentVersion;

    public long startTimestamp;
    public long endTimestamp;
    public int nbExecutions;
    public AgentReviewRunState status;
    public @Nullable String errorMessage;

    /**
     * Optional name - user-facing identifier
     */
    public String name;

    /**
     * The key is built from the project key, review id and run id in that order, so project "P",
     * review "r1" and run "42" give "agent-review-P-r1-42".
     */
    public String getFutureHistoryKey() {
        return String.format("agent-review-%s-%s-%s", projectKey, agentReviewId, id);
    }
}
