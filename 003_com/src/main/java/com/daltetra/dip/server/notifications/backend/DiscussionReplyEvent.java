/*
 * Records a post in a discussion on a taggable object: who posted, the topic, a shortened text,
 * and flags for creation and for a new reply. These values are exposed through the user, project,
 * workspace and taggable-object getters, and getMessage supplies the text through the mention
 * interface. toHumanReadableString renders one sentence with a MarkupFormatter. It uses display
 * names and an item-not-found marker from the mutable details object when they are present.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.MarkupFormatter;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.timelines.EnrichmentService;
import com.google.gson.JsonObject;

import java.util.Set;

public class DiscussionReplyEvent extends BackendEvent implements UserEvent, ProjectEvent, WorkspaceEvent, EnrichmentService.Enrichable, MentionEnabledEvent, EventWithHumanReadableString, TaggableObjectEvent {
    public static final String NAME = "discussion-reply";
    public final String projectKey;
    public final String workspaceKey;
    public final ITaggingService.TaggableType objectType;
    public final String objectId;
    public final String discussionId;
    public final String topic;
    public final String text;
    public final boolean creation;
    public final boolean newReply;
    public final String user;
    /**
     * Not final, so the whole object can be replaced after construction; the constructor starts it
     * empty.
     */
    public JsonObject details;
    /**
     * The constructor does not set this field, so it stays null until something assigns it.
     */
    public Set<String> mentionedUsers;

    public DiscussionReplyEvent(String projectKey, String workspaceKey, ITaggingService.TaggableType objectType,
                                String objectId, String discussionId, String user, String topic,
                                String text, boolean creation, boolean newReply) {
        this.projectKey = projectKey;
        this.workspaceKey = workspaceKey;
        this.objectType = objectType;
        this.objectId = objectId;
        this.discussionId = discussionId;
        this.user = user;
        this.topic = topic;
        // Text under 200 characters is kept; otherwise the first 200 characters plus "..." are
        // kept, so a 200-character text also gets the suffix. A null text throws
        // NullPointerException.
        this.text = text.length() < 200 ? text : text.substring(0, 200) + "...";
        this.creation = creation;
        this.newReply = newReply;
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
        // The poster's login, which is the same value rendered as the author in the readable text.
        return user;
    }

    @Override
    public String getMessage() {
        // Returns the already shortened text, which is at most 203 characters long.
        return text;
    }

    @Override
    public String toHumanReadableString(MarkupFormatter markup) {
        String userLabel = details.has("userDisplayName") ? details.get("userDisplayName").getAsString() : user;
        String objectLabel = details.has("objectDisplayName") ? details.get("objectDisplayName").getAsString() : objectId;
        // Derived from the enum's toString(), lower-cased with underscores turned into spaces, so
        // a toString() of "A_B" gives "a b".
        String objectTypeLabel = objectType.toString().toLowerCase().replace("_", " ");
        // Only the presence of "itemNotFound" matters, not its value. When the key is present, the
        // object label is shown as plain text instead of a link carrying discussionId.
        String markupObjectLink = details.has("itemNotFound") ? markup.text(objectLabel) :
                markup.dssOrWorkspaceObject(objectType, projectKey, objectId, workspaceKey, objectLabel, discussionId);
        // Builds the sentence in this order: user, " posted on ", type label, object, " - ",
        // topic, ": ", text.
        return String.format(
                "%s posted on %s %s - %s: %s",
                markup.user(user, userLabel),
                markup.text(objectTypeLabel),
                markupObjectLink,
                markup.text(topic),
                markup.text(text)
                );
    }

    @Override
    public TaggableObjectsService.TaggableObjectRef getTaggableObjectRef() {
        return new TaggableObjectsService.TaggableObjectRef(projectKey, objectType, objectId, workspaceKey);
    }

}
