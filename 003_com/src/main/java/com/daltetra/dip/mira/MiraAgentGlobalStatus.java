/*
 * Carries nine monitoring statuses for an agent, one summary plus eight per-area values (metric,
 * operational, usage, business, discovery, log fetch, platform metrics fetch, uptime), all
 * starting at NO_STATUS so unset areas read as having no status.
 */
package com.daltetra.dip.mira;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class MiraAgentGlobalStatus {
    public AgentMonitoringStatus globalStatus = AgentMonitoringStatus.NO_STATUS;
    public AgentMonitoringStatus metricMonitoringStatus = AgentMonitoringStatus.NO_STATUS;
    public AgentMonitoringStatus operationalMonitoringStatus = AgentMonitoringStatus.NO_STATUS;
    public AgentMonitoringStatus usageMonitoringStatus = AgentMonitoringStatus.NO_STATUS;
    public AgentMonitoringStatus businessMonitoringStatus = AgentMonitoringStatus.NO_STATUS;
    public AgentMonitoringStatus discoveryStatus = AgentMonitoringStatus.NO_STATUS;
    public AgentMonitoringStatus logFetchStatus = AgentMonitoringStatus.NO_STATUS;
    public AgentMonitoringStatus platformMetricsFetchStatus = AgentMonitoringStatus.NO_STATUS;
    public AgentMonitoringStatus uptimeStatus = AgentMonitoringStatus.NO_STATUS;
}
