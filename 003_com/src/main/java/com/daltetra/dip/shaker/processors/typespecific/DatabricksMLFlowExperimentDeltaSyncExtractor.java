/*
 * Turns each row of a Databricks MLflow trace export into derived columns: a nested trace tree,
 * its unified form, cleaned input and output message lists, and user and conversation identifiers.
 * META registers the step and builds a StreamImpl from a Parameter of column names. init resolves
 * those names to columns, and processRow then fills the outputs one row at a time. The row's spans
 * JSON is parsed into DatabricksSpan records; buildSpanNode turns each into a node, and buildTrace
 * links the nodes into a tree by parent id. Meanwhile the request and response columns feed
 * extractors that walk nested chat-style JSON. Between rows, only the resolved columns are kept.
 */
package com.daltetra.dip.shaker.processors.typespecific;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.mira.infras.databricks.DatabricksUnifiedTraceConverter;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Sets;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Converts Databricks MLflow trace rows into a Daltetra trace node plus useful top-level fields.
 */
public class DatabricksMLFlowExperimentDeltaSyncExtractor {
	/**
	 * Fallback parser for timestamps that Instant.parse rejects: a space-separated date and time
	 * with an optional fraction of zero to six digits after a decimal point. parseTimestamp reads
	 * the result as UTC.
	 */
	private static final DateTimeFormatter DATABRICKS_TIMESTAMP_FORMATTER = new DateTimeFormatterBuilder()
			.appendPattern("yyyy-MM-dd HH:mm:ss")
			.optionalStart()
			.appendFraction(ChronoField.NANO_OF_SECOND, 0, 6, true)
			.optionalEnd()
			.toFormatter();

	/**
	 * Step descriptor: names the processor, declares its form parameters and builds a StreamImpl
	 * per Parameter. getUpdatedRecipeLineage hands back the previous lineage unchanged, so no
	 * lineage is added for the new columns.
	 */
	public static final ProcessorMeta<StreamImpl, Parameter> META = new ProcessorMeta<StreamImpl, Parameter>() {

		@Override
		public String getName() {
			return "DatabricksMLFlowExperimentDeltaSyncExtractor";
		}

		@Override
		public String getDocPage() {
			return "databricks-mlflow-experiment-delta-sync-extractor";
		}

		@Override
		public Category getCategory() {
			return Category.WEB;
		}

		@Override
		public Set<ProcessorTag> getTags() {
			return Sets.newHashSet(ProcessorTag.ENRICH, ProcessorTag.COMPLEX);
		}

		@Override
		public String getHelp(String language) {
			return translate(language, "SHAKER.PROCESSOR.DatabricksMLFlowExperimentDeltaSyncExtractor.HELP",
					"Extract trace, input/output, and request context information from Databricks MLflow trace rows.");
		}

		@Override
		public Class<Parameter> stepParamClass() {
			return Parameter.class;
		}

		@Override
		public ProcessorDesc describe(String language) {
			// The spans column and trace output column use the dedicated column and string param
			// builders. All other names are optional params whose defaults come from Parameter.
			return ProcessorDesc.withGenericForm(getName(),
					translate(language, "SHAKER.PROCESSOR.DatabricksMLFlowExperimentDeltaSyncExtractor.DESCRIPTION",
							actionVerb("Extract") + " Daltetra traces and metadata from Databricks MLflow rows"))
					.withMNEColParam("spansJsonColumn",
							translate(language, "SHAKER.PROCESSORS.DESCRIPTION.INPUT_COLUMN", "Spans JSON column"))
					.withParam("requestColumn", "column", false, true,
							translate(language, "SHAKER.PROCESSORS.DESCRIPTION.INPUT_COLUMN", "Request column"))
					.withParam("responseColumn", "column", false, true,
							translate(language, "SHAKER.PROCESSORS.DESCRIPTION.INPUT_COLUMN", "Response column"))
					.withParam("requestPreviewColumn", "column", false, true,
							translate(language, "SHAKER.PROCESSORS.DESCRIPTION.INPUT_COLUMN", "Request preview column"))
					.withParam("responsePreviewColumn", "column", false, true,
							translate(language, "SHAKER.PROCESSORS.DESCRIPTION.INPUT_COLUMN", "Response preview column"))
					.withMNESParam("traceOutputColumn",
							translate(language, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN", "Trace output column"))
					.withParam("unifiedTraceOutputColumn", "string", false, true,
							translate(language, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN", "Unified trace output column"))
					.withParam("cleanInputOutputColumn", "string", false, true,
							translate(language, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN", "Clean input column"))
					.withParam("cleanOutputOutputColumn", "string", false, true,
							translate(language, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN", "Clean output column"))
					.withParam("userIdOutputColumn", "string", false, true,
							translate(language, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN", "User id column"))
					.withParam("conversationIdOutputColumn", "string", false, true,
							translate(language, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN", "Conversation id column"));
		}

		@Override
		public StreamImpl build(Parameter parameter) {
			return new StreamImpl(parameter);
		}

		@Override
		public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
			return previousRecipeLineage;
		}
	};

	private static DKULogger logger = DKULogger.getLogger(DatabricksMLFlowExperimentDeltaSyncExtractor.class);
	/**
	 * Step settings: the names of the five input columns read and the six output columns written.
	 * Each default is used when the form leaves the field unset; validate accepts any combination.
	 */
	public static class Parameter implements StepParams {
		private static final long serialVersionUID = -1L;

		public String spansJsonColumn = "spans_json";
		public String requestColumn = "request";
		public String responseColumn = "response";
		public String requestPreviewColumn = "request_preview";
		public String responsePreviewColumn = "response_preview";
		public String traceOutputColumn = "dku_trace";
		@JSON.IgnoreDefaultValueForHash("unified_trace") public String unifiedTraceOutputColumn = "unified_trace";
		public String cleanInputOutputColumn = "clean_input";
		public String cleanOutputOutputColumn = "clean_output";
		public String userIdOutputColumn = "user_id";
		public String conversationIdOutputColumn = "conversation_id";

		@Override
		public void validate() throws IllegalArgumentException {
		}
	}

	/**
	 * Per-row worker. The Column fields are resolved once in init and reused for every row, so
	 * init must run before processRow.
	 */
	static class StreamImpl extends SingleRowProcessor implements Processor {
		private final Parameter params;

		private Column spansJsonColumn;
		private Column requestColumn;
		private Column responseColumn;
		private Column requestPreviewColumn;
		private Column responsePreviewColumn;
		private Column traceOutputColumn;
		private Column unifiedTraceOutputColumn;
		private Column cleanInputOutputColumn;
		private Column cleanOutputOutputColumn;
		private Column userIdOutputColumn;
		private Column conversationIdOutputColumn;

		StreamImpl(Parameter params) {
			this.params = params;
		}

		@Override
		public void init() throws Exception {
			spansJsonColumn = getColumnFactory().column(params.spansJsonColumn, ProcessorRole.INPUT_COLUMN);
			requestColumn = getColumnFactory().column(params.requestColumn, ProcessorRole.INPUT_COLUMN);
			responseColumn = getColumnFactory().column(params.responseColumn, ProcessorRole.INPUT_COLUMN);
			requestPreviewColumn = getColumnFactory().column(params.requestPreviewColumn, ProcessorRole.INPUT_COLUMN);
			responsePreviewColumn = getColumnFactory().column(params.responsePreviewColumn, ProcessorRole.INPUT_COLUMN);

			// Each output column is requested after the previous one, chaining the six outputs
			// behind the spans column in the order trace, unified trace, clean input, clean
			// output, user id, conversation id.
			traceOutputColumn = getColumnFactory().columnAfter(params.spansJsonColumn,
					params.traceOutputColumn, ProcessorRole.OUTPUT_COLUMN);
			unifiedTraceOutputColumn = getColumnFactory().columnAfter(params.traceOutputColumn,
					params.unifiedTraceOutputColumn, ProcessorRole.OUTPUT_COLUMN);
			cleanInputOutputColumn = getColumnFactory().columnAfter(params.unifiedTraceOutputColumn,
					params.cleanInputOutputColumn, ProcessorRole.OUTPUT_COLUMN);
			cleanOutputOutputColumn = getColumnFactory().columnAfter(params.cleanInputOutputColumn,
					params.cleanOutputOutputColumn, ProcessorRole.OUTPUT_COLUMN);
			userIdOutputColumn = getColumnFactory().columnAfter(params.cleanOutputOutputColumn,
					params.userIdOutputColumn, ProcessorRole.OUTPUT_COLUMN);
			conversationIdOutputColumn = getColumnFactory().columnAfter(params.userIdOutputColumn,
					params.conversationIdOutputColumn, ProcessorRole.OUTPUT_COLUMN);
		}

		/**
		 * Writes each output only when it has a value, so a cell is left untouched when its source
		 * is missing or yields nothing. The request is parsed once here and reused both for the
		 * clean input and for the context lookup.
		 */
		@Override
		public void processRow(Row row) throws Exception {
			JsonElement request = MiraJSONUtils.parseJsonElement(row.get(requestColumn));
			JsonElement response = MiraJSONUtils.parseJsonElement(row.get(responseColumn));
			// Only an object request can carry a context, so arrays and primitives give a null
			// requestObject and no user or conversation id.
			JsonObject requestObject = request != null && request.isJsonObject() ? request.getAsJsonObject() : null;
			JsonObject trace = buildTrace(row.get(spansJsonColumn));
			// A blank or unparsable spans cell gives a null trace, and both trace columns are then
			// skipped.
			if (trace != null) {
				row.put(traceOutputColumn, JSON.json(trace));
				row.put(unifiedTraceOutputColumn, DatabricksUnifiedTraceConverter.convertToJson(JSON.json(trace)));
			}

			// Candidates in priority order: messages from the full request, then messages from the
			// preview, then the raw preview text, then the raw request text. The raw texts are
			// dropped when they look like JSON, so an unrecognised JSON payload is never copied
			// verbatim.
			String cleanInput = firstNonBlank(
					extractCleanInput(request),
					extractCleanInput(MiraJSONUtils.parseJsonElement(row.get(requestPreviewColumn))),
					fallbackAsString(row.get(requestPreviewColumn)),
					fallbackAsString(row.get(requestColumn)));
			if (cleanInput != null) {
				row.put(cleanInputOutputColumn, cleanInput);
			}

			// Same precedence as the input: structured response, structured preview, then the raw
			// preview and raw response text.
			String cleanOutput = firstNonBlank(
					extractCleanOutput(response),
					extractCleanOutput(MiraJSONUtils.parseJsonElement(row.get(responsePreviewColumn))),
					fallbackAsString(row.get(responsePreviewColumn)),
					fallbackAsString(row.get(responseColumn)));
			if (cleanOutput != null) {
				row.put(cleanOutputOutputColumn, cleanOutput);
			}

			JsonObject context = requestObject != null && requestObject.has("context") && requestObject.get("context").isJsonObject()
					? requestObject.getAsJsonObject("context")
					: null;
			// Both ids come from the request's context object, for example
			// {"context":{"user_id":"u1"}} writes u1 to the user id column.
			putIfNonBlank(row, userIdOutputColumn, getString(context, "user_id"));
			putIfNonBlank(row, conversationIdOutputColumn, getString(context, "conversation_id"));
		}

		@Override
		public void postProcess() throws Exception {
		}

		/**
		 * Builds the tree in two passes. The first pass creates a node for every span keyed by
		 * span id, so the second pass can attach children whose parent appears later in the list.
		 * The first span with a blank parent becomes the root, and later blank-parent spans are
		 * added as the root's children. A span whose parent id matches no span becomes the root
		 * only if no root exists yet; otherwise it is left out of the tree.
		 */
		private JsonObject buildTrace(String rawSpans) {
			List<DatabricksSpan> spans = parseSpans(rawSpans);
			logger.info("Parse spans: "+JSON.prettyLog(spans));
			// No spans means no trace, which makes processRow skip both trace columns.
			if (spans.isEmpty()) {
				return null;
			}

			Map<String, JsonObject> nodesById = new LinkedHashMap<>();
			JsonObject root = null;

			for (DatabricksSpan span : spans) {
				JsonObject node = buildSpanNode(span);
				nodesById.put(span.span_id, node);
			}

			for (DatabricksSpan span : spans) {
				JsonObject node = nodesById.get(span.span_id);
				if (StringUtils.isBlank(span.parent_id)) {
					if (root == null) {
						root = node;
					} else {
						root.getAsJsonArray("children").add(node);
					}
					continue;
				}
				JsonObject parent = nodesById.get(span.parent_id);
				if (parent != null) {
					parent.getAsJsonArray("children").add(node);
				} else if (root == null) {
					root = node;
				}
			}

			return root;
		}

		/**
		 * Each node gets type "span", a name defaulting to "Unknown", an empty children array for
		 * buildTrace to fill, and the filtered attributes. Begin and end are added as ISO instants
		 * when they parse. duration is end minus begin in milliseconds; for example, begin
		 * 10:00:00.250 and end 10:00:01.000 give 750.
		 */
		private JsonObject buildSpanNode(DatabricksSpan span) {
			JsonObject node = new JsonObject();
			node.addProperty("type", "span");
			node.addProperty("name", StringUtils.defaultIfBlank(span.name, "Unknown"));
			node.add("children", new JsonArray());
			node.add("attributes", buildAttributes(span.attributes));

			Instant begin = parseTimestamp(span.start_time);
			Instant end = parseTimestamp(span.end_time);
			if (begin != null) {
				node.addProperty("begin", begin.toString());
			}
			if (end != null) {
				node.addProperty("end", end.toString());
			}
			if (begin != null && end != null) {
				node.addProperty("duration", Long.valueOf(end.toEpochMilli() - begin.toEpochMilli()));
			}

			// Inputs, outputs and span type are read from the raw attributes, because
			// buildAttributes removes the input and output entries from the copy stored on the
			// node.
			JsonElement parsedInputs = MiraJSONUtils.parseNestedPayload(MiraJSONUtils.getString(span.attributes, "mlflow.spanInputs"));
			JsonElement parsedOutputs = MiraJSONUtils.parseNestedPayload(MiraJSONUtils.getString(span.attributes, "mlflow.spanOutputs"));
			JsonObject usageMetadata = buildUsageMetadata(getString(span.attributes, "usage"));
			String spanType = MiraJSONUtils.normalizeNestedString(MiraJSONUtils.getString(span.attributes, "mlflow.spanType"));

			JsonObject inputs = buildInputs(spanType, parsedInputs);
			JsonObject outputs = buildOutputs(spanType, parsedOutputs);
			// Empty or missing inputs, outputs and usage are omitted rather than written as empty
			// objects.
			if (inputs != null && inputs.size() > 0) {
				node.add("inputs", inputs);
			}
			if (outputs != null && outputs.size() > 0) {
				node.add("outputs", outputs);
			}
			if (usageMetadata != null && usageMetadata.size() > 0) {
				node.add("usageMetadata", usageMetadata);
			}

			return node;
		}

		/**
		 * Copies the span attributes except mlflow.spanInputs and mlflow.spanOutputs, which the
		 * node carries in shaped form as inputs and outputs. JSON nulls are dropped. String values
		 * pass through normalizeNestedString, and every other value is added as the same element.
		 */
		private JsonObject buildAttributes(JsonObject originalAttributes) {
			JsonObject attributes = new JsonObject();
			if (originalAttributes == null) {
				return attributes;
			}
			for (Map.Entry<String, JsonElement> entry : originalAttributes.entrySet()) {
				if ("mlflow.spanInputs".equals(entry.getKey()) || "mlflow.spanOutputs".equals(entry.getKey())) {
					continue;
				}
				if (entry.getValue() == null || entry.getValue().isJsonNull()) {
					continue;
				}
				if (entry.getValue().isJsonPrimitive() && entry.getValue().getAsJsonPrimitive().isString()) {
					attributes.addProperty(entry.getKey(), MiraJSONUtils.normalizeNestedString(entry.getValue().getAsString()));
				} else {
					attributes.add(entry.getKey(), entry.getValue());
				}
			}
			return attributes;
		}

		/**
		 * Shapes inputs by span type. An LLM span gets {"messages":[...]} when messages can be
		 * extracted, and otherwise falls back to objectify like any other span. A tool span wraps
		 * the raw value as {"input": raw}.
		 */
		private JsonObject buildInputs(String spanType, JsonElement rawInputs) {
			if (rawInputs == null || rawInputs.isJsonNull()) {
				return null;
			}
			if (isLlmSpan(spanType)) {
				JsonObject llmInputs = new JsonObject();
				JsonArray messages = extractMessages(rawInputs);
				if (messages.size() > 0) {
					llmInputs.add("messages", messages);
				}
				return llmInputs.size() > 0 ? llmInputs : MiraJSONUtils.objectify(rawInputs);
			}
			if (isToolSpan(spanType)) {
				JsonObject toolInput = new JsonObject();
				toolInput.add("input", rawInputs);
				return toolInput;
			}
			return MiraJSONUtils.objectify(rawInputs);
		}

		/**
		 * An LLM span gets the assistant text and the tool calls found in the outputs, and falls
		 * back to objectify when neither is found. A tool span gets output, taken from an "output"
		 * key or else the whole value, plus error when present.
		 */
		private JsonObject buildOutputs(String spanType, JsonElement rawOutputs) {
			if (rawOutputs == null || rawOutputs.isJsonNull()) {
				return null;
			}
			if (isLlmSpan(spanType)) {
				JsonObject outputs = new JsonObject();
				// text here is the serialized assistant message array built by extractCleanOutput,
				// not plain text.
				String text = extractCleanOutput(rawOutputs);
				if (StringUtils.isNotBlank(text)) {
					outputs.addProperty("text", text);
				}
				JsonArray toolCalls = extractToolCalls(rawOutputs);
				if (toolCalls.size() > 0) {
					outputs.add("toolCalls", toolCalls);
				}
				return outputs.size() > 0 ? outputs : MiraJSONUtils.objectify(rawOutputs);
			}
			if (isToolSpan(spanType)) {
				JsonObject outputs = new JsonObject();
				if (rawOutputs.isJsonObject() ) {
					JsonObject rawObject = rawOutputs.getAsJsonObject();
					if (rawObject.has("output")) {
						outputs.add("output", rawObject.get("output"));
					} else {
						outputs.add("output", rawObject);
					}
					if (rawObject.has("error")) {
						outputs.add("error", rawObject.get("error"));
					}
				} else {
					outputs.add("output", rawOutputs);
				}
				return outputs;
			}
			return MiraJSONUtils.objectify(rawOutputs);
		}

		/**
		 * Renames usage keys into camelCase fields, for example input_tokens to promptTokens and
		 * total_tokens to totalTokens. It returns null when the usage does not parse to an object
		 * or none of the listed keys are copied, so the node then has no usageMetadata.
		 */
		private JsonObject buildUsageMetadata(String rawUsage) {
			JsonElement parsedUsage = MiraJSONUtils.parseNestedPayload(rawUsage);
			if (parsedUsage == null || !parsedUsage.isJsonObject()) {
				return null;
			}
			JsonObject usage = parsedUsage.getAsJsonObject();
			JsonObject usageMetadata = new JsonObject();
			MiraJSONUtils.copyInteger(usage, usageMetadata, "input_tokens", "promptTokens");
			MiraJSONUtils.copyInteger(usage, usageMetadata, "output_tokens", "completionTokens");
			MiraJSONUtils.copyInteger(usage, usageMetadata, "total_tokens", "totalTokens");
			MiraJSONUtils.copyInteger(usage, usageMetadata, "images", "images");
			// Both the snake_case and camelCase cost keys target estimatedCost, and the camelCase
			// copy runs second.
			MiraJSONUtils.copyDouble(usage, usageMetadata, "estimated_cost", "estimatedCost");
			MiraJSONUtils.copyDouble(usage, usageMetadata, "estimatedCost", "estimatedCost");
			return usageMetadata.size() > 0 ? usageMetadata : null;
		}

		/**
		 * A blank cell or any parse failure yields an empty list rather than an exception, so a
		 * malformed spans value only leaves the trace columns unwritten for that row.
		 */
		private List<DatabricksSpan> parseSpans(String rawSpans) {
			if (StringUtils.isBlank(rawSpans)) {
				return new ArrayList<>();
			}
			try {
				return JSON.parse(rawSpans, new TypeToken<List<DatabricksSpan>>() {});
			} catch (Exception e) {
				return new ArrayList<>();
			}
		}

		/**
		 * Messages are taken from the value itself when it is an array, or else from its
		 * "messages" array, or failing that its "input" array. Non-object entries are skipped.
		 * Each kept message holds role, text, toolCalls and toolOutputs where present, and a
		 * message with none of these is dropped.
		 */
		private JsonArray extractMessages(JsonElement rawInputs) {
			JsonArray sourceMessages = null;
			if (rawInputs.isJsonArray()) {
				sourceMessages = rawInputs.getAsJsonArray();
			} else if (rawInputs.isJsonObject()) {
				JsonObject object = rawInputs.getAsJsonObject();
				if (object.has("messages") && object.get("messages").isJsonArray()) {
					sourceMessages = object.getAsJsonArray("messages");
				} else if (object.has("input") && object.get("input").isJsonArray()) {
					sourceMessages = object.getAsJsonArray("input");
				}
			}

			JsonArray messages = new JsonArray();
			if (sourceMessages == null) {
				return messages;
			}

			for (JsonElement messageElement : sourceMessages) {
				if (!messageElement.isJsonObject()) {
					continue;
				}
				JsonObject rawMessage = messageElement.getAsJsonObject();
				JsonObject message = new JsonObject();
				MiraJSONUtils.putString(message, "role", getString(rawMessage, "role"));

				JsonElement content = rawMessage.get("content");
				// The "text" key is consulted only when "content" is absent. When content exists
				// but yields no text, for example only image parts, the placeholder marks the
				// message as non-text.
				String text = extractMessageText(content != null ? content : rawMessage.get("text"));
				if (StringUtils.isNotBlank(text)) {
					message.addProperty("text", text);
				} else if (content != null) {
					message.addProperty("content", "non-text-only-message");
				}

				JsonArray toolCalls = extractToolCalls(rawMessage);
				if (toolCalls.size() > 0) {
					message.add("toolCalls", toolCalls);
				}
				// The snake_case tool_outputs array wins over toolOutputs when both are present.
				// Either way, the array is copied under the camelCase key.
				if (rawMessage.has("tool_outputs") && rawMessage.get("tool_outputs").isJsonArray()) {
					message.add("toolOutputs", rawMessage.get("tool_outputs"));
				} else if (rawMessage.has("toolOutputs") && rawMessage.get("toolOutputs").isJsonArray()) {
					message.add("toolOutputs", rawMessage.get("toolOutputs"));
				}
				if (message.size() > 0) {
					messages.add(message);
				}
			}

			return messages;
		}

		/**
		 * Returns the extracted messages serialized as a JSON array string, or null when none are
		 * found, so processRow moves on to its next candidate.
		 */
		private String extractCleanInput(JsonElement request) {
			if (request == null || request.isJsonNull()) {
				return null;
			}
			JsonArray messages = extractMessages(request);
			return messages.size() == 0 ? null : messages.toString();
		}

		/**
		 * Wraps all collected texts and tool calls into one assistant message, serialized as a
		 * one-element array. For example, {"content":"Hi"} gives
		 * [{"role":"assistant","text":"Hi"}]. Several texts are joined with a blank line between
		 * them.
		 */
		private String extractCleanOutput(JsonElement response) {
			if (response == null || response.isJsonNull()) {
				return null;
			}
			JsonArray messages = new JsonArray();

			List<String> texts = new ArrayList<>();
			collectOutputTexts(response, texts);
			JsonArray toolCalls = extractToolCalls(response);
			if (!texts.isEmpty() || toolCalls.size() > 0) {
				JsonObject message = new JsonObject();
				message.addProperty("role", "assistant");
				if (!texts.isEmpty()) {
					message.addProperty("text", String.join("\n\n", texts));
				}
				if (toolCalls.size() > 0) {
					message.add("toolCalls", toolCalls);
				}
				messages.add(message);
			}

			return messages.size() == 0 ? null : messages.toString();
		}

		/**
		 * Walks strings, arrays and objects depth-first, appending text in encounter order. A bare
		 * string counts only if it is non-blank and does not look like JSON. In an object, a
		 * nested output array is walked first, then content parts, then a "text" value, so an
		 * object holding both content and text contributes both.
		 */
		private void collectOutputTexts(JsonElement element, List<String> texts) {
			if (element == null || element.isJsonNull()) {
				return;
			}
			if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
				String value = element.getAsString();
				if (StringUtils.isNotBlank(value) && !MiraJSONUtils.looksLikeJson(value)) {
					texts.add(value);
				}
				return;
			}
			if (element.isJsonArray()) {
				for (JsonElement child : element.getAsJsonArray()) {
					collectOutputTexts(child, texts);
				}
				return;
			}
			if (!element.isJsonObject()) {
				return;
			}

			JsonObject object = element.getAsJsonObject();
			if (object.has("output") && object.get("output").isJsonArray()) {
				collectOutputTexts(object.get("output"), texts);
			}
			if (object.has("content")) {
				JsonElement content = object.get("content");
				// Array content parts are read by their own text or content key, whatever their
				// type, and are not walked further.
				if (content.isJsonArray()) {
					for (JsonElement contentPart : content.getAsJsonArray()) {
						if (contentPart.isJsonObject()) {
							JsonObject contentObject = contentPart.getAsJsonObject();
							String text = firstNonBlank(getString(contentObject, "text"), getString(contentObject, "content"));
							if (StringUtils.isNotBlank(text)) {
								texts.add(text);
							}
						}
					}
				} else {
					String text = extractMessageText(content);
					if (StringUtils.isNotBlank(text)) {
						texts.add(text);
					}
				}
			}
			if (object.has("text") && object.get("text").isJsonPrimitive()) {
				String text = object.get("text").getAsString();
				if (StringUtils.isNotBlank(text)) {
					texts.add(text);
				}
			}
		}

		/**
		 * Gathers tool calls into a fresh array on every call, so repeated calls on the same
		 * element do not share results.
		 */
		private JsonArray extractToolCalls(JsonElement element) {
			JsonArray toolCalls = new JsonArray();
			collectToolCalls(element, toolCalls);
			return toolCalls;
		}

		/**
		 * Collects tool calls from the toolCalls and tool_calls arrays, from any object typed
		 * function_call (added whole), from a nested output array, and from content parts typed
		 * tool_call. Arrays are walked element by element, but other keys are not searched.
		 */
		private void collectToolCalls(JsonElement element, JsonArray toolCalls) {
			if (element == null || element.isJsonNull()) {
				return;
			}
			if (element.isJsonArray()) {
				for (JsonElement child : element.getAsJsonArray()) {
					collectToolCalls(child, toolCalls);
				}
				return;
			}
			if (!element.isJsonObject()) {
				return;
			}

			JsonObject object = element.getAsJsonObject();
			if (object.has("toolCalls") && object.get("toolCalls").isJsonArray()) {
				MiraJSONUtils.appendAll(toolCalls, object.getAsJsonArray("toolCalls"));
			}
			if (object.has("tool_calls") && object.get("tool_calls").isJsonArray()) {
				MiraJSONUtils.appendAll(toolCalls, object.getAsJsonArray("tool_calls"));
			}
			if ("function_call".equals(getString(object, "type"))) {
				toolCalls.add(object);
			}
			if (object.has("output") && object.get("output").isJsonArray()) {
				collectToolCalls(object.get("output"), toolCalls);
			}
			if (object.has("content")) {
				JsonElement content = object.get("content");
				if (content.isJsonArray()) {
					for (JsonElement child : content.getAsJsonArray()) {
						if (child.isJsonObject() && "tool_call".equals(getString(child.getAsJsonObject(), "type"))) {
							toolCalls.add(child);
						}
					}
				}
			}
		}

		/**
		 * A string content is returned as is. An array content joins the non-blank text of parts
		 * typed text, input_text or output_text with newlines; for example, parts text "a", an
		 * image part and output_text "b" give "a\nb". Any other shape, or an array with no such
		 * parts, gives null.
		 */
		private String extractMessageText(JsonElement content) {
			if (content == null || content.isJsonNull()) {
				return null;
			}
			if (content.isJsonPrimitive() && content.getAsJsonPrimitive().isString()) {
				return content.getAsString();
			}
			if (!content.isJsonArray()) {
				return null;
			}

			List<String> texts = new ArrayList<>();
			for (JsonElement part : content.getAsJsonArray()) {
				if (!part.isJsonObject()) {
					continue;
				}
				JsonObject partObject = part.getAsJsonObject();
				String type = getString(partObject, "type");
				if (!"text".equals(type) && !"input_text".equals(type) && !"output_text".equals(type)) {
					continue;
				}
				String text = getString(partObject, "text");
				if (StringUtils.isNotBlank(text)) {
					texts.add(text);
				}
			}
			return texts.isEmpty() ? null : String.join("\n", texts);
		}

		/**
		 * ISO-8601 instants are tried first, then the space-separated form as UTC. A blank value
		 * or one that fails both gives null, which leaves begin, end and duration off the node.
		 */
		private Instant parseTimestamp(String rawTimestamp) {
			if (StringUtils.isBlank(rawTimestamp)) {
				return null;
			}
			try {
				return Instant.parse(rawTimestamp);
			} catch (Exception ignored) {
			}
			try {
				return LocalDateTime.parse(rawTimestamp, DATABRICKS_TIMESTAMP_FORMATTER).toInstant(ZoneOffset.UTC);
			} catch (Exception ignored) {
			}
			return null;
		}

		/**
		 * Matches case-insensitively on a substring, so chat_model or any type containing llm
		 * counts. A null type becomes an empty string and is not an LLM span.
		 */
		private boolean isLlmSpan(String spanType) {
			String normalized = StringUtils.upperCase(StringUtils.defaultString(spanType));
			return normalized.contains("CHAT_MODEL") || normalized.contains("LLM");
		}

		/**
		 * Unlike isLlmSpan, this needs the whole type to equal tool, ignoring case.
		 */
		private boolean isToolSpan(String spanType) {
			return spanType != null && spanType.equalsIgnoreCase("tool");
		}

		private String getString(JsonObject object, String key) {
			return MiraJSONUtils.getString(object, key);
		}

		/**
		 * Raw-text fallback: trims the value and returns null for blank text or for text that
		 * looksLikeJson accepts, so unparsed JSON never lands in the clean columns.
		 */
		private String fallbackAsString(String value) {
			return MiraJSONUtils.looksLikeJson(value) ? null : StringUtils.trimToNull(value);
		}

		private void putIfNonBlank(Row row, Column column, String value) {
			if (StringUtils.isNotBlank(value)) {
				row.put(column, value);
			}
		}

		/**
		 * Returns the first argument that is not null, empty or whitespace, or null when every
		 * argument is blank or none are given.
		 */
		private String firstNonBlank(String... values) {
			for (String value : values) {
				if (StringUtils.isNotBlank(value)) {
					return value;
				}
			}
			return null;
		}
	}

	/**
	 * Target type for the spans JSON. Field names mirror the JSON keys, so they must stay
	 * snake_case to be filled by JSON.parse.
	 */
	private static class DatabricksSpan {
		String name;
		String span_id;
		String parent_id;
		String start_time;
		String end_time;
		JsonObject attributes;
	}
}
