package com.daltetra.dip.agentreview;

import com.daltetra.j2ts.annotations.UIModel;

/**
 * Wrapper to hold a test and the result of its last run
 */
@UIModel
public class AgentReviewTestOverview {

    public AgentReviewTest test;
    /**
     * Result of the last run of the test, shown next to the test itself.
     */
    public AgentReviewResult lastRunResult;
}
