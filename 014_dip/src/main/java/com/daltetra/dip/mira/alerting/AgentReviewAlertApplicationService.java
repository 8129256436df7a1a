/*
 * Applies one agent-review evaluation result. It loads the configuration that is current for the
 * evaluated location and stamp, then either records the evaluation as unavailable or applies it
 * together with its evidence, and adds the outcome to the caller's shared results.
 */
package com.daltetra.dip.mira.alerting;

import org.springframework.stereotype.Service;

@Service
public class AgentReviewAlertApplicationService {

    private final AlertEvaluationApplicationService applicationService;

    public AgentReviewAlertApplicationService(AlertEvaluationApplicationService applicationService) {
        this.applicationService = applicationService;
    }

    void applyEvaluationResult(
            AgentReviewAlertEvaluationService.Result result,
            AlertLifecycleActor actor,
            AlertEvaluationApplicationResults outcomes
    ) throws Exception {
        var evaluation = result.evaluation();
        var configuration = applicationService.loadCurrentConfiguration(evaluation.loc(), evaluation.evaluationStamp());
        // A non-null unknown reason, such as NO_DATA when the review has no finished run, takes
        // the unavailable path, which is given no evidence.
        var outcome = evaluation.unknownReason() != null
                ? applicationService.recordUnavailableEvaluation(
                evaluation,
                actor,
                true,
                false,
                configuration
        )
                : applicationService.apply(
                evaluation,
                actor,
                result.evidence(),
                true,
                configuration
        );
        outcomes.add(outcome, evaluation, result.evidence());
    }

}
