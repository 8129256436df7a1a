/*
 * Holds one test's result within an agent review run: the test inputs, its executions, human
 * feedback and derived statuses. computeStatuses derives, for each given trait, an AI status from
 * the executions' trait outcomes and a human status from that trait's overrides. The trait status
 * prefers the human one and gets a combined justification. The overall status is raised to the
 * most severe trait status, then replaced by the aggregate of result-level human likes when any
 * exist.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.util.CollectionUtils;

@UIModel @PartOfPublicAPI
public class AgentReviewResult {
    public String id;
    public String projectKey;
    public String agentReviewId;
    public String runId;
    public String testId;
    public AgentReviewTestMode mode = AgentReviewTestMode.getDefault();
    public long creationTimestamp;
    public @Nullable String query;
    public @Nullable String rawQuery;
    public @Nullable String referenceAnswer;
    public @Nullable String expectations;
    public @Nullable String toolCalls;
    public @Nullable String conversationGuidance;
    public @Nullable Integer maxTurns;
    public String agentSmartId;
    public String agentVersion;
    public String createdBy;
    @Nullable String createdByDisplayName;
    public List<AgentReviewExecutionResult> executionResults = new ArrayList<>();
    public Map<String, List<AgentReviewTraitOverride>> traitOverridesPerTraitId = new LinkedHashMap<>();
    public List<AgentReviewHumanReview> humanReviews = new ArrayList<>();
    public @NonNull AgentReviewStatus status = AgentReviewStatus.EMPTY;
    public Map<String, AgentReviewStatus> traitStatusPerTraitId = new LinkedHashMap<>();
    public Map<String, AgentReviewStatus> aiStatusPerTraitId = new LinkedHashMap<>();
    @UINullable public Map<String, String> traitStatusJustificationPerTraitId = new LinkedHashMap<>();

    /**
     * The maps are written by trait id and status is compared with its current value. A second
     * call therefore overwrites the entries for the given traits but cannot lower status, unless
     * result-level likes replace it.
     */
    public void computeStatuses(List<AgentReviewTrait> traits) {
        long nbExecutions = executionResults.size();
        for (var trait : traits) {
            AgentReviewStatus aiStatus;
            String aiStatusJustification;
            // With no executions, the trait is recorded as SKIPPED here, and the human status may
            // still override it below.
            if (nbExecutions == 0) {
                aiStatusPerTraitId.put(trait.id, AgentReviewStatus.SKIPPED);
                aiStatus = AgentReviewStatus.SKIPPED;
                aiStatusJustification = "Could not compute status due to an execution error.";
            } else {
                // Stays SKIPPED when no execution gives this trait a non-null outcome.
                aiStatus = AgentReviewStatus.SKIPPED;
                boolean hasError = false;
                boolean hasAtLeastOnePass = false;
                for (var result : executionResults) {
                    var outcome = result.traitOutcomePerTraitId.get(trait.id);
                    // A missing outcome entry counts as an execution error that forces SKIPPED
                    // after the loop, even if other executions passed.
                    if (outcome == null) {
                        hasError = true;
                        continue;
                    }
                    // A null outcome is ignored without flagging an error; if every outcome is
                    // null, status stays SKIPPED and the justification is chosen from the test
                    // configuration.
                    if (outcome.outcome() == null) {
                        continue;
                    }
                    if (outcome.outcome()) {
                        hasAtLeastOnePass = true;
                    }
                    // Once FAIL is reached it sticks. Outcomes [true, false, true] go PASS, FAIL,
                    // FAIL with hasAtLeastOnePass set, giving "Partial success"; [false, false]
                    // gives the "consistently failed" text.
                    if (aiStatus != AgentReviewStatus.FAIL) {
                        aiStatus = outcome.outcome() ?
                                AgentReviewStatus.PASS :
                                AgentReviewStatus.FAIL;
                    }
                }

                if (hasError) {
                    aiStatus = AgentReviewStatus.SKIPPED;
                    aiStatusJustification = "Could not compute status due to an execution error.";
                } else if (aiStatus == AgentReviewStatus.SKIPPED) {
                    // Missing expectations are checked before a missing reference, so a test
                    // lacking both reports expectations.
                    if (trait.needsExpectations && StringUtils.isBlank(expectations)) {
                        aiStatusJustification =
                            "Could not compute trait execution status due to 'Expectations' missing from the test configuration.";
                    } else if (trait.needsReference && StringUtils.isBlank(referenceAnswer)) {
                        aiStatusJustification = mode == AgentReviewTestMode.MULTI_TURN_LLM_DRIVEN
                            ? "This trait cannot be computed on multi turn llm driven test results."
                            : "Could not compute trait execution status due to 'Reference answer' missing from the test configuration.";
                    } else {
                        aiStatusJustification = "Could not compute status due to an execution error.";
                    }
                } else if (aiStatus == AgentReviewStatus.PASS) {
                    aiStatusJustification = "All test executions successfully satisfied the requirements for this " +
                                        "trait.";
                } else {
                    if (hasAtLeastOnePass) {
                        aiStatusJustification = "Partial success: some executions failed to satisfy this trait.";
                    } else {
                        aiStatusJustification = "The agent consistently failed to demonstrate this trait across all" +
                                                " test executions.";
                    }
                }

                // Stored only in the branch with executions; the empty-executions branch stores
                // SKIPPED itself.
                aiStatusPerTraitId.put(trait.id, aiStatus);
            }
            var traitHumanOverrides = traitOverridesPerTraitId.getOrDefault(trait.id, Collections.emptyList());
            AgentReviewStatus traitHumanStatus;
            if (CollectionUtils.isEmpty(traitHumanOverrides)) {
                traitHumanStatus = AgentReviewStatus.EMPTY;
            } else {
                traitHumanStatus = AgentReviewStatus.aggregateLikes(traitHumanOverrides.stream().map(it -> it.like).toList());
            }
            String traitHumanStatusJustification;
            // Each text ends with a space so it reads as a separate sentence before the AI
            // justification; any other human status adds nothing.
            traitHumanStatusJustification = switch (traitHumanStatus) {
                case PASS -> "All team reviews passed for this trait. ";
                case FAIL -> "All team reviews failed for this trait. ";
                case CONFLICT -> "Some team reviews failed for this trait, but not all. ";
                default -> "";
            };

            AgentReviewStatus traitStatus;
            // Any non-EMPTY human status wins over the AI status, though the AI justification is
            // still appended.
            if (!AgentReviewStatus.EMPTY.equals(traitHumanStatus)) {
                traitStatus = traitHumanStatus;
            } else {
                traitStatus = aiStatus;
            }
            traitStatusPerTraitId.put(trait.id, traitStatus);
            traitStatusJustificationPerTraitId.put(trait.id, traitHumanStatusJustification + aiStatusJustification);
            // Each trait can only raise the overall status, so it ends at the most severe status
            // seen, starting from its value before the call.
            if (traitStatus.getSeverity() > status.getSeverity()) {
                status = traitStatus;
            }
        }
        // Reviews without a like are ignored; if none remain, the trait-derived status is kept.
        var humanOverrides = humanReviews.stream()
            .filter(it -> it.like != null)
            .map(it -> it.like)
            .toList();
        if (!humanOverrides.isEmpty()) {
            status = AgentReviewStatus.aggregateLikes(humanOverrides);
        }
    }
}
