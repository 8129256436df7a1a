package com.daltetra.gh.core.services.artifacts;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.artifacts.ArtifactWorkflow;
import com.daltetra.gh.core.models.blueprints.StepDefinition;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;

import java.util.List;
import java.util.Set;

/**
 * The workflow of an artifact: which steps of its blueprint version it shows, and the status of
 * each step.
 */
public interface IArtifactWorkflowService {

    /**
     * The step definitions of the artifact's blueprint version, in order, that have no visibility
     * condition or whose condition the artifact matches.
     */
    List<StepDefinition> computeVisibleArtifactWorkflowSteps(EnrichedArtifactWithoutPermissions enrichedArtifact);

    Set<String> computeVisibleArtifactWorkflowStepIds(EnrichedArtifactWithoutPermissions enrichedArtifact);

    /**
     * The workflow of a new artifact: every step not started.
     */
    ArtifactWorkflow initializeWorkflow(EnrichedArtifactWithoutPermissions enrichedArtifact);

    /**
     * The workflow of the artifact as it was before any step started.
     */
    ArtifactWorkflow resetWorkflow(EnrichedArtifactWithoutPermissions enrichedArtifact);

    /**
     * The workflow of the given artifact, to be stored with the blueprint version of the enriched
     * artifact: one step per step definition, with visibility computed on the given artifact.
     */
    ArtifactWorkflow prepareWorkflowForSaving(EnrichedArtifactWithoutPermissions enrichedArtifact, Artifact artifact, boolean forSave);

    /**
     * The workflow that the legacy step id of the new artifact designates: the visible steps
     * before it finished, it ongoing, the others not started. When the step id is unchanged from
     * the existing artifact, its workflow is kept.
     */
    ArtifactWorkflow getArtifactWorkflowFromInputStepId(EnrichedArtifactWithoutPermissions existingEnrichedArtifact, EnrichedArtifactWithoutPermissions newEnrichedArtifact);
}
