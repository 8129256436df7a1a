package com.daltetra.dip.mira;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.mira.operations.DamAgentFetchResult;
import com.daltetra.dip.mira.operations.DamCanaryRunOperation;
import com.daltetra.dip.mira.operations.DamCanaryRunReportSummary;
import com.daltetra.dip.mira.operations.DamCanaryRunResult;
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
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds DAM operation state. This is the in-memory tracker of operations (and cleans up
 * after the removal of an infra or agent). Note that previous runs can alternatively be retrieved from
 * the operation artifacts service.
 */
@Service
public class MiraOperationsRegistry {

    private static final int OPERATIONS_PAGE_KEY_VERSION = 2;
    private static final int DEFAULT_OPERATIONS_PAGE_SIZE = 25;
    private static final int MAX_OPERATIONS_PAGE_SIZE = 100;
    private static final int MAX_OPERATIONS_PAGE_KEY_LENGTH = 4096;
    private static final String INTERRUPTED_PERSISTED_OPERATION_ERROR_MESSAGE = "Operation was interrupted before its terminal state could be persisted";

    @Autowired private MiraOperationArtifactsService miraOperationArtifactsService;

    private final Map<String, DamOperation> operationsById = new HashMap<>();
    private final SetMultimap<String, String> operationIdsByInfra = LinkedHashMultimap.create();
    private final SetMultimap<String, String> operationIdsByAgent = LinkedHashMultimap.create();
    private final Map<String, String> runningInfraScanOperationIdsByInfra = new HashMap<>();
    private final Map<String, String> runningCanaryRunOperationIdsByInfra = new HashMap<>();

    public synchronized DamInfraScanOperation createRunningInfraScanOperation(@NonNull AuthCtx owner, @NonNull String infraName, @NonNull DamOperationTriggerType triggerType) {
        final DamInfraScanOperation operation = new DamInfraScanOperation();
        Preconditions.checkState(!runningInfraScanOperationIdsByInfra.containsKey(infraName), "A DAM infra scan is already running for infra %s", infraName);
        initializeRunningOperation(operation, owner, infraName, triggerType);
        operation.report = new DamInfraScanResult();
        operation.report.operationId = operation.operationId;
        operation.report.infraName = operation.infraName;
        operation.reportSummary = buildSummary(operation.report);
        runningInfraScanOperationIdsByInfra.put(infraName, operation.operationId);
        registerOperation(operation);
        return operation;
    }

    public synchronized DamCanaryRunOperation createRunningCanaryRunOperation(@NonNull AuthCtx owner, @NonNull String infraName, @NonNull DamOperationTriggerType triggerType) {
        final DamCanaryRunOperation operation = new DamCanaryRunOperation();
        Preconditions.checkState(!runningCanaryRunOperationIdsByInfra.containsKey(infraName), "A DAM uptime test run is already running for infra %s", infraName);
        initializeRunningOperation(operation, owner, infraName, triggerType);
        operation.report = new DamCanaryRunResult();
        operation.report.operationId = operation.operationId;
        operation.report.infraName = operation.infraName;
        operation.reportSummary = buildSummary(operation.report);
        runningCanaryRunOperationIdsByInfra.put(infraName, operation.operationId);
        registerOperation(operation);
        return operation;
    }

    public synchronized DamLogFetchOperation createQueuedLogFetchOperation(@NonNull AuthCtx owner, @NonNull String infraName, @NonNull String agentId, @NonNull DamOperationTriggerType triggerType, @Nullable String scheduledFetchBatchId) {
        final DamLogFetchOperation operation = new DamLogFetchOperation();
        initializeQueuedOperation(operation, owner, infraName, triggerType);
        operation.agentId = agentId;
        operation.scheduledFetchBatchId = scheduledFetchBatchId;
        registerOperation(operation);
        indexAgentOperation(operation, agentId);
        return operation;
    }

    public synchronized DamOperationalMetricsFetchOperation createQueuedOperationalMetricsFetchOperation(@NonNull AuthCtx owner, @NonNull String infraName, @NonNull String agentId, @NonNull DamOperationTriggerType triggerType, @Nullable String scheduledFetchBatchId) {
        final DamOperationalMetricsFetchOperation operation = new DamOperationalMetricsFetchOperation();
        initializeQueuedOperation(operation, owner, infraName, triggerType);
        operation.agentId = agentId;
        operation.scheduledFetchBatchId = scheduledFetchBatchId;
        registerOperation(operation);
        indexAgentOperation(operation, agentId);
        return operation;
    }

    public synchronized DamInfraScanOperation getCurrentInfraScanOperation(@NonNull String infraName) {
        final String operationId = runningInfraScanOperationIdsByInfra.get(infraName);
        if (operationId == null) {
            return null;
        }
        final DamOperation operation = operationsById.get(operationId);
        return operation instanceof DamInfraScanOperation ? (DamInfraScanOperation) operation : null;
    }

    public synchronized DamCanaryRunOperation getCurrentCanaryRunOperation(@NonNull String infraName) {
        final String operationId = runningCanaryRunOperationIdsByInfra.get(infraName);
        if (operationId == null) {
            return null;
        }
        final DamOperation operation = operationsById.get(operationId);
        return operation instanceof DamCanaryRunOperation ? (DamCanaryRunOperation) operation : null;
    }

    public synchronized DamCanaryRunOperation getCurrentCanaryRunOperationSnapshot(@NonNull String infraName, boolean includeReport) {
        final DamCanaryRunOperation operation = getCurrentCanaryRunOperation(infraName);
        return operation == null ? null : snapshotCanaryRunOperation(operation, includeReport);
    }

    public synchronized DamLogFetchOperation getCurrentLogFetchOperation(@NonNull String infraName, @NonNull String agentId) {
        return getCurrentAgentFetchOperation(infraName, agentId, DamLogFetchOperation.class);
    }

    /**
     * Returns the newest log fetch operation for an agent, taken from memory or from the latest
     * persisted log fetch report, whichever is more recent.
     */
    public @Nullable DamLogFetchOperation getLatestLogFetchOperationSnapshot(@NonNull String infraName, @NonNull String agentId) {
        final File reportFile = miraOperationArtifactsService.findLatestLogFetchReportFile(infraName, agentId);
        final DamOperation persisted = reportFile == null ? null : buildPersistedOperationOrNull(reportFile);
        final DamLogFetchOperation latestPersisted = persisted instanceof DamLogFetchOperation ? (DamLogFetchOperation) snapshotOperation((DamLogFetchOperation) persisted, false) : null;
        synchronized (this) {
            DamLogFetchOperation latestInMemory = null;
            for (String operationId : getOperationIdsForAgent(infraName, agentId)) {
                final DamOperation operation = operationsById.get(operationId);
                if (operation instanceof DamLogFetchOperation && (latestInMemory == null
                        || getOperationSortTimestamp((DamLogFetchOperation) operation) > getOperationSortTimestamp(latestInMemory))) {
                    latestInMemory = (DamLogFetchOperation) operation;
                }
            }
            if (latestInMemory == null) {
                return latestPersisted;
            }
            if (latestPersisted == null || getOperationSortTimestamp(latestInMemory) >= getOperationSortTimestamp(latestPersisted)) {
                return (DamLogFetchOperation) snapshotOperation(latestInMemory, false);
            }
            return latestPersisted;
        }
    }

    public synchronized DamOperationalMetricsFetchOperation getCurrentOperationalMetricsFetchOperation(@NonNull String infraName, @NonNull String agentId) {
        return getCurrentAgentFetchOperation(infraName, agentId, DamOperationalMetricsFetchOperation.class);
    }

    public synchronized List<DamOperation> listForInfra(@NonNull String infraName, boolean currentOnly) {
        final List<DamOperation> operations = new ArrayList<>();
        final LinkedHashSet<String> seenOperationIds = new LinkedHashSet<>();
        for (String operationId : operationIdsByInfra.get(infraName)) {
            final DamOperation operation = operationsById.get(operationId);
            if (operation != null && (!currentOnly || isCurrent(operation))) {
                operations.add(snapshotOperation(operation, false));
                seenOperationIds.add(operationId);
            }
        }
        if (!currentOnly) {
            addPersistedInfraOperations(infraName, seenOperationIds, operations);
        }
        operations.sort(Comparator.comparingLong(this::getOperationSortTimestamp).reversed());
        return operations;
    }

    /**
     * Returns one timestamp keyset page of one operation type for one infra. Current
     * operations sort before terminal ones.
     */
    public DamOperationsListResponse listPageForInfra(@NonNull String infraName, @NonNull String operationType, @Nullable Integer requestedLimit, @Nullable String beforeOperationKey) {
        validatePaginatedOperationType(operationType);
        final int limit = normalizeOperationsLimit(requestedLimit);
        final OperationsPageBoundary boundary = decodeOperationsPageBoundary(beforeOperationKey, operationType);
        final List<InfraOperationCandidate> candidates = listInfraOperationCandidates(infraName, operationType, boundary.snapshotTimestamp());
        candidates.sort(this::compareCandidates);
        final List<ResolvedInfraOperationCandidate> resolvedCandidates = new ArrayList<>();
        final LinkedHashSet<String> seenOperationIds = new LinkedHashSet<>();
        for (InfraOperationCandidate candidate : candidates) {
            if (!isAfterBoundary(candidate, boundary)) {
                continue;
            }
            final DamOperation operation = candidate.operation() != null
                    ? candidate.operation()
                    : buildPersistedOperationOrNull(candidate.reportFile());
            if (operation == null || !hasOperationType(operation, operationType) || StringUtils.isBlank(operation.operationId) || !seenOperationIds.add(operation.operationId)) {
                continue;
            }
            resolvedCandidates.add(new ResolvedInfraOperationCandidate(candidate, snapshotOperation(operation, false)));
            if (resolvedCandidates.size() > limit) {
                break;
            }
        }

        final DamOperationsListResponse response = new DamOperationsListResponse();
        response.hasMore = resolvedCandidates.size() > limit;
        final int itemCount = response.hasMore ? limit : resolvedCandidates.size();
        for (int index = 0; index < itemCount; index++) {
            response.operations.add(resolvedCandidates.get(index).operation());
        }
        if (response.hasMore && itemCount > 0) {
            final InfraOperationCandidate nextBoundary = resolvedCandidates.get(itemCount - 1).candidate();
            response.nextBeforeOperationKey = encodeOperationsPageBoundary(new OperationsPageBoundary(
                    operationType,
                    boundary.snapshotTimestamp(),
                    true,
                    nextBoundary.current(),
                    nextBoundary.sortTimestamp(),
                    nextBoundary.operationKey()));
        }
        return response;
    }

    /**
     * Returns the newest infra scan known for an infra.
     *
     * <p>In-memory scans take precedence over the latest persisted scan report.</p>
     */
    public @Nullable DamInfraScanOperation getLatestInfraScanOperationSnapshot(@NonNull String infraName) {
        synchronized (this) {
            DamInfraScanOperation latest = null;
            for (String operationId : operationIdsByInfra.get(infraName)) {
                final DamOperation operation = operationsById.get(operationId);
                if (operation instanceof DamInfraScanOperation && (latest == null
                        || getOperationSortTimestamp((DamInfraScanOperation) operation) > getOperationSortTimestamp(latest))) {
                    latest = (DamInfraScanOperation) operation;
                }
            }
            if (latest != null) {
                return snapshotInfraScanOperation(latest, false);
            }
        }

        final File reportFile = miraOperationArtifactsService.findLatestInfraScanReportFile(infraName);
        final DamOperation persisted = reportFile == null ? null : buildPersistedOperationOrNull(reportFile);
        if (persisted instanceof DamInfraScanOperation) {
            final DamInfraScanOperation infraScanOperation = (DamInfraScanOperation) persisted;
            synchronized (this) {
                DamInfraScanOperation latest = null;
                for (String operationId : operationIdsByInfra.get(infraName)) {
                    final DamOperation operation = operationsById.get(operationId);
                    if (operation instanceof DamInfraScanOperation && (latest == null
                            || getOperationSortTimestamp((DamInfraScanOperation) operation) > getOperationSortTimestamp(latest))) {
                        latest = (DamInfraScanOperation) operation;
                    }
                }
                if (latest != null) {
                    return snapshotInfraScanOperation(latest, false);
                }
                if (isCurrent(infraScanOperation)) {
                    // A persisted scan that is still marked current and not in memory was interrupted
                    infraScanOperation.status = DamOperationStatus.FAILED;
                    infraScanOperation.errorMessage = StringUtils.defaultIfBlank(
                            infraScanOperation.errorMessage, INTERRUPTED_PERSISTED_OPERATION_ERROR_MESSAGE);
                }
                return snapshotInfraScanOperation(infraScanOperation, false);
            }
        }
        return null;
    }

    public synchronized List<DamOperation> listForAgent(@NonNull String infraName, @NonNull String agentId, boolean currentOnly) {
        final List<DamOperation> operations = new ArrayList<>();
        final LinkedHashSet<String> seenOperationIds = new LinkedHashSet<>();
        for (String operationId : getOperationIdsForAgent(infraName, agentId)) {
            final DamOperation operation = operationsById.get(operationId);
            if (operation != null && appliesToAgent(operation, agentId) && (!currentOnly || isCurrent(operation))) {
                operations.add(snapshotOperation(operation, false));
                seenOperationIds.add(operationId);
            }
        }
        if (!currentOnly) {
            addPersistedAgentOperations(infraName, agentId, seenOperationIds, operations);
        }
        operations.sort(Comparator.comparingLong(this::getOperationSortTimestamp).reversed());
        return operations;
    }

    /**
     * Returns the latest terminal log-fetch and metrics-fetch operations for each requested agent.
     *
     * <p>For each agent this method keeps the newest terminal operation among the in-memory ones
     * and the latest persisted one, independently per operation type.</p>
     */
    public synchronized List<DamOperation> listLatestTerminalAgentFetchOperations(@NonNull String infraName, @NonNull Set<String> agentIds) {
        final List<DamOperation> operations = new ArrayList<>();
        for (String agentId : agentIds) {
            if (StringUtils.isBlank(agentId)) {
                continue;
            }
            DamLogFetchOperation latestLogFetch = null;
            DamOperationalMetricsFetchOperation latestMetricsFetch = null;
            for (String operationId : getOperationIdsForAgent(infraName, agentId)) {
                final DamOperation operation = operationsById.get(operationId);
                if (operation == null || isCurrent(operation)) {
                    continue;
                }
                if (operation instanceof DamLogFetchOperation) {
                    latestLogFetch = latestOperation(latestLogFetch, (DamLogFetchOperation) operation);
                } else if (operation instanceof DamOperationalMetricsFetchOperation) {
                    latestMetricsFetch = latestOperation(latestMetricsFetch, (DamOperationalMetricsFetchOperation) operation);
                }
            }
            final DamOperation persistedLogFetch = buildPersistedOperationOrNull(
                    miraOperationArtifactsService.getLatestLogFetchReportFile(infraName, agentId));
            if (persistedLogFetch instanceof DamLogFetchOperation) {
                final DamLogFetchOperation operation = (DamLogFetchOperation) persistedLogFetch;
                if (agentId.equals(operation.agentId) && !isCurrent(operation)) {
                    latestLogFetch = latestOperation(latestLogFetch, operation);
                }
            }
            final DamOperation persistedMetricsFetch = buildPersistedOperationOrNull(
                    miraOperationArtifactsService.getLatestOperationalMetricsFetchReportFile(infraName, agentId));
            if (persistedMetricsFetch instanceof DamOperationalMetricsFetchOperation) {
                final DamOperationalMetricsFetchOperation operation = (DamOperationalMetricsFetchOperation) persistedMetricsFetch;
                if (agentId.equals(operation.agentId) && !isCurrent(operation)) {
                    latestMetricsFetch = latestOperation(latestMetricsFetch, operation);
                }
            }
            if (latestLogFetch != null) {
                operations.add(snapshotOperation(latestLogFetch, false));
            }
            if (latestMetricsFetch != null) {
                operations.add(snapshotOperation(latestMetricsFetch, false));
            }
        }
        return operations;
    }

    public synchronized DamOperation getMandatoryForAgent(@NonNull String infraName, @NonNull String agentId, @NonNull String operationId) throws NotFoundException {
        DamOperation operation = operationsById.get(operationId);
        if (operation == null || !infraName.equals(operation.infraName) || !appliesToAgent(operation, agentId)) {
            operation = loadPersistedAgentOperationOrNull(infraName, agentId, operationId);
            if (operation == null || !appliesToAgent(operation, agentId)) {
                throw new NotFoundException("Unknown DAM operation for agent: " + infraName + "/" + agentId + "/" + operationId);
            }
        }
        return snapshotOperation(operation, true);
    }

    public synchronized DamOperation getMandatory(@NonNull String infraName, @NonNull String operationId) throws NotFoundException {
        DamOperation operation = operationsById.get(operationId);
        if (operation == null || !infraName.equals(operation.infraName)) {
            operation = loadPersistedInfraOperationOrNull(infraName, operationId);
            if (operation == null) {
                throw new NotFoundException("Unknown DAM operation: " + infraName + "/" + operationId);
            }
        }
        return snapshotOperation(operation, true);
    }

    public OperationStatus toPublicStatus(DamOperation operation) {
        final OperationStatus status = new OperationStatus();
        status.id = operation.operationId;
        if (operation instanceof DamInfraScanOperation) {
            status.type = "INFRA_SCAN";
        } else if (operation instanceof DamCanaryRunOperation) {
            status.type = "UPTIME_TEST";
        } else if (operation instanceof DamLogFetchOperation) {
            status.type = "LOG_FETCH";
        } else if (operation instanceof DamOperationalMetricsFetchOperation) {
            status.type = "OPERATIONAL_METRICS_FETCH";
        } else {
            throw new IllegalArgumentException("Unsupported DAM operation type: " + operation.getClass().getName());
        }
        status.infraId = operation.infraName;
        if (operation instanceof DamLogFetchOperation) {
            status.agentId = ((DamLogFetchOperation) operation).agentId;
        } else if (operation instanceof DamOperationalMetricsFetchOperation) {
            status.agentId = ((DamOperationalMetricsFetchOperation) operation).agentId;
        }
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
        final OperationResult result = new OperationResult();
        result.operationId = operation.operationId;
        DamOperationResult source = null;
        if (operation instanceof DamInfraScanOperation && ((DamInfraScanOperation) operation).report != null) {
            final DamInfraScanOperation concreteOperation = (DamInfraScanOperation) operation;
            source = concreteOperation.report;
            final InfraScanOperationResult details = new InfraScanOperationResult();
            details.foundAgentIds = new ArrayList<>(concreteOperation.report.foundAgentIds);
            details.createdAgentIds = new ArrayList<>(concreteOperation.report.createdAgentIds);
            details.updatedAgentIds = new ArrayList<>(concreteOperation.report.updatedAgentIds);
            details.ignoredAgentIds = new ArrayList<>(concreteOperation.report.ignoredAgentIds);
            details.missingAgentIds = new ArrayList<>(concreteOperation.report.missingAgentIds);
            details.updatedManagedOrDiscoveredAgentIds = new ArrayList<>(concreteOperation.report.updatedManagedOrDiscoveredAgentIds);
            details.newlyDiscoveredAgentIds = new ArrayList<>(concreteOperation.report.newlyDiscoveredAgentIds);
            details.stillIgnoredFoundAgentIds = new ArrayList<>(concreteOperation.report.stillIgnoredFoundAgentIds);
            details.notFoundManagedOrDiscoveredAgentIds = new ArrayList<>(concreteOperation.report.notFoundManagedOrDiscoveredAgentIds);
            details.ignoredNotFoundAgentIds = new ArrayList<>(concreteOperation.report.ignoredNotFoundAgentIds);
            details.archivedFoundAgentIds = new ArrayList<>(concreteOperation.report.archivedFoundAgentIds);
            result.result = details;
        } else if (operation instanceof DamCanaryRunOperation && ((DamCanaryRunOperation) operation).report != null) {
            final DamCanaryRunOperation concreteOperation = (DamCanaryRunOperation) operation;
            source = concreteOperation.report;
            final UptimeTestOperationResult details = new UptimeTestOperationResult();
            details.maxParallelQueries = concreteOperation.report.maxParallelQueries;
            details.selectedAgentIds = new ArrayList<>(concreteOperation.report.selectedAgentIds);
            details.runningAgentIds = new ArrayList<>(concreteOperation.report.runningAgentIds);
            details.successfulAgentIds = new ArrayList<>(concreteOperation.report.successfulAgentIds);
            details.failedAgentIds = new ArrayList<>(concreteOperation.report.failedAgentIds);
            for (DamCanaryRunResult.AgentResult agentResult : concreteOperation.report.agentResults) {
                final UptimeTestAgentResult publicAgentResult = new UptimeTestAgentResult();
                publicAgentResult.agentId = agentResult.agentId;
                publicAgentResult.agentName = agentResult.agentName;
                publicAgentResult.responseStatus = agentResult.responseStatus;
                publicAgentResult.responseTimeMs = agentResult.responseTimeMs;
                publicAgentResult.errorDetails = agentResult.errorDetails;
                details.agentResults.add(publicAgentResult);
            }
            result.result = details;
        } else if (operation instanceof DamLogFetchOperation && ((DamLogFetchOperation) operation).report != null) {
            final DamLogFetchOperation concreteOperation = (DamLogFetchOperation) operation;
            source = concreteOperation.report;
            final LogFetchOperationResult details = new LogFetchOperationResult();
            details.agentId = concreteOperation.report.agentId;
            details.targetDatasetId = concreteOperation.report.targetDatasetId;
            details.informationMessages = new ArrayList<>(concreteOperation.report.informationMessages);
            details.writtenPartitionIds = new ArrayList<>(concreteOperation.report.writtenPartitionIds);
            details.datasetRowsWrittenCount = concreteOperation.report.datasetRowsWrittenCount;
            details.datasetRowsRejectedCount = concreteOperation.report.datasetRowsRejectedCount;
            details.lightLogsIndexingAvailable = concreteOperation.report.lightLogsIndexingAvailable;
            details.lightLogsUpsertedCount = concreteOperation.report.lightLogsUpsertedCount;
            details.lightLogsNotIndexedCount = concreteOperation.report.lightLogsNotIndexedCount;
            details.lightLogsIndexCommitted = concreteOperation.report.lightLogsIndexCommitted;
            result.result = details;
        } else if (operation instanceof DamOperationalMetricsFetchOperation && ((DamOperationalMetricsFetchOperation) operation).report != null) {
            final DamOperationalMetricsFetchOperation concreteOperation = (DamOperationalMetricsFetchOperation) operation;
            source = concreteOperation.report;
            final OperationalMetricsFetchOperationResult details = new OperationalMetricsFetchOperationResult();
            details.agentId = concreteOperation.report.agentId;
            details.targetDatasetId = concreteOperation.report.targetDatasetId;
            details.informationMessages = new ArrayList<>(concreteOperation.report.informationMessages);
            details.writtenPartitionIds = new ArrayList<>(concreteOperation.report.writtenPartitionIds);
            details.datasetRowsWrittenCount = concreteOperation.report.datasetRowsWrittenCount;
            details.metricsRowsWrittenCount = concreteOperation.report.metricsRowsWrittenCount;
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
            result.result.warnings = source instanceof DamInfraScanResult ? new ArrayList<>(((DamInfraScanResult) source).warnings)
                    : source instanceof DamCanaryRunResult ? new ArrayList<>(((DamCanaryRunResult) source).warnings)
                    : source instanceof DamAgentFetchResult ? new ArrayList<>(((DamAgentFetchResult) source).warnings) : new ArrayList<>();
        }
        return result;
    }

    /**
     * Returns one infra operation by its operation type and id, from memory or from its
     * persisted report.
     */
    public synchronized DamOperation getMandatoryForType(@NonNull String infraName, @NonNull String operationType, @NonNull String operationId) throws NotFoundException {
        validatePaginatedOperationType(operationType);
        DamOperation operation = operationsById.get(operationId);
        if (operation == null || !infraName.equals(operation.infraName) || !hasOperationType(operation, operationType)) {
            final File reportFile = miraOperationArtifactsService.findInfraOperationReportFile(infraName, operationType, operationId);
            operation = reportFile == null ? null : buildPersistedOperationOrNull(reportFile);
            if (operation == null || !hasOperationType(operation, operationType)) {
                throw new NotFoundException("Unknown DAM operation: " + infraName + "/" + operationType + "/" + operationId);
            }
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
        if (operation.report != null) {
            operation.reportSummary = buildSummary(operation.report);
        }
    }

    public synchronized void attachCanaryRunReportPath(@NonNull DamCanaryRunOperation operation, @NonNull String reportPath) {
        operation.reportPath = reportPath;
        if (operation.report != null) {
            operation.reportSummary = buildSummary(operation.report);
        }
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

    public synchronized void attachOperationalMetricsFetchReportPath(@NonNull DamOperationalMetricsFetchOperation operation, @NonNull String reportPath) {
        operation.reportPath = reportPath;
    }

    public synchronized void markOperationRunning(@NonNull DamOperation operation) {
        operation.status = DamOperationStatus.RUNNING;
        if (operation.startTimestamp <= 0L) {
            operation.startTimestamp = System.currentTimeMillis();
        }
        operation.endTimestamp = 0L;
        operation.errorMessage = null;
    }

    public synchronized void abortOperation(@NonNull DamOperation operation, String errorMessage) {
        updateTerminalState(operation, DamOperationStatus.ABORTED, errorMessage);
    }

    public synchronized boolean abortCurrentOperation(@NonNull String infraName, @NonNull String operationId, String errorMessage) {
        final DamOperation operation = operationsById.get(operationId);
        if (operation != null && infraName.equals(operation.infraName) && isCurrent(operation)) {
            abortOperation(operation, errorMessage);
            return true;
        }
        return false;
    }

    public synchronized void failOperation(@NonNull DamOperation operation, String errorMessage) {
        updateTerminalState(operation, DamOperationStatus.FAILED, errorMessage);
    }

    public synchronized void cleanupInfra(@NonNull String infraName) {
        final List<String> operationIds = new ArrayList<>(operationIdsByInfra.removeAll(infraName));
        runningInfraScanOperationIdsByInfra.remove(infraName);
        runningCanaryRunOperationIdsByInfra.remove(infraName);
        for (String operationId : operationIds) {
            final DamOperation operation = operationsById.remove(operationId);
            if (operation instanceof DamLogFetchOperation) {
                operationIdsByAgent.remove(buildAgentKey(infraName, ((DamLogFetchOperation) operation).agentId), operationId);
            } else if (operation instanceof DamOperationalMetricsFetchOperation) {
                operationIdsByAgent.remove(buildAgentKey(infraName, ((DamOperationalMetricsFetchOperation) operation).agentId), operationId);
            }
        }
    }

    public synchronized void cleanupAgent(@NonNull String infraName, @NonNull String agentId) {
        final String agentKey = buildAgentKey(infraName, agentId);
        final List<String> operationIds = new ArrayList<>(operationIdsByAgent.removeAll(agentKey));
        for (String operationId : operationIds) {
            final DamOperation operation = operationsById.get(operationId);
            if (operation == null) {
                continue;
            }
            if (operation instanceof DamLogFetchOperation && agentId.equals(((DamLogFetchOperation) operation).agentId)) {
                operationIdsByInfra.remove(infraName, operationId);
                operationsById.remove(operationId);
            } else if (operation instanceof DamOperationalMetricsFetchOperation && agentId.equals(((DamOperationalMetricsFetchOperation) operation).agentId)) {
                operationIdsByInfra.remove(infraName, operationId);
                operationsById.remove(operationId);
            }
        }
    }

    /** @param status the terminal status to set */
    private void updateTerminalState(@NonNull DamOperation operation, @NonNull DamOperationStatus status, String errorMessage) {
        operation.status = status;
        operation.endTimestamp = System.currentTimeMillis();
        operation.errorMessage = errorMessage;
        if (operation instanceof DamInfraScanOperation) {
            runningInfraScanOperationIdsByInfra.remove(operation.infraName, operation.operationId);
        } else if (operation instanceof DamCanaryRunOperation) {
            runningCanaryRunOperationIdsByInfra.remove(operation.infraName, operation.operationId);
        }
    }

    /** @param result the scan result for which summary counts are derived */
    private DamInfraScanReportSummary buildSummary(@NonNull DamInfraScanResult result) {
        final DamInfraScanReportSummary summary = new DamInfraScanReportSummary();
        summary.updatedManagedOrDiscoveredCount = result.updatedManagedOrDiscoveredAgentIds.size();
        summary.newlyDiscoveredCount = result.newlyDiscoveredAgentIds.size();
        summary.stillIgnoredFoundCount = result.stillIgnoredFoundAgentIds.size();
        summary.notFoundManagedOrDiscoveredCount = result.notFoundManagedOrDiscoveredAgentIds.size();
        summary.ignoredNotFoundCount = result.ignoredNotFoundAgentIds.size();
        summary.archivedFoundCount = result.archivedFoundAgentIds.size();
        return summary;
    }

    /** @param result the uptime result for which summary counts are derived */
    private DamCanaryRunReportSummary buildSummary(@NonNull DamCanaryRunResult result) {
        final DamCanaryRunReportSummary summary = new DamCanaryRunReportSummary();
        summary.selectedCount = result.selectedAgentIds.size();
        summary.successfulCount = result.successfulAgentIds.size();
        summary.failedCount = result.failedAgentIds.size();
        return summary;
    }

    /** @param operation the operation whose best available timestamp is returned */
    long getOperationSortTimestamp(@NonNull DamOperation operation) {
        if (operation.startTimestamp > 0L) {
            return operation.startTimestamp;
        }
        if (operation.queuedTimestamp > 0L) {
            return operation.queuedTimestamp;
        }
        return operation.endTimestamp;
    }

    /**
     * @param left the current candidate, which can be null
     * @param right the candidate that can supersede the current one
     */
    private <T extends DamOperation> T latestOperation(@Nullable T left, @NonNull T right) {
        return left == null || getOperationSortTimestamp(right) > getOperationSortTimestamp(left) ? right : left;
    }

    /**
     * @param snapshotTimestamp inclusive upper bound for artifact discovery
     */
    private List<InfraOperationCandidate> listInfraOperationCandidates(@NonNull String infraName, @NonNull String operationType, long snapshotTimestamp) {
        final List<DamOperation> inMemoryOperations = new ArrayList<>();
        synchronized (this) {
            for (String operationId : operationIdsByInfra.get(infraName)) {
                final DamOperation operation = operationsById.get(operationId);
                if (operation != null && hasOperationType(operation, operationType)) {
                    inMemoryOperations.add(snapshotOperation(operation, false));
                }
            }
        }
        final List<InfraOperationCandidate> candidates = new ArrayList<>();
        for (DamOperation operation : inMemoryOperations) {
            final boolean current = isCurrent(operation);
            final MiraOperationArtifactsService.ReportFileReference reportReference = current ? null : getReportFileReference(infraName, operation);
            if (reportReference != null && !miraOperationArtifactsService.isWithinSnapshot(reportReference, snapshotTimestamp)) {
                continue;
            }
            final long sortTimestamp = reportReference != null ? reportReference.sortTimestamp() : getPaginatedOperationSortTimestamp(operation);
            if (sortTimestamp <= 0L || sortTimestamp > snapshotTimestamp) {
                continue;
            }
            final String operationKey = reportReference != null ? reportReference.operationKey() : "memory:" + operation.operationId;
            candidates.add(new InfraOperationCandidate(current, sortTimestamp, operationKey, operation, null));
        }
        for (var reference : miraOperationArtifactsService.listInfraReportFileReferences(infraName, operationType, snapshotTimestamp)) {
            candidates.add(new InfraOperationCandidate(false, reference.sortTimestamp(), reference.operationKey(), null, reference.file()));
        }
        return candidates;
    }

    /** @param operationType the external type string to validate against supported paginated types */
    private void validatePaginatedOperationType(@NonNull String operationType) {
        Preconditions.checkArgument("infra-scan".equals(operationType)
                || "canary-run".equals(operationType)
                || "log-fetch".equals(operationType)
                || "operational-metrics-fetch".equals(operationType), "Unsupported DAM operation type: %s", operationType);
    }

    /**
     * @param operation the operation whose type is tested
     * @param operationType the external paginated operation-type string
     */
    private boolean hasOperationType(@NonNull DamOperation operation, @NonNull String operationType) {
        return ("infra-scan".equals(operationType) && operation instanceof DamInfraScanOperation)
                || ("canary-run".equals(operationType) && operation instanceof DamCanaryRunOperation)
                || ("log-fetch".equals(operationType) && operation instanceof DamLogFetchOperation)
                || ("operational-metrics-fetch".equals(operationType) && operation instanceof DamOperationalMetricsFetchOperation);
    }

    /** @param operation the operation whose persisted path is inspected */
    private MiraOperationArtifactsService.@Nullable ReportFileReference getReportFileReference(@NonNull String infraName, @NonNull DamOperation operation) {
        final String reportPath = getOperationReportPath(operation);
        return StringUtils.isBlank(reportPath)
                ? null
                : miraOperationArtifactsService.toInfraReportFileReference(infraName, new File(reportPath));
    }

    /** @param operation the operation whose persisted path is requested */
    private @Nullable String getOperationReportPath(@NonNull DamOperation operation) {
        if (operation instanceof DamInfraScanOperation) {
            return ((DamInfraScanOperation) operation).reportPath;
        }
        if (operation instanceof DamCanaryRunOperation) {
            return ((DamCanaryRunOperation) operation).reportPath;
        }
        if (operation instanceof DamLogFetchOperation) {
            return ((DamLogFetchOperation) operation).reportPath;
        }
        if (operation instanceof DamOperationalMetricsFetchOperation) {
            return ((DamOperationalMetricsFetchOperation) operation).reportPath;
        }
        return null;
    }

    /** @param operation the in-memory operation used for page ordering */
    private long getPaginatedOperationSortTimestamp(@NonNull DamOperation operation) {
        if (!isCurrent(operation) && operation.endTimestamp > 0L) {
            return operation.endTimestamp;
        }
        return getOperationSortTimestamp(operation);
    }

    /**
     * @param left the first candidate in descending page order
     * @param right the second candidate being compared
     */
    private int compareCandidates(@NonNull InfraOperationCandidate left, @NonNull InfraOperationCandidate right) {
        final int currentComparison = Boolean.compare(right.current(), left.current());
        if (currentComparison != 0) {
            return currentComparison;
        }
        final int timestampComparison = Long.compare(right.sortTimestamp(), left.sortTimestamp());
        if (timestampComparison != 0) {
            return timestampComparison;
        }
        return right.operationKey().compareTo(left.operationKey());
    }

    /** @param candidate the candidate evaluated against the forward pagination boundary */
    private boolean isAfterBoundary(@NonNull InfraOperationCandidate candidate, @NonNull OperationsPageBoundary boundary) {
        if (!boundary.hasBoundary()) {
            return true;
        }
        final InfraOperationCandidate boundaryCandidate = new InfraOperationCandidate(
                boundary.current(), boundary.sortTimestamp(), boundary.operationKey(), null, null);
        return compareCandidates(candidate, boundaryCandidate) > 0;
    }

    /** @param requestedLimit the optional caller-supplied page size */
    private int normalizeOperationsLimit(@Nullable Integer requestedLimit) {
        if (requestedLimit == null) {
            return DEFAULT_OPERATIONS_PAGE_SIZE;
        }
        Preconditions.checkArgument(requestedLimit > 0, "Operations limit must be positive");
        return Math.min(requestedLimit, MAX_OPERATIONS_PAGE_SIZE);
    }

    /**
     * @param beforeOperationKey the optional opaque page key
     * @param expectedOperationType the only operation type accepted by the endpoint
     */
    private OperationsPageBoundary decodeOperationsPageBoundary(@Nullable String beforeOperationKey, @NonNull String expectedOperationType) {
        if (StringUtils.isBlank(beforeOperationKey) || "null".equalsIgnoreCase(beforeOperationKey)) {
            return new OperationsPageBoundary(expectedOperationType, System.currentTimeMillis(), false, false, 0L, "");
        }
        Preconditions.checkArgument(beforeOperationKey.length() <= MAX_OPERATIONS_PAGE_KEY_LENGTH, "Operations pagination key is too long");
        try {
            final byte[] bytes = Base64.getUrlDecoder().decode(beforeOperationKey);
            try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes))) {
                final int version = input.readInt();
                final String operationType = input.readUTF();
                final long snapshotTimestamp = input.readLong();
                final boolean hasBoundary = input.readBoolean();
                final boolean current = input.readBoolean();
                final long sortTimestamp = input.readLong();
                final String operationKey = input.readUTF();
                Preconditions.checkArgument(version == OPERATIONS_PAGE_KEY_VERSION, "Unsupported operations pagination key version");
                Preconditions.checkArgument(expectedOperationType.equals(operationType), "Operations pagination key does not match the requested operation type");
                Preconditions.checkArgument(snapshotTimestamp > 0L, "Invalid operations pagination key snapshot");
                Preconditions.checkArgument(!hasBoundary || sortTimestamp > 0L, "Invalid operations pagination key timestamp");
                Preconditions.checkArgument(!hasBoundary || StringUtils.isNotBlank(operationKey), "Invalid operations pagination boundary");
                Preconditions.checkArgument(input.available() == 0, "Invalid trailing operations pagination key data");
                return new OperationsPageBoundary(operationType, snapshotTimestamp, hasBoundary, current, sortTimestamp, operationKey);
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid operations pagination key", e);
        }
    }

    /** @param boundary the pagination state encoded as an opaque key */
    private String encodeOperationsPageBoundary(@NonNull OperationsPageBoundary boundary) {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream output = new DataOutputStream(bytes)) {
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

    private record OperationsPageBoundary(
            String operationType,
            long snapshotTimestamp,
            boolean hasBoundary,
            boolean current,
            long sortTimestamp,
            String operationKey) {}

    private record InfraOperationCandidate(
            boolean current,
            long sortTimestamp,
            String operationKey,
            @Nullable DamOperation operation,
            @Nullable File reportFile) {}

    private record ResolvedInfraOperationCandidate(InfraOperationCandidate candidate, DamOperation operation) {}

    /** @param owner the authenticated context from which the creator is derived */
    private String getOperationCreator(@NonNull AuthCtx owner) {
        if (owner.getAssociatedDSSUser() != null) {
            return owner.getAssociatedDSSUser();
        }
        return owner.getIdentifier();
    }

    /** @param operation the operation whose lifecycle status is tested */
    private boolean isCurrent(@NonNull DamOperation operation) {
        return operation.status == DamOperationStatus.QUEUED || operation.status == DamOperationStatus.RUNNING;
    }

    /**
     * @param operation the operation that may target an agent
     * @param agentId the agent identifier being matched
     */
    private boolean appliesToAgent(@NonNull DamOperation operation, @NonNull String agentId) {
        if (operation instanceof DamInfraScanOperation) {
            return false;
        }
        if (operation instanceof DamCanaryRunOperation) {
            return false;
        }
        if (operation instanceof DamLogFetchOperation) {
            return agentId.equals(((DamLogFetchOperation) operation).agentId);
        }
        if (operation instanceof DamOperationalMetricsFetchOperation) {
            return agentId.equals(((DamOperationalMetricsFetchOperation) operation).agentId);
        }
        return false;
    }

    /**
     * @param operation the operation to snapshot
     * @param includeReport whether the heavy report should be materialized in the snapshot
     */
    private DamOperation snapshotOperation(@NonNull DamOperation operation, boolean includeReport) {
        if (operation instanceof DamInfraScanOperation) {
            return snapshotInfraScanOperation((DamInfraScanOperation) operation, includeReport);
        }
        if (operation instanceof DamCanaryRunOperation) {
            return snapshotCanaryRunOperation((DamCanaryRunOperation) operation, includeReport);
        }
        if (operation instanceof DamLogFetchOperation) {
            final DamLogFetchOperation logFetchOperation = (DamLogFetchOperation) operation;
            final DamLogFetchOperation snapshot = new DamLogFetchOperation();
            copyCommonFields(logFetchOperation, snapshot);
            snapshot.agentId = logFetchOperation.agentId;
            snapshot.reportPath = logFetchOperation.reportPath;
            if (includeReport) {
                snapshot.report = loadLogFetchReport(logFetchOperation);
            }
            return snapshot;
        }
        if (operation instanceof DamOperationalMetricsFetchOperation) {
            final DamOperationalMetricsFetchOperation operationalMetricsFetchOperation = (DamOperationalMetricsFetchOperation) operation;
            final DamOperationalMetricsFetchOperation snapshot = new DamOperationalMetricsFetchOperation();
            copyCommonFields(operationalMetricsFetchOperation, snapshot);
            snapshot.agentId = operationalMetricsFetchOperation.agentId;
            snapshot.reportPath = operationalMetricsFetchOperation.reportPath;
            if (includeReport) {
                snapshot.report = loadOperationalMetricsFetchReport(operationalMetricsFetchOperation);
            }
            return snapshot;
        }
        return (DamOperation) JSON.deepCopy(operation);
    }

    /** @param operationId the operation whose private future-history key is derived */
    private static String buildFutureHistoryKey(@NonNull String operationId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(operationId), "Operation id is required");
        return "mira-operation-" + operationId;
    }

    /**
     * @param operation the new in-memory operation
     * @param owner the authenticated initiator used for the creator field
     * @param infraName the managed infra targeted by the operation
     * @param triggerType the reason that started the operation
     */
    private void initializeRunningOperation(@NonNull DamOperation operation, @NonNull AuthCtx owner, @NonNull String infraName, @NonNull DamOperationTriggerType triggerType) {
        initializeOperation(operation, owner, infraName, triggerType);
        operation.status = DamOperationStatus.RUNNING;
        operation.startTimestamp = System.currentTimeMillis();
    }

    /**
     * @param operation the new in-memory operation
     * @param owner the authenticated initiator used for the creator field
     * @param infraName the managed infra targeted by the operation
     * @param triggerType the reason that queued the operation
     */
    private void initializeQueuedOperation(@NonNull DamOperation operation, @NonNull AuthCtx owner, @NonNull String infraName, @NonNull DamOperationTriggerType triggerType) {
        initializeOperation(operation, owner, infraName, triggerType);
        operation.status = DamOperationStatus.QUEUED;
        operation.queuedTimestamp = System.currentTimeMillis();
    }

    /**
     * @param operation the operation being initialized in memory
     * @param owner the authenticated initiator used for the creator field
     * @param infraName the managed infra targeted by the operation
     * @param triggerType the reason that started or queued the operation
     */
    private void initializeOperation(@NonNull DamOperation operation, @NonNull AuthCtx owner, @NonNull String infraName, @NonNull DamOperationTriggerType triggerType) {
        operation.operationId = UUID.randomUUID().toString();
        operation.infraName = infraName;
        operation.createdBy = getOperationCreator(owner);
        operation.createdByDisplayName = null;
        operation.triggerType = triggerType;
        operation.futureHistoryKey = buildFutureHistoryKey(operation.operationId);
    }

    /** @param operation the operation whose in-memory index entries are inserted */
    private void registerOperation(@NonNull DamOperation operation) {
        operationsById.put(operation.operationId, operation);
        operationIdsByInfra.put(operation.infraName, operation.operationId);
    }

    /**
     * @param operation the agent-scoped operation
     * @param agentId the agent identifier included in the lookup key
     */
    private void indexAgentOperation(@NonNull DamOperation operation, @NonNull String agentId) {
        operationIdsByAgent.put(buildAgentKey(operation.infraName, agentId), operation.operationId);
    }

    /**
     * @param infraName the managed infra identifier
     * @param agentId the agent identifier
     * @param operationClass the agent-fetch operation type requested
     */
    private <T extends DamOperation> T getCurrentAgentFetchOperation(@NonNull String infraName, @NonNull String agentId, @NonNull Class<T> operationClass) {
        for (String operationId : operationIdsByAgent.get(buildAgentKey(infraName, agentId))) {
            final DamOperation operation = operationsById.get(operationId);
            if (operationClass.isInstance(operation) && isCurrent(operation)) {
                return operationClass.cast(operation);
            }
        }
        return null;
    }

    /**
     * @param infraName the managed infra identifier
     * @param agentId the agent identifier used to build the index key
     */
    private LinkedHashSet<String> getOperationIdsForAgent(@NonNull String infraName, @NonNull String agentId) {
        return new LinkedHashSet<>(operationIdsByAgent.get(buildAgentKey(infraName, agentId)));
    }

    /** @param operation the infra scan operation to copy into a snapshot */
    private DamInfraScanOperation snapshotInfraScanOperation(@NonNull DamInfraScanOperation operation, boolean includeReport) {
        final DamInfraScanOperation snapshot = new DamInfraScanOperation();
        copyCommonFields(operation, snapshot);
        snapshot.reportPath = operation.reportPath;
        snapshot.reportSummary = copySummary(operation.reportSummary);
        if (includeReport) {
            snapshot.report = loadReportSnapshot(operation);
        }
        return snapshot;
    }

    /** @param operation the uptime operation to copy into a snapshot */
    private DamCanaryRunOperation snapshotCanaryRunOperation(@NonNull DamCanaryRunOperation operation, boolean includeReport) {
        final DamCanaryRunOperation snapshot = new DamCanaryRunOperation();
        copyCommonFields(operation, snapshot);
        snapshot.reportPath = operation.reportPath;
        snapshot.reportSummary = copySummary(operation.reportSummary);
        if (includeReport) {
            snapshot.report = loadCanaryRunReport(operation);
        }
        return snapshot;
    }

    /** @param operation the infra scan whose result is loaded from memory or artifact storage */
    private DamInfraScanResult loadReportSnapshot(@NonNull DamInfraScanOperation operation) {
        if (operation.report != null) {
            final DamInfraScanResult reportSnapshot = (DamInfraScanResult) JSON.deepCopy(operation.report);
            reportSnapshot.operationId = operation.operationId;
            reportSnapshot.infraName = operation.infraName;
            return reportSnapshot;
        }
        if (StringUtils.isBlank(operation.reportPath)) {
            return null;
        }
        try {
            final DamOperationResult persisted = miraOperationArtifactsService.readResult(new File(operation.reportPath));
            if (persisted instanceof DamInfraScanResult) {
                return (DamInfraScanResult) persisted;
            }
            throw new IllegalStateException("Unexpected DAM operation result type for infra scan report: " + persisted.getClass().getName());
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read DAM infra scan report for operation " + operation.operationId, e);
        }
    }

    /** @param operation the uptime operation whose result is loaded from memory or artifact storage */
    private DamCanaryRunResult loadCanaryRunReport(@NonNull DamCanaryRunOperation operation) {
        if (operation.report != null) {
            final DamCanaryRunResult reportSnapshot = (DamCanaryRunResult) JSON.deepCopy(operation.report);
            reportSnapshot.operationId = operation.operationId;
            reportSnapshot.infraName = operation.infraName;
            return reportSnapshot;
        }
        if (StringUtils.isBlank(operation.reportPath)) {
            return null;
        }
        try {
            final DamOperationResult persisted = miraOperationArtifactsService.readResult(new File(operation.reportPath));
            if (persisted instanceof DamCanaryRunResult) {
                return (DamCanaryRunResult) persisted;
            }
            throw new IllegalStateException("Unexpected DAM operation result type for uptime test run report: " + persisted.getClass().getName());
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read DAM uptime test run report for operation " + operation.operationId, e);
        }
    }

    /** @param operation the log-fetch operation whose result is loaded from memory or artifact storage */
    private DamDatasetFetchResult loadLogFetchReport(@NonNull DamLogFetchOperation operation) {
        if (operation.report != null) {
            final DamDatasetFetchResult reportSnapshot = (DamDatasetFetchResult) JSON.deepCopy(operation.report);
            reportSnapshot.operationId = operation.operationId;
            reportSnapshot.infraName = operation.infraName;
            reportSnapshot.agentId = operation.agentId;
            return reportSnapshot;
        }
        if (StringUtils.isBlank(operation.reportPath)) {
            return null;
        }
        try {
            final DamOperationResult persisted = miraOperationArtifactsService.readResult(new File(operation.reportPath));
            if (persisted instanceof DamDatasetFetchResult) {
                return (DamDatasetFetchResult) persisted;
            }
            throw new IllegalStateException("Unexpected DAM operation result type for log fetch report: " + persisted.getClass().getName());
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read DAM log fetch report for operation " + operation.operationId, e);
        }
    }

    /** @param operation the metrics-fetch operation whose result is loaded from memory or artifact storage */
    private DamOperationalMetricsFetchResult loadOperationalMetricsFetchReport(@NonNull DamOperationalMetricsFetchOperation operation) {
        if (operation.report != null) {
            final DamOperationalMetricsFetchResult reportSnapshot = (DamOperationalMetricsFetchResult) JSON.deepCopy(operation.report);
            reportSnapshot.operationId = operation.operationId;
            reportSnapshot.infraName = operation.infraName;
            reportSnapshot.agentId = operation.agentId;
            return reportSnapshot;
        }
        if (StringUtils.isBlank(operation.reportPath)) {
            return null;
        }
        try {
            final DamOperationResult persisted = miraOperationArtifactsService.readResult(new File(operation.reportPath));
            if (persisted instanceof DamOperationalMetricsFetchResult) {
                return (DamOperationalMetricsFetchResult) persisted;
            }
            throw new IllegalStateException("Unexpected DAM operation result type for operational metrics fetch report: " + persisted.getClass().getName());
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read DAM operational metrics fetch report for operation " + operation.operationId, e);
        }
    }

    /**
     * @param source the operation whose common state is copied
     * @param target the operation that receives the copied state
     */
    private void copyCommonFields(@NonNull DamOperation source, @NonNull DamOperation target) {
        target.operationId = source.operationId;
        target.infraName = source.infraName;
        target.status = source.status;
        target.createdBy = source.createdBy;
        target.createdByDisplayName = source.createdByDisplayName;
        target.triggerType = source.triggerType;
        target.queuedTimestamp = source.queuedTimestamp;
        target.startTimestamp = source.startTimestamp;
        target.endTimestamp = source.endTimestamp;
        target.futureHistoryKey = source.futureHistoryKey;
        target.errorMessage = source.errorMessage;
    }

    /** @param summary the scan summary to copy, which can be null */
    private DamInfraScanReportSummary copySummary(DamInfraScanReportSummary summary) {
        if (summary == null) {
            return null;
        }
        final DamInfraScanReportSummary copy = new DamInfraScanReportSummary();
        copy.updatedManagedOrDiscoveredCount = summary.updatedManagedOrDiscoveredCount;
        copy.newlyDiscoveredCount = summary.newlyDiscoveredCount;
        copy.stillIgnoredFoundCount = summary.stillIgnoredFoundCount;
        copy.notFoundManagedOrDiscoveredCount = summary.notFoundManagedOrDiscoveredCount;
        copy.ignoredNotFoundCount = summary.ignoredNotFoundCount;
        copy.archivedFoundCount = summary.archivedFoundCount;
        return copy;
    }

    /** @param summary the uptime summary to copy, which can be null */
    private DamCanaryRunReportSummary copySummary(DamCanaryRunReportSummary summary) {
        if (summary == null) {
            return null;
        }
        final DamCanaryRunReportSummary copy = new DamCanaryRunReportSummary();
        copy.selectedCount = summary.selectedCount;
        copy.successfulCount = summary.successfulCount;
        copy.failedCount = summary.failedCount;
        return copy;
    }

    /**
     * @param infraName the managed infra identifier
     * @param seenOperationIds operation identifiers already included from memory
     * @param operations the mutable result list receiving persisted snapshots
     */
    private void addPersistedInfraOperations(@NonNull String infraName, @NonNull LinkedHashSet<String> seenOperationIds, @NonNull List<DamOperation> operations) {
        for (File reportFile : miraOperationArtifactsService.listInfraReportFiles(infraName)) {
            final DamOperation persisted = buildPersistedOperationOrNull(reportFile);
            if (persisted == null || seenOperationIds.contains(persisted.operationId)) {
                continue;
            }
            operations.add(snapshotOperation(persisted, false));
            seenOperationIds.add(persisted.operationId);
        }
    }

    /**
     * @param infraName the managed infra identifier
     * @param agentId the agent identifier whose operations are merged
     * @param seenOperationIds operation identifiers already included from memory
     * @param operations the mutable result list receiving persisted snapshots
     */
    private void addPersistedAgentOperations(@NonNull String infraName, @NonNull String agentId, @NonNull LinkedHashSet<String> seenOperationIds, @NonNull List<DamOperation> operations) {
        for (File reportFile : miraOperationArtifactsService.listAgentReportFiles(infraName, agentId)) {
            final DamOperation persisted = buildPersistedOperationOrNull(reportFile);
            if (persisted == null || !appliesToAgent(persisted, agentId) || seenOperationIds.contains(persisted.operationId)) {
                continue;
            }
            operations.add(snapshotOperation(persisted, false));
            seenOperationIds.add(persisted.operationId);
        }
    }

    /**
     * @param infraName the managed infra identifier
     * @param operationId the requested operation identifier
     */
    private DamOperation loadPersistedInfraOperationOrNull(@NonNull String infraName, @NonNull String operationId) {
        final File reportFile = miraOperationArtifactsService.findInfraOperationReportFile(infraName, operationId);
        if (reportFile == null) {
            return null;
        }
        return buildPersistedOperationOrNull(reportFile);
    }

    /**
     * @param infraName the managed infra identifier
     * @param agentId the agent identifier used to find the artifact
     * @param operationId the requested operation identifier
     */
    private DamOperation loadPersistedAgentOperationOrNull(@NonNull String infraName, @NonNull String agentId, @NonNull String operationId) {
        final File reportFile = miraOperationArtifactsService.findAgentOperationReportFile(infraName, agentId, operationId);
        if (reportFile == null) {
            return null;
        }
        return buildPersistedOperationOrNull(reportFile);
    }

    /** @param reportFile the persisted result, which can be null or unreadable */
    private DamOperation buildPersistedOperationOrNull(@Nullable File reportFile) {
        if (reportFile == null) {
            return null;
        }
        try {
            final DamOperationResult result = miraOperationArtifactsService.readResult(reportFile);
            if (result instanceof DamInfraScanResult) {
                final DamInfraScanResult infraScanResult = (DamInfraScanResult) result;
                final DamInfraScanOperation operation = new DamInfraScanOperation();
                operation.operationId = infraScanResult.operationId;
                operation.infraName = infraScanResult.infraName;
                operation.status = infraScanResult.operationStatus == null ? DamOperationStatus.FINISHED : infraScanResult.operationStatus;
                operation.createdBy = infraScanResult.createdBy;
                operation.createdByDisplayName = infraScanResult.createdByDisplayName;
                operation.triggerType = infraScanResult.triggerType;
                operation.queuedTimestamp = infraScanResult.queuedTimestamp;
                operation.startTimestamp = infraScanResult.startTimestamp;
                operation.endTimestamp = infraScanResult.endTimestamp > 0L ? infraScanResult.endTimestamp : reportFile.lastModified();
                operation.errorMessage = infraScanResult.errorMessage;
                operation.reportPath = reportFile.getAbsolutePath();
                operation.reportSummary = buildSummary(infraScanResult);
                return operation;
            }
            if (result instanceof DamCanaryRunResult) {
                final DamCanaryRunResult canaryRunResult = (DamCanaryRunResult) result;
                final DamCanaryRunOperation operation = new DamCanaryRunOperation();
                operation.operationId = canaryRunResult.operationId;
                operation.infraName = canaryRunResult.infraName;
                operation.status = canaryRunResult.operationStatus == null ? DamOperationStatus.FINISHED : canaryRunResult.operationStatus;
                operation.createdBy = canaryRunResult.createdBy;
                operation.createdByDisplayName = canaryRunResult.createdByDisplayName;
                operation.triggerType = canaryRunResult.triggerType;
                operation.queuedTimestamp = canaryRunResult.queuedTimestamp;
                operation.startTimestamp = canaryRunResult.startTimestamp;
                operation.endTimestamp = canaryRunResult.endTimestamp > 0L ? canaryRunResult.endTimestamp : reportFile.lastModified();
                operation.errorMessage = canaryRunResult.errorMessage;
                operation.reportPath = reportFile.getAbsolutePath();
                operation.reportSummary = buildSummary(canaryRunResult);
                return operation;
            }
            if (result instanceof DamOperationalMetricsFetchResult) {
                return buildPersistedOperationalMetricsFetchOperation((DamOperationalMetricsFetchResult) result, reportFile);
            }
            if (!(result instanceof DamDatasetFetchResult)) {
                return null;
            }
            final DamDatasetFetchResult logFetchResult = (DamDatasetFetchResult) result;
            final DamLogFetchOperation operation = new DamLogFetchOperation();
            operation.operationId = logFetchResult.operationId;
            operation.infraName = logFetchResult.infraName;
            operation.agentId = logFetchResult.agentId;
            operation.status = logFetchResult.operationStatus == null ? DamOperationStatus.FINISHED : logFetchResult.operationStatus;
            operation.createdBy = logFetchResult.createdBy;
            operation.createdByDisplayName = logFetchResult.createdByDisplayName;
            operation.triggerType = logFetchResult.triggerType;
            operation.queuedTimestamp = logFetchResult.queuedTimestamp;
            operation.startTimestamp = logFetchResult.startTimestamp;
            operation.endTimestamp = logFetchResult.endTimestamp > 0L ? logFetchResult.endTimestamp : reportFile.lastModified();
            operation.errorMessage = logFetchResult.errorMessage;
            operation.reportPath = reportFile.getAbsolutePath();
            return operation;
        } catch (IOException e) {
            logger.debugV(e, "Could not read persisted DAM operation report %s", reportFile);
            return null;
        }
    }

    private String buildAgentKey(@NonNull String infraName, @NonNull String agentId) {
        return infraName + "\u0000" + agentId;
    }

    /** @param reportFile the persisted report file backing the operation */
    private @NonNull DamOperationalMetricsFetchOperation buildPersistedOperationalMetricsFetchOperation(
            @NonNull DamOperationalMetricsFetchResult result, @NonNull File reportFile) {
        final DamOperationalMetricsFetchOperation operation = new DamOperationalMetricsFetchOperation();
        operation.operationId = result.operationId;
        operation.infraName = result.infraName;
        operation.agentId = result.agentId;
        operation.status = result.operationStatus == null ? DamOperationStatus.FINISHED : result.operationStatus;
        operation.createdBy = result.createdBy;
        operation.createdByDisplayName = result.createdByDisplayName;
        operation.triggerType = result.triggerType;
        operation.queuedTimestamp = result.queuedTimestamp;
        operation.startTimestamp = result.startTimestamp;
        operation.endTimestamp = result.endTimestamp > 0L ? result.endTimestamp : reportFile.lastModified();
        operation.errorMessage = result.errorMessage;
        operation.reportPath = reportFile.getAbsolutePath();
        return operation;
    }

    // ================================================================================================================
    // PUBLIC API DTOS
    // ================================================================================================================
    @PartOfPublicAPI
    public static class OperationStatus {

        /** Public operation identifier. */
        public String id;

        /** Public operation type. */
        public String type;

        /** Managed infra identifier. */
        public String infraId;

        /** Agent identifier for agent-scoped operations, or null for infra-wide operations. */
        public String agentId;

        /** Lifecycle status with capitalized enum name. */
        public String status;

        /** Trigger origin with capitalized enum name. */
        public String trigger;

        /** Identifier of the user who initiated the operation. */
        public String initiator;

        /** Queue timestamp in milliseconds, or 0 when not reached. */
        public long queuedTimestamp;

        /** Execution start timestamp in milliseconds, or 0 when not reached. */
        public long startTimestamp;

        /** Completion timestamp in milliseconds, or 0 when not reached. */
        public long endTimestamp;

        /** Nullable progress percentage (currently always null). */
        public Double progress;

        /** Optional terminal or failure message. */
        public String errorMessage;
    }

    @PartOfPublicAPI
    public static class OperationResult {
        /** Public operation identifier. */
        public String operationId;
        public OperationResultDetails result;
    }

    @PartOfPublicAPI
    public static abstract class OperationResultDetails {
        /** Public operation identifier. */
        public String operationId;
        /** Managed infra identifier. */
        public String infraName;
        /** Operation status with capitalized enum name. */
        public String operationStatus;
        /** Identifier of the user who initiated the operation. */
        public String createdBy;
        /** Trigger origin with capitalized enum name. */
        public String triggerType;
        /** Optional operation-level error message. */
        public String errorMessage;
        /** Queue timestamp in milliseconds, or 0 when not reached. */
        public long queuedTimestamp;
        /** Execution start timestamp in milliseconds, or 0 when not reached. */
        public long startTimestamp;
        /** Completion timestamp in milliseconds, or 0 when not reached. */
        public long endTimestamp;
        public List<String> warnings = new ArrayList<>();
    }

    /* Frozen public payload. Operation-result result field */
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
    public static class UptimeTestOperationResult extends OperationResultDetails {
        public int maxParallelQueries;
        public List<String> selectedAgentIds = new ArrayList<>();
        public List<String> runningAgentIds = new ArrayList<>();
        public List<String> successfulAgentIds = new ArrayList<>();
        public List<String> failedAgentIds = new ArrayList<>();
        public List<UptimeTestAgentResult> agentResults = new ArrayList<>();
    }

    @PartOfPublicAPI
    public static class UptimeTestAgentResult {
        /** Public agent identifier. */
        public String agentId;
        public String agentName;
        /** Classified public response status. */
        public String responseStatus;
        public long responseTimeMs;
        public String errorDetails;
    }

    /* Frozen public payload. Shared by public fetch result fields */
    @PartOfPublicAPI
    public static abstract class AgentFetchOperationResult extends OperationResultDetails {
        /** Public agent identifier. */
        public String agentId;
        public String targetDatasetId;
        public List<String> informationMessages = new ArrayList<>();
        public List<String> writtenPartitionIds = new ArrayList<>();
        public Long datasetRowsWrittenCount;
    }

    /* Frozen public payload. Operation-result result field */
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
    // ================================================================================================================
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.operations");
}
