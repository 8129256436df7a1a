/*
 * Contract for managing blueprint permission records and the default permission set, with each
 * call carrying the caller's AuthCtx so the implementation can decide access. In
 * BlueprintPermissionsService every method requires an admin, and IOException propagates from the
 * data services it calls.
 */
package com.daltetra.gh.core.services.roles.permissions;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;

import java.io.IOException;
import java.util.List;

public interface IBlueprintPermissionsService {

    BlueprintPermissions getBlueprintPermissions(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException;

    BlueprintPermissions getBlueprintPermissionsOrNull(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException;

    List<BlueprintPermissions> listBlueprintPermissions(AuthCtx authCtx) throws IOException, UnauthorizedException;

    BlueprintPermissions createBlueprintPermissions(AuthCtx authCtx, BlueprintPermissions blueprintPermissions) throws IOException, UnauthorizedException;

    BlueprintPermissions saveBlueprintPermissions(AuthCtx authCtx, BlueprintPermissions blueprintPermissions) throws IOException, UnauthorizedException;

    void deleteBlueprintPermissions(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException;

    /**
     * The default set is kept apart from per-blueprint records, and the implementation reads and
     * saves it without a blueprint id.
     */
    BlueprintPermissions getDefaultBlueprintPermissions(AuthCtx authCtx) throws IOException, UnauthorizedException;

    BlueprintPermissions saveDefaultBlueprintPermissions(AuthCtx authCtx, BlueprintPermissions blueprintPermissions) throws IOException, UnauthorizedException;
}
