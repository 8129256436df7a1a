package com.daltetra.dip.transactions.ifaces;

import com.daltetra.dip.security.AuthCtx;

/**
 * Gives the user on whose behalf a write transaction runs.
 */
public interface UserAware {
    public AuthCtx getUser();
}
