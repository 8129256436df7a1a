/*
 * Event for a workspace whose details changed, built the same way as WorkspaceCreatedEvent: a key
 * and display name through WorkspaceGlobalEvent plus a user login, differing only in its name.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.utils.JSON;

public class WorkspaceUpdatedEvent extends WorkspaceGlobalEvent implements UserEvent {

    public final static String NAME = "workspace-updated";

    public final String user;

    public WorkspaceUpdatedEvent(String workspaceKey, String workspaceDisplayName, String user) {
        super(workspaceKey, workspaceDisplayName);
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

    @Override
    public String toString() {
        // Rendered with the JSON helper, as in the created and deleted events.
        return JSON.json(this);
    }

}
