package com.daltetra.dip.server.notifications.backend;

/**
 * Base for events tied to both a workspace and a user: subclasses pass their event name, user
 * login and workspace key to the constructor, and the getters return them unchanged.
 */
public abstract class AbstractWorkspaceUserEvent extends BackendEvent implements WorkspaceEvent, UserEvent {

    private final String name;
    private final String user;
    private final String workspaceKey;

    protected AbstractWorkspaceUserEvent(String name, String user, String workspaceKey) {
        this.name = name;
        this.user = user;
        this.workspaceKey = workspaceKey;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public String getUserLogin() {
        return user;
    }

    @Override
    public String getWorkspaceKey() {
        return workspaceKey;
    }
}
