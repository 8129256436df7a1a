/*
 * Groups the infrastructure, agent and settings that evaluating an agent's monitoring needs; all
 * three components are marked non-null.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;

import org.jspecify.annotations.NonNull;

public record MiraAgentMonitoringEvaluationContext(
    @NonNull AbstractMiraInfra infrastructure,
    @NonNull KnownAgent agent,
    @NonNull MiraSettings settings
) {
}
