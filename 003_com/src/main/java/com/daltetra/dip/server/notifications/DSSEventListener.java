package com.daltetra.dip.server.notifications;

/**
 * Receives the events published under the name it was subscribed to.
 */
@FunctionalInterface
public interface DSSEventListener<T extends DSSEvent> {
    void on(T event) throws Exception;
}
