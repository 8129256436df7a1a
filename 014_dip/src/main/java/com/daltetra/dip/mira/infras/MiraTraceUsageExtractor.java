package com.daltetra.dip.mira.infras;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.mira.metrics.MiraPricingProviderCanonicalizer;
import com.daltetra.dip.mira.storage.MiraInteractionUsage;
import com.daltetra.dip.mira.storage.MiraModelUsage;
import com.daltetra.dip.mira.storage.MiraTokenUsage;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Best-effort extractor for Mira trace JSON.
 *
 * <p>The returned totals are the usage of the root node when it has any, otherwise the sum of the usage found
 * in its children.
 */
public final class MiraTraceUsageExtractor {
    private static final String USAGE_METADATA_FIELD = "usageMetadata";
    private static final String CHILDREN_FIELD = "children";
    private static final String OPENTELEMETRY_PROVIDER_ID = "OPENTELEMETRY";
    private static final String[] GENERIC_MODEL_ID_FIELDS = {"llmModelId", "llmModel", "llmId", "model"};

    private MiraTraceUsageExtractor() {
    }

    public static @Nullable JsonObject parseJsonObjectColumn(String columnName, Row row, StreamColumnFactory columnFactory) {
        Column column = columnFactory.column(columnName);
        String rawValue = row.get(column);
        if (StringUtils.isBlank(rawValue)) {
            return null;
        }
        try {
            return JSON.parseSilent(rawValue, JsonObject.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static MiraInteractionUsage extractInteractionUsageFromTraceColumn(String traceColumnName, Row row, StreamColumnFactory columnFactory) {
        return extractInteractionUsageFromTraceColumn(traceColumnName, row, columnFactory, null);
    }

    public static MiraInteractionUsage extractInteractionUsageFromTraceColumn(String traceColumnName,
                                                                              Row row,
                                                                              StreamColumnFactory columnFactory,
                                                                              @Nullable String defaultPricingProviderId) {
        return extractInteractionUsageFromTraceColumn(traceColumnName, row, columnFactory, defaultPricingProviderId, List.of());
    }

    public static MiraInteractionUsage extractInteractionUsageFromTraceColumn(String traceColumnName,
                                                                              Row row,
                                                                              StreamColumnFactory columnFactory,
                                                                              @Nullable String defaultPricingProviderId,
                                                                              Collection<String> configuredPricingProviderIds) {
        JsonObject trace = parseJsonObjectColumn(traceColumnName, row, columnFactory);
        if (trace == null) {
            return MiraInteractionUsage.empty();
        }
        List<JsonObject> modelCalls = selectLeafModelCalls(trace);
        boolean hasCompleteCostInformation = !modelCalls.isEmpty()
                && modelCalls.stream().allMatch(modelCall -> hasRequiredCostInformation(modelCall, true, GENERIC_MODEL_ID_FIELDS)
                || hasRequiredCostInformation(modelCall, false, GENERIC_MODEL_ID_FIELDS));
        List<MiraModelUsage> modelUsages = hasCompleteCostInformation
                ? aggregateGenericModelUsages(modelCalls, defaultPricingProviderId, configuredPricingProviderIds, GENERIC_MODEL_ID_FIELDS)
                : List.of();
        return new MiraInteractionUsage(extractFromTraceNode(trace), modelUsages);
    }

    public static MiraInteractionUsage extractInteractionUsageFromTraceColumns(Row row, StreamColumnFactory columnFactory, String... traceColumnNames) {
        return extractInteractionUsageFromTraceColumnsWithDefaultProvider(row, columnFactory, null, traceColumnNames);
    }

    public static MiraInteractionUsage extractInteractionUsageFromTraceColumnsWithDefaultProvider(Row row,
                                                                                                 StreamColumnFactory columnFactory,
                                                                                                 @Nullable String defaultPricingProviderId,
                                                                                                 String... traceColumnNames) {
        return extractInteractionUsageFromTraceColumnsWithDefaultProvider(row, columnFactory, defaultPricingProviderId, List.of(), traceColumnNames);
    }

    public static MiraInteractionUsage extractInteractionUsageFromTraceColumnsWithDefaultProvider(Row row,
                                                                                                 StreamColumnFactory columnFactory,
                                                                                                 @Nullable String defaultPricingProviderId,
                                                                                                 Collection<String> configuredPricingProviderIds,
                                                                                                 String... traceColumnNames) {
        for (String traceColumnName : traceColumnNames) {
            MiraInteractionUsage usage = extractInteractionUsageFromTraceColumn(traceColumnName, row, columnFactory, defaultPricingProviderId, configuredPricingProviderIds);
            if (!usage.totalUsage().isEmpty() || !usage.modelUsages().isEmpty()) {
                return usage;
            }
        }
        return MiraInteractionUsage.empty();
    }

    public static MiraTokenUsage extractFromTraceNode(@Nullable JsonObject node) {
        if (node == null) {
            return MiraTokenUsage.empty();
        }
        MiraTokenUsage rootUsage = extractFromUsageObject(node.get(USAGE_METADATA_FIELD));
        if (!rootUsage.isEmpty()) {
            return rootUsage;
        }
        MiraTokenUsage aggregatedUsage = MiraTokenUsage.empty();
        JsonElement children = node.get(CHILDREN_FIELD);
        if (children != null && children.isJsonArray()) {
            for (JsonElement child : children.getAsJsonArray()) {
                if (child != null && child.isJsonObject()) {
                    aggregatedUsage = aggregatedUsage.add(extractFromTraceNode(child.getAsJsonObject()));
                }
            }
            return aggregatedUsage;
        }
        return aggregatedUsage;
    }

    public static MiraTokenUsage extractFromUsageObject(@Nullable JsonElement rawUsage) {
        if (rawUsage == null || !rawUsage.isJsonObject()) {
            return MiraTokenUsage.empty();
        }
        JsonObject usage = rawUsage.getAsJsonObject();
        return new MiraTokenUsage(
                JsonUtils.getAsLongOrNull(usage, "promptTokens"),
                JsonUtils.getAsLongOrNull(usage, "completionTokens"),
                JsonUtils.getAsLongOrNull(usage, "totalTokens")
        );
    }

    public static boolean isGenericModelCall(JsonObject node) {
        JsonObject attributes = getObject(node, "attributes");
        if (StringUtils.isNotBlank(firstNonBlank(attributes, "llmProvider", "llmModelId", "llmModel", "llmId", "model"))) {
            return true;
        }
        JsonObject usage = getObject(node, USAGE_METADATA_FIELD);
        return usage != null && JsonUtils.getAsDoubleOrNull(usage, "estimatedCost") != null;
    }

    public static boolean hasRequiredCostInformation(JsonObject node,
                                                      boolean requireReportedCost,
                                                      String... modelIdFields) {
        JsonObject usage = getObject(node, USAGE_METADATA_FIELD);
        if (usage == null) {
            return false;
        }
        if (requireReportedCost) {
            return JsonUtils.getAsDoubleOrNull(usage, "estimatedCost") != null;
        }

        JsonObject attributes = getObject(node, "attributes");
        return StringUtils.isNotBlank(firstNonBlank(attributes, modelIdFields))
                && hasNonNullField(usage, "promptTokens", "completionTokens", "cacheReadInputTokens", "cachedTokens", "cacheWriteInputTokens");
    }

    public static List<MiraModelUsage> aggregateModelUsages(List<JsonObject> usageNodes,
                                                             @Nullable String pricingProviderId,
                                                             String missingProviderId,
                                                             boolean includeReportedCost,
                                                             String... modelIdFields) {
        return aggregateModelUsages(usageNodes,
                node -> {
                    JsonObject attributes = getObject(node, "attributes");
                    String providerId = pricingProviderId == null ? firstNonBlank(attributes, "llmProvider") : pricingProviderId;
                    return StringUtils.defaultIfBlank(providerId, missingProviderId);
                },
                includeReportedCost,
                modelIdFields);
    }

    private static List<MiraModelUsage> aggregateGenericModelUsages(List<JsonObject> usageNodes,
                                                                     @Nullable String defaultPricingProviderId,
                                                                     Collection<String> configuredPricingProviderIds,
                                                                     String... modelIdFields) {
        String canonicalDefaultProviderId = MiraPricingProviderCanonicalizer.canonicalizeKnownProvider(defaultPricingProviderId);
        String effectiveDefaultProviderId = StringUtils.defaultIfBlank(canonicalDefaultProviderId, StringUtils.trimToNull(defaultPricingProviderId));
        return aggregateModelUsages(usageNodes,
                node -> {
                    JsonObject attributes = getObject(node, "attributes");
                    String rawProviderId = firstNonBlank(attributes, "llmProvider");
                    String canonicalProviderId = MiraPricingProviderCanonicalizer.canonicalizeConfiguredProvider(rawProviderId, configuredPricingProviderIds);
                    if (canonicalProviderId != null) {
                        return canonicalProviderId;
                    }
                    if (effectiveDefaultProviderId != null) {
                        return effectiveDefaultProviderId;
                    }
                    return StringUtils.defaultIfBlank(rawProviderId, OPENTELEMETRY_PROVIDER_ID);
                },
                true,
                modelIdFields);
    }

    private static List<MiraModelUsage> aggregateModelUsages(List<JsonObject> usageNodes,
                                                             ProviderIdResolver providerIdResolver,
                                                             boolean includeReportedCost,
                                                             String... modelIdFields) {
        Map<String, MiraModelUsage> usagesByKey = new LinkedHashMap<>();
        for (JsonObject node : usageNodes) {
            JsonObject usage = getObject(node, USAGE_METADATA_FIELD);
            if (usage == null) {
                continue;
            }
            JsonObject attributes = getObject(node, "attributes");
            String providerId = providerIdResolver.resolve(node);
            String modelId = firstNonBlank(attributes, modelIdFields);
            Long inputTokens = JsonUtils.getAsLongOrNull(usage, "promptTokens");
            Long cacheReadInputTokens = firstNonNullLong(usage, "cacheReadInputTokens", "cachedTokens");
            Long cacheEligibleInputTokens = hasNonNullField(usage, "cacheReadInputTokens", "cachedTokens") ? inputTokens : null;
            MiraModelUsage modelUsage = MiraModelUsage.fromSpan(
                    providerId,
                    modelId,
                    inputTokens,
                    JsonUtils.getAsLongOrNull(usage, "completionTokens"),
                    cacheReadInputTokens,
                    cacheEligibleInputTokens,
                    JsonUtils.getAsLongOrNull(usage, "cacheWriteInputTokens"),
                    includeReportedCost ? JsonUtils.getAsDoubleOrNull(usage, "estimatedCost") : null,
                    false
            );
            if (!modelUsage.hasUsageOrCost()) {
                continue;
            }
            String key = providerId + "\u0000" + StringUtils.defaultString(modelId);
            usagesByKey.merge(key, modelUsage, MiraModelUsage::add);
        }
        return List.copyOf(usagesByKey.values());
    }

    public static List<JsonObject> selectLeafModelCalls(JsonObject node) {
        List<JsonObject> descendantModelCalls = new ArrayList<>();
        JsonElement children = node.get(CHILDREN_FIELD);
        if (children != null && children.isJsonArray()) {
            for (JsonElement child : children.getAsJsonArray()) {
                if (child != null && child.isJsonObject()) {
                    descendantModelCalls.addAll(selectLeafModelCalls(child.getAsJsonObject()));
                }
            }
        }
        if (!descendantModelCalls.isEmpty()) {
            return descendantModelCalls;
        }
        if (isGenericModelCall(node) || getObject(node, USAGE_METADATA_FIELD) != null) {
            return List.of(node);
        }
        return List.of();
    }

    public static @Nullable JsonObject getObject(@Nullable JsonObject parent, String field) {
        if (parent == null) {
            return null;
        }
        JsonElement value = parent.get(field);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    public static @Nullable String firstNonBlank(@Nullable JsonObject object, String... fields) {
        if (object == null) {
            return null;
        }
        for (String field : fields) {
            JsonElement value = object.get(field);
            if (value != null && !value.isJsonNull() && value.isJsonPrimitive()) {
                String text = StringUtils.trimToNull(value.getAsString());
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    public static @Nullable Long firstNonNullLong(JsonObject object, String... fields) {
        for (String field : fields) {
            Long value = JsonUtils.getAsLongOrNull(object, field);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public static boolean hasNonNullField(JsonObject object, String... fields) {
        for (String field : fields) {
            JsonElement value = object.get(field);
            if (value != null && !value.isJsonNull()) {
                return true;
            }
        }
        return false;
    }

    @FunctionalInterface
    private interface ProviderIdResolver {
        String resolve(JsonObject node);
    }
}
