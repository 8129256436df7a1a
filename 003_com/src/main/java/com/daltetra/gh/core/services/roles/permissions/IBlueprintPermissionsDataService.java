/*
 * Declares the storage operations on blueprint permission records, keyed by blueprint ID. None of
 * them takes an AuthCtx, so any authorization happens in the caller before these are reached.
 */
package com.daltetra.gh.core.services.roles.permissions;

import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;

import java.io.IOException;
import java.util.List;

public interface IBlueprintPermissionsDataService {

    BlueprintPermissions getBlueprintPermissions(String blueprintId) throws IOException;

    BlueprintPermissions getBlueprintPermissionsOrNull(String blueprintId) throws IOException;

    List<BlueprintPermissions> listBlueprintPermissions() throws IOException;

    BlueprintPermissions createBlueprintPermissions(BlueprintPermissions blueprintPermissions) throws IOException;

    BlueprintPermissions saveBlueprintPermissions(BlueprintPermissions blueprintPermissions) throws IOException;

    void deleteBlueprintPermissions(String blueprintId) throws IOException;
}
