/*
 * Both checks throw UnauthorizedException with a short code; checkTenantAdmin first requires the
 * tenant to match the caller's, then delegates to checkOwnTenantAdmin.
 */
package com.daltetra.fm.server.security;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.fm.security.FMAuthCtx;

import org.springframework.stereotype.Service;

/**
 * Permission checks of the fleet manager calls: tenant administration needs the admin permission
 * on that very tenant.
 */
@Service
public class FMPermissionsService {

    public void checkOwnTenantAdmin(FMAuthCtx authCtx) throws UnauthorizedException {
        if (!authCtx.getPermissions().admin) {
            throw new UnauthorizedException("Tenant admin rights required", "not-tenant-admin");
        }
    }

    public void checkTenantAdmin(AuthCtx authCtx, String tenantId) throws UnauthorizedException {
        // A context that is not an FMAuthCtx throws ClassCastException here, and tenantId must be
        // non-null since equals is called on it.
        FMAuthCtx fmAuthCtx = (FMAuthCtx) authCtx;
        if (!tenantId.equals(fmAuthCtx.getTenantId())) {
            throw new UnauthorizedException("No access to tenant " + tenantId, "other-tenant");
        }
        checkOwnTenantAdmin(fmAuthCtx);
    }
}
