/*
 * Resets the stored MIRA telemetry and uptime data of selected agents, and cleans up after agents
 * or whole infrastructures are deleted. The reset flow has two steps. prepare validates a request
 * and lists the target datasets of the selected agents, saying per dataset whether it may be kept,
 * cleared or deleted, and fingerprints the combined deletion impact. reset repeats prepare under
 * the infra operation lock, checks the typed confirmation and the fingerprint, invalidates
 * publications, aborts running fetches, clears or deletes datasets, detaches deleted datasets from
 * agents, purges SQLite rows and rebuilds indexes from the kept datasets. The invalidate methods
 * run before a deletion and the purge methods after it.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.DatasetWriteCoordinationService;
import com.daltetra.dip.futures.FutureHistoryService;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryTrigger;
import com.daltetra.dip.mira.history.AgentHistoryAppendService;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseLogFetcher;
import com.daltetra.dip.mira.opentelemetry.OpenTelemetryTraceDispatcher;
import com.daltetra.dip.mira.operations.DamOperation;
import com.daltetra.dip.mira.storage.MiraLightLogsTable;
import com.daltetra.dip.mira.storage.MiraModelUsageTable;
import com.daltetra.dip.mira.storage.MiraPlatformOperationalMetricsTable;
import com.daltetra.dip.mira.storage.MiraPlatformUsageTable;
import com.daltetra.dip.mira.storage.MiraSQLiteStore;
import com.daltetra.dip.mira.storage.MiraToolCallsTable;
import com.daltetra.dip.mira.storage.MiraUptimeTestsTable;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * Holds no state of its own beyond the injected collaborators; each call keeps its working data in
 * locals, and resets on one infrastructure are serialized through the infra operation lock taken
 * in reset.
 */
@Service
public class MiraTelemetryAndUptimeResetService {

    @Autowired private TransactionService transactionService;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private DatasetDeletionService datasetDeletionService;
    @Autowired private DatasetWriteCoordinationService datasetWriteCoordinationService;
    @Autowired private TaggableObjectsDeletionService taggableObjectsDeletionService;
    /**
     * Source of the connection used by both purge methods, which write only while holding its
     * write lock.
     */
    @Autowired private MiraSQLiteStore miraSQLiteStore;
    @Autowired private MiraLightLogsTable lightLogsTable;
    @Autowired private MiraModelUsageTable modelUsageTable;
    @Autowired private MiraPlatformUsageTable platformUsageTable;
    @Autowired private MiraToolCallsTable toolCallsTable;
    @Autowired private MiraPlatformOperationalMetricsTable platformOperationalMetricsTable;
    @Autowired private MiraUptimeTestsTable uptimeTestsTable;
    /**
     * Per-agent log fetch state; purgeAgents deletes it only for the agent ids passed in its last
     * argument, not for every purged agent.
     */
    @Autowired private MiraLogFetchStateDAO logFetchStateDAO;
    @Autowired private MiraLightLogIndexingService lightLogIndexingService;
    @Autowired private MiraPermissionsService miraPermissionsService;
    @Autowired private MiraExecutionConcurrencyService concurrencyService;
    @Autowired private MiraOperationsRegistry operationsRegistry;
    @Autowired private FutureHistoryService futureHistoryService;
    @Autowired private FutureService futureService;
    /**
     * Invalidated before data is removed and told to forget agents or infrastructures after
     * deletion; reset and both purge methods reload the trace dispatcher config after touching it.
     */
    @Autowired private MiraAgentPublicationGuard publicationGuard;
    @Autowired private MiraAgentMonitoringStatusSnapshotService monitoringStatusSnapshotService;
    @Autowired private AgentHistoryAppendService agentHistoryAppendService;
    @Autowired private ApplicationEventPublisher applicationEventPublisher;
    @Autowired private OpenTelemetryTraceDispatcher openTelemetryTraceDispatcher;

    /**
     * Builds the dialog model without changing anything, and reset calls it again so its checks
     * run against current state. Throws IllegalArgumentException for a malformed request, and lets
     * through whatever loadSelection throws for missing objects or missing admin rights on an
     * agent.
     */
    public Preparation prepare(@NonNull AuthCtx authCtx, @NonNull ResetRequest request) throws Exception {
        List<KnownAgent> allAgents = new ArrayList<>();
        Set<String> readableAgentKeys = new HashSet<>();
        Selection selection;
        // One read transaction covers the selection and the scan of every infra's agents, so the
        // full agent list and the readable-agent set come from the same snapshot.
        try (Transaction _ = transactionService.beginRead()) {
            selection = loadSelection(authCtx, request);
            // All infrastructures are scanned, not only the requested one, because a dataset can
            // be referenced by agents elsewhere, and those count as other agents below.
            for (AbstractMiraInfra infra : infrasDAO.listUnsafe()) {
                if (infra == null) continue;
                List<KnownAgent> agents = agentsDAO.listForInfraUnsafe(infra.name);
                allAgents.addAll(agents);
                for (KnownAgent agent : agents) {
                    // Read permission only decides whether another agent is listed by name; agents
                    // the user cannot read are still counted.
                    if (miraPermissionsService.getAgentPermissions(authCtx, infra, agent).read) {
                        readableAgentKeys.add(buildAgentKey(agent.infrastructureName, agent.id));
                    }
                }
            }
        }

        // Maps dataset id to action; put returning an earlier value reveals a duplicate, so two
        // choices for the same id throw even when both actions are the same.
        Map<String, DatasetAction> requestedActions = new HashMap<>();
        for (DatasetChoice choice : request.datasets == null ? List.<DatasetChoice>of() : request.datasets) {
            if (choice == null || StringUtils.isBlank(choice.datasetId) || choice.action == null) {
                throw new IllegalArgumentException("Each dataset choice must have an id and an action");
            }
            if (requestedActions.put(choice.datasetId, choice.action) != null) {
                throw new IllegalArgumentException("A dataset may only be selected once: " + choice.datasetId);
            }
        }

        // Only each selected agent's target dataset becomes an option, in selection order; two
        // selected agents with the same target yield one option listing both.
        Map<String, List<KnownAgent>> selectedReferences = new LinkedHashMap<>();
        for (KnownAgent agent : selection.agents()) {
            if (StringUtils.isNotBlank(agent.targetDatasetId)) {
                selectedReferences.computeIfAbsent(agent.targetDatasetId, _ -> new ArrayList<>()).add(agent);
            }
        }
        // Rejects a choice for any dataset that is not a selected agent's target, such as a
        // dataset used only by a business KPI.
        if (!selectedReferences.keySet().containsAll(requestedActions.keySet())) {
            throw new IllegalArgumentException("A dataset choice is not associated with the selected agents");
        }

        Set<String> selectedAgentKeys = new HashSet<>();
        for (KnownAgent agent : selection.agents()) {
            selectedAgentKeys.add(buildAgentKey(agent.infrastructureName, agent.id));
        }

        Preparation preparation = new Preparation();
        // The exact phrase the user must type, compared in reset after trimming and ignoring case.
        // One agent gives its display name, or its id when the name is blank; three agents give
        // "Reset telemetry and uptime data for 3 agents in infrastructure " plus the infra display
        // name or name.
        preparation.expectedConfirmation = selection.agents().size() == 1
                ? "Reset telemetry and uptime data for agent " + StringUtils.defaultIfBlank(selection.agents().get(0).displayName, selection.agents().get(0).id)
                : "Reset telemetry and uptime data for " + selection.agents().size()
                + " agents in infrastructure " + StringUtils.defaultIfBlank(selection.infra().getDisplayName(), selection.infra().name);
        preparation.agentCount = selection.agents().size();

        for (Map.Entry<String, List<KnownAgent>> datasetRefs : selectedReferences.entrySet()) {
            DatasetOption option = new DatasetOption();
            option.datasetId = datasetRefs.getKey();
            for (KnownAgent selectedAgent : datasetRefs.getValue()) {
                option.selectedAgents.add(toDatasetAgentReference(selectedAgent));
            }
            // Datasets the request does not mention default to KEEP.
            option.action = requestedActions.getOrDefault(datasetRefs.getKey(), DatasetAction.KEEP);
            // Counts agents outside the selection whose referenced datasets (target, topic
            // modeling or KPI) include this one. The key joins infra and id, so agents with the
            // same id on different infrastructures stay distinct.
            for (KnownAgent agent : allAgents) {
                String key = buildAgentKey(agent.infrastructureName, agent.id);
                if (selectedAgentKeys.contains(key) || !getReferencedDatasetIds(agent).contains(datasetRefs.getKey())) {
                    continue;
                }
                ++option.otherAgentCount;
                if (readableAgentKeys.contains(key)) {
                    option.otherAgents.add(toDatasetAgentReference(agent));
                } else {
                    ++option.inaccessibleOtherAgentCount;
                }
            }
            // Sorted by infra name, then agent id, so repeated calls list them in the same order.
            option.otherAgents.sort(Comparator.<DatasetAgentReference, String>comparing(a -> a.infraName).thenComparing(a -> a.agentId));

            DatasetLocUtils.DatasetLoc loc;
            SerializedDataset serializedDataset;
            // Any failure to resolve or read the dataset is treated as a missing dataset instead
            // of failing the whole preparation.
            try {
                loc = DatasetLocUtils.DatasetLoc.resolveFull(datasetRefs.getKey()).toDatasetLoc();
                try (Transaction _ = transactionService.beginRead()) {
                    serializedDataset = datasetsDAO.getOrNullUnsafe(loc);
                }
            } catch (Exception e) {
                serializedDataset = null;
                loc = null;
            }
            option.exists = serializedDataset != null;

            // Order of precedence: sharing outside the selection disables both actions; a missing
            // dataset can only be deleted, which lets reset drop the dangling references;
            // otherwise each action is enabled by its own permission probe.
            if (option.otherAgentCount > 0) {
                option.clearDisabledReason = "A dataset shared with agents outside the current selection cannot be cleared.";
                option.deleteDisabledReason = "A dataset shared with agents outside the current selection cannot be deleted.";
            } else if (serializedDataset == null) {
                option.clearDisabledReason = "This dataset no longer exists.";
                option.canDelete = true;
            } else {
                // Clearing needs WRITE_CONF on the dataset's project; the check signals denial by
                // throwing.
                try (Transaction _ = transactionService.beginRead()) {
                    permissionsService.checkProjectPrivileges(authCtx, loc.getProjectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
                    option.canClear = true;
                } catch (Exception e) {
                    option.clearDisabledReason = "You need write permissions on the dataset project.";
                }
                // Deletion is probed by running the same permission check and impact computation a
                // real delete needs, in its own read transaction; any exception disables delete.
                try (Transaction _ = transactionService.beginRead()) {
                    var deletionRequest = new TaggableObjectsDeletionService.DeletionRequestItem(loc.getProjectKey(), ITaggingService.TaggableType.DATASET, loc.getId());
                    taggableObjectsDeletionService.failIfCannotDelete(deletionRequest, authCtx);
                    taggableObjectsDeletionService.computeDeletionImpact(loc.getProjectKey(), serializedDataset, deletionRequest,
                            Set.of(new TaggableObjectsService.TaggableObjectRef(loc.getProjectKey(), ITaggingService.TaggableType.DATASET, loc.getId())), authCtx);
                    option.canDelete = true;
                } catch (Exception e) {
                    option.deleteDisabledReason = "You do not have permission to delete this dataset or one of its dependencies.";
                }
            }
            preparation.datasets.add(option);
        }
        // Compute the combined impact of deleting all selected datasets, and fingerprint it so that
        // reset can detect whether the impact changed since it was shown.
        preparation.deletionImpact = new TaggableObjectsDeletionService.DeletionImpact();
        // Only datasets the user chose to delete contribute to the combined impact.
        List<DatasetOption> selectedDeleteOptions = preparation.datasets.stream()
                .filter(option -> option.action == DatasetAction.DELETE)
                .toList();
        // The combined impact is computed only when every chosen delete is allowed; otherwise the
        // impact stays empty and the fingerprint stays null.
        if (!selectedDeleteOptions.isEmpty() && selectedDeleteOptions.stream().allMatch(option -> option.canDelete)) {
            try (var _ = transactionService.beginRead()) {
                Map<String, Set<TaggableObjectsDeletionService.DeletionRequestItem>> requestedDeleteItems = new LinkedHashMap<>();
                Set<TaggableObjectsService.TaggableObjectRef> datasetRefs = new LinkedHashSet<>();
                for (DatasetOption option : selectedDeleteOptions) {
                    DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.DatasetLoc.resolveFull(option.datasetId).toDatasetLoc();
                    // A dataset that no longer exists adds nothing to the impact, though it stays
                    // deletable.
                    if (datasetsDAO.getOrNullUnsafe(loc) == null) continue;
                    var deletionRequest = new TaggableObjectsDeletionService.DeletionRequestItem(loc.getProjectKey(), ITaggingService.TaggableType.DATASET, loc.getId());
                    // dropData is set the same way as in reset, so the previewed impact and the
                    // actual deletion concern the same request.
                    deletionRequest.options.dropData = true;
                    // Requests are grouped per project because each computeDeletionImpact call
                    // takes one project key, while every call receives the full set of requested
                    // dataset refs.
                    requestedDeleteItems.computeIfAbsent(loc.getProjectKey(), _ -> new LinkedHashSet<>()).add(deletionRequest);
                    datasetRefs.add(new TaggableObjectsService.TaggableObjectRef(loc.getProjectKey(), ITaggingService.TaggableType.DATASET, loc.getId()));
                }
                var combinedImpact = new TaggableObjectsDeletionService.DeletionImpact();
                for (var deletionRequestForProject : requestedDeleteItems.entrySet()) {
                    combinedImpact.merge(taggableObjectsDeletionService.computeDeletionImpact(deletionRequestForProject.getKey(),
                            deletionRequestForProject.getValue(), Set.of(), datasetRefs, authCtx));
                }
                preparation.deletionImpact = combinedImpact;
                // Each deleted ref becomes projectKey, type and id separated by NUL; the strings
                // are sorted so their order cannot change the hash, joined with newlines and
                // hashed with SHA-256. reset compares this value with the one the client sends
                // back.
                preparation.deletionImpactFingerprint = DigestUtils.sha256Hex(StringUtils.join(combinedImpact.toDeletedRefs()
                        .stream().map(ref -> ref.projectKey + "\0" + ref.type + "\0" + ref.id).sorted().toList(), '\n'));
            } catch (Exception e) {
                // If the impact cannot be computed, all chosen deletes become disallowed, so reset
                // rejects them.
                for (DatasetOption option : selectedDeleteOptions) {
                    option.canDelete = false;
                    option.deleteDisabledReason = "You do not have permission to delete this dataset or one of its dependencies.";
                }
            }
        }
        return preparation;
    }

    /**
     * The request must carry the confirmation and fingerprint from a prior prepare. Dataset work
     * comes before the telemetry purge; when clearing or deletion fails, purge and rebuild still
     * run if at least one dataset was cleared or deleted, and the failure is thrown at the end.
     */
    public void reset(@NonNull AuthCtx authCtx, @NonNull ResetRequest request) throws Exception {
        boolean publicationInvalidated = false;
        // prepare runs inside the lock so validation and execution see the same state for this
        // infrastructure.
        try (var unusedLock = concurrencyService.acquireInfraOperationLock(request.infraName)) {
            Preparation preparation = prepare(authCtx, request);
            // Trimmed and compared ignoring case, so " reset telemetry and uptime data for agent A
            // " matches for agent A; a null confirmation never matches.
            if (!StringUtils.equalsIgnoreCase(StringUtils.trim(request.confirmation), preparation.expectedConfirmation)) {
                throw new IllegalArgumentException("The reset confirmation text is incorrect");
            }

            Map<String, DatasetOption> optionsById = new HashMap<>();
            for (DatasetOption option : preparation.datasets) optionsById.put(option.datasetId, option);
            Set<String> datasetsToClear = new LinkedHashSet<>();
            Set<String> datasetsToDelete = new LinkedHashSet<>();
            // Each choice is checked again against the fresh preparation; KEEP choices are
            // skipped.
            for (DatasetChoice choice : request.datasets == null ? List.<DatasetChoice>of() : request.datasets) {
                DatasetOption option = optionsById.get(choice.datasetId);
                if (choice.action == DatasetAction.CLEAR) {
                    if (option == null || !option.canClear) throw new IllegalArgumentException("Dataset cannot be cleared: " + choice.datasetId);
                    datasetsToClear.add(choice.datasetId);
                } else if (choice.action == DatasetAction.DELETE) {
                    if (option == null || !option.canDelete) throw new IllegalArgumentException("Dataset cannot be deleted: " + choice.datasetId);
                    datasetsToDelete.add(choice.datasetId);
                }
            }
            // Needed only when something is deleted. A null fingerprint cannot pass with deletes,
            // because prepare leaves one only when deletes were disallowed, and those were
            // rejected above.
            if (!datasetsToDelete.isEmpty() && !StringUtils.equals(request.deletionImpactFingerprint, preparation.deletionImpactFingerprint)) {
                throw new IllegalArgumentException("The dataset deletion impact changed. Reopen the reset dialog and review it again.");
            }

            // loadSelection inside prepare has already checked these ids for presence, uniqueness
            // and admin rights.
            List<String> resetAgentIds = new ArrayList<>(request.agentIds);
            // Invalidation happens before fetches are aborted or data is touched; the flag makes
            // the outer finally reload the dispatcher config even if a later step throws.
            publicationGuard.invalidateAgents(request.infraName, resetAgentIds);
            publicationInvalidated = true;
            abortAgentFetches(authCtx, request.infraName, resetAgentIds);
            // Stops at the first failed clear; datasets cleared before it are still reported as
            // cleared.
            DatasetClearResult clearResult = clearDatasets(authCtx, datasetsToClear);
            Set<String> clearedDatasetIds = clearResult.clearedDatasetIds();
            IllegalStateException datasetDataFailure = clearResult.failure();
            Set<String> deletedDatasetIds = new LinkedHashSet<>();
            // Deletion is skipped entirely once a clear has failed.
            if (datasetDataFailure == null && !datasetsToDelete.isEmpty()) {
                Map<String, Set<TaggableObjectsDeletionService.DeletionRequestItem>> deleteRequests = new LinkedHashMap<>();
                Map<TaggableObjectsDeletionService.DeletionRequestItem, TaggableObjectsService.TaggableObject> objectsByRequest = new LinkedHashMap<>();
                Set<TaggableObjectsService.TaggableObjectRef> requestedRefs = new HashSet<>();
                // Each dataset is read again to pair its request with the current object; datasets
                // gone since prepare are skipped.
                try (Transaction _ = transactionService.beginRead()) {
                    for (String datasetId : datasetsToDelete) {
                        DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.DatasetLoc.resolveFull(datasetId).toDatasetLoc();
                        SerializedDataset dataset = datasetsDAO.getOrNullUnsafe(loc);
                        if (dataset == null) continue;
                        var deletionRequest = new TaggableObjectsDeletionService.DeletionRequestItem(loc.getProjectKey(), ITaggingService.TaggableType.DATASET, loc.getId());
                        deletionRequest.options.dropData = true;
                        deleteRequests.computeIfAbsent(loc.getProjectKey(), _ -> new LinkedHashSet<>()).add(deletionRequest);
                        objectsByRequest.put(deletionRequest, dataset);
                        requestedRefs.add(new TaggableObjectsService.TaggableObjectRef(loc.getProjectKey(), ITaggingService.TaggableType.DATASET, loc.getId()));
                    }
                }
                var combinedDeletionResult = new TaggableObjectsDeletionService.DeletionResult();
                boolean deletionFailed = false;
                // Projects are deleted one by one and failures are accumulated instead of stopping
                // the loop, so a failure in one project does not prevent deletes in the others.
                for (var deleteForProject : deleteRequests.entrySet()) {
                    var result = taggableObjectsDeletionService.delete_NT(deleteForProject.getValue(), objectsByRequest,
                            deleteForProject.getKey(), requestedRefs, authCtx);
                    combinedDeletionResult.mergeFrom(result);
                    // A fatal message, ERROR severity or any per-item error counts as a failure.
                    deletionFailed |= result.anyFatal() || result.maxSeverity == InfoMessage.Severity.ERROR
                            || (result.deletionItemErrors != null && !result.deletionItemErrors.isEmpty());
                }
                if (deletionFailed) {
                    datasetDataFailure = new IllegalStateException("Failed to delete one or more datasets: " + combinedDeletionResult.report());
                }
                // A dataset counts as deleted only if it is now absent, whatever the deletion
                // result reported.
                try (var _ = transactionService.beginRead()) {
                    for (String datasetId : datasetsToDelete) {
                        DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.DatasetLoc.resolveFull(datasetId).toDatasetLoc();
                        if (datasetsDAO.getOrNullUnsafe(loc) == null) deletedDatasetIds.add(datasetId);
                    }
                }
            }
            if (!deletedDatasetIds.isEmpty()) {
                // One write transaction as the logged-in user detaches deleted datasets from each
                // reset agent; the history batch is written after commit.
                try (RWTransaction tx = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                    AgentHistoryAppendService.Batch agentHistoryBatch = agentHistoryAppendService.newBatchAfterCommit(
                            AgentHistoryTrigger.EXPLICIT_REQUEST, authCtx);
                    for (String agentId : resetAgentIds) {
                        KnownAgent agent = agentsDAO.getMandatoryUnsafe(request.infraName, agentId);
                        // Deep copy taken before any edit so the history entry records the before
                        // and after states.
                        KnownAgent previousAgent = (KnownAgent) JSON.deepCopy(agent);
                        boolean changed = false;
                        Set<String> removedBusinessKPIIds = new HashSet<>();
                        // Losing the target dataset also turns off scheduled log fetching and
                        // resets its post action.
                        if (deletedDatasetIds.contains(agent.targetDatasetId)) {
                            agent.targetDatasetId = "";
                            agent.scheduledLogFetchEnabled = false;
                            agent.scheduledFetchPostAction = KnownAgent.ScheduledFetchPostAction.DO_NOTHING;
                            changed = true;
                        }
                        // Removes KPIs whose dataset was deleted and collects their ids so the
                        // main KPI reference is cleared when it pointed to one of them.
                        int kpiCount = agent.businessKPIs == null ? 0 : agent.businessKPIs.size();
                        if (kpiCount > 0) agent.businessKPIs.removeIf(kpi -> {
                            boolean remove = kpi != null && deletedDatasetIds.contains(kpi.datasetId);
                            if (remove && kpi.id != null) {
                                removedBusinessKPIIds.add(kpi.id);
                            }
                            return remove;
                        });
                        if (kpiCount > 0 && agent.businessKPIs.size() != kpiCount) changed = true;
                        if (removedBusinessKPIIds.contains(agent.mainBusinessKPIId)) {
                            agent.mainBusinessKPIId = null;
                            changed = true;
                        }
                        // Evaluated before the ids are set to null; losing any of the three
                        // topic-modeling datasets disables topic modeling, and changed is already
                        // true in that case.
                        boolean topicModelingDatasetDeleted = deletedDatasetIds.contains(agent.questionsAnswersDatasetId)
                                || deletedDatasetIds.contains(agent.modeledTopicsRawDatasetId)
                                || deletedDatasetIds.contains(agent.modeledTopicsAggregatedDatasetId);
                        if (deletedDatasetIds.contains(agent.questionsAnswersDatasetId)) {
                            agent.questionsAnswersDatasetId = null;
                            changed = true;
                        }
                        if (deletedDatasetIds.contains(agent.modeledTopicsRawDatasetId)) {
                            agent.modeledTopicsRawDatasetId = null;
                            changed = true;
                        }
                        if (deletedDatasetIds.contains(agent.modeledTopicsAggregatedDatasetId)) {
                            agent.modeledTopicsAggregatedDatasetId = null;
                            changed = true;
                        }
                        if (topicModelingDatasetDeleted) {
                            agent.enableTopicModeling = false;
                        }
                        // Only agents that actually changed are saved and added to history.
                        if (changed) {
                            agentsDAO.save(agent);
                            agentHistoryBatch.add(previousAgent, agent);
                        }
                    }
                    tx.commit("Reset Mira telemetry and uptime data on " + request.infraName);
                }
            }
            // Throws before purging only when nothing was cleared or deleted; after partial
            // success the purge and rebuild go on and the failure is thrown at the end.
            if (datasetDataFailure != null && clearedDatasetIds.isEmpty() && deletedDatasetIds.isEmpty()) {
                throw datasetDataFailure;
            }

            // Cleared and deleted datasets are excluded from index rebuild, and the selected
            // agents whose target they were have their log fetch state deleted.
            Set<String> datasetsToRebuild = new HashSet<>(clearedDatasetIds);
            datasetsToRebuild.addAll(deletedDatasetIds);
            Set<String> logFetchStateAgentIds = new HashSet<>();
            for (DatasetOption option : preparation.datasets) {
                if (datasetsToRebuild.contains(option.datasetId)) {
                    for (DatasetAgentReference selectedAgent : option.selectedAgents) {
                        logFetchStateAgentIds.add(selectedAgent.agentId);
                    }
                }
            }
            // Telemetry rows are purged for every reset agent, whatever was chosen for the
            // datasets.
            purgeAgents(request.infraName, resetAgentIds, false, logFetchStateAgentIds);

            try {
                // Kept datasets are indexed again after the purge; the finally schedules a status
                // refresh for each reset agent even if the rebuild throws.
                rebuildIndexesFromRetainedDatasets(request.infraName, preparation.datasets, datasetsToRebuild);
            } finally {
                for (String agentId : resetAgentIds) monitoringStatusSnapshotService.scheduleMonitoringStatusRefresh(request.infraName, agentId);
            }
            if (datasetDataFailure != null) throw datasetDataFailure;
        } finally {
            // Reloads the dispatcher whenever publication was invalidated, including when a later
            // step failed.
            if (publicationInvalidated) openTelemetryTraceDispatcher.reloadConfig();
        }
    }

    /**
     * Clears datasets in order and stops at the first failure, returning the ids cleared so far
     * plus the failure instead of throwing. For A, B and C with B failing, the result holds A and
     * a failure naming B; C is not tried.
     */
    private DatasetClearResult clearDatasets(AuthCtx authCtx, Set<String> datasetIds) {
        Set<String> cleared = new LinkedHashSet<>();
        for (String datasetId : datasetIds) {
            try {
                DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.DatasetLoc.resolveFull(datasetId).toDatasetLoc();
                SerializedDataset ds;
                try (Transaction _ = transactionService.beginRead()) {
                    // If this read throws, the catch below turns it into a failure result like any
                    // other clear error.
                    ds = datasetsDAO.getMandatoryUnsafe(loc);
                }
                InfoMessage.InfoMessages messages = datasetDeletionService.clearDatasetData_NT(authCtx, Dataset.fromSerialized(ds), true, true);
                // A fatal message or ERROR severity fails the clear; warnings do not.
                if (messages.anyFatal() || messages.maxSeverity == InfoMessage.Severity.ERROR) {
                    return new DatasetClearResult(cleared,
                            new IllegalStateException("Failed to clear dataset " + datasetId + ": " + messages.report()));
                }
                cleared.add(datasetId);
            } catch (Exception e) {
                return new DatasetClearResult(cleared,
                        new IllegalStateException("Failed to clear dataset " + datasetId, e));
            }
        }
        return new DatasetClearResult(cleared, null);
    }

    /**
     * Rebuilds indexes from kept datasets that existed at prepare time and have selected agents.
     * Each dataset's failure is logged and collected; the first is thrown at the end with the
     * later ones added as suppressed.
     */
    private void rebuildIndexesFromRetainedDatasets(String infraName, List<DatasetOption> datasets, Set<String> touchedDatasetIds) throws Exception {
        AbstractMiraInfra infra;
        try (Transaction _ = transactionService.beginRead()) {
            infra = infrasDAO.getMandatoryUnsafe(infraName);
        }
        // Infrastructures that do not support the rebuild skip it.
        if (!infra.supportsRetainedDatasetIndexRebuild()) {
            return;
        }
        // Runs as internal admin, so the user's permissions do not limit reading the dataset or
        // starting fetchers.
        AuthCtx internalAuthCtx = DSSAuthCtx.internalAdminAuthWithInMemoryAPIKey();
        Exception firstFailure = null;
        for (DatasetOption dataset : datasets) {
            // Skips datasets missing at prepare time, cleared or deleted in this reset, or not the
            // target of any selected agent.
            if (!dataset.exists || touchedDatasetIds.contains(dataset.datasetId) || dataset.selectedAgents.isEmpty()) {
                continue;
            }
            try {
                Map<String, BaseLogFetcher> logFetchersByAgentId = new LinkedHashMap<>();
                SerializedDataset serializedDataset;
                try (Transaction _ = transactionService.beginRead()) {
                    serializedDataset = datasetsDAO.getOrNullUnsafe(DatasetLocUtils.DatasetLoc.resolveFull(dataset.datasetId).toDatasetLoc());
                    if (serializedDataset != null) {
                        for (DatasetAgentReference selectedAgent : dataset.selectedAgents) {
                            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, selectedAgent.agentId);
                            // One log fetcher per selected agent, keyed by agent id, is handed to
                            // the indexing service.
                            logFetchersByAgentId.put(agent.id, infra.startLogFetch(internalAuthCtx, agent));
                        }
                    }
                }
                    // A dataset removed since prepare only produces a warning.
                    if (serializedDataset == null) {
                        logger.warnV("Cannot rebuild MIRA indexes from retained dataset %s because it no longer exists", dataset.datasetId);
                        continue;
                    }
                    // The dataset write lock is held for the whole rebuild so no concurrent write
                    // to the dataset runs alongside it.
                    try (var unusedWriteLock = datasetWriteCoordinationService.acquireWriteLock(serializedDataset)) {
                        lightLogIndexingService.rebuildFromInteractionLogsDataset(internalAuthCtx, Dataset.fromSerialized(serializedDataset),
                        infraName, logFetchersByAgentId);
                    }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops at once instead of continuing with the
                // remaining datasets.
                Thread.currentThread().interrupt();
                throw e;
            } catch (Exception e) {
                Exception datasetFailure = new IllegalStateException("Failed to rebuild MIRA indexes from retained dataset " + dataset.datasetId, e);
                logger.warnV(datasetFailure, "Failed to rebuild MIRA indexes from retained dataset %s; continuing with the remaining datasets",
                        dataset.datasetId);
                if (firstFailure == null) firstFailure = datasetFailure;
                else firstFailure.addSuppressed(datasetFailure);
            }
        }
        if (firstFailure != null) throw firstFailure;
    }

    /**
     * Before agents are deleted by request: invalidates their publications, aborts their fetches
     * and aborts the infra's current scan.
     */
    public void invalidateBeforeAgentDeletion(@NonNull AuthCtx authCtx, @NonNull String infraName, @NonNull List<String> agentIds) {
        invalidateAgentPublications(authCtx, infraName, agentIds);
        abortOperation(authCtx, operationsRegistry.getCurrentInfraScanOperation(infraName));
    }

    /**
     * Same as above without aborting the current infra scan.
     */
    public void invalidateBeforeAgentDeletionFromInfraScan(@NonNull AuthCtx authCtx, @NonNull String infraName, @NonNull List<String> agentIds) {
        invalidateAgentPublications(authCtx, infraName, agentIds);
    }

    /**
     * Before an infrastructure is deleted: also aborts its current canary run.
     */
    public void invalidateBeforeInfraDeletion(@NonNull AuthCtx authCtx, @NonNull String infraName, @NonNull List<String> agentIds) {
        invalidateAgentPublications(authCtx, infraName, agentIds);
        abortOperation(authCtx, operationsRegistry.getCurrentInfraScanOperation(infraName));
        abortOperation(authCtx, operationsRegistry.getCurrentCanaryRunOperation(infraName));
    }

    /**
     * Invalidates first, then aborts the fetches.
     */
    private void invalidateAgentPublications(AuthCtx authCtx, String infraName, List<String> agentIds) {
        publicationGuard.invalidateAgents(infraName, agentIds);
        abortAgentFetches(authCtx, infraName, agentIds);
    }

    /**
     * Runs after agents are deleted: failures are logged, not thrown, and the finally forgets the
     * agents in the guard and reloads the dispatcher in every case. Every listed agent's log fetch
     * state is deleted as well.
     */
    public void purgeAgentsAfterDeletion(@NonNull String infraName, @NonNull List<String> agentIds) {
        try {
            purgeAgents(infraName, agentIds, false, new HashSet<>(agentIds));
        } catch (Exception e) {
            logger.errorV(e, "Failed to purge telemetry and uptime data for deleted agents %s on %s", agentIds, infraName);
        } finally {
            publicationGuard.forgetAgents(infraName, agentIds);
            openTelemetryTraceDispatcher.reloadConfig();
        }
    }

    /**
     * Deletes the infrastructure's rows from all six telemetry tables in one commit; an error
     * rolls back and is only logged. The finally closes a still-open connection, forgets the
     * infrastructure in the guard and reloads the dispatcher.
     */
    public void purgeInfraAfterDeletion(@NonNull String infraName) {
        SQLConnectionProvider.SQLConnectionWrapper connection = null;
        try {
            connection = miraSQLiteStore.openConnection();
            try (var _ = miraSQLiteStore.lockWrites()) {
                modelUsageTable.deleteForInfra(connection, infraName);
                platformUsageTable.deleteForInfra(connection, infraName);
                lightLogsTable.deleteForInfra(connection, infraName);
                toolCallsTable.deleteForInfra(connection, infraName);
                platformOperationalMetricsTable.deleteForInfra(connection, infraName);
                uptimeTestsTable.deleteForInfra(connection, infraName);
                connection.commit();
            }
        } catch (Exception e) {
            SQLUtils.unsafeRollbackAndClose(connection);
            // Set to null after rollback-and-close so the finally does not close it a second time.
            connection = null;
            logger.errorV(e, "Failed to purge telemetry and uptime data for deleted infrastructure %s", infraName);
        } finally {
            if (connection != null) {
                try { connection.close(); }
                catch (SQLException e) { logger.warnV(e, "Failed to close MIRA SQLite connection after deleting infrastructure %s", infraName); }
            }
            publicationGuard.forgetInfrastructure(infraName);
            openTelemetryTraceDispatcher.reloadConfig();
        }
    }

    /**
     * Expects the caller's read transaction. Agent ids must be non-blank and unique, so a list
     * holding the same id twice throws; the caller needs admin rights on each agent.
     */
    private Selection loadSelection(AuthCtx authCtx, ResetRequest request) throws Exception {
        if (StringUtils.isBlank(request.infraName) || request.agentIds == null || request.agentIds.isEmpty()) {
            throw new IllegalArgumentException("An infrastructure and at least one agent are required");
        }
        // Keeps request order and reveals duplicates by being smaller than the list.
        LinkedHashSet<String> uniqueAgentIds = new LinkedHashSet<>(request.agentIds);
        if (uniqueAgentIds.size() != request.agentIds.size() || uniqueAgentIds.stream().anyMatch(StringUtils::isBlank)) {
            throw new IllegalArgumentException("Agent ids must be non-empty and unique");
        }
        AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(request.infraName);
        List<KnownAgent> agents = new ArrayList<>();
        for (String agentId : uniqueAgentIds) {
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(request.infraName, agentId);
            miraPermissionsService.checkAgentAdmin(authCtx, infra, agent);
            agents.add(agent);
        }
        return new Selection(infra, agents);
    }

    /**
     * Deletes each agent's rows from six tables in one transaction under the store's write lock,
     * then deletes log fetch state for the separately given ids, logs the totals and requests
     * status refreshes. A failed delete rolls back every agent's deletions and is rethrown,
     * leaving fetch state and events untouched.
     */
    private void purgeAgents(String infraName, List<String> agentIds, boolean notifySnapshot, Set<String> agentIdsWithWatermarksToDelete) throws Exception {
        long lightLogs = 0;
        long modelUsages = 0;
        long platformUsages = 0;
        long toolCalls = 0;
        long platformMetrics = 0;
        long uptimeTests = 0;
        SQLConnectionProvider.SQLConnectionWrapper connection = null;
        try {
            connection = miraSQLiteStore.openConnection();
            try (var _ = miraSQLiteStore.lockWrites()) {
                for (String agentId : agentIds) {
                    modelUsages += modelUsageTable.delete(connection, infraName, agentId);
                    platformUsages += platformUsageTable.delete(connection, infraName, agentId);
                    lightLogs += lightLogsTable.delete(connection, infraName, agentId);
                    toolCalls += toolCallsTable.delete(connection, infraName, agentId);
                    platformMetrics += platformOperationalMetricsTable.delete(connection, infraName, agentId);
                    uptimeTests += uptimeTestsTable.delete(connection, infraName, agentId, null, null);
                }
                // A single commit covers every agent and every table.
                connection.commit();
            }
        } catch (Exception e) {
            SQLUtils.unsafeRollbackAndClose(connection);
            connection = null;
            throw e;
        } finally {
            if (connection != null) connection.close();
        }
        // Reached only after a successful commit.
        for (String agentId : agentIdsWithWatermarksToDelete) logFetchStateDAO.delete(infraName, agentId);
        logger.infoV("Purged DAM telemetry on %s for %d agent(s): lightLogs=%d, modelUsages=%d, platformUsages=%d, toolCalls=%d, platformMetrics=%d, uptimeTests=%d",
                infraName, agentIds.size(), lightLogs, modelUsages, platformUsages, toolCalls, platformMetrics, uptimeTests);
        // A runtime-status refresh event is published for each purged agent.
        for (String agentId : agentIds) {
            applicationEventPublisher.publishEvent(new MiraAgentRuntimeStatusRefreshRequestedEvent(this, infraName, agentId));
            if (notifySnapshot) monitoringStatusSnapshotService.scheduleMonitoringStatusRefresh(infraName, agentId);
        }
    }

    /**
     * Aborts both the log fetch and the operational metrics fetch of each agent.
     */
    private void abortAgentFetches(AuthCtx authCtx, String infraName, List<String> agentIds) {
        for (String agentId : agentIds) {
            abortOperation(authCtx, operationsRegistry.getCurrentLogFetchOperation(infraName, agentId));
            abortOperation(authCtx, operationsRegistry.getCurrentOperationalMetricsFetchOperation(infraName, agentId));
        }
    }

    /**
     * Null means nothing is running. A failure to abort the backing job is only logged; the
     * registry entry is aborted either way.
     */
    private void abortOperation(AuthCtx authCtx, DamOperation operation) {
        if (operation == null) return;
        try {
            FutureHistoryService.FutureHistoryItem item = futureHistoryService.getExactMatchOrNull(operation.futureHistoryKey);
            // The job is aborted only when the history item carries a job id.
            if (item != null && StringUtils.isNotBlank(item.jobId)) {
                futureService.abort(item.jobId, authCtx);
            }
        } catch (Exception e) {
            logger.warnV(e, "Failed to interrupt invalidated DAM operation %s", operation.operationId);
        }
        operationsRegistry.abortCurrentOperation(operation.infraName, operation.operationId,
                "DAM operation invalidated because its agent was reset or deleted");
    }

    /**
     * Collects every non-blank dataset id an agent points at: target, the three topic-modeling
     * datasets and KPI datasets, skipping null KPIs. prepare uses it to find agents outside the
     * selection that share a dataset.
     */
    private Set<String> getReferencedDatasetIds(KnownAgent agent) {
        Set<String> datasetIds = new HashSet<>();
        if (StringUtils.isNotBlank(agent.targetDatasetId)) datasetIds.add(agent.targetDatasetId);
        if (StringUtils.isNotBlank(agent.questionsAnswersDatasetId)) datasetIds.add(agent.questionsAnswersDatasetId);
        if (StringUtils.isNotBlank(agent.modeledTopicsRawDatasetId)) datasetIds.add(agent.modeledTopicsRawDatasetId);
        if (StringUtils.isNotBlank(agent.modeledTopicsAggregatedDatasetId)) datasetIds.add(agent.modeledTopicsAggregatedDatasetId);
        for (KnownAgent.AgentBusinessKPI kpi : agent.businessKPIs == null ? List.<KnownAgent.AgentBusinessKPI>of() : agent.businessKPIs) {
            if (kpi != null && StringUtils.isNotBlank(kpi.datasetId)) datasetIds.add(kpi.datasetId);
        }
        return datasetIds;
    }

    /**
     * The NUL separator keeps keys distinct, e.g. infra "a" with agent "bc" differs from infra
     * "ab" with agent "c".
     */
    private static String buildAgentKey(String infraName, String agentId) {
        return infraName + "\0" + agentId;
    }

    private static DatasetAgentReference toDatasetAgentReference(KnownAgent agent) {
        DatasetAgentReference reference = new DatasetAgentReference();
        reference.infraName = agent.infrastructureName;
        reference.agentId = agent.id;
        reference.displayName = agent.displayName;
        return reference;
    }

    /**
     * The loaded infrastructure and its selected agents, in request order.
     */
    private record Selection(AbstractMiraInfra infra, List<KnownAgent> agents) {}
    /**
     * Ids cleared before any failure, plus that failure, or null when every clear succeeded.
     */
    private record DatasetClearResult(Set<String> clearedDatasetIds, @Nullable IllegalStateException failure) {}

    /**
     * KEEP leaves the dataset as it is; reset takes no action for it.
     */
    @UIModel
    public enum DatasetAction { KEEP, CLEAR, DELETE }

    @UIModel
    public static class DatasetChoice {
        public String datasetId;
        public DatasetAction action;
    }

    /**
     * Sent to both prepare and reset; confirmation and fingerprint are only checked by reset and
     * come from the Preparation shown to the user.
     */
    @UIModel
    public static class ResetRequest {
        public String infraName;
        public List<String> agentIds = new ArrayList<>();
        public List<DatasetChoice> datasets = new ArrayList<>();
        public String confirmation;
        /**
         * Must equal the fingerprint from prepare whenever any dataset is deleted.
         */
        public String deletionImpactFingerprint;
    }

    @UIModel
    public static class DatasetAgentReference {
        public String infraName;
        public String agentId;
        public String displayName;
    }

    /**
     * One entry per distinct target dataset of the selected agents.
     */
    @UIModel
    public static class DatasetOption {
        public String datasetId;
        public boolean exists;
        public List<DatasetAgentReference> selectedAgents = new ArrayList<>();
        public List<DatasetAgentReference> otherAgents = new ArrayList<>();
        /**
         * Counts every agent outside the selection that references the dataset; otherAgents lists
         * only readable ones, and inaccessibleOtherAgentCount counts the rest.
         */
        public int otherAgentCount;
        public int inaccessibleOtherAgentCount;
        /**
         * The requested action, or KEEP when the request named none.
         */
        public DatasetAction action;
        public boolean canClear;
        public String clearDisabledReason;
        public boolean canDelete;
        public String deleteDisabledReason;
    }

    @UIModel
    public static class Preparation {
        public String expectedConfirmation;
        public int agentCount;
        public List<DatasetOption> datasets = new ArrayList<>();
        /**
         * Combined impact of the chosen deletes; empty unless every chosen delete was allowed and
         * its impact was computed.
         */
        public TaggableObjectsDeletionService.DeletionImpact deletionImpact;
        /**
         * Null when no combined impact was computed.
         */
        public String deletionImpactFingerprint;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.telemetry-reset");
}
