/*
 * Records an action on a link within a workspace, along with the acting user. It carries the
 * link's id, name, URL and description as they were when the event was built.
 */
package com.daltetra.dip.server.notifications.backend;

public class WorkspaceLinkChangedEvent extends BackendEvent implements WorkspaceEvent, UserEvent {

    public static final String NAME = "workspace-link-changed";
    public final String workspaceKey, linkId, linkName, linkUrl, linkDescription;
    /**
     * Reuses the ADDED, REMOVED and DELETED categories defined on WorkspaceObjectChangedEvent
     * rather than declaring its own enum.
     */
    public final WorkspaceObjectChangedEvent.ActionCategory action;
    public final String user;
    public final boolean ignoreInTimeline;

    /**
     * The five string parameters are positional, so swapping linkName and linkUrl at a call site
     * still compiles.
     */
    public WorkspaceLinkChangedEvent(String workspaceKey, String linkId, String linkName, String linkUrl, String linkDescription, WorkspaceObjectChangedEvent.ActionCategory action, String user, boolean ignoreInTimeline) {
        this.workspaceKey = workspaceKey;
        this.linkId = linkId;
        this.linkName = linkName;
        this.linkUrl = linkUrl;
        this.linkDescription =  linkDescription;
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
