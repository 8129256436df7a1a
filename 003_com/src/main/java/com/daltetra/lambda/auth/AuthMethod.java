package com.daltetra.lambda.auth;

import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;

import jakarta.servlet.http.HttpServletRequest;

/**
 * A way of checking the calls made to a service of the API node (public, API keys, OAuth2).
 */
public interface AuthMethod<K> {
    /** Throws when the request may not call the service */
    void validate(HttpServletRequest request) throws NotAuthenticatedException, UnauthorizedException;

    /** The key that internal calls made on behalf of this request use, or null */
    K getApiKeyForInternalCalls(HttpServletRequest req);
}
