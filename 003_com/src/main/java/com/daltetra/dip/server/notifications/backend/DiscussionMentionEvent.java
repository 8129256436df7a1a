/*
 * Describes one user mentioning another in a discussion attached to a taggable object. It carries
 * the project, workspace, object and discussion identifiers along with a shortened message. Its
 * getters expose these values through the user, project, workspace and taggable-object interfaces.
 * toHumanReadableString turns them into one sentence through a MarkupFormatter, and prefers
 * display names held in the details object over raw identifiers.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.MarkupFormatter;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.timelines.EnrichmentService;
import com.google.gson.JsonObject;

public class DiscussionMentionEvent extends BackendEvent implements UserEvent, ProjectEvent, WorkspaceEvent, EnrichmentService.Enrichable, EventWithHumanReadableString, TaggableObjectEvent {
    public static final String NAME = "discussion-mention";
    public final String message;
    public final String author;
    public final String projectKey;
    public final String workspaceKey;
    public final ITaggingService.TaggableType objectType;
    public final String objectId;
    public final String discussionId;
    public final String mentionedUser;
    /**
     * Extra JSON read by toHumanReadableString for "authorDisplayName" and "objectDisplayName"
     * when those keys are present. The constructor stores the given instance as is.
     */
    public final JsonObject details;

    public DiscussionMentionEvent(String message, String author, ITaggingService.TaggableType objectType,
                                  String projectKey, String workspaceKey, String objectId, String discussionId, String mentionedUser) {
        // Starts with an empty details object, so until keys are added the readable text falls
        // back to the raw author login and object id.
        this(message, author, objectType, projectKey, workspaceKey, objectId, discussionId, mentionedUser, new JsonObject());
    }

    public DiscussionMentionEvent(String message, String author, ITaggingService.TaggableType objectType, String projectKey, String workspaceKey,
                                  String objectId, String discussionId, String mentionedUser, JsonObject details) {
        // Messages under 200 characters are kept unchanged; any other message keeps its first 200
        // characters plus "...". A 250-character message becomes 203 characters, and a message of
        // exactly 200 characters also gains the suffix. A null message throws
        // NullPointerException.
        this.message = message.length() < 200 ? message : message.substring(0, 200) + "...";
        this.author = author;
        this.projectKey = projectKey;
        this.workspaceKey = workspaceKey;
        this.objectType = objectType;
        this.objectId = objectId;
        this.discussionId = discussionId;
        this.mentionedUser = mentionedUser;
        this.details = details;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getUserLogin() {
        // Reports the mentioned user, not the author, as this event's user login.
        return mentionedUser;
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
    public TaggableObjectsService.TaggableObjectRef getTaggableObjectRef() {
        // Builds a new reference on each call from project, type, id and workspace, in that order.
        return new TaggableObjectsService.TaggableObjectRef(projectKey, objectType, objectId, workspaceKey);
    }

    @Override
    public String toHumanReadableString(MarkupFormatter markup) {
        // Each label falls back to the raw login or id when its details key is absent.
        String authorDisplayName = details.has("authorDisplayName") ? details.get("authorDisplayName").getAsString() : author;
        String typeLabel = objectType.toHumanReadableString();
        String objectLabel = details.has("objectDisplayName") ? details.get("objectDisplayName").getAsString() : objectId;
        // With author "u1" and empty details, the sentence reads: user link for u1, " mentioned
        // you in a discussion on ", the type label, an object link that also carries discussionId,
        // ": " and the message.
        return String.format("%s mentioned you in a discussion on %s %s: %s",
                markup.user(author, authorDisplayName),
                markup.text(typeLabel),
                markup.dssOrWorkspaceObject(objectType, projectKey, objectId, workspaceKey, objectLabel, discussionId),
                markup.text(message)
        );
    }
}
