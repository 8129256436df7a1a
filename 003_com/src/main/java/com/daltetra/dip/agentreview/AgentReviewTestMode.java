/*
 * Two ways a test can be run: a single prompt, or an LLM-driven conversation. getDefault returns
 * SINGLE_TURN.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.NullMarked;

@UIModel
@NullMarked
@PartOfPublicAPI
public enum AgentReviewTestMode {
    SINGLE_TURN,
    MULTI_TURN_LLM_DRIVEN,
    ;

    /**
     * This method is package-private, so only code in this package can use it.
     */
    static AgentReviewTestMode getDefault() {
        return SINGLE_TURN;
    }
}
