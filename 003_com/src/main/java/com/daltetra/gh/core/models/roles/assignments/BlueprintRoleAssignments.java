/*
 * Holds, for one blueprint, the rules that assign each role, keyed by role id, plus optional ids
 * of a blueprint and an artifact field to inherit from. accept walks the map depth-first: for each
 * role it visits the role id with its rule list, then lets each rule visit its own parts, and
 * finally visits this object once. equals and hashCode cover all four fields, and build copies the
 * rule map so the caller's map stays separate.
 */
package com.daltetra.gh.core.models.roles.assignments;

import com.daltetra.gh.core.visitors.IBlueprintRoleAssignmentsVisitor;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

@UIModel
public class BlueprintRoleAssignments {

    public String blueprintId;
    public Map<String, List<RoleAssignmentsRule>> roleAssignmentsRules = new HashMap<>();
    public @Nullable String inheritBlueprintId;
    public @Nullable String inheritArtifactFieldId;

    public void accept(final IBlueprintRoleAssignmentsVisitor blueprintRoleAssignmentsVisitor) {
        // HashMap iteration order is unspecified, so visitors must not rely on the order in which
        // roles arrive.
        for (final Map.Entry<String, List<RoleAssignmentsRule>> roleAssignmentsRulesEntry : roleAssignmentsRules.entrySet()) {
            blueprintRoleAssignmentsVisitor.visit(roleAssignmentsRulesEntry.getKey(), roleAssignmentsRulesEntry.getValue());

            roleAssignmentsRulesEntry.getValue()
                .forEach(roleAssignmentsRule -> roleAssignmentsRule.accept(blueprintRoleAssignmentsVisitor, roleAssignmentsRulesEntry.getKey()));
        }

        // Visited last, after every role and rule, so a visitor can treat this call as the end of
        // the walk.
        blueprintRoleAssignmentsVisitor.visit(this);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final BlueprintRoleAssignments that = (BlueprintRoleAssignments) o;
        return Objects.equals(blueprintId, that.blueprintId) &&
                          Objects.equals(roleAssignmentsRules, that.roleAssignmentsRules) &&
                          Objects.equals(inheritBlueprintId, that.inheritBlueprintId) &&
                          Objects.equals(inheritArtifactFieldId, that.inheritArtifactFieldId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(blueprintId, roleAssignmentsRules, inheritBlueprintId, inheritArtifactFieldId);
    }

    static public BlueprintRoleAssignments build(
            final String blueprintId,
            final @Nullable Map<String, List<RoleAssignmentsRule>> roleAssignmentsRules,
            final @Nullable String inheritBlueprintId,
            final @Nullable String inheritArtifactFieldId
    ) {
        final BlueprintRoleAssignments blueprintRoleAssignments = new BlueprintRoleAssignments();
        blueprintRoleAssignments.blueprintId = blueprintId;
        // A null map leaves the empty default; the copy is shallow, so the rule lists themselves
        // are still shared with the caller.
        if (roleAssignmentsRules != null) {
            blueprintRoleAssignments.roleAssignmentsRules = new HashMap<>(roleAssignmentsRules);
        }
        blueprintRoleAssignments.inheritBlueprintId = inheritBlueprintId;
        blueprintRoleAssignments.inheritArtifactFieldId = inheritArtifactFieldId;
        return blueprintRoleAssignments;
    }
}
