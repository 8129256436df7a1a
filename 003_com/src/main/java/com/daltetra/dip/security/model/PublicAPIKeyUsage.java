/*
 * Pairs a PublicAPIKey with the AuthCtx it was used under, exposing that context through the
 * AuthCtxUsage interface for the caller.
 */
package com.daltetra.dip.security.model;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.AuthCtxUsage;

public class PublicAPIKeyUsage implements AuthCtxUsage {
    private final PublicAPIKey key;
    private final AuthCtx authCtx;

    public PublicAPIKeyUsage(PublicAPIKey key, AuthCtx authCtx) {
        this.key = key;
        this.authCtx = authCtx;
    }

    /**
     * Closing releases nothing, so close may be called any number of times.
     */
    @Override
    public void close() throws Exception {
    }

    @Override
    public AuthCtx getAuthCtx() {
        return authCtx;
    }
}
