/*
 * Describes a commit as a backend event tied to a project and an author. It exposes the commit
 * message for mention handling and renders a one-line summary. projectName is just the project
 * key, so both project arguments passed to markup are the same value. A null project key switches
 * the summary to a config form.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.MarkupFormatter;
import com.daltetra.dip.transactions.git.GitModel;

public class CommitEvent extends BackendEvent implements ProjectEvent, UserEvent, EventWithHumanReadableString, MentionEnabledEvent {

    public static final String NAME = "commit";

    @Override
    public String getMessage() {
        return message;
    }

    private final String message;
    private final String projectKey;
    private final String projectName;

    private GitModel.GitAuthor user;
    private String revision;

    public CommitEvent(String message, String projectKey, GitModel.GitAuthor user, String revision) {
        this.message = message;
        this.projectKey = projectKey;
        // No separate project name is taken, so the key is reused as the display name.
        this.projectName = projectKey;
        this.user = user;
        this.revision = revision;
    }

    @Override
    public String getUserLogin() {
        // Reads user.name, so an event built with a null author throws here.
        return user.name;
    }

    public String getName() { return NAME; }

    @Override
    public String toHumanReadableString(MarkupFormatter markup) {
        // Keeps the first 7 characters, for example "abcdef0123" becomes "abcdef0". A revision
        // shorter than 7 characters throws StringIndexOutOfBoundsException.
        String shortHash = revision.substring(0, 7);
        String markupTypeMsg;
        // A non-null key gives "project <link>." and a null key gives "config:".
        if (projectKey != null)
            markupTypeMsg = markup.text("project ") + markup.project(projectKey, projectName) + markup.text(".");
        else
            markupTypeMsg = markup.text("config:");
        // Produces a line such as "<user> committed project <link>. [abcdef0] <message>".
        return String.format("%s committed %s [%s] %s", markup.user(user.name, null), markupTypeMsg, markup.text(shortHash), markup.text(message));
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }
}
