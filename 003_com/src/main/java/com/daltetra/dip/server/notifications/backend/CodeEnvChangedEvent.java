/*
 * Records that a user created, deleted or updated a code env, and renders that change as a
 * human-readable line through a MarkupFormatter.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.MarkupFormatter;

public class CodeEnvChangedEvent extends BackendEvent implements UserEvent, EventWithHumanReadableString {
    public static final String NAME = "code-env-changed";

    public enum ActionType {
        CREATED,
        DELETED,
        UPDATED
    }

    public final String envName;
    public final ActionType action;
    public final String user;

    public CodeEnvChangedEvent(String envName, ActionType action, String user) {
        this.envName = envName;
        this.action = action;
        this.user = user;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getUserLogin() {
        return this.user;
    }

    @Override
    public String toHumanReadableString(MarkupFormatter markup) {
        // For user u1, action UPDATED and env py39 this gives the user markup, then updated, then
        // code env py39; the user is passed with a null display name and the action is lowercased.
        return String.format("%s %s code env %s",
                markup.user(user, null),
                markup.text(action.toString().toLowerCase()),
                markup.text(envName)
        );
    }
}
