/*
 * Declares the admin-facing operations on blueprint permission records and on the default
 * blueprint permissions. Each method takes the caller's AuthCtx and may throw
 * UnauthorizedException or IOException. Records are addressed by blueprint ID. The defaults have
 * their own get and save pair, separate from the per-blueprint operations.
 */
package com.daltetra.gh.core.services.roles.permissions;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;

import java.io.IOException;
import java.util.List;

public interface IAdminBlueprintPermissionsService {

    BlueprintPermissions getBlueprintPermissions(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException;

    /**
     * Nullable counterpart of getBlueprintPermissions, for callers that must handle a blueprint
     * with no permissions record.
     */
    BlueprintPermissions getBlueprintPermissionsOrNull(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException;

    List<BlueprintPermissions> listBlueprintPermissions(AuthCtx authCtx) throws IOException, UnauthorizedException;

    BlueprintPermissions createBlueprintPermissions(AuthCtx authCtx, BlueprintPermissions blueprintPermissions) throws IOException, UnauthorizedException;

    BlueprintPermissions saveBlueprintPermissions(AuthCtx authCtx, BlueprintPermissions blueprintPermissions) throws IOException, UnauthorizedException;

    void deleteBlueprintPermissions(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException;

    BlueprintPermissions getDefaultBlueprintPermissions(AuthCtx authCtx) throws IOException, UnauthorizedException;

    BlueprintPermissions saveDefaultBlueprintPermissions(AuthCtx authCtx, BlueprintPermissions blueprintPermissions) throws IOException, UnauthorizedException;
}
