/*
 * Describes an Agentforce infrastructure reached through a connection. It allows scanning but not
 * manual addition, creates the scanner and the telemetry log fetcher for its agents, and holds a
 * configurable interaction stability window.
 */
package com.daltetra.dip.mira.infras.salesforce.agentforce;

import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseLogFetcher;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.MiraInfraWithConnection;
import com.daltetra.dip.security.AuthCtx;

public class AgentforceMiraInfra extends MiraInfraWithConnection {
  public static final String TYPE = "Agentforce";
  private static final long DEFAULT_INTERACTION_STABILITY_WINDOW_MINUTES = 15L;

  /**
   * Public and nullable, so it may be left unset. Callers read it through
   * getInteractionStabilityWindowMinutes, which substitutes the default.
   */
  public Long interactionStabilityWindowMinutes = DEFAULT_INTERACTION_STABILITY_WINDOW_MINUTES;

  @Override
  public boolean canScan() {
    return true;
  }

  @Override
  public boolean canManualAdd() {
    return false;
  }

  @Override
  public InfraScanner startScan(AuthCtx user) {
    return new AgentforceInfraScanner(user, this);
  }

  @Override
  public AbstractMiraInfra.UsageMetricCapabilities getUsageMetricCapabilitiesForAgent(KnownAgent agent) {
    return agent instanceof AgentforceKnownAgent
        ? new AbstractMiraInfra.UsageMetricCapabilities(true, true)
        : new UsageMetricCapabilities();
  }

  @Override
  public BaseLogFetcher startLogFetch(AuthCtx user, KnownAgent agent) {
    if (!(agent instanceof AgentforceKnownAgent)) {
      throw new IllegalArgumentException("Expected AgentforceKnownAgent for Agentforce infra");
    }
    return new AgentforceTelemetryLogFetcher(user, this, (AgentforceKnownAgent) agent);
  }

  /**
   * Null, zero or negative values fall back to 15 minutes. For example, -5 returns 15 and 30
   * returns 30.
   */
  public long getInteractionStabilityWindowMinutes() {
    if (interactionStabilityWindowMinutes == null || interactionStabilityWindowMinutes <= 0) {
      return DEFAULT_INTERACTION_STABILITY_WINDOW_MINUTES;
    }
    return interactionStabilityWindowMinutes;
  }
}
