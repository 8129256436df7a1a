/*
 * Represents one workspace timeline entry: who did what, to which object, in which workspace, and
 * when, plus a free-form JSON details map. The constructors chain down to the full one, so every
 * item gets a timestamp and a non-null details object unless withDetails replaces it. The nested
 * action type ties each action to a change category and to a flag that the timeline service reads
 * when deciding whether to merge a new entry into the previous one. Items render either as JSON
 * through toString or as a markup sentence built from the action label, the user, the object type
 * and the object link.
 */
package com.daltetra.dip.timelines.workspace;

import com.daltetra.dip.server.notifications.MarkupFormatter;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.timelines.EnrichmentService;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

public class WorkspaceTimelineItem implements EnrichmentService.Enrichable{
    /**
     * Sentinel project key for workspace-level items: paired with the workspace key as object id,
     * it lets the workspace itself be stored and looked up like any other object.
     */
    public static final String WORKSPACES_FAKE_PROJECT_KEY = "$$$WORKSPACES$$$";
    public String user;

    /**
     * Each constant carries a change category that the is* predicates test, and a collapsable flag
     * read when consecutive entries are merged.
     */
    public enum WorkspaceActionType {
        WORKSPACE_CREATE(TaggableObjectChangedEvent.ActionCategory.CREATED, false),
        WORKSPACE_USER_ADD(TaggableObjectChangedEvent.ActionCategory.CREATED, false),
        WORKSPACE_USER_REMOVE(TaggableObjectChangedEvent.ActionCategory.DELETED, false),
        WORKSPACE_USER_INVITATION_ADD(TaggableObjectChangedEvent.ActionCategory.CREATED, false),
        WORKSPACE_USER_INVITATION_REMOVE(TaggableObjectChangedEvent.ActionCategory.DELETED, false),
        WORKSPACE_OBJECT_ADD(TaggableObjectChangedEvent.ActionCategory.CREATED, true),
        WORKSPACE_OBJECT_REMOVE(TaggableObjectChangedEvent.ActionCategory.DELETED, true),
        WORKSPACE_OBJECT_DELETE(TaggableObjectChangedEvent.ActionCategory.DELETED, true),
        WORKSPACE_UNKNOWN(TaggableObjectChangedEvent.ActionCategory.OTHER, true);

        public final TaggableObjectChangedEvent.ActionCategory category;
        /**
         * True only for the object add, remove and delete actions and for WORKSPACE_UNKNOWN; user
         * and invitation entries are never merged.
         */
        private final boolean collapsable;

        private WorkspaceActionType(TaggableObjectChangedEvent.ActionCategory cat, boolean collapsable) {
            this.category = cat;
            this.collapsable = collapsable;
        }

        public boolean isCreation() {
            return category == TaggableObjectChangedEvent.ActionCategory.CREATED;
        }

        public boolean isDeletion() {
            return category == TaggableObjectChangedEvent.ActionCategory.DELETED;
        }

        public boolean isEdition() {
            return category == TaggableObjectChangedEvent.ActionCategory.EDITED;
        }

        public boolean isRenaming() {
            return category == TaggableObjectChangedEvent.ActionCategory.RENAMED;
        }

        public boolean isCollapsable() {
            return collapsable;
        }
    }

    public WorkspaceActionType action;
    public String workspaceKey;
    public ITaggingService.TaggableType objectType;
    public String projectKey;
    public String objectId;
    public JsonObject details;
    public long time;

    /**
     * Leaves every field except details null or zero, so action and objectType must be set before
     * toHumanReadableString is called.
     */
    public WorkspaceTimelineItem()
    {
        this.details = new JsonObject();
    }

    public WorkspaceTimelineItem(String user, WorkspaceActionType action, String workspaceKey, ITaggingService.TaggableType type,
                                 String objectProjectKey, String objectId, long time)
    {
        this.user = user;
        this.action = action;
        this.workspaceKey = workspaceKey;
        this.objectType = type;
        this.projectKey = objectProjectKey;
        this.objectId = objectId;
        this.details = new JsonObject();
        this.time = time;
    }

    /**
     * Stamps the item with the current wall-clock time in milliseconds.
     */
    public WorkspaceTimelineItem(String user, WorkspaceActionType action, String workspaceKey, ITaggingService.TaggableType type,
                                 String objectProjectKey, String objectId)
    {
        this(user, action, workspaceKey, type, objectProjectKey, objectId, System.currentTimeMillis());
    }

    /**
     * Workspace-level event: the object is the workspace itself, with type WORKSPACE, the sentinel
     * project key and the workspace key reused as object id.
     */
    public WorkspaceTimelineItem(String user, WorkspaceActionType action, String workspaceKey)
    {
        this(user, action, workspaceKey, ITaggingService.TaggableType.WORKSPACE, WORKSPACES_FAKE_PROJECT_KEY, workspaceKey);
    }

    /**
     * Replaces the whole details object rather than merging into it, and returns this so it can be
     * chained after a constructor; toHumanReadableString calls details.has, so it needs a non-null
     * value.
     */
    public WorkspaceTimelineItem withDetails(JsonObject details) {
        this.details = details;
        return this;
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return objectType;
    }

    @Override
    public String getWorkspaceKey() {
        return workspaceKey;
    }

    @Override
    public String getObjectId() {
        return objectId;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getUserLogin() {
        return user;
    }

    @Override
    public JsonObject getDetails() {
        return details;
    }

    /**
     * Actions without a specific label, such as WORKSPACE_CREATE or the invitation actions, render
     * as "?".
     */
    private String getActionLabel() {
        switch (action) {
            case WORKSPACE_USER_ADD:
                return "joined workspace.";
            case WORKSPACE_USER_REMOVE:
                return "left workspace.";
            case WORKSPACE_OBJECT_ADD:
                return "published";
            case WORKSPACE_OBJECT_REMOVE:
                return "removed";
            case WORKSPACE_OBJECT_DELETE:
                return "deleted";
            default:
                return "?";
        }
    }

    public String toHumanReadableString(MarkupFormatter markup) {
        String actionLabel = getActionLabel();
        // With no display name in details, null is handed to markup.user together with the login.
        String userLabel = details.has("userDisplayName") ? details.get("userDisplayName").getAsString() : null;
        // Falls back to the raw object id when no display name was stored.
        String objectLabel = details.has("objectDisplayName") ? details.get("objectDisplayName").getAsString() : objectId;
        // Turns the enum name into words; for example WORKSPACE becomes "workspace" and an
        // underscore becomes a space.
        String objectTypeLabel = objectType.toString().toLowerCase().replace("_", " ");
        // When details has an "itemNotFound" key, the label is emitted as plain text instead of a
        // link to the object.
        String markupObject = details.has("itemNotFound") ? markup.text(objectLabel) : markup.dssOrWorkspaceObject(objectType, projectKey, objectId, workspaceKey, objectLabel);

        // Adds the old name plus " to " only for RENAMED actions whose details hold "oldName";
        // otherwise it is empty, so the format's final "%s%s" joins the object straight after the
        // type label.
        String oldNameRenamed = action.category == TaggableObjectChangedEvent.ActionCategory.RENAMED && details.has("oldName") ? details.get("oldName").getAsString() + " to " : "";
        return String.format("%s %s %s %s%s", markup.user(user, userLabel), markup.text(actionLabel), markup.text(objectTypeLabel), markup.text(oldNameRenamed), markupObject);
    }

    @Override
    public String toString() {
        // Serializes the whole item, including its details, through the JSON helper.
        return JSON.json(this);
    }
}
