/*
 * A notification event that carries a variable lookup for an alert. getName always returns the
 * fixed name unified-monitoring-alert-event.
 */
package com.daltetra.dip.unifiedmonitoring.alerting;

import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.VariableLookup;

import org.jspecify.annotations.NonNull;

public class UnifiedMonitoringAlertEvent implements DSSEvent {

    public final @NonNull VariableLookup lookup;

    public UnifiedMonitoringAlertEvent(@NonNull VariableLookup lookup) {
        this.lookup = lookup;
    }

    @Override
    public String getName() {
        return "unified-monitoring-alert-event";
    }

}
