package com.daltetra.dip.transactions.ifaces;

import com.daltetra.dip.security.AuthCtx;

/**
 * A write transaction whose user can be set after it was begun.
 */
public interface UserEditable extends UserAware {
    public void setUser(AuthCtx user);
}
