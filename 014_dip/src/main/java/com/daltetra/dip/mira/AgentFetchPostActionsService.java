/*
 * Groups per-agent fetch outcomes into batches and starts dataset builds once a batch is complete;
 * it also runs supervised builds for OpenTelemetry receivers. A batch is registered with the
 * fetches it expects. Each done or failed report removes one pending fetch under the service
 * monitor, and the report that empties the batch removes it and starts project build jobs outside
 * the monitor without waiting for them. The OpenTelemetry path runs a queued operation on a
 * history-tracked future thread, starts one job per project, waits for every job and reports the
 * outcome to the operations registry. Both paths use addDatasetOutput to collect outputs per
 * project, with comma-joined daily partition lists.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobState;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.futures.FutureHistoryService;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.opentelemetry.OpenTelemetryReceiverMiraInfra;
import com.daltetra.dip.mira.operations.DamAgentFetchResult;
import com.daltetra.dip.mira.operations.DamDatasetBuildOperation;
import com.daltetra.dip.mira.operations.DamOperation;
import com.daltetra.dip.mira.operations.DamOperationTriggerType;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.FlowExecutionService2;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.variables.VariablesService;

import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Tracks DAM agent fetch batches and builds the agents' datasets once a batch is finished, and runs the
 * OpenTelemetry receiver dataset builds.
 */
@Service
public class AgentFetchPostActionsService {

    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private FlowExecutionService2 flowExecutionService;
    @Autowired private TransactionService transactionService;
    @Autowired private VariablesService variablesService;
    @Autowired private MiraOperationsRegistry miraOperationsRegistry;
    @Autowired private MiraSchedulerService miraSchedulerService;
    @Autowired private FutureHistoryService futureHistoryService;

    /**
     * Kinds of fetch tracked within a fetch batch.
     */
    public enum FetchActionKind {
        LOG_FETCH,
        OPERATIONAL_METRICS
    }

    /**
     * Pending batches keyed by batch id, read and written only inside synchronized(this).
     * Registering an id that is already present replaces the old batch, and any outcomes recorded
     * for it are lost.
     */
    private final Map<String, FetchBatch> batchesById = new HashMap<>();

    /**
     * Records a fetch batch whose completions should start a shared dataset build.
     * Empty batches are ignored.
     */
    public void registerFetchBatch(@NonNull String fetchBatchId,
            @NonNull AbstractMiraInfra infra,
            @NonNull Map<KnownAgent, ? extends Set<FetchActionKind>> expectedFetchActionsByAgent) {
        // A batch with no fetches would never be removed, because only a done or failed report
        // calls removeBatchIfFinished, so it is not stored.
        if (expectedFetchActionsByAgent.isEmpty()) {
            return;
        }
        synchronized (this) {
            // The constructor expands the map into one pending AgentFetch per agent and kind. For
            // example, two agents that each expect LOG_FETCH and OPERATIONAL_METRICS give four
            // pending fetches.
            FetchBatch batch = new FetchBatch(fetchBatchId, infra, expectedFetchActionsByAgent);
            batchesById.put(fetchBatchId, batch);
            logger.debugV("Registered Agent Management dataset fetch batch %s for infra %s: agents=%s, fetches=%s",
                    fetchBatchId, infra.name, batch.agentsById.keySet(), batch.remainingFetches);
        }
    }

    /**
     * Records a failed fetch for a registered batch and starts the shared dataset build if all batch fetches ended.
     */
    public void recordFetchFailed(@Nullable String fetchBatchId,
            @NonNull String agentId,
            FetchActionKind fetchActionKind,
            @NonNull String failureMessage) {
        // Without a batch id the failure cannot be matched to any batch, so nothing is recorded.
        if (StringUtils.isBlank(fetchBatchId)) {
            return;
        }

        FetchBatch batchToFinish;
        synchronized (this) {
            FetchBatch batch = batchesById.get(fetchBatchId);
            if (batch == null) {
                logger.debugV("Ignoring failed Agent Management %s fetch for agent %s: fetch batch %s is not registered",
                        fetchActionKind, agentId, fetchBatchId);
                return;
            }
            // AgentFetch is a record compared by agent id and kind, so this key matches the entry
            // created at registration.
            AgentFetch agentFetch = new AgentFetch(agentId, fetchActionKind);
            // remove returns false for a second report of the same fetch, whether done or failed,
            // and for a kind that was never expected, so each expected fetch is counted at most
            // once.
            if (!batch.remainingFetches.remove(agentFetch)) {
                logger.warnV("Ignoring failed Agent Management %s fetch for agent %s: fetch is not pending in batch %s",
                        fetchActionKind, agentId, fetchBatchId);
                return;
            }
            // Failures are kept only for counting in the finish log; they add nothing to the
            // build.
            batch.failuresByFetch.put(agentFetch, failureMessage);
            // The batch is removed inside the monitor, so exactly one reporter receives the
            // finished batch and the builds start only once.
            batchToFinish = removeBatchIfFinished(batch);
        }
        // Runs after the monitor is released, so its transaction and job starts do not block other
        // threads that are recording fetches.
        runPostFetchActionIfBatchFinished(batchToFinish);
    }

    /**
     * Records a fetch completion for an agent that was part of a batch and starts the shared dataset build if all
     * expected fetches are complete. Only log-fetch successes contribute partitions to the shared build.
     */
    public void recordFetchDone(@NonNull AbstractMiraInfra infra,
            @NonNull KnownAgent agent,
            FetchActionKind fetchActionKind,
            @Nullable SerializedDataset serializedSourceDataset,
            @NonNull DamAgentFetchResult fetchResult,
            @NonNull DamOperation operation) {
        // The batch id comes from the operation, not from an argument as in recordFetchFailed.
        if (StringUtils.isBlank(operation.scheduledFetchBatchId)) {
            logger.debugV("Ignoring completed Agent Management %s fetch operation %s for %s/%s: operation has no fetch batch id",
                    fetchActionKind, operation.operationId, operation.infraName, agent.id);
            return;
        }

        FetchBatch batchToFinish;
        synchronized (this) {
            FetchBatch batch = batchesById.get(operation.scheduledFetchBatchId);
            if (batch == null) {
                logger.warnV("Ignoring completed Agent Management %s fetch operation %s for %s/%s: fetch batch %s is not registered",
                        fetchActionKind, operation.operationId, infra.name, agent.id, operation.scheduledFetchBatchId);
                return;
            }
            // A completion must come from the same infra, compared by name, and from an agent
            // registered in the batch; otherwise it would consume another batch's pending fetch.
            if (!batch.infra.name.equals(infra.name) || !batch.agentsById.containsKey(agent.id)) {
                logger.warnV("Ignoring completed Agent Management %s fetch operation %s for %s/%s: batch %s belongs to infra %s and agents %s",
                        fetchActionKind, operation.operationId, infra.name, agent.id, operation.scheduledFetchBatchId,
                        batch.infra.name, batch.agentsById.keySet());
                return;
            }
            AgentFetch agentFetch = new AgentFetch(agent.id, fetchActionKind);
            if (!batch.remainingFetches.remove(agentFetch)) {
                logger.warnV("Ignoring completed Agent Management %s fetch operation %s for %s/%s: fetch is not pending in batch %s",
                        fetchActionKind, operation.operationId, infra.name, agent.id, operation.scheduledFetchBatchId);
                return;
            }
            // The stored fetchResult is what runPostFetchActionIfBatchFinished later reads to
            // choose each agent's first day to rebuild.
            batch.completionByFetch.put(agentFetch, new FetchCompletion(serializedSourceDataset, fetchResult, operation));
            batchToFinish = removeBatchIfFinished(batch);
        }
        runPostFetchActionIfBatchFinished(batchToFinish);
    }

    /**
     * Removes a batch once every expected fetch action has completed or failed. Must be called while holding the service
     * monitor.
     */
    private FetchBatch removeBatchIfFinished(@NonNull FetchBatch fetchBatch) {
        // Returns null while any fetch is still pending, which callers treat as nothing to build.
        if (!fetchBatch.remainingFetches.isEmpty()) {
            return null;
        }
        batchesById.remove(fetchBatch.id);
        return fetchBatch;
    }

    /**
     * Builds the auto-updated datasets of the agents whose log fetch completed, once every fetch in a registered batch
     * has been recorded. Nothing is built if no log fetch completed.
     */
    private void runPostFetchActionIfBatchFinished(FetchBatch batchToFinish) {
        if (batchToFinish == null) {
            return;
        }
        logger.infoV("Agent Management dataset fetch batch %s for infra %s is finished: completed fetches=%s, failures=%s",
                batchToFinish.id, batchToFinish.infra.name, batchToFinish.completionByFetch.size(),
                batchToFinish.failuresByFetch.size());

        // Only LOG_FETCH completions count. For example, if agent A's log fetch completed and
        // agent B's log fetch failed, only A's datasets are built, even if B's metrics fetch
        // succeeded.
        Set<String> completedLogFetchAgentIds = new HashSet<>();
        for (AgentFetch completedFetch : batchToFinish.completionByFetch.keySet()) {
            if (completedFetch.fetchActionKind == FetchActionKind.LOG_FETCH) {
                completedLogFetchAgentIds.add(completedFetch.agentId);
            }
        }
        if (completedLogFetchAgentIds.isEmpty()) {
            return;
        }

        Map<String, Map<String, JobDef.JobOutput>> outputsByProject = new LinkedHashMap<>();
        // The read transaction covers the dataset lookups that addDatasetOutput makes for every
        // agent.
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            // Today is taken once in UTC, so every agent in the batch shares the same last
            // partition day.
            LocalDate today = LocalDate.now(ZoneOffset.UTC);
            // Iterating agentsById keeps registration order, which sets the order of projects and
            // outputs in the build map.
            for (KnownAgent agent : batchToFinish.agentsById.values()) {
                if (!completedLogFetchAgentIds.contains(agent.id)) {
                    continue;
                }
                // This get cannot return null, because the agent id was collected from a LOG_FETCH
                // key of completionByFetch.
                DamAgentFetchResult fetchResult = batchToFinish.completionByFetch
                        .get(new AgentFetch(agent.id, FetchActionKind.LOG_FETCH))
                        .fetchResult();
                // A result that is not a DamDatasetFetchResult becomes null, and
                // firstDayToBuildFromFetchResult then falls back to the default window floor.
                DamDatasetFetchResult datasetResult = fetchResult instanceof DamDatasetFetchResult result ? result : null;
                LocalDate firstDay = firstDayToBuildFromFetchResult(today, datasetResult, batchToFinish.infra.getInitialLookbackDays());
                if (agent.autoUpdateConversationDataset) {
                    addDatasetOutput(outputsByProject, agent, "conversation", agent.conversationsDatasetId, today, firstDay);
                }
                if (agent.autoUpdateConversationTraitsDataset) {
                    addDatasetOutput(outputsByProject, agent, "conversationTraits", agent.conversationTraitsDatasetId, today, firstDay);
                }
            }
        } catch (Exception e) {
            logger.warnV(e, "Failed to prepare Agent Management post-fetch dataset builds for infra %s", batchToFinish.infra.name);
            return;
        }

        // Jobs are started after the read transaction has closed.
        startDatasetBuilds(batchToFinish.infra, outputsByProject);
    }

    /**
     * Runs the periodic OpenTelemetry dataset build after verifying the scheduled flag in a short read transaction.
     */
    public void runScheduledOpenTelemetryDatasetsBuild(@NonNull String infraName) throws Exception {
        // The short transaction is closed before the build starts; the build opens its own
        // transactions.
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            // A non-OpenTelemetry infra or a disabled periodic flag ends the scheduled run
            // silently, whereas startOpenTelemetryDatasetBuild throws for the wrong type.
            if (!(infra instanceof OpenTelemetryReceiverMiraInfra openTelemetryInfra)
                    || !openTelemetryInfra.periodicDatasetBuildEnabled) {
                return;
            }
        }
        // Scheduled runs act as the internal admin and are marked AUTOMATIC.
        startOpenTelemetryDatasetBuild(
                DSSAuthCtx.internalAdminAuthWithInMemoryAPIKey(), infraName, DamOperationTriggerType.AUTOMATIC);
    }

    /**
     * Starts a supervised dataset build for an OpenTelemetry receiver, or returns the current one if already running.
     */
    public DamDatasetBuildOperation startOpenTelemetryDatasetBuild(@NonNull AuthCtx owner,
            @NonNull String infraName,
            @NonNull DamOperationTriggerType triggerType) throws Exception {
        // The type check runs in its own read transaction before the scheduler call and rejects
        // other infra types with IllegalArgumentException.
        try (Transaction ignored = transactionService.beginRead()) {
            if (!(infrasDAO.getMandatoryUnsafe(infraName) instanceof OpenTelemetryReceiverMiraInfra)) {
                throw new IllegalArgumentException("Dataset builds are supported only for OpenTelemetry receiver infrastructures");
            }
        }
        // The lookup of a current operation and the creation of a new one happen within the same
        // doSynchronizedOperation call. When a build is already current, the caller receives it
        // and the requested owner and trigger type are not used.
        return miraSchedulerService.doSynchronizedOperation(() -> {
            DamDatasetBuildOperation current = miraOperationsRegistry.getCurrentDatasetBuildOperation(infraName);
            if (current != null) {
                return current;
            }
            DamDatasetBuildOperation operation = miraOperationsRegistry.createQueuedDatasetBuildOperation(
                    owner, infraName, triggerType);
            try {
                // The thread runs under the operation's futureHistoryKey. A response with neither
                // a result nor a job id is treated as a failed start.
                FutureResponse<Void> response = futureHistoryService.startLocalFuture(
                        operation.futureHistoryKey, new DatasetBuildThread(owner, infraName, operation));
                if (!response.hasResult && response.jobId == null) {
                    throw new IllegalStateException("Dataset build failed to start");
                }
                return operation;
            } catch (Exception e) {
                // On a failed start, failure and then completion are recorded before rethrowing,
                // the same order the thread uses on its own failure path.
                miraOperationsRegistry.failOperation(operation,
                        "Dataset build failed to start: " + ExceptionUtils.getMessageWithCauses(e));
                miraOperationsRegistry.completeOperation(operation);
                throw e;
            }
        });
    }

    /** Best-effort immediate abort of all project-build jobs started by an operation, ignoring unstarted projects. */
    public void abortDatasetBuildJobs(@NonNull DamDatasetBuildOperation operation) {
        // Only projects recorded in jobIdsByProject, meaning those whose job started, are aborted.
        // Each abort is tried on its own, so one failure is logged and the remaining jobs are
        // still aborted.
        DSSAuthCtx authCtx = DSSAuthCtx.internalAdminAuthWithInMemoryAPIKey();
        operation.jobIdsByProject.forEach((projectKey, jobId) -> {
            try {
                flowExecutionService.abort_NT(authCtx, projectKey, jobId);
            } catch (Exception e) {
                logger.warnV(e, "Could not abort dataset build job %s/%s for infra %s",
                        projectKey, jobId, operation.infraName);
            }
        });
    }

    /**
     * Runs the OpenTelemetry build on a history-tracked future and turns its outcome into running,
     * finished, failed or aborted state in the operations registry.
     */
    private class DatasetBuildThread extends FutureHistoryService.HistoryFutureThread<Void> {
        private final String infraName;
        private final DamDatasetBuildOperation operation;

        private DatasetBuildThread(AuthCtx owner, String infraName, DamDatasetBuildOperation operation) {
            super(owner);
            this.infraName = infraName;
            this.operation = operation;
        }

        @Override
        public Void compute() throws Exception {
            try {
                // The state moves from running to the build and then to finished;
                // completeOperation in the finally block always runs last, on every path.
                miraOperationsRegistry.markOperationRunning(operation);
                runOpenTelemetryDatasetBuild(infraName, operation);
                // The build can return normally after an abort was flagged, so the flag is checked
                // again to keep an aborted operation from being reported as finished.
                if (isAborted()) {
                    throw new InterruptedException("Dataset build operation aborted");
                }
                miraOperationsRegistry.finishDatasetBuildOperation(operation);
                return null;
            } catch (Exception e) {
                // On an abort, whether flagged or signalled by InterruptedException, the started
                // jobs are aborted, the interrupt status is restored and the operation is marked
                // aborted; any other exception marks it failed. Both paths rethrow so the future
                // records the error.
                if (isAborted() || e instanceof InterruptedException) {
                    abortDatasetBuildJobs(operation);
                    Thread.currentThread().interrupt();
                    miraOperationsRegistry.abortOperation(operation, "Dataset build operation aborted");
                } else {
                    logger.errorV(e, "Dataset build operation %s failed for infra %s", operation.operationId, infraName);
                    miraOperationsRegistry.failOperation(operation,
                            "Dataset build failed: " + ExceptionUtils.getMessageWithCauses(e));
                }
                throw e;
            } finally {
                miraOperationsRegistry.completeOperation(operation);
            }
        }

        @Override
        public FuturePayload getPayload() {
            // The payload tags the future as a dataset build and carries the infra name and
            // operation id as extras.
            return FuturePayload.newSimple("mira_dataset_build", "Build Agent Management datasets for " + infraName)
                    .withExtra("infraName", infraName)
                    .withExtra("operationId", operation.operationId);
        }
    }

    /** Builds conversation and conversation-traits datasets owned by all discovered or managed agents for one infrastructure. */
    private void runOpenTelemetryDatasetBuild(@NonNull String infraName,
            @NonNull DamDatasetBuildOperation operation) throws Exception {
        // A LinkedHashMap keeps projects in order of first appearance, and jobs are started in
        // that order.
        Map<String, Map<String, JobDef.JobOutput>> outputsByProject = new LinkedHashMap<>();
        AbstractMiraInfra infra;
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            infra = infrasDAO.getMandatoryUnsafe(infraName);
            LocalDate today = LocalDate.now(ZoneOffset.UTC);
            // This path ignores watermarks and always builds the fixed window from today back
            // CONVERSATION_WINDOW_DAYS days, both ends included.
            LocalDate firstDay = today.minusDays(MiraManagedFlowSetupService.CONVERSATION_WINDOW_DAYS);
            for (KnownAgent agent : agentsDAO.listForInfraUnsafe(infraName)) {
                // Agents in any state other than DISCOVERED or MANAGED are skipped.
                if (agent.state != KnownAgent.State.DISCOVERED && agent.state != KnownAgent.State.MANAGED) {
                    continue;
                }
                if (agent.autoUpdateConversationDataset) {
                    addDatasetOutput(outputsByProject, agent, "conversation", agent.conversationsDatasetId, today, firstDay);
                }
                if (agent.autoUpdateConversationTraitsDataset) {
                    addDatasetOutput(outputsByProject, agent, "conversationTraits", agent.conversationTraitsDatasetId, today, firstDay);
                }
            }
        }

        // Jobs start one project at a time. The interrupt check before each start stops new jobs
        // after an abort, and each started job is recorded on the operation at once so
        // abortDatasetBuildJobs can reach it.
        DSSAuthCtx authCtx = DSSAuthCtx.internalAdminAuthWithInMemoryAPIKey();
        for (Map.Entry<String, Map<String, JobDef.JobOutput>> projectOutputs : outputsByProject.entrySet()) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Dataset build operation aborted");
            }
            // Unlike the post-fetch path, a failed start throws and fails the whole operation,
            // while jobs already started stay recorded. A project entry exists only once an output
            // was added to it, so the list here is never empty.
            String jobId = startProjectBuildOrThrow(infra, projectOutputs.getKey(),
                    new ArrayList<>(projectOutputs.getValue().values()), authCtx);
            miraOperationsRegistry.addDatasetBuildJob(operation, projectOutputs.getKey(), jobId);
        }
        List<String> failedJobs = new ArrayList<>();
        // Waits for the recorded jobs one after another. A state other than DONE is collected
        // instead of thrown, so every job is still waited on.
        for (Map.Entry<String, String> job : operation.jobIdsByProject.entrySet()) {
            try {
                JobState state = flowExecutionService.waitUntilFinished_NT(job.getKey(), job.getValue()).baseStatus.state;
                if (state != JobState.DONE) {
                    failedJobs.add(job.getKey() + "/" + job.getValue() + " (" + state + ")");
                }
            } catch (InterruptedException e) {
                // Let the enclosing thread translate this into a cancelled operation.
                throw e;
            } catch (Exception e) {
                // An unreadable outcome counts as a failure, labelled with the exception message
                // instead of a state.
                logger.warnV(e, "Could not read dataset build job outcome for %s/%s", job.getKey(), job.getValue());
                failedJobs.add(job.getKey() + "/" + job.getValue()
                        + " (" + ExceptionUtils.getMessageWithCauses(e) + ")");
            }
        }
        // The message lists each failure as project/jobId followed by its state or error in
        // parentheses, joined by commas.
        if (!failedJobs.isEmpty()) {
            throw new IllegalStateException("Dataset build jobs failed: " + String.join(", ", failedJobs));
        }
    }

    /** Starts the post-fetch project builds without waiting for them to finish. */
    private void startDatasetBuilds(AbstractMiraInfra infra,
            Map<String, Map<String, JobDef.JobOutput>> outputsByProject) {
        // Post-fetch builds are not waited on. startProjectBuild logs each project's failure, so
        // one failing project does not stop the others.
        if (outputsByProject.isEmpty()) {
            return;
        }
        DSSAuthCtx authCtx = DSSAuthCtx.internalAdminAuthWithInMemoryAPIKey();
        for (Map.Entry<String, Map<String, JobDef.JobOutput>> projectOutputs : outputsByProject.entrySet()) {
            logger.infoV("Starting Agent Management dataset build for infra %s, project %s with %d outputs",
                    infra.name, projectOutputs.getKey(), projectOutputs.getValue().size());
            startProjectBuild(infra, projectOutputs.getKey(), new ArrayList<>(projectOutputs.getValue().values()), authCtx);
        }
    }

    /**
     * Adds one dataset to the per-project output map, keyed by the dataset's full name. A
     * partitioned dataset gets a comma-separated list of day partitions, and an unpartitioned one
     * gets a null partition, meaning the whole dataset.
     */
    private void addDatasetOutput(@NonNull Map<String, Map<String, JobDef.JobOutput>> outputsByProject,
            @NonNull KnownAgent agent,
            @NonNull String datasetRole,
            @Nullable String datasetId,
            @NonNull LocalDate today,
            @NonNull LocalDate firstDay) {
        // An agent with no configured dataset for this role adds nothing.
        if (StringUtils.isBlank(datasetId)) {
            return;
        }
        try {
            DatasetLocUtils.DatasetLoc configuredDatasetLoc = DatasetLocUtils.resolveFull(datasetId);
            SerializedDataset dataset = datasetsDAO.getMandatoryUnsafe(configuredDatasetLoc);
            // The location is taken again from the loaded dataset, so the project key and full
            // name used as map keys come from the dataset itself, not from the configured string.
            DatasetLocUtils.DatasetLoc datasetLoc = DatasetLocUtils.forDataset(dataset);
            String targetPartition = getPartitionsToBuild(dataset, agent, datasetRole, today, firstDay);
            // A partitioned dataset whose partitioning is not a single DAY dimension gets null
            // from getPartitionsToBuild and is skipped rather than rebuilt whole.
            if (dataset.isPartitioned() && targetPartition == null) {
                return;
            }
            JobDef.JobOutput output = new JobDef.JobOutput(datasetLoc.getProjectKey(), datasetLoc.getId(), targetPartition);
            output.type = FlowComputable.FCType.DATASET;
            // When several agents target the same dataset, merge their partition lists into a single output.
            outputsByProject.computeIfAbsent(datasetLoc.getProjectKey(), ignored -> new LinkedHashMap<>())
                    .merge(datasetLoc.getFullName(), output, (existing, additional) -> {
                        // Partition lists are unioned in a TreeSet, which sorts lexically; ISO day
                        // ids therefore sort in date order. For example, existing d3,d2 and
                        // additional d2,d1 become d1,d2,d3. If either side has no partition list,
                        // the existing output is kept unchanged.
                        if (existing.targetPartition != null && additional.targetPartition != null) {
                            Set<String> partitions = new TreeSet<>(Arrays.asList(existing.targetPartition.split(",")));
                            partitions.addAll(Arrays.asList(additional.targetPartition.split(",")));
                            existing.targetPartition = String.join(",", partitions);
                        }
                        return existing;
                    });
        } catch (Exception e) {
            // Errors are logged per dataset, so the agent's other dataset and other agents'
            // datasets are still added.
            logger.warnV(e, "Could not add %s dataset %s to the post-fetch build for agent %s/%s",
                    datasetRole, datasetId, agent.infrastructureName, agent.id);
        }
    }

    private @Nullable String getPartitionsToBuild(@NonNull SerializedDataset dataset,
            @NonNull KnownAgent agent,
            @NonNull String datasetRole,
            @NonNull LocalDate today,
            @NonNull LocalDate firstDay) {
        // Null for an unpartitioned dataset tells addDatasetOutput to build the dataset whole.
        if (!dataset.isPartitioned()) {
            return null;
        }

        PartitioningScheme partitioning = dataset.partitioning;
        TimeDimension timeDimension =
                partitioning == null || !partitioning.isSingleDimension() ? null : partitioning.getSingleTimeDimension();
        // Only a single time dimension with DAY period is supported, since the ids below are ISO
        // days.
        if (timeDimension == null || timeDimension.mappedPeriod != TimeDimension.Period.DAY) {
            logger.warnV("Could not automatically build %s dataset %s for agent %s/%s: partitioning %s is not a single DAY dimension",
                    datasetRole, dataset.getFullName(), agent.infrastructureName, agent.id,
                    partitioning == null ? "<missing>" : partitioning.describe());
            return null;
        }

        List<String> partitionIds = new ArrayList<>();
        // Walks back from today to firstDay, both included, newest first. For example, a firstDay
        // two days before today gives three ids.
        for (LocalDate day = today; !day.isBefore(firstDay); day = day.minusDays(1)) {
            partitionIds.add(day.format(DateTimeFormatter.ISO_LOCAL_DATE));
        }
        return String.join(",", partitionIds);
    }

    /**
     * Returns the first UTC day to rebuild. The older of the agent managed-window floor and the write low watermark
     * wins; a future watermark falls back to the managed-window floor.
     */
    static LocalDate firstDayToBuild(LocalDate today, @Nullable Long lowWatermark, long initialLookbackDays) {
        // The floor is today minus CONVERSATION_WINDOW_DAYS; a missing watermark returns it
        // directly.
        LocalDate minimum = today.minusDays(MiraManagedFlowSetupService.CONVERSATION_WINDOW_DAYS);
        if (lowWatermark == null) {
            return minimum;
        }
        // The epoch-millisecond watermark is read as a UTC day, matching the UTC today used by
        // callers.
        LocalDate watermarkDay = Instant.ofEpochMilli(lowWatermark).atZone(ZoneOffset.UTC).toLocalDate();
        // Clamp stale watermarks to the configured initial lookback. Within that bound the watermark is still
        // preferred, including dates older than the managed conversation-window floor.
        LocalDate oldestAllowed = today.minusDays(initialLookbackDays);
        // Worked example, assuming a 30-day window and a 90-day lookback: a watermark 100 days ago
        // is clamped to 90 days ago, which is older than the floor 30 days ago, so the result is
        // today minus 90. A watermark 10 days ago, or a future one, loses to the floor, so the
        // result is today minus 30.
        if (watermarkDay.isBefore(oldestAllowed)) {
            watermarkDay = oldestAllowed;
        }
        return watermarkDay.isBefore(minimum) ? watermarkDay : minimum;
    }

    /** Derives the rebuild floor from partitions actually written, falling back to the fetch low watermark when none parses as a date. */
    static LocalDate firstDayToBuildFromFetchResult(LocalDate today,
            @Nullable DamDatasetFetchResult fetchResult,
            long initialLookbackDays) {
        // Zero rows written means nothing new was stored, so the default floor is used. A null
        // count is not equal to zero and does not take this branch.
        if (fetchResult == null || Long.valueOf(0).equals(fetchResult.datasetRowsWrittenCount)) {
            return firstDayToBuild(today, null, initialLookbackDays);
        }
        LocalDate oldestWrittenDay = null;
        // Each id is read first as an ISO day, then as a year-month taken as its first day; an id
        // that is neither is skipped. The oldest parsed day is kept.
        for (String partitionId : fetchResult.writtenPartitionIds) {
            LocalDate writtenDay;
            try {
                writtenDay = LocalDate.parse(partitionId);
            } catch (DateTimeParseException e) {
                try {
                    writtenDay = YearMonth.parse(partitionId).atDay(1);
                } catch (DateTimeParseException ignored) {
                    continue;
                }
            }
            if (oldestWrittenDay == null || writtenDay.isBefore(oldestWrittenDay)) {
                oldestWrittenDay = writtenDay;
            }
        }
        // The oldest written day becomes UTC midnight in epoch milliseconds, which firstDayToBuild
        // turns back into the same day. When no id parsed, the fetch's own low watermark is used,
        // and it may be null.
        Long lowWatermark = oldestWrittenDay != null
                ? oldestWrittenDay.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() : fetchResult.lowWatermark;
        return firstDayToBuild(today, lowWatermark, initialLookbackDays);
    }

    private void startProjectBuild(@NonNull AbstractMiraInfra infra,
            @NonNull String projectKey,
            @NonNull List<JobDef.JobOutput> outputs,
            @NonNull DSSAuthCtx authCtx) {
        // An empty output list starts no job.
        if (outputs.isEmpty()) {
            return;
        }
        try {
            startProjectBuildOrThrow(infra, projectKey, outputs, authCtx);
        } catch (Exception e) {
            // The interrupt status is restored before logging, so callers can still see the
            // interrupt.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            logger.warnV(e, "Failed to start Agent Management post-fetch dataset build for project %s", projectKey);
        }
    }

    private String startProjectBuildOrThrow(@NonNull AbstractMiraInfra infra,
            @NonNull String projectKey,
            @NonNull List<JobDef.JobOutput> outputs,
            @NonNull DSSAuthCtx authCtx) throws Exception {
        // The job is a recursive forced build that updates schemas before each recipe, is stamped
        // with the current time and is attributed to the given auth context.
        JobDef jobDef = new JobDef();
        jobDef.projectKey = projectKey;
        jobDef.name = "Update Agent Management datasets for " + infra.getDisplayName();
        jobDef.type = JobDef.JobType.RECURSIVE_FORCED_BUILD;
        jobDef.autoUpdateSchemaBeforeEachRecipeRun = true;
        jobDef.initiationTimestamp = System.currentTimeMillis();
        jobDef.triggeredFrom = JobDef.JobTriggerType.API;
        jobDef.initiator = authCtx.getIdentifier();
        jobDef.outputs.addAll(outputs);
        // Expand the target partitions with the project variables inside a read transaction.
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            jobDef.expandInPlaceOutputsTargetPartition(variablesService.getForProject(projectKey));
            // The job starts inside the same transaction as the partition expansion, and its id is
            // returned for tracking.
            String jobId = flowExecutionService.startJob(jobDef, authCtx);
            logger.infoV("Started Agent Management post-fetch build job %s for project %s with %d outputs",
                    jobId, projectKey, outputs.size());
            return jobId;
        }
    }

    /**
     * Identity of one expected fetch. Record equality on agent id and kind is what lets the remove
     * calls in the record methods match registered entries.
     */
    private record AgentFetch(@NonNull String agentId, FetchActionKind fetchActionKind) {
    }

    /**
     * Outcome of a completed fetch; the fetchResult decides the first day to rebuild for log
     * fetches.
     */
    private record FetchCompletion(@Nullable SerializedDataset serializedSourceDataset,
            @NonNull DamAgentFetchResult fetchResult,
            @NonNull DamOperation operation) {
    }

    /**
     * Fetches expected for one batch and the outcomes recorded so far. Guarded by the service monitor; the dataset
     * builds are started after releasing it.
     */
    private static class FetchBatch {
        /**
         * After registration, each AgentFetch is in remainingFetches until it is reported, then
         * moves into exactly one of completionByFetch or failuresByFetch.
         */
        private final @NonNull String id;
        private final @NonNull AbstractMiraInfra infra;
        private final @NonNull Map<String, KnownAgent> agentsById = new LinkedHashMap<>();
        private final @NonNull Set<AgentFetch> remainingFetches = new HashSet<>();
        private final @NonNull Map<AgentFetch, FetchCompletion> completionByFetch = new HashMap<>();
        private final @NonNull Map<AgentFetch, String> failuresByFetch = new HashMap<>();

        private FetchBatch(@NonNull String id,
                @NonNull AbstractMiraInfra infra,
                @NonNull Map<KnownAgent, ? extends Set<FetchActionKind>> expectedFetchActionsByAgent) {
            this.id = id;
            this.infra = infra;
            // Agents are keyed by id. Two map entries whose agents share an id keep the later
            // agent object, and their fetch kinds are combined in remainingFetches.
            expectedFetchActionsByAgent.forEach((agent, fetchActions) -> {
                agentsById.put(agent.id, agent);
                fetchActions.forEach(fetchActionKind -> remainingFetches.add(new AgentFetch(agent.id, fetchActionKind)));
            });
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.fetch-post-action");
}
