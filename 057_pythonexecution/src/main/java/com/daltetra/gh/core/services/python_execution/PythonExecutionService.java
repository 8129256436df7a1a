/*
 * Runs Python scripts attached to governance items (logical hooks on create, update and delete,
 * blueprint version migration paths, artifact actions, instance actions and auto-governance
 * scripts) in one shared kernel, and turns their replies into Java results or exceptions. Every
 * run goes through the generic applyHook: it takes a timed lock, creates a ticket with
 * govern-manage permission whose secret goes into the request, restarts the kernel if needed,
 * executes, and expires the ticket. Logical hooks run in order against the new artifact, with
 * validation and patch-up before the first and after each one. Artifact ids returned by hooks are
 * queued and, after the commit, re-run through their update hooks in a new transaction until no
 * new ids appear.
 */
package com.daltetra.gh.core.services.python_execution;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.base.Stopwatch;
import com.daltetra.gh.core.kernel.GHPythonKernel;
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
import com.daltetra.gh.core.services.python_execution.artifact_action.ArtifactActionScriptException;
import com.daltetra.gh.core.services.python_execution.artifact_action.ArtifactActionScriptResponse;
import com.daltetra.gh.core.services.python_execution.autogovernance_script.AutoGovernanceScriptException;
import com.daltetra.gh.core.services.python_execution.autogovernance_script.AutoGovernanceScriptResponse;
import com.daltetra.gh.core.services.python_execution.instance_action.InstanceActionScriptException;
import com.daltetra.gh.core.services.python_execution.instance_action.InstanceActionScriptResponse;
import com.daltetra.gh.core.services.python_execution.logical_hooks.HooksExecutionResult;
import com.daltetra.gh.core.services.python_execution.logical_hooks.LogicalHookException;
import com.daltetra.gh.core.services.python_execution.logical_hooks.LogicalHookResponse;
import com.daltetra.gh.core.services.python_execution.migration_paths.MigrationPathException;
import com.daltetra.gh.core.services.python_execution.migration_paths.MigrationPathResponse;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.utils.TransactionUtils;
import com.daltetra.gh.core.services.validation.IArtifactValidationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.utils.NeverForgettingQueue;
import com.daltetra.gh.security.GHAuthCtx;
import com.daltetra.gh.security.model.LegacyGlobalScopePublicAPIKey;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
public class PythonExecutionService implements IPythonExecutionService {
    @Autowired
    private APITicketService apiTicketService;
    @Autowired
    private IArtifactValidationService artifactValidationService;
    @Autowired
    private IArtifactPatchupService artifactPatchupService;
    @Autowired
    private IArtifactsDataService artifactsDataService;
    @Autowired
    private IArtifactWorkflowService artifactWorkflowService;
    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * Single kernel shared by all script runs; replaced by startKernel when it is null or
     * finished, and read by applyHook only while the lock is held.
     */
    private GHPythonKernel _kernel;

    /**
     * Serializes script runs so only one request reaches the kernel at a time; applyHook uses
     * tryLock with a timeout so a caller gets an IOException instead of waiting without bound.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * Starts the kernel when the bean is created so the first request does not pay the start-up
     * cost; an exception here propagates out of the Spring init callback and fails bean creation.
     */
    @PostConstruct
    void init() throws Exception {
        startKernel();
    }

    /**
     * Synchronized so concurrent callers cannot both see a missing or finished kernel and create
     * two. The second constructor argument is a callback given to the kernel; when invoked it
     * calls startKernel again on a new thread, so a replacement kernel is built outside the thread
     * that invoked the callback, and errors there are only logged.
     */
    private synchronized void startKernel() throws Exception {
        if (_kernel == null || _kernel.isFinished()) {
            _kernel = new GHPythonKernel("Govern-Kernel", () -> new Thread(() -> {
                try {
                    startKernel();
                } catch (Exception e) {
                    logger.error("Unexpected error (python kernel cannot start). Ask your administrator to investigate.", e);
                }
            }).start());
            _kernel.start();
        }
    }

    /**
     * Common execution path for every script type: the ticket supplier runs first, then the
     * request supplier, and the ticket secret and execution timeout are set on the request before
     * it is sent. The kernel's reply is deserialized into clazz, and the ticket is expired only
     * after execute returns.
     */
    private <REQ extends PythonExecutionRequest, RESP extends PythonExecutionResponse> RESP applyHook(
            ExceptionUtils.ThrowingSupplier<APITicketService.Ticket, IOException> ticketSupplier,
            Supplier<REQ> requestSupplier,
            Class<RESP> clazz) throws IOException {
        try {
            // Read on every call, so a changed setting applies to the next run; the default wait
            // is 30000 ms.
            long timeoutMs = DKUApp.getParams().getLongParam("dku.govern.python-execution.lock-timeout", 30000);
            if (!lock.tryLock(timeoutMs, TimeUnit.MILLISECONDS)) {
                throw new IOException("Cannot perform the action: unable to start the script (acquiring python execution lock was too long: " + timeoutMs + "ms). Ask your administrator to investigate.");
            }

            try {
                // The ticket is created only once the lock is held, so its lifetime covers just
                // this run rather than the time spent waiting.
                APITicketService.Ticket ticket = ticketSupplier.get();
                REQ req = requestSupplier.get();
                req.ticketSecret = ticket.getSecret();
                // Execution timeout (default 60000 ms) travels with the request to the kernel; it
                // is separate from the lock wait above.
                req.timeout = DKUApp.getParams().getLongParam("dku.govern.python-execution.execution-timeout", 60000);

                try {
                    // Called on each run so a kernel that has finished since the last call is
                    // replaced; when the current kernel is still running this does nothing.
                    startKernel();
                } catch (Exception e) {
                    throw new IOException("Unexpected error (python kernel cannot start). Ask your administrator to investigate.", e);
                }

                RESP resp = _kernel.execute(req, clazz);
                // Expiring right after the reply arrives means the credentials handed to the
                // script stop working once its result is in hand.
                apiTicketService.expireTicket(ticket);
                return resp;
            } finally {
                // This finally block is entered only after tryLock succeeded, so unlock is never
                // called without holding the lock.
                lock.unlock();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by tryLock before converting the interruption
            // into an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Unexpected error (python execution lock acquiring was interrupted). Ask your administrator to investigate.", e);
        }
    }

    /**
     * Logical-hook variant: adds debug logging with timing around the generic applyHook. On create
     * only the new artifact is set, on delete only the existing one, on update both.
     */
    private LogicalHookResponse applyHook(HookPhase hookPhase, LogicalHook hook,
                                          @Nullable EnrichedArtifact newEnrichedArtifact,
                                          @Nullable EnrichedArtifact existingEnrichedArtifact
    ) throws IOException {
        // The existing artifact is preferred for log messages, so update and delete log the stored
        // item and create logs the incoming one.
        EnrichedArtifact enrichedArtifactHook = existingEnrichedArtifact != null ? existingEnrichedArtifact : newEnrichedArtifact;
        // The elapsed time covers the lock wait, ticket creation and kernel run, not only the
        // script itself.
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.debug(() -> "Logical hook started on the artifact: " + enrichedArtifactHook.artifact.id + ", " + enrichedArtifactHook.artifact.blueprintVersionId.toString() + ", {hookPhase: " + hookPhase.name() + ", hookName: " + hook.name + "}");
        LogicalHookResponse result = applyHook(
                () -> createTicketForLogicalHook(hook, newEnrichedArtifact, existingEnrichedArtifact),
                () -> {
                    PythonExecutionRequest.LogicalHookRequest req = new PythonExecutionRequest.LogicalHookRequest();
                    req.hookPhase = hookPhase;
                    req.hook = hook;
                    req.existingEnrichedArtifact = existingEnrichedArtifact;
                    req.newEnrichedArtifact = newEnrichedArtifact;
                    return req;
                },
                LogicalHookResponse.class);
        logger.debug(() -> "Logical hook lasted " + stopwatch.elapsed().toMillis() + " ms on the artifact: " + enrichedArtifactHook.artifact.id + ", " + enrichedArtifactHook.artifact.blueprintVersionId.toString() + ", {hookPhase: " + hookPhase.name() + ", hookName: " + hook.name + "}");
        return result;
    }

    /**
     * Sends the source artifact and the target blueprint version to the migration script; the
     * ticket is keyed by the migration path id.
     */
    private MigrationPathResponse applyMigration(BlueprintVersionMigrationPath migrationPath, EnrichedArtifact artifactToMigrate, EnrichedBlueprintVersion targetEnrichedBlueprintVersion) throws IOException {
        return applyHook(
                () -> createTicketForMigration(migrationPath),
                () -> {
                    PythonExecutionRequest.MigrationPathRequest req = new PythonExecutionRequest.MigrationPathRequest();
                    req.migrationPath = migrationPath;
                    req.sourceEnrichedArtifact = artifactToMigrate;
                    req.targetEnrichedBlueprintVersion = targetEnrichedBlueprintVersion;
                    return req;
                },
                MigrationPathResponse.class);
    }

    /**
     * The ticket identifies the artifact and action id, while authCtxIdentifier is passed to the
     * script separately in the request.
     */
    private ArtifactActionScriptResponse applyArtifactAction(Action action, String actionId,
                                                             EnrichedArtifact dkuEnrichedArtifact,
                                                             String authCtxIdentifier,
                                                             JsonObject params) throws IOException {
        return applyHook(
                () -> createTicketForArtifactAction(action, actionId, dkuEnrichedArtifact.artifact),
                () -> {
                    PythonExecutionRequest.ArtifactActionScriptRequest req = new PythonExecutionRequest.ArtifactActionScriptRequest();
                    req.dkuEnrichedArtifact = dkuEnrichedArtifact;
                    req.authCtxIdentifier = authCtxIdentifier;
                    req.params = params;
                    req.script = action.script;
                    return req;
                },
                ArtifactActionScriptResponse.class);
    }

    /**
     * Instance actions carry no artifact, so the request holds only the script, the params and the
     * caller identifier.
     */
    private InstanceActionScriptResponse applyInstanceAction(InstanceAction action, String authCtxIdentifier,
                                                             JsonObject params) throws IOException {
        return applyHook(
                () -> createTicketForInstanceAction(action),
                () -> {
                    PythonExecutionRequest.ActionScriptRequest req = new PythonExecutionRequest.ActionScriptRequest();
                    req.params = params;
                    req.authCtxIdentifier = authCtxIdentifier;
                    req.script = action.script;
                    return req;
                },
                InstanceActionScriptResponse.class);
    }

    /**
     * All auto-governance runs share one fixed ticket identifier regardless of artifact or script.
     */
    private AutoGovernanceScriptResponse applyAutoGovernanceScript(String script, EnrichedArtifact dkuEnrichedArtifact) throws IOException {
        return applyHook(
                this::createTicketForAutoGovernance,
                () -> {
                    PythonExecutionRequest.AutoGovernanceScriptRequest req = new PythonExecutionRequest.AutoGovernanceScriptRequest();
                    req.dkuEnrichedArtifact = dkuEnrichedArtifact;
                    req.script = script;
                    return req;
                },
                AutoGovernanceScriptResponse.class);
    }

    /**
     * Builds the identifier from whichever artifact is present. Example: blueprint id bp, version
     * id v2 and hook sync give logical-hook__bp-v2__sync; with no artifact the identifier is
     * logical-hook__sync. The description adds the blueprint name, followed by the version name in
     * parentheses only when that name is not blank.
     */
    private APITicketService.Ticket createTicketForLogicalHook(LogicalHook hook,
                                                               @Nullable EnrichedArtifact newEnrichedArtifact,
                                                               @Nullable EnrichedArtifact existingEnrichedArtifact) throws IOException {
        // Both arguments may be null, so the result of orElse is wrapped again to give an empty
        // Optional instead of a null.
        Optional<EnrichedArtifact> anyEnrichedArtifact = Optional.ofNullable(Optional.ofNullable(existingEnrichedArtifact).orElse(newEnrichedArtifact));
        Optional<String> blueprintVersionName = anyEnrichedArtifact.map(ea -> ea.blueprint.name + (StringUtils.isNotBlank(ea.blueprintVersion.name) ? " (" + ea.blueprintVersion.name + ")" : ""));
        Optional<String> blueprintVersionId = anyEnrichedArtifact.map(ea -> ea.blueprintVersion.id.blueprintId + "-" + ea.blueprintVersion.id.versionId);

        String hookIdentifier = "logical-hook__"
                + blueprintVersionId.map(s -> s + "__").orElse("")
                + hook.name;
        String apiKeyLabel = "API Key for logical hook: " + hook.name;
        String apiKeyDesc = "API Key for logical hook: " + blueprintVersionName.map(s -> s + ", ").orElse("") + hook.name + ", " + hookIdentifier;
        return createFakeAPIKeyAuthCtxFromIdentifiers(hookIdentifier, apiKeyLabel, apiKeyDesc);
    }

    /**
     * Identifier example: migration id m1 gives migration-path__m1.
     */
    private APITicketService.Ticket createTicketForMigration(BlueprintVersionMigrationPath migration) throws IOException {
        String migrationIdentifier = "migration-path__" + migration.id;
        String apiKeyLabel = "API Key for migration path: " + migration.id;
        String apiKeyDesc = "API Key for migration migration: " + migration.name + ", " + migrationIdentifier;
        return createFakeAPIKeyAuthCtxFromIdentifiers(migrationIdentifier, apiKeyLabel, apiKeyDesc);
    }

    /**
     * Identifier example: artifact A1 and action id act give artifact-action__A1__act, so tickets
     * for the same action on different artifacts are distinguishable.
     */
    private APITicketService.Ticket createTicketForArtifactAction(Action action, String actionId, Artifact artifact) throws IOException {
        String actionIdentifier = "artifact-action__" + artifact.id + "__" + actionId;
        String apiKeyLabel = "API Key for action: " + action.name;
        String apiKeyDesc = "API Key for {artifact: " + artifact.id + ", action: " + action.name + "}, " + actionIdentifier;
        return createFakeAPIKeyAuthCtxFromIdentifiers(actionIdentifier, apiKeyLabel, apiKeyDesc);
    }

    private APITicketService.Ticket createTicketForInstanceAction(InstanceAction action) throws IOException {
        String actionIdentifier = "action__" + action.id;
        String apiKeyLabel = "API Key for action: " + action.name;
        String apiKeyDesc = "API Key for action: " + action.name + ", " + actionIdentifier;
        return createFakeAPIKeyAuthCtxFromIdentifiers(actionIdentifier, apiKeyLabel, apiKeyDesc);
    }

    /**
     * Label and description are the same string here.
     */
    private APITicketService.Ticket createTicketForAutoGovernance() throws IOException {
        String identifier = "autogovernance-script";
        String apiKeyLabel = "API Key for autogovernance-script";
        return createFakeAPIKeyAuthCtxFromIdentifiers(identifier, apiKeyLabel, apiKeyLabel);
    }

    /**
     * Builds an API key object in memory whose id also serves as its creator, grants it the global
     * govern-manage permission, wraps it in an auth context, and creates a ticket for that context
     * with this service as owner; withRefreshableAuthCtx(false) requests a ticket whose auth
     * context is not refreshable.
     */
    private APITicketService.Ticket createFakeAPIKeyAuthCtxFromIdentifiers(String apiKeyId, String apiKeyLabel, String apiKeyDescription) throws IOException {
        LegacyGlobalScopePublicAPIKey publicAPIAPIKey = new LegacyGlobalScopePublicAPIKey();
        publicAPIAPIKey.id = apiKeyId;
        publicAPIAPIKey.label = apiKeyLabel;
        publicAPIAPIKey.description = apiKeyDescription;
        publicAPIAPIKey.createdBy = apiKeyId;
        publicAPIAPIKey.createdOn = System.currentTimeMillis();
        publicAPIAPIKey.getGlobalPermissions().setMayManageGovern(true);
        GHAuthCtx publicAPIAuthCtx = GHAuthCtx.forAPIKey(publicAPIAPIKey);
        return apiTicketService.createTicket(publicAPIAuthCtx, apiKeyId, this).withRefreshableAuthCtx(false);
    }

    /**
     * Runs the given hooks in list order. For every phase except DELETE the new artifact is
     * validated, patched up and given a recomputed step id before the first hook, and after each
     * hook the returned artifact replaces it and is validated and patched up again, so each hook
     * sees the previous hook's output. Ids the hooks ask to update are collected across all hooks,
     * duplicates included, and returned with the final artifact.
     */
    private HooksExecutionResult applyHooks(
            HookPhase hookPhase,
            List<LogicalHook> hooksToApply,
            @Nullable EnrichedArtifact newEnrichedArtifact,
            @Nullable EnrichedArtifact existingEnrichedArtifact
    ) throws IOException {
        List<String> artifactIdsToUpdate = new ArrayList<>();

        // On DELETE the new artifact is null, so validation, patch-up and the step-id refresh are
        // skipped and hooks only see the existing artifact.
        if (hookPhase != HookPhase.DELETE) {
            artifactValidationService.validateArtifact(newEnrichedArtifact, existingEnrichedArtifact);
            artifactPatchupService.patchupArtifact(newEnrichedArtifact);
            if (newEnrichedArtifact != null) {
                // The step id is refreshed from the visible workflow steps so
                // setHookArtifactWithWorkflow can tell whether a hook moved the artifact to
                // another step.
                newEnrichedArtifact.artifact.status.stepId = newEnrichedArtifact.artifact.getLegacyStepId(artifactWorkflowService.computeVisibleArtifactWorkflowSteps(newEnrichedArtifact));
            }
        }

        for (LogicalHook hook : hooksToApply) {
            LogicalHookResponse resp = applyHook(hookPhase, hook, newEnrichedArtifact, existingEnrichedArtifact);

            // A missing status means the kernel reply carried no outcome; it is treated as a
            // failure instead of being read as success.
            if (resp.status == null) {
                throw new LogicalHookException(
                        "Unexpected error (python kernel did not return any statuses). Ask your administrator to investigate.",
                        hook.name,
                        existingEnrichedArtifact != null ? existingEnrichedArtifact : newEnrichedArtifact,
                        Map.of());
            }
            // A script-reported error aborts the remaining hooks and carries the per-field
            // messages back to the caller.
            if (resp.status == PythonExecutionStatus.ERROR) {
                throw new LogicalHookException(resp.message, hook.name, existingEnrichedArtifact != null ? existingEnrichedArtifact : newEnrichedArtifact, resp.fieldMessages);
            }
            if (hookPhase != HookPhase.DELETE) {
                // A null artifact does not clear anything: only a warning is logged, the previous
                // artifact value stays in place, and validation below still runs.
                if (resp.artifact == null) {
                    logger.warn("The following logical hook removed the artifact value: " + newEnrichedArtifact.artifact.blueprintVersionId.toString() + ", " + hook.name);
                } else {
                    try {
                        Artifact artifact = JSON.parse(resp.artifact, Artifact.class);
                        // Hooks may not change identity: a changed id or blueprint version id is
                        // logged and put back before the artifact is applied.
                        if (!Objects.equals(artifact.id, newEnrichedArtifact.artifact.id)) {
                            logger.warn("The following logical hook replaced the artifact ID: " + newEnrichedArtifact.artifact.blueprintVersionId.toString() + ", " + hook.name);
                            artifact.id = newEnrichedArtifact.artifact.id;
                        }

                        if (!Objects.equals(artifact.blueprintVersionId, newEnrichedArtifact.artifact.blueprintVersionId)) {
                            logger.warn("The following logical hook replaced the artifact blueprintVersion ID: " + newEnrichedArtifact.artifact.blueprintVersionId.toString() + ", " + hook.name);
                            artifact.blueprintVersionId = newEnrichedArtifact.artifact.blueprintVersionId;
                        }

                        // An unparseable artifact is only logged and the previous value is kept,
                        // so a JsonSyntaxException does not stop the chain.
                        setHookArtifactWithWorkflow(existingEnrichedArtifact, newEnrichedArtifact, artifact);
                    } catch (JsonSyntaxException e) {
                        logger.warn("The following logical hook returned an invalid artifact value: " + newEnrichedArtifact.artifact.blueprintVersionId.toString() + ", " + hook.name + ", " + resp.artifact, e);
                    }
                }

                // Re-validated after every hook so a hook that breaks the artifact is reported
                // with its own name rather than surfacing later at save time.
                try {
                    artifactValidationService.validateArtifact(newEnrichedArtifact, existingEnrichedArtifact);
                } catch (ValidationException e) {
                    throw new LogicalHookException("The item returned by the logical hook is invalid", hook.name, existingEnrichedArtifact != null ? existingEnrichedArtifact : newEnrichedArtifact, e);
                }

                artifactPatchupService.patchupArtifact(newEnrichedArtifact);
            }

            // Collected for all phases, including DELETE, and later processed by
            // updateAffectedArtifacts.
            artifactIdsToUpdate.addAll(resp.artifactIdsToUpdate);
        }

        return HooksExecutionResult.build(newEnrichedArtifact, artifactIdsToUpdate);
    }

    /**
     * Applies a hook's artifact and rebuilds its workflow. When the hook changed the step id, the
     * artifact is swapped in first because the workflow is then derived from the step the hook
     * chose. Otherwise prepareWorkflowForSaving gets the enriched artifact still holding the
     * previous value alongside the hook's artifact, and the swap happens afterwards. The context
     * container is closed when the try block ends.
     */
    private void setHookArtifactWithWorkflow(EnrichedArtifact existingEnrichedArtifact, EnrichedArtifact newEnrichedArtifact, Artifact hookArtifact) {
        try (EnrichedArtifactContext.EnrichedArtifactContextContainer enrichedArtifactContext = EnrichedArtifactContext.attachNewContextOrKeepExistingOne()) {
            String legacyStepId = newEnrichedArtifact.artifact.status.stepId;
            if (!Objects.equals(hookArtifact.status.stepId, legacyStepId)) {
                newEnrichedArtifact.artifact = hookArtifact;
                hookArtifact.workflow = artifactWorkflowService.getArtifactWorkflowFromInputStepId(existingEnrichedArtifact, newEnrichedArtifact);
            } else {
                hookArtifact.workflow = artifactWorkflowService.prepareWorkflowForSaving(newEnrichedArtifact, hookArtifact, true);
                newEnrichedArtifact.artifact = hookArtifact;
            }
        }
    }

    /**
     * Hooks come from the new artifact's blueprint version; after they run, dependent updates are
     * scheduled with the created artifact's own id skipped.
     */
    @Override
    public HooksExecutionResult applyLogicalHooksForCreation(EnrichedArtifact newEnrichedArtifact) throws IOException {
        HooksExecutionResult hooksExecutionResult = applyHooks(HookPhase.CREATE, getHookList(newEnrichedArtifact.blueprintVersion, HookPhase.CREATE), newEnrichedArtifact, null);
        updateAffectedArtifacts(hooksExecutionResult, newEnrichedArtifact.artifact.id);
        return hooksExecutionResult;
    }

    /**
     * Hooks come from the existing artifact's blueprint version, not from the incoming one.
     */
    @Override
    public HooksExecutionResult applyLogicalHooksForUpdate(EnrichedArtifact newEnrichedArtifact, EnrichedArtifact existingEnrichedArtifact) throws IOException {
        HooksExecutionResult hooksExecutionResult = applyHooks(HookPhase.UPDATE, getHookList(existingEnrichedArtifact.blueprintVersion, HookPhase.UPDATE), newEnrichedArtifact, existingEnrichedArtifact);
        updateAffectedArtifacts(hooksExecutionResult, newEnrichedArtifact.artifact.id);
        return hooksExecutionResult;
    }

    /**
     * No new artifact exists on deletion, so no id is skipped when dependent updates are
     * scheduled.
     */
    @Override
    public HooksExecutionResult applyLogicalHooksForDeletion(EnrichedArtifact existingEnrichedArtifact) throws IOException {
        HooksExecutionResult hooksExecutionResult = applyHooks(HookPhase.DELETE, getHookList(existingEnrichedArtifact.blueprintVersion, HookPhase.DELETE), null, existingEnrichedArtifact);
        updateAffectedArtifacts(hooksExecutionResult, existingEnrichedArtifact.artifact.id);
        return hooksExecutionResult;
    }

    @Override
    public ArtifactActionScriptResponse applyArtifactActionScript(Action action, String actionId,
                                                                  EnrichedArtifact enrichedArtifact,
                                                                  String authCtxIdentifier,
                                                                  JsonObject params) throws IOException {
        // Only an ERROR status becomes an exception; any other status returns the response
        // unchanged.
        ArtifactActionScriptResponse resp = applyArtifactAction(action, actionId, enrichedArtifact, authCtxIdentifier, params);
        if (resp.status == PythonExecutionStatus.ERROR) {
            throw new ArtifactActionScriptException(resp.message);
        }
        return resp;
    }

    @Override
    public InstanceActionScriptResponse applyInstanceActionScript(InstanceAction action,
                                                                  String authCtxIdentifier,
                                                                  JsonObject params) throws IOException {
        // Same rule as artifact actions: ERROR throws, every other status is returned.
        InstanceActionScriptResponse resp = applyInstanceAction(action, authCtxIdentifier, params);
        if (resp.status == PythonExecutionStatus.ERROR) {
            throw new InstanceActionScriptException(resp.message);
        }
        return resp;
    }

    /**
     * Runs a migration script and returns the migrated artifact, rebuilt against the target
     * blueprint version with its workflow prepared, but not stored here. The migrated artifact's
     * id is queued so its update hooks run after the commit.
     */
    @Override
    public Artifact applyBlueprintVersionMigrationPath(
            EnrichedArtifact enrichedArtifactToMigrate,
            BlueprintVersionMigrationPath migration,
            EnrichedBlueprintVersion enrichedTargetBlueprintVersion
    ) throws IOException {
        MigrationPathResponse resp = applyMigration(migration, enrichedArtifactToMigrate, enrichedTargetBlueprintVersion);

        if (resp.status == PythonExecutionStatus.ERROR) {
            throw new MigrationPathException(resp.message, migration.id);
        }

        // Unlike logical hooks, a migration that returns no artifact is a hard failure, since
        // there is no previous value on the target version to fall back to.
        if (resp.migratedArtifact == null) {
            throw new MigrationPathException("The migration path did not return any artifact value", migration.id);
        }

        Artifact artifact;
        try {
            artifact = JSON.parse(resp.migratedArtifact, Artifact.class);

            // The id is restored as with hooks, but the blueprint version id below is always set
            // to the migration target, whatever the script returned.
            if (!Objects.equals(artifact.id, enrichedArtifactToMigrate.artifact.id)) {
                logger.warn("The following migration path replaced the artifact ID: " + migration.id);
                artifact.id = enrichedArtifactToMigrate.artifact.id;
            }

            artifact.blueprintVersionId = migration.blueprintVersionIdTo;

            // The enriched artifact uses the target blueprint, version and trace, passes null for
            // three arguments, and keeps the source artifact's signoffs and details; it exists
            // only to prepare the workflow below.
            EnrichedArtifact newEnrichedArtifact = EnrichedArtifact.build(
                    enrichedTargetBlueprintVersion.blueprint,
                    enrichedTargetBlueprintVersion.blueprintVersion,
                    enrichedTargetBlueprintVersion.blueprintVersionTrace,
                    null,
                    null,
                    null,
                    artifact,
                    enrichedArtifactToMigrate.signoffs,
                    enrichedArtifactToMigrate.enrichedArtifactDetails
            );

            // Workflow is computed against the target blueprint version, since the source
            // version's steps may not exist there.
            artifact.workflow = artifactWorkflowService.prepareWorkflowForSaving(newEnrichedArtifact, artifact, true);

        } catch (JsonSyntaxException e) {
            throw new MigrationPathException("The following migration returned an invalid artifact value" + resp.migratedArtifact, migration.id, e);
        }

        // No id is ignored, so the migrated artifact itself goes through its update hooks after
        // the commit.
        updateAffectedArtifacts(null, Lists.newArrayList(enrichedArtifactToMigrate.artifact.id), enrichedArtifactToMigrate.artifact.id);
        return artifact;
    }

    @Override
    public AutoGovernanceScriptOutput applyScriptForAutoGovernance(EnrichedArtifact dkuEnrichedArtifact, String script) throws IOException {
        AutoGovernanceScriptResponse resp = applyAutoGovernanceScript(script, dkuEnrichedArtifact);

        if (resp.status == PythonExecutionStatus.ERROR) {
            throw new AutoGovernanceScriptException(resp.message, dkuEnrichedArtifact);
        }
        if (resp.scriptOutput == null) {
            throw new AutoGovernanceScriptException("The script did not return an autogovernance configuration to use", dkuEnrichedArtifact);
        }

        AutoGovernanceScriptOutput autoGovernanceScriptOutput;
        try {
            // if the 'childrenConfiguration' key is present, its type is set from the artifact's blueprint
            JsonObject jsonObject = JSON.parse(resp.scriptOutput, JsonObject.class);
            // Only artifacts of the system-provided project or saved-model blueprints may return a
            // children configuration; its type is set to project or model respectively, overriding
            // any type the script gave.
            if (jsonObject.has("childrenConfiguration")) {
                JsonObject childrenConfig = jsonObject.getAsJsonObject("childrenConfiguration");
                if (SystemProvidedConstants.DALTETRA_PROJECT.blueprintId.equals(dkuEnrichedArtifact.blueprint.id)) {
                    childrenConfig.addProperty("type", "project");

                } else if (SystemProvidedConstants.DALTETRA_SAVED_MODEL.blueprintId.equals(dkuEnrichedArtifact.blueprint.id)) {
                    childrenConfig.addProperty("type", "model");

                } else {
                    // This ValidationException is not caught by the JsonSyntaxException handler
                    // below, so it reaches the caller as thrown.
                    throw new ValidationException(String.format("artifact of `%s` and blueprint id `%s` cannot have a children configuration", dkuEnrichedArtifact.artifact.id, dkuEnrichedArtifact.blueprint.id));
                }
            }
            // Re-serialized after the type edit so the typed output sees the injected property.
            autoGovernanceScriptOutput = JSON.parse(jsonObject.toString(), AutoGovernanceScriptOutput.class);
        } catch (JsonSyntaxException e) {
            throw new AutoGovernanceScriptException("The autogovernance script returned an invalid configuration value: " + resp.scriptOutput, dkuEnrichedArtifact, e);
        }

        logger.debugV("Result of script governance on artifacts `%s` is `%s`", dkuEnrichedArtifact.artifact.id, autoGovernanceScriptOutput);
        return autoGovernanceScriptOutput;
    }

    /**
     * Schedules work to run after the current transaction commits, in a new transaction; nothing
     * is scheduled when the list is null or empty. Each queued artifact is loaded, run through its
     * update hooks with itself as both new and existing value, and stored, and any ids its hooks
     * return are appended, so updates cascade until the queue empties. Missing artifacts are
     * logged and skipped, while any other failure is wrapped in a RuntimeException with a message
     * for the user.
     */
    private void updateAffectedArtifacts(@Nullable String artifactIdToIgnore,
                                         List<String> artifactIdsToUpdate,
                                         String contextualArtifactId) {
        if (CollectionUtils.isEmpty(artifactIdsToUpdate)) {
            return;
        }
        TransactionUtils.executeAfterCommitWithinNewTransaction(transactionManager, () -> {
            NeverForgettingQueue<String> toUpdate = new NeverForgettingQueue<>();
            Stopwatch stopwatch = Stopwatch.createStarted();
            try {
                // The triggering artifact's id is added and polled at once, so it is not processed
                // here while still having passed through the queue before the affected ids are
                // added.
                if (StringUtils.isNotBlank(artifactIdToIgnore)) {
                    toUpdate.add(artifactIdToIgnore);
                    toUpdate.poll();
                }
                toUpdate.addAll(artifactIdsToUpdate);
                logger.debug(() -> "Queue of artifactIdsToUpdate started as a result of python script execution triggered by artifact \"" + contextualArtifactId + "\": " + String.join(",", artifactIdsToUpdate));
                String artifactId;
                while ((artifactId = toUpdate.poll()) != null) {
                    try {
                        EnrichedArtifact affectedArtifact = artifactsDataService.getArtifact(artifactId);
                        // The same artifact is passed as new and existing, so validation compares
                        // it against itself and hooks work on the stored value.
                        HooksExecutionResult affectedArtifactHooksExecutionResult = applyHooks(HookPhase.UPDATE, getHookList(affectedArtifact.blueprintVersion, HookPhase.UPDATE), affectedArtifact, affectedArtifact);
                        artifactsDataService.storeArtifact(affectedArtifactHooksExecutionResult.newEnrichedArtifact, false);
                        // Ids already in the queue are dropped before adding; the returned set
                        // holds the ids actually added and is used only for logging.
                        List<String> artifactIdsToAppend = affectedArtifactHooksExecutionResult.artifactIdsToUpdate.stream().filter(id -> !toUpdate.contains(id)).toList();
                        Set<String> addedArtifactIds = toUpdate.addAllAndReturnAdded(artifactIdsToAppend);
                        if(CollectionUtils.isNotEmpty(addedArtifactIds)) {
                            logger.debug("IDs added to the queue of artifactIdsToUpdate as a result of logical hooks execution of phase \"" + HookPhase.UPDATE + "\" in artifact \"" + artifactId + "\": " + String.join(",", addedArtifactIds));
                        }
                    } catch (NotFoundException e) {
                        logger.info("Artifact " + artifactId + " was not found while trying to apply hooks for artifact " + artifactIdToIgnore + "." +
                                "This can happen if " + artifactId + " was deleted while those hooks were being applied.");
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException("Your action has been successfully executed, however there was a problem while running dependent hooks. " +
                        "It is possible that some dependent items were not correctly updated. Reload the page to have the latest changes. " +
                        "If the problem persists, please write down the artifact id (" + contextualArtifactId + ") " +
                        " and contact your administrator.",
                        e);
            } finally {
                logger.debug("Queue of artifactIdsToUpdate logical hooks execution lasted " + stopwatch.elapsed().toMillis() + " ms as a result of logical hook execution of \"" + contextualArtifactId + "\"");
            }
        });
    }

    /**
     * Uses the new artifact's id as the one to skip; on deletion the new artifact is null, so
     * nothing is skipped.
     */
    private void updateAffectedArtifacts(HooksExecutionResult hooksExecutionResult, String contextualArtifactId) {
        updateAffectedArtifacts(hooksExecutionResult.newEnrichedArtifact != null ? hooksExecutionResult.newEnrichedArtifact.artifact.id : null, hooksExecutionResult.artifactIdsToUpdate, contextualArtifactId);
    }

    /**
     * Keeps the blueprint version's hook order, which is the order applyHooks runs them in; a hook
     * listing several phases is returned for each of them.
     */
    private List<LogicalHook> getHookList(BlueprintVersion blueprintVersion, HookPhase hookPhase) {
        return blueprintVersion.logicalHookList
                .stream()
                .filter(hook -> hook.phases.contains(hookPhase))
                .collect(Collectors.toList());
    }

    private static final DKULogger logger = DKULogger.getLogger("gh.services.logical-hook");
}
