/*
 * Lists the ways a multi-turn agent review test can end.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public enum AgentReviewMultiTurnTestTerminationType {
    ABORTED,
    CANCELLED_DUE_TO_ERROR,
    ENDED_ON_MAX_TURN,
    STALEMATE,
    STOPPED_BY_POLICY
}
