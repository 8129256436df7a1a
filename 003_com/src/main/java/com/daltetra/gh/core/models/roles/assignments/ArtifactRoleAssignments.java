package com.daltetra.gh.core.models.roles.assignments;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Role assignment rules set on one artifact, keyed by role id. There is at most one such item for
 * each artifact.
 */
@UIModel
public class ArtifactRoleAssignments {
    public String artifactId;

    public Map<String, List<RoleAssignmentsRule>> roleAssignmentsRules = new HashMap<>();

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final ArtifactRoleAssignments that = (ArtifactRoleAssignments) o;
        return Objects.equals(artifactId, that.artifactId) && Objects.equals(roleAssignmentsRules, that.roleAssignmentsRules);
    }

    @Override
    public int hashCode() {
        return Objects.hash(artifactId, roleAssignmentsRules);
    }
}
