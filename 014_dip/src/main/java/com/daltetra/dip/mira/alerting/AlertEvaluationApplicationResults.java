/*
 * Accumulates evaluation outcomes into an overall applied flag, a list of report requests and a
 * list of blocked recomputations. It is not thread-safe, and the getters return copies.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.mira.operations.DamAlertEvaluationOperation;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

final class AlertEvaluationApplicationResults {
    private boolean applied;
    private final List<ReportRequest> reports = new ArrayList<>();
    private final List<DamAlertEvaluationOperation.RecomputationIssue>
        blockedRecomputations = new ArrayList<>();

    void addBlockedRecomputation(
        DamAlertEvaluationOperation.RecomputationIssue issue) {
        blockedRecomputations.add(issue);
    }

    /**
     * Returns an unmodifiable snapshot, so later additions don't show up in it.
     */
    List<DamAlertEvaluationOperation.RecomputationIssue> blockedRecomputations() {
        return List.copyOf(blockedRecomputations);
    }

    void add(
        AlertEvaluationApplicationOutcome outcome,
        @Nullable
        LatestAlertEvaluation recomputedAlert,
        @Nullable
        AlertEvaluationEvidence evidenceOnOpen) {
        // Stays true once any outcome applied, so the flag means at least one applied.
        applied |= outcome.applied();
        var reporterConfiguration =
            outcome.reporterConfiguration();
        // Queues a report only when an applied outcome opened an alert and carries a configuration
        // with a non-null reporter list. Otherwise only the flag is updated.
        if (!outcome.applied()
            || outcome.openedAlertId() == null
            || reporterConfiguration == null
            || reporterConfiguration.reporters == null)
            return;
        // Manual reporters are left out, and if every reporter is manual no request is queued.
        var automaticReporters = reporterConfiguration.reporters.stream()
                .filter(r -> !r.manual)
                .toList();
        if (!automaticReporters.isEmpty()) {
            reports.add(new ReportRequest(
                    outcome.openedAlertId(),
                reporterConfiguration,
                    automaticReporters,
                    recomputedAlert,
                    evidenceOnOpen));
        }
    }

    boolean applied() {
        return applied;
    }

    List<ReportRequest> reports() {
        return List.copyOf(reports);
    }

    /**
     * Pairs the opened alert id with the filtered automatic reporters and any recomputed
     * evaluation and evidence.
     */
    record ReportRequest(
        String occurrenceId,
        AlertConfiguration configuration,
        List<AlertConfiguration.Reporter> reporters,
        @Nullable
        LatestAlertEvaluation evaluation,
        @Nullable
        AlertEvaluationEvidence evidence) {
    }
}
