package com.daltetra.dip.agentreview;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

@UIModel
@PartOfPublicAPI
public class AgentReviewTest {

    /**
     * sanitize uses this default for multi-turn tests with a missing or non-positive maxTurns, and
     * caps larger values at the upper bound.
     */
    public static final int DEFAULT_MAX_TURNS_FOR_MULTI_TURN = 5;
    public static final int MAX_TURNS_FOR_MULTI_TURN_UPPER_BOUND = 50;

    @UINullable // will be set explicitly in service methods before doing serialization
    public String projectKey;

    @UINullable // will be set explicitly in service methods before doing serialization
    public String agentReviewId;

    /**
     * User-provided unique ID of the test - managed by backend to prevent ID collision
     */
    @UINullable // will be set explicitly in service methods before doing serialization
    public String id;

    /**
     * Prompt sent to the agent
     */
    public @Nullable String query;

    /**
     * Reference answer, sometimes called golden answer
     */
    public @Nullable String referenceAnswer;

    public @Nullable String expectations;

    /**
     * sanitize overrides this with ACCEPT for multi-turn tests.
     */
    public AgentReviewHitlValidationPolicy hitlValidationPolicy = AgentReview.DEFAULT_HITL_VALIDATION_POLICY;
    public AgentReviewTestMode mode = AgentReviewTestMode.getDefault();

    public @Nullable String conversationGuidance;

    public @Nullable Integer maxTurns;

    @UINullable // will be set explicitly in service methods before doing serialization
    public long creationTimestamp;

    @UINullable // will be set explicitly in service methods before doing serialization
    public String createdBy;

    @UINullable // will be set explicitly in service methods before doing serialization
    public long lastModifiedTimestamp;

    @UINullable // will be set explicitly in service methods before doing serialization
    public String lastModifiedBy;

    /**
     * Every field is compared, including timestamps and creator or modifier logins, so two copies
     * of one test differ once either is modified.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;

        AgentReviewTest that = (AgentReviewTest) o;

        return creationTimestamp == that.creationTimestamp && lastModifiedTimestamp == that.lastModifiedTimestamp && hitlValidationPolicy == that.hitlValidationPolicy && mode == that.mode && Objects.equals(projectKey, that.projectKey) && Objects.equals(agentReviewId, that.agentReviewId) && Objects.equals(id, that.id) && Objects.equals(query, that.query) && Objects.equals(referenceAnswer, that.referenceAnswer) && Objects.equals(expectations, that.expectations) && Objects.equals(conversationGuidance, that.conversationGuidance) && Objects.equals(maxTurns, that.maxTurns) && Objects.equals(createdBy, that.createdBy) && Objects.equals(lastModifiedBy, that.lastModifiedBy);
    }

    /**
     * Hashes the same fields that equals compares, so the two stay consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(projectKey, agentReviewId, id, query, referenceAnswer, expectations, hitlValidationPolicy, mode, conversationGuidance, maxTurns, creationTimestamp, createdBy, lastModifiedTimestamp, lastModifiedBy);
    }

    /**
     * Normalizes fields by mode. A null mode becomes the default, SINGLE_TURN. Single-turn tests
     * drop maxTurns and guidance; multi-turn tests drop the reference answer.
     */
    public void sanitize() {
        if (mode == null) {
            mode = AgentReviewTestMode.getDefault();
        }
        if (mode == AgentReviewTestMode.SINGLE_TURN) {
            maxTurns = null;
            conversationGuidance = null;
        } else {
            // For example, null, 0 or -3 gives 5; 12 stays 12; 80 is capped to 50.
            maxTurns = maxTurns != null && maxTurns > 0 ? Math.min(maxTurns, MAX_TURNS_FOR_MULTI_TURN_UPPER_BOUND) : DEFAULT_MAX_TURNS_FOR_MULTI_TURN;
            // Multi-turn tests always use the ACCEPT policy, whatever was requested.
            hitlValidationPolicy = AgentReviewHitlValidationPolicy.ACCEPT;
            referenceAnswer = null;
        }
    }
}
