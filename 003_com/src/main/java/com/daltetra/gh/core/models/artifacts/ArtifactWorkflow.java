/*
 * Holds per-step workflow state keyed by step definition id. It offers equality over the whole
 * map, a status-only comparison in which missing steps count as not started, and two queries that
 * scan the stored steps.
 */
package com.daltetra.gh.core.models.artifacts;

import com.daltetra.gh.core.visitors.IArtifactVisitor;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public class ArtifactWorkflow {

    // keyed by step definition id
    public Map<String, ArtifactWorkflowStep> steps = new HashMap<>();

    public void accept(IArtifactVisitor artifactVisitor) {
        artifactVisitor.visit(this);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        ArtifactWorkflow that = (ArtifactWorkflow) object;
        return Objects.equals(steps, that.steps);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(steps);
    }

    /***
     *
     * @return true if both artifact workflows have same status for each step
     */
    public static boolean stepStatusesAreEqual(@Nullable ArtifactWorkflow aw1, @Nullable ArtifactWorkflow aw2) {
        // Both null counts as equal; exactly one null never does.
        if(aw1 == null && aw2 == null) {
            return true;
        }
        if(aw1 != null && aw2 != null) {
            // Containment is checked in both directions because each pass only iterates its first
            // argument's keys. For example, {A: NOT_STARTED} equals {}, because the missing A
            // defaults to NOT_STARTED.
            return ArtifactWorkflow.stepsStatusesAreContained(aw1, aw2) && ArtifactWorkflow.stepsStatusesAreContained(aw2, aw1);
        }
        return false;
    }

    private static boolean stepsStatusesAreContained(ArtifactWorkflow aw1, ArtifactWorkflow aw2) {
        for(Map.Entry<String, ArtifactWorkflowStep> entry : aw1.steps.entrySet()) {
            ArtifactWorkflowStep.StepStatus otherStepStatus = Optional.ofNullable(aw2.steps.get(entry.getKey()))
                    .map(s -> s.status)
                    .orElse(ArtifactWorkflowStep.StepStatus.NOT_STARTED);

            // Statuses are enum constants, so identity comparison is enough.
            if(otherStepStatus != entry.getValue().status) {
                return false;
            }
        }
        return true;
    }

    public boolean isStarted() {
        // An empty map, or one where every step is not started, gives false.
        return steps.values().stream().anyMatch(artifactWorkflowStep -> !artifactWorkflowStep.isNotStarted());
    }

    public boolean hasOnGoingStep() {
        return steps.values().stream().anyMatch(ArtifactWorkflowStep::isOngoing);
    }
}
