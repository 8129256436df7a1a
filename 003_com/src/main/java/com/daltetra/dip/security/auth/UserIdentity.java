package com.daltetra.dip.security.auth;

import java.util.HashSet;
import java.util.Set;

/**
 * Who a user source says a user is, once it authenticated them: the login, and what else the
 * source gave (display name, email, groups). The source type is null when the identity was not
 * given by a source (for example, a local login to sync).
 */
public class UserIdentity {
    public UserSourceType sourceType;
    public String login;
    public String displayName;
    public String email;
    public Set<String> groupNames = new HashSet<>();

    public UserIdentity(UserSourceType sourceType, String login) {
        this.sourceType = sourceType;
        this.login = login;
    }

    @Override
    public String toString() {
        return "UserIdentity[sourceType=" + sourceType + ", login=" + login + ", groups=" + groupNames + "]";
    }
}
