/*
 * Holds one infrastructure's settings, permissions, agent counts and health sections for display.
 * The overview service fills the counts and the three health sections. Until then each section
 * shows NOT_RUN with a zero timestamp.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.security.BasePermissions;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

@UIModel
public class MiraInfraSummary {
  public enum RunHealthStatus {
    NOT_RUN,
    RUNNING,
    SUCCEEDED,
    FAILED
  }

  @UIModel
  public static class AgentFeatureHealth {
    public int supportedAgentCount;
    public int configuredAgentCount;
    public int failedAgentCount;
    /**
     * NOT_RUN with timestamp 0 means no run data was found for the section.
     */
    public RunHealthStatus displayStatus = RunHealthStatus.NOT_RUN;
    public long displayTimestamp;
  }

  @UIModel
  public static class AgentScanHealth {
    public boolean scheduled;
    public RunHealthStatus displayStatus = RunHealthStatus.NOT_RUN;
    public long displayTimestamp;
  }

  public String name;
  public String displayName;
  public MiraInfraType type;
  public boolean canaryQueriesSupported;
  public boolean periodicInfraScanEnabled;
  public boolean periodicFetchEnabled;
  public boolean scheduledCanaryQueriesEnabled;
  public BasePermissions.Permissions currentUserPermissions;
  public List<BasePermissions.PermissionItem> permissions = new ArrayList<>();
  public List<KnownAgentPermissions.KnownAgentPermissionItem> defaultAgentPermissions =
          new ArrayList<>();
  public String defaultProjectKey;
  public int agentCount;
  public boolean hasNonDeletableAgents;
  /**
   * A failed agent scan adds 1, and each failed log-fetch or uptime agent adds 1 more.
   */
  public int healthIssueCount;
  /**
   * Initialized here so the overview service can write into the sections without null checks.
   */
  public AgentScanHealth agentScan = new AgentScanHealth();
  public AgentFeatureHealth logFetch = new AgentFeatureHealth();
  public AgentFeatureHealth uptimeTests = new AgentFeatureHealth();
}
