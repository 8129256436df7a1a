/*
 * Signals that monitoring of a named external endpoints scope was switched on. It is the
 * counterpart of the disabled event and carries only the scope name.
 */
package com.daltetra.dip.server.notifications.backend;

public class UnifiedMonitoringExternalEndpointsScopeEnabledEvent extends BackendEvent {

    public static final String NAME = "unified-monitoring-external-endpoints-scope-enabled";
    public final String externalEndpointsScopeName;

    public UnifiedMonitoringExternalEndpointsScopeEnabledEvent(String externalEndpointsScopeName) {
        this.externalEndpointsScopeName = externalEndpointsScopeName;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
