package com.daltetra.gh.core.services.python_execution;

import com.daltetra.gh.core.models.actions.InstanceAction;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.Action;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.governance.AutoGovernanceScriptOutput;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.services.plugins.PluginInstallScriptStep;
import com.daltetra.gh.core.services.python_execution.artifact_action.ArtifactActionScriptResponse;
import com.daltetra.gh.core.services.python_execution.instance_action.ActionScriptResponse;
import com.daltetra.gh.core.services.python_execution.logical_hooks.HooksExecutionResult;
import com.daltetra.gh.core.services.python_execution.plugin_install_script.PluginInstallScriptResponse;
import com.google.gson.JsonObject;

import java.io.IOException;

import org.jspecify.annotations.Nullable;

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
    HooksExecutionResult applyLogicalHooksForCreation(EnrichedArtifact newEnrichedArtifact, @Nullable String authCtxIdentifier) throws IOException;

    /**
     * Applies the 'update' hooks from a blueprint.
     * @throws IOException on communication errors.
     * @return the result of the hooks execution
     */
    HooksExecutionResult applyLogicalHooksForUpdate(EnrichedArtifact newEnrichedArtifact, EnrichedArtifact existingEnrichedArtifact, @Nullable String authCtxIdentifier) throws IOException;

    /**
     * Applies the 'deletion' hooks from a blueprint.
     * @throws IOException on communication errors.
     * @return the result of the hooks execution
     */
    HooksExecutionResult applyLogicalHooksForDeletion(EnrichedArtifact existingEnrichedArtifact, @Nullable String authCtxIdentifier) throws IOException;

    /**
     * The post hooks run once the transaction that changed the artifact is over.
     */
    void schedulePostLogicalHooksForCreation(String newArtifactId, @Nullable String authCtxIdentifier);

    void schedulePostLogicalHooksForUpdate(String newArtifactId, EnrichedArtifact existingEnrichedArtifact, @Nullable String authCtxIdentifier);

    void schedulePostLogicalHooksForDeletion(EnrichedArtifact existingEnrichedArtifact, @Nullable String authCtxIdentifier);

    /**
     * Applies a migration path script on an artifact.
     * @throws IOException on communication errors.
     * @return the migrated artifact
     */
    Artifact applyBlueprintVersionMigrationPath(EnrichedArtifact enrichedArtifact, BlueprintVersionMigrationPath migrationPath, EnrichedBlueprintVersion targetEnrichedBlueprintVersion, @Nullable String authCtxIdentifier) throws IOException;

    /**
     * Applies an auto-governance script on an artifact.
     * @throws IOException on communication errors.
     * @return the governance configuration the script chose
     */
    AutoGovernanceScriptOutput applyScriptForAutoGovernance(EnrichedArtifact enrichedArtifact, String script) throws IOException;

    ActionScriptResponse applyInstanceAction(InstanceAction action, @Nullable String authCtxIdentifier, JsonObject params) throws IOException;

    ArtifactActionScriptResponse applyArtifactAction(String actionId, Action action, EnrichedArtifact enrichedArtifact, @Nullable String authCtxIdentifier, JsonObject params) throws IOException;

    PluginInstallScriptResponse applyPluginInstallScript(String pluginId, PluginInstallScriptStep installStep, String scriptFile, String script, JsonObject params) throws IOException;
}
