/*
 * Reads trace JSON stored in a row column and derives token counts for a whole interaction and
 * usage grouped per model. extractFromTraceNode takes a node's own usageMetadata when that is
 * non-empty, and otherwise sums its children recursively. selectLeafModelCalls walks the tree to
 * collect the deepest nodes that look like model calls. aggregateModelUsages turns those calls
 * into MiraModelUsage entries grouped by provider and model id. The small helpers at the end read
 * fields leniently, giving null or false for missing or wrongly typed values instead of throwing.
 */
package com.daltetra.dip.mira.infras;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.mira.storage.MiraInteractionUsage;
import com.daltetra.dip.mira.storage.MiraModelUsage;
import com.daltetra.dip.mira.storage.MiraTokenUsage;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/** Extracts interaction token usage and per-model usage from trace JSON. */
public final class MiraTraceUsageExtractor {
	private static final String USAGE_METADATA_FIELD = "usageMetadata";
	private static final String CHILDREN_FIELD = "children";

	/**
	 * Only static methods are offered, so the class is never instantiated.
	 */
	private MiraTraceUsageExtractor() {
	}

	/**
	 * Returns null for a blank cell or when parsing throws JsonParseException, so a malformed
	 * trace and a missing one are handled the same way.
	 */
	public static @Nullable JsonObject parseJsonObjectColumn(String columnName, Row row, StreamColumnFactory columnFactory) {
		Column column = columnFactory.column(columnName);
		String raw = row.get(column);
		if (StringUtils.isBlank(raw)) return null;
		try {
			return JSON.parseSilent(raw, JsonObject.class);
		} catch (JsonParseException e) {
			return null;
		}
	}

	/**
	 * The per-model list is always empty here; a missing or unparseable trace gives empty usage
	 * because extractFromTraceNode accepts null.
	 */
	public static MiraInteractionUsage extractInteractionUsageFromTraceColumn(String traceColumnName, Row row, StreamColumnFactory columnFactory) {
		JsonObject trace = parseJsonObjectColumn(traceColumnName, row, columnFactory);
		return new MiraInteractionUsage(extractFromTraceNode(trace), List.of());
	}

	/**
	 * When a node reports usage, its children are not visited: a parent with 100 prompt tokens
	 * whose children report 60 and 40 yields 100, not 200.
	 */
	public static MiraTokenUsage extractFromTraceNode(@Nullable JsonObject node) {
		if (node == null) return MiraTokenUsage.empty();
		MiraTokenUsage direct = extractFromUsageObject(node.get(USAGE_METADATA_FIELD));
		if (!direct.isEmpty()) return direct;
		// No usage on this node: sum the usage of its children
		MiraTokenUsage sum = MiraTokenUsage.empty();
		JsonElement children = node.get(CHILDREN_FIELD);
		// A missing children field or one that is not an array ends the recursion with empty
		// usage.
		if (children == null || !children.isJsonArray()) return sum;
		for (JsonElement childEl : children.getAsJsonArray()) {
			if (childEl == null || !childEl.isJsonObject()) continue;
			sum = sum.add(extractFromTraceNode(childEl.getAsJsonObject()));
		}
		return sum;
	}

	/**
	 * Anything other than a JSON object, including null, gives empty usage; each of the three
	 * counts may independently be null.
	 */
	public static MiraTokenUsage extractFromUsageObject(@Nullable JsonElement raw) {
		if (raw == null || !raw.isJsonObject()) return MiraTokenUsage.empty();
		JsonObject obj = raw.getAsJsonObject();
		return new MiraTokenUsage(
				JsonUtils.getAsLongOrNull(obj, "promptTokens"),
				JsonUtils.getAsLongOrNull(obj, "completionTokens"),
				JsonUtils.getAsLongOrNull(obj, "totalTokens")
		);
	}

	/**
	 * A node counts as a model call if any of the four attribute names holds non-blank text, or if
	 * its usageMetadata has an estimatedCost readable as a double.
	 */
	public static boolean isGenericModelCall(JsonObject node) {
		JsonObject attrs = getObject(node, "attributes");
		if (StringUtils.isNotBlank(firstNonBlank(attrs, "llmProvider", "llmModel", "llmId", "model"))) return true;
		JsonObject usage = getObject(node, "usageMetadata");
		return usage != null && JsonUtils.getAsDoubleOrNull(usage, "estimatedCost") != null;
	}

	/**
	 * Without usageMetadata the answer is false in both modes; in reported-cost mode only
	 * estimatedCost decides, otherwise a model id and at least one non-null token field are both
	 * needed.
	 */
	public static boolean hasRequiredCostInformation(JsonObject node, boolean requireReportedCost, String... modelIdAttributes) {
		JsonObject usage = getObject(node, "usageMetadata");
		if (usage == null) return false;
		if (requireReportedCost) {
			return JsonUtils.getAsDoubleOrNull(usage, "estimatedCost") != null;
		}
		JsonObject attrs = getObject(node, "attributes");
		return StringUtils.isNotBlank(firstNonBlank(attrs, modelIdAttributes))
				&& hasNonNullField(usage, "promptTokens", "completionTokens", "cacheReadInputTokens", "cachedTokens", "cacheWriteInputTokens");
	}

	public static List<MiraModelUsage> aggregateModelUsages(
			List<JsonObject> calls,
			@Nullable String fixedProvider,
			String unknownProvider,
			boolean useReportedCost,
			String... modelIdAttributes
	) {
		// LinkedHashMap keeps the groups in the order their first call appears, which is the order
		// of the returned list.
		Map<String, MiraModelUsage> usages = new LinkedHashMap<>();
		for (JsonObject call : calls) {
			JsonObject usage = getObject(call, "usageMetadata");
			if (usage == null) continue;
			JsonObject attrs = getObject(call, "attributes");
			// A fixed provider overrides the llmProvider attribute; a blank result falls back to
			// unknownProvider.
			String provider = fixedProvider == null ? firstNonBlank(attrs, "llmProvider") : fixedProvider;
			if (StringUtils.isBlank(provider)) provider = unknownProvider;
			String modelId = firstNonBlank(attrs, modelIdAttributes);
			Long inputTokens = JsonUtils.getAsLongOrNull(usage, "promptTokens");
			// cacheReadInputTokens takes precedence over cachedTokens when both are present.
			Long cachedInputTokens = firstNonNullLong(usage, "cacheReadInputTokens", "cachedTokens");
			// Prompt tokens count as cacheable only when a cache field is present: promptTokens
			// 500 with cachedTokens 200 gives cached 200 and cacheable 500, while no cache field
			// leaves both null.
			Long cacheableInputTokens = hasNonNullField(usage, "cacheReadInputTokens", "cachedTokens")
					? inputTokens
					: null;
			MiraModelUsage extracted = MiraModelUsage.fromSpan(
					provider,
					modelId,
					inputTokens,
					JsonUtils.getAsLongOrNull(usage, "completionTokens"),
					cachedInputTokens,
					cacheableInputTokens,
					JsonUtils.getAsLongOrNull(usage, "cacheWriteInputTokens"),
					useReportedCost ? JsonUtils.getAsDoubleOrNull(usage, "estimatedCost") : null,
					false
			);
			// Entries for which hasUsageOrCost is false are dropped before grouping, so they never
			// create an empty group.
			if (!extracted.hasUsageOrCost()) continue;
			// Group by provider and model
			String key = provider + "\0" + StringUtils.defaultString(modelId);
			usages.merge(key, extracted, MiraModelUsage::add);
		}
		// The result is an unmodifiable copy of the grouped values.
		return List.copyOf(usages.values());
	}

	/**
	 * Depth-first: a node is returned only when no descendant qualifies, so a parent with usage
	 * and two model-call children yields the two children and not the parent.
	 */
	public static List<JsonObject> selectLeafModelCalls(JsonObject node) {
		List<JsonObject> leaves = new ArrayList<>();
		JsonElement children = node.get(CHILDREN_FIELD);
		if (children != null && children.isJsonArray()) {
			for (JsonElement childEl : children.getAsJsonArray()) {
				if (childEl == null || !childEl.isJsonObject()) continue;
				leaves.addAll(selectLeafModelCalls(childEl.getAsJsonObject()));
			}
		}
		if (!leaves.isEmpty()) return leaves;
		// Having usageMetadata alone is enough for a leaf to qualify, even without any model
		// attributes.
		if (!isGenericModelCall(node) && getObject(node, "usageMetadata") == null) return List.of();
		return List.of(node);
	}

	public static @Nullable JsonObject getObject(@Nullable JsonObject node, String fieldName) {
		if (node == null) return null;
		JsonElement value = node.get(fieldName);
		return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
	}

	/**
	 * Null values, JSON null, arrays and objects are skipped; primitives are read as trimmed text,
	 * so a whitespace-only value falls through to the next name.
	 */
	public static @Nullable String firstNonBlank(@Nullable JsonObject obj, String... fieldNames) {
		if (obj == null) return null;
		for (String fieldName : fieldNames) {
			JsonElement value = obj.get(fieldName);
			if (value == null || value.isJsonNull() || !value.isJsonPrimitive()) continue;
			String text = StringUtils.trimToNull(value.getAsString());
			if (text != null) return text;
		}
		return null;
	}

	/**
	 * Names are tried in the given order, so earlier names take precedence.
	 */
	public static @Nullable Long firstNonNullLong(JsonObject obj, String... fieldNames) {
		for (String fieldName : fieldNames) {
			Long value = JsonUtils.getAsLongOrNull(obj, fieldName);
			if (value != null) return value;
		}
		return null;
	}

	/**
	 * Any present, non-JSON-null value counts, whatever its type, so a non-numeric cache field
	 * still returns true.
	 */
	public static boolean hasNonNullField(JsonObject obj, String... fieldNames) {
		for (String fieldName : fieldNames) {
			JsonElement value = obj.get(fieldName);
			if (value != null && !value.isJsonNull()) return true;
		}
		return false;
	}
}
