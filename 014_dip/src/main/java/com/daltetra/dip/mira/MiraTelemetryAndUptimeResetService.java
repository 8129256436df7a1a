package com.daltetra.dip.mira;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.datasets.DatasetAccessCoordinationService;
import com.daltetra.dip.futures.FutureHistoryService;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.mira.alerting.AlertConfigurationReconciliationService;
import com.daltetra.dip.mira.alerting.AlertLifecycleActor;
import com.daltetra.dip.mira.datamodel.BusinessKPI;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryContext;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryTrigger;
import com.daltetra.dip.mira.history.AgentHistoryAppendService;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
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
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Preconditions;
import com.google.gson.JsonElement;

import java.sql.SQLException;
import java.time.Instant;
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
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
public class MiraTelemetryAndUptimeResetService {
    @Autowired private TransactionService transactionService;
    @Autowired private TranslationService translationService;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private MiraManagedFlowSetupService miraManagedFlowSetupService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private DatasetDeletionService datasetDeletionService;
    @Autowired private DatasetAccessCoordinationService datasetAccessCoordinationService;
    @Autowired private TaggableObjectsDeletionService taggableObjectsDeletionService;
    @Autowired private MiraSQLiteStore miraSQLiteStore;
    @Autowired private MiraLightLogsTable lightLogsTable;
    @Autowired private MiraModelUsageTable modelUsageTable;
    @Autowired private MiraPlatformUsageTable platformUsageTable;
    @Autowired private MiraToolCallsTable toolCallsTable;
    @Autowired private MiraPlatformOperationalMetricsTable platformOperationalMetricsTable;
    @Autowired private MiraUptimeTestsTable uptimeTestsTable;
    @Autowired private MiraLogFetchStateDAO logFetchStateDAO;
    @Autowired private FilesBasedMiraOperationalMetricsFetchStateDAO operationalMetricsFetchStateDAO;
    @Autowired private MiraPermissionsService miraPermissionsService;
    @Autowired private MiraOperationsRegistry operationsRegistry;
    @Autowired private FutureHistoryService futureHistoryService;
    @Autowired private AgentHistoryAppendService agentHistoryAppendService;
    @Autowired private AlertConfigurationReconciliationService alertConfigurationReconciliationService;
    @Autowired private ApplicationEventPublisher applicationEventPublisher;
    @Autowired private OpenTelemetryTraceDispatcher openTelemetryTraceDispatcher;

    public Preparation prepare(@NonNull AuthCtx authenticatedUser, @NonNull ResetRequest request) throws Exception {
        record Selection(AbstractMiraInfra infra, List<KnownAgent> agents) {}
        Selection selection;
        List<KnownAgent> allSystemAgents = new ArrayList<>();
        Set<String> readableAgentKeys = new HashSet<>();
        try (Transaction tx = transactionService.beginRead()) {
            if (StringUtils.isBlank(request.infraName) || request.agentIds == null || request.agentIds.isEmpty()) {
                throw new IllegalArgumentException("An infrastructure and at least one agent are required");
            }
            LinkedHashSet<String> selectedAgentIds = new LinkedHashSet<>(request.agentIds);
            if (selectedAgentIds.size() != request.agentIds.size() || selectedAgentIds.stream().anyMatch(StringUtils::isBlank)) {
                throw new IllegalArgumentException("Agent ids must be non-empty and unique");
            }

            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(request.infraName);
            List<KnownAgent> selectedAgents = new ArrayList<>();
            for (String agentId : selectedAgentIds) {
                KnownAgent agent = agentsDAO.getMandatoryUnsafe(request.infraName, agentId);
                miraPermissionsService.checkAgentAdmin(authenticatedUser, infra, agent);
                selectedAgents.add(agent);
            }
            selection = new Selection(infra, selectedAgents);
            for (AbstractMiraInfra scopedInfra : infrasDAO.listUnsafe()) {
                if (scopedInfra == null) continue;
                List<KnownAgent> infraAgents = agentsDAO.listForInfraUnsafe(scopedInfra.name);
                allSystemAgents.addAll(infraAgents);
                for (KnownAgent agent : infraAgents) {
                    if (miraPermissionsService.getAgentPermissions(authenticatedUser, scopedInfra, agent).read) {
                        readableAgentKeys.add(buildAgentKey(agent.infrastructureName, agent.id));
                    }
                }
            }
        }

        Map<String, DatasetAction> actionByDatasetId = new HashMap<>();
        for (DatasetChoice choice : request.datasets == null ? List.<DatasetChoice>of() : request.datasets) {
            if (choice == null || StringUtils.isBlank(choice.datasetId) || choice.action == null) {
                throw new IllegalArgumentException("Each dataset choice must have an id and an action");
            }
            if (actionByDatasetId.put(choice.datasetId, choice.action) != null) {
                throw new IllegalArgumentException("A dataset may only be selected once: " + choice.datasetId);
            }
        }

        Map<String, List<KnownAgent>> selectedAgentsByDataset = new LinkedHashMap<>();
        for (KnownAgent agent : selection.agents()) {
            if (StringUtils.isNotBlank(agent.targetDatasetId)) {
                selectedAgentsByDataset.computeIfAbsent(agent.targetDatasetId, ignored -> new ArrayList<>()).add(agent);
            }
        }
        if (!selectedAgentsByDataset.keySet().containsAll(actionByDatasetId.keySet())) {
            throw new IllegalArgumentException("A dataset choice is not associated with the selected agents");
        }
        Set<String> selectedAgentKeys = new HashSet<>();
        for (KnownAgent agent : selection.agents()) selectedAgentKeys.add(buildAgentKey(agent.infrastructureName, agent.id));

        Preparation preparation = new Preparation();
        if (selection.agents().size() == 1) {
            KnownAgent agent = selection.agents().get(0);
            preparation.expectedConfirmation = "Reset telemetry and uptime data for agent " + StringUtils.defaultIfBlank(agent.displayName, agent.id);
        } else {
            preparation.expectedConfirmation = "Reset telemetry and uptime data for " + selection.agents().size()
                    + " agents in infrastructure " + StringUtils.defaultIfBlank(selection.infra().getDisplayName(), selection.infra().name);
        }
        preparation.agentCount = selection.agents().size();

        for (Map.Entry<String, List<KnownAgent>> entry : selectedAgentsByDataset.entrySet()) {
            DatasetOption option = new DatasetOption();
            option.datasetId = entry.getKey();
            for (KnownAgent agent : entry.getValue()) option.selectedAgents.add(toDatasetAgentReference(agent));
            option.action = actionByDatasetId.getOrDefault(entry.getKey(), DatasetAction.KEEP);
            for (KnownAgent agent : allSystemAgents) {
                String key = buildAgentKey(agent.infrastructureName, agent.id);
                if (selectedAgentKeys.contains(key) || !getReferencedDatasetIds(agent).contains(entry.getKey())) {
                    continue;
                }
                option.otherAgentCount++;
                if (readableAgentKeys.contains(key)) {
                    option.otherAgents.add(toDatasetAgentReference(agent));
                } else {
                    option.inaccessibleOtherAgentCount++;
                }
            }
            option.otherAgents.sort(Comparator.comparing((DatasetAgentReference ref) -> ref.infraName).thenComparing(ref -> ref.agentId));

            DatasetLocUtils.DatasetLoc loc;
            SerializedDataset dataset;
            try {
                loc = DatasetLocUtils.DatasetLoc.resolveFull(entry.getKey()).toDatasetLoc();
                try (Transaction tx = transactionService.beginRead()) {
                    dataset = datasetsDAO.getOrNullUnsafe(loc);
                }
            } catch (Exception ignored) {
                loc = null;
                dataset = null;
            }
            option.exists = dataset != null;
            if (option.otherAgentCount > 0) {
                option.clearDisabledReason = "A dataset shared with agents outside the current selection cannot be cleared.";
                option.deleteDisabledReason = "A dataset shared with agents outside the current selection cannot be deleted.";
                preparation.datasets.add(option);
                continue;
            }
            if (dataset == null || loc == null) {
                option.clearDisabledReason = "This dataset no longer exists.";
                option.canDelete = true;
                preparation.datasets.add(option);
                continue;
            }

            try (Transaction tx = transactionService.beginRead()) {
                permissionsService.checkProjectPrivileges(authenticatedUser, loc.getProjectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
                option.canClear = true;
            } catch (Exception e) {
                option.clearDisabledReason = "You need write permissions on the dataset project.";
            }

            try (Transaction tx = transactionService.beginRead()) {
                TaggableObjectsDeletionService.DeletionRequestItem item =
                        new TaggableObjectsDeletionService.DeletionRequestItem(loc.getProjectKey(), ITaggingService.TaggableType.DATASET, loc.getId());
                taggableObjectsDeletionService.failIfCannotDelete(item, authenticatedUser);
                taggableObjectsDeletionService.computeDeletionImpact(
                        loc.getProjectKey(),
                        dataset,
                        item,
                        Set.of(new TaggableObjectsService.TaggableObjectRef(loc.getProjectKey(), ITaggingService.TaggableType.DATASET, loc.getId())),
                        authenticatedUser);
                option.canDelete = true;
            } catch (Exception e) {
                option.deleteDisabledReason = "You do not have permission to delete this dataset or one of its dependencies.";
            }
            preparation.datasets.add(option);
        }

        preparation.deletionImpact = new TaggableObjectsDeletionService.DeletionImpact();
        List<DatasetOption> deletedDatasetOptions = preparation.datasets.stream().filter(option -> option.action == DatasetAction.DELETE).toList();
        if (!deletedDatasetOptions.isEmpty() && deletedDatasetOptions.stream().allMatch(option -> option.canDelete)) {
            try (Transaction tx = transactionService.beginRead()) {
                Map<String, Set<TaggableObjectsDeletionService.DeletionRequestItem>> itemsByProject = new LinkedHashMap<>();
                Set<TaggableObjectsService.TaggableObjectRef> objectsBeingDeleted = new LinkedHashSet<>();
                for (DatasetOption option : deletedDatasetOptions) {
                    DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.DatasetLoc.resolveFull(option.datasetId).toDatasetLoc();
                    if (datasetsDAO.getOrNullUnsafe(loc) == null) continue;
                    TaggableObjectsDeletionService.DeletionRequestItem item =
                            new TaggableObjectsDeletionService.DeletionRequestItem(loc.getProjectKey(), ITaggingService.TaggableType.DATASET, loc.getId());
                    item.options.dropData = true;
                    itemsByProject.computeIfAbsent(loc.getProjectKey(), ignored -> new LinkedHashSet<>()).add(item);
                    objectsBeingDeleted.add(new TaggableObjectsService.TaggableObjectRef(loc.getProjectKey(), ITaggingService.TaggableType.DATASET, loc.getId()));
                }
                TaggableObjectsDeletionService.DeletionImpact impact = new TaggableObjectsDeletionService.DeletionImpact();
                for (Map.Entry<String, Set<TaggableObjectsDeletionService.DeletionRequestItem>> entry : itemsByProject.entrySet()) {
                    impact.merge(taggableObjectsDeletionService.computeDeletionImpact(
                            entry.getKey(), entry.getValue(), Set.of(), objectsBeingDeleted, authenticatedUser));
                }
                preparation.deletionImpact = impact;
                preparation.deletionImpactFingerprint = DigestUtils.sha256Hex(StringUtils.join(
                        impact.toDeletedRefs().stream()
                                .map(ref -> ref.projectKey + "\u0000" + ref.type + "\u0000" + ref.id).sorted().toList(), '\n'));
            } catch (Exception e) {
                for (DatasetOption option : deletedDatasetOptions) {
                    option.canDelete = false;
                    option.deleteDisabledReason = "You do not have permission to delete this dataset or one of its dependencies.";
                }
            }
        }
        return preparation;
    }

    public List<String> reset(
            @NonNull AuthCtx authenticatedUser,
            @NonNull ResetRequest request,
            MiraAgentMassActionsService.@Nullable Control control) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        List<String> completedAgentIds = new ArrayList<>();
        List<String> agentIdsAffectedByReset = List.of();
        try {
            Preparation current;
            try (FutureProgress.AutocloseableFutureProgressState ignored =
                         FutureProgress.pushAutoCloseableState(translationService.translate("MIRA.MASS_ACTION.PREPARING_RESET", "Preparing telemetry reset"))) {
                current = prepare(authenticatedUser, request);
            }
            if (!StringUtils.equalsIgnoreCase(StringUtils.trim(request.confirmation), current.expectedConfirmation)) {
                throw new IllegalArgumentException("The reset confirmation text is incorrect");
            }

            Set<String> datasetIdsToClear = new LinkedHashSet<>();
            Set<String> datasetIdsToDelete = new LinkedHashSet<>();
            for (DatasetOption option : current.datasets) {
                if (option.action == DatasetAction.CLEAR) {
                    Preconditions.checkArgument(option.canClear, "%s: %s", option.datasetId, option.clearDisabledReason);
                    datasetIdsToClear.add(option.datasetId);
                } else if (option.action == DatasetAction.DELETE) {
                    Preconditions.checkArgument(option.canDelete, "%s: %s", option.datasetId, option.deleteDisabledReason);
                    datasetIdsToDelete.add(option.datasetId);
                }
            }
            if (!datasetIdsToDelete.isEmpty() && !StringUtils.equals(request.deletionImpactFingerprint, current.deletionImpactFingerprint)) {
                throw new IllegalArgumentException("The dataset deletion impact changed. Reopen the reset dialog and review it again.");
            }
            if (control != null && control.stopRequested) return completedAgentIds;

            List<String> selectedAgentIds = new ArrayList<>(request.agentIds);
            List<KnownAgent> agentsBeforeReset = new ArrayList<>();
            for (String agentId : selectedAgentIds) {
                try (Transaction tx = transactionService.beginRead()) {
                    agentsBeforeReset.add(agentsDAO.getMandatoryUnsafe(request.infraName, agentId));
                }
            }
            var resetActor = AlertLifecycleActor.authenticatedRequester(authenticatedUser);
            agentIdsAffectedByReset = selectedAgentIds;
            try (FutureProgress.AutocloseableFutureProgressState ignored =
                         FutureProgress.pushAutoCloseableState(translationService.translate("MIRA.MASS_ACTION.STOPPING_FETCHES", "Stopping affected fetches"))) {
                abortAgentFetches(authenticatedUser, request.infraName, selectedAgentIds);
            }
            if (control != null && control.stopRequested) return completedAgentIds;

            DatasetResetOutcome datasetResetOutcome = resetDatasets(authenticatedUser, request.infraName, selectedAgentIds, datasetIdsToClear, datasetIdsToDelete, control);
            Exception failure = datasetResetOutcome.failure();
            if (failure != null && !datasetResetOutcome.mayHaveRemovedData()) throw failure;
            if (control != null && control.stopRequested && !datasetResetOutcome.mayHaveRemovedData()) return completedAgentIds;
            Set<String> datasetIdsConfirmedRemoved = datasetResetOutcome.confirmedDataRemovalDatasetIds();
            Set<String> agentIdsWithClearedOrDeletedLogDataset = new HashSet<>();
            for (DatasetOption option : current.datasets) {
                if (!datasetIdsConfirmedRemoved.contains(option.datasetId)) continue;
                for (DatasetAgentReference selectedAgent : option.selectedAgents) {
                    agentIdsWithClearedOrDeletedLogDataset.add(selectedAgent.agentId);
                }
            }

            List<KnownAgent> resetAgents = new ArrayList<>();
            List<KnownAgent> agentsWithFailedTelemetryPurge = new ArrayList<>();
            try (FutureProgress.AutocloseableFutureProgressState ignored =
                         FutureProgress.pushAutoCloseableState(translationService.translate("MIRA.MASS_ACTION.RESETTING_AGENTS", "Resetting agent telemetry"))) {
            for (KnownAgent previous : agentsBeforeReset) {
                boolean requiresForcedFinalization = getReferencedDatasetIds(previous).stream()
                        .anyMatch(datasetResetOutcome.datasetIdsWhoseDataMayHaveBeenRemoved()::contains);
                if (control != null && control.stopRequested && !requiresForcedFinalization) continue;
                try (FutureProgress.AutocloseableFutureProgressState ignoredAgent =
                             FutureProgress.pushAutoCloseableState(StringEscapeUtils.escapeHtml(request.infraName + "/" + previous.id))) {
                    try (RWTransaction tx = transactionService.beginWriteAsLoggedInUser(authenticatedUser)) {
                        KnownAgent agent = agentsDAO.getMandatory(request.infraName, previous.id);
                        if (!requiresForcedFinalization) {
                            miraPermissionsService.checkAgentAdmin(authenticatedUser, infrasDAO.getMandatoryUnsafe(request.infraName), agent);
                        }
                        JsonElement previousTools = JSON.toJsonElement(agent.tools);
                        agent.resetInferredToolCatalog();
                        agentsDAO.save(agent);
                        AgentHistoryContext context = new AgentHistoryContext(AgentHistoryTrigger.EXPLICIT_REQUEST, authenticatedUser.getIdentifier(), null);
                        tx.onPostCommit(agentHistoryAppendService.prepareFieldChange(context, agent, "/tools", previousTools, agent.tools));
                        tx.commit("Reset inferred Mira tool catalog for " + request.infraName + "/" + previous.id);
                    } catch (Exception e) {
                        failure = appendFailure(failure, e);
                    }
                    AgentTelemetryPurgeResult purgeResult = purgeAgents(request.infraName, List.of(previous.id), agentIdsWithClearedOrDeletedLogDataset.contains(previous.id) ? Set.of(previous.id) : Set.of());
                    if (purgeResult.telemetryPurged()) {
                        resetAgents.add(previous);
                        completedAgentIds.add(previous.id);
                    } else {
                        agentsWithFailedTelemetryPurge.add(previous);
                    }
                    if (purgeResult.failure() != null) {
                        failure = appendFailure(failure, purgeResult.failure());
                    }
                }
                if (control != null) control.agentsProgress.increment(1.0);
            }
            }
            try (FutureProgress.AutocloseableFutureProgressState ignored =
                         FutureProgress.pushAutoCloseableState(translationService.translate("MIRA.MASS_ACTION.RECONCILING_RESET_ALERTS", "Reconciling alerts after reset"))) {
            Instant resetTime = Instant.now();
            try {
                alertConfigurationReconciliationService.reconcileSourceDataReset(resetAgents, true, Set.of(), datasetResetOutcome.datasetIdsWhoseDataMayHaveBeenRemoved(), resetTime, resetActor);
            } catch (Exception e) {
                failure = appendFailure(failure, e);
            }
            try {
                alertConfigurationReconciliationService.reconcileSourceDataReset(agentsWithFailedTelemetryPurge, false, Set.of(), datasetResetOutcome.datasetIdsWhoseDataMayHaveBeenRemoved(), resetTime, resetActor);
            } catch (Exception e) {
                failure = appendFailure(failure, e);
            }
            if (!datasetResetOutcome.agentsWithRemovedAlertDataSources().isEmpty()) {
                List<Exception> alertReconciliationFailures = new ArrayList<>();
                alertConfigurationReconciliationService.reconcileAgentConfigurations(request.infraName, datasetResetOutcome.agentsWithRemovedAlertDataSources(), alertReconciliationFailures);
                for (Exception alertFailure : alertReconciliationFailures) failure = appendFailure(failure, alertFailure);
            }
            }
            if (failure != null) throw failure;
            return completedAgentIds;
        } finally {
            if (!agentIdsAffectedByReset.isEmpty()) openTelemetryTraceDispatcher.reloadConfig();
        }
    }

    private record DatasetResetOutcome(
            Set<String> clearedDatasetIds,
            Set<String> deletedDatasetIds,
            Set<String> datasetIdsWhoseDataMayHaveBeenRemoved,
            Set<String> agentsWithRemovedAlertDataSources,
            @Nullable Exception failure) {
        private boolean mayHaveRemovedData() {
            return !datasetIdsWhoseDataMayHaveBeenRemoved.isEmpty();
        }

        private Set<String> confirmedDataRemovalDatasetIds() {
            Set<String> confirmed = new HashSet<>(clearedDatasetIds);
            confirmed.addAll(deletedDatasetIds);
            return confirmed;
        }
    }

    private DatasetResetOutcome resetDatasets(
            AuthCtx authenticatedUser,
            String infraName,
            List<String> selectedAgentIds,
            Set<String> explicitlyClearedDatasetIds,
            Set<String> datasetIdsToDelete,
            MiraAgentMassActionsService.@Nullable Control control) {
        Set<String> removedDatasetIds = new LinkedHashSet<>();
        Set<String> datasetIdsToClear = new LinkedHashSet<>(explicitlyClearedDatasetIds);
        try (Transaction ignored = transactionService.beginRead()) {
            for (String agentId : selectedAgentIds) {
                KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
                if (!explicitlyClearedDatasetIds.contains(agent.targetDatasetId)) continue;
                // Generated conversation datasets are cleared along with the agent's cleared target dataset.
                if (StringUtils.isNotBlank(agent.conversationsDatasetId)) {
                    datasetIdsToClear.add(agent.conversationsDatasetId);
                }
                for (BusinessKPI kpi : agent.businessKPIs == null ? List.<BusinessKPI>of() : agent.businessKPIs) {
                    if (kpi != null && kpi.type == BusinessKPI.Type.CONVERSATION && StringUtils.isNotBlank(kpi.datasetId)) {
                        datasetIdsToClear.add(kpi.datasetId);
                    }
                }
            }
        } catch (Exception e) {
            return new DatasetResetOutcome(Set.of(), Set.of(), Set.of(), Set.of(), new IllegalStateException("Failed to identify generated conversation datasets to clear", e));
        }
        DatasetClearResult clearResult = clearDatasets(authenticatedUser, datasetIdsToClear, control);
        Exception failure = clearResult.failure();
        Set<String> possiblyAlteredDatasetIds = new LinkedHashSet<>(clearResult.potentiallyClearedDatasetIds());
        Map<String, List<SerializedRecipe>> previousToolInferenceRecipesByDatasetId = new HashMap<>();

        if (failure == null && !datasetIdsToDelete.isEmpty() && (control == null || !control.stopRequested)) {
            try {
                Map<String, Set<TaggableObjectsDeletionService.DeletionRequestItem>> requestsByProject = new LinkedHashMap<>();
                Map<TaggableObjectsDeletionService.DeletionRequestItem, TaggableObjectsService.TaggableObject> objectsByRequest = new LinkedHashMap<>();
                Map<TaggableObjectsDeletionService.DeletionRequestItem, String> datasetIdByRequest = new HashMap<>();
                Set<TaggableObjectsService.TaggableObjectRef> objectsBeingDeleted = new HashSet<>();
                try (Transaction tx = transactionService.beginRead()) {
                    for (String agentId : selectedAgentIds) {
                        KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
                        if (datasetIdsToDelete.contains(agent.targetDatasetId) && StringUtils.isNotBlank(agent.toolInferenceRecipeId)) {
                            previousToolInferenceRecipesByDatasetId.computeIfAbsent(agent.targetDatasetId, ignored -> new ArrayList<>())
                                    .add(recipesDAO.getOrNullUnsafe(AnyLoc.resolveFull(agent.toolInferenceRecipeId)));
                        }
                    }
                    for (String datasetId : datasetIdsToDelete) {
                        DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.DatasetLoc.resolveFull(datasetId).toDatasetLoc();
                        SerializedDataset dataset = datasetsDAO.getOrNullUnsafe(loc);
                        if (dataset == null) continue;
                        TaggableObjectsDeletionService.DeletionRequestItem item =
                                new TaggableObjectsDeletionService.DeletionRequestItem(loc.getProjectKey(), ITaggingService.TaggableType.DATASET, loc.getId());
                        item.options.dropData = true;
                        requestsByProject.computeIfAbsent(loc.getProjectKey(), ignored -> new LinkedHashSet<>()).add(item);
                        objectsByRequest.put(item, dataset);
                        datasetIdByRequest.put(item, datasetId);
                        objectsBeingDeleted.add(new TaggableObjectsService.TaggableObjectRef(loc.getProjectKey(), ITaggingService.TaggableType.DATASET, loc.getId()));
                    }
                }
                var combinedResult = new TaggableObjectsDeletionService.DeletionResult();
                boolean deletionFailed = false;
                for (var entry : requestsByProject.entrySet()) {
                    if (control != null && control.stopRequested) break;
                    for (var item : entry.getValue()) {
                        possiblyAlteredDatasetIds.add(datasetIdByRequest.get(item));
                    }
                    TaggableObjectsDeletionService.DeletionResult result;
                    List<AutoCloseableLock> deletedDatasetLocks = new ArrayList<>();
                    try (FutureProgress.AutocloseableFutureProgressState ignoredProject =
                                 FutureProgress.pushAutoCloseableState(translationService.translate("MIRA.MASS_ACTION.DELETING_DATASETS", "Deleting datasets in project {{project}}", "project", entry.getKey()))) {
                        for (var item : entry.getValue().stream()
                                .sorted(Comparator.comparing(datasetIdByRequest::get)).toList()) {
                            deletedDatasetLocks.add(datasetAccessCoordinationService.acquireWriteLockByLocInterruptibly(
                                    DatasetLocUtils.DatasetLoc.resolveFull(datasetIdByRequest.get(item)).toDatasetLoc()));
                        }
                        result = taggableObjectsDeletionService.delete_NT(entry.getValue(), objectsByRequest, entry.getKey(), objectsBeingDeleted, authenticatedUser);
                    } finally {
                        for (int i = deletedDatasetLocks.size() - 1; i >= 0; i--) {
                            deletedDatasetLocks.get(i).close();
                        }
                    }
                    combinedResult.mergeFrom(result);
                    deletionFailed |= result.anyFatal() || result.maxSeverity == InfoMessage.Severity.ERROR
                            || (result.deletionItemErrors != null && !result.deletionItemErrors.isEmpty());
                }
                if (deletionFailed) {
                    failure = new IllegalStateException("Failed to delete one or more datasets: " + combinedResult.report());
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                failure = appendFailure(failure, new IllegalStateException("Interrupted while deleting datasets", e));
            } catch (Exception e) {
                failure = appendFailure(failure, new IllegalStateException("Failed to delete one or more datasets", e));
            }
            try (Transaction ignored = transactionService.beginRead()) {
                for (String datasetId : datasetIdsToDelete) {
                    DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.DatasetLoc.resolveFull(datasetId).toDatasetLoc();
                    if (datasetsDAO.getOrNullUnsafe(loc) == null) {
                        removedDatasetIds.add(datasetId);
                        possiblyAlteredDatasetIds.add(datasetId);
                    }
                }
            } catch (Exception e) {
                failure = appendFailure(failure, new IllegalStateException("Failed to identify datasets removed by the reset", e));
            }
        }
        Set<String> agentsWithRemovedAlertDataSources = Set.of();
        if (!removedDatasetIds.isEmpty()) {
            try {
                var deletionResult = removeDeletedDatasetReferencesFromAgents(authenticatedUser, infraName, selectedAgentIds, removedDatasetIds);
                agentsWithRemovedAlertDataSources = deletionResult.agentIds();
                if (deletionResult.failure() != null) failure = appendFailure(failure, deletionResult.failure());
                miraManagedFlowSetupService.cleanupPreviousRecipes_NT(
                        authenticatedUser,
                        removedDatasetIds.stream()
                                .flatMap(datasetId -> previousToolInferenceRecipesByDatasetId.getOrDefault(datasetId, List.of()).stream())
                                .toList());
            } catch (Exception e) {
                String message = "Failed to remove deleted dataset references from Agent Management agents";
                failure = appendFailure(failure, new IllegalStateException(message, e));
            }
        }
        return new DatasetResetOutcome(clearResult.clearedDatasetIds(), removedDatasetIds, possiblyAlteredDatasetIds, agentsWithRemovedAlertDataSources, failure);
    }

    private DeletedDatasetReferencesResult removeDeletedDatasetReferencesFromAgents(AuthCtx authenticatedUser, String infraName, List<String> selectedAgentIds, Set<String> removedDatasetIds) {
        Set<String> agentsWithRemovedAlertDataSources = new LinkedHashSet<>();
        Exception failure = null;
        for (String agentId : selectedAgentIds) {
            try (RWTransaction tx = transactionService.beginWriteAsLoggedInUser(authenticatedUser)) {
                var historyBatch = new AgentHistoryAppendService.Batch(
                        AgentHistoryTrigger.EXPLICIT_REQUEST,
                        authenticatedUser == null ? null : authenticatedUser.getIdentifier(),
                        null);
                KnownAgent agent = agentsDAO.getMandatory(infraName, agentId);
                KnownAgent previous = agentsDAO.getMandatoryUnsafe(infraName, agentId);
                boolean changed = false;
                boolean alertDataSourceRemoved = false;
                Set<String> removedBusinessKPIIds = new HashSet<>();
                if (removedDatasetIds.contains(agent.targetDatasetId)) {
                    agent.targetDatasetId = "";
                    agent.toolInferenceRecipeId = null;
                    agent.conversationsDatasetId = null;
                    for (BusinessKPI kpi : agent.businessKPIs == null ? List.<BusinessKPI>of() : agent.businessKPIs) {
                        if (kpi != null && kpi.type == BusinessKPI.Type.CONVERSATION && kpi.conversationParams != null) {
                            kpi.datasetId = null;
                        }
                    }
                    agent.scheduledLogFetchEnabled = false;
                    changed = true;
                    alertDataSourceRemoved = true;
                }
                boolean kpisChanged = agent.businessKPIs != null && agent.businessKPIs.removeIf(kpi -> {
                    boolean remove = kpi != null && removedDatasetIds.contains(kpi.datasetId);
                    if (remove && kpi.getEffectiveId() != null) removedBusinessKPIIds.add(kpi.getEffectiveId());
                    return remove;
                });
                if (kpisChanged) {
                    changed = true;
                    alertDataSourceRemoved = true;
                }
                boolean topicModelingDatasetRemoved = removedDatasetIds.contains(agent.questionsAnswersDatasetId)
                        || removedDatasetIds.contains(agent.modeledTopicsRawDatasetId)
                        || removedDatasetIds.contains(agent.modeledTopicsAggregatedDatasetId);
                if (removedDatasetIds.contains(agent.questionsAnswersDatasetId)) {
                    agent.questionsAnswersDatasetId = null;
                    changed = true;
                }
                if (removedDatasetIds.contains(agent.modeledTopicsRawDatasetId)) {
                    agent.modeledTopicsRawDatasetId = null;
                    changed = true;
                }
                if (removedDatasetIds.contains(agent.modeledTopicsAggregatedDatasetId)) {
                    agent.modeledTopicsAggregatedDatasetId = null;
                    changed = true;
                }
                if (topicModelingDatasetRemoved) {
                    agent.enableTopicModeling = false;
                }
                if (changed) {
                    agentsDAO.save(agent);
                    historyBatch.add(previous, agent);
                }
                if (alertDataSourceRemoved) {
                    tx.onPostCommit(() -> agentsWithRemovedAlertDataSources.add(agentId));
                }
                tx.onPostCommit(() -> agentHistoryAppendService.append(historyBatch));
                tx.commit("Reset Mira telemetry and uptime data on " + infraName);
            } catch (Exception e) {
                failure = appendFailure(failure, e);
            }
        }
        return new DeletedDatasetReferencesResult(agentsWithRemovedAlertDataSources, failure);
    }

    private DatasetClearResult clearDatasets(
            AuthCtx authenticatedUser,
            Set<String> datasetIds,
            MiraAgentMassActionsService.@Nullable Control control) {
        Set<String> clearedDatasetIds = new LinkedHashSet<>();
        Set<String> potentiallyClearedDatasetIds = new LinkedHashSet<>();
        try (FutureProgress.AutocloseableFutureProgressState progress =
                     FutureProgress.pushAutoCloseableState(translationService.translate("MIRA.MASS_ACTION.CLEARING_DATASETS", "Clearing datasets"), datasetIds.size(),
                             FutureProgressState.StateUnit.RECORDS)) {
            for (String datasetId : datasetIds) {
                if (control != null && control.stopRequested) break;
                try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState(StringEscapeUtils.escapeHtml(datasetId))) {
                    DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.DatasetLoc.resolveFull(datasetId).toDatasetLoc();
                    SerializedDataset dataset;
                    try (Transaction tx = transactionService.beginRead()) {
                        dataset = datasetsDAO.getMandatoryUnsafe(loc);
                    }
                    potentiallyClearedDatasetIds.add(datasetId);
                    InfoMessage.InfoMessages messages;
                    try (AutoCloseableLock ignoredDatasetLock =
                                 datasetAccessCoordinationService.acquireWriteLockByLocInterruptibly(loc)) {
                        messages = datasetDeletionService.clearDatasetData_NT(
                                authenticatedUser, Dataset.fromSerialized(dataset), true, true);
                    }
                    if (messages.anyFatal() || messages.maxSeverity == InfoMessage.Severity.ERROR) {
                        return new DatasetClearResult(clearedDatasetIds, potentiallyClearedDatasetIds, new IllegalStateException("Failed to clear dataset " + datasetId + ": " + messages.report()));
                    }
                    clearedDatasetIds.add(datasetId);
                    progress.increment(1.0);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return new DatasetClearResult(clearedDatasetIds, potentiallyClearedDatasetIds, new IllegalStateException("Interrupted while clearing dataset " + datasetId, e));
                } catch (Exception e) {
                    return new DatasetClearResult(clearedDatasetIds, potentiallyClearedDatasetIds, new IllegalStateException("Failed to clear dataset " + datasetId, e));
                }
            }
        }
        return new DatasetClearResult(clearedDatasetIds, potentiallyClearedDatasetIds, null);
    }

    private record DatasetClearResult(
            Set<String> clearedDatasetIds,
            Set<String> potentiallyClearedDatasetIds,
            @Nullable IllegalStateException failure) {}

    public void abortOperationsBeforeAgentDeletion(
            @NonNull AuthCtx authenticatedUser,
            @NonNull String infraName,
            @NonNull List<String> agentIds) {
        TransactionContext.assertNoAttachedTransaction();
        abortAgentFetches(authenticatedUser, infraName, agentIds);
        abortOperation(authenticatedUser, operationsRegistry.getCurrentInfraScanOperation(infraName));
    }

    /**
     * Interrupt only the agent-owned fetches; the current infra scan operation is left running.
     */
    public void abortOperationsBeforeAgentDeletionFromInfraScan(
            @NonNull AuthCtx authenticatedUser,
            @NonNull String infraName,
            @NonNull List<String> agentIds) {
        TransactionContext.assertNoAttachedTransaction();
        abortAgentFetches(authenticatedUser, infraName, agentIds);
    }

    public void abortOperationsBeforeInfraDeletion(
            @NonNull AuthCtx authenticatedUser,
            @NonNull String infraName,
            @NonNull List<String> agentIds) {
        TransactionContext.assertNoAttachedTransaction();
        abortAgentFetches(authenticatedUser, infraName, agentIds);
        abortOperation(authenticatedUser, operationsRegistry.getCurrentInfraScanOperation(infraName));
        abortOperation(authenticatedUser, operationsRegistry.getCurrentCanaryRunOperation(infraName));
    }

    public void purgeAgentsAfterDeletion(@NonNull String infraName, @NonNull List<String> agentIds) {
        try {
            var purgeResult = purgeAgents(infraName, agentIds, new HashSet<>(agentIds));
            if (purgeResult.failure() != null) throw purgeResult.failure();
        } catch (Exception e) {
            logger.errorV(e, "Failed to purge telemetry and uptime data for deleted agents %s on %s", agentIds, infraName);
        } finally {
            openTelemetryTraceDispatcher.reloadConfig();
        }
    }

    public void purgeInfraAfterDeletion(@NonNull String infraName) {
        SQLConnectionProvider.SQLConnectionWrapper connection = null;
        try {
            connection = miraSQLiteStore.openConnection();
            try (var ignoredLock = miraSQLiteStore.lockWrites()) {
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
            connection = null;
            logger.errorV(e, "Failed to purge telemetry and uptime data for deleted infrastructure %s", infraName);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    logger.warnV(e, "Failed to close MIRA SQLite connection after deleting infrastructure %s", infraName);
                }
            }
            openTelemetryTraceDispatcher.reloadConfig();
        }
    }

    private AgentTelemetryPurgeResult purgeAgents(
            String infraName,
            List<String> agentIds,
            Set<String> agentIdsWithClearedOrDeletedLogDataset) {
        long lightLogsRemoved = 0;
        long modelUsagesRemoved = 0;
        long platformUsagesRemoved = 0;
        long toolCallsRemoved = 0;
        long platformMetricsRemoved = 0;
        long uptimeTestsRemoved = 0;
        boolean sqliteCommitted = false;
        Exception failure = null;
        SQLConnectionProvider.SQLConnectionWrapper connection = null;
        try {
            for (String agentId : agentIds) {
                operationalMetricsFetchStateDAO.delete(infraName, agentId);
            }
            connection = miraSQLiteStore.openConnection();
            try (var ignored = miraSQLiteStore.lockWrites()) {
                for (String agentId : agentIds) {
                    modelUsagesRemoved += modelUsageTable.delete(connection, infraName, agentId);
                    platformUsagesRemoved += platformUsageTable.delete(connection, infraName, agentId);
                    lightLogsRemoved += lightLogsTable.delete(connection, infraName, agentId);
                    toolCallsRemoved += toolCallsTable.delete(connection, infraName, agentId);
                    platformMetricsRemoved += platformOperationalMetricsTable.delete(connection, infraName, agentId);
                    uptimeTestsRemoved += uptimeTestsTable.delete(connection, infraName, agentId, null, null);
                }
                connection.commit();
                sqliteCommitted = true;
            }
        } catch (Exception e) {
            failure = e;
            if (!sqliteCommitted) {
                SQLUtils.unsafeRollbackAndClose(connection);
                connection = null;
            }
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception closeFailure) {
                    failure = appendFailure(failure, closeFailure);
                }
            }
        }
        if (!sqliteCommitted) return new AgentTelemetryPurgeResult(false, failure);

        for (String agentId : agentIdsWithClearedOrDeletedLogDataset) {
            try {
                logFetchStateDAO.delete(infraName, agentId);
            } catch (Exception e) {
                failure = appendFailure(failure, e);
            }
        }
        logger.infoV(
                "Purged Agent Management telemetry on %s for %d agent(s): lightLogs=%d, modelUsages=%d, platformUsages=%d, toolCalls=%d, platformMetrics=%d, uptimeTests=%d",
                infraName, agentIds.size(), lightLogsRemoved, modelUsagesRemoved, platformUsagesRemoved, toolCallsRemoved, platformMetricsRemoved, uptimeTestsRemoved);

        for (String agentId : agentIds) {
            try {
                applicationEventPublisher.publishEvent(new MiraAgentRuntimeStatusRefreshRequestedEvent(this, infraName, agentId));
            } catch (Exception e) {
                failure = appendFailure(failure, e);
            }
        }
        return new AgentTelemetryPurgeResult(true, failure);
    }

    private record AgentTelemetryPurgeResult(boolean telemetryPurged, @Nullable Exception failure) {}

    private record DeletedDatasetReferencesResult(Set<String> agentIds, @Nullable Exception failure) {}

    private static Exception appendFailure(@Nullable Exception failure, Exception additionalFailure) {
        if (failure == null) return additionalFailure;
        failure.addSuppressed(additionalFailure);
        return failure;
    }

    private void abortAgentFetches(AuthCtx authenticatedUser, String infraName, List<String> agentIds) {
        for (String agentId : agentIds) {
            abortOperation(authenticatedUser, operationsRegistry.getCurrentLogFetchOperation(infraName, agentId));
            abortOperation(authenticatedUser, operationsRegistry.getCurrentOperationalMetricsFetchOperation(infraName, agentId));
        }
    }

    private void abortOperation(AuthCtx authenticatedUser, DamOperation operation) {
        TransactionContext.assertNoAttachedTransaction();
        if (operation == null) return;
        try {
            FutureHistoryService.FutureHistoryItem historyItem = futureHistoryService.getExactMatchOrNull(operation.futureHistoryKey);
            if (historyItem != null && StringUtils.isNotBlank(historyItem.jobId)) {
                futureHistoryService.abort(operation.futureHistoryKey, authenticatedUser);
            }
        } catch (Exception e) {
            logger.warnV(e, "Failed to interrupt invalidated Agent Management operation %s", operation.operationId);
        }
        operationsRegistry.abortCurrentOperation(operation.infraName, operation.operationId, "Agent Management operation invalidated because its agent was reset or deleted");
    }

    private Set<String> getReferencedDatasetIds(KnownAgent agent) {
        Set<String> datasetIds = new HashSet<>();
        if (StringUtils.isNotBlank(agent.targetDatasetId)) datasetIds.add(agent.targetDatasetId);
        if (StringUtils.isNotBlank(agent.conversationsDatasetId)) datasetIds.add(agent.conversationsDatasetId);
        if (StringUtils.isNotBlank(agent.questionsAnswersDatasetId)) {
            datasetIds.add(agent.questionsAnswersDatasetId);
        }
        if (StringUtils.isNotBlank(agent.modeledTopicsRawDatasetId)) {
            datasetIds.add(agent.modeledTopicsRawDatasetId);
        }
        if (StringUtils.isNotBlank(agent.modeledTopicsAggregatedDatasetId)) {
            datasetIds.add(agent.modeledTopicsAggregatedDatasetId);
        }
        for (BusinessKPI kpi : agent.businessKPIs == null ? List.<BusinessKPI>of() : agent.businessKPIs) {
            if (kpi != null && StringUtils.isNotBlank(kpi.datasetId)) datasetIds.add(kpi.datasetId);
        }
        return datasetIds;
    }

    private static String buildAgentKey(String infraName, String agentId) {
        return infraName + "\u0000" + agentId;
    }

    private static DatasetAgentReference toDatasetAgentReference(KnownAgent agent) {
        DatasetAgentReference reference = new DatasetAgentReference();
        reference.infraName = agent.infrastructureName;
        reference.agentId = agent.id;
        reference.displayName = agent.displayName;
        return reference;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.telemetry-reset");

    @UIModel
    public enum DatasetAction { KEEP, CLEAR, DELETE }

    @UIModel
    public static class DatasetChoice {
        public String datasetId;
        public DatasetAction action;
    }

    @UIModel
    public static class ResetRequest {
        public String infraName;
        public List<String> agentIds = new ArrayList<>();
        public List<DatasetChoice> datasets = new ArrayList<>();
        public String confirmation;
        public String deletionImpactFingerprint;
    }

    @UIModel
    public static class DatasetAgentReference {
        public String infraName;
        public String agentId;
        public String displayName;
    }

    @UIModel
    public static class DatasetOption {
        public String datasetId;
        public boolean exists;
        public List<DatasetAgentReference> selectedAgents = new ArrayList<>();
        public List<DatasetAgentReference> otherAgents = new ArrayList<>();
        public int otherAgentCount;
        public int inaccessibleOtherAgentCount;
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
        public TaggableObjectsDeletionService.DeletionImpact deletionImpact;
        public String deletionImpactFingerprint;
    }
}
