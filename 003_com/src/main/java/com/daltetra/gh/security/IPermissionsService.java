package com.daltetra.gh.security;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;

/**
 * Global permissions of Govern: instance administration, and the Govern architect permission
 * that allows designing blueprints, roles, custom pages and actions.
 */
public interface IPermissionsService {
    boolean isAdmin(AuthCtx authCtx);

    void checkAdmin(AuthCtx authCtx) throws UnauthorizedException;

    /**
     * Admins are Govern architects too.
     */
    boolean isGovernArchitect(AuthCtx authCtx);

    void checkIsGovernArchitect(AuthCtx authCtx) throws UnauthorizedException;

    /**
     * The permission to manage Govern's design (blueprints, roles, custom pages, signoff
     * configurations).
     */
    void checkMayManageGovern(AuthCtx authCtx) throws UnauthorizedException;
}
