/*
 * Abstract base for results of finished operations, deserialized into one of five concrete result
 * types by the PolyJSON type string. It carries the operation's identity, status and timestamps.
 * It also holds a map from English message text to localized-message descriptors, filled through
 * registerLocalizedMessage.
 */
package com.daltetra.dip.mira.operations;

import com.daltetra.dip.mira.DamDatasetFetchResult;
import com.daltetra.dip.mira.MiraTimestampAdapter;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UIType;
import com.google.gson.annotations.JsonAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

@PolyJSON({
    // These strings match the ones in DamOperation's mapping. Operation types without an entry
    // here, such as alert-evaluation, have no result subtype.
    @Mapping(value = DamInfraScanResult.class, type = "infra-scan"),
    @Mapping(value = DamCanaryRunResult.class, type = "canary-run"),
    @Mapping(value = DamOperationalMetricsFetchResult.class, type = "operational-metrics-fetch"),
    @Mapping(value = DamDatasetFetchResult.class, type = "log-fetch"),
    @Mapping(value = DamAgentReviewsResult.class, type = "agent-reviews")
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
    // LinkedHashMap keeps messages in registration order when serialized.
    public Map<String, DamLocalizedMessage> localizedMessages = new LinkedHashMap<>();
    @JsonAdapter(MiraTimestampAdapter.class)
    @UIType("string | number")
    public long queuedTimestamp;
    @JsonAdapter(MiraTimestampAdapter.class)
    @UIType("string | number")
    public long startTimestamp;
    @JsonAdapter(MiraTimestampAdapter.class)
    @UIType("string | number")
    public long endTimestamp;

    public void registerLocalizedMessage(String englishMessage, String key, String englishDefault, Map<String, String> arguments) {
        // The entry is keyed by the English text, so registering the same text twice keeps only
        // the latest key, default and arguments.
        localizedMessages.put(englishMessage, new DamLocalizedMessage(key, englishDefault, arguments));
    }
}
