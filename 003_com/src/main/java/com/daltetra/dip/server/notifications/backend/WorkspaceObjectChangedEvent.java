/*
 * Records that a project object was added to, removed from, or deleted within a workspace. It
 * identifies the object by project key, taggable type and id, plus the name it had at that moment.
 * It also owns the ActionCategory enum that the data story and link events reuse, and it renders
 * itself as JSON for toString.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.utils.JSON;

public class WorkspaceObjectChangedEvent extends BackendEvent implements WorkspaceEvent, UserEvent {

    public static final String NAME = "workspace-item-changed";

    public final String workspaceKey;

    public final String objectProjectKey;
    public final ITaggingService.TaggableType objectType;
    public final String objectId;

    public final ActionCategory action;
    public final String user;

    /** object name at the time tracked activity took place */
    private final String customName;

    public enum ActionCategory {
        ADDED,    // someone added the object to the workspace
        REMOVED,  // someone removed the object from the workspace
        DELETED   // someone deleted the object
    }

    public final boolean ignoreInTimeline;

    /**
     * Parameter order differs from field order: customName comes before action and user here, so
     * callers must follow this signature.
     */
    public WorkspaceObjectChangedEvent(String workspaceKey, String objectProjectKey, ITaggingService.TaggableType objectType, String objectId, String customName, ActionCategory action, String user, boolean ignoreInTimeline) {
        this.workspaceKey = workspaceKey;
        this.objectProjectKey = objectProjectKey;
        this.objectType = objectType;
        this.objectId = objectId;
        this.action = action;
        this.user = user;
        this.customName = customName;
        this.ignoreInTimeline = ignoreInTimeline;
    }

    public String getWorkspaceKey() {
        return workspaceKey;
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
        // The text comes from the project's JSON helper rather than a hand-built string.
        return JSON.json(this);
    }

    public String getCustomName() {
        return customName;
    }
}
