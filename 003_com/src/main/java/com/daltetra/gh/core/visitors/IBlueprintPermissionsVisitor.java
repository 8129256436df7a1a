package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.roles.permissions.ArtifactPermissionsItem;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.models.roles.permissions.FieldPermissionsItem;
import com.daltetra.gh.core.models.roles.permissions.PermissionsItem;

/**
 * Callbacks for blueprint permissions: the whole set, each role's item with its role id, the
 * artifact item and each field item with its field id. All are no-ops by default.
 */
public interface IBlueprintPermissionsVisitor {
    default void visit(BlueprintPermissions blueprintPermissions) {}
    default void visit(String roleId, PermissionsItem permissionsItem) {}
    default void visit(PermissionsItem permissionsItem) {}
    default void visit(ArtifactPermissionsItem artifactPermissionsItem) {}
    default void visit(String fieldId, FieldPermissionsItem fieldPermissionsItem) {}
}
