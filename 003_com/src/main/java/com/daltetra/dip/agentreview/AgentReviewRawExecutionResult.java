/*
 * Mutable holder of one test execution's raw output: the answer and trajectory, trait outcomes
 * keyed by trait id and, for multi-turn tests, the termination type and reason, turn limit and
 * per-turn trajectories. The no-argument constructor uses AgentReviewTestMode.getDefault() and
 * leaves termination unset.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@UIModel
public class AgentReviewRawExecutionResult {
    public @NonNull AgentReviewTestMode mode;
    public @Nullable String answer;
    public @Nullable String trajectory;
    public Map<String, AgentReviewRawTraitOutcome> traitOutcomeByTraitId = new HashMap<>();
    public @Nullable AgentReviewMultiTurnTestTerminationType terminationType;
    public @Nullable String terminationReason;
    public @Nullable Integer maxTurns;
    /** One entry per turn. */
    public @Nullable List<String> turnTrajectories;

    public AgentReviewRawExecutionResult() { this(AgentReviewTestMode.getDefault()); }

    public AgentReviewRawExecutionResult(@NonNull AgentReviewTestMode mode) { this(mode, null); }

    public AgentReviewRawExecutionResult(
        @NonNull AgentReviewTestMode mode,
        @Nullable AgentReviewMultiTurnTestTerminationType initialTerminationType)
    {
        this.mode = mode;
        this.terminationType = initialTerminationType;
    }

    public void copy(AgentReviewRawExecutionResult other) {
        this.mode = other.mode;
        this.answer = other.answer;
        this.trajectory = other.trajectory;
        // putAll merges rather than replaces, so entries whose trait id is absent from other are
        // kept in this map.
        this.traitOutcomeByTraitId.putAll(other.traitOutcomeByTraitId);
        this.terminationType = other.terminationType;
        this.terminationReason = other.terminationReason;
        this.maxTurns = other.maxTurns;
        // List.copyOf gives an unmodifiable copy and throws NullPointerException if any turn
        // trajectory is null.
        this.turnTrajectories = other.turnTrajectories == null ? null : List.copyOf(other.turnTrajectories);
    }
}
