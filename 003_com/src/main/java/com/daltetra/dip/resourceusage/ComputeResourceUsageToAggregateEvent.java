package com.daltetra.dip.resourceusage;

import com.daltetra.dip.server.notifications.backend.BackendEvent;

/**
 * A completed usage, sent to the service that adds it up in the usage totals.
 */
public class ComputeResourceUsageToAggregateEvent extends BackendEvent {
    public static final String NAME = "compute-resource-usage-to-aggregate";

    public final ComputeResourceUsage cru;

    public ComputeResourceUsageToAggregateEvent(ComputeResourceUsage cru) {
        this.cru = cru;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
