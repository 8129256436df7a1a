/*
 * Event for a change to workspace membership, recording the workspace key, two user identifiers, a
 * group and which of three actions took place.
 */
package com.daltetra.dip.server.notifications.backend;

public class WorkspaceMembershipChangedEvent extends BackendEvent implements UserEvent, WorkspaceEvent {

    public final static String NAME = "workspace-membership-changed";

    public enum ActionType {
        ADDED,
        REMOVED,
        PERMISSION_CHANGED,
    }


    public final String workspaceKey;
    public final String login;
    public final String user;
    public final String group;
    public final ActionType action;

    public WorkspaceMembershipChangedEvent(String workspaceKey, String login, String user, String group, ActionType action) {
        this.workspaceKey = workspaceKey;
        this.login = login;
        this.user = user;
        this.group = group;
        this.action = action;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getWorkspaceKey() {
        return workspaceKey;
    }

    /**
     * Answers with login rather than user, so the UserEvent view sees only the login field; user
     * and group are reachable only through the public fields.
     */
    @Override
    public String getUserLogin() {
        return login;
    }

}
