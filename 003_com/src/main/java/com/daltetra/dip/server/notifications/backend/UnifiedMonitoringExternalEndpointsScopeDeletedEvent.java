/*
 * Signals that an external endpoints scope was deleted. It carries only the scope's name, in the
 * same field the created event uses.
 */
package com.daltetra.dip.server.notifications.backend;

public class UnifiedMonitoringExternalEndpointsScopeDeletedEvent extends BackendEvent {

    public static final String NAME = "unified-monitoring-external-endpoints-scope-deleted";
    public final String externalEndpointsScopeName;

    public UnifiedMonitoringExternalEndpointsScopeDeletedEvent(String externalEndpointsScopeName) {
        this.externalEndpointsScopeName = externalEndpointsScopeName;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
