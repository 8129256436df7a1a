/*
 * Evaluates one agent-review alert configuration in a fixed order. planEvaluation fixes how many
 * finished runs to read, loadObservations checks the link and the review and collects runs,
 * evaluateConfiguration turns those observations into an evaluation plus evidence, and
 * computeClosureConditions then adds the auto-close flag. Observations flow through as a reason
 * plus a list of supporting runs, and the first listed run stands for the latest one. Breach
 * progress is the number of leading failing runs, capped at the configured consecutive-failure
 * threshold.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.dip.agentreview.AgentReviewInternalDB;
import com.daltetra.dip.agentreview.AgentReviewRun;
import com.daltetra.dip.agentreview.AgentReviewRunState;
import com.daltetra.dip.agentreview.AgentReviewsDAO;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class AgentReviewAlertEvaluationService {

    private final TransactionService transactionService;
    private final AgentReviewsDAO agentReviewsDAO;
    private final AgentReviewInternalDB agentReviewInternalDB;

    public AgentReviewAlertEvaluationService(
            TransactionService transactionService,
            AgentReviewsDAO agentReviewsDAO,
            AgentReviewInternalDB agentReviewInternalDB
    ) {
        this.transactionService = transactionService;
        this.agentReviewsDAO = agentReviewsDAO;
        this.agentReviewInternalDB = agentReviewInternalDB;
    }

    /**
     * Breach progress never counts past the threshold, so the plan reads that many runs at most;
     * for example, a threshold of 3 requests up to 3 finished runs.
     */
    EvaluationPlan planEvaluation(AlertConfigurationResolutionService.ResolvedAgentReviewConfiguration resolved) {
        return new EvaluationPlan(resolved, resolved.snapshot().evaluationSettings.consecutiveFailedRuns);
    }

    record EvaluationPlan(AlertConfigurationResolutionService.ResolvedAgentReviewConfiguration configuration,
                          int completedRunCount) {
    }

    /**
     * Pairs an evaluation with the evidence behind it; computeClosureConditions returns a new
     * Result rather than changing this one.
     */
    record Result(LatestAlertEvaluation evaluation, AlertEvaluationEvidence.AgentReviewEvidence evidence) {
    }

    Result evaluateConfiguration(
            EvaluationPlan plan,
            AlertEvaluationEvidence.AgentReviewResult observations,
            Instant evaluationRunStartedAt
    ) {
        // The evidence keeps the location, the configuration snapshot and the raw observations,
        // independent of how the evaluation below interprets them.
        var evidence = new AlertEvaluationEvidence.AgentReviewEvidence(
                plan.configuration().loc(), plan.configuration().snapshot(), observations);
        return new Result(calculateLatestEvaluation(
                plan.configuration(), observations, evaluationRunStartedAt), evidence);
    }

    Result computeClosureConditions(
            AlertConfigurationResolutionService.ResolvedAgentReviewConfiguration configuration,
            Result result
    ) {
        // Only a HEALTHY observation under IMMEDIATE_UPON_BACK_TO_NORMAL meets the condition;
        // under any other close mode it is false here. The evaluation is copied through toBuilder
        // and the evidence passes through untouched.
        boolean conditionMet = result.evaluation().observedStatus() == LatestAlertEvaluation.ObservationStatus.HEALTHY
                && configuration.snapshot().evaluationSettings.autoCloseMode == AlertConfiguration.AutoCloseMode.IMMEDIATE_UPON_BACK_TO_NORMAL;
        return new Result(
                result.evaluation().toBuilder().autoCloseConditionMet(conditionMet).build(),
                result.evidence()
        );
    }

    private LatestAlertEvaluation calculateLatestEvaluation(
            AlertConfigurationResolutionService.ResolvedAgentReviewConfiguration configuration,
            AlertEvaluationEvidence.AgentReviewResult result,
            Instant evaluationRunStartedAt
    ) {
        var settings = configuration.snapshot().evaluationSettings;
        // Reason NONE with no runs is exactly what loadObservations returns when the review exists
        // but has no finished run, so this becomes an unknown NO_DATA evaluation with no severity
        // or progress.
        if (result.reason == AlertEvaluationEvidence.AgentReviewResult.Reason.NONE && result.supportingRuns.isEmpty()) {
            return LatestAlertEvaluation.builder(configuration.loc(), evaluationRunStartedAt, new AlertEvaluationStamp(
                            configuration.snapshot(), null, null, evaluationRunStartedAt))
                    .unknownReason(LatestAlertEvaluation.UnknownReason.NO_DATA)
                    .build();
        }
        LatestAlertEvaluation.BreachProgress progress = null;
        // NOT_LINKED, REVIEW_MISSING and READ_ERROR carry no runs to count, so progress stays
        // null; severity is still CRITICAL below because their reason is not NONE.
        if (result.reason != AlertEvaluationEvidence.AgentReviewResult.Reason.NOT_LINKED
                && result.reason != AlertEvaluationEvidence.AgentReviewResult.Reason.REVIEW_MISSING
                && result.reason != AlertEvaluationEvidence.AgentReviewResult.Reason.READ_ERROR
        ) {
            int failedRunCount = 0;
            // Counts the unbroken run of failing runs from the first listed run. For example,
            // reasons [RUN_ERROR, TEST_FAILURE, NONE] give 2 with a threshold of 3, but only 1
            // with a threshold of 1.
            for (var run : result.supportingRuns) {
                if (run.reason == AlertEvaluationEvidence.AgentReviewResult.Reason.NONE) {
                    break;
                }
                // The cap is checked before incrementing, so the count never exceeds the
                // threshold; a threshold of 0 always yields 0.
                if (failedRunCount >= settings.consecutiveFailedRuns) {
                    break;
                }
                failedRunCount += 1;
            }
            progress = LatestAlertEvaluation.BreachProgress.forAgentReview(failedRunCount, settings.consecutiveFailedRuns);
        }
        var stamp = new AlertEvaluationStamp(configuration.snapshot(), null, null, evaluationRunStartedAt);
        return LatestAlertEvaluation.builder(configuration.loc(), evaluationRunStartedAt, stamp)
                .observedSeverity(result.reason != AlertEvaluationEvidence.AgentReviewResult.Reason.NONE ? AlertSeverity.CRITICAL : null)
                .breachProgress(progress)
                .build();
    }

    AlertEvaluationEvidence.AgentReviewResult loadObservations(KnownAgent agent, EvaluationPlan plan) throws Exception {
        var resolvedConfiguration = plan.configuration();
        var projectKey = resolvedConfiguration
                .review()
                .projectKey;
        var reviewId = resolvedConfiguration
                .review()
                .agentReviewId;
        // The agent must reference this exact project key and review id. Otherwise the result is
        // NOT_LINKED and the review store is never read.
        boolean linked = agent.agentReviews.stream()
                .anyMatch(agentReviewReference -> projectKey.equals(agentReviewReference.projectKey)
                        && reviewId.equals(agentReviewReference.agentReviewId));
        if (!linked) {
            return new AlertEvaluationEvidence.AgentReviewResult(
                    projectKey,
                    reviewId,
                    null,
                    null,
                    AlertEvaluationEvidence.AgentReviewResult.Reason.NOT_LINKED,
                    List.of()
            );
        }

        // The read transaction only covers the existence check and is closed before runs are
        // listed below.
        try (Transaction ignored = transactionService.beginRead()) {
            var review = agentReviewsDAO.getOrNullUnsafe(projectKey, reviewId);
            if (review == null) {
                return new AlertEvaluationEvidence.AgentReviewResult(
                        projectKey,
                        reviewId,
                        null,
                        null,
                        AlertEvaluationEvidence.AgentReviewResult.Reason.REVIEW_MISSING,
                        List.of()
                );
            }
        }

        var supportingRuns = readAgentReviewRuns(projectKey, reviewId, plan.completedRunCount());
        // The first listed run is treated as the latest, and its reason becomes the overall
        // reason. An empty list gives NONE, which calculateLatestEvaluation turns into NO_DATA.
        var latestRun = supportingRuns.isEmpty() ? null : supportingRuns.get(0);
        return new AlertEvaluationEvidence.AgentReviewResult(
                projectKey,
                reviewId,
                latestRun == null ? null : latestRun.runId,
                latestRun == null ? null : latestRun.startTimestamp,
                latestRun == null ? AlertEvaluationEvidence.AgentReviewResult.Reason.NONE : latestRun.reason,
                supportingRuns
        );
    }

    private List<AlertEvaluationEvidence.AgentReviewResult.CompletedRun> readAgentReviewRuns(
            String projectKey,
            String reviewId,
            int requiredRuns
    ) throws Exception {
        var supportingRuns = new ArrayList<AlertEvaluationEvidence.AgentReviewResult.CompletedRun>();
        // Requests up to requiredRuns FINISHED runs and stops at the first healthy one, since
        // older runs cannot extend the failing streak. For example, with reasons [TEST_FAILURE,
        // NONE, RUN_ERROR] only the first two are kept.
        for (var run : agentReviewInternalDB.listRuns(projectKey, reviewId, requiredRuns, Set.of(AgentReviewRunState.FINISHED))) {
            var reason = agentReviewRunReason(projectKey, reviewId, run);
            supportingRuns.add(new AlertEvaluationEvidence.AgentReviewResult.CompletedRun(run.id, run.startTimestamp, reason));
            if (reason == AlertEvaluationEvidence.AgentReviewResult.Reason.NONE) {
                break;
            }
        }
        return supportingRuns;
    }

    private AlertEvaluationEvidence.AgentReviewResult.Reason agentReviewRunReason(
            String projectKey,
            String reviewId,
            AgentReviewRun run
    ) throws Exception {
        // A non-blank error message marks the run as RUN_ERROR without reading its test statuses.
        if (StringUtils.isNotBlank(run.errorMessage)) {
            return AlertEvaluationEvidence.AgentReviewResult.Reason.RUN_ERROR;
        }
        // FAIL, CONFLICT and EMPTY count as failures, while PASS and SKIPPED do not. `any` stops
        // at the first failure, and `block` waits synchronously for the answer.
        var hasFailedTest = agentReviewInternalDB.streamRunResultStatuses(projectKey, reviewId, run.id)
                .any(status -> switch (status) {
                    case FAIL, CONFLICT, EMPTY -> true;
                    case PASS, SKIPPED -> false;
                })
                .block();
        // Comparing with Boolean.TRUE treats a null result from block as no failure.
        return Boolean.TRUE.equals(hasFailedTest)
                ? AlertEvaluationEvidence.AgentReviewResult.Reason.TEST_FAILURE
                : AlertEvaluationEvidence.AgentReviewResult.Reason.NONE;
    }

}
