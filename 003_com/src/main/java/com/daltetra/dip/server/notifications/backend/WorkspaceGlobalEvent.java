/*
 * Shared base for workspace events that carry both a key and a display name; subclasses supply
 * getName and any user details, while getWorkspaceKey is answered here.
 */
package com.daltetra.dip.server.notifications.backend;

public abstract class WorkspaceGlobalEvent extends BackendEvent implements WorkspaceEvent {

    public final String workspaceKey;
    public final String workspaceDisplayName;

    public WorkspaceGlobalEvent(String workspaceKey, String workspaceDisplayName) {
        this.workspaceKey = workspaceKey;
        this.workspaceDisplayName = workspaceDisplayName;
    }

    @Override
    public String getWorkspaceKey() {
        return workspaceKey;
    }

}
