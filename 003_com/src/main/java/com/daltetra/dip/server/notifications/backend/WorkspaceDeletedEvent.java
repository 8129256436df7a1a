/*
 * Event for a removed workspace that holds only its key, unlike the created and updated events,
 * which extend WorkspaceGlobalEvent and also carry a display name and a user.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.utils.JSON;

public class WorkspaceDeletedEvent extends BackendEvent implements WorkspaceEvent {

    public final static String NAME = "workspace-deleted";

    public final String workspaceKey;

    public WorkspaceDeletedEvent(String workspaceKey) {
        this.workspaceKey = workspaceKey;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getWorkspaceKey() {
        return workspaceKey;
    }

    @Override
    public String toString() {
        return JSON.json(this);
    }

}
