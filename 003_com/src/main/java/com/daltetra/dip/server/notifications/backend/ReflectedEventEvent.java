package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.reports.IReflectedEventsService;

/**
 * Carries a reflected event through pub/sub to the ReflectedEventsService, which queues its
 * payload.
 */
public class ReflectedEventEvent extends BackendEvent {
    public static final String NAME = "reflected-event";

    public final IReflectedEventsService.ReflectedEvent payload;

    public ReflectedEventEvent(IReflectedEventsService.ReflectedEvent payload) {
        this.payload = payload;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
