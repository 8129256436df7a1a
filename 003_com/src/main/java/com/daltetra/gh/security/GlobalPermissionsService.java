/*
 * Answers and enforces Govern's global permission questions from the AuthCtx alone, with no store
 * lookup. Each check method throws UnauthorizedException with a code ("not-admin" or
 * "not-govern-architect") when its matching predicate is false.
 */
package com.daltetra.gh.security;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;

import org.springframework.stereotype.Service;

/**
 * Govern's global permissions, read from the auth context: admins, and users whose groups grant
 * the Govern architect permission.
 */
@Service
public class GlobalPermissionsService implements IPermissionsService {

    @Override
    public boolean isAdmin(AuthCtx authCtx) {
        return authCtx.isAdmin();
    }

    @Override
    public void checkAdmin(AuthCtx authCtx) throws UnauthorizedException {
        if (!isAdmin(authCtx)) {
            throw new UnauthorizedException("Action forbidden, you are not admin", "not-admin");
        }
    }

    @Override
    public boolean isGovernArchitect(AuthCtx authCtx) {
        // Being admin implies being an architect, so an admin passes checkIsGovernArchitect and
        // checkMayManageGovern even without the group permission.
        if (isAdmin(authCtx)) return true;
        // A non-admin context is refused if it is not a DSSAuthCtx, if its auth source is NONE, or
        // if its permissions are null. Checking for null first keeps isGovernArchitect from being
        // called on a null permissions object.
        return authCtx instanceof DSSAuthCtx dssAuthCtx && dssAuthCtx.getAuthSource() != AuthCtx.AuthSource.NONE
                && dssAuthCtx.getPermissions() != null && dssAuthCtx.getPermissions().isGovernArchitect();
    }

    @Override
    public void checkIsGovernArchitect(AuthCtx authCtx) throws UnauthorizedException {
        if (!isGovernArchitect(authCtx)) {
            throw new UnauthorizedException("Action forbidden, you are not a Govern architect", "not-govern-architect");
        }
    }

    @Override
    public void checkMayManageGovern(AuthCtx authCtx) throws UnauthorizedException {
        // Managing Govern requires exactly the architect check, so admins pass it too.
        checkIsGovernArchitect(authCtx);
    }
}
