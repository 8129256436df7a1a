/*
 * Adapts the shared DAM dataset setup to fetched-log datasets by supplying one fixed
 * DatasetSetupConfig. The connection name comes from logFetchManagedDatasetConnectionName in the
 * settings, and support is decided by canStartLogFetchForAgent. The configurator factory starts a
 * log fetcher to learn its schema mode, and the finished dataset's full name is stored in the
 * agent's targetDatasetId. Both public methods delegate to DamManagedDatasetSetupService;
 * getSetupInfo also copies the result into a UI model.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.llm.logging.InteractionLoggingDatasetHelper.PartitioningTimeDimensionOption;
import com.daltetra.dip.mira.DamManagedDatasetSetupService.DatasetSetupConfig;
import com.daltetra.dip.mira.DamManagedDatasetSetupService.DatasetSetupInfo;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseLogFetcher;
import com.daltetra.dip.mira.logging.DamInteractionLoggingDatasetHelper;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogFetchDatasetSetupService {

    /**
     * Shared by both public methods, so the info call and the setup call apply the same capability
     * check, name suffix and connection lookup.
     */
    private static final DatasetSetupConfig DATASET_SETUP_CONFIG = new DatasetSetupConfig(
            "fetched logs",
            "dam_fetched_logs",
            settings -> settings.logFetchManagedDatasetConnectionName,
            AbstractMiraInfra::canStartLogFetchForAgent,
            (authCtx, infra, agent) -> {
                // A fetcher is started during the prepare phase, inside the read transaction, and
                // autowired so its injected fields are set before its methods are called.
                BaseLogFetcher fetcher = infra.startLogFetch(authCtx, agent);
                SpringUtils.getInstance().autowire(fetcher);
                fetcher.getSchemaTemplate();
                AbstractMiraInfra.LogFetchSchemaMode schemaMode = fetcher.getSchemaMode();
                // Only schemaMode is captured, so the configurator applies partitioning and schema
                // to the new dataset without holding on to the fetcher.
                return (configureAuthCtx, dataset, partitioningTimeDimension) -> DamInteractionLoggingDatasetHelper
                        .setPartitioningAndSchema(configureAuthCtx, dataset, partitioningTimeDimension, schemaMode);
            },
            (agent, datasetId) -> agent.targetDatasetId = datasetId
    );

    @Autowired
    private DamManagedDatasetSetupService datasetSetupService;

    @Nonnull
    public LogFetchSetupInfo getSetupInfo(@Nonnull AuthCtx authCtx,
                                          @Nonnull String infraName,
                                          @Nonnull String agentId,
                                          @Nullable String projectKey) throws Exception {
        // Delegates with the log-fetch config and copies each field one to one into the UI model.
        // Values such as a null suggestedDatasetName pass through unchanged.
        DatasetSetupInfo setupInfo = datasetSetupService.getSetupInfo(authCtx, infraName, agentId, projectKey, DATASET_SETUP_CONFIG);
        LogFetchSetupInfo info = new LogFetchSetupInfo();
        info.connectionName = setupInfo.connectionName;
        info.defaultProjectKey = setupInfo.defaultProjectKey;
        info.suggestedDatasetName = setupInfo.suggestedDatasetName;
        info.defaultPartitioningTimeDimension = setupInfo.defaultPartitioningTimeDimension;
        info.supportedPartitioningTimeDimensions = setupInfo.supportedPartitioningTimeDimensions;
        return info;
    }

    @Nonnull
    public KnownAgent setupDataset(@Nonnull AuthCtx authCtx,
                                   @Nonnull String infraName,
                                   @Nonnull String agentId,
                                   @Nonnull String projectKey,
                                   @Nonnull String datasetName,
                                   @Nonnull String connectionName,
                                   @Nonnull PartitioningTimeDimensionOption partitioningTimeDimension) throws Exception {
        // Thin pass-through; all validation, transactions and agent saving happen in
        // DamManagedDatasetSetupService.setupDataset.
        return datasetSetupService.setupDataset(authCtx, infraName, agentId, projectKey, datasetName,
                connectionName, partitioningTimeDimension, DATASET_SETUP_CONFIG);
    }

    /**
     * Client-facing copy of DatasetSetupInfo. Fields are declared nullable, though getSetupInfo
     * only leaves suggestedDatasetName or defaultProjectKey null.
     */
    @UIModel
    public static class LogFetchSetupInfo {
        @Nullable public String connectionName;
        @Nullable public String defaultProjectKey;
        @Nullable public String suggestedDatasetName;
        @Nullable public PartitioningTimeDimensionOption defaultPartitioningTimeDimension;
        @Nullable public List<PartitioningTimeDimensionOption> supportedPartitioningTimeDimensions;
    }
}
