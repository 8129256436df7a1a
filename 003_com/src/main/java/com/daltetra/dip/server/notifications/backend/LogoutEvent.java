/*
 * Records that a user logged out, with the login and an optional display name, built through the
 * withUsername factory. Equality and hashing cover both fields, and the readable text is the
 * formatted user followed by "just logged-out".
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.MarkupFormatter;

import java.util.Objects;

public class LogoutEvent extends BackendEvent implements UserEvent, EventWithHumanReadableString {
    public static final String NAME = "logout";

    public final String user;

    public final String userDisplayName;

    /**
     * Package-private; code outside this package must use withUsername.
     */
    LogoutEvent(String user, String userDisplayName) {
        this.user = user;
        this.userDisplayName = userDisplayName;
    }

    public static LogoutEvent withUsername(String username, String displayName) {
        return new LogoutEvent(username, displayName);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getUserLogin() {
        return user;
    }

    @Override
    public String toHumanReadableString(MarkupFormatter markup) {
        return String.format("%s just logged-out", markup.user(user, userDisplayName));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogoutEvent that = (LogoutEvent) o;
        // Both fields are compared null-safely, so two events with a null user and the same
        // display name are equal.
        return Objects.equals(user, that.user) && Objects.equals(userDisplayName, that.userDisplayName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(user, userDisplayName);
    }
}
