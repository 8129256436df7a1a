/*
 * Contract for events that expose a message text through getMessage.
 */
package com.daltetra.dip.server.notifications.backend;

public interface MentionEnabledEvent {
    String getMessage();
}
