/*
 * Wraps an already built AuthCtx as an AuthCtxUsage that holds no resources, so close does nothing
 * and getPayload always returns null.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.security.AuthCtx;

public class SimpleAuthCtxUsage implements AuthCtxUsage {

    private final AuthCtx authCtx;

    public SimpleAuthCtxUsage(AuthCtx authCtx) {
        this.authCtx = authCtx;
    }

    @Override
    public void close() throws Exception {
        // nothing to release
    }

    @Override
    public AuthCtx getAuthCtx() {
        return authCtx;
    }

    @Override
    public Object getPayload() {
        return null;
    }
}
