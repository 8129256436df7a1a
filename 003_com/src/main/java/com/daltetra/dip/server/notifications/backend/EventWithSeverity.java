package com.daltetra.dip.server.notifications.backend;

public interface EventWithSeverity {
    /**
     * Declaration order does not rank severity, so don't compare ordinals.
     */
    public enum EventSeverity {
        WARNING,
        OK,
        NEUTRAL,
        ERROR;
    }
    
    public EventSeverity getSeverity();
}
