/*
 * Event marking that discussions were imported for a tagged object in a project or workspace. It
 * carries only the object's coordinates: there is no acting user and no details, so getUserLogin
 * and getDetails both return null and consumers must handle that. getTaggableObjectRef builds a
 * reference from the same four fields.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.timelines.EnrichmentService;
import com.google.gson.JsonObject;

public class DiscussionImportEvent extends BackendEvent implements ProjectEvent, WorkspaceEvent, EnrichmentService.Enrichable, TaggableObjectEvent {

    public static final String NAME = "discussion-import";

    public final String projectKey;
    public final String workspaceKey;
    public final ITaggingService.TaggableType objectType;
    public final String objectId;

    public DiscussionImportEvent(String projectKey, String workspaceKey, ITaggingService.TaggableType objectType, String objectId) {
        this.projectKey = projectKey;
        this.workspaceKey = workspaceKey;
        this.objectType = objectType;
        this.objectId = objectId;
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
        // Returns null rather than an empty object, unlike the discussion events that build
        // details in their constructors.
        return null;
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
        return null;
    }

    @Override
    public TaggableObjectsService.TaggableObjectRef getTaggableObjectRef() {
        return new TaggableObjectsService.TaggableObjectRef(projectKey, objectType, objectId, workspaceKey);
    }
}
