/*
 * Carries the monitoring status of one agent as a UI model. It holds one status per channel, each
 * starting at NO_STATUS, the flags that say which channels are monitored, and the platform
 * activation state and transition. KnownAgentHeadService computes the three enabled flags and
 * globalStatus from the agent, the infrastructure and the other fields.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.PlatformActivationState;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

@UIModel
public class MiraAgentGlobalStatus {
    public AgentMonitoringStatus globalStatus = AgentMonitoringStatus.NO_STATUS;
    public AgentMonitoringStatus discoveryStatus = AgentMonitoringStatus.NO_STATUS;
    public AgentMonitoringStatus logFetchStatus = AgentMonitoringStatus.NO_STATUS;
    public AgentMonitoringStatus platformMetricsFetchStatus = AgentMonitoringStatus.NO_STATUS;
    public AgentMonitoringStatus uptimeStatus = AgentMonitoringStatus.NO_STATUS;
    public AgentMonitoringStatus platformActivationStatus = AgentMonitoringStatus.NO_STATUS;
    /**
     * These flags start false, so a channel counts as unmonitored until the head service sets it.
     */
    public boolean logFetchMonitoringEnabled;
    public boolean platformMetricsMonitoringEnabled;
    public boolean uptimeMonitoringEnabled;
    public PlatformActivationState platformActivationState = PlatformActivationState.UNKNOWN;
    public PlatformActivationTransition platformActivationTransition = PlatformActivationTransition.NONE;
    @UINullable public String platformActivationOperationId;

    public enum PlatformActivationTransition {
        NONE,
        ENABLING,
        DISABLING
    }

    public AgentMonitoringStatus operationalMonitoringStatus = AgentMonitoringStatus.NO_STATUS;
    public AgentMonitoringStatus usageMonitoringStatus = AgentMonitoringStatus.NO_STATUS;
    public AgentMonitoringStatus businessMonitoringStatus = AgentMonitoringStatus.NO_STATUS;
}
