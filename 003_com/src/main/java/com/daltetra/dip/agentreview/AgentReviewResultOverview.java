/*
 * Carries a flat summary of one agent review result: ids, run, timestamp, agent version, author,
 * status and optional display names.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public record AgentReviewResultOverview(
    String id,
    String runId,
    long creationTimestamp,
    String agentSmartId,
    String agentVersion,
    String createdBy,
    AgentReviewStatus status,
    @Nullable
    String createdByDisplayName,
    @Nullable
    String agentDisplayName) {}
