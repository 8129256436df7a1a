package com.daltetra.dip.server.a2a;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dss.shadeliba2a.io.a2a.server.auth.User;

/**
 * The A2A SDK's user for a call that the public API has authenticated: it carries the caller's
 * AuthCtx from the controller to DSSAgentExecutor, which runs the agent as that caller.
 */
public class DSSA2AUser implements User {
    private final AuthCtx authCtx;

    public DSSA2AUser(AuthCtx authCtx) {
        this.authCtx = authCtx;
    }

    public AuthCtx getAuthCtx() {
        return authCtx;
    }

    @Override
    public boolean isAuthenticated() {
        return true;
    }

    @Override
    public String getUsername() {
        return authCtx.getAssociatedDSSUserOrIdentifier();
    }
}
