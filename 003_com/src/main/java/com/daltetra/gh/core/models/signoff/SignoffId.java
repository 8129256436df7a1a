/*
 * A value-type key of an artifact id and a step id. It is filled through build(), compared on both
 * fields with nulls allowed, and printed as artifactId/stepId.
 */
package com.daltetra.gh.core.models.signoff;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

/**
 * Identifies the signoff of one workflow step of one artifact.
 */
@UIModel
public class SignoffId {
    public String artifactId;
    public String stepId;

    public static SignoffId build(String artifactId, String stepId) {
        SignoffId signoffId = new SignoffId();
        signoffId.artifactId = artifactId;
        signoffId.stepId = stepId;
        return signoffId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SignoffId that = (SignoffId) o;
        return Objects.equals(artifactId, that.artifactId) && Objects.equals(stepId, that.stepId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(artifactId, stepId);
    }

    @Override
    public String toString() {
        // For example, artifact "a1" and step "review" give "a1/review"; a null field prints as
        // "null".
        return artifactId + "/" + stepId;
    }
}
