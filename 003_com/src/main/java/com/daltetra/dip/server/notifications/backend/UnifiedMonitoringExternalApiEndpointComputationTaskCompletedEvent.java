/*
 * Announces that snapshot computation for external API endpoints in one named scope has finished.
 * Unlike the managed-endpoint and deployed-project events, it is keyed by scope name rather than
 * infrastructure id, and its maps are keyed by ExternalEndpointIdentifier.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.savedmodels.externalmodelidentifier.ExternalEndpointIdentifier;
import com.daltetra.dip.unifiedmonitoring.externalendpoint.MonitoredExternalApiEndpoint;

import java.util.Map;

public class UnifiedMonitoringExternalApiEndpointComputationTaskCompletedEvent extends BackendEvent {

    public static final String NAME = "unified-monitoring-external-api-endpoint-snapshot-computation-completed";
    public final String externalEndpointScopeName;
    /**
     * The snapshot maps are kept by reference as given, so a receiver sees any later change the
     * producer makes to them.
     */
    public final Map<ExternalEndpointIdentifier, MonitoredExternalApiEndpoint> previousSnapshots;
    public final Map<ExternalEndpointIdentifier, MonitoredExternalApiEndpoint> newSnapshots;

    public UnifiedMonitoringExternalApiEndpointComputationTaskCompletedEvent(String externalEndpointScopeName, Map<ExternalEndpointIdentifier, MonitoredExternalApiEndpoint> previousSnapshots, Map<ExternalEndpointIdentifier, MonitoredExternalApiEndpoint> newSnapshots) {
        this.externalEndpointScopeName = externalEndpointScopeName;
        this.previousSnapshots = previousSnapshots;
        this.newSnapshots = newSnapshots;
    }

    @Override
    public String getName() {
        return NAME;
    }

}
