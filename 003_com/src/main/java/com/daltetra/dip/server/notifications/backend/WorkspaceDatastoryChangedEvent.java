/*
 * Records an add, remove or delete action on a data story within one workspace. It ties the action
 * to the acting user, so it serves as both a workspace event and a user event.
 */
package com.daltetra.dip.server.notifications.backend;

public class WorkspaceDatastoryChangedEvent extends BackendEvent implements WorkspaceEvent, UserEvent {

    public static final String NAME = "workspace-story-changed";
    public final String workspaceKey, title, id;
    public final WorkspaceObjectChangedEvent.ActionCategory action;
    public final String user;
    /**
     * Carried as given from the constructor; this class does nothing with it and leaves receivers
     * to decide.
     */
    public final boolean ignoreInTimeline;

    public WorkspaceDatastoryChangedEvent(String workspaceKey, String title, String id, WorkspaceObjectChangedEvent.ActionCategory action, String user, boolean ignoreInTimeline) {
        this.workspaceKey = workspaceKey;
        this.title = title;
        this.id = id;
        this.action = action;
        this.user = user;
        this.ignoreInTimeline = ignoreInTimeline;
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
    public String getWorkspaceKey() {
        return workspaceKey;
    }
}
