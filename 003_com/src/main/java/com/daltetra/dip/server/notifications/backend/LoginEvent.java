/*
 * Records that a user logged in, with the login and an optional display name. Instances come from
 * the withUsername factory, because the constructor is package-private. Equality, hashing and
 * toString all cover both fields, and the readable text is the formatted user followed by "just
 * logged-in".
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.MarkupFormatter;

import java.util.Objects;

public class LoginEvent extends BackendEvent implements UserEvent, EventWithHumanReadableString {
    public static final String NAME = "login";

    public final String user;

    public final String userDisplayName;

    /**
     * Package-private, so code outside this package must go through withUsername.
     */
    LoginEvent(String user, String userDisplayName) {
        this.user = user;
        this.userDisplayName = userDisplayName;
    }

    public static LoginEvent withUsername(String username, String displayName) {
        return new LoginEvent(username, displayName);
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
        return markup.user(user, userDisplayName) + " just logged-in";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LoginEvent that = (LoginEvent) o;
        // user is read directly with equals, so equality assumes a non-null login; the display
        // name is compared null-safely.
        return user.equals(that.user) &&
                Objects.equals(userDisplayName, that.userDisplayName);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal events get equal hashes.
        return Objects.hash(user, userDisplayName);
    }

    @Override
    public String toString() {
        return "LoginEvent{" +
                "user='" + user + '\'' +
                ", userDisplayName='" + userDisplayName + '\'' +
                '}';
    }
}
