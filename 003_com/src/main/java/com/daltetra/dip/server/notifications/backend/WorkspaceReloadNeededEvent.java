/*
 * Tells a user that a workspace needs reloading. The constructor takes workspaceKey first, yet
 * passes user first to the superclass.
 */
package com.daltetra.dip.server.notifications.backend;

public class WorkspaceReloadNeededEvent extends AbstractWorkspaceUserEvent {

    public static final String NAME = "workspace-reload-needed";

    public WorkspaceReloadNeededEvent(String workspaceKey, String user) {
        super(NAME, user, workspaceKey);
    }
}
