/*
 * Carries the inputs for setting up monitoring of a list of agents on one infrastructure. The
 * constructor fixes the final fields, and the public mutable fields are meant to be assigned
 * afterwards. The constructor stores the list and map references directly, so the caller's
 * collections are shared, not copied.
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

    /**
     * The project key, connection name, partitioning dimension and control stay null until a
     * caller assigns them.
     */
    public @Nullable String projectKey;
    public @Nullable String connectionName;
    public InteractionLoggingDatasetHelper.@Nullable PartitioningTimeDimensionOption partitioningTimeDimension;
    /**
     * Both flags default to true, so callers must set them to false explicitly to opt out.
     */
    public boolean runFirstFetch = true;
    public boolean includeInCanaryScan = true;
    public MiraAgentMassActionsService.@Nullable Control control;

    public MonitoringSetupParams(@NonNull String infraName,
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
