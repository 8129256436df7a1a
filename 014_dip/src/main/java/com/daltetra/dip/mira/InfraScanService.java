/*
 * Runs platform scans for a MIRA infrastructure as background futures and reconciles the agents
 * the provider reports with the stored inventory. startScan either attaches the caller to the
 * infra's current scan operation or creates a queued one and starts an InfraScanThread through the
 * future history service; startAutomaticScan first resolves the configured run-as user. The thread
 * waits for an execution slot, runs the infra's scanner and makes a read-only reconciliation pass.
 * It then reapplies that reconciliation to freshly read agents in one write transaction and saves
 * per-agent statuses after the commit. Progress is shared as DamInfraScanResult snapshots pushed
 * to the operations registry and kept for the future payload.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.futures.FutureHistoryService;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.mira.alerting.AlertConfigurationReconciliationService;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.KnownAgentStatus;
import com.daltetra.dip.mira.datamodel.PlatformActivationState;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentConfiguration;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentModel;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentToolUsage;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredToolDependency;
import com.daltetra.dip.mira.datamodel.ScanManaged;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryTrigger;
import com.daltetra.dip.mira.history.AgentHistoryAppendService;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.PlatformActivationSupport;
import com.daltetra.dip.mira.infras.ScanResult;
import com.daltetra.dip.mira.infras.bedrock.PlatformDeclaredBedrockAgentConfiguration;
import com.daltetra.dip.mira.infras.bedrock.PlatformDeclaredBedrockRoutingTarget;
import com.daltetra.dip.mira.operations.DamInfraScanOperation;
import com.daltetra.dip.mira.operations.DamInfraScanResult;
import com.daltetra.dip.mira.operations.DamOperationStatus;
import com.daltetra.dip.mira.operations.DamOperationTriggerType;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no mutable state of its own; per-scan state lives in InfraScanThread instances and in the
 * operations registry.
 */
@Service
public class InfraScanService {
    /**
     * Injected collaborators are used both when a scan is launched and by the inner
     * InfraScanThread, which reaches them through its enclosing instance.
     */
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private MiraInfrasDAO infrasDAO;
    @Autowired
    private MiraAgentsDAO agentsDAO;
    @Autowired
    private MiraAgentStatusDAO agentStatusDAO;
    @Autowired
    private MiraAgentRuntimeStatusService runtimeStatusService;
    @Autowired
    private MiraOperationsRegistry miraOperationsRegistry;
    @Autowired
    private MiraOperationArtifactsService miraOperationArtifactsService;
    @Autowired
    private MiraExecutionConcurrencyService miraExecutionConcurrencyService;
    @Autowired
    private MiraSchedulerService miraSchedulerService;
    @Autowired
    private MiraLogsService miraLogsService;
    @Autowired
    private FutureHistoryService futureHistoryService;
    @Autowired
    private MiraScheduledRunAsService scheduledRunAsService;
    @Autowired
    private AgentHistoryAppendService agentHistoryAppendService;
    @Autowired
    private AutomaticAgentMonitoringService automaticAgentMonitoringService;
    @Autowired
    private MiraTelemetryAndUptimeResetService telemetryAndUptimeResetService;
    @Autowired
    private MiraAgentsService agentsService;
    @Autowired
    private MiraRiskAlertAssociationService riskAlertAssociationService;
    @Autowired
    private AlertConfigurationReconciliationService alertConfigurationReconciliationService;

    /**
     * Manual entry point. The requesting user owns the operation and is also the updater recorded
     * in agent history, because the three-argument overload passes owner.getIdentifier() as
     * scanHistoryUpdaterLogin. The thread may still run as the infra's run-as user when one is
     * configured.
     */
    public ScanLaunch startScan(@NonNull AuthCtx owner, @NonNull String infraName) throws Exception {
        return startScan(owner, infraName, DamOperationTriggerType.MANUAL);
    }

    /**
     * Scheduler entry point. It returns without launching anything when the run-as service reports
     * a skip reason. Otherwise the resolved run-as user becomes the operation owner. Exceptions
     * from startScan, such as periodic scanning being disabled or the platform not supporting
     * scans, propagate to the caller.
     */
    public void startAutomaticScan(@NonNull String infraName) throws Exception {
        // Associates this thread's log output with infraName for the duration of the block; the
        // nested startScan opens the same kind of resource again.
        try (AutoCloseable ignored = miraLogsService.appendCurrentThreadLogs(infraName)) {
            AbstractMiraInfra infra;
            AuthCtx runAsUser;
            String scanHistoryUpdaterLogin;
            // The infra is read and the run-as user resolved inside one read transaction, which is
            // closed before startScan opens its own.
            try (Transaction ignoredRead = transactionService.beginRead()) {
                infra = infrasDAO.getMandatoryUnsafe(infraName);
                String skipReason = scheduledRunAsService.getMissingRunAsUserSkipReason(infra, infra.runAsUserLogin, "periodic scan");
                if (skipReason != null) {
                    logger.warnV("Skipping automatic MIRA infra scan for %s: %s", infraName, skipReason);
                    return;
                }
                runAsUser = scheduledRunAsService.resolveRunAsUser(infra, infra.runAsUserLogin, "periodic scan");
                // A blank runAsUserLogin gives a null history updater login, so history entries
                // for the scan carry no user; otherwise the resolved user's identifier is used.
                // Example: a login of only spaces gives null, even though resolveRunAsUser was
                // still called on the previous line.
                scanHistoryUpdaterLogin = StringUtils.isBlank(infra.runAsUserLogin) ? null : runAsUser.getIdentifier();
            }

            ScanLaunch launch = startScan(runAsUser, infraName, DamOperationTriggerType.AUTOMATIC, scanHistoryUpdaterLogin);
            // Attaching is not an error. The existing operation keeps running with its own owner
            // and settings, and only a log line records the overlap.
            if (launch.attachedToExistingOperation) {
                logger.infoV("Automatic MIRA infra scan for %s attached to operation %s with scheduleMode=%s, periodicInfraScanFrequencyMinutes=%s, periodicInfraScanCronExpression=%s",
                        infraName,
                        launch.operation.operationId,
                        infra.getPeriodicInfraScanScheduleMode(),
                        infra.getPeriodicInfraScanFrequencyMinutesOrNull(),
                        infra.getPeriodicInfraScanCronExpressionOrNull());
                return;
            }

            logger.infoV("Launched automatic MIRA infra scan for %s with operation %s and scheduleMode=%s, periodicInfraScanFrequencyMinutes=%s, periodicInfraScanCronExpression=%s",
                    infraName,
                    launch.operation.operationId,
                    infra.getPeriodicInfraScanScheduleMode(),
                    infra.getPeriodicInfraScanFrequencyMinutesOrNull(),
                    infra.getPeriodicInfraScanCronExpressionOrNull());
        }
    }

    /**
     * Defaults the history updater to the owner's identifier; used by the manual path.
     */
    private ScanLaunch startScan(@NonNull AuthCtx owner,
                                 @NonNull String infraName,
                                 @NonNull DamOperationTriggerType triggerType) throws Exception {
        return startScan(owner, infraName, triggerType, owner.getIdentifier());
    }

    /**
     * Core launch logic. The current-operation lookup is done twice: once before loading the
     * infra, so a caller can attach without any infra read, and again in the same callback that
     * creates the operation. The second lookup means a scan registered in between is attached to
     * rather than duplicated. The returned ScanLaunch flag tells callers which case happened.
     */
    private ScanLaunch startScan(@NonNull AuthCtx owner,
                                 @NonNull String infraName,
                                 @NonNull DamOperationTriggerType triggerType,
                                 @Nullable String scanHistoryUpdaterLogin) throws Exception {
        try (AutoCloseable ignored = miraLogsService.appendCurrentThreadLogs(infraName)) {
            // First attach check. getAttachedResponse throws IllegalStateException when the
            // running operation has no usable future history, and that exception propagates
            // instead of starting a new scan.
            ScanLaunch existing = miraSchedulerService.doSynchronizedOperation(() -> {
                DamInfraScanOperation current = miraOperationsRegistry.getCurrentInfraScanOperation(infraName);
                return current == null ? null : new ScanLaunch(current, getAttachedResponse(current), true);
            });
            if (existing != null) {
                return existing;
            }

            AbstractMiraInfra infra;
            AuthCtx executionUser;
            try (Transaction t = transactionService.beginRead()) {
                infra = infrasDAO.getMandatoryUnsafe(infraName);
                // Only manual scans switch to the infra's run-as user, since automatic scans
                // already receive it as owner from startAutomaticScan. Example: MANUAL with
                // runAsUserLogin set runs the thread as the resolved run-as user, while the
                // operation is still created for the requesting owner.
                executionUser = triggerType == DamOperationTriggerType.MANUAL && StringUtils.isNotBlank(infra.runAsUserLogin)
                        ? scheduledRunAsService.resolveRunAsUser(infra, infra.runAsUserLogin, "manual scan")
                        : owner;
            }
            // These checks run after the read transaction is closed and before any operation
            // exists, so a rejected request leaves nothing in the registry.
            if (!infra.canScan()) {
                throw new IllegalStateException("Platform scan is not supported for " + infraName);
            }
            if (triggerType == DamOperationTriggerType.AUTOMATIC && !infra.periodicInfraScanEnabled) {
                throw new IllegalStateException("Periodic platform scan is disabled for " + infraName);
            }
            // infra is assigned inside the try block, so it is not effectively final and cannot be
            // captured by the lambda below; this copy can.
            AbstractMiraInfra launchInfra = infra;

            return miraSchedulerService.doSynchronizedOperation(() -> {
                logger.infoV("Received %s Agent Management infra scan request for %s", triggerType, infraName);
                DamInfraScanOperation currentOperation = miraOperationsRegistry.getCurrentInfraScanOperation(infraName);
                if (currentOperation != null) {
                    logger.infoV("Infra scan request for %s attached to existing operation %s", infraName, currentOperation.operationId);
                    return new ScanLaunch(currentOperation, getAttachedResponse(currentOperation), true);
                }

                // The operation is created as queued; compute marks it running only after an
                // execution slot is acquired.
                DamInfraScanOperation operation = miraOperationsRegistry.createQueuedInfraScanOperation(owner, infraName, triggerType);
                operation.infraDisplayName = launchInfra.getDisplayName();
                logger.infoV("Created Agent Management infra scan operation %s for %s", operation.operationId, infraName);
                // The thread runs as executionUser while the registry operation belongs to owner.
                // getMaxParallelOperations is read now from launchInfra and is the bound passed to
                // the slot acquisition later.
                InfraScanThread thread = new InfraScanThread(
                        executionUser,
                        infraName,
                        operation,
                        launchInfra.getMaxParallelOperations(),
                        scanHistoryUpdaterLogin);
                FutureResponse<DamInfraScanResult> response;
                try {
                    // If starting the future throws, the operation is failed and completed here,
                    // because no thread exists whose postRunCleanup would close it; the exception
                    // is then rethrown.
                    response = futureHistoryService.startLocalFuture(operation.futureHistoryKey, thread);
                } catch (Exception e) {
                    logger.errorV(e, "Failed to start Agent Management infra scan operation %s for %s", operation.operationId, infraName);
                    miraOperationsRegistry.failOperation(operation, "Platform scan failed to start: " + e.getMessage());
                    miraOperationsRegistry.completeOperation(operation);
                    throw e;
                }
                // There are three outcomes. No result and no job id means the future never
                // started, so the operation is closed as failed. No result with a job id is a
                // running job whose response is refreshed from history. A result means compute
                // already ran to completion in this call.
                if (!response.hasResult) {
                    if (response.jobId == null) {
                        miraOperationsRegistry.failOperation(operation, "Platform scan failed to start");
                        miraOperationsRegistry.completeOperation(operation);
                        throw new IllegalStateException("Platform scan failed to start");
                    }
                    response = enrichRunningResponse(response, operation);
                    logger.infoV("Submitted Agent Management infra scan operation %s as future job %s", operation.operationId, response.jobId);
                } else {
                    logger.infoV("Agent Management infra scan operation %s completed synchronously", operation.operationId);
                }
                // attachedToExistingOperation is false only on this path, where a new operation
                // was created.
                return new ScanLaunch(operation, response, false);
            });
        }
    }

    /**
     * Pairs the registry operation with the future response returned to the caller;
     * attachedToExistingOperation is true when the caller joined a scan that was already current
     * for the infra.
     */
    public record ScanLaunch(@NonNull DamInfraScanOperation operation,
                             @NonNull FutureResponse<DamInfraScanResult> response,
                             boolean attachedToExistingOperation) {
    }

    /**
     * Non-static inner class, so every instance uses the enclosing service's injected DAOs and
     * services. One instance serves one operation: compute does the work, abort and postRunCleanup
     * close out the operation, and getPayload and getLog expose progress while it runs.
     */
    class InfraScanThread extends FutureHistoryService.HistoryFutureThread<DamInfraScanResult> {
        private final @NonNull String infraName;
        private final @NonNull DamInfraScanOperation operation;
        /**
         * Bound passed to the infra execution slot acquisition; fixed at launch time.
         */
        private final int maxParallelOperations;
        /**
         * Login written into agent history batches and monitoring setup; null when the automatic
         * path has no configured run-as login.
         */
        private final @Nullable String scanHistoryUpdaterLogin;
        /**
         * Latest snapshot from publishScanReport. It is volatile because getPayload may read it
         * from a thread other than the one running compute.
         */
        private volatile DamInfraScanResult lastPublishedReport;
        /**
         * Collects candidates and log output from the scanner and carries the abort flag that
         * throwIfAborted checks.
         */
        private final ScanResult providerScanResult;

        public InfraScanThread(@NonNull AuthCtx owner,
                               @NonNull String infraName,
                               @NonNull DamInfraScanOperation operation,
                               int maxParallelOperations,
                               @Nullable String scanHistoryUpdaterLogin) {
            super(owner);
            this.infraName = infraName;
            this.operation = operation;
            this.maxParallelOperations = maxParallelOperations;
            this.scanHistoryUpdaterLogin = scanHistoryUpdaterLogin;
            // Built in the constructor so getLog and abort work before compute starts; it is bound
            // to the infra's log file.
            this.providerScanResult = new ScanResult(
                    operation.operationId,
                    infraName,
                    MiraFilesAndDirectories.getInfraLogFile(infraName));
            DamInfraScanResult initialReport = new DamInfraScanResult();
            initializeScanResult(initialReport);
            // Publishing an initial report that holds only operationId and infraName gives the
            // queued operation a report before compute runs.
            publishScanReport(initialReport);
        }

        /**
         * Runs the whole scan. Abort checkpoints are spread through the work via
         * providerScanResult.throwIfAborted. Any InterruptedException, including those raised here
         * when the platform disappears mid-scan, is handled as an abort rather than a failure by
         * the catch block. The execution slot is released in the innermost finally, after the last
         * report is published.
         */
        @Override
        public DamInfraScanResult compute() throws Exception {
            try (AutoCloseable ignored = miraLogsService.appendCurrentThreadLogs(infraName)) {
                // A fresh result object rather than the constructor's report; it is published at
                // once so the registry holds a report with the same identifiers.
                DamInfraScanResult scanResult = new DamInfraScanResult();
                initializeScanResult(scanResult);
                publishScanReport(scanResult);
                // Declared outside the try so the finally block can release the slot. It stays
                // null if acquisition throws, and nothing is closed then.
                AutoCloseableLock executionSlot = null;
                try {
                    providerScanResult.reportProgress("Waiting for an execution slot");
                    try (FutureProgress.AutocloseableFutureProgressState ignoredState =
                            FutureProgress.pushAutoCloseableState("Waiting for an execution slot")) {
                        // Any wait here shows up as the pushed progress state, and the operation
                        // stays queued until this call returns.
                        executionSlot = miraExecutionConcurrencyService.acquireInfraExecutionSlot(infraName, maxParallelOperations);
                    }
                    miraOperationsRegistry.markOperationRunning(operation);
                    providerScanResult.reportProgress("Execution slot acquired");
                    providerScanResult.reportProgress("Loading platform configuration");
                    AbstractMiraInfra infra;
                    try (FutureProgress.AutocloseableFutureProgressState ignoredState =
                            FutureProgress.pushAutoCloseableState("Loading platform configuration");
                         Transaction t = transactionService.beginRead()) {
                        // The infra is read again here rather than reusing the object loaded at
                        // launch, so the scan uses the configuration stored when the slot was
                        // granted.
                        infra = infrasDAO.getMandatory(infraName);
                    }

                    providerScanResult.reportProgress("Starting provider discovery with " + infra.getClass().getSimpleName());
                    // The scanner receives both providerScanResult, whose candidates are read
                    // below, and scanResult; an abort is checked right after it returns.
                    InfraScanner scanner = infra.startScan(getOwner());
                    try (FutureProgress.AutocloseableFutureProgressState ignoredState =
                            FutureProgress.pushAutoCloseableState("Discovering agents from platform")) {
                        scanner.scan(providerScanResult, scanResult);
                    }
                    providerScanResult.throwIfAborted();
                    // Tracks ids already reported, so duplicate candidate records for one agent
                    // count once. Example: records with ids a, a and b give foundAgentIds a and b,
                    // while the candidate record count stays 3.
                    Set<String> reportedFoundAgentIds = new HashSet<>();
                    for (KnownAgent candidate : providerScanResult.candidates) {
                        // Null candidates and candidates without an id are skipped here and in
                        // every later candidate loop.
                        if (candidate == null || candidate.id == null) {
                            continue;
                        }
                        PlatformDeclaredAgentConfiguration platformDeclaredConfiguration = candidate.platformDeclaredConfiguration;
                        if (platformDeclaredConfiguration != null) {
                            // Puts the declared model, tool, dependency, usage and routing-target
                            // lists in a fixed order that does not depend on the provider's
                            // listing order. List.equals is order-sensitive, so unsorted lists
                            // could compare unequal for the same content. String.valueOf maps a
                            // null key to the text "null", so null keys sort among other values
                            // instead of throwing. Example: model refs b, null and a sort as a, b,
                            // null.
                            platformDeclaredConfiguration.models.sort(Comparator
                                    .comparing((PlatformDeclaredAgentModel model) -> String.valueOf(model.platformModelRef))
                                    .thenComparing(model -> String.valueOf(model.role))
                                    .thenComparing(model -> String.valueOf(model.sourcePlatformToolRef))
                                    .thenComparing(model -> String.valueOf(model.sourcePlatformAgentRef)));
                            // Each tool's dependencies are sorted before the tools themselves; the
                            // two sorts are independent, so their order does not matter.
                            platformDeclaredConfiguration.tools.forEach(tool -> tool.dependencies.sort(Comparator
                                    .comparing((PlatformDeclaredToolDependency dependency) -> String.valueOf(dependency.kind))
                                    .thenComparing(dependency -> String.valueOf(dependency.platformTargetRef))
                                    .thenComparing(dependency -> String.valueOf(dependency.platformTargetRole))));
                            platformDeclaredConfiguration.tools.sort(Comparator.comparing(tool -> String.valueOf(tool.platformToolRef)));
                            platformDeclaredConfiguration.toolUsages.sort(Comparator
                                    .comparing((PlatformDeclaredAgentToolUsage usage) -> String.valueOf(usage.platformToolRef))
                                    .thenComparing(usage -> String.valueOf(usage.sourcePlatformAgentRef)));
                            // The Bedrock configuration subtype carries an extra routing-target
                            // list, sorted by agent version and then by provisioned-throughput
                            // ref.
                            if (platformDeclaredConfiguration instanceof PlatformDeclaredBedrockAgentConfiguration bedrockConfiguration) {
                                bedrockConfiguration.routingTargets.sort(Comparator
                                        .comparing((PlatformDeclaredBedrockRoutingTarget target) -> String.valueOf(target.platformAgentVersion))
                                        .thenComparing(target -> String.valueOf(target.platformProvisionedThroughputRef)));
                            }
                        }
                        // Each newly seen id is published at once, so the running operation's
                        // report grows as discovery proceeds, and an abort is checked for each
                        // unique candidate.
                        if (reportedFoundAgentIds.add(candidate.id)) {
                            scanResult.foundAgentIds.add(candidate.id);
                            // Passes the running unique count, which logDiscoveredCandidates thins
                            // to the first value and every 25th.
                            logDiscoveredCandidates(scanResult.foundAgentIds.size());
                            publishScanReport(scanResult);
                            providerScanResult.throwIfAborted();
                        }
                    }
                    providerScanResult.reportProgress(String.format(
                            "Provider discovery completed with %d unique candidate(s) and %d candidate record(s)",
                            scanResult.foundAgentIds.size(),
                            providerScanResult.candidates.size()));
                    publishScanReport(scanResult);

                    // Read-only pre-pass. Its classifications drive progress logging, the
                    // per-agent statuses and the list of deletion candidates. Stored agents change
                    // only in the write transaction further down, which reclassifies everything
                    // against freshly read data.
                    providerScanResult.reportProgress("Reconciling discovered candidates with persisted agents");
                    // Statuses keyed by agent id. They are filled from storage for known agents,
                    // created on demand for new or missing ones, and saved after the commit.
                    Map<String, KnownAgentStatus> statusByAgentId = new HashMap<>();
                    // Ids whose status may be saved at the end: all known agents plus new
                    // candidates, minus deletion candidates. The set is later narrowed to the
                    // agents that still exist.
                    Set<String> retainedAgentIds = new HashSet<>();
                    // New agent ids for which monitoring is set up after the commit; the write
                    // transaction refills this list from its own view.
                    List<String> automaticallyMonitoredNewAgentIds = new ArrayList<>();
                    try (FutureProgress.AutocloseableFutureProgressState ignoredState =
                            FutureProgress.pushAutoCloseableState("Updating inventory")) {
                        AbstractMiraInfra persistedInfra;
                        List<KnownAgent> knownAgents;
                        try (Transaction t = transactionService.beginRead()) {
                            persistedInfra = infrasDAO.getMandatory(infraName);
                            knownAgents = agentsDAO.listForInfra(infraName);
                        }
                        // This merge changes only the in-memory persistedInfra, and its result
                        // only selects the progress message; the stored infra is merged and saved
                        // again inside the write transaction.
                        boolean infraUpdated = mergeScanManagedFieldsIntoExisting(persistedInfra, infra, "infrastructure " + infraName);
                        if (infraUpdated) {
                            providerScanResult.reportProgress("Updated platform scan metadata");
                        }
                        for (KnownAgent agent : knownAgents) {
                            if (agent == null || agent.id == null) {
                                continue;
                            }
                            // Agents without a stored status get none here; one is created later
                            // only if the agent appears in the scan or is found missing.
                            KnownAgentStatus status = agentStatusDAO.getOrNull(infraName, agent.id);
                            if (status != null) {
                                statusByAgentId.put(agent.id, status);
                            }
                        }

                        Map<String, KnownAgent> agentsToSave = new LinkedHashMap<>();
                        providerScanResult.reportProgress(String.format(
                                "Loaded %d persisted agent(s), reconciling %d candidate record(s)",
                                knownAgents.size(),
                                providerScanResult.candidates.size()));
                        // One timestamp is shared by every status and tool merge of this scan, so
                        // all records of a run carry the same value.
                        long scanTimestamp = System.currentTimeMillis();
                        Map<String, KnownAgent> knownById = new HashMap<>();
                        // Null entries and null ids are left out of knownById and
                        // retainedAgentIds, but they are still counted in knownAgents.size() for
                        // progress.
                        for (KnownAgent agent : knownAgents) {
                            if (agent != null && agent.id != null) {
                                knownById.put(agent.id, agent);
                                retainedAgentIds.add(agent.id);
                            }
                        }
                        Set<String> foundIds = new HashSet<>();
                        int reconciledCandidatesCount = 0;
                        int totalCandidateRecords = providerScanResult.candidates.size();
                        for (KnownAgent scanned : providerScanResult.candidates) {
                            if (scanned == null || scanned.id == null) {
                                continue;
                            }
                            // Counts valid records only; the count drives the progress thinning in
                            // logReconciliationProgress.
                            reconciledCandidatesCount++;
                            foundIds.add(scanned.id);
                            // The candidate first merges tools from its own declared
                            // configuration, stamped with scanTimestamp, before it is compared
                            // with or kept as the existing agent.
                            scanned.mergePlatformScannedToolsFrom(scanned.platformDeclaredConfiguration, scanTimestamp);
                            KnownAgent existing = knownById.get(scanned.id);
                            // A status is created even for ignored candidates; foundInLastScan and
                            // lastScanTimestamp are set for every valid record.
                            KnownAgentStatus status = statusByAgentId.computeIfAbsent(scanned.id, ignoredAgentId -> new KnownAgentStatus());
                            status.foundInLastScan = true;
                            status.lastScanTimestamp = scanTimestamp;
                            // The metadata collection timestamp advances only when the agent is
                            // not ignored and the provider returned a declared configuration.
                            // Example: an IGNORED agent found with a configuration keeps its
                            // previous timestamp.
                            if ((existing == null || existing.state != KnownAgent.State.IGNORED)
                                    && scanned.platformDeclaredConfiguration != null) {
                                status.platformDeclaredMetadataCollectionTimestamp = scanTimestamp;
                            }
                            // A second record with an id seen earlier in this loop finds the first
                            // record in knownById and is merged into it, rather than being counted
                            // as created again.
                            if (existing == null) {
                                scanned.state = KnownAgent.State.DISCOVERED;
                                agentsToSave.put(scanned.id, scanned);
                                knownById.put(scanned.id, scanned);
                                retainedAgentIds.add(scanned.id);
                                scanResult.createdAgentIds.add(scanned.id);
                                scanResult.newlyDiscoveredAgentIds.add(scanned.id);
                                // Uses the setting from persistedInfra here; the write transaction
                                // rereads it from currentInfra.
                                if (persistedInfra.autoEnableMonitoringForNewAgents) {
                                    automaticallyMonitoredNewAgentIds.add(scanned.id);
                                }
                            } else if (existing.state == KnownAgent.State.IGNORED) {
                                scanResult.ignoredAgentIds.add(scanned.id);
                                scanResult.stillIgnoredFoundAgentIds.add(scanned.id);
                            } else {
                                // Only fields marked ScanManaged are copied; other fields of the
                                // existing agent are left untouched.
                                boolean updated = mergeScanManagedFieldsIntoExisting(
                                        existing,
                                        scanned,
                                        "known agent " + existing.infrastructureName + "/" + existing.id);
                                // The compound |= evaluates the tool merge even when the field
                                // merge has already reported a change.
                                updated |= existing.mergePlatformScannedToolsFrom(scanned.platformDeclaredConfiguration, scanTimestamp);
                                if (updated) {
                                    agentsToSave.put(existing.id, existing);
                                    scanResult.updatedAgentIds.add(scanned.id);
                                }
                            }
                            logReconciliationProgress(reconciledCandidatesCount, totalCandidateRecords, scanResult);
                            providerScanResult.throwIfAborted();
                        }

                        // When canDetectMissingAgents is false, no agent is reported missing or
                        // considered for deletion; the loop still runs so progress is reported.
                        providerScanResult.reportProgress(providerScanResult.canDetectMissingAgents
                                ? String.format("Checking %d persisted agent(s) for agents missing from the provider scan", knownAgents.size())
                                : "Skipping missing-agent detection because provider discovery was incomplete");
                        int checkedKnownAgentsCount = 0;
                        List<String> deletedAgentIds = new ArrayList<>();
                        for (KnownAgent known : knownAgents) {
                            // Counted before the checks, null entries included, so the count
                            // reaches knownAgents.size() and the final progress line is printed.
                            checkedKnownAgentsCount++;
                            if (providerScanResult.canDetectMissingAgents
                                    && known != null
                                    && known.id != null
                                    && !foundIds.contains(known.id)) {
                                scanResult.missingAgentIds.add(known.id);
                                // A missing agent is a deletion candidate only if it is disabled
                                // on the platform and the infra reports DELETE activation support
                                // for it. Candidates lose their status and retained id now, and
                                // they are listed as not-found managed or discovered whatever
                                // their state.
                                if (known.platformActivationState == PlatformActivationState.DISABLED
                                        && persistedInfra.getPlatformActivationSupport(known) == PlatformActivationSupport.DELETE) {
                                    String deletedAgentId = known.id;
                                    deletedAgentIds.add(deletedAgentId);
                                    statusByAgentId.remove(known.id);
                                    retainedAgentIds.remove(known.id);
                                    scanResult.notFoundManagedOrDiscoveredAgentIds.add(known.id);
                                } else {
                                    // Other missing agents keep a status marked not found. IGNORED
                                    // agents go to ignoredNotFoundAgentIds, and MANAGED,
                                    // DISCOVERED and null states go to
                                    // notFoundManagedOrDiscoveredAgentIds. Any other state, such
                                    // as ARCHIVED, appears only in missingAgentIds.
                                    KnownAgentStatus status = statusByAgentId.computeIfAbsent(known.id, ignoredAgentId -> new KnownAgentStatus());
                                    status.foundInLastScan = false;
                                    status.lastScanTimestamp = scanTimestamp;
                                    if (known.state == KnownAgent.State.IGNORED) {
                                        scanResult.ignoredNotFoundAgentIds.add(known.id);
                                    } else if (known.state == KnownAgent.State.MANAGED
                                            || known.state == KnownAgent.State.DISCOVERED
                                            || known.state == null) {
                                        scanResult.notFoundManagedOrDiscoveredAgentIds.add(known.id);
                                    }
                                }
                            }
                            logMissingAgentProgress(checkedKnownAgentsCount, knownAgents.size(), scanResult);
                            providerScanResult.throwIfAborted();
                        }

                        // Normalizes the tags of the agents the pre-pass marked as created or
                        // updated, checking for an abort before each one.
                        for (KnownAgent agent : agentsToSave.values()) {
                            providerScanResult.throwIfAborted();
                            agent.tags = MiraTagService.normalizeTags(agent.tags);
                        }
                        providerScanResult.reportProgress("Committing scan reconciliation results");
                        providerScanResult.throwIfAborted();
                        // Operations on the deletion candidates are aborted before the write
                        // transaction opens, using the pre-pass list. The transaction then deletes
                        // only the agents that still meet every condition, so this call can cover
                        // agents that end up kept.
                        if (!deletedAgentIds.isEmpty()) {
                            telemetryAndUptimeResetService.abortOperationsBeforeAgentDeletionFromInfraScan(getOwner(), infraName, deletedAgentIds);
                        }
                        // All stored changes of the scan go through this one write transaction:
                        // infra metadata, created and updated agents, log-source metadata and
                        // deletions. Each agent change is also recorded in the history batch.
                        try (RWTransaction t = transactionService.beginWriteAsDSS()) {
                            AgentHistoryAppendService.Batch historyBatch = new AgentHistoryAppendService.Batch(
                                    AgentHistoryTrigger.SCAN,
                                    scanHistoryUpdaterLogin,
                                    operation.operationId);
                            // The infra is reread inside the transaction, merged from the thread's
                            // infra object, and saved only when some ScanManaged field differs.
                            AbstractMiraInfra currentInfra = infrasDAO.getMandatory(infraName);
                            if (mergeScanManagedFieldsIntoExisting(currentInfra, infra, "infrastructure " + infraName)) {
                                infrasDAO.save(currentInfra);
                            }
                            // Results are recomputed against the agents as stored inside the write transaction
                            automaticallyMonitoredNewAgentIds.clear();
                            scanResult.createdAgentIds.clear();
                            scanResult.newlyDiscoveredAgentIds.clear();
                            scanResult.updatedAgentIds.clear();
                            scanResult.ignoredAgentIds.clear();
                            scanResult.stillIgnoredFoundAgentIds.clear();
                            scanResult.updatedManagedOrDiscoveredAgentIds.clear();
                            scanResult.archivedFoundAgentIds.clear();
                            // Deduplicates candidate records within the transaction; afterwards it
                            // tells the log-source loop which agents this scan already handled.
                            Set<String> committedFoundIds = new HashSet<>();
                            for (KnownAgent scannedAgent : providerScanResult.candidates) {
                                if (scannedAgent == null || scannedAgent.id == null || !committedFoundIds.add(scannedAgent.id)) {
                                    continue;
                                }
                                // current comes from getOrNull and previous from getOrNullUnsafe.
                                // previous is the before-image for history and risk links, and
                                // current is the object that is changed and saved.
                                KnownAgent current = agentsDAO.getOrNull(infraName, scannedAgent.id);
                                // Ignored agents are only listed; this loop never saves them.
                                if (current != null && current.state == KnownAgent.State.IGNORED) {
                                    scanResult.ignoredAgentIds.add(scannedAgent.id);
                                    scanResult.stillIgnoredFoundAgentIds.add(scannedAgent.id);
                                    continue;
                                }
                                KnownAgent previous = agentsDAO.getOrNullUnsafe(infraName, scannedAgent.id);
                                // A candidate that is not stored yet is saved as the candidate
                                // object itself, in state DISCOVERED. Automatic monitoring for it
                                // depends on currentInfra's setting as read in this transaction.
                                if (current == null) {
                                    current = scannedAgent;
                                    current.state = KnownAgent.State.DISCOVERED;
                                    scanResult.createdAgentIds.add(current.id);
                                    scanResult.newlyDiscoveredAgentIds.add(current.id);
                                    if (currentInfra.autoEnableMonitoringForNewAgents) {
                                        automaticallyMonitoredNewAgentIds.add(current.id);
                                    }
                                } else {
                                    // Archived and managed or discovered agents are listed before
                                    // the change check, so they appear in these lists even when
                                    // nothing about them changed; only changed agents reach the
                                    // save below.
                                    if (current.state == KnownAgent.State.ARCHIVED) {
                                        scanResult.archivedFoundAgentIds.add(current.id);
                                    } else if (current.state == KnownAgent.State.MANAGED
                                            || current.state == KnownAgent.State.DISCOVERED
                                            || current.state == null) {
                                        scanResult.updatedManagedOrDiscoveredAgentIds.add(current.id);
                                    }
                                    boolean updated = mergeScanManagedFieldsIntoExisting(current, scannedAgent, "known agent " + infraName + "/" + current.id);
                                    updated |= current.mergePlatformScannedToolsFrom(scannedAgent.platformDeclaredConfiguration, scanTimestamp);
                                    // Unchanged existing agents are neither saved nor written to
                                    // history.
                                    if (!updated) {
                                        continue;
                                    }
                                    scanResult.updatedAgentIds.add(current.id);
                                }
                                current.tags = MiraTagService.normalizeTags(current.tags);
                                // Risk alert links move from the previous to the new risk
                                // assessment only when a stored before-image exists; with previous
                                // null the call is skipped.
                                if (previous != null) {
                                    riskAlertAssociationService.updateLinks(
                                            current,
                                            currentInfra,
                                            previous.riskAssessment,
                                            current.riskAssessment);
                                }
                                agentsDAO.save(current);
                                // The before and after images go into the batch, which is appended
                                // only through the post-commit hook.
                                historyBatch.add(previous, current);
                            }
                            // Agents outside this scan's candidate ids can still receive
                            // log-source metadata that the infra gathered while scanning. The
                            // infra selects them from the pre-pass list, and each one is reread
                            // inside the transaction before it is changed.
                            for (KnownAgent known : infra.getAgentsWithScannedLogSourceMetadata(knownAgents)) {
                                if (known.id != null && !committedFoundIds.contains(known.id)) {
                                    KnownAgent current = agentsDAO.getOrNull(infraName, known.id);
                                    if (current != null && current.state != KnownAgent.State.IGNORED) {
                                        // The before-image comes from JSON.deepCopy before
                                        // applyScannedAgentLogSourceMetadata changes current, and
                                        // nothing is saved when that call returns false.
                                        KnownAgent previous = JSON.deepCopy(current);
                                        if (!infra.applyScannedAgentLogSourceMetadata(current)) {
                                            continue;
                                        }
                                        agentsDAO.save(current);
                                        historyBatch.add(previous, current);
                                        scanResult.updatedAgentIds.add(current.id);
                                    }
                                }
                            }
                            List<String> committedDeletedAgentIds = new ArrayList<>();
                            // Each pre-pass deletion candidate is checked again against the stored
                            // agent and the in-transaction infra. An agent that no longer exists,
                            // is no longer disabled or no longer has DELETE support is kept.
                            for (String agentId : deletedAgentIds) {
                                KnownAgent current = agentsDAO.getOrNull(infraName, agentId);
                                if (providerScanResult.canDetectMissingAgents
                                        && current != null
                                        && !foundIds.contains(agentId)
                                        && current.platformActivationState == PlatformActivationState.DISABLED
                                        && currentInfra.getPlatformActivationSupport(current) == PlatformActivationSupport.DELETE) {
                                    // History receives current paired with null for a deletion,
                                    // and risk links are moved to an empty assessment before the
                                    // agent is removed.
                                    historyBatch.add(current, null);
                                    riskAlertAssociationService.updateLinks(
                                            current,
                                            currentInfra,
                                            current.riskAssessment,
                                            new KnownAgent.AgentRiskAssessment());
                                    agentsDAO.delete(infraName, agentId);
                                    committedDeletedAgentIds.add(agentId);
                                }
                            }
                            // The history append, the cleanup of deleted agents and the alert
                            // configuration reconciliation are deferred with onPostCommit instead
                            // of running inline. Cleanup is registered only when something was
                            // deleted.
                            t.onPostCommit(() -> agentHistoryAppendService.append(historyBatch));
                            if (!committedDeletedAgentIds.isEmpty()) {
                                t.onPostCommit(() -> agentsService.cleanUpAgentsAfterDeletion(infraName, committedDeletedAgentIds));
                            }
                            t.onPostCommit(() -> alertConfigurationReconciliationService.reconcileInfrastructureConfigurations(infraName));
                            // Final abort check: an abort detected here throws before commit is
                            // called.
                            providerScanResult.throwIfAborted();
                            t.commit("Mira infra scan: " + infraName);
                        }
                    }
                    // After the commit, a platform that no longer exists turns into an
                    // InterruptedException, which the catch block handles as an abort.
                    try (Transaction t = transactionService.beginRead()) {
                        if (infrasDAO.getOrNullUnsafe(infraName) == null) {
                            throw new InterruptedException("Platform was deleted during scan");
                        }
                    }
                    // Monitoring setup runs after the commit and only for new agents. An
                    // IllegalArgumentException becomes a scan warning, which later makes the
                    // status FINISHED_WITH_WARNINGS; other exceptions fail the scan.
                    if (!automaticallyMonitoredNewAgentIds.isEmpty()) {
                        providerScanResult.reportProgress(String.format(
                                "Configuring monitoring for %d newly discovered agent(s)",
                                automaticallyMonitoredNewAgentIds.size()));
                        try {
                            AutomaticAgentMonitoringService.MonitoringSetupResult monitoringSetupResult =
                                    automaticAgentMonitoringService.setupMonitoring(
                                            getOwner(),
                                            new MonitoringSetupParams(
                                                    infraName,
                                                    automaticallyMonitoredNewAgentIds,
                                                    AgentHistoryTrigger.SCAN,
                                                    DamOperationTriggerType.AUTOMATIC,
                                                    scanHistoryUpdaterLogin,
                                                    operation.operationId,
                                                    Map.of()));
                            scanResult.warnings.addAll(monitoringSetupResult.warnings);
                        } catch (IllegalArgumentException e) {
                            scanResult.warnings.add(e.getMessage());
                            logger.warnV("Automatic monitoring setup skipped on infrastructure %s: %s", infraName, e.getMessage());
                        }
                    }
                    try (Transaction t = transactionService.beginRead()) {
                        // Restricts the retained ids to agents that exist after the commit.
                        // Example: known agents a and b plus new agent c, with a removed
                        // meanwhile, leave b and c, so no status is written for a.
                        retainedAgentIds.retainAll(agentsDAO.listForInfraUnsafe(infraName).stream()
                                .map(agent -> agent.id)
                                .toList());
                    }
                    // Statuses for pruned ids are dropped, so no status record is written for an
                    // agent that is gone.
                    statusByAgentId.keySet().retainAll(retainedAgentIds);
                    statusByAgentId.forEach((agentId, status) -> {
                        // The provider URL is overwritten only where providerScanResult says so;
                        // other statuses keep the URL they already had.
                        if (providerScanResult.shouldUpdateProviderUrl(agentId)) {
                            status.providerUrl = providerScanResult.getProviderUrl(agentId);
                        }
                    });
                    // Statuses are saved one at a time. An IOException for one agent adds a plain
                    // and a localized warning and the loop continues, while any other exception
                    // stops the remaining saves and fails the scan.
                    for (Map.Entry<String, KnownAgentStatus> entry : statusByAgentId.entrySet()) {
                        try {
                            agentStatusDAO.save(infraName, entry.getKey(), entry.getValue());
                            // The runtime discovery status is updated only after the agent's
                            // status was saved.
                            runtimeStatusService.updateDiscoveryStatus(infraName, entry.getKey(), entry.getValue());
                        } catch (IOException e) {
                            String warning = "Failed to save scan status for agent " + entry.getKey();
                            scanResult.warnings.add(warning);
                            scanResult.registerLocalizedMessage(
                                    warning,
                                    "MIRA.OPERATION.SCAN_STATUS_SAVE_FAILED",
                                    "Failed to save scan status for agent {{agentId}}",
                                    Map.of("agentId", entry.getKey()));
                            logger.errorV(e, "%s on infrastructure %s; continuing with the remaining agents", warning, infraName);
                        }
                    }
                    publishScanReport(scanResult);
                    // An abort that arrived after the last checkpoint is still honoured here,
                    // before the operation receives a finished status.
                    if (isAborted()) {
                        throw new InterruptedException("Platform scan aborted");
                    }
                    // Any warning from monitoring setup, status saving or earlier steps turns
                    // FINISHED into FINISHED_WITH_WARNINGS.
                    operation.status = scanResult.warnings.isEmpty()
                            ? DamOperationStatus.FINISHED
                            : DamOperationStatus.FINISHED_WITH_WARNINGS;
                    providerScanResult.reportProgress("Writing terminal scan report");
                    // A null path means the platform vanished before the report could be written;
                    // that case is handled as an abort.
                    String reportPath = writeInfraScanResultIfInfraExists(scanResult);
                    if (reportPath == null) {
                        throw new InterruptedException("Platform was deleted during scan");
                    }
                    // Hands the result and report path to the registry; the finally block writes a
                    // report itself only when operation.reportPath is still blank afterwards.
                    miraOperationsRegistry.finishInfraScanOperation(operation, scanResult, reportPath);
                    providerScanResult.reportProgress(String.format(
                            "Completed scan: found=%d, created=%d, updated=%d, ignored=%d, missing=%d",
                            scanResult.foundAgentIds.size(),
                            scanResult.createdAgentIds.size(),
                            scanResult.updatedAgentIds.size(),
                            scanResult.ignoredAgentIds.size(),
                            scanResult.missingAgentIds.size()));
                    logger.infoV("Agent Management infra scan operation %s on infra %s: report=%s",
                            operation.operationId,
                            infraName,
                            reportPath);
                    return scanResult;
                } catch (Exception | Error e) {
                    // Abort takes precedence: an aborted thread or an InterruptedException,
                    // including the cases where the platform vanished, is recorded as an abort.
                    // Anything else is a failure whose message is the cause chain, or the
                    // exception class name when that chain is blank.
                    if (isAborted() || e instanceof InterruptedException) {
                        providerScanResult.reportProgress("Scan aborted");
                        logger.warnV(e, "Agent Management infra scan operation %s on infra %s was interrupted", operation.operationId, infraName);
                        miraOperationsRegistry.abortOperation(operation, "Platform scan aborted");
                    } else {
                        String failureMessage = StringUtils.defaultIfBlank(
                                ExceptionUtils.getMessageWithCauses(e),
                                e.getClass().getSimpleName());
                        providerScanResult.reportProgress("Scan failed: " + failureMessage);
                        logger.errorV(e, "Agent Management infra scan operation %s on infra %s failed", operation.operationId, infraName);
                        miraOperationsRegistry.failOperation(operation, "Platform scan failed: " + failureMessage);
                    }
                    throw e;
                } finally {
                    // Runs on success, failure and abort. The last state is published, and a
                    // report is written when none is attached yet. Write errors are only logged,
                    // so they cannot replace the original outcome. The nested finally releases the
                    // slot even if publishing throws.
                    try {
                        publishScanReport(scanResult);
                        if (StringUtils.isBlank(operation.reportPath)) {
                            try {
                                String reportPath = writeInfraScanResultIfInfraExists(scanResult);
                                if (reportPath != null) {
                                    miraOperationsRegistry.attachInfraScanReportPath(operation, reportPath);
                                }
                            } catch (Exception writeError) {
                                logger.errorV(writeError, "Failed to persist terminal Agent Management infra scan report for %s/%s", infraName, operation.operationId);
                            }
                        }
                    } finally {
                        if (executionSlot != null) {
                            executionSlot.close();
                        }
                    }
                }
            }
        }

        /**
         * Returns null when the platform no longer exists. The existence check's read transaction
         * is closed first, and assertNoAttachedTransaction then checks that no transaction is
         * attached to the thread during the artifact write.
         */
        private @Nullable String writeInfraScanResultIfInfraExists(DamInfraScanResult scanResult) throws Exception {
            try (Transaction ignoredRead = transactionService.beginRead()) {
                if (infrasDAO.getOrNullUnsafe(infraName) == null) {
                    return null;
                }
            }
            TransactionContext.assertNoAttachedTransaction();
            return miraOperationArtifactsService.writeInfraScanResult(operation, scanResult);
        }

        /**
         * Built afresh on each call from the operation. The latest published snapshot is then
         * added under the same report key that buildScanPayload may already have filled from
         * operation.report.
         */
        @Override
        public FuturePayload getPayload() {
            FuturePayload payload = buildScanPayload(operation);
            if (lastPublishedReport != null) {
                payload.withExtra("report", lastPublishedReport);
            }
            return payload;
        }

        /**
         * Sets the abort flag on providerScanResult first, so the throwIfAborted checkpoints in
         * compute observe it, then runs the inherited abort.
         */
        @Override
        public void abort() {
            providerScanResult.requestAbort();
            super.abort();
        }

        /**
         * Returns the providerScanResult log, which the constructor bound to the infra's log file.
         */
        @Override
        public SmartLogTail getLog() {
            return providerScanResult.getLog();
        }

        /**
         * Stamps the identifying fields; used on fresh results and on every published snapshot.
         */
        private void initializeScanResult(@NonNull DamInfraScanResult scanResult) {
            scanResult.operationId = operation.operationId;
            scanResult.infraName = infraName;
        }

        /**
         * Publishes the value returned by JSON.deepCopy, not the object compute keeps changing. It
         * restamps the identifiers, keeps the snapshot for getPayload and pushes it to the
         * registry.
         */
        private void publishScanReport(@NonNull DamInfraScanResult scanResult) {
            DamInfraScanResult reportSnapshot = JSON.deepCopy(scanResult);
            initializeScanResult(reportSnapshot);
            lastPublishedReport = reportSnapshot;
            miraOperationsRegistry.updateInfraScanOperationReport(operation, reportSnapshot);
        }

        /**
         * Reports the first unique candidate and then every DISCOVERY_PROGRESS_LOG_INTERVAL-th
         * one. Example: counts 1, 25 and 50 are reported; counts 2 to 24 are not.
         */
        private void logDiscoveredCandidates(int foundCandidatesCount) {
            if (foundCandidatesCount == 1 || foundCandidatesCount % DISCOVERY_PROGRESS_LOG_INTERVAL == 0) {
                providerScanResult.reportProgress(String.format(
                        "Discovered %d unique candidate agent(s)",
                        foundCandidatesCount));
            }
        }

        /**
         * Reports the first record, every 25th and the last. Example: with 60 records, lines
         * appear at 1, 25, 50 and 60, each with the running created, updated and ignored counts.
         */
        private void logReconciliationProgress(int reconciledCandidatesCount,
                                               int totalCandidateRecords,
                                               @NonNull DamInfraScanResult scanResult) {
            if (reconciledCandidatesCount == 1
                    || reconciledCandidatesCount == totalCandidateRecords
                    || reconciledCandidatesCount % RECONCILIATION_PROGRESS_LOG_INTERVAL == 0) {
                providerScanResult.reportProgress(String.format(
                        "Reconciled %d/%d candidate record(s), created=%d, updated=%d, ignored=%d",
                        reconciledCandidatesCount,
                        totalCandidateRecords,
                        scanResult.createdAgentIds.size(),
                        scanResult.updatedAgentIds.size(),
                        scanResult.ignoredAgentIds.size()));
            }
        }

        /**
         * Uses the same thinning as reconciliation, plus an early return when there are no
         * persisted agents. Example: 30 agents give lines at 1, 25 and 30.
         */
        private void logMissingAgentProgress(int checkedKnownAgentsCount,
                                             int knownAgentsCount,
                                             @NonNull DamInfraScanResult scanResult) {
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
                        scanResult.missingAgentIds.size()));
            }
        }

        /**
         * Closes out the operation after the future ends. Nothing changes if compute already moved
         * it out of RUNNING or QUEUED. Otherwise it is aborted when the aborted flag is set, or
         * failed with the stored exception or error message, or with a generic message when
         * neither exists. Because completeOperation is in the finally block, it also runs after
         * the early return.
         */
        @Override
        public void postRunCleanup() {
            try {
                if (operation.status != DamOperationStatus.RUNNING && operation.status != DamOperationStatus.QUEUED) {
                    return;
                }
                if (aborted) {
                    miraOperationsRegistry.abortOperation(operation, "Platform scan aborted");
                } else {
                    // storedException takes precedence over storedError when both are set.
                    Throwable failure = storedException != null ? storedException : storedError;
                    String errorMessage = failure == null
                            ? "Platform scan future completed without setting a terminal operation status"
                            : "Platform scan failed: " + StringUtils.defaultIfBlank(
                                    failure.getMessage(),
                                    failure.getClass().getSimpleName());
                    miraOperationsRegistry.failOperation(operation, errorMessage);
                }
            } finally {
                miraOperationsRegistry.completeOperation(operation);
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.scan");
    /**
     * Discovery progress is reported for the first unique candidate and every 25th after it.
     */
    private static final int DISCOVERY_PROGRESS_LOG_INTERVAL = 25;
    /**
     * Shared by the reconciliation and missing-agent progress lines.
     */
    private static final int RECONCILIATION_PROGRESS_LOG_INTERVAL = 25;

    /**
     * Copies every non-static {@link ScanManaged} field, including inherited ones, from the scanned object
     * into the existing one. Returns whether any value changed.
     */
    @VisibleForTesting
    public static boolean mergeScanManagedFieldsIntoExisting(@NonNull Object existing,
                                                             @NonNull Object scanned,
                                                             @NonNull String objectDescription) {
        boolean updated = false;
        // Walks from the runtime class of existing up to, but not including, Object, so fields
        // declared on superclasses are covered. scanned must be an instance of each declaring
        // class; otherwise Field.get throws IllegalArgumentException, which propagates.
        for (Class<?> current = existing.getClass(); current != null && current != Object.class; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.getAnnotation(ScanManaged.class) == null) {
                    continue;
                }
                try {
                    // setAccessible lets private fields be read and written; an
                    // IllegalAccessException is wrapped with the field name and the object
                    // description.
                    field.setAccessible(true);
                    Object scannedValue = field.get(scanned);
                    // Values are compared with Objects.equals, so two nulls count as equal, while
                    // a null scanned value replaces a non-null existing one. Example: a field
                    // holding x on existing and null on scanned is set to null, and the method
                    // returns true.
                    if (!Objects.equals(field.get(existing), scannedValue)) {
                        field.set(existing, scannedValue);
                        updated = true;
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Failed to merge scan-managed field "
                            + field.getName() + " for " + objectDescription, e);
                }
            }
        }
        return updated;
    }

    /**
     * Builds the response for a caller joining a running scan. It throws IllegalStateException
     * when the history item is missing, holds a stored error or has no last response. It works on
     * the JSON.deepCopy of the last response before adding payload extras, and marks the payload
     * with attachedToExistingOperation.
     */
    private FutureResponse<DamInfraScanResult> getAttachedResponse(@NonNull DamInfraScanOperation operation) throws Exception {
        FutureHistoryService.FutureHistoryItem item = futureHistoryService.getExactMatchOrNull(operation.futureHistoryKey);
        if (item == null) {
            throw new IllegalStateException("Running Agent Management platform scan has no registered future history item for " + operation.infraName);
        }
        if (item.storedError != null) {
            throw new IllegalStateException("Running Agent Management platform scan has a failed future history item for "
                    + operation.infraName + ": " + item.storedError.detailedMessage);
        }
        if (item.lastResponse == null) {
            throw new IllegalStateException("Running Agent Management platform scan has no last future response for " + operation.infraName);
        }
        FutureResponse<DamInfraScanResult> response = (FutureResponse<DamInfraScanResult>) JSON.deepCopy(item.lastResponse);
        // May swap in the latest history response when this one is still alive and has no result.
        response = enrichRunningResponse(response, operation);
        FuturePayload payload = ensureScanPayload(response, operation);
        payload.withExtra("attachedToExistingOperation", true);
        return response;
    }

    /**
     * Only a response that is still alive and has no result is replaced, by a JSON.deepCopy of the
     * history item's last response when the item exists without an error; finished responses keep
     * their result. The scan payload is ensured in every case.
     */
    private FutureResponse<DamInfraScanResult> enrichRunningResponse(@NonNull FutureResponse<DamInfraScanResult> response,
                                                                     @NonNull DamInfraScanOperation operation) {
        FutureResponse<DamInfraScanResult> effectiveResponse = response;
        if (!response.hasResult && response.alive) {
            FutureHistoryService.FutureHistoryItem item = futureHistoryService.getExactMatchOrNull(operation.futureHistoryKey);
            if (item != null && item.storedError == null && item.lastResponse != null) {
                effectiveResponse = (FutureResponse<DamInfraScanResult>) JSON.deepCopy(item.lastResponse);
            }
        }
        ensureScanPayload(effectiveResponse, operation);
        return effectiveResponse;
    }

    /**
     * A response without a payload gets the full scan payload, and its display name becomes the
     * job display name. An existing payload only gains infraName, operationId and, when present,
     * the operation's report.
     */
    private FuturePayload ensureScanPayload(@NonNull FutureResponse<DamInfraScanResult> response,
                                            @NonNull DamInfraScanOperation operation) {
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
     * Payload type mira_infra_scan, with a display name that falls back to the infra name.
     * Example: a blank infraDisplayName with infraName sales gives "Scan Agent Management platform
     * sales".
     */
    private FuturePayload buildScanPayload(@NonNull DamInfraScanOperation operation) {
        FuturePayload payload = FuturePayload.newSimple(
                "mira_infra_scan",
                "Scan Agent Management platform " + StringUtils.defaultIfBlank(operation.infraDisplayName, operation.infraName))
                .withExtra("infraName", operation.infraName)
                .withExtra("operationId", operation.operationId);
        if (operation.report != null) {
            payload.withExtra("report", operation.report);
        }
        return payload;
    }
}
