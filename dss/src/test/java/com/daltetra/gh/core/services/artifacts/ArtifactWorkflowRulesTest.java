/*
 * Checks how an artifact's workflow is derived from, and checked against, the three ordered steps
 * that artifact() gives its blueprint version. The first test moves an initialized workflow by
 * giving a new artifact a legacy step id, then reads that id back from the visible steps. The
 * second passes an input workflow through prepareWorkflowForSaving. The third runs
 * ArtifactValidator over step maps built by hand, and each test builds fresh artifacts, so no
 * state carries between them.
 */
package com.daltetra.gh.core.services.artifacts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.artifacts.ArtifactWorkflow;
import com.daltetra.gh.core.models.artifacts.ArtifactWorkflowStep;
import com.daltetra.gh.core.models.artifacts.ArtifactWorkflowStep.StepStatus;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.StepDefinition;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.services.validation.validators.ArtifactValidator;

import org.junit.jupiter.api.Test;

/**
 * The workflow of an artifact: the legacy step id moves it, saving keeps only the steps of its
 * blueprint version, and the validator refuses unknown or several ongoing steps.
 */
public class ArtifactWorkflowRulesTest {

    private final ArtifactWorkflowService workflowService = new ArtifactWorkflowService();

    /**
     * Builds an enriched artifact whose blueprint version defines draft, review and done in that
     * order; stepId goes into status.stepId and may be null when the artifact names no legacy
     * step.
     */
    private static EnrichedArtifact artifact(String stepId) {
        BlueprintVersion blueprintVersion = BlueprintVersion.build(BlueprintVersionId.build("bp.model", "bv.v1"), "v1", null);
        blueprintVersion.workflowDefinition.stepDefinitions.add(StepDefinition.build("draft", "Draft"));
        blueprintVersion.workflowDefinition.stepDefinitions.add(StepDefinition.build("review", "Review"));
        blueprintVersion.workflowDefinition.stepDefinitions.add(StepDefinition.build("done", "Done"));
        Blueprint blueprint = new Blueprint();
        blueprint.id = "bp.model";
        Artifact artifact = new Artifact();
        artifact.id = "ar.1";
        artifact.name = "model";
        artifact.blueprintVersionId = blueprintVersion.id;
        artifact.status.stepId = stepId;
        return EnrichedArtifact.build(blueprint, blueprintVersion, null, null, null, artifact, null, new EnrichedArtifact.EnrichedArtifactDetails());
    }

    @Test
    public void theLegacyStepIdFinishesTheStepsBeforeItAndStartsIt() {
        // The existing side carries an initialized workflow, while the moved side only names
        // review as its legacy step.
        EnrichedArtifact existing = artifact(null);
        existing.artifact.workflow = workflowService.initializeWorkflow(existing);
        EnrichedArtifact moved = artifact("review");

        ArtifactWorkflow workflow = workflowService.getArtifactWorkflowFromInputStepId(existing, moved);

        // Moving to review, the second of three steps, finishes draft before it, makes review
        // ongoing and leaves done after it not started.
        assertEquals(StepStatus.FINISHED, workflow.steps.get("draft").status);
        assertEquals(StepStatus.ONGOING, workflow.steps.get("review").status);
        assertEquals(StepStatus.NOT_STARTED, workflow.steps.get("done").status);
        moved.artifact.workflow = workflow;
        // Reading the legacy id back from the visible steps of the new workflow gives review
        // again, so the mapping holds both ways.
        assertEquals("review", moved.artifact.getLegacyStepId(workflowService.computeVisibleArtifactWorkflowSteps(moved)));
        // An unknown step leaves the workflow not started.
        assertFalse(workflowService.getArtifactWorkflowFromInputStepId(existing, artifact("nowhere")).isStarted());
    }

    @Test
    public void savingKeepsTheStatusOfEachDefinedStepOnly() {
        EnrichedArtifact enrichedArtifact = artifact(null);
        Artifact input = enrichedArtifact.artifact;
        // The input holds one defined step and one, removed, that the blueprint version does not
        // define.
        input.workflow.steps.put("review", ArtifactWorkflowStep.build(StepStatus.ONGOING, true));
        input.workflow.steps.put("removed", ArtifactWorkflowStep.build(StepStatus.FINISHED, true));

        ArtifactWorkflow saved = workflowService.prepareWorkflowForSaving(enrichedArtifact, input, true);

        // Three entries remain, draft, review and done: removed is dropped, draft is absent from
        // the input and comes back as not started, and review keeps its ongoing status.
        assertEquals(3, saved.steps.size());
        assertEquals(StepStatus.ONGOING, saved.steps.get("review").status);
        assertEquals(StepStatus.NOT_STARTED, saved.steps.get("draft").status);
    }

    @Test
    public void theValidatorRefusesUnknownOrSeveralOngoingSteps() {
        EnrichedArtifact enrichedArtifact = artifact(null);
        // elsewhere is not a step of the blueprint version, so visiting the workflow throws.
        enrichedArtifact.artifact.workflow.steps.put("elsewhere", ArtifactWorkflowStep.build(StepStatus.ONGOING, true));
        ArtifactValidator validator = new ArtifactValidator(enrichedArtifact, enrichedArtifact, workflowService);
        assertThrows(ValidationException.class, () -> validator.visit(enrichedArtifact.artifact.workflow));

        EnrichedArtifact twoOngoing = artifact(null);
        // Both draft and review are ongoing, which the validator refuses even though both steps
        // are defined.
        twoOngoing.artifact.workflow.steps.put("draft", ArtifactWorkflowStep.build(StepStatus.ONGOING, true));
        twoOngoing.artifact.workflow.steps.put("review", ArtifactWorkflowStep.build(StepStatus.ONGOING, true));
        assertThrows(ValidationException.class, () -> new ArtifactValidator(twoOngoing, twoOngoing, workflowService).visit(twoOngoing.artifact.workflow));
    }
}
