/*
 * Notification event for a user mentioned in a commit message, carrying the message, its author
 * and an optional project. The mentioned user, not the author, is reported as the event's user
 * login. The project is exposed as the tagged object, and toHumanReadableString renders a one-line
 * summary through a MarkupFormatter, preferring a display name stored in details over the author
 * login.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.MarkupFormatter;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.timelines.EnrichmentService;
import com.google.gson.JsonObject;

import org.apache.commons.lang.StringUtils;

public class CommitMentionEvent extends BackendEvent implements UserEvent, ProjectEvent, EnrichmentService.Enrichable, EventWithHumanReadableString {
    public static final String NAME = "commit-mention";
    public final String message;
    public final String author;
    public final String projectKey;
    public final ITaggingService.TaggableType objectType;
    public final String objectId;
    public final String mentionedUser;
    public JsonObject details;

    public CommitMentionEvent(String message, String author, String projectKey, String mentionedUser) {
        this.message = message;
        this.author = author;
        this.projectKey = projectKey;
        // A null, empty or whitespace-only project key leaves both objectType and objectId null,
        // so the event then points at no taggable object.
        this.objectType = StringUtils.isNotBlank(projectKey) ? ITaggingService.TaggableType.PROJECT : null;
        this.objectId = StringUtils.isNotBlank(projectKey) ? projectKey : null;
        this.mentionedUser = mentionedUser;
        this.details = new JsonObject();
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getUserLogin() {
        return mentionedUser;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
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
        return null;
    }

    @Override
    public JsonObject getDetails() {
        // details is public and mutable, so it may have been set to null from outside; an empty
        // object is recreated so callers always get a non-null one.
        if (this.details == null) {
            this.details = new JsonObject();
        }
        return this.details;
    }

    @Override
    public String toHumanReadableString(MarkupFormatter markup) {
        return getSummaryString(markup)
                + markup.text(": " + message);
    }

    public String getSummaryString(MarkupFormatter markup) {
        // Uses a display name stored in details when present and falls back to the author login.
        // This reads details through getDetails, which never returns null.
        String authorDisplayName = getDetails().has("authorDisplayName") ? getDetails().get("authorDisplayName").getAsString() : author;
        String ret = markup.user(author, authorDisplayName)
                + markup.text(" mentioned you in a commit message");

        // Only a null key skips the suffix, so an empty key still adds "(project: )". E.g. author
        // u1 with no stored display name and project P1 yields the user markup for u1, then "
        // mentioned you in a commit message", then "(project: P1)".
        if (projectKey != null) {
            ret += markup.text("(project: " + projectKey + ")");
        }
        return ret;
    }
}
