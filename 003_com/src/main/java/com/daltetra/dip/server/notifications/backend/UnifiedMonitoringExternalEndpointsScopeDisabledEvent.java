/*
 * Signals that monitoring of a named external endpoints scope was switched off. Code that refers
 * to this event should use the NAME constant rather than retyping its tag string.
 */
package com.daltetra.dip.server.notifications.backend;

public class UnifiedMonitoringExternalEndpointsScopeDisabledEvent extends BackendEvent {

    public static final String NAME = "unified-monitoring-external-endpoint-scope-disabled";
    public final String externalEndpointsScopeName;

    public UnifiedMonitoringExternalEndpointsScopeDisabledEvent(String externalEndpointsScopeName) {
        this.externalEndpointsScopeName = externalEndpointsScopeName;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
