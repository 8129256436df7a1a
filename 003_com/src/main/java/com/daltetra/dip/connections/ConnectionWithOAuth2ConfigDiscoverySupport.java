package com.daltetra.dip.connections;

import com.daltetra.dip.security.AuthCtx;

import java.net.URISyntaxException;

/**
 * This is implemented by connections that can find their OAuth2 endpoints themselves.
 */
public interface ConnectionWithOAuth2ConfigDiscoverySupport {
    /** if possible, discover the OAuth2 endpoints & other info related to the connection.
     * @throws URISyntaxException */
    void discoverOAuthConfig(AuthCtx authCtx) throws URISyntaxException;
}
