package com.daltetra.dip.security.auth;

import com.daltetra.dip.security.AuthCtx;

/**
 * The identity under which a request runs, held for the duration of the request: closing it
 * releases what the identity holds (a ticket usage, a context...).
 */
public interface AuthCtxUsage extends AutoCloseable {
    AuthCtx getAuthCtx();

    /**
     * What the identity was obtained from (a ticket...), null when nothing.
     */
    default Object getPayload() {
        return null;
    }
}
