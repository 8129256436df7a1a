/*
 * Lists the reasons a trait outcome can be skipped: the trait needed a reference answer or
 * expectations that were absent.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.j2py.annotations.PyModel;
import com.daltetra.j2ts.annotations.UIModel;

@PyModel
@UIModel
public enum AgentReviewTraitOutcomeSkipReason {
  MISSING_REFERENCE_ANSWER,
  MISSING_EXPECTATIONS
}
