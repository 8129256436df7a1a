/*
 * Marks events tied to a single user login; by default such events are not discardable for other
 * users.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.DSSEvent;

public interface UserEvent extends DSSEvent {
    String getUserLogin();

    default boolean isDiscardableForOtherUsers(){
        return false;
    }
}
