/*
 * Contract for publishing DSSEvent objects to listeners registered under a string event id;
 * implementers also receive Spring's ContextRefreshedEvent callback.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.DSSEventListener;

import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

public interface IPubSubService extends ApplicationListener<ContextRefreshedEvent> {
    <T extends DSSEvent> boolean subscribe(String eventId, DSSEventListener<T> listener);
    boolean unsubscribe(String eventId, DSSEventListener<? extends DSSEvent> listener);
    void publish(DSSEvent event);
}
