package com.daltetra.dip.mira;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.DSSStartedEvent;
import com.daltetra.dip.mira.alerting.LatestAlertEvaluation;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.PlatformActivationState;
import com.daltetra.dip.mira.operations.DamAgentFetchResult;
import com.daltetra.dip.mira.operations.DamAgentReviewsOperation;
import com.daltetra.dip.mira.operations.DamAgentReviewsResult;
import com.daltetra.dip.mira.operations.DamAlertEvaluationOperation;
import com.daltetra.dip.mira.operations.DamCanaryRunOperation;
import com.daltetra.dip.mira.operations.DamCanaryRunReportSummary;
import com.daltetra.dip.mira.operations.DamCanaryRunResult;
import com.daltetra.dip.mira.operations.DamDatasetBuildOperation;
import com.daltetra.dip.mira.operations.DamInfraScanOperation;
import com.daltetra.dip.mira.operations.DamInfraScanReportSummary;
import com.daltetra.dip.mira.operations.DamInfraScanResult;
import com.daltetra.dip.mira.operations.DamLogFetchOperation;
import com.daltetra.dip.mira.operations.DamOperation;
import com.daltetra.dip.mira.operations.DamOperationResult;
import com.daltetra.dip.mira.operations.DamOperationStatus;
import com.daltetra.dip.mira.operations.DamOperationTriggerType;
import com.daltetra.dip.mira.operations.DamOperationalMetricsFetchOperation;
import com.daltetra.dip.mira.operations.DamOperationalMetricsFetchResult;
import com.daltetra.dip.mira.operations.DamOperationsListResponse;
import com.daltetra.dip.mira.operations.DamPlatformActivationOperation;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DKUExecutors;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.SetMultimap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

@Service
public class MiraOperationsRegistry implements ApplicationListener<DSSStartedEvent>, DisposableBean {
    private static final int OPERATIONS_PAGE_KEY_VERSION = 2;
    private static final int DEFAULT_OPERATIONS_PAGE_SIZE = 25;
    private static final int MAX_OPERATIONS_PAGE_SIZE = 100;
    private static final int MAX_OPERATIONS_PAGE_KEY_LENGTH = 4 * 1024;
    private record OperationsPageBoundary(String operationType, long snapshotTimestamp, boolean hasBoundary,
            boolean current, long sortTimestamp, String operationKey) {}
    private record InfraOperationCandidate(boolean current, long sortTimestamp, String operationKey,
            @Nullable DamOperation operation, @Nullable File reportFile) {}

    @Autowired private MiraOperationArtifactsService miraOperationArtifactsService;
    @Autowired private MiraSettingsDAO settingsDAO;
    @Autowired private TransactionService transactionService;

    @PartOfPublicAPI
    public static class OperationStatus {
        public String id;
        public String type;
        public String infraId;
        public String agentId;
        public String status;
        public String trigger;
        public String initiator;
        public long queuedTimestamp;
        public long startTimestamp;
        public long endTimestamp;
        public Double progress;
        public String errorMessage;
    }

    @PartOfPublicAPI
    public static abstract class OperationResultDetails {
        public String operationId;
        public String infraName;
        public String operationStatus;
        public String createdBy;
        public String triggerType;
        public String errorMessage;
        public long queuedTimestamp;
        public long startTimestamp;
        public long endTimestamp;
        public List<String> warnings = new ArrayList<>();
    }

    @PartOfPublicAPI
    public static class InfraScanOperationResult extends OperationResultDetails {
        public List<String> foundAgentIds = new ArrayList<>();
        public List<String> createdAgentIds = new ArrayList<>();
        public List<String> updatedAgentIds = new ArrayList<>();
        public List<String> ignoredAgentIds = new ArrayList<>();
        public List<String> missingAgentIds = new ArrayList<>();
        public List<String> updatedManagedOrDiscoveredAgentIds = new ArrayList<>();
        public List<String> newlyDiscoveredAgentIds = new ArrayList<>();
        public List<String> stillIgnoredFoundAgentIds = new ArrayList<>();
        public List<String> notFoundManagedOrDiscoveredAgentIds = new ArrayList<>();
        public List<String> ignoredNotFoundAgentIds = new ArrayList<>();
        public List<String> archivedFoundAgentIds = new ArrayList<>();
    }

    @PartOfPublicAPI
    public static class UptimeTestAgentResult {
        public String agentId;
        public String agentName;
        public String responseStatus;
        public long responseTimeMs;
        public String errorDetails;
    }

    @PartOfPublicAPI
    public static class UptimeTestOperationResult extends OperationResultDetails {
        public int maxParallelQueries;
        public List<String> selectedAgentIds = new ArrayList<>();
        public List<String> runningAgentIds = new ArrayList<>();
        public List<String> successfulAgentIds = new ArrayList<>();
        public List<String> failedAgentIds = new ArrayList<>();
        public List<UptimeTestAgentResult> agentResults = new ArrayList<>();
    }

    @PartOfPublicAPI
    public static abstract class AgentFetchOperationResult extends OperationResultDetails {
        public String agentId;
        public String targetDatasetId;
        public List<String> informationMessages = new ArrayList<>();
        public List<String> writtenPartitionIds = new ArrayList<>();
        public Long datasetRowsWrittenCount;
    }

    @PartOfPublicAPI
    public static class AgentReviewsOperationResult extends OperationResultDetails {
        public String agentId;
        public List<DamAgentReviewsResult.ReviewResult> reviews = new ArrayList<>();
    }

    @PartOfPublicAPI
    public static class LogFetchOperationResult extends AgentFetchOperationResult {
        public Long datasetRowsRejectedCount;
        public Boolean lightLogsIndexingAvailable;
        public Long lightLogsUpsertedCount;
        public Long lightLogsNotIndexedCount;
        public Boolean lightLogsIndexCommitted;
    }

    @PartOfPublicAPI
    public static class OperationalMetricsFetchOperationResult extends AgentFetchOperationResult {
        public Long metricsRowsWrittenCount;
    }

    @PartOfPublicAPI
    public static class OperationResult {
        public String operationId;
        public OperationResultDetails result;
    }

    private final Map<String, DamOperation> operationsById = new HashMap<>();
    private final SetMultimap<String, String> operationIdsByInfra = LinkedHashMultimap.create();
    private final SetMultimap<String, String> operationIdsByAgent = LinkedHashMultimap.create();
    private final Map<String, String> runningInfraScanOperationIdsByInfra = new HashMap<>();
    private final Map<String, String> runningCanaryRunOperationIdsByInfra = new HashMap<>();
    private final ScheduledExecutorService storageCleanup = DKUExecutors
            .newNamedSingleDaemonThreadExecutor("Mira-operation-storage");

    @Override
    public void onApplicationEvent(DSSStartedEvent event) {
        try (Stream<File> directories = miraOperationArtifactsService
                .streamOperationDirectories(null, null, null)) {
            directories
                    .filter(directory -> Set
                            .of("platform-activation", "dataset-build", "alert-evaluation")
                            .contains(directory.getName()))
                    .forEach(directory -> {
                        try (Stream<File> files = miraOperationArtifactsService
                                .streamDirectory(directory)) {
                            files
                                    .filter(file -> file.isFile()
                                            && file.getName().endsWith(".json"))
                                    .forEach(file -> {
                                        DamOperation operation = buildPersistedOperationOrNull(file);
                                        if (operation == null || !isCurrent(operation)) {
                                            return;
                                        }
                                        synchronized (this) {
                                            if (operationsById.containsKey(operation.operationId)) return;
                                        }
                                        operation.status = DamOperationStatus.ABORTED;
                                        operation.errorMessage = INTERRUPTED_PERSISTED_OPERATION_ERROR_MESSAGE;
                                        operation.endTimestamp = System.currentTimeMillis();
                                        try {
                                            miraOperationArtifactsService
                                                    .writeOperation(file, operation);
                                        } catch (IOException e) {
                                            logger.warnV(e,
                                                    "Could not recover interrupted operation %s", file);
                                        }
                                    });
                        }
                    });
        } catch (RuntimeException e) {
            logger.error("Could not recover persisted Agent Management operations", e);
        }
        storageCleanup.scheduleWithFixedDelay(() -> {
            try {
                List<DamOperation> retry;
                synchronized (this) {
                    retry = operationsById.values().stream().filter(operation -> operation.finalizationComplete).toList();
                }
                retry.forEach(this::completeOperation);
                int maxCount;
                try (Transaction tx = transactionService.beginRead()) {
                    maxCount = settingsDAO.getUnsafe().operationsHistoryMaxCount;
                }
                purgeOperations(Math.max(1, maxCount));
            }
            catch (Throwable e) {
                logger.error("Could not clean up Agent Management operation storage", e);
            }
        }, 0, 1, TimeUnit.HOURS);
    }

    @Override
    public void destroy() {
        storageCleanup.shutdownNow();
    }

    public void completeOperation(@NonNull DamOperation operation) {
        TransactionContext.assertNoAttachedTransaction();
        synchronized (this) {
            if (operationsById.get(operation.operationId) != operation) return;
            operation.finalizationComplete = true;
            if (isCurrent(operation)) {
                operation.status = DamOperationStatus.FAILED;
                operation.errorMessage = "Operation ended without publishing a terminal status";
                operation.endTimestamp = System.currentTimeMillis();
            }
        }
        try {
            if (operation instanceof DamAlertEvaluationOperation evaluation) {
                miraOperationArtifactsService.writeAlertEvaluationOperation(evaluation);
            } else if (operation instanceof DamPlatformActivationOperation activation) {
                miraOperationArtifactsService.writePlatformActivationOperation(activation);
            } else if (operation instanceof DamDatasetBuildOperation build) {
                miraOperationArtifactsService.writeDatasetBuildOperation(build);
            } else if (StringUtils.isBlank(operation.reportPath())) {
                if (operation instanceof DamInfraScanOperation scan) {
                    scan.reportPath = miraOperationArtifactsService.writeInfraScanResult(scan,
                            scan.report == null ? new DamInfraScanResult() : scan.report);
                } else if (operation instanceof DamCanaryRunOperation canary) {
                    canary.reportPath = miraOperationArtifactsService.writeCanaryRunResult(canary,
                            canary.report == null ? new DamCanaryRunResult() : canary.report);
                } else if (operation instanceof DamLogFetchOperation fetch) {
                    fetch.reportPath = miraOperationArtifactsService.writeLogFetchResult(fetch,
                            fetch.report == null ? new DamDatasetFetchResult() : fetch.report);
                } else if (operation instanceof DamOperationalMetricsFetchOperation metricsFetch) {
                    metricsFetch.reportPath = miraOperationArtifactsService.writeOperationalMetricsFetchResult(metricsFetch,
                            metricsFetch.report == null ? new DamOperationalMetricsFetchResult() : metricsFetch.report);
                } else if (operation instanceof DamAgentReviewsOperation reviews) {
                    DamAgentReviewsResult report = reviews.report == null ? new DamAgentReviewsResult() : reviews.report;
                    report.operationStatus = reviews.status;
                    report.errorMessage = reviews.errorMessage;
                    report.endTimestamp = reviews.endTimestamp;
                    reviews.reportPath = miraOperationArtifactsService.writeAgentReviewsResult(reviews, report);
                }
            }
        } catch (IOException | RuntimeException e) {
            logger.errorV(e, "Could not persist completed operation %s; keeping it until storage cleanup retries",
                    operation.operationId);
            return;
        }
        synchronized (this) {
            if (!operationsById.remove(operation.operationId, operation)) return;
            operationIdsByInfra.remove(operation.infraName, operation.operationId);
            for (String agentId : operation.indexedAgentIds()) {
                operationIdsByAgent.remove(buildAgentKey(operation.infraName, agentId), operation.operationId);
            }
            runningInfraScanOperationIdsByInfra.remove(operation.infraName, operation.operationId);
            runningCanaryRunOperationIdsByInfra.remove(operation.infraName, operation.operationId);
        }
    }

    public long purgeOperations(int maxCount) {
        TransactionContext.assertNoAttachedTransaction();
        Preconditions.checkArgument(maxCount > 0, "Operations history limit must be positive");
        AtomicLong deleted = new AtomicLong();
        var order = Comparator
                .comparingLong(MiraOperationArtifactsService.ReportFileReference::sortTimestamp)
                .thenComparing(MiraOperationArtifactsService.ReportFileReference::operationKey);
        try (Stream<File> directories = miraOperationArtifactsService
                .streamOperationDirectories(null, null, null)) {
            directories.takeWhile(directory -> !Thread.currentThread().isInterrupted()).forEach(directory -> {
                PriorityQueue<MiraOperationArtifactsService.ReportFileReference> retained = new PriorityQueue<>(order);
                try (Stream<File> files = miraOperationArtifactsService.streamDirectory(directory)) {
                    files.takeWhile(file -> !Thread.currentThread().isInterrupted())
                            .filter(file -> file.isFile() && file.getName().endsWith(".json"))
                            .forEach(file -> {
                        DamOperation persisted = buildPersistedOperationOrNull(file);
                        if (persisted == null || isCurrent(persisted)) return;
                        synchronized (this) {
                            if (operationsById.containsKey(persisted.operationId)) return;
                        }
                        retained.add(new MiraOperationArtifactsService.ReportFileReference(file,
                                persisted.endTimestamp, persisted.operationId));
                        if (retained.size() > maxCount) retained.poll();
                    });
                }
                if (retained.size() < maxCount) return;
                var boundary = retained.peek();
                try (Stream<File> files = miraOperationArtifactsService.streamDirectory(directory)) {
                    var candidates = files.filter(file -> file.isFile() && file.getName().endsWith(".json")).iterator();
                    while (candidates.hasNext()) {
                        if (Thread.currentThread().isInterrupted()) return;
                        var file = candidates.next();
                        DamOperation operation = buildPersistedOperationOrNull(file);
                        if (operation == null || isCurrent(operation)) continue;
                        var reference = new MiraOperationArtifactsService.ReportFileReference(
                                file, operation.endTimestamp, operation.operationId);
                        if (order.compare(reference, boundary) >= 0) continue;
                        synchronized (this) {
                            if (operationsById.containsKey(operation.operationId)) continue;
                        }
                        try {
                            if (operation instanceof DamAlertEvaluationOperation) {
                                miraOperationArtifactsService.deleteAlertEvaluationOperation(operation.operationId);
                            } else {
                                Files.deleteIfExists(file.toPath());
                            }
                            deleted.incrementAndGet();
                        }
                        catch (IOException e) { logger.warnV(e, "Could not delete operation %s", file); }
                    }
                }
            });
        }
        logger.infoV("Removed %d Agent Management operations exceeding the history limit of %d per directory",
                deleted.get(), maxCount);
        return deleted.get();
    }

    public synchronized DamAlertEvaluationOperation createQueuedAlertEvaluationOperation(
            @Nullable AuthCtx requester, List<AgentRef> selection, DamAlertEvaluationOperation operation) {
        operation.operationId = UUID.randomUUID().toString();
        operation.createdBy = requester == null ? "mira-alert-evaluator" : getOperationCreator(requester);
        operation.triggerType = requester == null
                ? DamOperationTriggerType.AUTOMATIC
                : DamOperationTriggerType.MANUAL;
        operation.status = DamOperationStatus.QUEUED;
        operation.queuedTimestamp = System.currentTimeMillis();
        operation.selectedAgentCount = selection.size();
        operation.selectionComplete = requester != null;
        try {
            miraOperationArtifactsService.writeAlertEvaluationOperation(operation);
        } catch (IOException e) {
            throw new UncheckedIOException(
                    "Could not persist queued alert evaluation operation " + operation.operationId, e);
        }
        operationsById.put(operation.operationId, operation);
        return operation;
    }

    public List<DamAlertEvaluationOperation> listAlertEvaluationOperations(int limit, int offset) {
        Preconditions.checkArgument(limit > 0 && limit <= MAX_OPERATIONS_PAGE_SIZE, "Invalid operations page size");
        Preconditions.checkArgument(offset >= 0, "Invalid operations page offset");
        String key = null;
        int skipped = 0;
        List<DamAlertEvaluationOperation> result = new ArrayList<>();
        DamOperationsListResponse page;
        do {
            page = listPage(null, null, "alert-evaluation",
                    Math.min(MAX_OPERATIONS_PAGE_SIZE, offset - skipped > 0 ? offset - skipped : limit), key);
            for (var operation : page.operations) {
                if (skipped++ < offset) continue;
                result.add((DamAlertEvaluationOperation) operation);
            }
            key = page.nextBeforeOperationKey;
        } while (page.hasMore && result.size() < limit);
        return result;
    }

    public DamAlertEvaluationOperation getAlertEvaluationOperation(@NonNull String operationId) throws NotFoundException {
        synchronized (this) {
            if (operationsById.get(operationId) instanceof DamAlertEvaluationOperation operation) {
                return operation.snapshotWithoutReport();
            }
        }
        try (Stream<File> files = miraOperationArtifactsService.streamOperationFiles(null, null, "alert-evaluation")) {
            DamOperation operation = files.filter(file -> file.getName().equals(operationId + ".json"))
                    .map(this::buildPersistedOperationOrNull).filter(Objects::nonNull).findFirst().orElse(null);
            if (operation instanceof DamAlertEvaluationOperation evaluation) return evaluation;
        }
        throw new NotFoundException("Unknown alert evaluation operation: " + operationId);
    }

    public synchronized void finishAlertEvaluationOperation(@NonNull DamAlertEvaluationOperation operation) {
        boolean hasErrors;
        synchronized (operation.blockedRecomputations) {
            hasErrors = operation.failureCount > 0 || operation.blockedRecomputations.stream()
                    .anyMatch(issue -> issue.reason != LatestAlertEvaluation.UnknownReason.NO_DATA);
        }
        var status = hasErrors
                ? DamOperationStatus.FAILED
                : operation.blockedRecomputations.isEmpty()
                ? DamOperationStatus.FINISHED : DamOperationStatus.FINISHED_WITH_WARNINGS;
        updateTerminalState(operation, status,
                hasErrors ? "Some alert evaluations failed. See the operation details and logs." : null);
    }

    public synchronized DamInfraScanOperation createQueuedInfraScanOperation(@NonNull AuthCtx owner,
            @NonNull String infraName, @NonNull DamOperationTriggerType triggerType) {
        DamInfraScanOperation operation = new DamInfraScanOperation();
        Preconditions.checkState(!runningInfraScanOperationIdsByInfra.containsKey(infraName),
                "An Agent Management infra scan is already running for infra %s", infraName);
        initializeQueuedOperation(operation, owner, infraName, triggerType);
        operation.report = new DamInfraScanResult();
        operation.report.operationId = operation.operationId;
        operation.report.infraName = operation.infraName;
        operation.reportSummary = buildSummary(operation.report);
        runningInfraScanOperationIdsByInfra.put(infraName, operation.operationId);
        registerOperation(operation);
        return operation;
    }

    public synchronized DamCanaryRunOperation createQueuedCanaryRunOperation(@NonNull AuthCtx owner,
            @NonNull String infraName, @NonNull DamOperationTriggerType triggerType) {
        DamCanaryRunOperation operation = new DamCanaryRunOperation();
        Preconditions.checkState(!runningCanaryRunOperationIdsByInfra.containsKey(infraName),
                "An Agent Management uptime test run is already running for infra %s", infraName);
        initializeQueuedOperation(operation, owner, infraName, triggerType);
        operation.report = new DamCanaryRunResult();
        operation.report.operationId = operation.operationId;
        operation.report.infraName = operation.infraName;
        operation.reportSummary = buildSummary(operation.report);
        runningCanaryRunOperationIdsByInfra.put(infraName, operation.operationId);
        registerOperation(operation);
        return operation;
    }

    public synchronized DamDatasetBuildOperation createQueuedDatasetBuildOperation(
            @NonNull AuthCtx owner, @NonNull String infraName,
            @NonNull DamOperationTriggerType triggerType) throws IOException {
        Preconditions.checkState(getCurrentDatasetBuildOperation(infraName) == null,
                "An Agent Management dataset build is already running for infra %s", infraName);
        DamDatasetBuildOperation operation = new DamDatasetBuildOperation();
        initializeQueuedOperation(operation, owner, infraName, triggerType);
        miraOperationArtifactsService.writeDatasetBuildOperation(operation);
        registerOperation(operation);
        return operation;
    }

    public synchronized DamDatasetBuildOperation getCurrentDatasetBuildOperation(
            @NonNull String infraName) {
        for (String operationId : operationIdsByInfra.get(infraName)) {
            DamOperation operation = operationsById.get(operationId);
            if (operation instanceof DamDatasetBuildOperation build && isCurrent(build)) {
                return build;
            }
        }
        return null;
    }

    public synchronized void addDatasetBuildJob(@NonNull DamDatasetBuildOperation operation,
            @NonNull String projectKey, @NonNull String jobId) throws IOException {
        operation.jobIdsByProject.put(projectKey, jobId);
        miraOperationArtifactsService.writeDatasetBuildOperation(operation);
    }

    public synchronized DamLogFetchOperation createQueuedLogFetchOperation(@NonNull AuthCtx owner,
            @NonNull String infraName, @NonNull String agentId, @NonNull DamOperationTriggerType triggerType,
            @Nullable String scheduledFetchBatchId) {
        DamLogFetchOperation operation = new DamLogFetchOperation();
        initializeQueuedOperation(operation, owner, infraName, triggerType);
        operation.agentId = agentId;
        operation.scheduledFetchBatchId = scheduledFetchBatchId;
        registerOperation(operation);
        return operation;
    }

    public synchronized DamAgentReviewsOperation createRunningAgentReviewsOperation(
            @NonNull AuthCtx owner, @NonNull String infraName, @NonNull String agentId,
            @NonNull DamOperationTriggerType triggerType) {
        DamAgentReviewsOperation operation = new DamAgentReviewsOperation();
        initializeRunningOperation(operation, owner, infraName, triggerType);
        operation.agentId = agentId;
        registerOperation(operation);
        return operation;
    }

    public synchronized DamOperationalMetricsFetchOperation createQueuedOperationalMetricsFetchOperation(@NonNull AuthCtx owner,
            @NonNull String infraName, @NonNull String agentId, @NonNull DamOperationTriggerType triggerType,
            @Nullable String scheduledFetchBatchId) {
        DamOperationalMetricsFetchOperation operation = new DamOperationalMetricsFetchOperation();
        initializeQueuedOperation(operation, owner, infraName, triggerType);
        operation.agentId = agentId;
        operation.scheduledFetchBatchId = scheduledFetchBatchId;
        registerOperation(operation);
        return operation;
    }

    public DamPlatformActivationOperation createRunningPlatformActivationOperation(
            @NonNull AuthCtx owner, @NonNull String infraName, String infraDisplayName,
            @NonNull List<KnownAgent> agents, @NonNull PlatformActivationState targetActivationState,
            String actionLabel) throws IOException {
        List<String> agentIds = agents.stream().map(agent -> agent.id).toList();
        DamPlatformActivationOperation operation;
        synchronized (this) {
            for (KnownAgent agent : agents) {
                for (String operationId : operationIdsByAgent.get(buildAgentKey(infraName, agent.id))) {
                    DamOperation existingOperation = operationsById.get(operationId);
                    if (existingOperation instanceof DamPlatformActivationOperation && isCurrent(existingOperation)) {
                        throw new IllegalStateException(
                                "A platform activation operation is already running for Agent Management agent "
                                        + KnownAgent.describeAgent(agent));
                    }
                }
            }
            operation = new DamPlatformActivationOperation();
            initializeRunningOperation(operation, owner, infraName, DamOperationTriggerType.MANUAL);
            operation.infraDisplayName = infraDisplayName;
            operation.agentIds.addAll(agentIds);
            operation.targetActivationState = targetActivationState;
            operation.actionLabel = actionLabel;
            miraOperationArtifactsService.writePlatformActivationOperation(operation);
            registerOperation(operation);
        }
        return operation;
    }

    public synchronized DamInfraScanOperation getCurrentInfraScanOperation(@NonNull String infraName) {
        String operationId = runningInfraScanOperationIdsByInfra.get(infraName);
        if (operationId == null) return null;
        DamOperation operation = operationsById.get(operationId);
        return operation instanceof DamInfraScanOperation infraScanOperation ? infraScanOperation : null;
    }

    public synchronized DamCanaryRunOperation getCurrentCanaryRunOperation(@NonNull String infraName) {
        String operationId = runningCanaryRunOperationIdsByInfra.get(infraName);
        if (operationId == null) return null;
        DamOperation operation = operationsById.get(operationId);
        return operation instanceof DamCanaryRunOperation canaryRunOperation ? canaryRunOperation : null;
    }

    public synchronized DamCanaryRunOperation getCurrentCanaryRunOperationSnapshot(@NonNull String infraName, boolean includeReport) {
        DamCanaryRunOperation operation = getCurrentCanaryRunOperation(infraName);
        return operation == null ? null : (DamCanaryRunOperation) snapshotOperation(operation, includeReport);
    }

    public synchronized DamLogFetchOperation getCurrentLogFetchOperation(@NonNull String infraName, @NonNull String agentId) {
        return getCurrentAgentFetchOperation(infraName, agentId, DamLogFetchOperation.class);
    }

    public @Nullable DamLogFetchOperation getLatestLogFetchOperationSnapshot(
            @NonNull String infraName, @NonNull String agentId) {
        File reportFile = miraOperationArtifactsService.findLatestLogFetchReportFile(infraName, agentId);
        DamOperation persisted = reportFile == null ? null : buildPersistedOperationOrNull(reportFile);
        DamLogFetchOperation latestPersisted = persisted instanceof DamLogFetchOperation logFetchOperation
                ? (DamLogFetchOperation) snapshotOperation(logFetchOperation, false)
                : null;
        synchronized (this) {
            DamLogFetchOperation latestInMemory = null;
            for (String operationId : getOperationIdsForAgent(infraName, agentId)) {
                DamOperation operation = operationsById.get(operationId);
                if (operation instanceof DamLogFetchOperation logFetch && (latestInMemory == null
                        || getOperationSortTimestamp(logFetch) > getOperationSortTimestamp(latestInMemory))) {
                    latestInMemory = logFetch;
                }
            }
            if (latestInMemory == null) return latestPersisted;
            if (latestPersisted == null || getOperationSortTimestamp(latestInMemory)
                    >= getOperationSortTimestamp(latestPersisted)) {
                return (DamLogFetchOperation) snapshotOperation(latestInMemory, false);
            }
            return latestPersisted;
        }
    }

    public synchronized DamOperationalMetricsFetchOperation getCurrentOperationalMetricsFetchOperation(@NonNull String infraName, @NonNull String agentId) {
        return getCurrentAgentFetchOperation(infraName, agentId, DamOperationalMetricsFetchOperation.class);
    }

    public Stream<DamOperation> streamOperations(@NonNull String infraName, @Nullable String agentId, boolean currentOnly) {
        List<DamOperation> active;
        synchronized (this) {
            active = operationIdsByInfra.get(infraName).stream().map(operationsById::get)
                    .filter(operation -> operation != null
                            && (agentId == null || operation.appliesToAgent(agentId))
                            && (!currentOnly || isCurrent(operation)))
                    .map(operation -> snapshotOperation(operation, false)).toList();
        }
        if (currentOnly) return active.stream();
        Set<String> ids = new HashSet<>();
        active.forEach(operation -> ids.add(operation.operationId));
        return Stream.concat(active.stream(), miraOperationArtifactsService
                .streamOperationFiles(infraName, agentId, null)
                .map(this::buildPersistedOperationOrNull)
                .filter(operation -> operation != null
                        && !ids.contains(operation.operationId)
                        && infraName.equals(operation.infraName)
                        && (agentId == null || operation.appliesToAgent(agentId))));
    }

    public List<DamOperation> listForInfra(@NonNull String infraName, boolean currentOnly) {
        if (!currentOnly) return listPage(infraName, null, null, DEFAULT_OPERATIONS_PAGE_SIZE, null).operations;
        synchronized (this) {
            return operationIdsByInfra.get(infraName).stream().map(operationsById::get)
                    .filter(operation -> operation != null && isCurrent(operation))
                    .map(operation -> snapshotOperation(operation, false)).toList();
        }
    }

    public List<DamOperation> listLatestForInfra(@NonNull String infraName) {
        List<DamOperation> operations = new ArrayList<>(listForInfra(infraName, true));
        DamInfraScanOperation scan = getLatestInfraScanOperationSnapshot(infraName);
        if (scan != null && operations.stream().noneMatch(
                operation -> operation.operationId.equals(scan.operationId))) {
            operations.add(scan);
        }
        try (Stream<File> agents = miraOperationArtifactsService.streamDirectory(
                MiraFilesAndDirectories.getInfraAgentsDataDirectory(infraName))) {
            agents.filter(File::isDirectory)
                    .forEach(agent -> operations.addAll(listLatestTerminalAgentFetchOperations(infraName, Set.of(agent.getName()))));
        }
        return operations;
    }

    public DamOperationsListResponse listPageForInfra(@NonNull String infraName, @NonNull String operationType,
            @Nullable Integer requestedLimit, @Nullable String beforeOperationKey) {
        return listPage(infraName, null, operationType, requestedLimit, beforeOperationKey);
    }

    public DamOperationsListResponse listPage(@Nullable String infraName, @Nullable String agentId,
            @Nullable String operationType, @Nullable Integer requestedLimit, @Nullable String beforeOperationKey) {
        if (operationType != null && !"alert-evaluation".equals(operationType)) validatePaginatedOperationType(operationType);
        final int limit = normalizeOperationsLimit(requestedLimit);
        var scope = StringUtils.defaultString(infraName) + "/" + StringUtils.defaultString(agentId) + "/" + StringUtils.defaultString(operationType);
        var boundary = decodeOperationsPageBoundary(beforeOperationKey, scope);
        var candidates = new java.util.PriorityQueue<InfraOperationCandidate>(limit + 2, (left, right) -> compareCandidates(right, left));
        Set<String> registeredIds = new HashSet<>();
        Set<File> registeredReports = new HashSet<>();
        synchronized (this) {
            for (DamOperation operation : operationsById.values()) {
                if ((infraName != null && !infraName.equals(operation.infraName))
                        || (agentId != null && !operation.appliesToAgent(agentId))
                        || (operationType != null && !operationType.equals(operation.operationType()))) {
                    continue;
                }
                registeredIds.add(operation.operationId);
                if (StringUtils.isNotBlank(operation.reportPath())) registeredReports.add(new File(operation.reportPath()));
                long timestamp = getPaginatedOperationSortTimestamp(operation);
                var candidate = new InfraOperationCandidate(isCurrent(operation), timestamp,
                        "memory:" + operation.operationId, snapshotOperation(operation, false), null);
                if (timestamp <= boundary.snapshotTimestamp() && isAfterBoundary(candidate, boundary)) {
                    candidates.add(candidate);
                    if (candidates.size() > limit + 1) candidates.poll();
                }
            }
        }
        try (Stream<File> files = miraOperationArtifactsService.streamOperationFiles(infraName, agentId, operationType)) {
            files.forEach(file -> {
                if (registeredReports.contains(file)) return;
                boolean metadata = Set.of("platform-activation", "dataset-build", "alert-evaluation")
                        .contains(file.getParentFile().getName());
                var persisted = metadata ? buildPersistedOperationOrNull(file) : null;
                if (metadata && (persisted == null || registeredIds.contains(persisted.operationId)
                        || (agentId != null && !persisted.appliesToAgent(agentId)))) return;
                var reference = metadata ? null : miraOperationArtifactsService.toInfraReportFileReference(infraName, file);
                if (!metadata && (reference == null
                        || !miraOperationArtifactsService.isWithinSnapshot(reference, boundary.snapshotTimestamp()))) return;
                long fileTimestamp = metadata ? getPaginatedOperationSortTimestamp(persisted) : reference.sortTimestamp();
                var fileCandidate = new InfraOperationCandidate(false, fileTimestamp,
                        metadata ? "metadata:" + persisted.operationId : reference.operationKey(), persisted, file);
                if (fileTimestamp > boundary.snapshotTimestamp()) {
                    return;
                }
                if (isAfterBoundary(fileCandidate, boundary)) {
                    candidates.add(fileCandidate);
                    if (candidates.size() > limit + 1) candidates.poll();
                }
            });
        }
        var orderedCandidates = new ArrayList<>(candidates);
        orderedCandidates.sort(this::compareCandidates);
        var response = new DamOperationsListResponse();
        response.hasMore = orderedCandidates.size() > limit;
        Set<String> seenIds = new HashSet<>();
        int count = Math.min(limit, orderedCandidates.size());
        for (int index = 0; index < count; index++) {
            var candidate = orderedCandidates.get(index);
            var operation = candidate.operation() != null ? candidate.operation()
                    : buildPersistedOperationOrNull(candidate.reportFile());
            if (operation == null
                    || (candidate.reportFile() != null && registeredIds.contains(operation.operationId))
                    || !seenIds.add(operation.operationId)) {
                continue;
            }
            response.operations.add(snapshotOperation(operation, false));
        }
        if (response.hasMore && count > 0) {
            var boundaryCandidate = orderedCandidates.get(count - 1);
            response.nextBeforeOperationKey = encodeOperationsPageBoundary(new OperationsPageBoundary(
                    scope, boundary.snapshotTimestamp(), true, boundaryCandidate.current(),
                    boundaryCandidate.sortTimestamp(), boundaryCandidate.operationKey()));
        }
        return response;
    }

    public @Nullable DamInfraScanOperation getLatestInfraScanOperationSnapshot(@NonNull String infraName) {
        synchronized (this) {
            DamInfraScanOperation latest = null;
            for (String operationId : operationIdsByInfra.get(infraName)) {
                DamOperation operation = operationsById.get(operationId);
                if (operation instanceof DamInfraScanOperation infraScanOperation && (latest == null
                        || getOperationSortTimestamp(infraScanOperation) > getOperationSortTimestamp(latest))) {
                    latest = infraScanOperation;
                }
            }
            if (latest != null) return latest.snapshotWithoutReport();
        }
        File reportFile = miraOperationArtifactsService.findLatestInfraScanReportFile(infraName);
        DamOperation persisted = reportFile == null ? null : buildPersistedOperationOrNull(reportFile);
        if (persisted instanceof DamInfraScanOperation infraScanOperation) {
            synchronized (this) {
                DamInfraScanOperation latest = null;
                for (String operationId : operationIdsByInfra.get(infraName)) {
                    DamOperation operation = operationsById.get(operationId);
                    if (operation instanceof DamInfraScanOperation inMemoryScan && (latest == null
                            || getOperationSortTimestamp(inMemoryScan) > getOperationSortTimestamp(latest))) {
                        latest = inMemoryScan;
                    }
                }
                if (latest != null) return latest.snapshotWithoutReport();
                if (isCurrent(infraScanOperation)) {
                    infraScanOperation.status = DamOperationStatus.FAILED;
                    infraScanOperation.errorMessage = StringUtils.defaultIfBlank(
                            infraScanOperation.errorMessage, INTERRUPTED_PERSISTED_OPERATION_ERROR_MESSAGE);
                }
                return infraScanOperation.snapshotWithoutReport();
            }
        }
        return null;
    }

    public List<DamOperation> listForAgent(@NonNull String infraName, @NonNull String agentId, boolean currentOnly) {
        if (!currentOnly) return listPage(infraName, agentId, null, DEFAULT_OPERATIONS_PAGE_SIZE, null).operations;
        synchronized (this) {
            return operationIdsByAgent.get(buildAgentKey(infraName, agentId)).stream().map(operationsById::get)
                    .filter(operation -> operation != null && isCurrent(operation))
                    .map(operation -> snapshotOperation(operation, false)).toList();
        }
    }

    public List<DamOperation> listLatestTerminalAgentFetchOperations(@NonNull String infraName, @NonNull Set<String> agentIds) {
        var result = new ArrayList<DamOperation>();
        for (String agentId : agentIds) {
            if (StringUtils.isBlank(agentId)) continue;
            DamLogFetchOperation latestLogFetch = null;
            DamOperationalMetricsFetchOperation latestMetricsFetch = null;
            synchronized (this) {
                for (String operationId : getOperationIdsForAgent(infraName, agentId)) {
                    DamOperation operation = operationsById.get(operationId);
                    if (operation == null || isCurrent(operation)) continue;
                    if (operation instanceof DamLogFetchOperation logFetchOperation) {
                        latestLogFetch = latestOperation(latestLogFetch, logFetchOperation);
                    } else if (operation instanceof DamOperationalMetricsFetchOperation metricsFetchOperation) {
                        latestMetricsFetch = latestOperation(latestMetricsFetch, metricsFetchOperation);
                    }
                }
            }
            DamOperation persistedLogFetch = buildPersistedOperationOrNull(
                    miraOperationArtifactsService.getLatestLogFetchReportFile(infraName, agentId));
            if (persistedLogFetch instanceof DamLogFetchOperation logFetchOperation
                    && agentId.equals(logFetchOperation.agentId) && !isCurrent(logFetchOperation)) {
                latestLogFetch = latestOperation(latestLogFetch, logFetchOperation);
            }
            DamOperation persistedMetricsFetch = buildPersistedOperationOrNull(
                    miraOperationArtifactsService.getLatestOperationalMetricsFetchReportFile(infraName, agentId));
            if (persistedMetricsFetch instanceof DamOperationalMetricsFetchOperation metricsFetchOperation
                    && agentId.equals(metricsFetchOperation.agentId) && !isCurrent(metricsFetchOperation)) {
                latestMetricsFetch = latestOperation(latestMetricsFetch, metricsFetchOperation);
            }
            if (latestLogFetch != null) result.add(snapshotOperation(latestLogFetch, false));
            if (latestMetricsFetch != null) result.add(snapshotOperation(latestMetricsFetch, false));
        }
        return result;
    }

    public DamOperation getMandatoryForAgent(@NonNull String infraName, @NonNull KnownAgent agent, @NonNull String operationId) throws NotFoundException {
        DamOperation operation;
        synchronized (this) {
            operation = operationsById.get(operationId);
            operation = operation != null && infraName.equals(operation.infraName) && operation.appliesToAgent(agent.id)
                    ? (DamOperation) JSON.deepCopy(operation) : null;
            if (operation != null) operation.errorMessageTranslation = operationsById.get(operationId).errorMessageTranslation;
        }
        if (operation == null) {
            operation = loadPersistedAgentOperationOrNull(infraName, agent.id, operationId);
        }
        if (operation == null) throw new NotFoundException("Unknown Agent Management operation " + operationId
                + " for agent " + KnownAgent.describeAgent(agent) + " on infra " + infraName);
        return snapshotOperation(operation, true);
    }

    public DamOperation getMandatory(@NonNull String infraName, @NonNull String operationId) throws NotFoundException {
        DamOperation operation;
        synchronized (this) {
            operation = operationsById.get(operationId);
            operation = operation != null && infraName.equals(operation.infraName)
                    ? (DamOperation) JSON.deepCopy(operation) : null;
            if (operation != null) operation.errorMessageTranslation = operationsById.get(operationId).errorMessageTranslation;
        }
        if (operation == null) {
            operation = loadPersistedInfraOperationOrNull(infraName, operationId);
        }
        if (operation == null) {
            throw new NotFoundException("Unknown Agent Management operation: " + infraName + "/" + operationId);
        }
        return snapshotOperation(operation, true);
    }

    public static OperationStatus toPublicStatus(DamOperation operation) {
        var status = new OperationStatus();
        status.id = operation.operationId;
        status.type = operation.publicOperationType();
        status.infraId = operation.infraName;
        var agentIds = operation.indexedAgentIds();
        status.agentId = agentIds.size() == 1 ? agentIds.get(0) : null;
        status.status = operation.status == null ? null : operation.status.name();
        status.trigger = operation.triggerType == null ? null : operation.triggerType.name();
        status.initiator = operation.createdBy;
        status.queuedTimestamp = operation.queuedTimestamp;
        status.startTimestamp = operation.startTimestamp;
        status.endTimestamp = operation.endTimestamp;
        status.errorMessage = operation.errorMessage;
        return status;
    }

    public OperationResult toPublicResult(DamOperation operation) {
        var result = new OperationResult();
        result.operationId = operation.operationId;
        DamOperationResult source = null;
        if (operation instanceof DamInfraScanOperation scan && scan.report != null) {
            source = scan.report;
            var details = new InfraScanOperationResult();
            details.foundAgentIds = new ArrayList<>(scan.report.foundAgentIds);
            details.createdAgentIds = new ArrayList<>(scan.report.createdAgentIds);
            details.updatedAgentIds = new ArrayList<>(scan.report.updatedAgentIds);
            details.ignoredAgentIds = new ArrayList<>(scan.report.ignoredAgentIds);
            details.missingAgentIds = new ArrayList<>(scan.report.missingAgentIds);
            details.updatedManagedOrDiscoveredAgentIds = new ArrayList<>(scan.report.updatedManagedOrDiscoveredAgentIds);
            details.newlyDiscoveredAgentIds = new ArrayList<>(scan.report.newlyDiscoveredAgentIds);
            details.stillIgnoredFoundAgentIds = new ArrayList<>(scan.report.stillIgnoredFoundAgentIds);
            details.notFoundManagedOrDiscoveredAgentIds = new ArrayList<>(scan.report.notFoundManagedOrDiscoveredAgentIds);
            details.ignoredNotFoundAgentIds = new ArrayList<>(scan.report.ignoredNotFoundAgentIds);
            details.archivedFoundAgentIds = new ArrayList<>(scan.report.archivedFoundAgentIds);
            result.result = details;
        } else if (operation instanceof DamCanaryRunOperation canary && canary.report != null) {
            source = canary.report;
            var details = new UptimeTestOperationResult();
            details.maxParallelQueries = canary.report.maxParallelQueries;
            details.selectedAgentIds = new ArrayList<>(canary.report.selectedAgentIds);
            details.runningAgentIds = new ArrayList<>(canary.report.runningAgentIds);
            details.successfulAgentIds = new ArrayList<>(canary.report.successfulAgentIds);
            details.failedAgentIds = new ArrayList<>(canary.report.failedAgentIds);
            for (var agentResult : canary.report.agentResults) {
                var publicAgentResult = new UptimeTestAgentResult();
                publicAgentResult.agentId = agentResult.agentId;
                publicAgentResult.agentName = agentResult.agentName;
                publicAgentResult.responseStatus = agentResult.responseStatus;
                publicAgentResult.responseTimeMs = agentResult.responseTimeMs;
                publicAgentResult.errorDetails = agentResult.errorDetails;
                details.agentResults.add(publicAgentResult);
            }
            result.result = details;
        } else if (operation instanceof DamLogFetchOperation logFetch && logFetch.report != null) {
            source = logFetch.report;
            var details = new LogFetchOperationResult();
            details.agentId = logFetch.report.agentId;
            details.targetDatasetId = logFetch.report.targetDatasetId;
            details.informationMessages = new ArrayList<>(logFetch.report.informationMessages);
            details.writtenPartitionIds = new ArrayList<>(logFetch.report.writtenPartitionIds);
            details.datasetRowsWrittenCount = logFetch.report.datasetRowsWrittenCount;
            details.datasetRowsRejectedCount = logFetch.report.datasetRowsRejectedCount;
            details.lightLogsIndexingAvailable = logFetch.report.lightLogsIndexingAvailable;
            details.lightLogsUpsertedCount = logFetch.report.lightLogsUpsertedCount;
            details.lightLogsNotIndexedCount = logFetch.report.lightLogsNotIndexedCount;
            details.lightLogsIndexCommitted = logFetch.report.lightLogsIndexCommitted;
            result.result = details;
        } else if (operation instanceof DamOperationalMetricsFetchOperation metricsFetch && metricsFetch.report != null) {
            source = metricsFetch.report;
            var details = new OperationalMetricsFetchOperationResult();
            details.agentId = metricsFetch.report.agentId;
            details.targetDatasetId = metricsFetch.report.targetDatasetId;
            details.informationMessages = new ArrayList<>(metricsFetch.report.informationMessages);
            details.writtenPartitionIds = new ArrayList<>(metricsFetch.report.writtenPartitionIds);
            details.datasetRowsWrittenCount = metricsFetch.report.datasetRowsWrittenCount;
            details.metricsRowsWrittenCount = metricsFetch.report.metricsRowsWrittenCount;
            result.result = details;
        } else if (operation instanceof DamAgentReviewsOperation reviews && reviews.report != null) {
            source = reviews.report;
            var details = new AgentReviewsOperationResult();
            details.agentId = reviews.agentId;
            details.reviews = new ArrayList<>(reviews.report.reviews);
            result.result = details;
        }
        if (source != null) {
            result.result.operationId = source.operationId;
            result.result.infraName = source.infraName;
            result.result.operationStatus = source.operationStatus == null ? null : source.operationStatus.name();
            result.result.createdBy = source.createdBy;
            result.result.triggerType = source.triggerType == null ? null : source.triggerType.name();
            result.result.errorMessage = source.errorMessage;
            result.result.queuedTimestamp = source.queuedTimestamp;
            result.result.startTimestamp = source.startTimestamp;
            result.result.endTimestamp = source.endTimestamp;
            result.result.warnings = source instanceof DamInfraScanResult scanResult
                    ? new ArrayList<>(scanResult.warnings)
                    : source instanceof DamCanaryRunResult canaryResult
                    ? new ArrayList<>(canaryResult.warnings)
                    : source instanceof DamAgentFetchResult fetchResult
                    ? new ArrayList<>(fetchResult.warnings)
                    : source instanceof DamAgentReviewsResult reviewsResult
                    ? new ArrayList<>(reviewsResult.warnings)
                    : new ArrayList<>();
        }
        return result;
    }

    public DamOperation getMandatoryForType(
            @NonNull String infraName, @NonNull String operationType, @NonNull String operationId)
            throws NotFoundException {
        validatePaginatedOperationType(operationType);
        DamOperation operation;
        synchronized (this) {
            operation = operationsById.get(operationId);
            operation = operation != null && infraName.equals(operation.infraName)
                    && operationType.equals(operation.operationType())
                    ? (DamOperation) JSON.deepCopy(operation) : null;
            if (operation != null) operation.errorMessageTranslation = operationsById.get(operationId).errorMessageTranslation;
        }
        if (operation == null) {
            try (Stream<File> files = miraOperationArtifactsService.streamOperationFiles(
                    infraName, null, operationType)) {
                operation = files.map(this::buildPersistedOperationOrNull)
                        .filter(candidate -> candidate != null
                                && operationId.equals(candidate.operationId)
                                && infraName.equals(candidate.infraName)
                                && operationType.equals(candidate.operationType()))
                        .findFirst()
                        .orElse(null);
            }
        }
        if (operation == null) {
            throw new NotFoundException("Unknown Agent Management operation: " + operationId);
        }
        return snapshotOperation(operation, true);
    }

    public synchronized void updateInfraScanOperationReport(@NonNull DamInfraScanOperation operation, @NonNull DamInfraScanResult reportSnapshot) {
        operation.report = reportSnapshot;
        operation.reportSummary = buildSummary(reportSnapshot);
    }

    public synchronized void updateCanaryRunOperationReport(@NonNull DamCanaryRunOperation operation, @NonNull DamCanaryRunResult reportSnapshot) {
        operation.report = reportSnapshot;
        operation.reportSummary = buildSummary(reportSnapshot);
    }

    public synchronized void finishInfraScanOperation(@NonNull DamInfraScanOperation operation, @NonNull DamInfraScanResult result, String reportPath) {
        operation.reportSummary = buildSummary(result);
        operation.report = null;
        operation.reportPath = reportPath;
        operation.status = result.warnings.isEmpty() ? DamOperationStatus.FINISHED : DamOperationStatus.FINISHED_WITH_WARNINGS;
        operation.endTimestamp = System.currentTimeMillis();
        operation.errorMessage = null;
        runningInfraScanOperationIdsByInfra.remove(operation.infraName, operation.operationId);
    }

    public synchronized void finishCanaryRunOperation(@NonNull DamCanaryRunOperation operation, @NonNull DamCanaryRunResult result, String reportPath) {
        operation.reportSummary = buildSummary(result);
        operation.report = null;
        operation.reportPath = reportPath;
        operation.status = DamOperationStatus.FINISHED;
        operation.endTimestamp = System.currentTimeMillis();
        operation.errorMessage = null;
        runningCanaryRunOperationIdsByInfra.remove(operation.infraName, operation.operationId);
    }

    public synchronized void attachInfraScanReportPath(@NonNull DamInfraScanOperation operation, @NonNull String reportPath) {
        operation.reportPath = reportPath;
        if (operation.report != null) operation.reportSummary = buildSummary(operation.report);
    }

    public synchronized void attachCanaryRunReportPath(@NonNull DamCanaryRunOperation operation, @NonNull String reportPath) {
        operation.reportPath = reportPath;
        if (operation.report != null) operation.reportSummary = buildSummary(operation.report);
    }

    public synchronized void finishLogFetchOperation(@NonNull DamLogFetchOperation operation, String reportPath) {
        operation.report = null;
        operation.reportPath = reportPath;
        updateTerminalState(operation, operation.status == DamOperationStatus.FINISHED_WITH_WARNINGS
                ? DamOperationStatus.FINISHED_WITH_WARNINGS : DamOperationStatus.FINISHED, null);
    }

    public synchronized void attachLogFetchReportPath(@NonNull DamLogFetchOperation operation, @NonNull String reportPath) {
        operation.reportPath = reportPath;
    }

    public synchronized void finishOperationalMetricsFetchOperation(@NonNull DamOperationalMetricsFetchOperation operation, String reportPath) {
        operation.report = null;
        operation.reportPath = reportPath;
        updateTerminalState(operation, operation.status == DamOperationStatus.FINISHED_WITH_WARNINGS
                ? DamOperationStatus.FINISHED_WITH_WARNINGS : DamOperationStatus.FINISHED, null);
    }

    public synchronized void finishPlatformActivationOperation(@NonNull DamPlatformActivationOperation operation) {
        updateTerminalState(operation, DamOperationStatus.FINISHED, null);
    }

    public synchronized void attachOperationalMetricsFetchReportPath(@NonNull DamOperationalMetricsFetchOperation operation, @NonNull String reportPath) {
        operation.reportPath = reportPath;
    }

    public synchronized void markOperationRunning(@NonNull DamOperation operation) {
        operation.status = DamOperationStatus.RUNNING;
        if (operation.startTimestamp <= 0) operation.startTimestamp = System.currentTimeMillis();
        operation.endTimestamp = 0L;
        operation.errorMessage = null;
        operation.errorMessageTranslation = null;
        if (operation instanceof DamDatasetBuildOperation build) persistDatasetBuildOperation(build);
        if (operation instanceof DamAlertEvaluationOperation evaluation) {
            try {
                miraOperationArtifactsService.writeAlertEvaluationOperation(evaluation);
            } catch (IOException e) {
                throw new UncheckedIOException(
                        "Could not persist running alert evaluation operation " + operation.operationId, e);
            }
        }
    }

    public synchronized void finishDatasetBuildOperation(@NonNull DamDatasetBuildOperation operation) {
        updateTerminalState(operation, DamOperationStatus.FINISHED, null);
    }

    public synchronized void finishAgentReviewsOperation(
            @NonNull DamAgentReviewsOperation operation, @NonNull DamAgentReviewsResult result, String reportPath) {
        operation.reportPath = reportPath;
        updateTerminalState(operation, result.operationStatus, result.errorMessage);
        copyErrorMessageTranslation(operation, result);
    }

    public synchronized void abortOperation(@NonNull DamOperation operation, String errorMessage) {
        updateTerminalState(operation, DamOperationStatus.ABORTED, errorMessage);
    }

    public synchronized boolean abortCurrentOperation(@NonNull String infraName, @NonNull String operationId, String errorMessage) {
        DamOperation operation = operationsById.get(operationId);
        if (operation == null || !infraName.equals(operation.infraName) || !isCurrent(operation)) return false;
        abortOperation(operation, errorMessage);
        return true;
    }

    public synchronized void failOperation(@NonNull DamOperation operation, String errorMessage) {
        updateTerminalState(operation, DamOperationStatus.FAILED, errorMessage);
    }

    public synchronized void cleanupInfra(@NonNull String infraName) {
        List<String> operationIds = new ArrayList<>(operationIdsByInfra.removeAll(infraName));
        runningInfraScanOperationIdsByInfra.remove(infraName);
        runningCanaryRunOperationIdsByInfra.remove(infraName);
        for (String operationId : operationIds) {
            DamOperation operation = operationsById.remove(operationId);
            if (operation == null) continue;
            for (String agentId : operation.indexedAgentIds()) {
                operationIdsByAgent.remove(buildAgentKey(infraName, agentId), operationId);
            }
        }
    }

    public void cleanupAgent(@NonNull String infraName, @NonNull String agentId) {
        synchronized (this) {
            List<String> operationIds = new ArrayList<>(operationIdsByAgent.removeAll(buildAgentKey(infraName, agentId)));
            for (String operationId : operationIds) {
                DamOperation operation = operationsById.get(operationId);
                if (operation == null) continue;
                boolean hasIndexedAgent = operation.indexedAgentIds().stream()
                        .anyMatch(id -> operationIdsByAgent.containsEntry(buildAgentKey(infraName, id), operationId));
                if (!hasIndexedAgent) {
                    if (operation instanceof DamPlatformActivationOperation) {
                        try {
                            miraOperationArtifactsService.deletePlatformActivationOperation(infraName, operationId);
                        } catch (IOException e) {
                            throw new UncheckedIOException(
                                    "Could not delete platform activation operation " + operationId, e);
                        }
                    }
                    operationIdsByInfra.remove(infraName, operationId);
                    operationsById.remove(operationId);
                }
            }
        }
    }

    private void updateTerminalState(@NonNull DamOperation operation, @NonNull DamOperationStatus status, String errorMessage) {
        operation.status = status;
        operation.endTimestamp = System.currentTimeMillis();
        operation.errorMessage = errorMessage;
        operation.errorMessageTranslation = null;
        runningInfraScanOperationIdsByInfra.remove(operation.infraName, operation.operationId);
        runningCanaryRunOperationIdsByInfra.remove(operation.infraName, operation.operationId);
        if (operation instanceof DamPlatformActivationOperation activation
                && operationsById.get(operation.operationId) == operation) {
            try {
                miraOperationArtifactsService.writePlatformActivationOperation(activation);
            } catch (IOException e) {
                throw new UncheckedIOException(
                        "Could not persist platform activation operation " + operation.operationId, e);
            }
        }
        if (operation instanceof DamDatasetBuildOperation build
                && operationsById.get(operation.operationId) == operation) {
            persistDatasetBuildOperation(build);
        }
        if (operation instanceof DamAlertEvaluationOperation evaluation
                && operationsById.get(operation.operationId) == operation) {
            try {
                miraOperationArtifactsService.writeAlertEvaluationOperation(evaluation);
            } catch (IOException e) {
                throw new UncheckedIOException(
                        "Could not persist alert evaluation operation " + operation.operationId, e);
            }
        }
    }

    private void persistDatasetBuildOperation(@NonNull DamDatasetBuildOperation operation) {
        try {
            miraOperationArtifactsService.writeDatasetBuildOperation(operation);
        } catch (IOException e) {
            throw new UncheckedIOException(
                    "Could not persist dataset build operation " + operation.operationId, e);
        }
    }

    private DamInfraScanReportSummary buildSummary(@NonNull DamInfraScanResult result) {
        DamInfraScanReportSummary summary = new DamInfraScanReportSummary();
        summary.updatedManagedOrDiscoveredCount = result.updatedManagedOrDiscoveredAgentIds.size();
        summary.newlyDiscoveredCount = result.newlyDiscoveredAgentIds.size();
        summary.stillIgnoredFoundCount = result.stillIgnoredFoundAgentIds.size();
        summary.notFoundManagedOrDiscoveredCount = result.notFoundManagedOrDiscoveredAgentIds.size();
        summary.ignoredNotFoundCount = result.ignoredNotFoundAgentIds.size();
        summary.archivedFoundCount = result.archivedFoundAgentIds.size();
        return summary;
    }

    private DamCanaryRunReportSummary buildSummary(@NonNull DamCanaryRunResult result) {
        DamCanaryRunReportSummary summary = new DamCanaryRunReportSummary();
        summary.selectedCount = result.selectedAgentIds.size();
        summary.successfulCount = result.successfulAgentIds.size();
        summary.failedCount = result.failedAgentIds.size();
        return summary;
    }

    long getOperationSortTimestamp(@NonNull DamOperation operation) {
        if (operation.startTimestamp > 0) return operation.startTimestamp;
        if (operation.queuedTimestamp > 0) return operation.queuedTimestamp;
        return operation.endTimestamp;
    }

    private <T extends DamOperation> T latestOperation(@Nullable T current, @NonNull T candidate) {
        return current == null || getOperationSortTimestamp(candidate) > getOperationSortTimestamp(current)
                ? candidate : current;
    }

    private void validatePaginatedOperationType(@NonNull String operationType) {
        Preconditions.checkArgument("infra-scan".equals(operationType)
                        || "canary-run".equals(operationType)
                        || "log-fetch".equals(operationType)
                        || "operational-metrics-fetch".equals(operationType)
                        || "agent-reviews".equals(operationType)
                        || "platform-activation".equals(operationType)
                        || "dataset-build".equals(operationType),
                "Unsupported Agent Management operation type: %s",
                operationType);
    }

    private long getPaginatedOperationSortTimestamp(@NonNull DamOperation operation) {
        if (!isCurrent(operation) && operation.endTimestamp > 0) return operation.endTimestamp;
        return getOperationSortTimestamp(operation);
    }

    private int compareCandidates(@NonNull InfraOperationCandidate left, @NonNull InfraOperationCandidate right) {
        int currentComparison = Boolean.compare(right.current(), left.current());
        if (currentComparison != 0) return currentComparison;
        int timestampComparison = Long.compare(right.sortTimestamp(), left.sortTimestamp());
        if (timestampComparison != 0) return timestampComparison;
        return right.operationKey().compareTo(left.operationKey());
    }

    private boolean isAfterBoundary(@NonNull InfraOperationCandidate candidate, @NonNull OperationsPageBoundary boundary) {
        if (!boundary.hasBoundary()) return true;
        var boundaryCandidate = new InfraOperationCandidate(boundary.current(), boundary.sortTimestamp(),
                boundary.operationKey(), null, null);
        return compareCandidates(candidate, boundaryCandidate) > 0;
    }

    private int normalizeOperationsLimit(@Nullable Integer requestedLimit) {
        if (requestedLimit == null) return DEFAULT_OPERATIONS_PAGE_SIZE;
        Preconditions.checkArgument(requestedLimit > 0, "Operations limit must be positive");
        return Math.min(requestedLimit, MAX_OPERATIONS_PAGE_SIZE);
    }

    private OperationsPageBoundary decodeOperationsPageBoundary(@Nullable String beforeOperationKey, @NonNull String expectedOperationType) {
        if (StringUtils.isBlank(beforeOperationKey) || "null".equalsIgnoreCase(beforeOperationKey)) {
            return new OperationsPageBoundary(expectedOperationType, System.currentTimeMillis(), false, false, 0, "");
        }
        Preconditions.checkArgument(beforeOperationKey.length() <= MAX_OPERATIONS_PAGE_KEY_LENGTH, "Operations pagination key is too long");
        try {
            byte[] bytes = Base64.getUrlDecoder().decode(beforeOperationKey);
            try (var input = new DataInputStream(new ByteArrayInputStream(bytes))) {
                int version = input.readInt();
                String operationType = input.readUTF();
                long snapshotTimestamp = input.readLong();
                boolean hasBoundary = input.readBoolean();
                boolean current = input.readBoolean();
                long sortTimestamp = input.readLong();
                String operationKey = input.readUTF();
                Preconditions.checkArgument(version == OPERATIONS_PAGE_KEY_VERSION, "Unsupported operations pagination key version");
                Preconditions.checkArgument(expectedOperationType.equals(operationType), "Operations pagination key does not match the requested operation type");
                Preconditions.checkArgument(snapshotTimestamp > 0, "Invalid operations pagination key snapshot");
                Preconditions.checkArgument(!hasBoundary || sortTimestamp > 0, "Invalid operations pagination key timestamp");
                Preconditions.checkArgument(!hasBoundary || StringUtils.isNotBlank(operationKey), "Invalid operations pagination boundary");
                Preconditions.checkArgument(input.available() == 0, "Invalid trailing operations pagination key data");
                return new OperationsPageBoundary(operationType, snapshotTimestamp, hasBoundary, current, sortTimestamp, operationKey);
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid operations pagination key", e);
        }
    }

    private String encodeOperationsPageBoundary(@NonNull OperationsPageBoundary boundary) {
        try {
            var bytes = new ByteArrayOutputStream();
            try (var output = new DataOutputStream(bytes)) {
                output.writeInt(OPERATIONS_PAGE_KEY_VERSION);
                output.writeUTF(boundary.operationType());
                output.writeLong(boundary.snapshotTimestamp());
                output.writeBoolean(boundary.hasBoundary());
                output.writeBoolean(boundary.current());
                output.writeLong(boundary.sortTimestamp());
                output.writeUTF(boundary.operationKey());
            }
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException("Failed to encode operations pagination key", e);
        }
    }

    private String getOperationCreator(@NonNull AuthCtx owner) {
        if (owner.getAssociatedDSSUser() != null) {
            return owner.getAssociatedDSSUser();
        }
        return owner.getIdentifier();
    }

    private boolean isCurrent(@NonNull DamOperation operation) {
        return operation.status == DamOperationStatus.QUEUED || operation.status == DamOperationStatus.RUNNING;
    }

    private DamOperation snapshotOperation(@NonNull DamOperation operation, boolean includeReport) {
        DamOperation snapshot = operation.snapshotWithoutReport();
        if (!includeReport) {
            return snapshot;
        }
        if (operation instanceof DamInfraScanOperation scan) {
            ((DamInfraScanOperation) snapshot).report = loadReportSnapshot(scan);
        } else if (operation instanceof DamCanaryRunOperation canary) {
            ((DamCanaryRunOperation) snapshot).report = loadCanaryRunReport(canary);
        } else if (operation instanceof DamLogFetchOperation logFetch) {
            ((DamLogFetchOperation) snapshot).report = loadLogFetchReport(logFetch);
        } else if (operation instanceof DamOperationalMetricsFetchOperation metricsFetch) {
            ((DamOperationalMetricsFetchOperation) snapshot).report = loadOperationalMetricsFetchReport(metricsFetch);
        } else if (operation instanceof DamAgentReviewsOperation reviews) {
            ((DamAgentReviewsOperation) snapshot).report = loadAgentReviewsReport(reviews);
        }
        return snapshot;
    }

    private static String buildFutureHistoryKey(@NonNull String operationId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(operationId), "Operation id is required");
        return "mira-operation-" + operationId;
    }

    private void initializeRunningOperation(@NonNull DamOperation operation, @NonNull AuthCtx owner,
                                            @NonNull String infraName, @NonNull DamOperationTriggerType triggerType) {
        initializeOperation(operation, owner, infraName, triggerType);
        operation.status = DamOperationStatus.RUNNING;
        operation.startTimestamp = System.currentTimeMillis();
    }

    private void initializeQueuedOperation(@NonNull DamOperation operation, @NonNull AuthCtx owner,
                                           @NonNull String infraName, @NonNull DamOperationTriggerType triggerType) {
        initializeOperation(operation, owner, infraName, triggerType);
        operation.status = DamOperationStatus.QUEUED;
        operation.queuedTimestamp = System.currentTimeMillis();
    }

    private void initializeOperation(@NonNull DamOperation operation, @NonNull AuthCtx owner,
                                     @NonNull String infraName, @NonNull DamOperationTriggerType triggerType) {
        operation.operationId = UUID.randomUUID().toString();
        operation.infraName = infraName;
        operation.createdBy = getOperationCreator(owner);
        operation.createdByDisplayName = null;
        operation.triggerType = triggerType;
        operation.futureHistoryKey = buildFutureHistoryKey(operation.operationId);
    }

    private void registerOperation(@NonNull DamOperation operation) {
        operationsById.put(operation.operationId, operation);
        operationIdsByInfra.put(operation.infraName, operation.operationId);
        for (String agentId : operation.indexedAgentIds()) {
            operationIdsByAgent.put(buildAgentKey(operation.infraName, agentId), operation.operationId);
        }
    }

    private <T extends DamOperation> T getCurrentAgentFetchOperation(@NonNull String infraName,
                                                                     @NonNull String agentId,
                                                                     @NonNull Class<T> operationClass) {
        for (String operationId : operationIdsByAgent.get(buildAgentKey(infraName, agentId))) {
            DamOperation operation = operationsById.get(operationId);
            if (!operationClass.isInstance(operation) || !isCurrent(operation)) continue;
            return operationClass.cast(operation);
        }
        return null;
    }

    private LinkedHashSet<String> getOperationIdsForAgent(@NonNull String infraName, @NonNull String agentId) {
        return new LinkedHashSet<>(operationIdsByAgent.get(buildAgentKey(infraName, agentId)));
    }

    private DamInfraScanResult loadReportSnapshot(@NonNull DamInfraScanOperation operation) {
        if (operation.report != null) {
            DamInfraScanResult reportSnapshot = (DamInfraScanResult) JSON.deepCopy(operation.report);
            reportSnapshot.operationId = operation.operationId;
            reportSnapshot.infraName = operation.infraName;
            return reportSnapshot;
        }
        if (StringUtils.isBlank(operation.reportPath)) {
            return null;
        }
        try {
            DamOperationResult persisted = miraOperationArtifactsService.readResult(new File(operation.reportPath));
            if (!(persisted instanceof DamInfraScanResult report)) {
                throw new IllegalStateException("Unexpected Agent Management operation result type for infra scan report: " + persisted.getClass().getName());
            }
            return report;
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read Agent Management infra scan report for operation " + operation.operationId, e);
        }
    }

    private DamCanaryRunResult loadCanaryRunReport(@NonNull DamCanaryRunOperation operation) {
        if (operation.report != null) {
            DamCanaryRunResult reportSnapshot = (DamCanaryRunResult) JSON.deepCopy(operation.report);
            reportSnapshot.operationId = operation.operationId;
            reportSnapshot.infraName = operation.infraName;
            return reportSnapshot;
        }
        if (StringUtils.isBlank(operation.reportPath)) {
            return null;
        }
        try {
            DamOperationResult persisted = miraOperationArtifactsService.readResult(new File(operation.reportPath));
            if (!(persisted instanceof DamCanaryRunResult report)) {
                throw new IllegalStateException("Unexpected Agent Management operation result type for uptime test run report: " + persisted.getClass().getName());
            }
            return report;
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read Agent Management uptime test run report for operation " + operation.operationId, e);
        }
    }

    private DamDatasetFetchResult loadLogFetchReport(@NonNull DamLogFetchOperation operation) {
        if (operation.report != null) {
            DamDatasetFetchResult reportSnapshot = (DamDatasetFetchResult) JSON.deepCopy(operation.report);
            reportSnapshot.operationId = operation.operationId;
            reportSnapshot.infraName = operation.infraName;
            reportSnapshot.agentId = operation.agentId;
            return reportSnapshot;
        }
        if (StringUtils.isBlank(operation.reportPath)) {
            return null;
        }
        try {
            DamOperationResult persisted = miraOperationArtifactsService.readResult(new File(operation.reportPath));
            if (!(persisted instanceof DamDatasetFetchResult report)) {
                throw new IllegalStateException("Unexpected Agent Management operation result type for log fetch report: " + persisted.getClass().getName());
            }
            return report;
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read Agent Management log fetch report for operation " + operation.operationId, e);
        }
    }

    private DamOperationalMetricsFetchResult loadOperationalMetricsFetchReport(@NonNull DamOperationalMetricsFetchOperation operation) {
        if (operation.report != null) {
            DamOperationalMetricsFetchResult reportSnapshot = (DamOperationalMetricsFetchResult) JSON.deepCopy(operation.report);
            reportSnapshot.operationId = operation.operationId;
            reportSnapshot.infraName = operation.infraName;
            reportSnapshot.agentId = operation.agentId;
            return reportSnapshot;
        }
        if (StringUtils.isBlank(operation.reportPath)) {
            return null;
        }
        try {
            DamOperationResult persisted = miraOperationArtifactsService.readResult(new File(operation.reportPath));
            if (!(persisted instanceof DamOperationalMetricsFetchResult report)) {
                throw new IllegalStateException("Unexpected Agent Management operation result type for operational metrics fetch report: " + persisted.getClass().getName());
            }
            return report;
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read Agent Management operational metrics fetch report for operation " + operation.operationId, e);
        }
    }

    private DamAgentReviewsResult loadAgentReviewsReport(@NonNull DamAgentReviewsOperation operation) {
        if (operation.report != null) {
            DamAgentReviewsResult reportSnapshot = (DamAgentReviewsResult) JSON.deepCopy(operation.report);
            reportSnapshot.operationId = operation.operationId;
            reportSnapshot.infraName = operation.infraName;
            reportSnapshot.agentId = operation.agentId;
            return reportSnapshot;
        }
        if (StringUtils.isBlank(operation.reportPath)) return null;
        try {
            DamOperationResult persisted = miraOperationArtifactsService.readResult(new File(operation.reportPath));
            if (!(persisted instanceof DamAgentReviewsResult report)) {
                throw new IllegalStateException("Unexpected Agent Management operation result type for agent reviews report: " + persisted.getClass().getName());
            }
            return report;
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read Agent Management agent reviews report for operation " + operation.operationId, e);
        }
    }

    private DamOperation loadPersistedInfraOperationOrNull(@NonNull String infraName, @NonNull String operationId) {
        try (Stream<File> files = miraOperationArtifactsService.streamOperationFiles(infraName, null, null)) {
            return files
                    .map(this::buildPersistedOperationOrNull)
                    .filter(operation -> operation != null
                            && operationId.equals(operation.operationId)
                            && infraName.equals(operation.infraName))
                    .findFirst()
                    .orElse(null);
        }
    }

    private DamOperation loadPersistedAgentOperationOrNull(@NonNull String infraName, @NonNull String agentId, @NonNull String operationId) {
        try (Stream<File> files = miraOperationArtifactsService.streamOperationFiles(infraName, agentId, null)) {
            return files
                    .map(this::buildPersistedOperationOrNull)
                    .filter(operation -> operation != null
                            && operationId.equals(operation.operationId)
                            && infraName.equals(operation.infraName)
                            && operation.appliesToAgent(agentId))
                    .findFirst()
                    .orElse(null);
        }
    }

    private DamOperation buildPersistedOperationOrNull(@Nullable File reportFile) {
        if (reportFile == null) {
            return null;
        }
        try {
            if (Set.of("platform-activation", "dataset-build", "alert-evaluation")
                    .contains(reportFile.getParentFile().getName())) {
                var operation = (DamOperation) JSON.parseFile(reportFile, DamOperation.class);
                return operation != null
                        && StringUtils.isNotBlank(operation.operationId)
                        && reportFile.getName().equals(operation.operationId + ".json")
                                ? operation : null;
            }
            DamOperationResult result = miraOperationArtifactsService.readResult(reportFile);
            if (result == null || StringUtils.isBlank(result.operationId)) return null;
            if (result instanceof DamAgentReviewsResult reviewsResult) {
                var operation = new DamAgentReviewsOperation();
                operation.operationId = reviewsResult.operationId;
                operation.infraName = reviewsResult.infraName;
                operation.agentId = reviewsResult.agentId;
                operation.status = reviewsResult.operationStatus;
                operation.createdBy = reviewsResult.createdBy;
                operation.createdByDisplayName = reviewsResult.createdByDisplayName;
                operation.triggerType = reviewsResult.triggerType;
                operation.startTimestamp = reviewsResult.startTimestamp;
                operation.endTimestamp = reviewsResult.endTimestamp;
                operation.errorMessage = reviewsResult.errorMessage;
                operation.reportPath = reportFile.getAbsolutePath();
                copyErrorMessageTranslation(operation, reviewsResult);
                return operation;
            }
            if (result instanceof DamInfraScanResult infraScanResult) {
                DamInfraScanOperation operation = new DamInfraScanOperation();
                operation.operationId = infraScanResult.operationId;
                operation.infraName = infraScanResult.infraName;
                operation.status = infraScanResult.operationStatus == null ? DamOperationStatus.FINISHED : infraScanResult.operationStatus;
                operation.createdBy = infraScanResult.createdBy;
                operation.createdByDisplayName = infraScanResult.createdByDisplayName;
                operation.triggerType = infraScanResult.triggerType;
                operation.queuedTimestamp = infraScanResult.queuedTimestamp;
                operation.startTimestamp = infraScanResult.startTimestamp;
                operation.endTimestamp = infraScanResult.endTimestamp > 0 ? infraScanResult.endTimestamp : reportFile.lastModified();
                operation.errorMessage = infraScanResult.errorMessage;
                operation.reportPath = reportFile.getAbsolutePath();
                operation.reportSummary = buildSummary(infraScanResult);
                copyErrorMessageTranslation(operation, infraScanResult);
                return operation;
            }
            if (result instanceof DamCanaryRunResult canaryRunResult) {
                DamCanaryRunOperation operation = new DamCanaryRunOperation();
                operation.operationId = canaryRunResult.operationId;
                operation.infraName = canaryRunResult.infraName;
                operation.status = canaryRunResult.operationStatus == null ? DamOperationStatus.FINISHED : canaryRunResult.operationStatus;
                operation.createdBy = canaryRunResult.createdBy;
                operation.createdByDisplayName = canaryRunResult.createdByDisplayName;
                operation.triggerType = canaryRunResult.triggerType;
                operation.queuedTimestamp = canaryRunResult.queuedTimestamp;
                operation.startTimestamp = canaryRunResult.startTimestamp;
                operation.endTimestamp = canaryRunResult.endTimestamp > 0 ? canaryRunResult.endTimestamp : reportFile.lastModified();
                operation.errorMessage = canaryRunResult.errorMessage;
                operation.reportPath = reportFile.getAbsolutePath();
                operation.reportSummary = buildSummary(canaryRunResult);
                copyErrorMessageTranslation(operation, canaryRunResult);
                return operation;
            }
            if (result instanceof DamOperationalMetricsFetchResult operationalMetricsFetchResult) {
                return buildPersistedOperationalMetricsFetchOperation(operationalMetricsFetchResult, reportFile);
            }
            if (!(result instanceof DamDatasetFetchResult logFetchResult)) {
                return null;
            }
            DamLogFetchOperation operation = new DamLogFetchOperation();
            operation.operationId = logFetchResult.operationId;
            operation.infraName = logFetchResult.infraName;
            operation.agentId = logFetchResult.agentId;
            operation.status = logFetchResult.operationStatus == null ? DamOperationStatus.FINISHED : logFetchResult.operationStatus;
            operation.createdBy = logFetchResult.createdBy;
            operation.createdByDisplayName = logFetchResult.createdByDisplayName;
            operation.triggerType = logFetchResult.triggerType;
            operation.queuedTimestamp = logFetchResult.queuedTimestamp;
            operation.startTimestamp = logFetchResult.startTimestamp;
            operation.endTimestamp = logFetchResult.endTimestamp > 0 ? logFetchResult.endTimestamp : reportFile.lastModified();
            operation.errorMessage = logFetchResult.errorMessage;
            operation.reportPath = reportFile.getAbsolutePath();
            copyErrorMessageTranslation(operation, logFetchResult);
            return operation;
        } catch (IOException | RuntimeException e) {
            logger.debugV(e, "Could not read persisted Agent Management operation report %s", reportFile);
            return null;
        }
    }

    private String buildAgentKey(@NonNull String infraName, @NonNull String agentId) {
        return infraName + "\u0000" + agentId;
    }

    private @NonNull DamOperationalMetricsFetchOperation buildPersistedOperationalMetricsFetchOperation(
            @NonNull DamOperationalMetricsFetchResult result,
            @NonNull File reportFile) {
        DamOperationalMetricsFetchOperation operation = new DamOperationalMetricsFetchOperation();
        operation.operationId = result.operationId;
        operation.infraName = result.infraName;
        operation.agentId = result.agentId;
        operation.status = result.operationStatus == null ? DamOperationStatus.FINISHED : result.operationStatus;
        operation.createdBy = result.createdBy;
        operation.createdByDisplayName = result.createdByDisplayName;
        operation.triggerType = result.triggerType;
        operation.queuedTimestamp = result.queuedTimestamp;
        operation.startTimestamp = result.startTimestamp;
        operation.endTimestamp = result.endTimestamp > 0 ? result.endTimestamp : reportFile.lastModified();
        operation.errorMessage = result.errorMessage;
        operation.reportPath = reportFile.getAbsolutePath();
        copyErrorMessageTranslation(operation, result);
        return operation;
    }

    private static void copyErrorMessageTranslation(@NonNull DamOperation operation, @NonNull DamOperationResult result) {
        operation.errorMessageTranslation = operation.errorMessage != null && result.localizedMessages != null
                ? result.localizedMessages.get(operation.errorMessage) : null;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.operations");
    private static final String INTERRUPTED_PERSISTED_OPERATION_ERROR_MESSAGE =
            "Operation was interrupted before its terminal state could be persisted";
}
