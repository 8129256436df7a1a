/*
 * Runs Python scripts through a kernel pool and turns their replies into artifacts, autogovernance
 * settings or raw responses; the scripts are migration paths, autogovernance scripts, instance and
 * artifact actions, plugin install steps and logical hooks. Every run goes through
 * applyPythonScript: it mints a ticket from a global-scope API key built in memory, hands the
 * ticket secret to a request builder, and expires the ticket in a finally block. Synchronous hooks
 * validate and patch up the enriched artifact, then replace its artifact in place hook after hook,
 * gathering the IDs of other artifacts they want updated. Those IDs and all post hooks become
 * tasks in inner processor classes fetched from the queued execution runner; each processor drains
 * its queue inside one write transaction and calls back into this service.
 */
package com.daltetra.gh.core.services.python_execution;

import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.base.Stopwatch;
import com.daltetra.gh.core.context.QueuedExecutionProcessor;
import com.daltetra.gh.core.context.QueuedExecutionRunner;
import com.daltetra.gh.core.context.QueuedExecutorContext;
import com.daltetra.gh.core.models.actions.InstanceAction;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.Action;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.HookPhase;
import com.daltetra.gh.core.models.blueprints.LogicalHook;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.governance.AutoGovernanceScriptOutput;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.services.artifacts.IArtifactPatchupService;
import com.daltetra.gh.core.services.artifacts.IArtifactWorkflowService;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.artifacts.context.EnrichedArtifactContext;
import com.daltetra.gh.core.services.plugins.PluginInstallScriptStep;
import com.daltetra.gh.core.services.python_execution.artifact_action.ArtifactActionScriptException;
import com.daltetra.gh.core.services.python_execution.artifact_action.ArtifactActionScriptRequest;
import com.daltetra.gh.core.services.python_execution.artifact_action.ArtifactActionScriptResponse;
import com.daltetra.gh.core.services.python_execution.autogovernance_script.AutoGovernanceScriptException;
import com.daltetra.gh.core.services.python_execution.autogovernance_script.AutoGovernanceScriptRequest;
import com.daltetra.gh.core.services.python_execution.autogovernance_script.AutoGovernanceScriptResponse;
import com.daltetra.gh.core.services.python_execution.instance_action.ActionScriptException;
import com.daltetra.gh.core.services.python_execution.instance_action.ActionScriptRequest;
import com.daltetra.gh.core.services.python_execution.instance_action.ActionScriptResponse;
import com.daltetra.gh.core.services.python_execution.logical_hooks.HooksExecutionResult;
import com.daltetra.gh.core.services.python_execution.logical_hooks.LogicalHookException;
import com.daltetra.gh.core.services.python_execution.logical_hooks.LogicalHookRequest;
import com.daltetra.gh.core.services.python_execution.logical_hooks.LogicalHookResponse;
import com.daltetra.gh.core.services.python_execution.logical_hooks.PostLogicalHookRequest;
import com.daltetra.gh.core.services.python_execution.logical_hooks.PostPhaseException;
import com.daltetra.gh.core.services.python_execution.migration_paths.MigrationPathException;
import com.daltetra.gh.core.services.python_execution.migration_paths.MigrationPathRequest;
import com.daltetra.gh.core.services.python_execution.migration_paths.MigrationPathResponse;
import com.daltetra.gh.core.services.python_execution.plugin_install_script.PluginInstallScriptRequest;
import com.daltetra.gh.core.services.python_execution.plugin_install_script.PluginInstallScriptResponse;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.utils.ITransactionHandler;
import com.daltetra.gh.core.services.utils.ITransactionScope;
import com.daltetra.gh.core.services.validation.IArtifactValidationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.utils.NeverForgettingQueue;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.model.LegacyGlobalScopePublicAPIKey;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service implementing IPythonExecutionService. Its own fields are only injected
 * collaborators and a static logger. The mutable state sits in the task queues of the inner
 * processor instances, which are obtained through retrieveOrCreateProcessor each time something is
 * scheduled.
 */
@Service
public class PythonExecutionService implements IPythonExecutionService {
    private static final DKULogger logger = DKULogger.getLogger("gh.services.python-execution");

    /**
     * Issues the ticket for each script run and expires it when the run ends. createTicket also
     * receives this service instance as one of its arguments.
     */
    @Autowired
    private APITicketService apiTicketService;

    /**
     * Validates a created or updated artifact before any hook runs, and again after each hook
     * replaces the artifact. A hook's ValidationException is rethrown as a LogicalHookException.
     */
    @Autowired
    private IArtifactValidationService artifactValidationService;

    /**
     * Patch-up runs right after the first validation and again after every hook that returns an
     * artifact, so each later hook receives a patched artifact.
     */
    @Autowired
    private IArtifactPatchupService artifactPatchupService;

    /**
     * Reloads artifacts by ID when queued tasks are processed, and stores artifacts updated by the
     * affected-artifact cascade.
     */
    @Autowired
    private IArtifactsDataService artifactsDataService;

    /**
     * Computes visible workflow steps for the legacy step ID, prepares workflows for saving, and
     * rebuilds a workflow from a step ID when a hook moved the artifact to another step.
     */
    @Autowired
    private IArtifactWorkflowService artifactWorkflowService;

    /**
     * Source of the four inner processors. The schedule methods only add tasks; nothing runs until
     * the runner calls process on a processor.
     */
    @Autowired
    private QueuedExecutionRunner queuedExecutionRunner;

    /**
     * Every processor opens one write transaction around its whole drain loop and commits only
     * after the loop ends. If a task throws, commit is never reached and the try-with-resources
     * closes the scope.
     */
    @Autowired
    private ITransactionHandler transactionHandler;

    /**
     * Executes the built requests and deserialises the replies into the given response class; a
     * single request or a sequential batch can be run.
     */
    @Autowired
    private IPythonExecutionKernelPool pythonExecutionKernelPool;

    /**
     * The migration script's output is parsed into an Artifact and forced to keep the source
     * artifact's ID and to carry migration.blueprintVersionIdTo. Its workflow is then prepared
     * against an enriched artifact built on the target version. An ERROR status or a missing
     * output becomes a MigrationPathException carrying migration.id. The artifact is returned but
     * not stored here; only its own ID is queued for the affected-artifact cascade.
     */
    @Override
    public Artifact applyBlueprintVersionMigrationPath(EnrichedArtifact enrichedArtifactToMigrate, BlueprintVersionMigrationPath migration, EnrichedBlueprintVersion enrichedTargetBlueprintVersion, @Nullable String authCtxIdentifier) throws IOException {
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.debug(() -> "Blueprint version migration path started on the artifact: " + enrichedArtifactToMigrate.artifact.id + ", " + migration.id + ", " + enrichedTargetBlueprintVersion.blueprintVersion.id.toString());
        MigrationPathResponse resp = applyMigrationPath(migration, enrichedArtifactToMigrate, enrichedTargetBlueprintVersion, authCtxIdentifier);
        // The ERROR check comes before the null-output check, so an ERROR reply fails with the
        // script's message even if it also returned an artifact.
        if(resp.status == PythonExecutionStatus.ERROR) {
            throw new MigrationPathException(resp.message, migration.id);
        } else if(resp.migratedArtifact == null) {
            throw new MigrationPathException("The migration path did not return any artifact value", migration.id);
        } else {
            Artifact artifact;
            try {
                // Do not use parseJSON
                artifact = JSON.parse(resp.migratedArtifact, Artifact.class);
                // Objects.equals also covers a script that dropped or nulled the ID. That case
                // counts as a replacement, logs the warning, and gets the original ID back.
                if(!Objects.equals(artifact.id, enrichedArtifactToMigrate.artifact.id)) {
                    logger.warn("The following migration path replaced the artifact ID: " + migration.id);
                    artifact.id = enrichedArtifactToMigrate.artifact.id;
                }
                // Set unconditionally, whatever the script wrote, and before the enriched wrapper
                // is built. The wrapper therefore holds an artifact that already carries the
                // target version ID.
                artifact.blueprintVersionId = migration.blueprintVersionIdTo;
                // The blueprint, version and trace come from the target version, while signoffs
                // and details carry over from the artifact being migrated. The three nulls leave
                // the remaining build arguments unset.
                EnrichedArtifact newEnrichedArtifact = EnrichedArtifact.build(enrichedTargetBlueprintVersion.blueprint, enrichedTargetBlueprintVersion.blueprintVersion,
                        enrichedTargetBlueprintVersion.blueprintVersionTrace, null, null, null, artifact,
                        enrichedArtifactToMigrate.signoffs, enrichedArtifactToMigrate.enrichedArtifactDetails);
                // The workflow is computed against the target-version wrapper and then written
                // onto the same migrated artifact object that is returned.
                artifact.workflow = artifactWorkflowService.prepareWorkflowForSaving(newEnrichedArtifact, artifact, true);
            } catch (JsonSyntaxException e) {
                // Do not print the JSON exception as it is not readable.
                throw new MigrationPathException(
                        "The following migration returned an invalid artifact value" + resp.migratedArtifact,
                        migration.id,
                        e
                );
            }
            // The duration covers the script run, parsing and workflow preparation, but not the
            // scheduling on the next line.
            logger.debug(() -> "Blueprint version migration path lasted " + stopwatch.elapsed().toMillis() + "ms on the artifact: " + enrichedArtifactToMigrate.artifact.id + ", " + migration.id + ", " + enrichedTargetBlueprintVersion.blueprintVersion.id.toString());
            // The ignore ID is null, so the add-then-remove step is skipped and the migrated
            // artifact's own ID is queued. When the affected-artifact processor runs, it reloads
            // that ID and applies its UPDATE hooks to whatever version has been stored by then.
            scheduleItemListToTreatWithHook(null, Lists.newArrayList(enrichedArtifactToMigrate.artifact.id), enrichedArtifactToMigrate.artifact.id, authCtxIdentifier);
            return artifact;
        }
    }

    /**
     * The autogovernance script's output is parsed into a JSON tree so that a type property can be
     * injected into childrenConfiguration before the final typed parse. The type depends on the
     * artifact's blueprint: the system project blueprint gives "project" and the saved model
     * blueprint gives "model". Any other blueprint with a childrenConfiguration is rejected. No
     * auth context identifier takes part; the ticket is the shared autogovernance key.
     */
    @Override
    public AutoGovernanceScriptOutput applyScriptForAutoGovernance(EnrichedArtifact dkuEnrichedArtifact, String script) throws IOException {
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.debug(() -> "Auto governance script started on the artifact: " + dkuEnrichedArtifact.artifact.id);
        AutoGovernanceScriptResponse resp = applyAutoGovernanceScript(script, dkuEnrichedArtifact);
        // As in the migration path, the ERROR status is checked first. An output that is present
        // still fails when the status is ERROR.
        if(resp.status == PythonExecutionStatus.ERROR) {
            throw new AutoGovernanceScriptException(resp.message, dkuEnrichedArtifact);
        } else if(resp.scriptOutput == null) {
            throw new AutoGovernanceScriptException(
                    "The script did not return an autogovernance configuration to use",
                    dkuEnrichedArtifact
            );
        } else {
            AutoGovernanceScriptOutput autoGovernanceScriptOutput;
            try {
                // Do not use parseJSON
                JsonObject jsonObject = JSON.parse(resp.scriptOutput, JsonObject.class);
                // Without a childrenConfiguration key the tree is passed through untouched,
                // whatever the blueprint. For example, {"childrenConfiguration":{}} on a project
                // artifact becomes {"childrenConfiguration":{"type":"project"}}.
                if (jsonObject.has("childrenConfiguration")) {
                    JsonObject childrenConfig = jsonObject.getAsJsonObject("childrenConfiguration");
                    // equals is called on the constant's blueprintId. A null blueprint id on the
                    // artifact compares false and falls through to the rejection branch instead of
                    // failing with a null dereference.
                    if (SystemProvidedConstants.DALTETRA_PROJECT.blueprintId.equals(dkuEnrichedArtifact.blueprint.id)) {
                        childrenConfig.addProperty("type", "project");
                    } else if (SystemProvidedConstants.DALTETRA_SAVED_MODEL.blueprintId.equals(dkuEnrichedArtifact.blueprint.id)) {
                        childrenConfig.addProperty("type", "model");
                    } else {
                        // This ValidationException is raised inside the try, but it is not a
                        // JsonSyntaxException, so it reaches the caller unwrapped rather than as
                        // an AutoGovernanceScriptException.
                        throw new ValidationException(String.format("artifact of `%s` and blueprint id `%s` cannot have a children configuration", dkuEnrichedArtifact.artifact.id, dkuEnrichedArtifact.blueprint.id));
                    }
                }
                // The edited tree goes back through a string, so the injected type property takes
                // part in the typed parse of AutoGovernanceScriptOutput.
                autoGovernanceScriptOutput = JSON.parse(jsonObject.toString(), AutoGovernanceScriptOutput.class);
            } catch (JsonSyntaxException e) {
                // Do not print the JSON exception as it is not readable.
                throw new AutoGovernanceScriptException(
                        "The autogovernance script returned an invalid configuration value: " + resp.scriptOutput,
                        dkuEnrichedArtifact,
                        e
                );
            }
            // Logged at debug level with the parsed output object, after the injection step.
            logger.debugV("Result of script governance on artifacts `%s` is `%s`", dkuEnrichedArtifact.artifact.id, autoGovernanceScriptOutput);
            logger.debug(() -> "Auto governance script lasted " + stopwatch.elapsed().toMillis() + "ms on the artifact: " + dkuEnrichedArtifact.artifact.id);
            return autoGovernanceScriptOutput;
        }
    }

    /**
     * Only an ERROR status becomes an ActionScriptException. Any other status, including a missing
     * one, is returned to the caller as is, message and all.
     */
    @Override
    public ActionScriptResponse applyInstanceAction(InstanceAction action, @Nullable String authCtxIdentifier, JsonObject params) throws IOException {
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.debug(() -> "Action started: " + action.id);
        // The ticket for this run is named after the action's ID, and the user identifier travels
        // inside the request rather than in the ticket.
        ActionScriptResponse resp = applyInstanceActionScript(action, authCtxIdentifier, params);
        if(resp.status == PythonExecutionStatus.ERROR) {
            throw new ActionScriptException(resp.message);
        } else {
            logger.debug(() -> "Action lasted " + stopwatch.elapsed().toMillis() + "ms: " + action.id);
            return resp;
        }
    }

    /**
     * The actionId is passed separately from the Action object and is used both in the request and
     * in the ticket identifier, together with the artifact ID. Only an ERROR status throws; every
     * other reply is returned.
     */
    @Override
    public ArtifactActionScriptResponse applyArtifactAction(String actionId, Action action, EnrichedArtifact enrichedArtifact, @Nullable String authCtxIdentifier, JsonObject params) throws IOException {
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.debug(() -> "Artifact action started on artifact: " + enrichedArtifact.artifact.id + ", " + actionId);
        ArtifactActionScriptResponse resp = applyArtifactActionScript(actionId, action, enrichedArtifact, authCtxIdentifier, params);
        if(resp.status == PythonExecutionStatus.ERROR) {
            throw new ArtifactActionScriptException(resp.message);
        } else {
            logger.debug(() -> "Artifact action lasted " + stopwatch.elapsed().toMillis() + "ms on artifact: " + enrichedArtifact.artifact.id + ", " + actionId);
            return resp;
        }
    }

    /**
     * Unlike the other entry points, this method checks no status at all. The caller receives the
     * reply as deserialised and must inspect its status itself.
     */
    @Override
    public PluginInstallScriptResponse applyPluginInstallScript(String pluginId, PluginInstallScriptStep installStep, String scriptFile, String script, JsonObject params) throws IOException {
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.debug(() -> String.format("Plugin install script %s started for plugin %s and step %s", scriptFile, pluginId, installStep));
        // The ticket supplier runs first. Its secret is then passed to the function, which returns
        // a request supplier for the kernel pool, so the request is built only once a ticket
        // exists.
        PluginInstallScriptResponse pluginInstallScriptResponse = applyPythonScript(
                () -> createTicketForPluginInstallScript(pluginId, installStep),
                ticketSecret -> () -> new PluginInstallScriptRequest(ticketSecret, script, pluginId, installStep, scriptFile, params),
                PluginInstallScriptResponse.class
        );
        logger.debug(() -> String.format("Plugin install script lasted : %s ms for script %s plugin %s and step %s", stopwatch.elapsed().toMillis(), scriptFile, pluginId, installStep));
        return pluginInstallScriptResponse;
    }
    /***********************************************************************************************
     *                                        Hook logic.                                          *
     ***********************************************************************************************/

    /**
     * @return an enriched artifact reflecting the changes done by the hooks.
     */
    @Override
    public HooksExecutionResult applyLogicalHooksForCreation(EnrichedArtifact newEnrichedArtifact, @Nullable String authCtxIdentifier) throws IOException {
        // CREATE has no previous artifact, so existing is passed as null and the hooks come from
        // the new artifact's blueprint version. The new artifact's ID is then passed as the ID to
        // ignore, so listing itself in artifactIdsToUpdate does not make it queue itself.
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.debug(() -> "Logical hooks (CREATE) started on the artifact: " + newEnrichedArtifact.artifact.id);
        // applyHooks replaces newEnrichedArtifact.artifact in place. The result wraps that same
        // enriched object, so the caller's reference already reflects what the hooks changed.
        HooksExecutionResult hooksExecutionResult = applyHooks(
                HookPhase.CREATE,
                getHookList(newEnrichedArtifact.blueprintVersion, HookPhase.CREATE),
                newEnrichedArtifact,
                null,
                authCtxIdentifier
        );
        logger.debug(() -> "Logical hooks (CREATE) lasted " + stopwatch.elapsed().toMillis() + "ms on the artifact: " + newEnrichedArtifact.artifact.id);
        scheduleItemListToTreatWithHook(newEnrichedArtifact.artifact.id, hooksExecutionResult.artifactIdsToUpdate, newEnrichedArtifact.artifact.id, authCtxIdentifier);
        return hooksExecutionResult;
    }

    /**
     * @return an enriched artifact reflecting the changes done by the hooks.
     */
    @Override
    public HooksExecutionResult applyLogicalHooksForUpdate(
            EnrichedArtifact newEnrichedArtifact,
            EnrichedArtifact existingEnrichedArtifact,
            @Nullable String authCtxIdentifier
    ) throws IOException {
        // The UPDATE hook list is read from the existing artifact's blueprint version, whereas
        // post-update hooks are read from the reloaded new artifact's version. The new artifact's
        // ID is the one ignored when the collected IDs are queued.
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.debug(() -> "Logical hooks (UPDATE) started on the artifact: " + existingEnrichedArtifact.artifact.id);
        HooksExecutionResult hooksExecutionResult = applyHooks(
                HookPhase.UPDATE,
                getHookList(existingEnrichedArtifact.blueprintVersion, HookPhase.UPDATE),
                newEnrichedArtifact,
                existingEnrichedArtifact,
                authCtxIdentifier
        );
        logger.debug(() -> "Logical hooks (UPDATE) lasted " + stopwatch.elapsed().toMillis() + "ms on the artifact: " + existingEnrichedArtifact.artifact.id);
        scheduleItemListToTreatWithHook(newEnrichedArtifact.artifact.id, hooksExecutionResult.artifactIdsToUpdate, newEnrichedArtifact.artifact.id, authCtxIdentifier);
        return hooksExecutionResult;
    }

    /**
     * @return an enriched artifact reflecting the changes done by the hooks.
     */
    @Override
    public HooksExecutionResult applyLogicalHooksForDeletion(EnrichedArtifact existingEnrichedArtifact, @Nullable String authCtxIdentifier) throws IOException {
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.debug(() -> "Logical hooks (DELETE) started on the artifact: " + existingEnrichedArtifact.artifact.id);

        // DELETE passes no new artifact. applyHooks then skips validation, patch-up and step
        // recomputation, ignores any artifact in the replies, and still gathers
        // artifactIdsToUpdate, from which the deleted ID is excluded just below.
        HooksExecutionResult hooksExecutionResult = applyHooks(
                HookPhase.DELETE,
                getHookList(existingEnrichedArtifact.blueprintVersion, HookPhase.DELETE),
                null,
                existingEnrichedArtifact,
                authCtxIdentifier
        );
        logger.debug(() -> "Logical hooks (DELETE) lasted " + stopwatch.elapsed().toMillis() + "ms on the artifact: " + existingEnrichedArtifact.artifact.id);
        scheduleItemListToTreatWithHook(existingEnrichedArtifact.artifact.id, hooksExecutionResult.artifactIdsToUpdate, existingEnrichedArtifact.artifact.id, authCtxIdentifier);
        return hooksExecutionResult;
    }

    /**
     * Post creation hooks are triggered asynchronously: a new queue item is created and processed later.
     * Post hooks cannot modify the artifact; a failure is reported by throwing an exception.
     *
     * @param newArtifactId The new artifact ID on which to run the post logical hooks
     * @param authCtxIdentifier The user performing the action
     */
    @Override
    public void schedulePostLogicalHooksForCreation(String newArtifactId, @Nullable String authCtxIdentifier) {
        // Only adds a task carrying the ID. When the processor runs, the artifact is reloaded by
        // that ID, so the post hooks see the stored state at that moment rather than a snapshot
        // from this call.
        queuedExecutionRunner
                .retrieveOrCreateProcessor(PostCreationHookProcessor.class, PostCreationHookProcessor::new)
                .addItem(new PostCreationHookTask(newArtifactId, authCtxIdentifier));
    }

    /**
     * Every exception is logged with its duration and rethrown wrapped by
     * PostPhaseException.dependentPostHooksFailed, including a NotFoundException when the artifact
     * has vanished. Thrown inside process, it ends the drain loop before commit, and tasks not yet
     * polled stay queued.
     */
    private void treatPostCreationHooks(String treatingArtifactId, @Nullable String authCtxIdentifier) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.debug(() -> "Post logical hooks (CREATE) started on the artifact: " + treatingArtifactId);
        try {
            // Loaded here rather than passed in, so the hooks run on the committed artifact,
            // including whatever changes other tasks made in between.
            EnrichedArtifact newEnrichedArtifact = artifactsDataService.getArtifact(treatingArtifactId);
            applyPostHooks(
                    HookPhase.CREATE,
                    getPostHookList(newEnrichedArtifact.blueprintVersion, HookPhase.CREATE),
                    newEnrichedArtifact,
                    null,
                    authCtxIdentifier
            );
            long elapsedMs = stopwatch.elapsed().toMillis();
            logger.debug("Post logical hooks (CREATE) succeeded in " + elapsedMs + "ms on the artifact: " + treatingArtifactId);
        } catch (Exception e) {
            // Post creation hooks failed
            long elapsedMs = stopwatch.elapsed().toMillis();
            logger.error("Post logical hooks (CREATE) failed in " + elapsedMs + "ms on the artifact: " + treatingArtifactId, e);
            throw PostPhaseException.dependentPostHooksFailed(treatingArtifactId, e);
        }
    }

    /**
     * Post update hooks are triggered asynchronously: a new queue item is created and processed later.
     * Post hooks cannot modify the artifact; a failure is reported by throwing an exception.
     *
     * @param newArtifactId The new artifact ID
     * @param existingEnrichedArtifact The artifact before the update
     */
    @Override
    public void schedulePostLogicalHooksForUpdate(String newArtifactId, EnrichedArtifact existingEnrichedArtifact, @Nullable String authCtxIdentifier) {
        // The task keeps the before-state snapshot, while the after-state is reloaded by
        // newArtifactId when the task is treated.
        queuedExecutionRunner
                .retrieveOrCreateProcessor(PostUpdateHookProcessor.class, PostUpdateHookProcessor::new)
                .addItem(new PostUpdateHookTask(newArtifactId, existingEnrichedArtifact, authCtxIdentifier));
    }

    /**
     * Post-update hooks are selected from the reloaded artifact's blueprint version. The snapshot
     * given as existing is passed to each hook untouched. Any failure is logged and rethrown
     * wrapped in the same way as for creation.
     */
    public void treatPostUpdateHooks(String newArtifactId, EnrichedArtifact existingEnrichedArtifact, @Nullable String authCtxIdentifier) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.debug("Post logical hooks (UPDATE) started on the artifact: " + newArtifactId);
        try {
            EnrichedArtifact newEnrichedArtifact = artifactsDataService.getArtifact(newArtifactId);
            applyPostHooks(
                    HookPhase.UPDATE,
                    getPostHookList(newEnrichedArtifact.blueprintVersion, HookPhase.UPDATE),
                    newEnrichedArtifact,
                    existingEnrichedArtifact,
                    authCtxIdentifier
            );
            long elapsedMs = stopwatch.elapsed().toMillis();
            logger.debug("Post logical hooks (UPDATE) succeeded in " + elapsedMs + "ms on the artifact: " + newArtifactId);
        } catch(Exception e) {
            // Post update hooks failed
            long elapsedMs = stopwatch.elapsed().toMillis();
            logger.error("Post logical hooks (UPDATE) failed in " + elapsedMs + "ms on the artifact: " + newArtifactId, e);
            throw PostPhaseException.dependentPostHooksFailed(newArtifactId, e);
        }
    }

    /**
     * Post deletion hooks are triggered asynchronously: a new queue item is created and processed later.
     * Post hooks cannot modify the artifact; a failure is reported by throwing an exception.
     *
     * @param existingEnrichedArtifact The artifact that was deleted
     */
    @Override
    public void schedulePostLogicalHooksForDeletion(EnrichedArtifact existingEnrichedArtifact, @Nullable String authCtxIdentifier) {
        // Once deleted, the artifact can no longer be reloaded, so the whole snapshot travels in
        // the task and supplies both the hook list and the hook input.
        queuedExecutionRunner
                .retrieveOrCreateProcessor(PostDeletionHookProcessor.class, PostDeletionHookProcessor::new)
                .addItem(new PostDeletionHookTask(existingEnrichedArtifact, authCtxIdentifier));
    }

    /**
     * No reload happens; the snapshot is the only input and the new artifact is null. The same
     * wrap-and-rethrow failure handling applies.
     */
    public void treatPostDeleteHooks(EnrichedArtifact existingEnrichedArtifact, @Nullable String authCtxIdentifier) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.debug("Post logical hooks (DELETE) started on the artifact: " + existingEnrichedArtifact.artifact.id);
        try {
            applyPostHooks(
                    HookPhase.DELETE,
                    getPostHookList(existingEnrichedArtifact.blueprintVersion, HookPhase.DELETE),
                    null,
                    existingEnrichedArtifact,
                    authCtxIdentifier
            );
            long elapsedMs = stopwatch.elapsed().toMillis();
            logger.debug("Post logical hooks (DELETE) succeeded in " + elapsedMs + "ms on the artifact: " + existingEnrichedArtifact.artifact.id);
        } catch(Exception e) {
            // Post deletion hooks failed
            long elapsedMs = stopwatch.elapsed().toMillis();
            logger.error("Post logical hooks (DELETE) failed in " + elapsedMs + "ms on the artifact: " + existingEnrichedArtifact.artifact.id, e);
            throw PostPhaseException.dependentPostHooksFailed(existingEnrichedArtifact.artifact.id, e);
        }
    }

    /***********************************************************************************************
     *                                        Private methods.                                     *
     ***********************************************************************************************/

    /*******************************************************
     *                   Migration path                    *
     *******************************************************/
    // Runs the migration path script on the artifact to migrate it to the target blueprint version.
    private MigrationPathResponse applyMigrationPath(
            BlueprintVersionMigrationPath migrationPath, EnrichedArtifact artifactToMigrate,
            EnrichedBlueprintVersion targetEnrichedBlueprintVersion, @Nullable String authCtxIdentifier
    ) throws IOException {
        // The ticket is named after the migration path. The request carries the path, the artifact
        // to migrate, the target version and the user identifier, and is built only once the
        // ticket secret exists.
        return applyPythonScript(
                () -> createTicketForMigrationPath(migrationPath),
                ticketSecret -> () -> new MigrationPathRequest(
                        ticketSecret,
                        migrationPath,
                        artifactToMigrate,
                        targetEnrichedBlueprintVersion,
                        authCtxIdentifier
                ),
                MigrationPathResponse.class
        );
    }

    /**
     * For a migration with id m1, the key id is migration-path__m1 and the label is "API Key for
     * migration path: m1". The description adds the migration name before that identifier.
     */
    private APITicketService.Ticket createTicketForMigrationPath(BlueprintVersionMigrationPath migration) throws IOException {
        String migrationIdentifier = "migration-path__" + migration.id;
        String apiKeyLabel = "API Key for migration path: " + migration.id;
        String apiKeyDesc = "API Key for migration migration: " + migration.name + ", " + migrationIdentifier;
        return createFakeAPIKeyAuthCtxFromIdentifiers(
                migrationIdentifier,
                apiKeyLabel,
                apiKeyDesc
        );
    }

    /**
     * Apply the autogovernance script on the artifact
     */
    private AutoGovernanceScriptResponse applyAutoGovernanceScript(String script,
            EnrichedArtifact enrichedArtifact) throws IOException {
        // Passed as a method reference because this ticket depends on no argument: every
        // autogovernance run gets a key with the same identifier.
        return applyPythonScript(
                this::createTicketForAutoGovernance,
                ticketSecret -> () -> new AutoGovernanceScriptRequest(
                        ticketSecret,
                        script,
                        enrichedArtifact
                ),
                AutoGovernanceScriptResponse.class
        );
    }

    /**
     * The identifier is fixed, so every autogovernance run creates a ticket under the same key id
     * and label; the label doubles as the description.
     */
    private APITicketService.Ticket createTicketForAutoGovernance() throws IOException {
        String identifier = "autogovernance-script";
        String apiKeyLabel = "API Key for autogovernance-script";
        return createFakeAPIKeyAuthCtxFromIdentifiers(
                identifier,
                apiKeyLabel,
                apiKeyLabel
        );
    }

    /**
     * Apply the instance action script
     */
    private ActionScriptResponse applyInstanceActionScript(InstanceAction action, @Nullable String authCtxIdentifier, JsonObject params) throws IOException {
        // Both the ID and the script come from the InstanceAction. The caller's params object goes
        // into the request as given.
        return applyPythonScript(
                () -> createTicketForInstanceAction(action),
                ticketSecret -> () -> new ActionScriptRequest(action.id, ticketSecret, action.script, authCtxIdentifier, params),
                ActionScriptResponse.class
        );
    }

    /**
     * The key id is built from the action's ID, while the label uses its display name. For id a1
     * the key id is action__a1.
     */
    private APITicketService.Ticket createTicketForInstanceAction(InstanceAction action) throws IOException {
        String actionIdentifier = "action__" + action.id;
        String apiKeyLabel = "API Key for action: " + action.name;
        String apiKeyDesc = "API Key for action: " + action.name + ", " + actionIdentifier;
        return createFakeAPIKeyAuthCtxFromIdentifiers(
                actionIdentifier,
                apiKeyLabel,
                apiKeyDesc
        );
    }

    /**
     * Apply the action script on the artifact
     */
    private ArtifactActionScriptResponse applyArtifactActionScript(String actionId, Action action, EnrichedArtifact enrichedArtifact, @Nullable String authCtxIdentifier, JsonObject params) throws IOException {
        // The enriched artifact goes into the request, while only its plain Artifact is used to
        // name the ticket.
        return applyPythonScript(
                () -> createTicketForArtifactAction(actionId, action, enrichedArtifact.artifact),
                ticketSecret -> () -> new ArtifactActionScriptRequest(actionId, ticketSecret, action.script, enrichedArtifact, authCtxIdentifier, params),
                ArtifactActionScriptResponse.class
        );
    }

    /**
     * Scoped to one artifact and action pair: artifact x1 with action id approve gives
     * artifact-action__x1__approve, so runs on different artifacts use different key ids.
     */
    private APITicketService.Ticket createTicketForArtifactAction(String actionId, Action action, Artifact artifact) throws IOException {
        String actionIdentifier = "artifact-action__" + artifact.id + "__" + actionId;
        String apiKeyLabel = "API Key for action: " + action.name;
        String apiKeyDesc = "API Key for action: " + action.name + ", " + actionIdentifier;
        return createFakeAPIKeyAuthCtxFromIdentifiers(
                actionIdentifier,
                apiKeyLabel,
                apiKeyDesc
        );
    }

    /**
     * The step enum's name is lowercased into the key id. For plugin p1 and a step named BUILD
     * this gives plugin-install-run__p1__build, which also appears in the label.
     */
    private APITicketService.Ticket createTicketForPluginInstallScript(String pluginId, PluginInstallScriptStep installStep) throws IOException {
        String pluginInstallRunIdentifier = "plugin-install-run__" + pluginId + "__" + installStep.name().toLowerCase();
        String apiKeyLabel = "API Key for plugin install run: " + pluginInstallRunIdentifier;
        return createFakeAPIKeyAuthCtxFromIdentifiers(
                pluginInstallRunIdentifier,
                apiKeyLabel,
                apiKeyLabel
        );
    }

    /**
     * Core of synchronous hooks. For CREATE and UPDATE it first validates, patches up and
     * recomputes the legacy step ID, then runs each hook in list order. Every reply that is not
     * ERROR replaces newEnrichedArtifact.artifact and is revalidated and patched before the next
     * hook. Because every request supplier reads the same enriched object, each hook sees the
     * output of the one before it. IDs to update are appended across hooks, duplicates included.
     */
    private HooksExecutionResult applyHooks(
            HookPhase hookPhase,
            List<LogicalHook> hooksToApply,
            @Nullable EnrichedArtifact newEnrichedArtifact,
            @Nullable EnrichedArtifact existingEnrichedArtifact,
            @Nullable String authCtxIdentifier
    ) throws IOException {
        List<String> artifactIdsToUpdate = new ArrayList<>();
        // For the non-DELETE phases, every caller in this class passes a non-null new artifact.
        // validateArtifact receives it before the null check below.
        if(hookPhase != HookPhase.DELETE) {
            // Validate the artifact first.
            artifactValidationService.validateArtifact(newEnrichedArtifact, existingEnrichedArtifact);
            // Patchup step before applying hooks.
            artifactPatchupService.patchupArtifact(newEnrichedArtifact);
            // Recompute the legacy step ID from the visible workflow steps.
            if (newEnrichedArtifact != null) {
                // The stepId set here is what the hooks receive. It is also the value
                // setHookArtifactWithWorkflow later compares against to detect whether a hook
                // moved the artifact to another step.
                newEnrichedArtifact.artifact.status.stepId = newEnrichedArtifact.artifact.getLegacyStepId(artifactWorkflowService.computeVisibleArtifactWorkflowSteps(newEnrichedArtifact));
            }
        }

        // With an empty hook list the loop does nothing. The pre-steps have still validated and
        // patched the artifact, and the result holds no IDs to update.
        for(LogicalHook hook: hooksToApply) {
            LogicalHookResponse resp = applyPythonScript(
                    () -> createTicketForLogicalHook(hook, newEnrichedArtifact, existingEnrichedArtifact),
                    ticketSecret -> () -> new LogicalHookRequest(
                            ticketSecret,
                            hook,
                            hookPhase,
                            existingEnrichedArtifact,
                            newEnrichedArtifact,
                            authCtxIdentifier
                    ),
                    LogicalHookResponse.class
            );
            // A reply with no status is treated as a failure rather than a success, and it is
            // checked before ERROR so that the comparison below never sees a null.
            if(resp.status == null) {
                throw new LogicalHookException(
                        "Unexpected error (logical hook did not return any statuses). Ask your administrator to investigate.",
                        hook.name,
                        existingEnrichedArtifact != null ? existingEnrichedArtifact : newEnrichedArtifact,
                        resp.fieldMessages
                );
            } else if(resp.status == PythonExecutionStatus.ERROR) {
                throw new LogicalHookException(
                        resp.message,
                        hook.name,
                        existingEnrichedArtifact != null ? existingEnrichedArtifact : newEnrichedArtifact,
                        resp.fieldMessages
                );
            } else if(hookPhase != HookPhase.DELETE) {
                // Update the new enriched artifact.
                if(resp.artifact == null) {
                    throw new LogicalHookException(
                            "Unexpected error (logical hook removed the artifact value). Ask your administrator to investigate.",
                            hook.name,
                            existingEnrichedArtifact != null ? existingEnrichedArtifact : newEnrichedArtifact,
                            resp.fieldMessages
                    );
                } else {
                    try {
                        // Do not use parseJSON
                        Artifact artifact = JSON.parse(resp.artifact, Artifact.class);
                        // A hook cannot change identity. Both the ID and the blueprint version ID
                        // are forced back to those of the artifact being processed, and the
                        // warning names that version and the hook.
                        if(!Objects.equals(artifact.id, newEnrichedArtifact.artifact.id)) {
                            logger.warn("The following logical hook replaced the artifact ID: " + newEnrichedArtifact.artifact.blueprintVersionId.toString() + ", " + hook.name);
                            artifact.id = newEnrichedArtifact.artifact.id;
                        }
                        if(!Objects.equals(artifact.blueprintVersionId, newEnrichedArtifact.artifact.blueprintVersionId)) {
                            logger.warn("The following logical hook replaced the artifact blueprintVersion ID: " + newEnrichedArtifact.artifact.blueprintVersionId.toString() + ", " + hook.name);
                            artifact.blueprintVersionId = newEnrichedArtifact.artifact.blueprintVersionId;
                        }
                        // Replaces the artifact on the enriched object and attaches a workflow
                        // derived from the hook's status, before the revalidation below.
                        setHookArtifactWithWorkflow(existingEnrichedArtifact, newEnrichedArtifact, artifact);
                    } catch(JsonSyntaxException e) {
                        throw new LogicalHookException(
                                "Unexpected error (logical hook returned an unparsable artifact value). Ask your administrator to investigate.",
                                hook.name,
                                existingEnrichedArtifact != null ? existingEnrichedArtifact : newEnrichedArtifact,
                                resp.fieldMessages,
                                e
                        );
                    }
                    // Validate the new artifact and patch it up so that it stays consistent.
                    try {
                        // Only a ValidationException is converted, without field messages. Any
                        // other exception from validation propagates as it is.
                        artifactValidationService.validateArtifact(newEnrichedArtifact, existingEnrichedArtifact);
                    } catch(ValidationException e) {
                        throw new LogicalHookException(
                                "Unexpected error (logical hook returned an invalid artifact). Ask your administrator to investigate.",
                                hook.name,
                                existingEnrichedArtifact != null ? existingEnrichedArtifact : newEnrichedArtifact,
                                null,
                                e
                        );
                    }
                    // Patching after every hook keeps the artifact consistent for the next hook
                    // and for the final result.
                    artifactPatchupService.patchupArtifact(newEnrichedArtifact);
                }
            }
            // Collected for every phase, DELETE included, in hook order and without removing
            // duplicates; the queue deals with repeats when the IDs are scheduled.
            artifactIdsToUpdate.addAll(resp.artifactIdsToUpdate);
        }
        // For CREATE and UPDATE this wraps the same object the caller passed in, now holding the
        // last hook's artifact. For DELETE it wraps null.
        return HooksExecutionResult.build(newEnrichedArtifact, artifactIdsToUpdate);
    }

    /**
     * Same status checks as applyHooks, but it sends a PostLogicalHookRequest and performs no
     * validation, patch-up or artifact replacement. It also ignores the reply's
     * artifactIdsToUpdate, so post hooks never add to the cascade. Nothing is returned; success
     * means no exception.
     */
    private void applyPostHooks(
            HookPhase hookPhase,
            List<LogicalHook> hooksToApply,
            @Nullable EnrichedArtifact newEnrichedArtifact,
            @Nullable EnrichedArtifact existingEnrichedArtifact,
            @Nullable String authCtxIdentifier
    ) throws IOException {
        for(LogicalHook hook: hooksToApply) {
            LogicalHookResponse resp = applyPythonScript(
                    () -> createTicketForLogicalHook(hook, newEnrichedArtifact, existingEnrichedArtifact),
                    ticketSecret -> () -> new PostLogicalHookRequest(
                            ticketSecret,
                            hook,
                            hookPhase,
                            existingEnrichedArtifact,
                            newEnrichedArtifact,
                            authCtxIdentifier
                    ),
                    LogicalHookResponse.class
            );
            if(resp.status == null) {
                throw new LogicalHookException(
                        "Unexpected error (logical hook did not return any statuses). Ask your administrator to investigate.",
                        hook.name,
                        existingEnrichedArtifact != null ? existingEnrichedArtifact : newEnrichedArtifact,
                        resp.fieldMessages
                );
            } else if(resp.status == PythonExecutionStatus.ERROR) {
                throw new LogicalHookException(
                        resp.message,
                        hook.name,
                        existingEnrichedArtifact != null ? existingEnrichedArtifact : newEnrichedArtifact,
                        resp.fieldMessages
                );
            }
        }
    }

    private APITicketService.Ticket createTicketForLogicalHook(LogicalHook hook, @Nullable EnrichedArtifact newEnrichedArtifact, @Nullable EnrichedArtifact existingEnrichedArtifact) throws IOException {
        // Prefers the existing artifact and falls back to the new one. If both are null the
        // Optional is empty, and the identifier and description drop their blueprint parts.
        Optional<EnrichedArtifact> anyEnrichedArtifact = Optional.ofNullable(Optional.ofNullable(existingEnrichedArtifact).orElse(newEnrichedArtifact));
        // For blueprint Risk with version name v2 this gives "Risk (v2)". A blank version name
        // gives just "Risk", without parentheses.
        Optional<String> blueprintVersionName = anyEnrichedArtifact.map(ea -> ea.blueprint.name + (StringUtils.isNotBlank(ea.blueprintVersion.name) ? " (" + ea.blueprintVersion.name + ")" : ""));
        Optional<String> blueprintVersionId = anyEnrichedArtifact.map(ea -> ea.blueprintVersion.id.blueprintId + "-" + ea.blueprintVersion.id.versionId);
        // With blueprintId bp, versionId 3 and hook check, the key id is
        // logical-hook__bp-3__check. Without an artifact it is logical-hook__check.
        String hookIdentifier = "logical-hook__" + blueprintVersionId.map(s -> s + "__").orElse("") + hook.name;
        String apiKeyLabel = "API Key for logical hook: " + hook.name;
        String apiKeyDesc = "API Key for logical hook: " + blueprintVersionName.map(s -> s + ", ").orElse("") + hook.name + ", " + hookIdentifier;
        return createFakeAPIKeyAuthCtxFromIdentifiers(
                hookIdentifier,
                apiKeyLabel,
                apiKeyDesc
        );
    }

    /**
     * Installs a hook's artifact on the enriched object and gives it a workflow. If the hook
     * changed the legacy stepId, the artifact is swapped in first, because
     * getArtifactWorkflowFromInputStepId reads the hook's status through newEnrichedArtifact.
     * Otherwise prepareWorkflowForSaving runs while the enriched object still holds the previous
     * artifact and the hook's artifact is passed separately, and the swap comes after. For CREATE
     * the existing argument is null.
     */
    private void setHookArtifactWithWorkflow(EnrichedArtifact existingEnrichedArtifact, EnrichedArtifact newEnrichedArtifact, Artifact hookArtifact) {
        // The context container is opened or reused for exactly the workflow computation below and
        // closed when the block exits, on both paths.
        try(EnrichedArtifactContext.EnrichedArtifactContextContainer enrichedArtifactContext = EnrichedArtifactContext.attachNewContextOrKeepExistingOne()) {
            // Holds the value computed before the hooks, or the value left by the previous hook.
            String legacyStepId = newEnrichedArtifact.artifact.status.stepId;
            if(!Objects.equals(hookArtifact.status.stepId, legacyStepId)) {
                // The hook changed the legacy step ID: compute the workflow from that step.
                newEnrichedArtifact.artifact = hookArtifact;
                hookArtifact.workflow = artifactWorkflowService.getArtifactWorkflowFromInputStepId(
                        existingEnrichedArtifact,
                        newEnrichedArtifact  // Status with value from hook should be observed.
                );
            } else {
                // Same step: prepare the workflow of the hook artifact for saving.
                hookArtifact.workflow = artifactWorkflowService.prepareWorkflowForSaving(newEnrichedArtifact, hookArtifact, true);
                newEnrichedArtifact.artifact = hookArtifact;
            }
        }
    }

    /**
     * Keeps declaration order, which fixes the order applyHooks runs hooks in. A hook that lists
     * several phases is picked in each of them.
     */
    private List<LogicalHook> getHookList(BlueprintVersion blueprintVersion, HookPhase hookPhase) {
        return blueprintVersion.logicalHookList.stream()
                .filter(hook -> hook.phases.contains(hookPhase))
                .collect(Collectors.toList());
    }

    /**
     * Same filter over the separate post-hook list, used only by the post-hook treatments.
     */
    private List<LogicalHook> getPostHookList(BlueprintVersion blueprintVersion, HookPhase hookPhase) {
        return blueprintVersion.postLogicalHookList.stream()
                .filter(hook -> hook.phases.contains(hookPhase))
                .collect(Collectors.toList());
    }

    /*******************************************************
     *                     Scheduling                      *
     *******************************************************/

    /**
     * Create new scheduled items for treating affected artifact by logical hooks
     */
    private void scheduleItemListToTreatWithHook(
            @Nullable String artifactIdToIgnore,
            List<String> artifactIdsToUpdate,
            String contextualArtifactId,
            @Nullable String authCtxIdentifier
    ) {
        // One processor receives all affected-artifact tasks, whichever entry point scheduled
        // them.
        AffectedArtifactProcessor affectedArtifactProcessor = queuedExecutionRunner.retrieveOrCreateProcessor(AffectedArtifactProcessor.class, AffectedArtifactProcessor::new);
        // A null or blank ID skips this step. The migration path passes null so that its own
        // artifact gets queued.
        if(StringUtils.isNotBlank(artifactIdToIgnore)) {
            // Let us remove this ID from ever considering treating it in the future
            AffectedArtifactTask ignoredTask = new AffectedArtifactTask(contextualArtifactId, authCtxIdentifier, artifactIdToIgnore);
            // Add must come before remove: removing alone would touch nothing pending. Together
            // they leave no pending task for this ID, while the task has still passed through the
            // queue, which is keyed by artifactId.
            affectedArtifactProcessor.addItem(ignoredTask);
            affectedArtifactProcessor.removeItem(ignoredTask);
        }
        // Each task records the originating artifact and the user, which treatAffectedArtifact
        // uses for its log messages and for the hooks it runs.
        for (String artifactId: artifactIdsToUpdate) {
            // The queue merges the same ID so that it is treated only once
            affectedArtifactProcessor.addItem(new AffectedArtifactTask(contextualArtifactId, authCtxIdentifier, artifactId));
        }
    }

    /**
     * Reloads the artifact and runs its UPDATE hooks with the same object as both new and
     * existing, so the artifact replacement is visible through either reference. It then stores
     * the result and schedules post-update hooks, passing that same object as the before-state.
     * IDs requested by these hooks go back into the very queue being drained and are treated in
     * the same loop and transaction.
     */
    private void treatAffectedArtifact(String contextualArtifactId, @Nullable String authCtxIdentifier, String artifactId, AffectedArtifactProcessor affectedArtifactProcessor) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        try {
            // Patchup of the hook artifact already performed by the hooks engine
            EnrichedArtifact affectedArtifact = artifactsDataService.getArtifact(artifactId);
            // No ignore step is applied here. If this artifact's hooks list its own ID, the result
            // of addItem alone decides whether it is queued again.
            HooksExecutionResult affectedArtifactHooksExecutionResult = applyHooks(
                    HookPhase.UPDATE,
                    getHookList(affectedArtifact.blueprintVersion, HookPhase.UPDATE),
                    affectedArtifact,
                    affectedArtifact,
                    authCtxIdentifier
            );
            // Stored before the post hooks are scheduled; the post-update treatment later reloads
            // it by ID.
            artifactsDataService.storeArtifact(affectedArtifactHooksExecutionResult.newEnrichedArtifact, false);
            schedulePostLogicalHooksForUpdate(affectedArtifactHooksExecutionResult.newEnrichedArtifact.artifact.id, affectedArtifact, authCtxIdentifier);
            // Queue the artifacts affected by this artifact's hooks so that the propagation continues.
            Set<String> addedArtifactIds = affectedArtifactHooksExecutionResult.artifactIdsToUpdate.stream()
                    .filter(artifactIdToUpdate -> affectedArtifactProcessor.addItem(new AffectedArtifactTask(contextualArtifactId, authCtxIdentifier, artifactIdToUpdate)))
                    .collect(Collectors.toSet());
            if(CollectionUtils.isNotEmpty(addedArtifactIds)) {
                logger.debug("IDs added to the queue of artifactIdsToUpdate as a result of logical hooks execution of phase \"" + HookPhase.UPDATE + "\" in artifact \"" + artifactId + "\": " + String.join(",", addedArtifactIds));
            }
        } catch (NotFoundException e) {
            logger.info("Artifact " + artifactId + " was not found while trying to apply hooks for artifact " + contextualArtifactId + "." +
                    "This can happen if " + artifactId + " was deleted while those hooks were being applied.");
        } catch (Exception e) {
            // Any other failure becomes a RuntimeException carrying a user-facing message with the
            // originating artifact's ID. It escapes process before commit.
            throw new RuntimeException("Your action has been successfully executed, however there was a problem while running dependent hooks. " +
                    "It is possible that some dependent items were not correctly updated. Reload the page to have the latest changes. " +
                    "If the problem persists, please write down the artifact id (" + contextualArtifactId + ") " +
                    " and contact your administrator.", e);
        }
        finally {
            // Runs on success, on a skipped missing artifact and on failure, so every treatment
            // logs its duration.
            logger.debug("Treatment of logical hooks execution on "+ artifactId + " lasted " + stopwatch.elapsed().toMillis() + " ms as a result of logical hook execution of \"" + contextualArtifactId + "\"");
        }
    }

    /*******************************************************
     *                    Globals                          *
     *******************************************************/

    private APITicketService.Ticket createFakeAPIKeyAuthCtxFromIdentifiers(String apiKeyId, String apiKeyLabel, String apiKeyDescription) throws IOException {
        // Builds an API key object in memory whose id and createdBy are both the given identifier,
        // with the current time as creation date. It wraps the key in an auth context and asks the
        // ticket service for a ticket under the same identifier.
        LegacyGlobalScopePublicAPIKey publicAPIAPIKey = new LegacyGlobalScopePublicAPIKey();
        // Fake information.
        publicAPIAPIKey.id = apiKeyId;
        publicAPIAPIKey.label = apiKeyLabel;
        publicAPIAPIKey.description = apiKeyDescription;
        publicAPIAPIKey.createdBy = apiKeyId;
        publicAPIAPIKey.createdOn = System.currentTimeMillis();
        // Every kind of script run gets this global permission through its ticket. The caller's
        // authCtxIdentifier is never given to the ticket; it travels inside the request.
        publicAPIAPIKey.getGlobalPermissions().setGovernArchitect(true);

        DSSAuthCtx publicAPIAuthCtx = DSSAuthCtx.forAPIKey(publicAPIAPIKey);
        // The ticket returned is the one produced by withRefreshableAuthCtx(false), and that is
        // the ticket applyPythonScript later expires.
        return apiTicketService.createTicket(publicAPIAuthCtx, apiKeyId, this).withRefreshableAuthCtx(false);
    }

    /*******************************************************
     *                    Core method                      *
     *******************************************************/
    private <REQ extends PythonExecutionRequest, RESP extends PythonExecutionResponse> RESP applyPythonScript(
            ExceptionUtils.ThrowingSupplier<APITicketService.Ticket, IOException> ticketSupplier,
            Function<String, Supplier<REQ>> requestSupplierTicketFunction,
            Class<RESP> responseClass
    ) throws IOException {
        // Starts as null so the finally block can tell whether a ticket was created. If the
        // supplier throws, there is nothing to expire.
        APITicketService.Ticket ticket = null;
        try {
            ticket = ticketSupplier.get();
            // Only the secret string reaches the request builder. The builder returns a supplier,
            // so the pool decides when the request object is actually built.
            Supplier<REQ> requestSupplier = requestSupplierTicketFunction.apply(ticket.getSecret());
            return pythonExecutionKernelPool.executePythonScript(requestSupplier, responseClass);
        } finally {
            if (ticket != null) {
                // Runs whether the pool returns, throws or fails to deserialise, so no ticket
                // outlives its run.
                apiTicketService.expireTicket(ticket);
            }
        }
    }

    /*******************************************************
     *                    Bulk core method                      *
     *******************************************************/
    private <REQ extends PythonExecutionRequest, RESP extends PythonExecutionResponse> RESP applyPythonScriptsSequentially(
            ExceptionUtils.ThrowingSupplier<APITicketService.Ticket, IOException> ticketSupplier,
            Class<REQ> requestClass,
            Function<String, ExceptionUtils.ThrowingSupplier<REQ, IOException>> requestsSupplierTicketFunction,
            Class<RESP> responseClass,
            ExceptionUtils.ThrowingConsumer<IPythonExecutionKernelPool.RequestResponseData<REQ, RESP>, IOException> postResponseConsumer,
            Object executionLoggingObject
    ) throws IOException {
        // Batch form: one ticket is created for the whole batch and its secret goes to the
        // function that produces the request supplier. The pool also receives the request class, a
        // consumer for each request and response pair, and an object for logging. The single
        // ticket is expired once the pool call returns or throws.
        APITicketService.Ticket ticket = null;
        try {
            ticket = ticketSupplier.get();
            return pythonExecutionKernelPool.executePythonScriptsSequentially(requestClass, requestsSupplierTicketFunction.apply(ticket.getSecret()), responseClass, postResponseConsumer, executionLoggingObject);
        } finally {
            if (ticket != null) {
                apiTicketService.expireTicket(ticket);
            }
        }
    }

    /*******************************************************
     *                    Post Creation                    *
     *******************************************************/

    public record PostCreationHookTask(String treatingArtifactId, @Nullable String authCtxIdentifier) {}

    /**
     * Inner, non-static class, so process can reach transactionHandler and the outer treat
     * methods. Its queue is keyed by the artifact ID.
     */
    public class PostCreationHookProcessor implements QueuedExecutionProcessor<PostCreationHookTask> {
        /**
         * The key extractor handed to the queue is the task's treatingArtifactId.
         */
        private final Queue<PostCreationHookTask> tasks = new NeverForgettingQueue<>(PostCreationHookTask::treatingArtifactId);

        @Override
        public int order() {
            // All three post-hook processors return 200, while the affected-artifact processor
            // returns 100. How the runner uses the value is decided outside this class.
            return 200;
        }

        @Override
        public boolean addItem(PostCreationHookTask task) {
            // Returns the queue's answer, so the caller can tell whether the task was accepted.
            return tasks.add(task);
        }

        @Override
        public boolean removeItem(PostCreationHookTask task) {
            return tasks.remove(task);
        }

        @Override
        public boolean hasItems() {
            return !tasks.isEmpty();
        }

        @Override
        public void process(QueuedExecutorContext queuedExecutorContext) {
            PostCreationHookTask task;
            // One transaction covers every task drained in this call, and commit happens only if
            // none of them throws.
            try(ITransactionScope ts = transactionHandler.openNewWriteTransaction()) {
                // Polls until the queue is empty, so tasks added while draining are also treated
                // before commit.
                while ((task = tasks.poll()) != null) {
                    treatPostCreationHooks(task.treatingArtifactId(), task.authCtxIdentifier());
                }
                ts.commit();
            }
        }
    }

    /*******************************************************
     *                     Post Update                     *
     *******************************************************/

    public record PostUpdateHookTask(String newArtifactId, EnrichedArtifact existingEnrichedArtifact, @Nullable String authCtxIdentifier) {}

    /**
     * Same structure as the creation processor, keyed by newArtifactId. Each task carries its own
     * before-state snapshot.
     */
    public class PostUpdateHookProcessor implements QueuedExecutionProcessor<PostUpdateHookTask> {
        private final Queue<PostUpdateHookTask> tasks = new NeverForgettingQueue<>(PostUpdateHookTask::newArtifactId);

        @Override
        public int order() {
            return 200;
        }

        @Override
        public boolean addItem(PostUpdateHookTask task) {
            // The result reports whether the queue accepted the task.
            return tasks.add(task);
        }

        @Override
        public boolean removeItem(PostUpdateHookTask task) {
            return tasks.remove(task);
        }

        @Override
        public boolean hasItems() {
            return !tasks.isEmpty();
        }

        @Override
        public void process(QueuedExecutorContext queuedExecutorContext) {
            PostUpdateHookTask task;
            try(ITransactionScope ts = transactionHandler.openNewWriteTransaction()) {
                // Drains until empty inside the single write transaction. A wrapped failure from a
                // task leaves the rest queued and skips commit.
                while ((task = tasks.poll()) != null) {
                    treatPostUpdateHooks(task.newArtifactId(), task.existingEnrichedArtifact(), task.authCtxIdentifier());
                }
                ts.commit();
            }
        }
    }

    /*******************************************************
     *                     Post Deletion                    *
     *******************************************************/

    public record PostDeletionHookTask(EnrichedArtifact existingEnrichedArtifact, @Nullable String authCtxIdentifier) {}

    /**
     * Keyed by the deleted artifact's ID, which is read from the snapshot the task carries.
     */
    public class PostDeletionHookProcessor implements QueuedExecutionProcessor<PostDeletionHookTask> {
        private final Queue<PostDeletionHookTask> tasks = new NeverForgettingQueue<>(task -> task.existingEnrichedArtifact().artifact.id);

        @Override
        public int order() {
            return 200;
        }

        @Override
        public boolean addItem(PostDeletionHookTask task) {
            return tasks.add(task);
        }

        @Override
        public boolean removeItem(PostDeletionHookTask task) {
            return tasks.remove(task);
        }

        @Override
        public boolean hasItems() {
            return !tasks.isEmpty();
        }

        @Override
        public void process(QueuedExecutorContext queuedExecutorContext) {
            PostDeletionHookTask task;
            try(ITransactionScope ts = transactionHandler.openNewWriteTransaction()) {
                // Each task supplies its own snapshot; nothing is reloaded for deletions.
                while ((task = tasks.poll()) != null) {
                    treatPostDeleteHooks(task.existingEnrichedArtifact(), task.authCtxIdentifier());
                }
                ts.commit();
            }
        }
    }

    /*******************************************************
     *                    Affected artifact                *
     *******************************************************/

    public record AffectedArtifactTask(String contextualArtifactId, @Nullable String authCtxIdentifier, String artifactId) {}

    /**
     * Drives the affected-artifact cascade. Its queue is keyed by the target artifactId, and its
     * order value is lower than that of the post-hook processors.
     */
    public class AffectedArtifactProcessor implements QueuedExecutionProcessor<AffectedArtifactTask> {
        private final Queue<AffectedArtifactTask> tasks = new NeverForgettingQueue<>(AffectedArtifactTask::artifactId);

        @Override
        public int order() {
            return 100;
        }

        @Override
        public boolean addItem(AffectedArtifactTask task) {
            // treatAffectedArtifact uses this return value to decide which cascaded IDs to log as
            // newly queued.
            return tasks.add(task);
        }

        @Override
        public boolean removeItem(AffectedArtifactTask task) {
            return tasks.remove(task);
        }

        @Override
        public boolean hasItems() {
            return !tasks.isEmpty();
        }

        @Override
        public void process(QueuedExecutorContext queuedExecutorContext) {
            AffectedArtifactTask task;
            try(ITransactionScope ts = transactionHandler.openNewWriteTransaction()) {
                while ((task = tasks.poll()) != null) {
                    // Passes this processor so treatAffectedArtifact can add cascaded tasks to the
                    // same queue the loop is polling.
                    treatAffectedArtifact(task.contextualArtifactId(), task.authCtxIdentifier(), task.artifactId(), this);
                }
                // Reached only after the cascade, including any tasks added during it, has fully
                // drained without an escaping exception.
                ts.commit();
            }
        }
    }
}
