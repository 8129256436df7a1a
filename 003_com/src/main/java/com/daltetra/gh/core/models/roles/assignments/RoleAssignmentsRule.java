/*
 * One rule for assigning a role, made of a list of criteria, a list of user containers and a list
 * of field ids. accept visits each criterion with the role id, then each user container, then the
 * rule itself, so the rule is seen after its parts.
 */
package com.daltetra.gh.core.models.roles.assignments;

import com.daltetra.gh.core.models.roles.assignments.criteria.Criterion;
import com.daltetra.gh.core.models.security.UsersContainer;
import com.daltetra.gh.core.visitors.IBlueprintRoleAssignmentsVisitor;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@UIModel
public class RoleAssignmentsRule {
    public List<Criterion> criteria = new ArrayList<>();
    public List<UsersContainer> userContainers = new ArrayList<>();
    /**
     * Not visited by accept; in this class it only takes part in equality, hashing and build.
     */
    public List<String> fieldIds = new ArrayList<>();

    public void accept(IBlueprintRoleAssignmentsVisitor v, String roleId) {
        for (final Criterion criterion : criteria) {
            criterion.accept(v, roleId);
        }
        // User containers are visited without the role id, unlike criteria.
        for (final UsersContainer usersContainer : userContainers) {
            usersContainer.accept(v);
        }
        v.visit(roleId, this);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final RoleAssignmentsRule that = (RoleAssignmentsRule) o;
        return Objects.equals(criteria, that.criteria) && Objects.equals(userContainers, that.userContainers) && Objects.equals(fieldIds, that.fieldIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(criteria, userContainers, fieldIds);
    }

    /**
     * Copies each list so later edits to the caller's lists do not change the rule; a null list
     * argument throws.
     */
    public static RoleAssignmentsRule build(
            final List<Criterion> criteria,
            final List<UsersContainer> userContainers,
            final List<String> fieldIds) {
        final RoleAssignmentsRule roleAssignmentsRule = new RoleAssignmentsRule();
        roleAssignmentsRule.criteria = new ArrayList<>(criteria);
        roleAssignmentsRule.userContainers = new ArrayList<>(userContainers);
        roleAssignmentsRule.fieldIds = new ArrayList<>(fieldIds);
        return roleAssignmentsRule;
    }
}
