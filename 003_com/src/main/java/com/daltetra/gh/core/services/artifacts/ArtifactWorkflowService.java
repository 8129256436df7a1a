/*
 * Builds per-artifact workflow state from the step definitions of the artifact's blueprint
 * version. A step is visible when it has no visibility condition or when its condition, evaluated
 * against the artifact, matches; visibility is recomputed on each call. Each method returns a new
 * ArtifactWorkflow with one entry per defined step, hidden steps included. Statuses start from
 * scratch, come from the saved artifact, or follow the step id the caller set.
 */
package com.daltetra.gh.core.services.artifacts;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.artifacts.ArtifactWorkflow;
import com.daltetra.gh.core.models.artifacts.ArtifactWorkflowStep;
import com.daltetra.gh.core.models.artifacts.ArtifactWorkflowStep.StepStatus;
import com.daltetra.gh.core.models.blueprints.StepDefinition;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;
import com.daltetra.gh.core.models.search.ArtifactFilterArtifactVisitor;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ArtifactWorkflowService implements IArtifactWorkflowService {

    @Autowired
    private IArtifactsDataService artifactsDataService;

    /**
     * Keeps the blueprint's definition order, which getArtifactWorkflowFromInputStepId relies on
     * to mark earlier steps finished.
     */
    @Override
    public List<StepDefinition> computeVisibleArtifactWorkflowSteps(EnrichedArtifactWithoutPermissions enrichedArtifact) {
        return enrichedArtifact.blueprintVersion.workflowDefinition.stepDefinitions.stream()
                .filter(stepDefinition -> isVisible(enrichedArtifact, stepDefinition))
                .collect(Collectors.toList());
    }

    /**
     * Reduced to ids in a set, this loses the step order, so it only serves membership checks.
     */
    @Override
    public Set<String> computeVisibleArtifactWorkflowStepIds(EnrichedArtifactWithoutPermissions enrichedArtifact) {
        return computeVisibleArtifactWorkflowSteps(enrichedArtifact).stream().map(stepDefinition -> stepDefinition.id).collect(Collectors.toSet());
    }

    @Override
    public ArtifactWorkflow initializeWorkflow(EnrichedArtifactWithoutPermissions enrichedArtifact) {
        return resetWorkflow(enrichedArtifact);
    }

    @Override
    public ArtifactWorkflow resetWorkflow(EnrichedArtifactWithoutPermissions enrichedArtifact) {
        final Set<String> visibleStepIds = computeVisibleArtifactWorkflowStepIds(enrichedArtifact);
        final ArtifactWorkflow workflow = new ArtifactWorkflow();
        for (StepDefinition stepDefinition : enrichedArtifact.blueprintVersion.workflowDefinition.stepDefinitions) {
            // Hidden steps still get an entry, flagged not visible, so a later lookup by any
            // defined step id finds one.
            workflow.steps.put(stepDefinition.id, ArtifactWorkflowStep.build(StepStatus.NOT_STARTED, visibleStepIds.contains(stepDefinition.id)));
        }
        return workflow;
    }

    @Override
    public ArtifactWorkflow prepareWorkflowForSaving(EnrichedArtifactWithoutPermissions enrichedArtifact, Artifact artifact, boolean forSave) {
        // Visibility is evaluated on the given artifact, not on the one inside enrichedArtifact,
        // so conditions see the content about to be saved.
        final EnrichedArtifactWithoutPermissions withArtifact = withArtifact(enrichedArtifact, artifact);
        final Set<String> visibleStepIds = computeVisibleArtifactWorkflowStepIds(withArtifact);
        final ArtifactWorkflow workflow = new ArtifactWorkflow();
        // Looping over the blueprint's definitions drops saved statuses of steps it no longer
        // defines. A step missing from the saved workflow, or any step when the artifact has none,
        // gets NOT_STARTED.
        for (StepDefinition stepDefinition : enrichedArtifact.blueprintVersion.workflowDefinition.stepDefinitions) {
            final ArtifactWorkflowStep step = artifact.workflow == null ? null : artifact.workflow.steps.get(stepDefinition.id);
            final StepStatus status = step == null ? StepStatus.NOT_STARTED : step.status;
            workflow.steps.put(stepDefinition.id, ArtifactWorkflowStep.build(status, visibleStepIds.contains(stepDefinition.id)));
        }
        return workflow;
    }

    @Override
    public ArtifactWorkflow getArtifactWorkflowFromInputStepId(EnrichedArtifactWithoutPermissions existingEnrichedArtifact, EnrichedArtifactWithoutPermissions newEnrichedArtifact) {
        final String stepId = newEnrichedArtifact.artifact.status.stepId;
        final List<StepDefinition> visibleSteps = computeVisibleArtifactWorkflowSteps(newEnrichedArtifact);
        // When the requested step id equals the step id the existing artifact reports, its saved
        // statuses are carried over rather than rebuilt.
        if (existingEnrichedArtifact != null && Objects.equals(stepId, existingEnrichedArtifact.artifact.getLegacyStepId(computeVisibleArtifactWorkflowSteps(existingEnrichedArtifact)))) {
            return prepareWorkflowForSaving(newEnrichedArtifact, existingEnrichedArtifact.artifact, true);
        }
        final ArtifactWorkflow workflow = resetWorkflow(newEnrichedArtifact);
        // A null step id, or one that names no visible step, leaves every step NOT_STARTED.
        if (stepId == null || visibleSteps.stream().noneMatch(stepDefinition -> stepId.equals(stepDefinition.id))) {
            return workflow;
        }
        // Walks the visible steps in order: each step before the target becomes FINISHED, the
        // target becomes ONGOING, and the rest stay NOT_STARTED. For visible steps A, B, C and
        // step id B, this gives FINISHED, ONGOING, NOT_STARTED; hidden steps stay NOT_STARTED.
        for (StepDefinition stepDefinition : visibleSteps) {
            if (stepDefinition.id.equals(stepId)) {
                workflow.steps.get(stepDefinition.id).status = StepStatus.ONGOING;
                break;
            }
            workflow.steps.get(stepDefinition.id).status = StepStatus.FINISHED;
        }
        return workflow;
    }

    private boolean isVisible(EnrichedArtifactWithoutPermissions enrichedArtifact, StepDefinition stepDefinition) {
        if (stepDefinition.visibilityCondition == null) {
            return true;
        }
        final ArtifactFilterArtifactVisitor visitor = new ArtifactFilterArtifactVisitor(enrichedArtifact, artifactsDataService);
        stepDefinition.visibilityCondition.getQueryableArtifactFilter().accept(visitor);
        return visitor.artifactMatches;
    }

    /**
     * Copies every part of the enriched artifact except the artifact itself, which is swapped for
     * the given one.
     */
    private static EnrichedArtifactWithoutPermissions withArtifact(EnrichedArtifactWithoutPermissions enrichedArtifact, Artifact artifact) {
        return EnrichedArtifactWithoutPermissions.build(enrichedArtifact.blueprint, enrichedArtifact.blueprintVersion, enrichedArtifact.blueprintVersionTrace, artifact, enrichedArtifact.signoffs, enrichedArtifact.enrichedArtifactDetails);
    }
}
