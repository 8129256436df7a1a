/*
 * Signals that endpoint monitoring was turned off for the infrastructure whose id it carries;
 * getName returns this event type's constant tag.
 */
package com.daltetra.dip.server.notifications.backend;

public class UnifiedMonitoringEndpointInfrastructureDisabledEvent extends BackendEvent {

    public static final String NAME = "unified-monitoring-endpoint-infrastructure-disabled";
    public final String infrastructureId;

    public UnifiedMonitoringEndpointInfrastructureDisabledEvent(String infrastructureId) {
        this.infrastructureId = infrastructureId;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
