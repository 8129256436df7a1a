package com.daltetra.dip.resourceusage;

import com.daltetra.dip.server.notifications.backend.BackendEvent;

/**
 * Sent by the job and kernel processes to the backend, which records the usage.
 */
public class ComputeResourceUsageUpdateEvent extends BackendEvent {
    public static final String NAME = "compute-resource-usage-update";

    public final ComputeResourceUsage cru;

    public ComputeResourceUsageUpdateEvent(ComputeResourceUsage cru) {
        this.cru = cru;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
