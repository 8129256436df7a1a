/*
 * Announces that snapshot computation for managed API endpoints on one infrastructure has
 * finished, pairing the previous and new snapshot maps keyed by ManagedEndpointIdentifier. It has
 * the same shape as the deployed-project event and differs only in its key and value types and its
 * tag.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.unifiedmonitoring.apiendpoint.ManagedEndpointIdentifier;
import com.daltetra.dip.unifiedmonitoring.apiendpoint.MonitoredManagedApiEndpoint;

import java.util.Map;

public class UnifiedMonitoringManagedApiEndpointComputationTaskCompletedEvent extends BackendEvent {

    public static final String NAME = "unified-monitoring-managed-api-endpoint-snapshot-computation-completed";
    public final String infrastructureId;
    public final Map<ManagedEndpointIdentifier, MonitoredManagedApiEndpoint> previousSnapshots;
    /**
     * Kept by reference, not copied, like previousSnapshots.
     */
    public final Map<ManagedEndpointIdentifier, MonitoredManagedApiEndpoint> newSnapshots;

    public UnifiedMonitoringManagedApiEndpointComputationTaskCompletedEvent(String infrastructureId, Map<ManagedEndpointIdentifier, MonitoredManagedApiEndpoint> previousSnapshots, Map<ManagedEndpointIdentifier, MonitoredManagedApiEndpoint> newSnapshots) {
        this.infrastructureId = infrastructureId;
        this.previousSnapshots = previousSnapshots;
        this.newSnapshots = newSnapshots;
    }

    @Override
    public String getName() {
        return NAME;
    }

}
