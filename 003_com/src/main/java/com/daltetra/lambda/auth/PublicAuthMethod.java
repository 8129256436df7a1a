package com.daltetra.lambda.auth;

import com.daltetra.lambda.model.serverconfig.QueryAPIKey;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Public services: every request passes, and there is no key for internal calls.
 */
public class PublicAuthMethod implements AuthMethod<QueryAPIKey> {
    @Override
    public void validate(HttpServletRequest request) {
    }

    @Override
    public QueryAPIKey getApiKeyForInternalCalls(HttpServletRequest req) {
        return null;
    }
}
