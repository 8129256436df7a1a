/*
 * Turns a threshold evaluation result into a repository call that may record a triggered alert.
 * Healthy outcomes stop here. Warning and error outcomes pass the repository the severity, the
 * millisecond-truncated evaluation time, a scheduler actor and evidence assembled from the
 * evaluation input.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.dip.mira.storage.alerting.AlertingStateRepository;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.jspecify.annotations.NonNull;
import org.springframework.stereotype.Service;

@Service
public class AlertEvaluationApplicationService {
    /**
     * Identifies this evaluator as the scheduler actor on every repository call it makes.
     */
    private static final String SCHEDULER_ID = "mira-alert-evaluator";
    private static final String DATA_QUALITY_AVAILABLE = "AVAILABLE";

    private final AlertingStateRepository stateRepository;

    public AlertEvaluationApplicationService(@NonNull AlertingStateRepository stateRepository) {
        this.stateRepository = stateRepository;
    }

    /**
     * Reflects one evaluated metric observation in the alerting state.
     */
    public void apply(@NonNull AlertEvaluationResult evaluation, @NonNull Instant evaluatedAt) throws Exception {
        // The instant is truncated once here, so the time handed on has the same millisecond
        // precision the alerting records use.
        var transitionAt = evaluatedAt.truncatedTo(ChronoUnit.MILLIS);
        switch (evaluation.outcome()) {
            case HEALTHY -> {
                // A healthy evaluation triggers nothing.
            }
            case TRIGGER_WARNING -> triggerAlertIfNeeded(evaluation.evaluationInput(), TriggeredAlertSeverity.WARNING, transitionAt);
            case TRIGGER_ERROR -> triggerAlertIfNeeded(evaluation.evaluationInput(), TriggeredAlertSeverity.ERROR, transitionAt);
        }
    }

    private void triggerAlertIfNeeded(
            AlertEvaluationInput input,
            TriggeredAlertSeverity severity,
            Instant evaluatedAt
    ) throws Exception {
        var evaluationEvidence = evidence(input);
        stateRepository.triggerAlertIfNeeded(
            severity,
            evaluatedAt,
            AlertHistoryActor.scheduler(SCHEDULER_ID),
            evaluationEvidence
        );
    }

    /**
     * Copies the input's key, rule snapshot, observation, window and value source, and the value
     * source becomes the evidence provenance.
     */
    private AlertEvaluationEvidence evidence(AlertEvaluationInput input) {
        // Data quality is always reported as available with the input's sample count, which may be
        // null, while completeness and details stay null.
        var dataQuality = new AlertEvaluationEvidence.DataQuality(
            DATA_QUALITY_AVAILABLE,
            input.sampleCount(),
            null,
            null
        );
        return new AlertEvaluationEvidence(
            input.conditionKey(),
            input.ruleSnapshot(),
            input.observation(),
            input.window(),
            input.valueSource(),
            dataQuality
        );
    }
}
