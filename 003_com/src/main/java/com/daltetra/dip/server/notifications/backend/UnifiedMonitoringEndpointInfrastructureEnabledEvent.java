/*
 * Counterpart of the disabled event: signals that endpoint monitoring was turned on for one
 * infrastructure, identified by the id it carries.
 */
package com.daltetra.dip.server.notifications.backend;

public class UnifiedMonitoringEndpointInfrastructureEnabledEvent extends BackendEvent {

    public static final String NAME = "unified-monitoring-endpoint-infrastructure-enabled";
    public final String infrastructureId;

    public UnifiedMonitoringEndpointInfrastructureEnabledEvent(String infrastructureId) {
        this.infrastructureId = infrastructureId;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
