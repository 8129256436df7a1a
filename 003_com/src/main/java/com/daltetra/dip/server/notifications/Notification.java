/*
 * Pairs an event with a type string taken from the event's name; the constructor is private, so
 * of() is the only way to build one.
 */
package com.daltetra.dip.server.notifications;

public class Notification {
    public final String type;
    public final DSSEvent event;
    
    private Notification(String messageType, DSSEvent event) {
        this.type = messageType;
        this.event = event;
    }
    
    public static Notification of(DSSEvent event) {
        return new Notification(event.getName(), event);
    }
}
