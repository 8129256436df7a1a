/*
 * Event recording that a user acknowledged a discussion on a tagged object within a project or
 * workspace. Unlike most sibling events it implements the event interfaces directly instead of
 * extending BackendEvent. The acknowledgement time is kept only under the "time" key of the
 * details object.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.timelines.EnrichmentService;
import com.google.gson.JsonObject;

public class DiscussionAckEvent implements UserEvent, ProjectEvent, WorkspaceEvent, EnrichmentService.Enrichable {

    public static final String NAME = "discussion-ack";

    public final String projectKey;
    public final String workspaceKey;
    public final ITaggingService.TaggableType objectType;
    public final String objectId;
    public final String discussionId;
    public final String user;
    /**
     * Public and mutable: it starts with just the time property, and getDetails returns this
     * reference as is, including null if it is reassigned.
     */
    public JsonObject details;

    public DiscussionAckEvent(String projectKey, String workspaceKey, ITaggingService.TaggableType objectType, String objectId, String discussionId,
            long time, String user) {
        this.projectKey = projectKey;
        this.workspaceKey = workspaceKey;
        this.objectType = objectType;
        this.objectId = objectId;
        this.discussionId = discussionId;
        this.user = user;

        this.details = new JsonObject();
        this.details.addProperty("time", time);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return objectType;
    }

    @Override
    public String getObjectId() {
        return objectId;
    }

    @Override
    public JsonObject getDetails() {
        return this.details;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getWorkspaceKey() {
        return workspaceKey;
    }

    @Override
    public String getUserLogin() {
        return user;
    }

}
