/*
 * The two human-in-the-loop validation outcomes, ACCEPT or REJECT; AgentReview uses REJECT by
 * default.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
@PartOfPublicAPI
public enum AgentReviewHitlValidationPolicy {
    ACCEPT, REJECT
}
