/*
 * Launches scans of a MIRA infrastructure as future jobs and reconciles what the provider reports
 * with the persisted agents. startScan holds the per-infra operation lock while it looks for a
 * running scan operation, and attaches the caller to that operation when there is one. Otherwise
 * it validates the infra, registers a running operation and submits an InfraScanThread through
 * FutureService, recording the running response in future history. The thread waits for an
 * execution slot and runs the provider scanner to collect candidates. In one write transaction
 * under the operation lock it then creates, updates or deletes agents, and afterwards sets up
 * monitoring, saves per-agent scan statuses and writes a terminal report. Deep-copied report
 * snapshots go to the operation registry throughout, and postRunCleanup settles any operation and
 * future history entry left open.
 */
package com.daltetra.dip.mira;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.futures.FutureHistoryService;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.KnownAgentStatus;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentModel;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentToolUsage;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredToolDependency;
import com.daltetra.dip.mira.datamodel.ScanManaged;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryTrigger;
import com.daltetra.dip.mira.history.AgentHistoryAppendService;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.ScanResult;
import com.daltetra.dip.mira.infras.bedrock.PlatformDeclaredBedrockAgentConfiguration;
import com.daltetra.dip.mira.infras.bedrock.PlatformDeclaredBedrockRoutingTarget;
import com.daltetra.dip.mira.operations.DamInfraScanOperation;
import com.daltetra.dip.mira.operations.DamInfraScanResult;
import com.daltetra.dip.mira.operations.DamOperationStatus;
import com.daltetra.dip.mira.operations.DamOperationTriggerType;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InfraScanService {
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.scan");
    /**
     * Discovery progress is reported for the first unique candidate and then for every multiple of
     * this interval, for example after 1, 25 and 50 unique ids.
     */
    private static final int DISCOVERY_PROGRESS_LOG_INTERVAL = 25;
    /**
     * Shared by the reconciliation and missing-agent loops, which also report the last record, so
     * with 30 records the messages come at 1, 25 and 30.
     */
    private static final int RECONCILIATION_PROGRESS_LOG_INTERVAL = 25;

    /**
     * Spring-injected collaborators and a static logger are the only fields, so the outer service
     * keeps no per-scan state; each scan's state lives in its own InfraScanThread.
     */
    @Autowired private TransactionService transactionService;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private MiraAgentStatusDAO agentStatusDAO;
    @Autowired private MiraAgentRuntimeStatusService runtimeStatusService;
    @Autowired private MiraOperationsRegistry miraOperationsRegistry;
    @Autowired private MiraOperationArtifactsService miraOperationArtifactsService;
    @Autowired private MiraExecutionConcurrencyService miraExecutionConcurrencyService;
    @Autowired private MiraLogsService miraLogsService;
    @Autowired private FutureService futureService;
    @Autowired private FutureHistoryService futureHistoryService;
    @Autowired private MiraScheduledRunAsService scheduledRunAsService;
    @Autowired private AgentHistoryAppendService agentHistoryAppendService;
    @Autowired private AutomaticAgentMonitoringService automaticAgentMonitoringService;
    @Autowired private MiraTelemetryAndUptimeResetService telemetryAndUptimeResetService;

    /**
     * Manual scans use the caller as owner, and through the three-argument overload its identifier
     * is also the login written to agent history.
     */
    public ScanLaunch startScan(@NonNull AuthCtx owner, @NonNull String infraId) throws Exception {
        return startScan(owner, infraId, DamOperationTriggerType.MANUAL);
    }

    /**
     * Scheduled entry point: it returns without launching when the run-as service gives a skip
     * reason, and otherwise launches an AUTOMATIC scan as the resolved run-as user.
     */
    public void startAutomaticScan(@NonNull String infraId) throws Exception {
        try (var ignored = miraLogsService.appendCurrentThreadLogs(infraId)) {
            AbstractMiraInfra infra;
            AuthCtx runAsUser;
            String scanHistoryUpdaterLogin;
            // The infra and run-as user are resolved in a read transaction that is closed before
            // startScan, which takes the operation lock and reads the infra again for itself.
            try (var t = transactionService.beginRead()) {
                infra = infrasDAO.getMandatory(infraId);
                var skipReason = scheduledRunAsService.getMissingRunAsUserSkipReason(infra, infra.periodicInfraScanRunAsUserLogin, "periodic scan");
                if (skipReason != null) {
                    logger.warnV("Skipping automatic MIRA infra scan for %s: %s", infraId, skipReason);
                    return;
                }
                runAsUser = scheduledRunAsService.resolvePeriodicScanRunAsUser(infra);
                // History entries from this scan carry a login only when the infra has a run-as
                // login configured; with a blank login the updater is null even though the scan
                // still runs as the resolved user.
                scanHistoryUpdaterLogin = StringUtils.isBlank(infra.periodicInfraScanRunAsUserLogin) ? null : runAsUser.getIdentifier();
            }
            var launch = startScan(runAsUser, infraId, DamOperationTriggerType.AUTOMATIC, scanHistoryUpdaterLogin);
            // The schedule values logged here come from the infra read above, not from the copy
            // startScan reads, so they describe the configuration seen just before the launch.
            if (launch.attachedToExistingOperation) {
                logger.infoV(
                    "Automatic MIRA infra scan for %s attached to operation %s with scheduleMode=%s, periodicInfraScanFrequencyMinutes=%s, periodicInfraScanCronExpression=%s",
                    infraId,
                    launch.operation.operationId,
                    infra.getPeriodicInfraScanScheduleMode(),
                    infra.getPeriodicInfraScanFrequencyMinutesOrNull(),
                    infra.getPeriodicInfraScanCronExpressionOrNull()
                );
            } else {
                logger.infoV(
                    "Launched automatic MIRA infra scan for %s with operation %s and scheduleMode=%s, periodicInfraScanFrequencyMinutes=%s, periodicInfraScanCronExpression=%s",
                    infraId,
                    launch.operation.operationId,
                    infra.getPeriodicInfraScanScheduleMode(),
                    infra.getPeriodicInfraScanFrequencyMinutesOrNull(),
                    infra.getPeriodicInfraScanCronExpressionOrNull()
                );
            }
        }
    }

    /**
     * Uses the owner's identifier as the history updater login, which is how manual scans
     * attribute their agent changes.
     */
    private ScanLaunch startScan(@NonNull AuthCtx owner, @NonNull String infraId, @NonNull DamOperationTriggerType triggerType) throws Exception {
        return startScan(owner, infraId, triggerType, owner.getIdentifier());
    }

    private ScanLaunch startScan(@NonNull AuthCtx owner,
                                 @NonNull String infraId,
                                 @NonNull DamOperationTriggerType triggerType,
                                 @Nullable String scanHistoryUpdaterLogin) throws Exception {
        // Log lines written by this thread inside the block are appended to the infra's logs; the
        // returned handle stops that when it closes.
        try (var ignored = miraLogsService.appendCurrentThreadLogs(infraId)) {
            // The lock is held from the lookup of a current operation until the new one is
            // registered and submitted, so two concurrent requests cannot both find nothing and
            // create two scan operations.
            try (var lock = miraExecutionConcurrencyService.acquireInfraOperationLock(infraId)) {
                logger.infoV("Received %s DAM infra scan request for %s", triggerType, infraId);
                var currentOperation = miraOperationsRegistry.getCurrentInfraScanOperation(infraId);
                // A second request does not start a parallel scan; it gets the existing operation
                // and a copy of its last recorded response, and getAttachedResponse throws if that
                // history entry is missing, failed or empty.
                if (currentOperation != null) {
                    logger.infoV("Infra scan request for %s attached to existing operation %s", infraId, currentOperation.operationId);
                    return new ScanLaunch(currentOperation, getAttachedResponse(currentOperation), true);
                }

                AbstractMiraInfra infra;
                try (var t = transactionService.beginRead()) {
                    infra = infrasDAO.getMandatory(infraId);
                }

                // The two checks differ by trigger: manual scans only need canScan, while
                // automatic scans also require periodic scanning to still be enabled when the lock
                // is held.
                if (!infra.canScan()) {
                    throw new IllegalStateException("Infra scan is not supported for " + infraId);
                }
                if (triggerType == DamOperationTriggerType.AUTOMATIC && !infra.periodicInfraScanEnabled) {
                    throw new IllegalStateException("Periodic infra scan is disabled for " + infraId);
                }

                // The operation is registered as running before the future is submitted, so every
                // start failure below must fail it explicitly or it would stay running with no job
                // behind it.
                var operation = miraOperationsRegistry.createRunningInfraScanOperation(owner, infraId, triggerType);
                operation.infraDisplayName = infra.getDisplayName();
                logger.infoV("Created DAM infra scan operation %s for %s", operation.operationId, infraId);
                // The thread constructor already publishes an initial report carrying the
                // operation id and infra name, before the future is submitted.
                var thread = new InfraScanThread(owner, infraId, operation, infra.getMaxParallelOperations(), scanHistoryUpdaterLogin);

                FutureResponse<DamInfraScanResult> response;
                try {
                    // The returned response either already holds a result (hasResult) or describes
                    // a running job identified by jobId; a thrown exception fails the operation
                    // with its message and is rethrown to the caller.
                    response = futureService.runFuture(thread, 0, new TypeToken<FutureResponse<DamInfraScanResult>>() {});
                } catch (Exception e) {
                    logger.errorV(e, "Failed to start DAM infra scan operation %s for %s", operation.operationId, infraId);
                    miraOperationsRegistry.failOperation(operation, "Infra scan failed to start: " + e.getMessage());
                    throw e;
                }

                // No result and no job id means nothing is running, so the operation is failed
                // rather than left open; a running job's response is enriched with live progress
                // and payload and registered under the operation's futureHistoryKey, the entry
                // getAttachedResponse reads for later callers.
                if (!response.hasResult) {
                    if (response.jobId == null) {
                        miraOperationsRegistry.failOperation(operation, "Infra scan failed to start");
                        throw new IllegalStateException("Infra scan failed to start");
                    }
                    response = enrichRunningResponse(response, operation);
                    futureHistoryService.register(operation.futureHistoryKey, response, true);
                    logger.infoV("Submitted DAM infra scan operation %s as future job %s", operation.operationId, response.jobId);
                } else {
                    logger.infoV("DAM infra scan operation %s completed synchronously", operation.operationId);
                }
                return new ScanLaunch(operation, response, false);
            }
        }
    }

    /**
     * Result of a launch request: attachedToExistingOperation is true when the operation was found
     * running rather than created, in which case response is an enriched copy of its recorded
     * history response.
     */
    public record ScanLaunch(@NonNull DamInfraScanOperation operation,
                             @NonNull FutureResponse<DamInfraScanResult> response,
                             boolean attachedToExistingOperation) {}

    /**
     * Inner class so it can use the outer service's DAOs and registries; one instance runs one
     * scan operation from construction to postRunCleanup.
     */
    class InfraScanThread extends SimpleFutureThread<DamInfraScanResult> {
        private final @NonNull String infraId;
        private final @NonNull DamInfraScanOperation operation;
        private final int maxParallelOperations;
        private final @Nullable String scanHistoryUpdaterLogin;
        /**
         * Latest deep-copied report, exposed through getPayload; volatile so a reader on another
         * thread sees the newest snapshot reference that compute published.
         */
        private volatile DamInfraScanResult lastPublishedReport;
        /**
         * Collects provider candidates, progress messages, provider URLs and the abort request;
         * the scanner, the reconciliation loops, abort() and getLog() all go through this one
         * object.
         */
        private final ScanResult providerScanResult;

        public InfraScanThread(@NonNull AuthCtx owner,
                               @NonNull String infraId,
                               @NonNull DamInfraScanOperation operation,
                               int maxParallelOperations,
                               @Nullable String scanHistoryUpdaterLogin) {
            super(owner);
            this.infraId = infraId;
            this.operation = operation;
            this.maxParallelOperations = maxParallelOperations;
            this.scanHistoryUpdaterLogin = scanHistoryUpdaterLogin;
            this.providerScanResult = new ScanResult(
                operation.operationId,
                infraId,
                MiraFilesAndDirectories.getInfraLogFile(infraId)
            );

            // Publishing at construction gives the operation and the payload a report with
            // operationId and infraName before compute starts running.
            var initialReport = new DamInfraScanResult();
            initializeScanResult(initialReport);
            publishScanReport(initialReport);
        }

        @Override
        public DamInfraScanResult compute() throws Exception {
            try (var ignored = miraLogsService.appendCurrentThreadLogs(infraId)) {
                // compute starts from a fresh result rather than reusing the constructor's one,
                // and publishes it at once so the operation shows an empty report for this run.
                var scanResult = new DamInfraScanResult();
                initializeScanResult(scanResult);
                publishScanReport(scanResult);
                // The slot is released in finally only when this flag is set, so a failure or
                // abort while still waiting does not release a slot this job never held.
                boolean acquiredExecutionSlot = false;
                try {
                    providerScanResult.reportProgress("Waiting for an execution slot");
                    try (var state = FutureProgress.pushAutoCloseableState("Waiting for an execution slot")) {
                        // Blocks until the infra has fewer than maxParallelOperations running
                        // executions; the progress state is popped when the try block closes,
                        // whether or not acquisition succeeds.
                        miraExecutionConcurrencyService.acquireInfraExecutionSlot(infraId, maxParallelOperations);
                    }
                    acquiredExecutionSlot = true;
                    providerScanResult.reportProgress("Execution slot acquired");
                    providerScanResult.reportProgress("Loading infrastructure configuration");
                    AbstractMiraInfra infra;
                    // The infra is read again inside the job because its configuration may have
                    // changed between the launch request and the moment a slot was free.
                    try (var state = FutureProgress.pushAutoCloseableState("Loading infrastructure configuration");
                         var t = transactionService.beginRead()) {
                        infra = infrasDAO.getMandatory(infraId);
                    }

                    providerScanResult.reportProgress("Starting provider discovery with " + infra.getClass().getSimpleName());
                    // The scanner fills providerScanResult.candidates and may add entries to
                    // scanResult; this scan runs as the job owner, not necessarily the requesting
                    // user.
                    var scanner = infra.startScan(getOwner());
                    try (var state = FutureProgress.pushAutoCloseableState("Discovering agents from infrastructure")) {
                        scanner.scan(providerScanResult, scanResult);
                    }
                    // An abort requested during discovery stops the scan here, before any
                    // persisted agent or status is touched.
                    providerScanResult.throwIfAborted();

                    // Provider records may repeat an id; this set makes foundAgentIds hold each id
                    // once, so records A, B, A give 2 unique candidates and 3 candidate records in
                    // the summary below.
                    var reportedFoundAgentIds = new HashSet<String>();
                    for (var candidate : providerScanResult.candidates) {
                        // Null records and records without an id are skipped here and again in
                        // reconciliation, so they are neither counted nor persisted.
                        if (candidate == null || candidate.id == null) {
                            continue;
                        }
                        var platformDeclaredConfiguration = candidate.platformDeclaredConfiguration;
                        if (platformDeclaredConfiguration != null) {
                            // Nested lists are sorted into an order that does not depend on how
                            // the provider listed them; String.valueOf turns a null key into the
                            // text null, so missing refs sort among other strings instead of
                            // throwing.
                            platformDeclaredConfiguration.models.sort(
                                java.util.Comparator.comparing((PlatformDeclaredAgentModel model) -> String.valueOf(model.platformModelRef))
                                    .thenComparing(model -> String.valueOf(model.role))
                                    .thenComparing(model -> String.valueOf(model.sourcePlatformToolRef))
                                    .thenComparing(model -> String.valueOf(model.sourcePlatformAgentRef))
                            );
                            // Each tool's dependencies are sorted before the tools themselves;
                            // tools are ordered only by platformToolRef, and List.sort is stable,
                            // so tools sharing a ref keep their relative order.
                            platformDeclaredConfiguration.tools.forEach(tool ->
                                tool.dependencies.sort(
                                    java.util.Comparator.comparing((PlatformDeclaredToolDependency dependency) -> String.valueOf(dependency.kind))
                                        .thenComparing(dependency -> String.valueOf(dependency.platformTargetRef))
                                        .thenComparing(dependency -> String.valueOf(dependency.platformTargetRole))
                                )
                            );
                            platformDeclaredConfiguration.tools.sort(java.util.Comparator.comparing(tool -> String.valueOf(tool.platformToolRef)));
                            platformDeclaredConfiguration.toolUsages.sort(
                                java.util.Comparator.comparing((PlatformDeclaredAgentToolUsage usage) -> String.valueOf(usage.platformToolRef))
                                    .thenComparing(usage -> String.valueOf(usage.sourcePlatformAgentRef))
                            );
                            // Bedrock configurations also carry routing targets, ordered by agent
                            // version then provisioned throughput ref.
                            if (platformDeclaredConfiguration instanceof PlatformDeclaredBedrockAgentConfiguration bedrockConfiguration) {
                                bedrockConfiguration.routingTargets.sort(
                                    java.util.Comparator.comparing((PlatformDeclaredBedrockRoutingTarget target) -> String.valueOf(target.platformAgentVersion))
                                        .thenComparing(target -> String.valueOf(target.platformProvisionedThroughputRef))
                                );
                            }
                        }
                        // Set.add returns false for a repeated id, so the deep-copy publish and
                        // the abort check run once per unique candidate, not once per record.
                        if (reportedFoundAgentIds.add(candidate.id)) {
                            scanResult.foundAgentIds.add(candidate.id);
                            logDiscoveredCandidates(scanResult.foundAgentIds.size());
                            publishScanReport(scanResult);
                            providerScanResult.throwIfAborted();
                        }
                    }
                    providerScanResult.reportProgress(String.format(
                        "Provider discovery completed with %d unique candidate(s) and %d candidate record(s)",
                        scanResult.foundAgentIds.size(),
                        providerScanResult.candidates.size()
                    ));
                    publishScanReport(scanResult);

                    providerScanResult.reportProgress("Reconciling discovered candidates with persisted agents");
                    // Existing statuses are read up front so each agent's status can be updated in
                    // memory during reconciliation and saved in one pass after the commit.
                    var statusByAgentId = new HashMap<String, KnownAgentStatus>();
                    var agentIdsBeforeReconciliation = new HashSet<String>();
                    try (var t = transactionService.beginRead()) {
                        for (var agent : agentsDAO.listForInfra(infraId)) {
                            if (agent != null && agent.id != null) {
                                agentIdsBeforeReconciliation.add(agent.id);
                            }
                        }
                    }
                    // Agents with no stored status are absent from this map; reconciliation
                    // creates a fresh KnownAgentStatus for them when needed.
                    for (var agentId : agentIdsBeforeReconciliation) {
                        var status = agentStatusDAO.getOrNull(infraId, agentId);
                        if (status != null) {
                            statusByAgentId.put(agentId, status);
                        }
                    }
                    // Ids whose status will be saved at the end: it starts as every persisted
                    // agent, gains created agents, loses deleted ones, and is later trimmed to
                    // what still exists after the commit.
                    var retainedAgentIds = new HashSet<String>();
                    // Filled only when the persisted infra enables monitoring for new agents;
                    // setup runs after the commit so it sees the newly saved agents.
                    var automaticallyMonitoredNewAgentIds = new java.util.ArrayList<String>();
                    // Reconciliation runs in one write transaction while holding the operation
                    // lock; the resources close in reverse order, so the transaction is closed
                    // before the lock is released.
                    try (var state = FutureProgress.pushAutoCloseableState("Updating MIRA agent registry");
                         var lock = miraExecutionConcurrencyService.acquireInfraOperationLock(infraId);
                         var t = transactionService.beginWriteAsDSS()) {
                        // The history batch receives (null, agent) for creations, (previous,
                        // current) for updates and (previous, null) for deletions, tagged with the
                        // scan trigger, the updater login and the operation id.
                        var historyBatch = agentHistoryAppendService.newBatchAfterCommit(
                            AgentHistoryTrigger.SCAN,
                            scanHistoryUpdaterLogin,
                            operation.operationId
                        );
                        var persistedInfra = infrasDAO.getMandatory(infraId);
                        // Only @ScanManaged fields are copied from the infra object used for the
                        // scan into the freshly read one, so other settings saved since the scan
                        // began are kept; the infra is saved only when at least one field
                        // differed.
                        if (mergeScanManagedFieldsIntoExisting(persistedInfra, infra, "infrastructure " + infraId)) {
                            infrasDAO.save(persistedInfra);
                            providerScanResult.reportProgress("Updated infrastructure scan metadata");
                        }

                        // Persisted agents are read again inside the write transaction; this list,
                        // not the earlier read, decides which agents are updated or reported
                        // missing.
                        var knownAgents = agentsDAO.listForInfra(infraId);
                        providerScanResult.reportProgress(String.format(
                            "Loaded %d persisted agent(s), reconciling %d candidate record(s)",
                            knownAgents.size(),
                            providerScanResult.candidates.size()
                        ));
                        // One timestamp is used for every status touched by this scan, so found
                        // and missing agents share the same lastScanTimestamp.
                        long scanTimestamp = System.currentTimeMillis();
                        var knownById = new HashMap<String, KnownAgent>();
                        for (var a : knownAgents) {
                            if (a != null && a.id != null) {
                                knownById.put(a.id, a);
                                retainedAgentIds.add(a.id);
                            }
                        }

                        // Every id seen in this loop, used afterwards to find persisted agents the
                        // provider no longer reports.
                        var foundIds = new HashSet<String>();
                        int reconciledCandidatesCount = 0;
                        int totalCandidateRecords = providerScanResult.candidates.size();
                        for (var scanned : providerScanResult.candidates) {
                            if (scanned == null || scanned.id == null) {
                                continue;
                            }
                            // The count includes repeated ids, matching totalCandidateRecords, so
                            // with 3 records progress reads 1/3 and 3/3.
                            reconciledCandidatesCount++;
                            foundIds.add(scanned.id);
                            if (scanned.platformDeclaredConfiguration != null) {
                                scanned.platformDeclaredConfiguration.models.sort(
                                    java.util.Comparator.comparing((PlatformDeclaredAgentModel model) -> String.valueOf(model.platformModelRef))
                                        .thenComparing(model -> String.valueOf(model.role))
                                        .thenComparing(model -> String.valueOf(model.sourcePlatformToolRef))
                                        .thenComparing(model -> String.valueOf(model.sourcePlatformAgentRef))
                                );
                                scanned.platformDeclaredConfiguration.tools.forEach(tool ->
                                    tool.dependencies.sort(
                                        java.util.Comparator.comparing((PlatformDeclaredToolDependency dependency) -> String.valueOf(dependency.kind))
                                            .thenComparing(dependency -> String.valueOf(dependency.platformTargetRef))
                                            .thenComparing(dependency -> String.valueOf(dependency.platformTargetRole))
                                    )
                                );
                                scanned.platformDeclaredConfiguration.tools.sort(java.util.Comparator.comparing(tool -> String.valueOf(tool.platformToolRef)));
                                scanned.platformDeclaredConfiguration.toolUsages.sort(
                                    java.util.Comparator.comparing((PlatformDeclaredAgentToolUsage usage) -> String.valueOf(usage.platformToolRef))
                                        .thenComparing(usage -> String.valueOf(usage.sourcePlatformAgentRef))
                                );
                                if (scanned.platformDeclaredConfiguration instanceof PlatformDeclaredBedrockAgentConfiguration bedrockConfiguration) {
                                    bedrockConfiguration.routingTargets.sort(
                                        java.util.Comparator.comparing((PlatformDeclaredBedrockRoutingTarget target) -> String.valueOf(target.platformAgentVersion))
                                            .thenComparing(target -> String.valueOf(target.platformProvisionedThroughputRef))
                                    );
                                }
                            }
                            scanned.mergePlatformScannedToolsFrom(scanned.platformDeclaredConfiguration);
                            var existing = knownById.get(scanned.id);
                            // A repeated id gets the same status object back, so its flags are
                            // simply set again with the same timestamp.
                            var status = statusByAgentId.computeIfAbsent(scanned.id, (id) -> new KnownAgentStatus());
                            status.foundInLastScan = true;
                            status.lastScanTimestamp = scanTimestamp;
                            // The metadata collection time is stamped only when the candidate
                            // brought a platform-declared configuration and the agent is not
                            // already ignored; new agents qualify because existing is null.
                            if ((existing == null || existing.state != KnownAgent.State.IGNORED)
                                && scanned.platformDeclaredConfiguration != null) {
                                status.platformDeclaredMetadataCollectionTimestamp = scanTimestamp;
                            }

                            // New agents are saved as DISCOVERED and added to knownById, so a
                            // later record with the same id in this loop takes the update branch
                            // instead of creating the agent twice.
                            if (existing == null) {
                                scanned.state = KnownAgent.State.DISCOVERED;
                                agentsDAO.save(scanned);
                                knownById.put(scanned.id, scanned);
                                retainedAgentIds.add(scanned.id);
                                historyBatch.add(null, scanned);
                                scanResult.createdAgentIds.add(scanned.id);
                                scanResult.newlyDiscoveredAgentIds.add(scanned.id);
                                if (persistedInfra.autoEnableMonitoringForNewAgents) {
                                    automaticallyMonitoredNewAgentIds.add(scanned.id);
                                }
                            } else if (existing.state != KnownAgent.State.IGNORED) {
                                var previousAgent = JSON.deepCopy(existing);
                                boolean updated = mergeScanManagedFieldsIntoExisting(existing, scanned, "known agent " + existing.infrastructureName + "/" + existing.id);
                                if (updated) {
                                    agentsDAO.save(existing);
                                    historyBatch.add(previousAgent, existing);
                                    scanResult.updatedAgentIds.add(scanned.id);
                                }
                                // Found agents are classified by state independently of whether
                                // they changed; a null state is counted with managed and
                                // discovered agents, and archived agents stay archived but are
                                // listed separately.
                                if (existing.state == KnownAgent.State.ARCHIVED) {
                                    scanResult.archivedFoundAgentIds.add(scanned.id);
                                } else if (existing.state == KnownAgent.State.MANAGED || existing.state == KnownAgent.State.DISCOVERED || existing.state == null) {
                                    scanResult.updatedManagedOrDiscoveredAgentIds.add(scanned.id);
                                }
                            } else {
                                scanResult.ignoredAgentIds.add(scanned.id);
                                scanResult.stillIgnoredFoundAgentIds.add(scanned.id);
                            }
                            logReconciliationProgress(reconciledCandidatesCount, totalCandidateRecords, scanResult);
                            providerScanResult.throwIfAborted();
                        }

                        providerScanResult.reportProgress(String.format("Checking %d persisted agent(s) for agents missing from the provider scan", knownAgents.size()));
                        int checkedKnownAgentsCount = 0;
                        // Only agents persisted before this scan are checked, so agents created
                        // above are never reported missing; every missing agent lands in
                        // missingAgentIds whatever its state.
                        for (var known : knownAgents) {
                            checkedKnownAgentsCount++;
                            if (known != null && known.id != null && !foundIds.contains(known.id)) {
                                scanResult.missingAgentIds.add(known.id);
                                // A missing agent still in DISCOVERED state was never adopted, so
                                // it is deleted outright instead of being kept with
                                // foundInLastScan false.
                                if (known.state == KnownAgent.State.DISCOVERED) {
                                    var previousAgent = JSON.deepCopy(known);
                                    // The id is copied into a local for the post-commit lambda,
                                    // which runs after the loop has moved on.
                                    var deletedAgentId = known.id;
                                    // Telemetry is invalidated inside the transaction before the
                                    // delete, while the cleanup that removes data is deferred
                                    // until the deletion has been committed.
                                    telemetryAndUptimeResetService.invalidateBeforeAgentDeletionFromInfraScan(getOwner(), infraId, List.of(deletedAgentId));
                                    agentsDAO.delete(infraId, known.id);
                                    // Dropping the status and the retained id keeps the final
                                    // status pass from saving a status for the deleted agent.
                                    statusByAgentId.remove(known.id);
                                    retainedAgentIds.remove(known.id);
                                    historyBatch.add(previousAgent, null);
                                    // Operation cleanup and the two directory deletions each catch
                                    // and log their own failure, so one failing step does not stop
                                    // the next.
                                    t.onPostCommit(() -> {
                                        telemetryAndUptimeResetService.purgeAgentsAfterDeletion(infraId, List.of(deletedAgentId));
                                        try {
                                            miraOperationsRegistry.cleanupAgent(infraId, deletedAgentId);
                                        } catch (Exception e) {
                                            logger.errorV(e, "Failed to cleanup MIRA operations for deleted discovered agent %s/%s", infraId, deletedAgentId);
                                        }
                                        try {
                                            if (MiraFilesAndDirectories.getAgentDataDirectory(infraId, deletedAgentId).exists()) {
                                                DKUFileUtils.deleteDirectory(MiraFilesAndDirectories.getAgentDataDirectory(infraId, deletedAgentId));
                                            }
                                        } catch (Exception e) {
                                            logger.errorV(e, "Failed to delete MIRA data for deleted discovered agent %s/%s", infraId, deletedAgentId);
                                        }
                                        try {
                                            if (MiraFilesAndDirectories.getAgentLogsDirectory(infraId, deletedAgentId).exists()) {
                                                DKUFileUtils.deleteDirectory(MiraFilesAndDirectories.getAgentLogsDirectory(infraId, deletedAgentId));
                                            }
                                        } catch (Exception e) {
                                            logger.errorV(e, "Failed to delete MIRA logs for deleted discovered agent %s/%s", infraId, deletedAgentId);
                                        }
                                    });
                                    scanResult.notFoundManagedOrDiscoveredAgentIds.add(known.id);
                                } else {
                                    // Missing agents that are kept have their status marked not
                                    // found with this scan's timestamp; archived agents are
                                    // counted only in missingAgentIds.
                                    var status = statusByAgentId.computeIfAbsent(known.id, (id) -> new KnownAgentStatus());
                                    status.foundInLastScan = false;
                                    status.lastScanTimestamp = scanTimestamp;
                                    if (known.state == KnownAgent.State.IGNORED) {
                                        scanResult.ignoredNotFoundAgentIds.add(known.id);
                                    } else if (known.state == KnownAgent.State.MANAGED || known.state == null) {
                                        scanResult.notFoundManagedOrDiscoveredAgentIds.add(known.id);
                                    }
                                }
                            }
                            // Called for every checked agent, including null entries and agents
                            // that were found, so the count advances over the whole list.
                            logMissingAgentProgress(checkedKnownAgentsCount, knownAgents.size(), scanResult);
                            providerScanResult.throwIfAborted();
                        }

                        providerScanResult.reportProgress("Committing scan reconciliation results");
                        // An abort noticed at this last check leaves the block without reaching
                        // commit, so none of the reconciliation above is committed.
                        providerScanResult.throwIfAborted();
                        t.commit("Mira infra scan: " + infraId);
                    }

                    // After the commit the lock is taken again; if the infra was deleted meanwhile
                    // an InterruptedException is thrown, which the catch below treats as an abort.
                    try (var lock = miraExecutionConcurrencyService.acquireInfraOperationLock(infraId)) {
                        try (var t = transactionService.beginRead()) {
                            if (infrasDAO.getOrNullUnsafe(infraId) == null) {
                                throw new InterruptedException("Infrastructure was deleted during scan");
                            }
                        }
                        // Monitoring setup warnings are added to the report, which later turns the
                        // operation status into FINISHED_WITH_WARNINGS.
                        if (!automaticallyMonitoredNewAgentIds.isEmpty()) {
                            providerScanResult.reportProgress(String.format(
                                "Configuring monitoring for %d newly discovered agent(s)",
                                automaticallyMonitoredNewAgentIds.size()
                            ));
                            var monitoringSetupResult = automaticAgentMonitoringService.setupDiscoveredAgents(
                                getOwner(),
                                infraId,
                                automaticallyMonitoredNewAgentIds,
                                AgentHistoryTrigger.SCAN,
                                DamOperationTriggerType.AUTOMATIC,
                                scanHistoryUpdaterLogin,
                                operation.operationId
                            );
                            scanResult.warnings.addAll(monitoringSetupResult.warnings);
                        }
                        try (var t = transactionService.beginRead()) {
                            // Trims retained ids to agents still persisted after the commit and
                            // monitoring setup, so no status is saved for an agent removed in
                            // between.
                            retainedAgentIds.retainAll(agentsDAO.listForInfraUnsafe(infraId).stream().map(a -> a.id).toList());
                        }
                        // Statuses of deleted or no-longer-listed agents are dropped here, leaving
                        // only retained ids to save.
                        statusByAgentId.keySet().retainAll(retainedAgentIds);
                        statusByAgentId.forEach((agentId, status) -> {
                            // The provider URL is overwritten only for agents the scan result
                            // marks for it; other statuses keep their stored URL.
                            if (providerScanResult.shouldUpdateProviderUrl(agentId)) {
                                status.providerUrl = providerScanResult.getProviderUrl(agentId);
                            }
                        });
                        // An IOException for one agent becomes a report warning and the loop moves
                        // on to the next agent; any other exception type ends the scan through the
                        // catch below.
                        for (var entry : statusByAgentId.entrySet()) {
                            try {
                                agentStatusDAO.save(infraId, entry.getKey(), entry.getValue());
                                runtimeStatusService.updateDiscoveryStatus(infraId, entry.getKey(), entry.getValue());
                            } catch (IOException e) {
                                var warning = "Failed to save scan status for agent " + entry.getKey();
                                scanResult.warnings.add(warning);
                                logger.errorV(e, "%s on infrastructure %s; continuing with the remaining agents", warning, infraId);
                            }
                        }
                    }
                    publishScanReport(scanResult);

                    // An abort arriving after the commit still ends the operation as aborted, even
                    // though the reconciliation changes have already been committed.
                    if (isAborted()) {
                        throw new InterruptedException("Infra scan aborted");
                    }

                    // The terminal status is set before the report is written, so the written
                    // report and the finished operation agree; a null path means the infra was
                    // deleted and the scan is treated as aborted.
                    operation.status = scanResult.warnings.isEmpty() ? DamOperationStatus.FINISHED : DamOperationStatus.FINISHED_WITH_WARNINGS;
                    providerScanResult.reportProgress("Writing terminal scan report");
                    String reportPath = writeInfraScanResultIfInfraExists(scanResult);
                    if (reportPath == null) {
                        throw new InterruptedException("Infrastructure was deleted during scan");
                    }
                    miraOperationsRegistry.finishInfraScanOperation(operation, scanResult, reportPath);
                    providerScanResult.reportProgress(String.format(
                        "Completed scan: found=%d, created=%d, updated=%d, ignored=%d, missing=%d",
                        scanResult.foundAgentIds.size(),
                        scanResult.createdAgentIds.size(),
                        scanResult.updatedAgentIds.size(),
                        scanResult.ignoredAgentIds.size(),
                        scanResult.missingAgentIds.size()
                    ));
                    logger.infoV("DAM infra scan operation %s on infra %s: report=%s", operation.operationId, infraId, reportPath);
                    return scanResult;
                } catch (Exception | Error e) {
                    if (isAborted() || e instanceof InterruptedException) {
                        providerScanResult.reportProgress("Scan aborted");
                        logger.warnV(e, "DAM infra scan operation %s on infra %s was interrupted", operation.operationId, infraId);
                        miraOperationsRegistry.abortOperation(operation, "Infra scan aborted");
                    } else {
                        String failureMessage = StringUtils.defaultIfBlank(e.getMessage(), e.getClass().getSimpleName());
                        providerScanResult.reportProgress("Scan failed: " + failureMessage);
                        logger.errorV(e, "DAM infra scan operation %s on infra %s failed", operation.operationId, infraId);
                        miraOperationsRegistry.failOperation(operation, "Infra scan failed: " + failureMessage);
                    }
                    throw e;
                } finally {
                    // Runs on success, failure and abort: the last snapshot is published, a report
                    // is written for failed or aborted scans that have no report path yet, and a
                    // write error is only logged so it cannot replace the original failure.
                    publishScanReport(scanResult);
                    if (StringUtils.isBlank(operation.reportPath)) {
                        try {
                            String reportPath = writeInfraScanResultIfInfraExists(scanResult);
                            if (reportPath != null) {
                                miraOperationsRegistry.attachInfraScanReportPath(operation, reportPath);
                            }
                        } catch (Exception writeError) {
                            logger.errorV(writeError, "Failed to persist terminal DAM infra scan report for %s/%s", infraId, operation.operationId);
                        }
                    }
                    if (acquiredExecutionSlot) {
                        miraExecutionConcurrencyService.releaseInfraExecutionSlot(infraId);
                    }
                }
            }
        }

        /**
         * The lock and the read transaction keep a report from being written for an infra deleted
         * concurrently; null is returned in that case and no report is written.
         */
        private @Nullable String writeInfraScanResultIfInfraExists(DamInfraScanResult scanResult) throws Exception {
            try (var lock = miraExecutionConcurrencyService.acquireInfraOperationLock(infraId);
                 var t = transactionService.beginRead()) {
                if (infrasDAO.getOrNullUnsafe(infraId) == null) {
                    return null;
                }
                return miraOperationArtifactsService.writeInfraScanResult(operation, scanResult);
            }
        }

        @Override
        public FuturePayload getPayload() {
            var payload = buildScanPayload(operation);
            if (lastPublishedReport != null) {
                payload.withExtra("report", lastPublishedReport);
            }
            return payload;
        }

        @Override
        public void abort() {
            providerScanResult.requestAbort();
            super.abort();
        }

        @Override
        public SmartLogTail getLog() {
            return providerScanResult.getLog();
        }

        /**
         * Stamps the operation id and infra name; applied to snapshots as well so every copy
         * carries them even if compute's result lacked them.
         */
        private void initializeScanResult(@NonNull DamInfraScanResult scanResult) {
            scanResult.operationId = operation.operationId;
            scanResult.infraName = infraId;
        }

        /**
         * The deep copy means the registry and payload readers hold a snapshot that later changes
         * to the live result in compute do not alter.
         */
        private void publishScanReport(@NonNull DamInfraScanResult scanResult) {
            var reportSnapshot = JSON.deepCopy(scanResult);
            initializeScanResult(reportSnapshot);
            lastPublishedReport = reportSnapshot;
            miraOperationsRegistry.updateInfraScanOperationReport(operation, reportSnapshot);
        }

        /**
         * Only counts of 1 or a multiple of the interval produce a message, keeping the log short
         * for large infras.
         */
        private void logDiscoveredCandidates(int foundCandidatesCount) {
            if (foundCandidatesCount == 1 || foundCandidatesCount % DISCOVERY_PROGRESS_LOG_INTERVAL == 0) {
                providerScanResult.reportProgress(String.format("Discovered %d unique candidate agent(s)", foundCandidatesCount));
            }
        }

        private void logReconciliationProgress(int reconciledCandidatesCount, int totalCandidateRecords, @NonNull DamInfraScanResult scanResult) {
            if (reconciledCandidatesCount == 1
                || reconciledCandidatesCount == totalCandidateRecords
                || reconciledCandidatesCount % RECONCILIATION_PROGRESS_LOG_INTERVAL == 0) {
                providerScanResult.reportProgress(String.format(
                    "Reconciled %d/%d candidate record(s), created=%d, updated=%d, ignored=%d",
                    reconciledCandidatesCount,
                    totalCandidateRecords,
                    scanResult.createdAgentIds.size(),
                    scanResult.updatedAgentIds.size(),
                    scanResult.ignoredAgentIds.size()
                ));
            }
        }

        private void logMissingAgentProgress(int checkedKnownAgentsCount, int knownAgentsCount, @NonNull DamInfraScanResult scanResult) {
            // With no persisted agents there is nothing to report, which also keeps the equality
            // check from firing on an empty list.
            if (knownAgentsCount == 0) {
                return;
            }
            if (checkedKnownAgentsCount == 1
                || checkedKnownAgentsCount == knownAgentsCount
                || checkedKnownAgentsCount % RECONCILIATION_PROGRESS_LOG_INTERVAL == 0) {
                providerScanResult.reportProgress(String.format(
                    "Checked %d/%d persisted agent(s), missing=%d",
                    checkedKnownAgentsCount,
                    knownAgentsCount,
                    scanResult.missingAgentIds.size()
                ));
            }
        }

        @Override
        public void postRunCleanup() {
            if (operation.status == DamOperationStatus.RUNNING || operation.status == DamOperationStatus.QUEUED) {
                if (aborted) {
                    miraOperationsRegistry.abortOperation(operation, "Infra scan aborted");
                } else {
                    Throwable failure = storedException != null ? storedException : storedError;
                    String errorMessage = failure == null
                        ? "Infra scan future completed without setting a terminal operation status"
                        : "Infra scan failed: " + StringUtils.defaultIfBlank(failure.getMessage(), failure.getClass().getSimpleName());
                    miraOperationsRegistry.failOperation(operation, errorMessage);
                }
            }
            // Without a future history key there is no history entry to settle, and the job is not
            // evicted from the future service.
            if (StringUtils.isBlank(operation.futureHistoryKey)) {
                return;
            }
            // History records a failure only for non-aborted runs, preferring the stored exception
            // over the stored error; aborted and successful runs are completed with a terminal
            // response.
            if (!aborted && storedException != null) {
                futureHistoryService.fail(operation.futureHistoryKey, new SerializedError(storedException, true));
            } else if (!aborted && storedError != null) {
                futureHistoryService.fail(operation.futureHistoryKey, new SerializedError(storedError, true));
            } else {
                futureHistoryService.complete(operation.futureHistoryKey, buildTerminalResponse());
            }
            futureService.evictIfFinished(jobId);
        }

        /**
         * Builds the response kept in future history after the job ends; running time uses
         * finishTime when set, otherwise now, e.g. creation 1000 and now 4000 with no finishTime
         * give 3000.
         */
        private FutureResponse<DamInfraScanResult> buildTerminalResponse() {
            var response = new FutureResponse<DamInfraScanResult>();
            response.hasResult = true;
            response.aborted = aborted;
            response.abortable = abortable();
            response.alive = false;
            response.startTime = creationTime;
            response.runningTime = (finishTime > 0 ? finishTime : System.currentTimeMillis()) - creationTime;
            response.fekPort = getUsedFekPort();
            response.result = getResult();
            response.jobId = jobId;
            // Each getPayload call builds a new payload, so the display name and the stored
            // payload come from separate but equal builds.
            response.jobDisplayName = getPayload() == null ? null : getPayload().displayName;
            response.payload = getPayload();
            response.log = getLog();
            response.owner = getOwnerIdentifier();
            return response;
        }
    }

    private boolean mergeScanManagedFieldsIntoExisting(@NonNull Object existing, @NonNull Object scanned, @NonNull String objectDescription) {
        boolean updated = false;
        for (Class<?> current = existing.getClass(); current != null && current != Object.class; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.getAnnotation(ScanManaged.class) == null) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object scannedValue = field.get(scanned);
                    Object existingValue = field.get(existing);
                    if (!java.util.Objects.equals(existingValue, scannedValue)) {
                        field.set(existing, scannedValue);
                        updated = true;
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Failed to merge scan-managed field " + field.getName() + " for " + objectDescription, e);
                }
            }
        }
        return updated;
    }

    /**
     * Rejects an operation whose history entry is missing, failed or has no last response; the
     * deep copy keeps the enrichment and the attached flag from changing the stored history item.
     */
    private FutureResponse<DamInfraScanResult> getAttachedResponse(@NonNull DamInfraScanOperation operation) throws Exception {
        var item = futureHistoryService.getExactMatchOrNull(operation.futureHistoryKey);
        if (item == null) {
            throw new IllegalStateException("Running DAM infra scan has no registered future history item for " + operation.infraName);
        }
        if (item.storedError != null) {
            throw new IllegalStateException("Running DAM infra scan has a failed future history item for " + operation.infraName + ": " + item.storedError.detailedMessage);
        }
        if (item.lastResponse == null) {
            throw new IllegalStateException("Running DAM infra scan has no last future response for " + operation.infraName);
        }
        FutureResponse<DamInfraScanResult> response = (FutureResponse) JSON.deepCopy(item.lastResponse);
        response = enrichRunningResponse(response, operation);
        var payload = ensureScanPayload(response, operation);
        payload.withExtra("attachedToExistingOperation", true);
        return response;
    }

    /**
     * A live job's current progress replaces the given response only when both say the job is
     * alive; otherwise the given response is kept. Either way the returned response gets the scan
     * payload.
     */
    private FutureResponse<DamInfraScanResult> enrichRunningResponse(@NonNull FutureResponse<DamInfraScanResult> response, @NonNull DamInfraScanOperation operation) {
        var effectiveResponse = response;
        if (!response.hasResult && response.alive && response.jobId != null) {
            var progressResponse = futureService.getProgress(response.jobId);
            if (progressResponse != null && progressResponse.alive) {
                effectiveResponse = progressResponse;
            }
        }
        ensureScanPayload(effectiveResponse, operation);
        return effectiveResponse;
    }

    /**
     * Builds a full payload, and sets the job display name from it, when the response has none; an
     * existing payload only gets infraName, operationId and, when present, the operation's report
     * added.
     */
    private FuturePayload ensureScanPayload(@NonNull FutureResponse<DamInfraScanResult> response, @NonNull DamInfraScanOperation operation) {
        if (response.payload == null) {
            response.payload = buildScanPayload(operation);
            response.jobDisplayName = response.payload.displayName;
        } else {
            response.payload.withExtra("infraName", operation.infraName);
            response.payload.withExtra("operationId", operation.operationId);
            if (operation.report != null) {
                response.payload.withExtra("report", operation.report);
            }
        }
        return response.payload;
    }

    /**
     * The display name falls back to infraName when infraDisplayName is blank, so an infra named
     * prod with no display name shows as "Scan DAM infra prod".
     */
    private FuturePayload buildScanPayload(@NonNull DamInfraScanOperation operation) {
        var payload = FuturePayload.newSimple("mira_infra_scan", "Scan DAM infra " + StringUtils.defaultIfBlank(operation.infraDisplayName, operation.infraName))
            .withExtra("infraName", operation.infraName)
            .withExtra("operationId", operation.operationId);
        if (operation.report != null) {
            payload.withExtra("report", operation.report);
        }
        return payload;
    }
}
