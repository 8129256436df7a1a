package com.daltetra.gh.core.storage.roles.permissions;

import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.storage.IItemBasedDAO;

/**
 * Blueprint permissions keyed by their blueprint id; the same type is stored and returned.
 */
public interface IBlueprintPermissionsDAO extends IItemBasedDAO<String, BlueprintPermissions, BlueprintPermissions> {
}
