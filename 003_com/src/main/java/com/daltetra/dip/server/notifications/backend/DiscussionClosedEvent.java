/*
 * Event for a discussion on a tagged object being resolved or reopened, carrying project,
 * workspace, object, discussion, topic and acting user. The closed flag is stored only in details,
 * which toHumanReadableString later reads together with optional display names and a not-found
 * marker to build a one-line message through MarkupFormatter. getTaggableObjectRef packs the
 * object's coordinates into a reference.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.MarkupFormatter;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.timelines.EnrichmentService;
import com.google.gson.JsonObject;

public class DiscussionClosedEvent extends BackendEvent implements UserEvent, ProjectEvent, WorkspaceEvent, EnrichmentService.Enrichable,
        EventWithHumanReadableString, TaggableObjectEvent {

    public static final String NAME = "discussion-close";

    public final String projectKey;
    public final String workspaceKey;
    public final ITaggingService.TaggableType objectType;
    public final String objectId;
    public final String discussionId;
    public final String topic;
    public final String user;
    public JsonObject details;

    public DiscussionClosedEvent(String projectKey, String workspaceKey, ITaggingService.TaggableType objectType, String objectId, String discussionId,
            String topic, String user, boolean closed) {
        this.projectKey = projectKey;
        this.workspaceKey = workspaceKey;
        this.objectType = objectType;
        this.objectId = objectId;
        this.discussionId = discussionId;
        this.topic = topic;
        this.user = user;
        this.details = new JsonObject();
        this.details.addProperty("closed", closed);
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
        // Labels fall back to the raw login and object id when details holds no display names.
        String userLabel = details.has("userDisplayName") ? details.get("userDisplayName").getAsString() : user;
        String objectLabel = details.has("objectDisplayName") ? details.get("objectDisplayName").getAsString() : objectId;
        // Requires a non-null objectType; an enum name such as A_B renders as "a b".
        String objectTypeLabel = objectType.toString().toLowerCase().replace("_", " ");
        // Reopened only when details holds "closed" set to false; a true value or a missing key
        // both give resolved.
        String action = details.has("closed") && !details.get("closed").getAsBoolean() ? "reopened" : "resolved";

        String markupObjectLink;
        // Any itemNotFound entry, whatever its value, renders the object as plain text instead of
        // a link; the link built otherwise also carries the discussion id.
        if (details.has("itemNotFound")) {
            markupObjectLink = markup.text(objectLabel);
        } else {
            markupObjectLink = markup.dssOrWorkspaceObject(objectType, projectKey, objectId, workspaceKey, objectLabel, discussionId);
        }

        // E.g. user u1 with no display names resolving a discussion on object o1 gives the u1 user
        // markup, "resolved", "a discussion on", the type label, the o1 link, " - " and the topic.
        return String.format("%s %s a discussion on %s %s - %s", markup.user(user, userLabel), markup.text(action),
                markup.text(objectTypeLabel), markupObjectLink, markup.text(topic));
    }
}
