/*
 * Base type for operation records, serialized polymorphically: the PolyJSON mapping chooses the
 * concrete subclass from a type string. Each subclass supplies its internal and public type names
 * and a snapshotWithoutReport copy, and fills the shared fields through copyCommonFieldsTo. Agent
 * matching is empty by default, so appliesToAgent returns false unless a subclass overrides
 * indexedAgentIds. The two transient fields are skipped by Gson, so they exist only in memory and
 * are lost after a JSON round trip.
 */
package com.daltetra.dip.mira.operations;

import com.daltetra.dip.mira.MiraTimestampAdapter;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UIType;
import com.google.gson.annotations.JsonAdapter;

import java.util.List;

import org.jspecify.annotations.Nullable;

@PolyJSON({
    // Each type string is the discriminator written into and read from JSON. A type must stay
    // unique and unchanged, or stored records will no longer resolve to their class.
    @Mapping(value = DamAlertEvaluationOperation.class, type = DamAlertEvaluationOperation.TYPE),
    @Mapping(value = DamInfraScanOperation.class, type = "infra-scan"),
    @Mapping(value = DamCanaryRunOperation.class, type = "canary-run"),
    @Mapping(value = DamLogFetchOperation.class, type = "log-fetch"),
    @Mapping(value = DamOperationalMetricsFetchOperation.class, type = "operational-metrics-fetch"),
    @Mapping(value = DamAgentReviewsOperation.class, type = "agent-reviews"),
    @Mapping(value = DamPlatformActivationOperation.class, type = "platform-activation"),
    @Mapping(value = DamDatasetBuildOperation.class, type = "dataset-build")
})
@UIModel
public abstract class DamOperation {
    public String operationId;
    // copyCommonFieldsTo does not copy this field, so every snapshot carries false.
    public transient boolean finalizationComplete;
    public String infraName;
    public String infraDisplayName;
    public DamOperationStatus status;
    public String createdBy;
    public String createdByDisplayName;
    public DamOperationTriggerType triggerType;
    public String scheduledFetchBatchId;
    @JsonAdapter(MiraTimestampAdapter.class)
    @UIType("string | number")
    public long queuedTimestamp;
    @JsonAdapter(MiraTimestampAdapter.class)
    @UIType("string | number")
    public long startTimestamp;
    @JsonAdapter(MiraTimestampAdapter.class)
    @UIType("string | number")
    public long endTimestamp;
    public String futureHistoryKey;
    public String errorMessage;
    // Snapshots receive this value through copyCommonFieldsTo, but being transient it is never
    // persisted.
    public transient DamLocalizedMessage errorMessageTranslation;

    public abstract String operationType();

    public abstract String publicOperationType();

    public List<String> indexedAgentIds() {
        return List.of();
    }

    public boolean appliesToAgent(String agentId) {
        // This is a linear search over the subclass's list. With the default List.of(), a null
        // agentId throws NullPointerException instead of returning false.
        return indexedAgentIds().contains(agentId);
    }

    public @Nullable String reportPath() {
        // Returning null means the operation has no report.
        return null;
    }

    public abstract DamOperation snapshotWithoutReport();

    // This is a shallow copy, so the target shares every reference with the source.
    // finalizationComplete is left at its default.
    protected void copyCommonFieldsTo(DamOperation target) {
        target.operationId = operationId;
        target.infraName = infraName;
        target.infraDisplayName = infraDisplayName;
        target.status = status;
        target.createdBy = createdBy;
        target.createdByDisplayName = createdByDisplayName;
        target.triggerType = triggerType;
        target.scheduledFetchBatchId = scheduledFetchBatchId;
        target.queuedTimestamp = queuedTimestamp;
        target.startTimestamp = startTimestamp;
        target.endTimestamp = endTimestamp;
        target.futureHistoryKey = futureHistoryKey;
        target.errorMessage = errorMessage;
        target.errorMessageTranslation = errorMessageTranslation;
    }
}
