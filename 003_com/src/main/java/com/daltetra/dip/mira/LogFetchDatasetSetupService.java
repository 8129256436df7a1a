/*
 * Specialises DamManagedDatasetSetupService for fetched-log datasets by passing the same
 * DATASET_SETUP_CONFIG on every call. The config carries two label strings, a getter for the
 * managed connection name from settings, an eligibility check, a factory that starts a log fetch
 * and returns a dataset configurer, and a callback that stores the new dataset id on the agent.
 * The public methods only delegate. getSetupInfo copies the generic result into a UI model, and
 * setupDatasets zips agent ids with dataset names into requests first.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.llm.logging.InteractionLoggingDatasetHelper;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryTrigger;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseLogFetcher;
import com.daltetra.dip.mira.logging.DamInteractionLoggingDatasetHelper;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogFetchDatasetSetupService {
    /**
     * Built once and shared by every call, so the lambdas below must not hold per-request state
     * outside their own arguments.
     */
    private static final DamManagedDatasetSetupService.DatasetSetupConfig DATASET_SETUP_CONFIG = new DamManagedDatasetSetupService.DatasetSetupConfig(
            "fetched logs",
            "dam_fetched_logs",
            settings -> settings.logFetchManagedDatasetConnectionName,
            AbstractMiraInfra::canStartLogFetchForAgent,
            (authCtx, infra, agent) -> {
                // The fetcher goes through SpringUtils autowire before getSchemaTemplate and
                // getSchemaMode are read from it.
                BaseLogFetcher logFetcher = infra.startLogFetch(authCtx, agent);
                SpringUtils.getInstance().autowire(logFetcher);
                // Template and mode are captured once per factory call. The returned configurer
                // reuses them for each invocation with that invocation's auth context, dataset and
                // time.
                Schema schemaTemplate = logFetcher.getSchemaTemplate();
                AbstractMiraInfra.LogFetchSchemaMode schemaMode = logFetcher.getSchemaMode();
                return (configureAuthCtx, dataset, time) ->
                        DamInteractionLoggingDatasetHelper.setPartitioningAndSchema(configureAuthCtx, dataset, time, schemaMode, schemaTemplate);
            },
            (agent, datasetId) -> agent.targetDatasetId = datasetId
    );

    @Autowired
    private DamManagedDatasetSetupService datasetSetupService;

    /**
     * newProjectKey may be null and is forwarded unchanged. The five returned fields are copied
     * one by one from the generic setup info.
     */
    public @NonNull LogFetchSetupInfo getSetupInfo(@NonNull AuthCtx authCtx, @NonNull String infraName, @NonNull String agentId, @Nullable String newProjectKey) throws Exception {
        DamManagedDatasetSetupService.DatasetSetupInfo setupInfo =
                datasetSetupService.getSetupInfo(authCtx, infraName, agentId, newProjectKey, DATASET_SETUP_CONFIG);
        LogFetchSetupInfo info = new LogFetchSetupInfo();
        info.connectionName = setupInfo.connectionName;
        info.defaultProjectKey = setupInfo.defaultProjectKey;
        info.suggestedDatasetName = setupInfo.suggestedDatasetName;
        info.defaultPartitioningTimeDimension = setupInfo.defaultPartitioningTimeDimension;
        info.supportedPartitioningTimeDimensions = setupInfo.supportedPartitioningTimeDimensions;
        return info;
    }

    /**
     * Overload without the managed flag and history arguments; everything else is forwarded with
     * DATASET_SETUP_CONFIG appended.
     */
    public @NonNull KnownAgent setupDataset(@NonNull AuthCtx authCtx, @NonNull String infraName, @NonNull String agentId,
                                            @NonNull String projectKey, @NonNull String datasetName, @NonNull String connectionName,
                                            InteractionLoggingDatasetHelper.@NonNull PartitioningTimeDimensionOption partitioningTimeDimension) throws Exception {
        return datasetSetupService.setupDataset(
                authCtx, infraName, agentId, projectKey, datasetName, connectionName, partitioningTimeDimension, DATASET_SETUP_CONFIG);
    }

    /**
     * Overload that also forwards markManagedAfterSetup and the history trigger, updater login and
     * operation id, unchanged and in that order, after the config.
     */
    public @NonNull KnownAgent setupDataset(
            @NonNull AuthCtx authCtx,
            @NonNull String infraName,
            @NonNull String agentId,
            @NonNull String projectKey,
            @NonNull String datasetName,
            @NonNull String connectionName,
            InteractionLoggingDatasetHelper.@NonNull PartitioningTimeDimensionOption partitioningTimeDimension,
            boolean markManagedAfterSetup,
            @NonNull AgentHistoryTrigger historyTrigger,
            @Nullable String historyUpdaterLogin,
            @Nullable String historyOperationId) throws Exception {
        return datasetSetupService.setupDataset(
                authCtx,
                infraName,
                agentId,
                projectKey,
                datasetName,
                connectionName,
                partitioningTimeDimension,
                DATASET_SETUP_CONFIG,
                markManagedAfterSetup,
                historyTrigger,
                historyUpdaterLogin,
                historyOperationId);
    }

    /**
     * Returns suggested names for several agents at once in one project.
     */
    public @NonNull List<String> getSuggestedDatasetNames(@NonNull AuthCtx authCtx, @NonNull String infraName,
                                                          @NonNull List<String> agentIds, @NonNull String projectKey) throws Exception {
        return datasetSetupService.getSuggestedDatasetNames(authCtx, infraName, agentIds, projectKey, DATASET_SETUP_CONFIG);
    }

    public @NonNull List<KnownAgent> setupDatasets(@NonNull AuthCtx authCtx, @NonNull String infraName,
                                                   @NonNull List<String> agentIds,
                                                   @NonNull String projectKey, @NonNull List<String> datasetNames, @NonNull String connectionName,
                                                   InteractionLoggingDatasetHelper.@NonNull PartitioningTimeDimensionOption partitioningTimeDimension) throws Exception {
        // For example, 2 agent ids with 1 dataset name throw IllegalArgumentException before any
        // request is created.
        Preconditions.checkArgument(agentIds.size() == datasetNames.size(),
                "Each agent must have a dataset name");
        List<DamManagedDatasetSetupService.DatasetSetupRequest> requests = new ArrayList<>();
        for (int i = 0; i < agentIds.size(); i++) {
            // Pairs by index, so datasetNames.get(i) becomes the dataset for agentIds.get(i).
            requests.add(new DamManagedDatasetSetupService.DatasetSetupRequest(agentIds.get(i), datasetNames.get(i)));
        }
        // All requests share one project, connection and partitioning option; only the agent and
        // dataset name vary per request.
        return datasetSetupService.setupDatasets(authCtx, infraName, projectKey, connectionName, partitioningTimeDimension, requests, DATASET_SETUP_CONFIG);
    }

    @UIModel
    public static class LogFetchSetupInfo {
        public @Nullable String connectionName;
        public @Nullable String defaultProjectKey;
        public @Nullable String suggestedDatasetName;
        public InteractionLoggingDatasetHelper.@Nullable PartitioningTimeDimensionOption defaultPartitioningTimeDimension;
        public @Nullable List<InteractionLoggingDatasetHelper.PartitioningTimeDimensionOption> supportedPartitioningTimeDimensions;
    }
}
