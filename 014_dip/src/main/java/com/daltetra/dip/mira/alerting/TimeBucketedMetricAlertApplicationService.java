/*
 * Applies time-bucketed metric alert evaluation results through the alert evaluation application
 * service. It loads the current configuration once, using the last result's location and stamp,
 * and stops if there is none. In DUE mode each result goes through its own apply call. In every
 * other mode all evaluations go to one batch recompute call. Outcomes are added to the caller's
 * results object. When the batch reports a blocked recomputation, an issue is built from the agent
 * context, the first result's resolved configuration and the blocking evaluation, then recorded
 * and logged as a warning.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.dip.mira.MiraSchedulerService;
import com.daltetra.dip.mira.operations.DamAlertEvaluationOperation;
import com.daltetra.dip.utils.DKULogger;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class TimeBucketedMetricAlertApplicationService {
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.alerting.evaluation");

    /**
     * Delegate that loads configuration and performs every apply, record and recompute call; this
     * class only routes results to it and collects outcomes.
     */
    private final AlertEvaluationApplicationService applicationService;

    public TimeBucketedMetricAlertApplicationService(AlertEvaluationApplicationService applicationService) {
        this.applicationService = applicationService;
    }

    /**
     * Applies due evaluations one by one, or recomputed evaluations as a batch, and reports a blocked recomputation.
     */
    void applyEvaluationResults(
            final AgentEvaluationContext context,
            final List<TimeBucketedMetricAlertEvaluationService.Result> results,
            final MiraSchedulerService.AlertEvaluationMode mode,
            final AlertLifecycleActor actor,
            final AlertEvaluationApplicationResults outcomes) throws Exception {
        // An empty list returns before any lookup, which also keeps the get(size - 1) calls below
        // in range.
        if (results.isEmpty()) {
            return;
        }
        // Only the last result's location and stamp are used here, and the one configuration
        // loaded is then passed for every result below.
        final var configuration = applicationService.loadCurrentConfiguration(
                results.get(results.size() - 1).evaluation().evaluation().loc(),
                results.get(results.size() - 1).evaluation().evaluation().evaluationStamp()
        );
        // With no current configuration the whole list is dropped and nothing is added to
        // outcomes.
        if (configuration == null) {
            return;
        }
        // Only DUE takes the per-result path; any other mode falls through to the batch recompute
        // below.
        if (mode == MiraSchedulerService.AlertEvaluationMode.DUE) {
            for (final var result : results) {
                applyDueEvaluation(result, actor, outcomes, configuration);
            }
            return;
        }
        // The batch call takes the wrapped evaluations, so each result's own configuration and
        // latest observation are not passed on.
        final List<TimeBucketedAlertEvaluation> evaluations = new ArrayList<>(results.size());
        for (final var result : results) {
            evaluations.add(result.evaluation());
        }
        final var transactionResults = applicationService.applyRecomputedTimeBucketedEvaluations(
                evaluations,
                actor,
                configuration
        );
        // The batch outcome is recorded without a single evaluation or evidence, unlike the
        // per-result path, which passes both.
        outcomes.add(transactionResults, null, null);
        final var blockedEvaluation = transactionResults.blockedRecomputation();
        if (blockedEvaluation != null) {
            // The issue takes its configuration name and ID from the first result, while the
            // configuration lookup above used the last one.
            final var issue = recomputationIssue(context, results.get(0).configuration(), blockedEvaluation);
            outcomes.addBlockedRecomputation(issue);
            // Start and end are stored as epoch milliseconds on the issue and are turned back into
            // instants only for this message.
            logger.warnV(
                    "Alert correction blocked: configuration=%s (%s), agent=%s/%s, period=[%s, %s), reason=%s, supportingHistory=%s",
                    issue.configurationName,
                    issue.configurationId,
                    issue.infraName,
                    issue.agentId,
                    Instant.ofEpochMilli(issue.startInclusive),
                    Instant.ofEpochMilli(issue.endExclusive),
                    issue.reason,
                    issue.supportingHistory
            );
        }
    }

    /**
     * Applies one due result, picking the call by whether evidence exists, and records the outcome
     * with its evaluation and evidence.
     */
    private void applyDueEvaluation(
            final TimeBucketedMetricAlertEvaluationService.Result result,
            final AlertLifecycleActor actor,
            final AlertEvaluationApplicationResults outcomes,
            final AlertEvaluationApplicationService.CurrentConfiguration configuration) throws Exception {
        final var evaluation = result.evaluation().evaluation();
        final var evidence = result.evaluation().evidence();
        final AlertEvaluationApplicationOutcome transactionResults;
        // Without evidence the evaluation is recorded as unavailable instead of applied; the
        // latest observation is still passed in both branches.
        if (evidence == null) {
            transactionResults = applicationService.recordUnavailableEvaluation(
                    evaluation,
                    actor,
                    result.latestObservation(),
                    false,
                    configuration
            );
        } else {
            transactionResults = applicationService.apply(
                    evaluation,
                    actor,
                    evidence,
                    result.latestObservation(),
                    configuration
            );
        }
        outcomes.add(transactionResults, evaluation, evidence);
    }

    /**
     * Builds the issue for a blocked recomputation. Each required field goes through
     * requireNonNull and throws NullPointerException when missing.
     */
    private static DamAlertEvaluationOperation.RecomputationIssue recomputationIssue(
            final AgentEvaluationContext context,
            final AlertConfigurationResolutionService.ResolvedTimeBucketedMetricConfiguration configuration,
            final LatestAlertEvaluation evaluation) {
        final var issue = new DamAlertEvaluationOperation.RecomputationIssue();
        // A metric alert issue cannot be built without a configuration ID; the ID is also the
        // fallback name on the next line.
        issue.configurationId = Objects.requireNonNull(configuration.loc().configurationId, "Metric alerts require a configuration ID");
        issue.configurationName = StringUtils.defaultIfBlank(configuration.configuration().name, issue.configurationId);
        issue.infraName = context.infrastructure().name;
        issue.agentId = context.agent().id;
        // A blank or null agent display name falls back to the agent ID.
        issue.agentName = StringUtils.defaultIfBlank(context.agent().displayName, issue.agentId);
        // The timezone is stored as its zone ID string.
        issue.monitoringTimezone = Objects.requireNonNull(evaluation.evaluationStamp().monitoringTimezone()).getId();
        final LatestAlertEvaluation.UnknownReason unknownReason = evaluation.unknownReason();
        // A null unknown reason means the evaluation had a known state. The issue then reports the
        // last breach interruption and marks it as supporting history.
        issue.supportingHistory = unknownReason == null;
        if (unknownReason == null) {
            final LatestAlertEvaluation.BreachProgress progress = Objects.requireNonNull(evaluation.breachProgress());
            issue.reason = Objects.requireNonNull(progress.lastBreachInterruptionUnavailableReason());
            issue.startInclusive = Objects.requireNonNull(progress.lastBreachInterruptionStartInclusive()).toEpochMilli();
            issue.endExclusive = Objects.requireNonNull(progress.lastBreachInterruptionEndExclusive()).toEpochMilli();
        } else {
            issue.reason = unknownReason;
            issue.startInclusive = Objects.requireNonNull(evaluation.windowStartInclusive()).toEpochMilli();
            issue.endExclusive = Objects.requireNonNull(evaluation.evaluationStamp().windowEndExclusive()).toEpochMilli();
        }
        return issue;
    }

}
