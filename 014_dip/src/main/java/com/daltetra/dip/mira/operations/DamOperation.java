/*
 * Abstract base for every background operation. The PolyJSON mapping ties each subclass to its
 * TYPE string, so a new subclass needs an entry there and an operationType returning that same
 * string. The shared fields cover identity, infrastructure, status, creator, trigger, timestamps
 * and error. Subclasses build snapshots through copyCommonFieldsTo plus their own fields, and
 * override indexedAgentIds, which drives appliesToAgent, and reportPath where they apply.
 */
package com.daltetra.dip.mira.operations;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
@PolyJSON(value = {
    @Mapping(value = DamAlertEvaluationOperation.class, type = DamAlertEvaluationOperation.TYPE),
    @Mapping(value = DamInfraScanOperation.class, type = DamInfraScanOperation.TYPE),
    @Mapping(value = DamCanaryRunOperation.class, type = DamCanaryRunOperation.TYPE),
    @Mapping(value = DamLogFetchOperation.class, type = DamLogFetchOperation.TYPE),
    @Mapping(value = DamOperationalMetricsFetchOperation.class, type = DamOperationalMetricsFetchOperation.TYPE),
    @Mapping(value = DamAgentReviewsOperation.class, type = DamAgentReviewsOperation.TYPE),
    @Mapping(value = DamPlatformActivationOperation.class, type = DamPlatformActivationOperation.TYPE),
    @Mapping(value = DamDatasetBuildOperation.class, type = DamDatasetBuildOperation.TYPE)})
public abstract class DamOperation {
    public String operationId;
    /**
     * In-memory flag marking that the terminal result of the operation has been fully finalized; not serialized.
     */
    public transient boolean finalizationComplete;
    public String infraName;
    public String infraDisplayName;
    public DamOperationStatus status;
    public String createdBy;
    public String createdByDisplayName;
    public DamOperationTriggerType triggerType;
    public String scheduledFetchBatchId;
    public long queuedTimestamp;
    public long startTimestamp;
    public long endTimestamp;
    public String futureHistoryKey;
    public String errorMessage;
    // Transient like finalizationComplete, yet copyCommonFieldsTo still copies it into snapshots.
    // finalizationComplete is not copied, so every snapshot starts with it false.
    public transient DamLocalizedMessage errorMessageTranslation;

    public abstract String operationType();

    public abstract String publicOperationType();

    // The default empty list makes appliesToAgent false for every agent unless a subclass
    // overrides this.
    public List<String> indexedAgentIds() {
        return List.of();
    }

    // Runs a linear contains over the subclass's list, so for a one-agent operation it is an
    // equality check against agentId.
    public boolean appliesToAgent(String agentId) {
        return indexedAgentIds().contains(agentId);
    }

    // Null means the operation has no report file, which is the case for every subclass that does
    // not override this.
    public @Nullable String reportPath() {
        return null;
    }

    public abstract DamOperation snapshotWithoutReport();

    // Shared fields are assigned by reference. A field added to this class must also be added
    // here, or snapshots will carry its default value.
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
