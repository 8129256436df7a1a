package com.daltetra.dip.security.sso;

/**
 * Where the browser is sent to log in with the identity provider. For OpenID, also the state
 * that the provider sends back to the callback (and which is the expected nonce of the ID token).
 */
public class SSORedirectURL {
    public final String url;
    public final String state;

    public SSORedirectURL(String url) {
        this(url, null);
    }

    public SSORedirectURL(String url, String state) {
        this.url = url;
        this.state = state;
    }
}
