/*
 * Bundles a set of assigned role names with an effective permissions item.
 */
package com.daltetra.gh.core.models.roles;

import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;

import java.util.HashSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public class AssignedRolesAndPermissionsCtx {

    public Set<String> assignedRoles = new HashSet<>();
    public EffectivePermissionsItem effectivePermissionsItem;

    public static AssignedRolesAndPermissionsCtx build(
            final @Nullable Set<String> assignedRoles,
            final EffectivePermissionsItem effectivePermissionsItem
    ) {
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = new AssignedRolesAndPermissionsCtx();
        // A null role set leaves the empty default; otherwise the set is copied, so later changes
        // to the caller's set do not leak in.
        if (assignedRoles != null) {
            assignedRolesAndPermissionsCtx.assignedRoles = new HashSet<>(assignedRoles);
        }
        // Stored by reference, unlike the roles.
        assignedRolesAndPermissionsCtx.effectivePermissionsItem = effectivePermissionsItem;
        return assignedRolesAndPermissionsCtx;
    }
}
