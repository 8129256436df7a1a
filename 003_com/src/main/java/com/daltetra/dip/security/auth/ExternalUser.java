package com.daltetra.dip.security.auth;

/**
 * A user listed by a user source, with how it stands against the local users and the profile it
 * would get.
 */
public class ExternalUser {
    public enum Status {
        /** No local user has this login */
        NOT_PROVISIONED,
        /** The local user from this source matches the source */
        SYNCED,
        /** The local user from this source differs from the source */
        UNSYNCED,
        /** The local user with this login comes from another source */
        SOURCE_CONFLICT
    }

    public final UserAttributes userAttributes;
    public final Status status;
    public final String profile;

    public ExternalUser(UserAttributes userAttributes, Status status, String profile) {
        this.userAttributes = userAttributes;
        this.status = status;
        this.profile = profile;
    }
}
