/*
 * Bundles an artifact with its blueprint, blueprint version, version trace, sign-offs and
 * enrichment details, and answers workflow questions about that artifact. Sign-offs are looked up
 * by step id. Step progress comes from walking the version's ordered step definitions against the
 * artifact's recorded workflow steps. acceptWithoutSelf hands a visitor to the bundled parts but
 * not to this object itself. Equality and hashing cover every field.
 */
package com.daltetra.gh.core.models.enriched;

import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.artifacts.ArtifactWorkflowStep;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionTrace;
import com.daltetra.gh.core.models.blueprints.StepDefinition;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact.EnrichedArtifactDetails;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.visitors.IEnrichedArtifactVisitor;
import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections4.iterators.ReverseListIterator;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class EnrichedArtifactWithoutPermissions {
    public Blueprint blueprint;
    public BlueprintVersion blueprintVersion;
    public BlueprintVersionTrace blueprintVersionTrace;
    public Artifact artifact;
    /**
     * Final and never reassigned; the full constructor copies the given sign-offs into it and
     * treats a null list as empty.
     */
    public final List<Signoff> signoffs = new ArrayList<>();

    /**
     * Starts as an empty details object; the full constructor overwrites it with the passed value.
     */
    public EnrichedArtifactDetails enrichedArtifactDetails = new EnrichedArtifactDetails();

    /**
     * Leaves every field except signoffs and enrichedArtifactDetails null, so callers must set
     * them before using the workflow methods or acceptWithoutSelf.
     */
    public EnrichedArtifactWithoutPermissions() {
    }

    public EnrichedArtifactWithoutPermissions(Blueprint blueprint, BlueprintVersion blueprintVersion, BlueprintVersionTrace blueprintVersionTrace, Artifact artifact, @Nullable List<Signoff> signoffs, EnrichedArtifactDetails enrichedArtifactDetails) {
        this.blueprint = blueprint;
        this.blueprintVersion = blueprintVersion;
        this.blueprintVersionTrace = blueprintVersionTrace;
        this.artifact = artifact;
        // Copies the elements rather than keeping the caller's list, so later changes to the
        // argument do not affect this object.
        this.signoffs.addAll(MoreObjects.firstNonNull(signoffs, Collections.emptyList()));
        this.enrichedArtifactDetails = enrichedArtifactDetails;
    }

    /**
     * Visits the blueprint, version, trace and artifact in that order, then each sign-off in list
     * order. A null among the first four throws NullPointerException, and enrichedArtifactDetails
     * is not visited.
     */
    protected void acceptWithoutSelf(IEnrichedArtifactVisitor enrichedArtifactVisitor) {
        blueprint.accept(enrichedArtifactVisitor);
        blueprintVersion.accept(enrichedArtifactVisitor);
        blueprintVersionTrace.accept(enrichedArtifactVisitor);
        artifact.accept(enrichedArtifactVisitor);
        signoffs.forEach(signoff -> signoff.accept(enrichedArtifactVisitor));
    }

    /**
     * Static factory equivalent to the full constructor.
     */
    public static EnrichedArtifactWithoutPermissions build(Blueprint blueprint, BlueprintVersion blueprintVersion, BlueprintVersionTrace blueprintVersionTrace, Artifact artifact, @Nullable List<Signoff> signoffs, EnrichedArtifactDetails enrichedArtifactDetails) {
        return new EnrichedArtifactWithoutPermissions(blueprint, blueprintVersion, blueprintVersionTrace, artifact, signoffs, enrichedArtifactDetails);
    }

    public Optional<Signoff> findSignoffByStepId(String stepId) {
        // Returns the first sign-off whose step id matches, so a duplicate step id resolves to the
        // earlier entry in the list.
        return signoffs.stream().filter(it -> StringUtils.equals(it.signoffId.stepId, stepId)).findFirst();
    }

    public Signoff findMandatorySignoffByStepId(String stepId) throws NotFoundException {
        // The message falls back to an empty id when artifact is null, so the exception can still
        // be built.
        return findSignoffByStepId(stepId).orElseThrow(() -> new NotFoundException("Sign-off for step " + stepId + " does not exist in artifact " + (artifact != null ? artifact.id : "")));
    }

    public @Nullable String getCurrentOngoingWorkflowStepId() {
        // Delegates to the artifact, passing the ordered step definitions of this blueprint
        // version.
        return artifact.getCurrentOngoingWorkflowStepId(blueprintVersion.workflowDefinition.stepDefinitions);
    }

    public @Nullable String getFurthestFinishedStepId() {
        // Walks the step definitions from last to first, so the first finished step found is the
        // furthest along. For example, with steps A, B and C where A and B are finished, B is
        // returned.
        ReverseListIterator<StepDefinition> reverseListIterator = new ReverseListIterator(blueprintVersion.workflowDefinition.stepDefinitions);
        while (reverseListIterator.hasNext()) {
            StepDefinition stepDefinition = reverseListIterator.next();
            // Steps that have no entry in the artifact's workflow map are skipped rather than
            // treated as finished.
            ArtifactWorkflowStep artifactWorkflowStep = artifact.workflow.steps.get(stepDefinition.id);
            if (artifactWorkflowStep != null && artifactWorkflowStep.isFinished()) {
                return stepDefinition.id;
            }
        }
        // When no step is finished, including when the definition list is empty, the result is
        // null.
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing the exact class keeps a subclass instance from equalling a base instance.
        if (o == null || getClass() != o.getClass()) return false;
        EnrichedArtifactWithoutPermissions that = (EnrichedArtifactWithoutPermissions) o;
        return Objects.equals(blueprint, that.blueprint) && Objects.equals(blueprintVersion, that.blueprintVersion) && Objects.equals(blueprintVersionTrace, that.blueprintVersionTrace) && Objects.equals(artifact, that.artifact) && Objects.equals(signoffs, that.signoffs) && Objects.equals(enrichedArtifactDetails, that.enrichedArtifactDetails);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, keeping hash codes consistent with equality.
        return Objects.hash(blueprint, blueprintVersion, blueprintVersionTrace, artifact, signoffs, enrichedArtifactDetails);
    }
}
