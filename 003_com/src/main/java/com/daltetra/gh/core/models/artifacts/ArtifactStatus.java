/*
 * Holds an artifact's archived flag and optional step id, with value equality over both fields and
 * a hook for an artifact visitor.
 */
package com.daltetra.gh.core.models.artifacts;

import com.daltetra.gh.core.visitors.IArtifactVisitor;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.Objects;

public class ArtifactStatus {
    /**
     * New statuses start unarchived, and stepId starts null, which the annotation marks as
     * allowed.
     */
    public boolean archived = false;
    @UINullable
    public String stepId;

    public void accept(IArtifactVisitor artifactVisitor) {
        artifactVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Also returns false for null, since instanceof is false for null.
        if (!(o instanceof ArtifactStatus)) {
            return false;
        }
        ArtifactStatus that = (ArtifactStatus) o;
        return archived == that.archived
            && Objects.equals(stepId, that.stepId);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal statuses hash alike.
        return Objects.hash(archived, stepId);
    }
}
