package com.daltetra.gh.core.services.python_execution.logical_hooks;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Represents the output result of running hooks: the new artifact + other artifact ids that need to be updated.
 */
public class HooksExecutionResult {

    /**
     * The resulting artifact after applying, by all the hooks, the transformation to the {@link #newEnrichedArtifact}
     */
    public EnrichedArtifact newEnrichedArtifact;

    /**
     * The other artifacts that need to be updated directly/indirectly by the action
     */
    public List<String> artifactIdsToUpdate = new ArrayList<>();

    /**
     * Creates a {@link HooksExecutionResult} containing the {@code newEnrichedArtifact} updated by the hooks.<br>
     * An empty list of references to update is created.
     *
     * @param newEnrichedArtifact artifact updated by the hooks.
     * @return the hooks execution result
     */
    public static HooksExecutionResult build(EnrichedArtifact newEnrichedArtifact) {
        // The artifact ID list is already an empty list from the field initializer, so it is never
        // null after this call.
        HooksExecutionResult ret = new HooksExecutionResult();
        ret.newEnrichedArtifact = newEnrichedArtifact;
        return ret;
    }

    /**
     * Creates a {@link HooksExecutionResult} containing the {@code newEnrichedArtifact} updated by the hooks and
     * {@code artifactIdsToUpdate}, a list of the artifact ids to update.
     *
     * @param newEnrichedArtifact   artifact updated by the hooks
     * @param artifactIdsToUpdate   other artifacts ids to update
     *
     * @return the hooks execution result
     */
    public static HooksExecutionResult build(EnrichedArtifact newEnrichedArtifact, @Nullable List<String> artifactIdsToUpdate) {
        HooksExecutionResult ret = build(newEnrichedArtifact);
        // A null list keeps the empty default, so callers can add to artifactIdsToUpdate without a
        // null check.
        if (artifactIdsToUpdate != null) {
            // The list is copied, so later changes to the caller's list are not seen here, and the
            // result stays mutable even when the input is not.
            ret.artifactIdsToUpdate = new ArrayList<>(artifactIdsToUpdate);
        }
        return ret;
    }
}
