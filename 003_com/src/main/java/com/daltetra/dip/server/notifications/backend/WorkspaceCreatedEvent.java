/*
 * Event for a newly created workspace, carrying its key and display name through
 * WorkspaceGlobalEvent, plus a user login.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.utils.JSON;

public class WorkspaceCreatedEvent extends WorkspaceGlobalEvent implements UserEvent {

    public final static String NAME = "workspace-created";

    public final String user;

    public WorkspaceCreatedEvent(String workspaceKey, String workspaceDisplayName, String user) {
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
        // Rendered with the JSON helper rather than the default Object form.
        return JSON.json(this);
    }

}
