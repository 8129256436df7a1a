/*
 * Tracks batches of scheduled DAM dataset fetches for one infra and agent. Once every expected
 * source kind of a batch has completed or failed, it runs the agent's configured post-fetch action
 * a single time. A batch is registered first with its expected kinds. Each completion, failure or
 * queueing error then marks its kind finished under batchesLock. The call that finishes the last
 * kind removes the batch from the map and runs the action outside the lock. A failed batch skips
 * the action and only warns its completed fetches; otherwise the action starts a downstream build
 * or fires a scenario. After a failure, a build or a scenario trigger, the fetch reports already
 * on disk are rewritten with the new warnings, scenario id and adjusted status.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.mira.DamDatasetDownstreamBuildService.SourceDatasetKind;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.operations.DamAgentFetchResult;
import com.daltetra.dip.mira.operations.DamLogFetchOperation;
import com.daltetra.dip.mira.operations.DamOperation;
import com.daltetra.dip.mira.operations.DamOperationStatus;
import com.daltetra.dip.mira.operations.DamOperationTriggerType;
import com.daltetra.dip.mira.operations.DamOperationalMetricsFetchOperation;
import com.daltetra.dip.mira.operations.DamOperationalMetricsFetchResult;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.triggers.Trigger;
import com.daltetra.dip.scheduler.triggers.TriggerFire;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.ScenariosTriggerService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScheduledFetchPostActionService {
    @Autowired
    private DamDatasetDownstreamBuildService damDatasetDownstreamBuildService;

    @Autowired
    private MiraOperationArtifactsService miraOperationArtifactsService;

    @Autowired
    private ScenariosService scenariosService;

    @Autowired
    private ScenariosTriggerService scenariosTriggerService;

    @Autowired
    private TransactionService transactionService;

    /**
     * Guards batchesById and every change to a batch's sets, map and failure fields while the
     * batch is still in the map; it is held only for this bookkeeping, never while the post-action
     * runs.
     */
    private final Object batchesLock = new Object();
    /**
     * Holds the unfinished batches, keyed by scheduled fetch batch id; a batch leaves the map
     * exactly when its last expected kind finishes.
     */
    private final Map<String, ScheduledFetchBatch> batchesById = new HashMap<>();

    /**
     * Must run before the batch's fetches report back, since records for an unknown id are
     * dropped. An empty set registers nothing, which also keeps EnumSet.copyOf from throwing on an
     * empty non-EnumSet collection; later records for that id are then ignored. Registering an id
     * twice replaces the earlier batch and its progress.
     */
    public void registerScheduledFetchBatch(
        @NonNull String scheduledFetchBatchId,
        @NonNull AbstractMiraInfra infra,
        @NonNull KnownAgent agent,
        @NonNull Set<SourceDatasetKind> expectedSourceDatasetKinds
    ) {
        if (expectedSourceDatasetKinds.isEmpty()) {
            return;
        }

        synchronized (batchesLock) {
            ScheduledFetchBatch batch = new ScheduledFetchBatch(
                scheduledFetchBatchId,
                infra,
                agent,
                EnumSet.copyOf(expectedSourceDatasetKinds)
            );
            batchesById.put(scheduledFetchBatchId, batch);
            logger.debugV(
                "Registered scheduled DAM dataset fetch batch %s for %s/%s: sources=%s",
                scheduledFetchBatchId,
                infra.name,
                agent.id,
                batch.expectedSourceDatasetKinds
            );
        }
    }

    /**
     * Handles a fetch that could not be queued, so it has no operation; it counts as a failure of
     * that kind in the named batch, with no trigger-type check.
     */
    public void recordFetchNotQueued(@NonNull String scheduledFetchBatchId, @NonNull String infraName,
            @NonNull String agentId, @NonNull SourceDatasetKind sourceDatasetKind, @NonNull Exception error) {
        recordFetchFailure(scheduledFetchBatchId, infraName, agentId, sourceDatasetKind,
                "Failed to queue " + sourceDatasetKind.fetchLogLabel + " fetch: " + error.getMessage());
    }

    /**
     * Differs from recordFetchAborted only in the state word of the message; for an operation op7
     * the message reads "Scheduled <label> fetch operation op7 failed: <error message>".
     */
    public void recordFetchFailed(@NonNull String infraName, @NonNull String agentId,
            @NonNull SourceDatasetKind sourceDatasetKind, @NonNull DamOperation operation, @NonNull Exception error) {
        recordFetchTerminated(infraName, agentId, sourceDatasetKind, operation, "failed", error);
    }

    public void recordFetchAborted(@NonNull String infraName, @NonNull String agentId,
            @NonNull SourceDatasetKind sourceDatasetKind, @NonNull DamOperation operation,
            @NonNull InterruptedException error) {
        recordFetchTerminated(infraName, agentId, sourceDatasetKind, operation, "was aborted", error);
    }

    private void recordFetchTerminated(@NonNull String infraName, @NonNull String agentId,
            @NonNull SourceDatasetKind sourceDatasetKind, @NonNull DamOperation operation,
            @NonNull String terminalState, @NonNull Exception error) {
        // Manually triggered operations belong to no batch, so they are ignored here just as in
        // recordFetchCompletion.
        if (operation.triggerType != DamOperationTriggerType.AUTOMATIC) {
            return;
        }
        if (StringUtils.isBlank(operation.scheduledFetchBatchId)) {
            logger.debugV(
                "Ignoring failed scheduled DAM %s fetch operation %s for %s/%s: operation has no scheduled batch id",
                sourceDatasetKind.fetchLogLabel, operation.operationId, infraName, agentId);
            return;
        }

        recordFetchFailure(operation.scheduledFetchBatchId, infraName, agentId, sourceDatasetKind,
                "Scheduled " + sourceDatasetKind.fetchLogLabel + " fetch operation " + operation.operationId + " "
                + terminalState + ": " + error.getMessage());
    }

    /**
     * Marks the batch failed and the kind finished. Only the latest failure message is kept, and
     * it is the one passed on to the completed fetches. A failed kind still counts toward
     * completion: with expected {A, B}, a completion of A followed by a failure of B finishes the
     * batch and skips the post-action.
     */
    private void recordFetchFailure(@NonNull String scheduledFetchBatchId, @NonNull String infraName,
            @NonNull String agentId, @NonNull SourceDatasetKind sourceDatasetKind, @NonNull String failureMessage) {
        ScheduledFetchBatch batchToFinish;
        synchronized (batchesLock) {
            ScheduledFetchBatch batch = batchesById.get(scheduledFetchBatchId);
            if (batch == null) {
                logger.debugV(
                    "Ignoring failed DAM %s fetch for %s/%s: scheduled fetch batch %s is not registered",
                    sourceDatasetKind.fetchLogLabel,
                    infraName,
                    agentId,
                    scheduledFetchBatchId
                );
                return;
            }

            batch.failed = true;
            batch.failureMessage = failureMessage;
            batch.finishedSourceDatasetKinds.add(sourceDatasetKind);
            batchToFinish = removeBatchIfFinished(batch);
        }

        // Runs outside the lock; the batch has already been removed, so no other record call can
        // reach it.
        runPostFetchActionIfBatchFinished(batchToFinish);
    }

    /**
     * Each check below that rejects the completion logs it and returns without touching any batch.
     * An accepted completion stores the dataset, result and operation for its kind, replacing any
     * earlier completion of the same kind.
     */
    public void recordFetchCompletion(
        @NonNull AbstractMiraInfra infra,
        @NonNull KnownAgent agent,
        @NonNull SourceDatasetKind sourceDatasetKind,
        @Nullable SerializedDataset serializedSourceDataset,
        @NonNull DamAgentFetchResult fetchResult,
        @NonNull DamOperation operation
    ) {
        if (operation.triggerType != DamOperationTriggerType.AUTOMATIC) {
            logger.debugV(
                "Skipping scheduled fetch post-action after DAM %s fetch operation %s for %s/%s: fetch was not scheduled",
                sourceDatasetKind.fetchLogLabel,
                operation.operationId,
                operation.infraName,
                agent.id
            );
            return;
        }

        if (StringUtils.isBlank(operation.scheduledFetchBatchId)) {
            logger.debugV(
                "Ignoring completed scheduled DAM %s fetch operation %s for %s/%s: operation has no scheduled batch id",
                sourceDatasetKind.fetchLogLabel,
                operation.operationId,
                operation.infraName,
                agent.id
            );
            return;
        }

        ScheduledFetchBatch batchToFinish;
        synchronized (batchesLock) {
            ScheduledFetchBatch batch = batchesById.get(operation.scheduledFetchBatchId);
            // The id may never have been registered, may have had no expected kinds, or its batch
            // may already have finished and been removed.
            if (batch == null) {
                logger.debugV(
                    "Ignoring completed scheduled DAM %s fetch operation %s for %s/%s: scheduled fetch batch %s is not registered",
                    sourceDatasetKind.fetchLogLabel,
                    operation.operationId,
                    infra.name,
                    agent.id,
                    operation.scheduledFetchBatchId
                );
                return;
            }

            // A completion is accepted only for the same infra name and agent id the batch was
            // registered with.
            if (!batch.infra.name.equals(infra.name) || !batch.agent.id.equals(agent.id)) {
                logger.warnV(
                    "Ignoring completed scheduled DAM %s fetch operation %s for %s/%s: batch %s belongs to %s/%s",
                    sourceDatasetKind.fetchLogLabel,
                    operation.operationId,
                    infra.name,
                    agent.id,
                    operation.scheduledFetchBatchId,
                    batch.infra.name,
                    batch.agent.id
                );
                return;
            }

            // An extra kind would not affect the containsAll test, but it is rejected so that it
            // adds no build source, operation id or warning target.
            if (!batch.expectedSourceDatasetKinds.contains(sourceDatasetKind)) {
                logger.warnV(
                    "Ignoring completed scheduled DAM %s fetch operation %s for %s/%s: source is not expected in current batch %s",
                    sourceDatasetKind.fetchLogLabel,
                    operation.operationId,
                    infra.name,
                    agent.id,
                    batch.expectedSourceDatasetKinds
                );
                return;
            }

            batch.finishedSourceDatasetKinds.add(sourceDatasetKind);
            batch.completionBySourceDatasetKind.put(
                sourceDatasetKind,
                new ScheduledFetchCompletion(serializedSourceDataset, fetchResult, operation)
            );
            batchToFinish = removeBatchIfFinished(batch);
        }

        // Outside the lock for the same reason as in recordFetchFailure.
        runPostFetchActionIfBatchFinished(batchToFinish);
    }

    /**
     * Must be called under batchesLock. It returns the batch, and removes it, only on the call
     * that finishes the last expected kind, so each batch reaches the post-action at most once. It
     * returns null while any expected kind is still outstanding.
     */
    private @Nullable ScheduledFetchBatch removeBatchIfFinished(@NonNull ScheduledFetchBatch fetchBatch) {
        if (!fetchBatch.finishedSourceDatasetKinds.containsAll(fetchBatch.expectedSourceDatasetKinds)) {
            return null;
        }

        batchesById.remove(fetchBatch.scheduledFetchBatchId);
        return fetchBatch;
    }

    private void runPostFetchActionIfBatchFinished(@Nullable ScheduledFetchBatch batchToFinish) {
        if (batchToFinish == null) {
            return;
        }

        // Only fetches that completed get the warning and a rewritten report; a kind that only
        // failed has no completion, so nothing is written for it.
        if (batchToFinish.failed) {
            addWarningToCompletedFetches(
                batchToFinish,
                "Skipped scheduled fetch post-action because another source fetch in the same batch failed: "
                    + batchToFinish.failureMessage
            );
            updateAlreadyWrittenFetchReports(batchToFinish);
            logger.warnV(
                "Skipping scheduled DAM fetch post-action for %s/%s because the dataset fetch batch did not fully start: %s",
                batchToFinish.infra.name,
                batchToFinish.agent.id,
                batchToFinish.failureMessage
            );
            return;
        }

        // An agent with no post-action set behaves as DO_NOTHING, which also leaves the reports as
        // they are.
        KnownAgent.ScheduledFetchPostAction action = batchToFinish.agent.scheduledFetchPostAction == null
            ? KnownAgent.ScheduledFetchPostAction.DO_NOTHING
            : batchToFinish.agent.scheduledFetchPostAction;

        switch (action) {
            case BUILD_DOWNSTREAM:
                buildDownstream(batchToFinish);
                // Runs after the action so that any warning or scenario id it added reaches the
                // reports on disk.
                updateAlreadyWrittenFetchReports(batchToFinish);
                break;
            case RUN_SCENARIO:
                triggerScenario(batchToFinish);
                updateAlreadyWrittenFetchReports(batchToFinish);
                break;
            case DO_NOTHING:
            default:
                break;
        }
    }

    private void buildDownstream(@NonNull ScheduledFetchBatch fetchBatch) {
        logger.infoV(
            "Starting downstream build after scheduled DAM dataset fetch batch for %s/%s: sources=%s",
            fetchBatch.infra.name,
            fetchBatch.agent.id,
            fetchBatch.completionBySourceDatasetKind.keySet()
        );

        // Only completions that carry a serialized dataset become build sources; see
        // getFetchBuildSources.
        damDatasetDownstreamBuildService.startBuildAfterFetches(
            getScheduledFetchAuthCtx(),
            fetchBatch.infra,
            fetchBatch.agent,
            fetchBatch.getFetchBuildSources()
        );
    }

    /**
     * Starts the downstream build with an internal admin context rather than any user's.
     */
    private @NonNull DSSAuthCtx getScheduledFetchAuthCtx() {
        return DSSAuthCtx.internalAdminAuthWithInMemoryAPIKey();
    }

    /**
     * The configured id is resolved as a full location holding a project key and a scenario id.
     * Any exception from resolving, loading or firing is caught, turned into a warning on every
     * completed fetch and logged, so the caller still rewrites the reports.
     */
    private void triggerScenario(@NonNull ScheduledFetchBatch fetchBatch) {
        if (StringUtils.isBlank(fetchBatch.agent.scheduledFetchScenarioId)) {
            addWarningToCompletedFetches(fetchBatch, "No scenario is configured to run after scheduled fetch");
            logger.warnV(
                "Skipping scenario post-action after scheduled DAM dataset fetch batch for %s/%s: no scenario configured",
                fetchBatch.infra.name,
                fetchBatch.agent.id
            );
            return;
        }

        try {
            AnyLoc scenarioLoc = AnyLoc.resolveFull(fetchBatch.agent.scheduledFetchScenarioId);
            Scenario scenario;
            // The read transaction spans only the scenario lookup and is closed before the trigger
            // fires.
            try (Transaction tx = transactionService.retrieveOrBeginRead()) {
                scenario = scenariosService.getMandatoryUnsafe(scenarioLoc.getProjectKey(), scenarioLoc.getId());
            }
            JsonObject params = new JsonObject();
            params.addProperty("infraName", fetchBatch.infra.name);
            params.addProperty("agentId", fetchBatch.agent.id);
            // Both lists iterate the same EnumMap in enum declaration order, so the nth operation
            // id matches the nth kind; two completions give values such as "id1,id2" and
            // "KIND1,KIND2".
            params.addProperty(
                "operationIds",
                fetchBatch.completionBySourceDatasetKind.values().stream()
                    .map(completion -> completion.operation.operationId)
                    .collect(Collectors.joining(","))
            );
            params.addProperty(
                "sourceDatasetKinds",
                fetchBatch.completionBySourceDatasetKind.keySet().stream()
                    .map(Enum::name)
                    .collect(Collectors.joining(","))
            );
            // A fixed trigger is built on each call; the batch details reach the scenario only
            // through params.
            Trigger trigger = new Trigger()
                .withId("dam-scheduled-fetch")
                .withType("dam-scheduled-fetch")
                .withName("DAM scheduled fetch");
            TriggerFire triggerFire = new TriggerFire().withScenario(scenario).withTrigger(trigger).withParams(params);
            scenariosTriggerService.fire(scenario, triggerFire, null, null);
            // Recorded only after fire returns without throwing.
            addTriggeredScenarioIdToCompletedFetches(fetchBatch, scenarioLoc.getFullName());
            logger.infoV(
                "Triggered scenario %s after scheduled DAM dataset fetch batch for %s/%s: sources=%s",
                scenarioLoc.getFullName(),
                fetchBatch.infra.name,
                fetchBatch.agent.id,
                fetchBatch.completionBySourceDatasetKind.keySet()
            );
        } catch (Exception e) {
            addWarningToCompletedFetches(fetchBatch, "Failed to trigger scenario after scheduled fetch: " + e.getMessage());
            logger.warnV(
                e,
                "Failed to trigger scenario %s after scheduled DAM dataset fetch batch for %s/%s",
                fetchBatch.agent.scheduledFetchScenarioId,
                fetchBatch.infra.name,
                fetchBatch.agent.id
            );
        }
    }

    /**
     * These helpers change the result objects held in the batch, and only those of completed
     * fetches; updateAlreadyWrittenFetchReports writes the changes out.
     */
    private void addTriggeredScenarioIdToCompletedFetches(
        @NonNull ScheduledFetchBatch batch,
        @NonNull String scenarioId
    ) {
        for (ScheduledFetchCompletion completion : batch.completionBySourceDatasetKind.values()) {
            completion.fetchResult.triggeredScenarioId = scenarioId;
        }
    }

    private void addWarningToCompletedFetches(@NonNull ScheduledFetchBatch batch, @NonNull String warning) {
        for (ScheduledFetchCompletion completion : batch.completionBySourceDatasetKind.values()) {
            completion.fetchResult.warnings.add(warning);
        }
    }

    /**
     * Moves the status from FINISHED to FINISHED_WITH_WARNINGS only when warnings exist; other
     * statuses are kept. Only operations with a non-blank report path are rewritten. A failure on
     * one report is logged, and the loop goes on to the next.
     */
    private void updateAlreadyWrittenFetchReports(@NonNull ScheduledFetchBatch batch) {
        for (ScheduledFetchCompletion completion : batch.completionBySourceDatasetKind.values()) {
            if (!completion.fetchResult.warnings.isEmpty() && completion.operation.status == DamOperationStatus.FINISHED) {
                completion.operation.status = DamOperationStatus.FINISHED_WITH_WARNINGS;
            }
            String reportPath = getReportPath(completion.operation);
            if (StringUtils.isBlank(reportPath)) {
                continue;
            }

            try {
                // The result is cast to the type that matches the operation class; other operation
                // types have no report path and were already skipped.
                if (completion.operation instanceof DamLogFetchOperation logFetchOperation) {
                    miraOperationArtifactsService.updateExistingLogFetchResultReport(
                        logFetchOperation,
                        (DamDatasetFetchResult) completion.fetchResult,
                        reportPath
                    );
                } else if (completion.operation instanceof DamOperationalMetricsFetchOperation operationalMetricsFetchOperation) {
                    miraOperationArtifactsService.updateExistingOperationalMetricsFetchResultReport(
                        operationalMetricsFetchOperation,
                        (DamOperationalMetricsFetchResult) completion.fetchResult,
                        reportPath
                    );
                }
            } catch (Exception e) {
                logger.warnV(
                    e,
                    "Failed to update completed scheduled DAM fetch report for operation %s in batch %s",
                    completion.operation.operationId,
                    batch.scheduledFetchBatchId
                );
            }
        }
    }

    /**
     * Only log and operational-metrics fetch operations carry a report path; any other operation
     * type yields null.
     */
    private @Nullable String getReportPath(@NonNull DamOperation operation) {
        if (operation instanceof DamLogFetchOperation logFetchOperation) {
            return logFetchOperation.reportPath;
        }
        if (operation instanceof DamOperationalMetricsFetchOperation operationalMetricsFetchOperation) {
            return operationalMetricsFetchOperation.reportPath;
        }
        return null;
    }

    /**
     * Holds the mutable progress of one batch, changed only under batchesLock while the batch is
     * in batchesById. finishedSourceDatasetKinds includes failed kinds, while
     * completionBySourceDatasetKind holds only successful completions, so after a failure the two
     * differ.
     */
    private static class ScheduledFetchBatch {
        private final @NonNull String scheduledFetchBatchId;
        private final @NonNull AbstractMiraInfra infra;
        private final @NonNull KnownAgent agent;
        private final @NonNull EnumSet<SourceDatasetKind> expectedSourceDatasetKinds;
        private final @NonNull EnumSet<SourceDatasetKind> finishedSourceDatasetKinds = EnumSet.noneOf(SourceDatasetKind.class);
        private final @NonNull Map<SourceDatasetKind, ScheduledFetchCompletion> completionBySourceDatasetKind =
            new EnumMap<>(SourceDatasetKind.class);
        /**
         * Once set, failed stays true; failureMessage holds the latest failure.
         */
        private boolean failed;
        private String failureMessage;

        private ScheduledFetchBatch(
            @NonNull String scheduledFetchBatchId,
            @NonNull AbstractMiraInfra infra,
            @NonNull KnownAgent agent,
            @NonNull EnumSet<SourceDatasetKind> expectedSourceDatasetKinds
        ) {
            this.scheduledFetchBatchId = scheduledFetchBatchId;
            this.infra = infra;
            this.agent = agent;
            this.expectedSourceDatasetKinds = expectedSourceDatasetKinds;
        }

        /**
         * Keeps only completions with a serialized dataset, in enum declaration order from the
         * EnumMap; two completions, one of them without a dataset, give a one-element list.
         */
        private List<DamDatasetDownstreamBuildService.FetchBuildSource> getFetchBuildSources() {
            return completionBySourceDatasetKind.entrySet().stream()
                .filter(entry -> entry.getValue().serializedSourceDataset != null)
                .map(entry -> {
                    ScheduledFetchCompletion completion = entry.getValue();
                    return new DamDatasetDownstreamBuildService.FetchBuildSource(
                        entry.getKey(),
                        completion.serializedSourceDataset,
                        completion.operation,
                        completion.fetchResult
                    );
                })
                .toList();
        }
    }

    /**
     * The dataset may be null; such a completion still gets warnings, a scenario id and a report
     * update, but it is not a build source.
     */
    private record ScheduledFetchCompletion(
        @Nullable SerializedDataset serializedSourceDataset,
        @NonNull DamAgentFetchResult fetchResult,
        @NonNull DamOperation operation
    ) {
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.scheduled-fetch-post-action");
}
