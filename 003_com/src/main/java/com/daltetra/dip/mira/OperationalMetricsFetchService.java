/*
 * Queues and runs background fetches of operational metrics for one agent on a DAM infra, each
 * tracked as a registry operation and run as a future job. A request holds the infra operation
 * lock and reuses any fetch already registered for the same infra and agent. Otherwise it checks
 * in a read transaction that the infra supports the fetch, captures a publication token, creates a
 * queued operation and submits an OperationalMetricsFetchThread. The thread waits for an infra
 * execution slot, checks the token and the agent again, runs the infra's fetcher, then records the
 * result, writes a report and finishes the operation. Its outcome handling depends on whether the
 * token is still valid, and its cleanup writes a fallback report, releases the slot and publishes
 * the final runtime status.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.futures.FutureHistoryService;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgress.AutocloseableFutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.mira.DamDatasetDownstreamBuildService.SourceDatasetKind;
import com.daltetra.dip.mira.MiraAgentPublicationGuard.PublicationToken;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.ScheduleBaseOperationalMetricsFetcher;
import com.daltetra.dip.mira.operations.DamOperationStatus;
import com.daltetra.dip.mira.operations.DamOperationTriggerType;
import com.daltetra.dip.mira.operations.DamOperationalMetricsFetchOperation;
import com.daltetra.dip.mira.operations.DamOperationalMetricsFetchResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OperationalMetricsFetchService {

    @Autowired private TransactionService transactionService;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private MiraOperationsRegistry miraOperationsRegistry;
    @Autowired private MiraExecutionConcurrencyService miraExecutionConcurrencyService;
    @Autowired private MiraOperationArtifactsService miraOperationArtifactsService;
    @Autowired private MiraLogsService miraLogsService;
    @Autowired private FutureService futureService;
    @Autowired private FutureHistoryService futureHistoryService;
    @Autowired private ScheduledFetchPostActionService scheduledFetchPostActionService;
    @Autowired private MiraAgentRuntimeStatusService runtimeStatusService;
    @Autowired private MiraAgentMonitoringStatusSnapshotService miraAgentMonitoringStatusSnapshotService;
    @Autowired private MiraSettingsService miraSettingsService;
    /**
     * Hands out the publication tokens that this service checks before, during and after a fetch;
     * an invalid token is reported as the agent having been reset or deleted.
     */
    @Autowired private MiraAgentPublicationGuard agentPublicationGuard;

    /**
     * Manual request with no scheduled batch id.
     */
    public @NonNull FetchLaunch queueOperationalMetricsFetch(@NonNull AuthCtx owner, @NonNull String infraName,
                                                             @NonNull String agentId) throws Exception {
        return queueOperationalMetricsFetch(owner, infraName, agentId, DamOperationTriggerType.MANUAL, null);
    }

    /**
     * The log appender is opened first and the infra operation lock second, so the lock is
     * released before logging stops. The lock is held across the whole lookup-or-create step, so
     * the existing-operation check and the creation of a new one run under one lock on this infra.
     */
    public @NonNull FetchLaunch queueOperationalMetricsFetch(@NonNull AuthCtx owner,
                                                             @NonNull String infraName,
                                                             @NonNull String agentId,
                                                             @NonNull DamOperationTriggerType triggerType,
                                                             @Nullable String scheduledFetchBatchId) throws Exception {
        try (AutoCloseable ignored = miraLogsService.appendCurrentThreadLogs(infraName, agentId);
             AutoCloseableLock ignoredLock = miraExecutionConcurrencyService.acquireInfraOperationLock(infraName)) {
            return queueOperationalMetricsFetchWithInfraOperationLockHeld(
                owner,
                infraName,
                agentId,
                triggerType,
                scheduledFetchBatchId
            );
        }
    }

    /**
     * Callers must already hold the infra operation lock for infraName. Returns either a launch
     * attached to the running operation or a launch for a newly queued one.
     */
    @NonNull
    FetchLaunch queueOperationalMetricsFetchWithInfraOperationLockHeld(@NonNull AuthCtx owner,
                                                                       @NonNull String infraName,
                                                                       @NonNull String agentId,
                                                                       @NonNull DamOperationTriggerType triggerType,
                                                                       @Nullable String scheduledFetchBatchId) throws Exception {
        logger.infoV("Received %s DAM operational metrics fetch request for %s/%s", triggerType, infraName, agentId);
        DamOperationalMetricsFetchOperation currentOperation =
                miraOperationsRegistry.getCurrentOperationalMetricsFetchOperation(infraName, agentId);
        // A second request for the same infra and agent gets the stored future response of the
        // current operation instead of a new job; getAttachedResponse throws if that operation has
        // no history entry.
        if (currentOperation != null) {
            logger.infoV("Operational metrics fetch request for %s/%s attached to existing operation %s",
                         infraName, agentId, currentOperation.operationId);
            return new FetchLaunch(currentOperation, getAttachedResponse(currentOperation), true);
        }

        // These values are assigned inside the read transaction and used after it closes, so
        // queueing and submission run outside the transaction.
        final int maxParallelOperations;
        final String infraDisplayName;
        final PublicationToken publicationToken;
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatory(infraName);
            KnownAgent agent = agentsDAO.getMandatory(infraName, agentId);
            // Rejected before any operation exists, so an unsupported agent leaves nothing queued
            // in the registry.
            if (!infra.canStartOperationalMetricsFetchForAgent(agent)) {
                throw ErrorContext.iaef("Operational metrics fetch is not supported for agent %s on infra %s", agentId, infraName);
            }
            maxParallelOperations = infra.getMaxParallelOperations();
            infraDisplayName = infra.getDisplayName();
            // The token is captured right after the agent was read; the thread checks it later to
            // detect that the agent changed while the job was waiting or running.
            publicationToken = agentPublicationGuard.captureForAgent(infraName, agentId);
        }

        // Pushes the infra's current parallelism limit before queueing, and the same value is
        // passed to the thread for its slot acquisition.
        miraExecutionConcurrencyService.updateInfraConcurrency(infraName, maxParallelOperations);
        DamOperationalMetricsFetchOperation operation = miraOperationsRegistry.createQueuedOperationalMetricsFetchOperation(
            owner, infraName, agentId, triggerType, scheduledFetchBatchId
        );
        // buildFetchPayload prefers this display name in job text and falls back to infraName when
        // it is blank.
        operation.infraDisplayName = infraDisplayName;

        logger.infoV("Queued DAM operational metrics fetch operation %s for %s/%s",
                     operation.operationId, infraName, agentId);

        FutureResponse<Void> response;
        try {
            // Submitted with a zero delay; the TypeToken carries the generic response type that
            // the future service needs.
            response = futureService.runFuture(
                new OperationalMetricsFetchThread(owner, infraName, agentId, operation, maxParallelOperations, publicationToken),
                0L,
                new TypeToken<FutureResponse<Void>>() {}
            );
        } catch (Exception e) {
            // A submission failure marks the operation failed and publishes that status before
            // rethrowing, so no operation stays queued without a job behind it.
            logger.errorV(e, "Failed to start DAM operational metrics fetch operation %s for %s/%s",
                          operation.operationId, infraName, agentId);
            miraOperationsRegistry.failOperation(operation, "Operational metrics fetch failed to start: " + e.getMessage());
            updateRuntimeStatus(operation);
            throw e;
        }

        // Three outcomes: a result means compute already ran synchronously; no result and no job
        // id means nothing started, which fails the operation; a job id means the job is pending.
        if (!response.hasResult) {
            if (response.jobId == null) {
                miraOperationsRegistry.failOperation(operation, "Operational metrics fetch failed to start");
                updateRuntimeStatus(operation);
                throw new IllegalStateException("Operational metrics fetch failed to start");
            }
            response = enrichResponse(response, operation, false);
            // Registered under the operation's futureHistoryKey so later requests that attach
            // through getAttachedResponse can find this response.
            futureHistoryService.register(operation.futureHistoryKey, response, true);
            logger.infoV("Submitted DAM operational metrics fetch operation %s as future job %s",
                         operation.operationId, response.jobId);
        } else {
            logger.infoV("DAM operational metrics fetch operation %s completed synchronously", operation.operationId);
        }
        return new FetchLaunch(operation, response, false);
    }

    /**
     * Inner class, so it uses the enclosing service's DAOs, registry and helpers directly.
     */
    class OperationalMetricsFetchThread extends SimpleFutureThread<Void> {
        private final @NonNull String infraName;
        private final @NonNull String agentId;
        private final @NonNull DamOperationalMetricsFetchOperation operation;
        private final int maxParallelOperations;
        private final PublicationToken publicationToken;

        OperationalMetricsFetchThread(@NonNull AuthCtx owner,
                                      @NonNull String infraName,
                                      @NonNull String agentId,
                                      @NonNull DamOperationalMetricsFetchOperation operation,
                                      int maxParallelOperations,
                                      PublicationToken publicationToken) {
            super(owner);
            this.infraName = infraName;
            this.agentId = agentId;
            this.operation = operation;
            this.maxParallelOperations = maxParallelOperations;
            this.publicationToken = publicationToken;
        }

        @Override
        public Void compute() throws Exception {
            try (AutoCloseable ignored = miraLogsService.appendCurrentThreadLogs(infraName, agentId)) {
                // Set only after acquireInfraExecutionSlot returns, so an interrupt while waiting
                // never releases a slot that was not held.
                boolean acquiredExecutionSlot = false;
                KnownAgent agent = null;
                try {
                    logger.infoV("Waiting for an execution slot for DAM operational metrics fetch operation %s on infra %s",
                                 operation.operationId, infraName);
                    // The "Queued" progress state is shown only while the thread waits for a slot;
                    // closing it on exit restores the previous state.
                    try (AutocloseableFutureProgressState ignoredState = FutureProgress.pushAutoCloseableState("Queued")) {
                        miraExecutionConcurrencyService.acquireInfraExecutionSlot(infraName, maxParallelOperations);
                    }
                    acquiredExecutionSlot = true;
                    // An invalid token is turned into an InterruptedException so the interrupt
                    // handler below aborts the operation with the reset-or-deleted message.
                    if (!publicationToken.isValid()) {
                        throw new InterruptedException("Operational metrics fetch invalidated before execution");
                    }
                    miraOperationsRegistry.markOperationRunning(operation);
                    logger.infoV("Starting DAM operational metrics fetch operation %s for %s/%s",
                                 operation.operationId, infraName, agentId);

                    AbstractMiraInfra infra;
                    // A fresh read transaction reloads infra and agent, because either may have
                    // changed between queueing and getting a slot.
                    try (Transaction ignoredRead = transactionService.beginRead()) {
                        infra = infrasDAO.getMandatory(infraName);
                        agent = agentsDAO.getMandatory(infraName, agentId);
                        if (!infra.canStartOperationalMetricsFetchForAgent(agent)) {
                            throw ErrorContext.iaef("Operational metrics fetch is not supported for agent %s on infra %s", agentId, infraName);
                        }
                    }

                    DSSAuthCtx owner = getOwner();
                    // The token is also given to the fetcher through fetchOperationalMetrics so it
                    // can check validity itself while fetching.
                    DamOperationalMetricsFetchResult result = fetchOperationalMetrics(owner, infra, agent, publicationToken);
                    // Checked again after the fetch so that a result for an agent invalidated
                    // mid-fetch is never recorded as a completion.
                    if (!publicationToken.isValid()) {
                        throw new InterruptedException("Operational metrics fetch invalidated during execution");
                    }
                    scheduledFetchPostActionService.recordFetchCompletion(infra,
                                                                          agent,
                                                                          SourceDatasetKind.OPERATIONAL_METRICS,
                                                                          null,
                                                                          result,
                                                                          operation);
                    // For example, an empty warnings list gives FINISHED and a single warning
                    // gives FINISHED_WITH_WARNINGS; the status is set before the report is written
                    // and the operation finished.
                    operation.status = result.warnings.isEmpty()
                        ? DamOperationStatus.FINISHED
                        : DamOperationStatus.FINISHED_WITH_WARNINGS;
                    String reportPath = miraOperationArtifactsService.writeOperationalMetricsFetchResult(operation, result);
                    // The finally block writes a fallback report only while operation.reportPath
                    // is still blank.
                    miraOperationsRegistry.finishOperationalMetricsFetchOperation(operation, reportPath);
                    miraAgentMonitoringStatusSnapshotService.scheduleMonitoringStatusRefresh(infraName, agentId);
                    logger.infoV("Completed DAM operational metrics fetch operation %s for %s/%s",
                                 operation.operationId, infraName, agentId);
                    return null;
                } catch (InterruptedException e) {
                    logger.warnV(e, "DAM operational metrics fetch operation %s for %s/%s was interrupted",
                                 operation.operationId, infraName, agentId);
                    if (publicationToken.isValid()) {
                        scheduledFetchPostActionService.recordFetchAborted(infraName,
                                                                           agentId,
                                                                           SourceDatasetKind.OPERATIONAL_METRICS,
                                                                           operation,
                                                                           e);
                        miraOperationsRegistry.abortOperation(operation, "Operational metrics fetch aborted");
                    } else {
                        miraOperationsRegistry.abortOperation(operation,
                                                              "Operational metrics fetch invalidated because its agent was reset or deleted");
                    }
                    throw e;
                } catch (Exception e) {
                    logger.errorV(e, "DAM operational metrics fetch operation %s for %s/%s failed",
                                  operation.operationId, infraName, agentId);
                    if (publicationToken.isValid()) {
                        scheduledFetchPostActionService.recordFetchFailed(infraName,
                                                                           agentId,
                                                                           SourceDatasetKind.OPERATIONAL_METRICS,
                                                                           operation,
                                                                           e);
                        miraOperationsRegistry.failOperation(operation, "Operational metrics fetch failed: " + e.getMessage());
                    } else {
                        miraOperationsRegistry.abortOperation(operation,
                                                              "Operational metrics fetch invalidated because its agent was reset or deleted");
                    }
                    throw e;
                } finally {
                    // Assumed true and looked up only when the token is invalid, using a new read
                    // transaction; if the agent is gone, no fallback report is written for it.
                    boolean agentExists = true;
                    if (!publicationToken.isValid()) {
                        try (Transaction ignoredRead = transactionService.beginRead()) {
                            agentExists = agentsDAO.getOrNullUnsafe(infraName, agentId) != null;
                        }
                    }
                    // Any exit without a report, such as a failure, an abort or an interrupt while
                    // queued, gets a report built from an empty result. Write errors are only
                    // logged so they neither hide the original exception nor skip the slot release
                    // below.
                    if (agentExists && StringUtils.isBlank(operation.reportPath)) {
                        try {
                            String reportPath = miraOperationArtifactsService.writeOperationalMetricsFetchResult(
                                operation,
                                buildOperationalMetricsFetchResult()
                            );
                            miraOperationsRegistry.attachOperationalMetricsFetchReportPath(operation, reportPath);
                        } catch (Exception writeError) {
                            logger.errorV(writeError,
                                          "Failed to persist terminal DAM operational metrics fetch report for %s/%s/%s",
                                          infraName, agentId, operation.operationId);
                        }
                    }
                    // Released only when this thread acquired it, which keeps the infra's slot
                    // count balanced.
                    if (acquiredExecutionSlot) {
                        miraExecutionConcurrencyService.releaseInfraExecutionSlot(infraName);
                    }
                    // Runs on every exit path and publishes whatever terminal status the registry
                    // calls above left on the operation.
                    updateRuntimeStatus(operation);
                }
            }
        }

        /**
         * Adds the operation's current status to the shared payload each time the future service
         * asks for it.
         */
        @Override
        public @NonNull FuturePayload getPayload() {
            return buildFetchPayload(operation).withExtra("operationStatus", operation.status.name());
        }
    }

    private void updateRuntimeStatus(@NonNull DamOperationalMetricsFetchOperation operation) {
        runtimeStatusService.updateOperationalMetricsFetchStatus(operation, operation.status);
    }

    /**
     * For example, with a blank display name, infraName "prod" and agentId "a1", the display text
     * is "Fetch DAM operational metrics from API for prod/a1". The same ids go into the extras so
     * the job can be matched back to its operation.
     */
    private @NonNull FuturePayload buildFetchPayload(@NonNull DamOperationalMetricsFetchOperation operation) {
        return FuturePayload.newSimple(
                "mira_operational_metrics_api_fetch",
                "Fetch DAM operational metrics from API for " + StringUtils.defaultIfBlank(operation.infraDisplayName, operation.infraName) + "/" + operation.agentId
            )
            .withExtra("infraName", operation.infraName)
            .withExtra("agentId", operation.agentId)
            .withExtra("operationId", operation.operationId);
    }

    /**
     * Supplies the empty result used for the fallback report written in the thread's finally
     * block.
     */
    private @NonNull DamOperationalMetricsFetchResult buildOperationalMetricsFetchResult() {
        return new DamOperationalMetricsFetchResult();
    }

    /**
     * The infra creates the fetcher, Spring autowiring fills its injected fields, and settings
     * supply the timezone and week start day used in metric computation. The token is set before
     * fetchAndWrite so the fetcher can check validity itself.
     */
    private @NonNull DamOperationalMetricsFetchResult fetchOperationalMetrics(@NonNull AuthCtx owner,
                                                                               @NonNull AbstractMiraInfra infra,
                                                                               @NonNull KnownAgent agent,
                                                                               PublicationToken publicationToken) throws Exception {
        MiraSettings settings = miraSettingsService.getSettings();
        ScheduleBaseOperationalMetricsFetcher fetcher =
                infra.startOperationalMetricsFetch(owner, agent);
        SpringUtils.getInstance().autowire(fetcher);
        fetcher.setMetricsComputationSettings(settings.metricsComputationTimezone, settings.metricsWeekStartDay);
        fetcher.setPublicationToken(publicationToken);
        return fetcher.fetchAndWrite();
    }

    /**
     * Works on the result of JSON.deepCopy rather than on item.lastResponse itself, so enriching
     * the returned response leaves the history entry's stored response untouched.
     */
    private @NonNull FutureResponse<Void> getAttachedResponse(@NonNull DamOperationalMetricsFetchOperation operation) {
        FutureHistoryService.FutureHistoryItem item = futureHistoryService.getExactMatchOrNull(operation.futureHistoryKey);
        // Both the history item and its last response are required; an attach without them throws
        // rather than returning a response with no job behind it.
        if (item != null && item.lastResponse != null) {
            FutureResponse<Void> response = (FutureResponse<Void>) JSON.deepCopy(item.lastResponse);
            return enrichResponse(response, operation, true);
        }
        throw new IllegalStateException("Missing DAM future history for operational metrics fetch operation " + operation.operationId);
    }

    /**
     * Replaces the payload on every call so it shows the operation's current status and whether
     * the caller attached. The job display name is filled from the payload only when the future
     * service left it blank.
     */
    private @NonNull FutureResponse<Void> enrichResponse(@NonNull FutureResponse<Void> response,
                                                         @NonNull DamOperationalMetricsFetchOperation operation,
                                                         boolean attachedToExistingOperation) {
        response.payload = buildFetchPayload(operation)
            .withExtra("attachedToExistingOperation", attachedToExistingOperation)
            .withExtra("operationStatus", operation.status.name());
        if (StringUtils.isBlank(response.jobDisplayName)) {
            response.jobDisplayName = response.payload.displayName;
        }
        return response;
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.mira.operational-metrics-fetch");

    /**
     * Returned to callers: the operation, the future response to show for it, and whether the
     * request reused an operation that already existed.
     */
    public static record FetchLaunch(@NonNull DamOperationalMetricsFetchOperation operation,
                                     @NonNull FutureResponse<Void> response,
                                     boolean attachedToExistingOperation) {}
}
