package com.daltetra.dip.security.auth;

import java.util.Set;

/**
 * The settings of a source that checks user credentials.
 */
public interface UserAuthenticatorSettings {
    UserSourceType getUserSourceType();

    boolean isEnabled();

    boolean isAuthenticationEnabled();

    /**
     * Authenticators are tried in increasing order.
     */
    Integer getOrder();

    /**
     * Empty when any group is authorized.
     */
    Set<String> getAuthorizedGroups();
}
