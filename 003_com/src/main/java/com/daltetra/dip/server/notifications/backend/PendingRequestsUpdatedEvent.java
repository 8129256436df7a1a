/*
 * Marks an update of pending requests tied to one user login. getUserLogin returns that login, and
 * the event carries nothing else.
 */
package com.daltetra.dip.server.notifications.backend;

public class PendingRequestsUpdatedEvent extends BackendEvent implements UserEvent {
    public static final String NAME = "update-pending-requests";

    private String user;

    public PendingRequestsUpdatedEvent(String user) {
        this.user = user;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getUserLogin() {
        return user;
    }


}
