/*
 * Holds one artifact's identity, status, workflow step states, custom field values, attachments
 * and revision stamps. Workflow steps are stored in a map keyed by step definition id, so step
 * queries take an ordered list of step definitions and look each one up. A missing map entry is
 * treated as a step that has not started. accept walks the contents before visiting the artifact
 * itself, and equality covers every field, revisions included.
 */
package com.daltetra.gh.core.models.artifacts;

import com.daltetra.dip.logging.LoggableAPIResource;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.StepDefinition;
import com.daltetra.gh.core.models.commons.HasInfoRevisions;
import com.daltetra.gh.core.models.commons.InfoRevision;
import com.daltetra.gh.core.visitors.IArtifactVisitor;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Main class representing an Artifact and its content
 * <pre>
 * {@code
 * Artifacts
 * ├── id: String
 * ├── blueprintVersionId
 * ├── status: ArtifactStatus
 * ├── workflow: ArtifactWorkflow
 * |   ├── steps: Map<String, ArtifactWorkflowStep>
 * |   |   ├── { defId: ArtifactWorkflowStep }
 * ├── fields: Map<String, Object>
 * |   ├── { defId: value }
 * }
 * </pre>
 */
@UIModel
public class Artifact implements LoggableAPIResource, HasInfoRevisions {

    public String id;
    public BlueprintVersionId blueprintVersionId;

    public ArtifactStatus status = new ArtifactStatus();

    // Workflow
    public ArtifactWorkflow workflow = new ArtifactWorkflow();

    public String name;

    // Custom artifact field values
    public Map<String, Object> fields = new HashMap<>();

    public Attachments attachments = new Attachments();

    @Nullable
    public InfoRevision creationRevision;

    @Nullable
    public InfoRevision lastModificationRevision;

    @Override
    public void setCreationRevision(@Nullable InfoRevision infoRevision) {
        this.creationRevision = infoRevision;
    }

    @Override
    public void setLastModificationRevision(@Nullable InfoRevision infoRevision) {
        this.lastModificationRevision = infoRevision;
    }

    /**
     * Order: each field value, then status, attachments, workflow, and finally the artifact, so
     * visitors see children before the parent; field values come in HashMap iteration order.
     */
    public void accept(IArtifactVisitor artifactVisitor){
        fields.forEach((fieldId, fieldValue) -> artifactVisitor.visit(fieldValue));
        status.accept(artifactVisitor);
        attachments.accept(artifactVisitor);
        workflow.accept(artifactVisitor);
        artifactVisitor.visit(this);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Artifact artifact = (Artifact) o;
        // Revision stamps are compared too, so two copies that differ only in their revision info
        // are not equal.
        return Objects.equals(id, artifact.id) &&
                Objects.equals(blueprintVersionId, artifact.blueprintVersionId) &&
                Objects.equals(status, artifact.status) &&
                Objects.equals(workflow, artifact.workflow) &&
                Objects.equals(name, artifact.name) &&
                Objects.equals(fields, artifact.fields) &&
                Objects.equals(attachments, artifact.attachments) &&
                Objects.equals(creationRevision, artifact.creationRevision) &&
                Objects.equals(lastModificationRevision, artifact.lastModificationRevision);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, blueprintVersionId, status, workflow, name, fields, attachments, creationRevision, lastModificationRevision);
    }

    @Override
    public Map<String, Object> getLoggableIdentifiers() {
        // Only the id is exposed for logging, not names or field values.
        return Collections.singletonMap("id", id);
    }

    @Nullable
    public String getCurrentOngoingWorkflowStepId(List<StepDefinition> stepDefinitions) {
        // Returns the first ongoing step in the given definition order, skipping definitions that
        // have no stored state. For example, with A completed and B and C both ongoing, it returns
        // B. It returns null when nothing is ongoing or the list is empty.
        for (StepDefinition stepDefinition : stepDefinitions) {
            ArtifactWorkflowStep artifactWorkflowStep = workflow.steps.get(stepDefinition.id);
            if (artifactWorkflowStep != null && artifactWorkflowStep.isOngoing()) {
                return stepDefinition.id;
            }
        }
        return null;
    }

    /**
     * @deprecated Legacy notion of current step: the first step that is not completed, or the last step if all are completed
     */
    @Deprecated
    @Nullable
    public String getLegacyStepId(List<StepDefinition> stepDefinitions) {
        // Definitions with no stored step count as not started; an empty list also passes
        // allMatch, so it returns null.
        boolean allStepsAreNotStarted = stepDefinitions.stream().allMatch(stepDefinition -> {
            ArtifactWorkflowStep artifactWorkflowStep = workflow.steps.get(stepDefinition.id);
            return artifactWorkflowStep == null ? true : artifactWorkflowStep.isNotStarted();
        });

        if(allStepsAreNotStarted) {
            return null; // Legacy: if artifact workflow is not started, there is no "current step".
        }

        // go top down in the workflow, search for ongoing or not started step
        StepDefinition formerStepDefinition = null;
        // Iterate on all steps and find current step
        for (StepDefinition stepDefinition : stepDefinitions) {
            ArtifactWorkflowStep artifactWorkflowStep = workflow.steps.get(stepDefinition.id);
            if(artifactWorkflowStep != null){
                // The first step that is ongoing or not started wins. For example, A completed and
                // B not started gives B.
                if(artifactWorkflowStep.isOngoing() || artifactWorkflowStep.isNotStarted()) {
                    return stepDefinition.id;
                }
                else {
                    // Remembers the latest step that is neither ongoing nor not started, for the
                    // fallback below.
                    formerStepDefinition = stepDefinition;
                }
            }
            else {
                // A definition with no stored state is treated as the current step. For example, A
                // completed and B absent gives B.
                return stepDefinition.id;
            }
        }

        // If current step == null it means all steps are completed, return last one
        return formerStepDefinition != null ? formerStepDefinition.id : null;
    }

    public ArtifactWorkflowStep.StepStatus getStepStatus(String stepId) {
        // Falls back to NOT_STARTED both when the step is absent and when its stored status is
        // null, because map turns a null status into an empty Optional.
        return Optional.ofNullable(workflow.steps.get(stepId))
                    .map(step -> step.status)
                    .orElse(ArtifactWorkflowStep.StepStatus.NOT_STARTED);
    }
}
