/*
 * Tracks each batch of scheduled DAM source-dataset fetches for one infra and agent until every
 * expected source kind has either completed or failed, then runs the agent's configured
 * post-action once for the whole batch. A caller registers the batch first. Completion and failure
 * reports then mark source kinds finished inside batchesLock, and removeBatchIfFinished hands the
 * batch to exactly one caller, the one that finishes the last expected kind. That caller runs the
 * post-action outside the lock: a downstream build, a scenario trigger, or nothing. When any fetch
 * in the batch failed, the post-action is skipped and a warning is written into the already-saved
 * reports of the fetches that did complete.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.operations.DamAgentFetchResult;
import com.daltetra.dip.mira.operations.DamLogFetchOperation;
import com.daltetra.dip.mira.operations.DamOperation;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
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

    private static final DKULogger logger

            = DKULogger.getLogger("dku.mira.scheduled-fetch-post-action");

    /**
     * Guards batchesById and every mutable field of a batch while the batch is still in the map.
     */
    private final Object batchesLock = new Object();
    private final Map<String, ScheduledFetchBatch> batchesById = new HashMap<>();

    /**
     * An empty expected set returns without registering, so every later result for that id is
     * ignored as unregistered; this also keeps EnumSet.copyOf from throwing on an empty
     * non-EnumSet collection. Registering an id that already exists replaces the old batch and
     * drops its progress.
     */
    public void registerScheduledFetchBatch(@Nonnull String scheduledFetchBatchId,
                                            @Nonnull AbstractMiraInfra infra,
                                            @Nonnull KnownAgent agent,
                                            @Nonnull Set<DamDatasetDownstreamBuildService.SourceDatasetKind> expectedSourceDatasetKinds) {
        if (expectedSourceDatasetKinds.isEmpty()) {
            return;
        }

        synchronized (batchesLock) {
            ScheduledFetchBatch batch = new ScheduledFetchBatch(scheduledFetchBatchId, infra, agent, EnumSet.copyOf(expectedSourceDatasetKinds));
            batchesById.put(scheduledFetchBatchId, batch);
            logger.debugV("Registered scheduled DAM dataset fetch batch %s for %s/%s: sources=%s",
                    scheduledFetchBatchId, infra.name, agent.id, batch.expectedSourceDatasetKinds);
        }
    }

    /**
     * For a fetch that never became an operation, so the batch id comes from the caller and no
     * trigger-type check applies.
     */
    public void recordFetchNotQueued(@Nonnull String scheduledFetchBatchId,
                                     @Nonnull String infraName,
                                     @Nonnull String agentId,
                                     @Nonnull DamDatasetDownstreamBuildService.SourceDatasetKind sourceDatasetKind,
                                     @Nonnull Exception error) {
        recordFetchFailure(scheduledFetchBatchId, infraName, agentId, sourceDatasetKind,
                "Failed to queue " + sourceDatasetKind.fetchLogLabel + " fetch: " + error.getMessage());
    }

    public void recordFetchFailed(@Nonnull String infraName,
                                  @Nonnull String agentId,
                                  @Nonnull DamDatasetDownstreamBuildService.SourceDatasetKind sourceDatasetKind,
                                  @Nonnull DamOperation operation,
                                  @Nonnull Exception error) {
        recordFetchTerminated(infraName, agentId, sourceDatasetKind, operation, "failed", error);
    }

    public void recordFetchAborted(@Nonnull String infraName,
                                   @Nonnull String agentId,
                                   @Nonnull DamDatasetDownstreamBuildService.SourceDatasetKind sourceDatasetKind,
                                   @Nonnull DamOperation operation,
                                   @Nonnull InterruptedException error) {
        recordFetchTerminated(infraName, agentId, sourceDatasetKind, operation, "was aborted", error);
    }

    /**
     * Only AUTOMATIC operations that carry a batch id count; manual runs return silently. The
     * message reads, for example, "Scheduled <label> fetch operation op1 failed: <error message>".
     */
    private void recordFetchTerminated(@Nonnull String infraName,
                                       @Nonnull String agentId,
                                       @Nonnull DamDatasetDownstreamBuildService.SourceDatasetKind sourceDatasetKind,
                                       @Nonnull DamOperation operation,
                                       @Nonnull String terminalState,
                                       @Nonnull Exception error) {
        if (operation.triggerType != DamOperationTriggerType.AUTOMATIC) {
            return;
        }
        if (StringUtils.isBlank(operation.scheduledFetchBatchId)) {
            logger.debugV("Ignoring failed scheduled DAM %s fetch operation %s for %s/%s: operation has no scheduled batch id",
                    sourceDatasetKind.fetchLogLabel, operation.operationId, infraName, agentId);
            return;
        }
        recordFetchFailure(operation.scheduledFetchBatchId, infraName, agentId, sourceDatasetKind,
                "Scheduled " + sourceDatasetKind.fetchLogLabel + " fetch operation " + operation.operationId + " " + terminalState + ": " + error.getMessage());
    }

    /**
     * Marks the kind finished so that a failure still lets the batch complete, instead of leaving
     * it waiting forever. Unlike recordFetchCompletion, it does not check that the infra, agent or
     * kind matches the batch. With several failures, failureMessage keeps only the last one.
     */
    private void recordFetchFailure(@Nonnull String scheduledFetchBatchId,
                                    @Nonnull String infraName,
                                    @Nonnull String agentId,
                                    @Nonnull DamDatasetDownstreamBuildService.SourceDatasetKind sourceDatasetKind,
                                    @Nonnull String failureMessage) {
        ScheduledFetchBatch batchToFinish;
        synchronized (batchesLock) {
            ScheduledFetchBatch batch = batchesById.get(scheduledFetchBatchId);
            if (batch == null) {
                logger.debugV("Ignoring failed DAM %s fetch for %s/%s: scheduled fetch batch %s is not registered",
                        sourceDatasetKind.fetchLogLabel, infraName, agentId, scheduledFetchBatchId);
                return;
            }

            batch.failed = true;
            batch.failureMessage = failureMessage;
            batch.finishedSourceDatasetKinds.add(sourceDatasetKind);
            batchToFinish = removeBatchIfFinished(batch);
        }
        // Runs after the synchronized block so that builds and scenario triggers never hold
        // batchesLock; when the batch is still pending, this receives null and does nothing.
        runPostFetchActionIfBatchFinished(batchToFinish);
    }

    /**
     * Traced example: the batch expects kinds A and B. A completes, so finished is {A},
     * containsAll is false and nothing runs. B then fails, so finished becomes {A, B} and the
     * batch is removed. The post-action is skipped, and only A's result gets the warning, because
     * B has no completion entry. A second completion for the same kind overwrites the earlier
     * entry in the EnumMap.
     */
    public void recordFetchCompletion(@Nonnull AbstractMiraInfra infra,
                                      @Nonnull KnownAgent agent,
                                      @Nonnull DamDatasetDownstreamBuildService.SourceDatasetKind sourceDatasetKind,
                                      @Nullable SerializedDataset serializedSourceDataset,
                                      @Nonnull DamAgentFetchResult fetchResult,
                                      @Nonnull DamOperation operation) {
        if (operation.triggerType != DamOperationTriggerType.AUTOMATIC) {
            logger.debugV("Skipping scheduled fetch post-action after DAM %s fetch operation %s for %s/%s: fetch was not scheduled",
                    sourceDatasetKind.fetchLogLabel, operation.operationId, operation.infraName, agent.id);
            return;
        }
        if (StringUtils.isBlank(operation.scheduledFetchBatchId)) {
            logger.debugV("Ignoring completed scheduled DAM %s fetch operation %s for %s/%s: operation has no scheduled batch id",
                    sourceDatasetKind.fetchLogLabel, operation.operationId, operation.infraName, agent.id);
            return;
        }

        ScheduledFetchBatch batchToFinish;
        synchronized (batchesLock) {
            ScheduledFetchBatch batch = batchesById.get(operation.scheduledFetchBatchId);
            if (batch == null) {
                logger.debugV("Ignoring completed scheduled DAM %s fetch operation %s for %s/%s: scheduled fetch batch %s is not registered",
                        sourceDatasetKind.fetchLogLabel, operation.operationId, infra.name, agent.id, operation.scheduledFetchBatchId);
                return;
            }
            // A mismatched infra or agent is dropped without marking the kind finished, so the
            // batch keeps waiting for a matching result.
            if (!batch.infra.name.equals(infra.name) || !batch.agent.id.equals(agent.id)) {
                logger.warnV("Ignoring completed scheduled DAM %s fetch operation %s for %s/%s: batch %s belongs to %s/%s",
                        sourceDatasetKind.fetchLogLabel, operation.operationId, infra.name, agent.id,
                        operation.scheduledFetchBatchId, batch.infra.name, batch.agent.id);
                return;
            }
            // An unexpected kind is not recorded; otherwise it would add a completion that
            // getFetchBuildSources and the scenario params would include.
            if (!batch.expectedSourceDatasetKinds.contains(sourceDatasetKind)) {
                logger.warnV("Ignoring completed scheduled DAM %s fetch operation %s for %s/%s: source is not expected in current batch %s",
                        sourceDatasetKind.fetchLogLabel, operation.operationId, infra.name, agent.id,
                        batch.expectedSourceDatasetKinds);
                return;
            }

            batch.finishedSourceDatasetKinds.add(sourceDatasetKind);
            batch.completionBySourceDatasetKind.put(sourceDatasetKind,
                    new ScheduledFetchCompletion(serializedSourceDataset, fetchResult, operation));
            batchToFinish = removeBatchIfFinished(batch);
        }
        runPostFetchActionIfBatchFinished(batchToFinish);
    }

    /**
     * Must be called while holding batchesLock. Removing the batch from the map under the lock
     * means only one thread ever gets a non-null batch back, so the post-action cannot run twice.
     * It returns null while any expected kind is still unfinished.
     */
    private ScheduledFetchBatch removeBatchIfFinished(@Nonnull ScheduledFetchBatch fetchBatch) {
        if (!fetchBatch.finishedSourceDatasetKinds.containsAll(fetchBatch.expectedSourceDatasetKinds)) {
            return null;
        }
        batchesById.remove(fetchBatch.scheduledFetchBatchId);
        return fetchBatch;
    }

    private void runPostFetchActionIfBatchFinished(ScheduledFetchBatch batchToFinish) {
        if (batchToFinish == null) {
            return;
        }
        // These reports were written when each fetch ended, before the batch as a whole finished,
        // so they are rewritten to carry the new warning.
        if (batchToFinish.failed) {
            addWarningToCompletedFetches(batchToFinish,
                    "Skipped scheduled fetch post-action because another source fetch in the same batch failed: " + batchToFinish.failureMessage);
            updateAlreadyWrittenFetchReports(batchToFinish);
            logger.warnV("Skipping scheduled DAM fetch post-action for %s/%s because the dataset fetch batch did not fully start: %s",
                    batchToFinish.infra.name, batchToFinish.agent.id, batchToFinish.failureMessage);
            return;
        }

        // A null setting on the agent behaves like DO_NOTHING, which leaves the written reports
        // untouched.
        KnownAgent.ScheduledFetchPostAction action = batchToFinish.agent.scheduledFetchPostAction == null
                ? KnownAgent.ScheduledFetchPostAction.DO_NOTHING
                : batchToFinish.agent.scheduledFetchPostAction;

        switch (action) {
            case BUILD_DOWNSTREAM:
                buildDownstream(batchToFinish);
                // Rewrites the reports so they pick up anything the action added to the fetch
                // results.
                updateAlreadyWrittenFetchReports(batchToFinish);
                break;
            case RUN_SCENARIO:
                triggerScenario(batchToFinish);
                // triggerScenario always adds either a triggered scenario id or a warning to the
                // results, so the reports are rewritten afterwards.
                updateAlreadyWrittenFetchReports(batchToFinish);
                break;
            case DO_NOTHING:
            default:
                break;
        }
    }

    /**
     * Passes only completions that carry a serialized dataset, through getFetchBuildSources. The
     * log line, however, lists every completed kind.
     */
    private void buildDownstream(@Nonnull ScheduledFetchBatch fetchBatch) {
        logger.infoV("Starting downstream build after scheduled DAM dataset fetch batch for %s/%s: sources=%s",
                fetchBatch.infra.name, fetchBatch.agent.id, fetchBatch.completionBySourceDatasetKind.keySet());
        damDatasetDownstreamBuildService.startBuildAfterFetches(
                getScheduledFetchAuthCtx(),
                fetchBatch.infra,
                fetchBatch.agent,
                fetchBatch.getFetchBuildSources());
    }

    @Nonnull
    private DSSAuthCtx getScheduledFetchAuthCtx() {
        return DSSAuthCtx.internalAdminAuthWithInMemoryAPIKey();
    }

    private void triggerScenario(@Nonnull ScheduledFetchBatch fetchBatch) {
        // A missing scenario id becomes a warning on the completed fetches rather than an error.
        if (StringUtils.isBlank(fetchBatch.agent.scheduledFetchScenarioId)) {
            addWarningToCompletedFetches(fetchBatch, "No scenario is configured to run after scheduled fetch");
            logger.warnV("Skipping scenario post-action after scheduled DAM dataset fetch batch for %s/%s: no scenario configured",
                    fetchBatch.infra.name, fetchBatch.agent.id);
            return;
        }

        try {
            // The stored id is resolved as a full location, and both its project key and id are
            // used for the lookup.
            AnyLoc scenarioLoc = AnyLoc.resolveFull(fetchBatch.agent.scheduledFetchScenarioId);
            Scenario scenario;
            // The read transaction is closed by try-with-resources before the scenario fires, so
            // the fire call runs outside it.
            try (Transaction t = transactionService.retrieveOrBeginRead()) {
                scenario = scenariosService.getMandatoryUnsafe(scenarioLoc.getProjectKey(), scenarioLoc.getId());
            }
            JsonObject params = new JsonObject();
            params.addProperty("infraName", fetchBatch.infra.name);
            params.addProperty("agentId", fetchBatch.agent.id);
            // Both the operation ids and the kinds iterate the same EnumMap in enum order, so the
            // nth id belongs to the nth kind. With two completions, for example, operationIds is
            // "op1,op2".
            params.addProperty("operationIds", fetchBatch.completionBySourceDatasetKind.values().stream()
                    .map(completion -> completion.operation.operationId)
                    .collect(Collectors.joining(",")));
            params.addProperty("sourceDatasetKinds", fetchBatch.completionBySourceDatasetKind.keySet().stream()
                    .map(Enum::name)
                    .collect(Collectors.joining(",")));
            // A fixed id and type mark every run as coming from a DAM scheduled fetch, not from
            // one of the scenario's own triggers.
            Trigger trigger = new Trigger()
                    .withId("dam-scheduled-fetch")
                    .withType("dam-scheduled-fetch")
                    .withName("DAM scheduled fetch");
            TriggerFire triggerFire = new TriggerFire()
                    .withScenario(scenario)
                    .withTrigger(trigger)
                    .withParams(params);
            scenariosTriggerService.fire(scenario, triggerFire, null, null);
            // The full scenario name is recorded on each completed result before its report is
            // rewritten.
            addTriggeredScenarioIdToCompletedFetches(fetchBatch, scenarioLoc.getFullName());
            logger.infoV("Triggered scenario %s after scheduled DAM dataset fetch batch for %s/%s: sources=%s",
                    scenarioLoc.getFullName(), fetchBatch.infra.name, fetchBatch.agent.id,
                    fetchBatch.completionBySourceDatasetKind.keySet());
        } catch (Exception e) {
            addWarningToCompletedFetches(fetchBatch, "Failed to trigger scenario after scheduled fetch: " + e.getMessage());
            logger.warnV(e, "Failed to trigger scenario %s after scheduled DAM dataset fetch batch for %s/%s",
                    fetchBatch.agent.scheduledFetchScenarioId, fetchBatch.infra.name, fetchBatch.agent.id);
        }
    }

    private void addTriggeredScenarioIdToCompletedFetches(@Nonnull ScheduledFetchBatch batch,
                                                         @Nonnull String scenarioId) {
        // Only kinds with a completion are updated; kinds that failed have no result to change.
        for (ScheduledFetchCompletion completion : batch.completionBySourceDatasetKind.values()) {
            completion.fetchResult.triggeredScenarioId = scenarioId;
        }
    }

    private void addWarningToCompletedFetches(@Nonnull ScheduledFetchBatch batch,
                                              @Nonnull String warning) {
        for (ScheduledFetchCompletion completion : batch.completionBySourceDatasetKind.values()) {
            completion.fetchResult.warnings.add(warning);
        }
    }

    /**
     * Rewrites each completed fetch's saved report with its current result. Operations without a
     * report path are skipped, and so is any other operation type, because getReportPath returns
     * null for it. Each report is updated in its own try block, so one failure is logged and the
     * remaining reports are still updated. The casts depend on each operation type being paired
     * with its matching result type.
     */
    private void updateAlreadyWrittenFetchReports(@Nonnull ScheduledFetchBatch batch) {
        for (ScheduledFetchCompletion completion : batch.completionBySourceDatasetKind.values()) {
            String reportPath = getReportPath(completion.operation);
            if (StringUtils.isBlank(reportPath)) {
                continue;
            }
            try {
                if (completion.operation instanceof DamLogFetchOperation logFetchOperation) {
                    miraOperationArtifactsService.updateExistingLogFetchResultReport(
                            logFetchOperation, (DamDatasetFetchResult) completion.fetchResult, reportPath);
                } else if (completion.operation instanceof DamOperationalMetricsFetchOperation operationalMetricsFetchOperation) {
                    miraOperationArtifactsService.updateExistingOperationalMetricsFetchResultReport(
                            operationalMetricsFetchOperation, (DamOperationalMetricsFetchResult) completion.fetchResult, reportPath);
                }
            } catch (Exception e) {
                logger.warnV(e, "Failed to update completed scheduled DAM fetch report for operation %s in batch %s",
                        completion.operation.operationId, batch.scheduledFetchBatchId);
            }
        }
    }

    /**
     * Only log and operational-metrics fetch operations have a report path; every other type
     * yields null.
     */
    @Nullable
    private String getReportPath(@Nonnull DamOperation operation) {
        if (operation instanceof DamLogFetchOperation logFetchOperation) {
            return logFetchOperation.reportPath;
        }
        if (operation instanceof DamOperationalMetricsFetchOperation operationalMetricsFetchOperation) {
            return operationalMetricsFetchOperation.reportPath;
        }
        return null;
    }

    /**
     * Mutable progress for one registered batch. While the batch is in batchesById, its fields are
     * read and changed only under batchesLock. After removal, only the thread that finished it
     * uses it.
     */
    private static class ScheduledFetchBatch {
        @Nonnull private final String scheduledFetchBatchId;
        @Nonnull private final AbstractMiraInfra infra;
        @Nonnull private final KnownAgent agent;
        @Nonnull private final EnumSet<DamDatasetDownstreamBuildService.SourceDatasetKind> expectedSourceDatasetKinds;
        /**
         * The batch is finished once this set contains every expected kind. Both completed and
         * failed kinds are added here.
         */
        @Nonnull private final EnumSet<DamDatasetDownstreamBuildService.SourceDatasetKind> finishedSourceDatasetKinds
                = EnumSet.noneOf(DamDatasetDownstreamBuildService.SourceDatasetKind.class);
        /**
         * Holds only successful completions, keyed by kind in enum order; failed kinds have no
         * entry.
         */
        @Nonnull private final Map<DamDatasetDownstreamBuildService.SourceDatasetKind, ScheduledFetchCompletion> completionBySourceDatasetKind
                = new EnumMap<>(DamDatasetDownstreamBuildService.SourceDatasetKind.class);
        /**
         * Once set, this is never cleared, so a single failure anywhere makes the whole batch skip
         * its post-action.
         */
        private boolean failed;
        private String failureMessage;

        private ScheduledFetchBatch(@Nonnull String scheduledFetchBatchId,
                                    @Nonnull AbstractMiraInfra infra,
                                    @Nonnull KnownAgent agent,
                                    @Nonnull EnumSet<DamDatasetDownstreamBuildService.SourceDatasetKind> expectedSourceDatasetKinds) {
            this.scheduledFetchBatchId = scheduledFetchBatchId;
            this.infra = infra;
            this.agent = agent;
            this.expectedSourceDatasetKinds = expectedSourceDatasetKinds;
        }

        /**
         * Completions without a serialized dataset are left out, so the build may receive fewer
         * sources than completed kinds. Stream.toList returns an unmodifiable list.
         */
        private List<DamDatasetDownstreamBuildService.FetchBuildSource> getFetchBuildSources() {
            return completionBySourceDatasetKind.entrySet().stream()
                    .filter(entry -> entry.getValue().serializedSourceDataset != null)
                    .map(entry -> {
                        ScheduledFetchCompletion completion = entry.getValue();
                        return new DamDatasetDownstreamBuildService.FetchBuildSource(entry.getKey(),
                                completion.serializedSourceDataset,
                                completion.operation,
                                completion.fetchResult);
                    })
                    .toList();
        }
    }

    /**
     * One successful fetch of one source kind: the dataset, if any, the result whose warnings and
     * scenario id get changed later, and the operation used to find the report path.
     */
    private record ScheduledFetchCompletion(@Nullable SerializedDataset serializedSourceDataset,
                                           @Nonnull DamAgentFetchResult fetchResult,
                                           @Nonnull DamOperation operation) {
    }
}
