/*
 * Abstract base for operation reports. PolyJSON maps each result subclass to a type string
 * matching its operation's TYPE; log-fetch, for example, maps to DamDatasetFetchResult. The common
 * fields mirror those of DamOperation. localizedMessages lets each English message in the report
 * be shown in other languages by looking up its key, default text and arguments.
 */
package com.daltetra.dip.mira.operations;

import com.daltetra.dip.mira.DamDatasetFetchResult;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.LinkedHashMap;
import java.util.Map;

@PolyJSON(value = {
    @Mapping(value = DamInfraScanResult.class, type = "infra-scan"),
    @Mapping(value = DamCanaryRunResult.class, type = "canary-run"),
    @Mapping(value = DamOperationalMetricsFetchResult.class, type = "operational-metrics-fetch"),
    @Mapping(value = DamDatasetFetchResult.class, type = "log-fetch"),
    @Mapping(value = DamAgentReviewsResult.class, type = DamAgentReviewsResult.TYPE)
})
@UIModel
public abstract class DamOperationResult {
    public String operationId;
    public String infraName;
    public DamOperationStatus operationStatus;
    public String createdBy;
    public String createdByDisplayName;
    public DamOperationTriggerType triggerType;
    public String errorMessage;
    // Keyed by the English message text, in insertion order. Starts empty, not null.
    public Map<String, DamLocalizedMessage> localizedMessages = new LinkedHashMap<>();
    public long queuedTimestamp;
    public long startTimestamp;
    public long endTimestamp;

    /**
     * Records the localized form (key, English default and arguments) of an English message,
     * keyed by that English message.
     */
    public void registerLocalizedMessage(String englishMessage, String key, String englishDefault,
            Map<String, String> arguments) {
        // put replaces any earlier entry for the same English message, so registering one message
        // twice keeps only the last key, default and arguments. The constructor copies the
        // argument map.
        localizedMessages.put(englishMessage, new DamLocalizedMessage(key, englishDefault, arguments));
    }
}
