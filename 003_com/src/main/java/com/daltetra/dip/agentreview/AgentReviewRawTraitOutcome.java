/*
 * Holds one trait's raw judgement: a nullable pass/fail outcome, its justification, the LLM id
 * used, and a skip reason.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.j2py.annotations.PyModel;
import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
@PyModel
public class AgentReviewRawTraitOutcome {
    public @Nullable Boolean outcome;
    public @Nullable String justification;
    public @Nullable String llmId;
    public @Nullable AgentReviewTraitOutcomeSkipReason skipReason;
}
