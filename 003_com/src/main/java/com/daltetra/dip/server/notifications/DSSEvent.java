/*
 * Defines a type for events whose only shown member returns a name string.
 */
package com.daltetra.dip.server.notifications;

public interface DSSEvent {
    /**
     * Implementers decide the returned value, since no default exists.
     */
    String getName();
}
