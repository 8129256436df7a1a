/*
 * UI data shape for one infra: its identity and settings, the caller's and default permissions,
 * and agent counts with health for scanning, log fetching and uptime tests. Counts start at zero
 * and display statuses at NOT_RUN, so the overview service can accumulate into a fresh instance
 * with += and its display merging.
 */
package com.daltetra.dip.mira;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;

@UIModel
public class MiraInfraSummary {
    /**
     * mergeDisplay ranks these explicitly as FAILED over RUNNING over SUCCEEDED over NOT_RUN; the
     * declaration order is not used.
     */
    public enum RunHealthStatus {
        NOT_RUN,
        RUNNING,
        SUCCEEDED,
        FAILED
    }

    @UIModel
    public static class AgentScanHealth {
        public boolean supported;
        public boolean scheduled;
        public RunHealthStatus displayStatus = RunHealthStatus.NOT_RUN;
        /**
         * Stays 0 when no scan operation exists or the scan is unsupported.
         */
        public long displayTimestamp;
    }

    @UIModel
    public static class AgentFeatureHealth {
        public int supportedAgentCount;
        public int configuredAgentCount;
        public int failedAgentCount;
        public RunHealthStatus displayStatus = RunHealthStatus.NOT_RUN;
        public long displayTimestamp;
    }

    public String name;
    public String displayName;
    public MiraInfraType type;
    public boolean canaryQueriesSupported;

    public boolean agentReviewsSupported;

    public boolean periodicInfraScanEnabled;
    public boolean periodicFetchEnabled;
    public boolean scheduledCanaryQueriesEnabled;

    @UINullable
    public String runAsUserLogin;

    public MiraInfraPermissions currentUserPermissions;
    public List<MiraInfraPermissions.MiraInfraPermissionItem> permissions = new ArrayList<>();
    public List<KnownAgentPermissions.KnownAgentPermissionItem> defaultAgentPermissions = new ArrayList<>();
    public String defaultProjectKey;

    public int agentCount;
    /**
     * True when at least one readable agent is DISCOVERED or MANAGED.
     */
    public boolean hasNonDeletableAgents;
    /**
     * Left at 0 when the caller can read no agents, even if the last scan failed.
     */
    public int healthIssueCount;
    /**
     * These are created non-null, so the population code writes into them directly.
     */
    public AgentScanHealth agentScan = new AgentScanHealth();
    public AgentFeatureHealth logFetch = new AgentFeatureHealth();
    public AgentFeatureHealth uptimeTests = new AgentFeatureHealth();
}
