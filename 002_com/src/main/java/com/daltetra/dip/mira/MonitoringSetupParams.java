/*
 * Carries the inputs of a monitoring setup for a batch of agents on one infra. Required values are
 * fixed through the constructor, while project, connection, partitioning and the other options are
 * public mutable fields set after construction.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.llm.logging.InteractionLoggingDatasetHelper;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryTrigger;
import com.daltetra.dip.mira.operations.DamOperationTriggerType;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class MonitoringSetupParams {
    public final @NonNull String infraName;
    public final @NonNull List<String> agentIds;
    public final @NonNull AgentHistoryTrigger historyTrigger;
    public final @NonNull DamOperationTriggerType operationTrigger;
    public final @Nullable String historyUpdaterLogin;
    public final @Nullable String operationId;
    public final @NonNull Map<String, String> pricingProviderIdsByAgent;
    public @Nullable String projectKey;
    public @Nullable String connectionName;
    public InteractionLoggingDatasetHelper.@Nullable PartitioningTimeDimensionOption partitioningTimeDimension;
    /**
     * Starts true unless a caller clears it.
     */
    public boolean runFirstFetch = true;
    /**
     * Boxed so that null can be told apart from an explicit false.
     */
    public @Nullable Boolean includeInCanaryScan;
    public MiraAgentMassActionsService.@Nullable Control control;

    /**
     * Stores the given list and map references directly without copying them, so later changes
     * made by the caller are visible through these fields.
     */
    public MonitoringSetupParams(
            @NonNull String infraName,
            @NonNull List<String> agentIds,
            @NonNull AgentHistoryTrigger historyTrigger,
            @NonNull DamOperationTriggerType operationTrigger,
            @Nullable String historyUpdaterLogin,
            @Nullable String operationId,
            @NonNull Map<String, String> pricingProviderIdsByAgent) {
        this.infraName = infraName;
        this.agentIds = agentIds;
        this.historyTrigger = historyTrigger;
        this.operationTrigger = operationTrigger;
        this.historyUpdaterLogin = historyUpdaterLogin;
        this.operationId = operationId;
        this.pricingProviderIdsByAgent = pricingProviderIdsByAgent;
    }
}
