package com.daltetra.dip.security.auth;

import java.util.HashSet;
import java.util.Set;

/**
 * What a user source knows of a user: login, display name, email and the names of the user's
 * groups in the source. dkuGroupNames are the local groups these source groups map to.
 */
public class UserAttributes {
    public String login;
    public String displayName;
    public String email;
    public Set<String> sourceGroupNames = new HashSet<>();
    public Set<String> dkuGroupNames = new HashSet<>();

    @Override
    public String toString() {
        return "UserAttributes[login=" + login + ", displayName=" + displayName + ", email=" + email
                + ", sourceGroups=" + sourceGroupNames + ", groups=" + dkuGroupNames + "]";
    }
}
