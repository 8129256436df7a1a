package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.DSSEvent;

import java.util.Collection;

/** Event which is to be sent to many users */
public interface UsersEvent extends DSSEvent {
    /**
     * One login per recipient, unlike UserEvent's single getUserLogin().
     */
    Collection<String> getUsersLogin();
}
