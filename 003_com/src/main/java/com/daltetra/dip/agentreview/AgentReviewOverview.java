/*
 * Holds an agent review's test count, run count and optional last run.
 */
package com.daltetra.dip.agentreview;

import org.jspecify.annotations.Nullable;

public record AgentReviewOverview(
    int testCount,
    int runCount,
    @Nullable AgentReviewRun lastRun
) {}
