/*
 * Event for a discussion on a tagged object being deleted, carrying project, workspace, object,
 * discussion id, topic and acting user. Details start empty and are read back by
 * toHumanReadableString for optional display names and a not-found marker. The rendered message
 * names the user, object type, object and topic, and getTaggableObjectRef exposes the object's
 * coordinates.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.MarkupFormatter;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.timelines.EnrichmentService;
import com.google.gson.JsonObject;

public class DiscussionDeletedEvent extends BackendEvent
        implements
            UserEvent,
            ProjectEvent,
            WorkspaceEvent,
            EnrichmentService.Enrichable,
            EventWithHumanReadableString,
            TaggableObjectEvent {

    public static final String NAME = "discussion-delete";

    public final String projectKey;
    public final String workspaceKey;
    public final ITaggingService.TaggableType objectType;
    public final String objectId;
    public final String discussionId;
    public final String topic;
    public final String user;
    public JsonObject details;

    public DiscussionDeletedEvent(String projectKey, String workspaceKey, ITaggingService.TaggableType objectType, String objectId, String discussionId,
            String topic, String user) {
        this.projectKey = projectKey;
        this.workspaceKey = workspaceKey;
        this.objectType = objectType;
        this.objectId = objectId;
        this.discussionId = discussionId;
        this.topic = topic;
        this.user = user;
        // Starts empty; unlike the closed event, no flag is stored here.
        details = new JsonObject();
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
        return new TaggableObjectsService.TaggableObjectRef(projectKey, objectType, objectId, workspaceKey);
    }

    @Override
    public String toHumanReadableString(MarkupFormatter markup) {
        // Falls back to the raw login and object id when no display names were added to details.
        String userLabel = details.has("userDisplayName") ? details.get("userDisplayName").getAsString() : user;
        String objectLabel = details.has("objectDisplayName") ? details.get("objectDisplayName").getAsString() : objectId;
        // Requires a non-null objectType; the enum name is lowercased with underscores turned into
        // spaces.
        String objectTypeLabel = objectType.toString().toLowerCase().replace("_", " ");

        String markupObjectLink;
        // Presence of itemNotFound, with any value, swaps the link for plain text; the link built
        // otherwise is given no discussion id.
        if (details.has("itemNotFound")) {
            markupObjectLink = markup.text(objectLabel);
        } else {
            markupObjectLink = markup.dssOrWorkspaceObject(objectType, projectKey, objectId, workspaceKey, objectLabel);
        }

        // E.g. user u1 with no display names deleting a discussion on object o1 gives the u1 user
        // markup, "has deleted a discussion on", the type label, the o1 link, " - " and the topic.
        return String.format("%s has deleted a discussion on %s %s - %s", markup.user(user, userLabel), markup.text(objectTypeLabel),
                markupObjectLink, markup.text(topic));
    }
}
