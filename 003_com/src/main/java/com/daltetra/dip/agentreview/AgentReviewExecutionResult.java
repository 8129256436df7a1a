/*
 * Stores the outcome of running one test within a run of an agent review: the answer or error, the
 * raw response and trajectory, and the creation time. For multi-turn tests it also holds the
 * termination type, reason and per-turn trajectories, and for every test the outcome of each
 * trait.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

@UIModel
@PartOfPublicAPI
public class AgentReviewExecutionResult {
    public String id;
    public String projectKey;
    public String agentReviewId;
    public String runId;
    public String testId;
    public String resultId;

    public @Nullable String answer;
    public @Nullable String error;
    public @Nullable String rawResponse;
    public @Nullable String trajectory;

    public long creationTimestamp;

    // multi-turn
    public @Nullable AgentReviewMultiTurnTestTerminationType terminationType;
    public @Nullable String terminationReason;
    public @Nullable List<String> turnTrajectories;

    /**
     * Keyed by trait id; the LinkedHashMap keeps outcomes in the order they were put.
     */
    public Map<String, AgentReviewTraitOutcome> traitOutcomePerTraitId = new LinkedHashMap<>();
}
