/*
 * Records that a user's session has expired, keeping the login, the display name and the kind of
 * expiration defined by FileBasedSessionsDAO2. The constructor is package-private, so code outside
 * this package builds events through withUsernameAndKind. The display text names the user through
 * MarkupFormatter.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.dao.FileBasedSessionsDAO2;
import com.daltetra.dip.server.notifications.MarkupFormatter;

public class SessionExpirationEvent extends BackendEvent implements UserEvent, EventWithHumanReadableString {
    public static final String NAME = "session-expiration";

    public final String user;
    public final String userDisplayName;
    public final FileBasedSessionsDAO2.ExpirationType kindOfExpiration;

    SessionExpirationEvent(String user, String displayName, FileBasedSessionsDAO2.ExpirationType kindOfExpiration) {
        this.user = user;
        this.userDisplayName = displayName;
        this.kindOfExpiration = kindOfExpiration;
    }

    public static SessionExpirationEvent withUsernameAndKind(String username, String displayName, FileBasedSessionsDAO2.ExpirationType kindOfExpiration) {
        return new SessionExpirationEvent(username, displayName, kindOfExpiration);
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
       // The sentence is the same for every kindOfExpiration, because the kind is stored but not
       // used in the message.
       return String.format("%s just logged-out", markup.user(user, userDisplayName));
    }
}
