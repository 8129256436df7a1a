package com.daltetra.gh.core.services.python_execution;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.governance.AutoGovernanceScriptOutput;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.services.python_execution.logical_hooks.HooksExecutionResult;

import java.io.IOException;

/**
 * Entry points that run blueprint-defined Python against an enriched artifact: logical hooks for
 * creation, update and deletion, migration paths and auto-governance scripts. Update hooks take
 * both the existing and the new artifact, while the other hook phases take one. Every method may
 * throw IOException when communication fails, which is separate from whatever the returned result
 * reports.
 */
public interface IPythonExecutionService {
    /**
     * Applies the 'creation' hooks from a blueprint.
     * @throws IOException on communication errors.
     * @return the result of the hooks execution
     */
    HooksExecutionResult applyLogicalHooksForCreation(EnrichedArtifact enrichedArtifact) throws IOException;

    /**
     * Applies the 'update' hooks from a blueprint.
     * @throws IOException on communication errors.
     * @return the result of the hooks execution
     */
    HooksExecutionResult applyLogicalHooksForUpdate(EnrichedArtifact existingEnrichedArtifact, EnrichedArtifact newEnrichedArtifact) throws IOException;

    /**
     * Applies the 'deletion' hooks from a blueprint.
     * @throws IOException on communication errors.
     * @return the result of the hooks execution
     */
    HooksExecutionResult applyLogicalHooksForDeletion(EnrichedArtifact enrichedArtifact) throws IOException;

    /**
     * Applies the migration path from one version to another.
     * @return the migrated artifact
     * @throws IOException on communication errors.
     */
    Artifact applyBlueprintVersionMigrationPath(EnrichedArtifact enrichedArtifact, BlueprintVersionMigrationPath migrationPath, EnrichedBlueprintVersion targetEnrichedBlueprintVersion) throws IOException;

    /**
     * Applies the auto-governance on one artifact.
     * @return the auto-governance output
     * @throws IOException on communication errors.
     */
    AutoGovernanceScriptOutput applyScriptForAutoGovernance(EnrichedArtifact enrichedArtifact, String script) throws IOException;
}
