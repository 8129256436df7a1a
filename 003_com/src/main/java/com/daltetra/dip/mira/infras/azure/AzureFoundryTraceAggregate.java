/*
 * Collects the spans that share one operation id and turns them into a single interaction-log row.
 * Each span goes through add, which stores it and folds its identifiers, first message payloads,
 * result codes and time range into fields of the aggregate. toRow then reads that state to pick a
 * root span, sum token usage and build a nested trace tree. It converts that tree to a unified
 * trace and fills the row's columns from both. The static helpers at the end reshape raw message
 * JSON, first into role/text/toolCalls form and then into role/content/toolCalls form.
 */
package com.daltetra.dip.mira.infras.azure;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;
import com.daltetra.dip.mira.MiraUtils;
import com.daltetra.dip.mira.infras.BaseLogFetcher;
import com.daltetra.dip.shaker.processors.typespecific.MiraJSONUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUMathsUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Mutable per-operation state: call add for every span first and toRow last. For identifiers and
 * messages the order of add calls decides which span's values are kept.
 */
final class AzureFoundryTraceAggregate {
	private final String operationId;
	private final AzureFoundryDamInfra infra;
	private final AzureFoundryKnownAgent agent;
	/**
	 * Kept in insertion order; both computeUsageSummary and buildTrace iterate this list.
	 */
	private final List<AzureFoundrySpan> spans = new ArrayList<>();
	/**
	 * Removes duplicate codes and keeps the order they were first seen, so the formatted value is
	 * the same for the same span sequence.
	 */
	private final LinkedHashSet<String> resultCodes = new LinkedHashSet<>();

	private String foundryAgentKey;
	private String responseId;
	private String conversationId;
	private String userId;
	private String operationName;
	private String rootSpanName;
	private String model;
	/**
	 * Holds deep copies, so later changes to a span's JSON do not reach the aggregate.
	 */
	private JsonElement inputMessages;
	private JsonElement outputMessages;
	/**
	 * startTime is the earliest span start and endTime the latest span end, not the root span's
	 * own times.
	 */
	private OffsetDateTime startTime;
	private OffsetDateTime endTime;

	AzureFoundryTraceAggregate(String operationId, AzureFoundryDamInfra infra, AzureFoundryKnownAgent agent) {
		this.operationId = operationId;
		this.infra = infra;
		this.agent = agent;
	}

	/**
	 * The span is added before the merges run, but the merge steps read only the span argument and
	 * never the list.
	 */
	void add(AzureFoundrySpan span) {
		spans.add(span);
		mergeIdentifiers(span);
		mergePresentationFields(span);
		mergeOutcomeAndTimings(span);
	}

	/**
	 * buildTrace must run before the unified conversion because the unified trace is derived from
	 * dkuTrace, and the response column is read from the unified one. A null root span gives a
	 * null status and no error response. LOG_TIME falls back to the end time when no span reported
	 * a start.
	 */
	Row toRow(StreamRowFactory rf, StreamColumnFactory cf) {
		AzureFoundrySpan rootSpan = AzureFoundryLogUtils.selectRootSpan(spans);
		UsageSummary usageSummary = computeUsageSummary();
		Long durationMs = AzureFoundryLogUtils.computeDurationMs(startTime, endTime);
		String status = computeInteractionLogStatus(rootSpan);
		String resultCode = formatResultCodes();
		JsonObject dkuTrace = buildTrace(rootSpan, usageSummary, durationMs, status, resultCode);
		JsonObject unifiedTrace = AzureFoundryUnifiedTraceConverter.convertAggregate(dkuTrace);

		Row row = rf.row()
				.with(cf, BaseLogFetcher.DamCommonColumn.INFRA_ID.key, infra.name)
				.with(cf, LLMInteractionLogColumn.BEGIN_TIME.key, formatIsoTime(startTime))
				.with(cf, LLMInteractionLogColumn.END_TIME.key, formatIsoTime(endTime))
				.with(cf, LLMInteractionLogColumn.INPUT_MESSAGES.key, buildInputMessagesColumnValue())
				.with(cf, LLMInteractionLogColumn.RESPONSE.key, buildResponseColumnValue(unifiedTrace))
				.with(cf, LLMInteractionLogColumn.STATUS.key, status)
				.with(cf, LLMInteractionLogColumn.TRAJECTORY.key, null)
				.with(cf, BaseLogFetcher.DamCommonColumn.TRACE.key, JSON.json(dkuTrace))
				.with(cf, BaseLogFetcher.DamCommonColumn.UNIFIED_TRACE.key, JSON.json(unifiedTrace))
				.with(cf, LLMInteractionLogColumn.ERROR_RESPONSE.key, buildErrorResponseColumnValue(rootSpan, status, resultCode))
				.with(cf, LLMInteractionLogColumn.CONVERSATION_ID.key, conversationId)
				.with(cf, LLMInteractionLogColumn.PARENT_CONVERSATION_ID.key, null)
				.with(cf, LLMInteractionLogColumn.INTERACTION_ID.key, operationId)
				.with(cf, LLMInteractionLogColumn.PARENT_MESSAGE_ID.key, null)
				.with(cf, LLMInteractionLogColumn.USER.key, userId)
				.with(cf, LLMInteractionLogColumn.AGENT_ID.key, agent.id)
				.with(cf, LLMInteractionLogColumn.AGENT_VERSION.key, extractAgentVersionFromFoundryAgentKey(foundryAgentKey))
				.with(cf, LLMInteractionLogColumn.AGENT_TYPE.key, mapAgentType(agent.agentKind))
				.with(cf, BaseLogFetcher.DamCommonColumn.LOG_TIME.key, formatIsoTime(startTime != null ? startTime : endTime));
		// The duration column is left unset, not written as null, when no duration could be
		// computed.
		if (durationMs != null) {
			row.put(cf.column(LLMInteractionLogColumn.DURATION.key), durationMs);
		}
		return row;
	}

	private void mergeIdentifiers(AzureFoundrySpan span) {
		// Each call passes the stored value ahead of the span's values, so earlier spans take
		// precedence. conversationId can also come from the span's "conversation.id" property, and
		// operationName from span.data.
		foundryAgentKey = AzureFoundryLogUtils.firstNonBlank(foundryAgentKey, span.agentKey);
		responseId = AzureFoundryLogUtils.firstNonBlank(responseId, span.responseId);
		conversationId = AzureFoundryLogUtils.firstNonBlank(conversationId, span.conversationId, AzureFoundryLogUtils.getStringProperty(span.properties, "conversation.id"));
		userId = AzureFoundryLogUtils.firstNonBlank(userId, span.userId);
		operationName = AzureFoundryLogUtils.firstNonBlank(operationName, span.operationName, span.data);
	}

	private void mergePresentationFields(AzureFoundrySpan span) {
		rootSpanName = AzureFoundryLogUtils.firstNonBlank(rootSpanName, span.name);
		model = AzureFoundryLogUtils.firstNonBlank(model, span.model);
		// Only the first non-null payload is kept; later spans' messages are ignored even if they
		// differ.
		if (inputMessages == null && span.inputMessages != null) {
			inputMessages = span.inputMessages.deepCopy();
		}
		if (outputMessages == null && span.outputMessages != null) {
			outputMessages = span.outputMessages.deepCopy();
		}
	}

	private void mergeOutcomeAndTimings(AzureFoundrySpan span) {
		// Blank codes are skipped so they never appear in the formatted result code.
		if (StringUtils.isNotBlank(span.resultCode)) {
			resultCodes.add(span.resultCode);
		}
		// Widens the window: spans starting at 10:00:05 and then 10:00:02 leave startTime at
		// 10:00:02; endTime works the same way with the later instant.
		if (span.startTime != null && (startTime == null || span.startTime.isBefore(startTime))) {
			startTime = span.startTime;
		}
		if (span.endTime != null && (endTime == null || span.endTime.isAfter(endTime))) {
			endTime = span.endTime;
		}
	}

	/**
	 * Only the root span decides failure, so failed child spans alone still give SUCCESS.
	 */
	private String computeInteractionLogStatus(AzureFoundrySpan rootSpan) {
		if (rootSpan == null) {
			return null;
		}
		if (AzureFoundryLogUtils.isFailedRunRootSpan(rootSpan)) {
			return "FAILED";
		}
		return "SUCCESS";
	}

	/**
	 * One distinct code is returned as is, e.g. "500"; several codes, e.g. "200" then "500", are
	 * serialized together with JSON.json in first-seen order.
	 */
	private String formatResultCodes() {
		if (resultCodes.isEmpty()) {
			return null;
		}
		if (resultCodes.size() == 1) {
			return resultCodes.iterator().next();
		}
		return JSON.json(resultCodes);
	}

	/**
	 * Prevents double counting: a usage-bearing span is left out when another usage-bearing span
	 * names it as parent. Example: A has usage and is the parent of B and C, which both have
	 * usage; counts become {A:2}, so only B and C are summed. Only the map's keys matter; the
	 * counts themselves are never read.
	 */
	private UsageSummary computeUsageSummary() {
		Map<String, Integer> usageChildCounts = new LinkedHashMap<String, Integer>();
		for (AzureFoundrySpan span : spans) {
			// Spans without a parent cannot mark any span as a parent, so they are skipped here.
			if (StringUtils.isBlank(span.parentId)) {
				continue;
			}
			if (span.usageMetadata == null || span.usageMetadata.size() == 0) {
				continue;
			}
			usageChildCounts.put(span.parentId, usageChildCounts.getOrDefault(span.parentId, 0) + 1);
		}
		List<AzureFoundrySpan> usageRows = new ArrayList<AzureFoundrySpan>();
		for (AzureFoundrySpan span : spans) {
			if (span.usageMetadata != null && span.usageMetadata.size() > 0) {
				usageRows.add(span);
			}
		}
		List<AzureFoundrySpan> rowsToAggregate = new ArrayList<AzureFoundrySpan>();
		for (AzureFoundrySpan span : usageRows) {
			if (!usageChildCounts.containsKey(span.id)) {
				rowsToAggregate.add(span);
			}
		}
		// If the filter removes every usage span, all of them are summed instead, so some usage is
		// still reported.
		if (rowsToAggregate.isEmpty()) {
			rowsToAggregate = usageRows;
		}

		UsageSummary usageSummary = new UsageSummary();
		for (AzureFoundrySpan span : rowsToAggregate) {
			usageSummary.add(span.usageMetadata);
		}
		return usageSummary;
	}

	/**
	 * The root node is named after the selected root span. Without one it takes the merged
	 * rootSpanName, and "Unknown" when that is blank. Spans hang under their parent node when that
	 * parent is in this aggregate; otherwise they become direct children of the root.
	 */
	private JsonObject buildTrace(AzureFoundrySpan rootSpan, UsageSummary usageSummary, Long durationMs, String status,
			String resultCode) {
		JsonObject root = new JsonObject();
		root.addProperty("type", "span");
		root.addProperty("name", StringUtils.defaultIfBlank(rootSpan == null ? rootSpanName : rootSpan.name, "Unknown"));
		root.add("children", new JsonArray());

		JsonObject attributes = new JsonObject();
		AzureFoundryLogUtils.addString(attributes, "provider", "azure_foundry");
		AzureFoundryLogUtils.addString(attributes, "agentId", foundryAgentKey);
		AzureFoundryLogUtils.addString(attributes, "responseId", responseId);
		AzureFoundryLogUtils.addString(attributes, "operationId", operationId);
		AzureFoundryLogUtils.addString(attributes, "conversationId", conversationId);
		AzureFoundryLogUtils.addString(attributes, "status", status);
		AzureFoundryLogUtils.addString(attributes, "resultCode", resultCode);
		AzureFoundryLogUtils.addString(attributes, "operationName", operationName);
		AzureFoundryLogUtils.addString(attributes, "model", model);
		AzureFoundryLogUtils.addString(attributes, "userId", userId);
		root.add("attributes", attributes);

		if (startTime != null) {
			root.addProperty("begin", startTime.toInstant().toString());
		}
		if (endTime != null) {
			root.addProperty("end", endTime.toInstant().toString());
		}
		if (durationMs != null) {
			root.addProperty("duration", durationMs);
		}

		JsonObject inputs = AzureFoundryLogUtils.buildInputsFromMessages(inputMessages);
		if (inputs != null && inputs.size() > 0) {
			root.add("inputs", inputs);
		}

		JsonObject outputs = AzureFoundryLogUtils.buildOutputsFromMessages(outputMessages);
		if (outputs != null && outputs.size() > 0) {
			root.add("outputs", outputs);
		}

		JsonObject usageMetadata = usageSummary.toJsonObject();
		if (usageMetadata != null && usageMetadata.size() > 0) {
			root.add("usageMetadata", usageMetadata);
		}

		// Two passes: all nodes exist before any attachment, so a child listed before its parent
		// still finds it. Attaching needs each node from toTraceNode to carry a "children" array.
		Map<String, JsonObject> nodesById = new LinkedHashMap<String, JsonObject>();
		for (AzureFoundrySpan span : spans) {
			nodesById.put(span.id, span.toTraceNode());
		}
		for (AzureFoundrySpan span : spans) {
			JsonObject node = nodesById.get(span.id);
			if (StringUtils.isNotBlank(span.parentId) && nodesById.containsKey(span.parentId)) {
				nodesById.get(span.parentId).getAsJsonArray("children").add(node);
			} else {
				root.getAsJsonArray("children").add(node);
			}
		}
		return root;
	}

	/**
	 * Token counters stay null until some span reports them, which keeps "never reported" apart
	 * from zero.
	 */
	private static class UsageSummary {
		private Long promptTokens;
		private Long completionTokens;
		private Long totalTokens;
		private Long cachedTokens;

		private void add(JsonObject usageMetadata) {
			promptTokens = DKUMathsUtils.sumNullableLongs(promptTokens, getLong(usageMetadata, "promptTokens"));
			completionTokens = DKUMathsUtils.sumNullableLongs(completionTokens, getLong(usageMetadata, "completionTokens"));
			totalTokens = DKUMathsUtils.sumNullableLongs(totalTokens, getLong(usageMetadata, "totalTokens"));
			cachedTokens = DKUMathsUtils.sumNullableLongs(cachedTokens, getLong(usageMetadata, "cachedTokens"));
		}

		private JsonObject toJsonObject() {
			// The reported total comes from computeTokenTotal using prompt, completion and summed
			// totals, not from totalTokens alone.
			Long effectiveTotalTokens = MiraUtils.computeTokenTotal(promptTokens, completionTokens, totalTokens);
			// Null when nothing was ever reported, so buildTrace leaves the usageMetadata key out.
			if (promptTokens == null && completionTokens == null && effectiveTotalTokens == null && cachedTokens == null) {
				return null;
			}
			JsonObject usageMetadata = new JsonObject();
			addLong(usageMetadata, "promptTokens", promptTokens);
			addLong(usageMetadata, "completionTokens", completionTokens);
			addLong(usageMetadata, "totalTokens", effectiveTotalTokens);
			addLong(usageMetadata, "cachedTokens", cachedTokens);
			return usageMetadata;
		}

		/**
		 * Missing, JSON null and non-numeric values, such as the string "12", all count as absent.
		 */
		private static Long getLong(JsonObject object, String key) {
			if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
				return null;
			}
			JsonElement value = object.get(key);
			return value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber() ? value.getAsLong() : null;
		}
	}

	/**
	 * Converted through epoch milliseconds, so any precision below a millisecond is dropped before
	 * UTC formatting.
	 */
	private static String formatIsoTime(OffsetDateTime value) {
		return value == null ? null : DKUDateUtils.isoFormatUTC(value.toInstant().toEpochMilli());
	}

	/**
	 * Takes the text after the last colon: "agent:3" gives "3", while "agent", "agent:" and
	 * "agent: " all give null.
	 */
	private static String extractAgentVersionFromFoundryAgentKey(String foundryAgentKey) {
		if (StringUtils.isBlank(foundryAgentKey)) {
			return null;
		}
		int versionSeparator = foundryAgentKey.lastIndexOf(':');
		if (versionSeparator < 0 || versionSeparator == foundryAgentKey.length() - 1) {
			return null;
		}
		return StringUtils.trimToNull(foundryAgentKey.substring(versionSeparator + 1));
	}

	/**
	 * A null kind maps to a null agent type; each listed kind maps to its own constant.
	 */
	private static String mapAgentType(AzureFoundryKnownAgent.AgentKind agentKind) {
		if (agentKind == null) {
			return null;
		}
		switch (agentKind) {
			case PROMPT: return "AZURE_FOUNDRY_PROMPT_AGENT";
			case WORKFLOW: return "AZURE_FOUNDRY_WORKFLOW_AGENT";
			case HOSTED: return "AZURE_FOUNDRY_HOSTED_AGENT";
			case CONTAINER_APP: return "AZURE_FOUNDRY_CONTAINER_APP_AGENT";
			case UNKNOWN: return "AZURE_FOUNDRY_UNKNOWN_AGENT";
			// Reached only for an AgentKind constant not listed above.
			default: throw new IncompatibleClassChangeError();
		}
	}

	/**
	 * Passes no default role, so messages without a role keep none. An empty result gives a null
	 * column instead of an empty array.
	 */
	private String buildInputMessagesColumnValue() {
		JsonArray messages = buildInteractionLogMessages(inputMessages, null);
		return messages.isEmpty() ? null : JSON.json(messages);
	}

	/**
	 * Reads outputs.message from the unified trace and defaults its role to assistant. A message
	 * that has only a role is not contentful, so the column stays null.
	 */
	private String buildResponseColumnValue(JsonObject unifiedTrace) {
		JsonObject outputs = unifiedTrace.getAsJsonObject("outputs");
		JsonObject responseMessage = toInteractionLogMessage(
				outputs == null ? null : outputs.getAsJsonObject("message"),
				"assistant");
		return isContentfulInteractionLogMessage(responseMessage) ? JSON.json(responseMessage) : null;
	}

	/**
	 * Only filled for FAILED rows. The error code prefers the root span's own code over the
	 * aggregated codes, and a null result follows when neither code nor message is present.
	 */
	private String buildErrorResponseColumnValue(AzureFoundrySpan rootSpan, String status, String resultCode) {
		if (!StringUtils.equals(status, "FAILED")) {
			return null;
		}
		JsonObject errorResponse = new JsonObject();
		AzureFoundryLogUtils.addString(errorResponse, "errorCode", rootSpan == null ? resultCode : AzureFoundryLogUtils.firstNonBlank(rootSpan.resultCode, resultCode));
		AzureFoundryLogUtils.addString(errorResponse, "errorMessage", getErrorPreview(rootSpan));
		return errorResponse.size() == 0 ? null : JSON.json(errorResponse);
	}

	/**
	 * Tries the properties error.message, errorMessage and exception.message in that order. After
	 * them comes the root result code, but only when it counts as a failure code, and last of all
	 * the span name.
	 */
	private String getErrorPreview(AzureFoundrySpan rootSpan) {
		if (rootSpan == null) {
			return null;
		}
		return AzureFoundryLogUtils.firstNonBlank(
				AzureFoundryLogUtils.getStringProperty(rootSpan.properties, "error.message"),
				AzureFoundryLogUtils.getStringProperty(rootSpan.properties, "errorMessage"),
				AzureFoundryLogUtils.getStringProperty(rootSpan.properties, "exception.message"),
				AzureFoundryLogUtils.isFailureResultCode(rootSpan.resultCode) ? rootSpan.resultCode : null,
				rootSpan.name);
	}

	/**
	 * Blank values are skipped, so the JSON never holds empty-string keys.
	 */
	static void addString(JsonObject object, String key, String value) {
		if (StringUtils.isNotBlank(value)) {
			object.addProperty(key, value);
		}
	}

	private static void addLong(JsonObject object, String key, Long value) {
		if (value != null) {
			object.addProperty(key, value);
		}
	}

	/**
	 * Flattens any raw shape into a flat array of canonical role/text/toolCalls objects.
	 */
	private static JsonArray extractMessages(JsonElement rawValue, String defaultRole) {
		JsonArray messages = new JsonArray();
		appendAsMessages(messages, rawValue, defaultRole);
		return messages;
	}

	/**
	 * Second stage: canonical messages carry text under "text", and toInteractionLogMessage moves
	 * it to "content". Messages that end up empty are dropped.
	 */
	private static JsonArray buildInteractionLogMessages(JsonElement rawMessages, String defaultRole) {
		JsonArray sourceMessages = extractMessages(rawMessages, defaultRole);
		JsonArray normalizedMessages = new JsonArray();
		for (JsonElement element : sourceMessages) {
			if (!element.isJsonObject()) {
				continue;
			}
			JsonObject normalized = toInteractionLogMessage(element.getAsJsonObject(), defaultRole);
			if (normalized != null && normalized.size() > 0) {
				normalizedMessages.add(normalized);
			}
		}
		return normalizedMessages;
	}

	/**
	 * Content comes from "content" when present and otherwise from "text". Tool calls are copied
	 * only when they form a non-empty array, and an object with nothing kept gives null.
	 */
	private static JsonObject toInteractionLogMessage(JsonObject source, String defaultRole) {
		if (source == null) {
			return null;
		}
		JsonObject message = new JsonObject();
		addString(message, "role", AzureFoundryLogUtils.firstNonBlank(MiraJSONUtils.getNormalizedString(source, "role"), defaultRole));
		addString(message, "content", AzureFoundryLogUtils.firstNonBlank(
				StringUtils.trimToNull(MiraJSONUtils.getNormalizedString(source, "content")),
				StringUtils.trimToNull(MiraJSONUtils.getNormalizedString(source, "text"))));
		if (source.has("toolCalls") && source.get("toolCalls").isJsonArray() && !source.getAsJsonArray("toolCalls").isEmpty()) {
			message.add("toolCalls", source.getAsJsonArray("toolCalls").deepCopy());
		}
		return message.size() > 0 ? message : null;
	}

	/**
	 * A message counts only when it has non-blank content or a non-empty toolCalls array.
	 */
	private static boolean isContentfulInteractionLogMessage(JsonObject message) {
		if (message == null) {
			return false;
		}
		if (StringUtils.isNotBlank(MiraJSONUtils.getNormalizedString(message, "content"))) {
			return true;
		}
		return message.has("toolCalls") && message.get("toolCalls").isJsonArray() && !message.getAsJsonArray("toolCalls").isEmpty();
	}

	/**
	 * Arrays are flattened recursively and objects are canonicalized. Any other value becomes a
	 * text message with the default role; for example, the number 42 is serialized to the text
	 * "42".
	 */
	private static void appendAsMessages(JsonArray target, JsonElement source, String defaultRole) {
		if (source == null || source.isJsonNull()) {
			return;
		}
		if (source.isJsonArray()) {
			for (JsonElement element : source.getAsJsonArray()) {
				appendAsMessages(target, element, defaultRole);
			}
			return;
		}
		if (source.isJsonObject()) {
			JsonObject message = toCanonicalMessage(source.getAsJsonObject(), defaultRole);
			if (message != null && message.size() > 0) {
				target.add(message);
			}
			return;
		}
		String normalized = source.isJsonPrimitive() && source.getAsJsonPrimitive().isString()
				? MiraJSONUtils.normalizeNestedString(source.getAsString())
				: JSON.json(source);
		if (StringUtils.isBlank(normalized)) {
			return;
		}
		JsonObject message = new JsonObject();
		addString(message, "role", defaultRole);
		message.addProperty("text", normalized);
		target.add(message);
	}

	/**
	 * Builds role, joined text and tool calls. When none of these is found but the raw object has
	 * keys, the raw object is returned as a copy so unfamiliar shapes are not lost.
	 */
	private static JsonObject toCanonicalMessage(JsonObject rawMessage, String defaultRole) {
		if (rawMessage == null) {
			return null;
		}
		JsonObject message = new JsonObject();
		addString(message, "role", AzureFoundryLogUtils.firstNonBlank(MiraJSONUtils.getNormalizedString(rawMessage, "role"), defaultRole));
		String text = extractMessageText(rawMessage);
		if (StringUtils.isNotBlank(text)) {
			message.addProperty("text", text);
		}
		JsonArray toolCalls = extractToolCalls(rawMessage);
		if (toolCalls.size() > 0) {
			message.add("toolCalls", toolCalls);
		}
		if (message.size() == 0 && rawMessage.size() > 0) {
			return rawMessage.deepCopy();
		}
		return message.size() > 0 ? message : null;
	}

	/**
	 * Joins text, content and parts text with blank lines: text "Hi" and parts [{"text":"there"}]
	 * give "Hi\n\nthere". Output that is blank after trimming becomes null.
	 */
	private static String extractMessageText(JsonObject rawMessage) {
		if (rawMessage == null) {
			return null;
		}
		List<String> parts = new ArrayList<String>();
		addTextPart(parts, rawMessage.get("text"));
		addTextPart(parts, rawMessage.get("content"));
		collectPartTexts(parts, rawMessage.get("parts"));
		return StringUtils.trimToNull(StringUtils.join(parts, "\n\n"));
	}

	/**
	 * Objects typed tool_call or function_call are skipped so their arguments do not leak into the
	 * message text. Other objects add their text, content and value fields.
	 */
	private static void collectPartTexts(List<String> target, JsonElement element) {
		if (element == null || element.isJsonNull()) {
			return;
		}
		if (element.isJsonArray()) {
			for (JsonElement child : element.getAsJsonArray()) {
				collectPartTexts(target, child);
			}
			return;
		}
		if (element.isJsonObject()) {
			JsonObject object = element.getAsJsonObject();
			String type = MiraJSONUtils.getNormalizedString(object, "type");
			if (StringUtils.equals(type, "tool_call") || StringUtils.equals(type, "function_call")) {
				return;
			}
			addTextPart(target, object.get("text"));
			addTextPart(target, object.get("content"));
			addTextPart(target, object.get("value"));
			return;
		}
		addTextPart(target, element);
	}

	/**
	 * Objects are sent back to collectPartTexts, so the same tool-call filtering applies at any
	 * depth of nesting.
	 */
	private static void addTextPart(List<String> target, JsonElement element) {
		if (element == null || element.isJsonNull()) {
			return;
		}
		if (element.isJsonArray()) {
			for (JsonElement child : element.getAsJsonArray()) {
				addTextPart(target, child);
			}
			return;
		}
		if (element.isJsonObject()) {
			collectPartTexts(target, element);
			return;
		}
		String text = element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
				? MiraJSONUtils.normalizeNestedString(element.getAsString())
				: JSON.json(element);
		if (StringUtils.isNotBlank(text)) {
			target.add(text);
		}
	}

	/**
	 * Tool calls are gathered from toolCalls, tool_calls and parts, in that order, into one array.
	 */
	private static JsonArray extractToolCalls(JsonObject rawMessage) {
		JsonArray toolCalls = new JsonArray();
		if (rawMessage == null) {
			return toolCalls;
		}
		collectToolCalls(toolCalls, rawMessage.get("toolCalls"));
		collectToolCalls(toolCalls, rawMessage.get("tool_calls"));
		collectToolCalls(toolCalls, rawMessage.get("parts"));
		return toolCalls;
	}

	/**
	 * An object recognized as a tool call is added without searching inside it. Any other object
	 * has every value searched recursively, so tool calls nested at any depth are found.
	 */
	private static void collectToolCalls(JsonArray target, JsonElement element) {
		if (element == null || element.isJsonNull()) {
			return;
		}
		if (element.isJsonArray()) {
			for (JsonElement child : element.getAsJsonArray()) {
				collectToolCalls(target, child);
			}
			return;
		}
		if (!element.isJsonObject()) {
			return;
		}
		JsonObject object = element.getAsJsonObject();
		JsonObject normalized = normalizeToolCall(object);
		if (normalized != null) {
			target.add(normalized);
			return;
		}
		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			collectToolCalls(target, entry.getValue());
		}
	}

	/**
	 * An object counts as a tool call when its type is tool_call, function_call or function, when
	 * it has a name, or when it has a function object. Note that any object with a non-blank
	 * "name" therefore qualifies. The output is always {"type":"function","function":{...}}.
	 * Top-level arguments win over function.arguments; string arguments are normalized and other
	 * values are serialized.
	 */
	private static JsonObject normalizeToolCall(JsonObject object) {
		if (object == null) {
			return null;
		}
		String type = MiraJSONUtils.getNormalizedString(object, "type");
		JsonObject functionPayload = object.has("function") && object.get("function").isJsonObject()
				? object.getAsJsonObject("function")
				: null;
		String name = AzureFoundryLogUtils.firstNonBlank(
				MiraJSONUtils.getNormalizedString(object, "name"),
				MiraJSONUtils.getNormalizedString(functionPayload, "name"));
		JsonElement arguments = object.has("arguments")
				? object.get("arguments")
				: (functionPayload != null && functionPayload.has("arguments") ? functionPayload.get("arguments") : null);
		if (!(StringUtils.equals(type, "tool_call")
				|| StringUtils.equals(type, "function_call")
				|| StringUtils.equals(type, "function")
				|| StringUtils.isNotBlank(name)
				|| functionPayload != null)) {
			return null;
		}
		JsonObject normalized = new JsonObject();
		normalized.addProperty("type", "function");
		JsonObject function = new JsonObject();
		addString(function, "name", name);
		if (arguments != null && !arguments.isJsonNull()) {
			if (arguments.isJsonPrimitive() && arguments.getAsJsonPrimitive().isString()) {
				function.addProperty("arguments", MiraJSONUtils.normalizeNestedString(arguments.getAsString()));
			} else {
				function.addProperty("arguments", JSON.json(arguments));
			}
		}
		normalized.add("function", function);
		return normalized;
	}
}
