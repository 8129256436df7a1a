/*
 * Records that a user starred or watched a taggable object in a project or workspace. The values
 * are exposed through the user, project, workspace and taggable-object getters.
 * toHumanReadableString joins the user, a verb and an object link, and takes display names from
 * the details object when it holds them. The name this event reports is "interest-added".
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.MarkupFormatter;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.timelines.EnrichmentService;
import com.google.gson.JsonObject;

public class InterestChangedEvent extends BackendEvent implements UserEvent, ProjectEvent, EnrichmentService.Enrichable, EventWithHumanReadableString, TaggableObjectEvent, WorkspaceEvent {

    public static final String NAME = "interest-added";

    public final String user;
    public final ITaggingService.TaggableType objectType;
    public final String projectKey;
    public final String objectId;
    public final String workspaceKey;
    /**
     * Both flags are stored, but the readable text consults only star.
     */
    public final boolean watch;
    public final boolean star;
    /**
     * The reference is final, but the object starts empty and can gain keys through getDetails,
     * such as "userDisplayName" and "objectDisplayName".
     */
    public final JsonObject details;

    public InterestChangedEvent(String user, ITaggingService.TaggableType objectType, String projectKey, String objectId, String workspaceKey,
                                boolean watch, boolean star) {
        this.user = user;
        this.objectType = objectType;
        this.projectKey = projectKey;
        this.objectId = objectId;
        this.workspaceKey = workspaceKey;
        this.watch = watch;
        this.star = star;
        this.details = new JsonObject();
    }

    @Override
    public String getName() {
        return NAME;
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
    public ITaggingService.TaggableType getTaggableType() {
        return objectType;
    }

    @Override
    public String getObjectId() {
        return objectId;
    }

    @Override
    public String getWorkspaceKey() {
        return workspaceKey;
    }

    @Override
    public JsonObject getDetails() {
        return details;
    }

    @Override
    public TaggableObjectsService.TaggableObjectRef getTaggableObjectRef() {
        return new TaggableObjectsService.TaggableObjectRef(projectKey, objectType, objectId, workspaceKey);
    }

    @Override
    public String toHumanReadableString(MarkupFormatter markup) {
        // If star is true the verb is " starred "; otherwise it is " is watching ", whatever watch
        // holds. The surrounding spaces are part of the strings because the pieces are joined with
        // +.
        String action = star ? " starred " : " is watching ";
        String userDisplayName = details.has("userDisplayName") ? details.get("userDisplayName").getAsString() : user;
        String objectDisplayName = details.has("objectDisplayName") ? details.get("objectDisplayName").getAsString() : objectId;
        // This link is built without a discussion id. With empty details, user "u1" starring
        // object "o1" reads: user link for u1, " starred ", object link labelled o1.
        return markup.user(user, userDisplayName) + action + markup.dssOrWorkspaceObject(objectType, projectKey, objectId, workspaceKey, objectDisplayName);
    }
}
