/*
 * Records one trait's verdict on one review result: the keys that locate it, a Boolean outcome
 * with its justification, and the skip reason used when the trait was not evaluated.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.j2ts.annotations.UIModel;

@PartOfPublicAPI
@UIModel
public record AgentReviewTraitOutcome(
  String id,
  String projectKey,
  String agentReviewId,
  String runId,
  String resultId,
  String traitId,
  Boolean outcome,
  String justification,
  AgentReviewTraitOutcomeSkipReason skipReason
) {
}
