/*
 * Pairs a latest alert evaluation with optional time-bucketed metric evidence.
 */
package com.daltetra.dip.mira.alerting;

import org.jspecify.annotations.Nullable;

public record TimeBucketedAlertEvaluation(LatestAlertEvaluation evaluation, AlertEvaluationEvidence.@Nullable TimeBucketedMetricEvidence evidence) {
}
