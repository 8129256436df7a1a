/*
 * Answers Python execution requests without running any script, returning a fixed successful
 * response for each supported request kind. Both execute methods go through buildResponse, which
 * picks a builder by the request's runtime type together with the exact response class asked for.
 * A null request, or any other request and response pair, throws IllegalStateException. Migration
 * and logical-hook responses echo a deep copy of the incoming artifact, the auto-governance
 * response carries a do-nothing action, and the two action responses carry only the success
 * status. The dump and kill methods only log.
 */
package com.daltetra.gh.core.services.python_execution;

import com.daltetra.dip.kernel.KernelPool;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.blueprints.HookPhase;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.governance.AutoGovernanceEffectiveAction;
import com.daltetra.gh.core.models.governance.AutoGovernanceScriptOutput;
import com.daltetra.gh.core.services.python_execution.artifact_action.ArtifactActionScriptRequest;
import com.daltetra.gh.core.services.python_execution.artifact_action.ArtifactActionScriptResponse;
import com.daltetra.gh.core.services.python_execution.autogovernance_script.AutoGovernanceScriptRequest;
import com.daltetra.gh.core.services.python_execution.autogovernance_script.AutoGovernanceScriptResponse;
import com.daltetra.gh.core.services.python_execution.instance_action.ActionScriptRequest;
import com.daltetra.gh.core.services.python_execution.instance_action.ActionScriptResponse;
import com.daltetra.gh.core.services.python_execution.logical_hooks.LogicalHookRequest;
import com.daltetra.gh.core.services.python_execution.logical_hooks.LogicalHookResponse;
import com.daltetra.gh.core.services.python_execution.migration_paths.MigrationPathRequest;
import com.daltetra.gh.core.services.python_execution.migration_paths.MigrationPathResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.function.Supplier;

/**
 * A no-op implementation of {@link IPythonExecutionKernelPool}, used when the diagnosis database is loaded.
 *
 * This implementation mimics expected logic for each handled request to keep technical compatibility with usual service implementations.
 */
public class PythonExecutionKernelPoolNoOp implements IPythonExecutionKernelPool {

    @Override
    public <REQ extends PythonExecutionRequest, RESP extends PythonExecutionResponse> RESP executePythonScript(Supplier<REQ> requestSupplier, Class<RESP> responseClass)
            throws IOException {
        // The supplier is called exactly once. If it yields null, buildResponse throws
        // IllegalStateException instead of returning a response.
        return buildResponse(requestSupplier.get(), responseClass);
    }

    @SuppressWarnings("nullness")
    @Override
    public <REQ extends PythonExecutionRequest, RESP extends PythonExecutionResponse> RESP executePythonScriptsSequentially(Class<REQ> requestClass,
            ExceptionUtils.ThrowingSupplier<REQ, IOException> requestsSupplier, Class<RESP> responseClass,
            ExceptionUtils.ThrowingConsumer<RequestResponseData<REQ, RESP>, IOException> postResponseConsumer, Object executionLoggingObject) throws IOException {
        // Stays null when the supplier returns null on its first call, so the caller can receive
        // null.
        RESP lastResponse = null;
        REQ request;
        // The loop stops at the first null from the supplier. Each response reaches the consumer
        // before the next request is pulled, and an IOException from either callback ends the loop
        // and propagates.
        while ((request = requestsSupplier.get()) != null) {
            final RESP response = buildResponse(request, responseClass);
            postResponseConsumer.accept(new RequestResponseData<>(request, response));
            lastResponse = response;
        }
        return lastResponse;
    }

    private <REQ extends PythonExecutionRequest, RESP extends PythonExecutionResponse> RESP buildResponse(REQ request, Class<RESP> responseClass) {
        logger.info("No-op kernel pool execution due to the loaded diagnosis database");
        // The response class must equal the mapped class exactly, so a subclass token falls
        // through to the throw. For example, a MigrationPathRequest paired with
        // LogicalHookResponse.class throws "No no-op response defined for
        // request=...MigrationPathRequest, response=...LogicalHookResponse". Branch order matters
        // only if one request object matches more than one instanceof test.
        @SuppressWarnings("unchecked")
        final RESP response = 
                  request == null ? throwIllegalStateException("PythonExecutionKernelPoolNoOp received a null request")
                : request instanceof AutoGovernanceScriptRequest && responseClass == AutoGovernanceScriptResponse.class ? (RESP) responseClass.cast(buildAutoGovernanceResponse())
                : request instanceof MigrationPathRequest migrationRequest && responseClass == MigrationPathResponse.class ? (RESP) responseClass.cast(buildMigrationPathResponse(migrationRequest))
                : request instanceof LogicalHookRequest hookRequest && responseClass == LogicalHookResponse.class ? (RESP) responseClass.cast(buildLogicalHookResponse(hookRequest))
                : request instanceof ActionScriptRequest && responseClass == ActionScriptResponse.class ? (RESP) responseClass.cast(success(new ActionScriptResponse()))
                : request instanceof ArtifactActionScriptRequest && responseClass == ArtifactActionScriptResponse.class ? (RESP) responseClass.cast(success(new ArtifactActionScriptResponse()))
                : throwIllegalStateException("No no-op response defined for request=" + request.getClass().getName() + ", response=" + responseClass.getName());
        return response;
    }

    // Lets the conditional expression above end in a throw
    private static <T> T throwIllegalStateException(String message) {
        // Never returns normally. The generic return type lets each branch of the conditional in
        // buildResponse call it.
        throw new IllegalStateException(message);
    }

    private static AutoGovernanceScriptResponse buildAutoGovernanceResponse() {
        AutoGovernanceScriptResponse response = success(new AutoGovernanceScriptResponse());
        // The do-nothing action is serialized to a JSON string because scriptOutput is stored in
        // that form.
        response.scriptOutput = JSON.json(AutoGovernanceScriptOutput.build(AutoGovernanceEffectiveAction.DO_NOTHING));
        return response;
    }

    private static MigrationPathResponse buildMigrationPathResponse(MigrationPathRequest request) {
        MigrationPathResponse response = success(new MigrationPathResponse());
        // the returned artifact is the same (except for the blueprint version id)
        EnrichedArtifact returnedEnrichedArtifact = JSON.deepCopy(request.sourceEnrichedArtifact);
        // The deep copy lets the blueprint version id be replaced without altering the request's
        // own artifact. The copied artifact takes the id of the target blueprint version.
        returnedEnrichedArtifact.artifact.blueprintVersionId = request.targetEnrichedBlueprintVersion.blueprintVersion.id;
        // Only the inner artifact is serialized, without the enrichment around it.
        response.migratedArtifact = JSON.json(returnedEnrichedArtifact.artifact);
        return response;
    }

    private static LogicalHookResponse buildLogicalHookResponse(LogicalHookRequest request) {
        LogicalHookResponse response = success(new LogicalHookResponse());
        // the returned artifact is the same as the one we received
        if (request.hookPhase != HookPhase.DELETE && request.newEnrichedArtifact != null) {
            // Reached only outside the DELETE phase and only when a new artifact is present.
            // Otherwise response.artifact keeps whatever value the new response object starts
            // with.
            response.artifact = JSON.json(JSON.deepCopy(request.newEnrichedArtifact.artifact));
        }
        return response;
    }


    /**
     * Sets the status and message on the given object and returns that same instance, so callers
     * can wrap a fresh constructor call.
     */
    private static <RESP extends PythonExecutionResponse> RESP success(RESP response) {
        response.status = PythonExecutionStatus.SUCCESS;
        response.message = "No-op python execution due to the loaded diagnosis database";
        return response;
    }

    @SuppressWarnings({"static-method", "unused"})
    @Override
    public KernelPool.PoolDump dump(boolean full) {
        logger.info("dump triggered with full: " + full);
        // Always returns an empty pool, whatever the value of full.
        return new KernelPool.PoolDump(Collections.emptyList());
    }

    @Override
    public void killAllKernels(KernelPool.DeathReason deathReason) {
        // No kernels exist here, so the death reason is only logged.
        logger.info("killAllKernels triggered with deathReason: " + deathReason);
    }

    @Override
    public void killAllRequests() {
        logger.info("killAllRequests triggered");
    }

    /**
     * Static, so one logger is shared by all instances of the no-op pool.
     */
    private static final DKULogger logger = DKULogger.getLogger("gh.services.python-execution.kernel-pool-no-op");
}
