/*
 * Bundles everything needed to evaluate one agent: its infrastructure, the agent, the settings and
 * the instant the evaluation run began, all marked non-null.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;

import java.time.Instant;

import org.jspecify.annotations.NonNull;

record AgentEvaluationContext(@NonNull AbstractMiraInfra infrastructure, @NonNull KnownAgent agent, @NonNull MiraSettings settings, @NonNull Instant evaluationRunStartedAt) {
}
