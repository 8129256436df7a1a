/*
 * Signals a change to a discussion on a taggable object, naming the object, its project and
 * workspace, the discussion and the acting user. It only exposes these values through the user,
 * project, workspace and taggable-object getters, plus a mutable details object for extra JSON.
 * Unlike the reply and mention events, it has no readable-text rendering.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.timelines.EnrichmentService;
import com.google.gson.JsonObject;

public class DiscussionUpdateEvent extends BackendEvent implements UserEvent, ProjectEvent, WorkspaceEvent, EnrichmentService.Enrichable, TaggableObjectEvent {
    public static final String NAME = "discussion-update";
    public final String projectKey;
    public final String workspaceKey;
    public final ITaggingService.TaggableType objectType;
    public final String objectId;
    public final String discussionId;
    public final String user;
    /**
     * Not final and starts empty; getDetails returns this same instance, so changes made through
     * that getter are visible here.
     */
    public JsonObject details;


    public DiscussionUpdateEvent(String projectKey, String workspaceKey, ITaggingService.TaggableType objectType, String objectId, String discussionId, String user) {
        this.projectKey = projectKey;
        this.workspaceKey = workspaceKey;
        this.objectType = objectType;
        this.objectId = objectId;
        this.discussionId = discussionId;
        this.user = user;
        this.details = new JsonObject();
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
        return details;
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

    @Override
    public TaggableObjectsService.TaggableObjectRef getTaggableObjectRef() {
        // Builds a new reference on each call from project, type, id and workspace, in that order.
        return new TaggableObjectsService.TaggableObjectRef(projectKey, objectType, objectId, workspaceKey);
    }

}
