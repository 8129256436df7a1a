/*
 * Records one step's progress as a status plus a visibility flag. A new instance starts
 * NOT_STARTED and visible, and build sets both fields in one call. The is methods test the status
 * against one constant each, and two steps are equal exactly when status and visibility both
 * match.
 */
package com.daltetra.gh.core.models.artifacts;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

/**
 * The state of one workflow step of an artifact, keyed in {@link ArtifactWorkflow#steps} by its
 * step definition id.
 */
@UIModel
public class ArtifactWorkflowStep {

    public enum StepStatus {
        NOT_STARTED,
        ONGOING,
        FINISHED,
        SKIPPED
    }

    /**
     * These defaults hold for new ArtifactWorkflowStep() until build or a caller overwrites them.
     */
    public StepStatus status = StepStatus.NOT_STARTED;
    public boolean visible = true;

    public static ArtifactWorkflowStep build(StepStatus status, boolean visible) {
        ArtifactWorkflowStep step = new ArtifactWorkflowStep();
        step.status = status;
        step.visible = visible;
        return step;
    }

    public boolean isNotStarted() {
        return status == StepStatus.NOT_STARTED;
    }

    public boolean isOngoing() {
        return status == StepStatus.ONGOING;
    }

    public boolean isFinished() {
        return status == StepStatus.FINISHED;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ArtifactWorkflowStep that = (ArtifactWorkflowStep) o;
        // Enum constants are unique, so == compares status, and a null status equals only another
        // null status.
        return visible == that.visible && status == that.status;
    }

    @Override
    public int hashCode() {
        return Objects.hash(status, visible);
    }
}
