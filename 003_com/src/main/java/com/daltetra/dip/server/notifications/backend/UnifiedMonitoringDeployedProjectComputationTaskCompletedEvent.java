/*
 * Announces that a snapshot computation for deployed projects on one infrastructure has finished.
 * It carries the string-keyed snapshot maps from before and after the run, so a receiver can
 * compare them.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.unifiedmonitoring.project.AbstractMonitoredProjectDeployment;

import java.util.Map;

public class UnifiedMonitoringDeployedProjectComputationTaskCompletedEvent extends BackendEvent {

    public static final String NAME = "unified-monitoring-deployed-project-snapshot-computation-completed";
    public final String infrastructureId;
    /**
     * Both maps are stored as passed in, not copied. The final fields only fix the reference, so
     * later changes to the caller's maps show through here.
     */
    public final Map<String, AbstractMonitoredProjectDeployment> previousSnapshots;
    public final Map<String, AbstractMonitoredProjectDeployment> newSnapshots;

    public UnifiedMonitoringDeployedProjectComputationTaskCompletedEvent(String infrastructureId, Map<String, AbstractMonitoredProjectDeployment> previousSnapshots, Map<String, AbstractMonitoredProjectDeployment> newSnapshots) {
        this.infrastructureId = infrastructureId;
        this.previousSnapshots = previousSnapshots;
        this.newSnapshots = newSnapshots;
    }

    @Override
    public String getName() {
        return NAME;
    }

}
