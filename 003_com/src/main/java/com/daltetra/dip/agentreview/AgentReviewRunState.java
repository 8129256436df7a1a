/*
 * Lifecycle states of a run: in progress, stopped early, or completed.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
@PartOfPublicAPI
public enum AgentReviewRunState {
    RUNNING,
    ABORTED,
    FINISHED,
}
