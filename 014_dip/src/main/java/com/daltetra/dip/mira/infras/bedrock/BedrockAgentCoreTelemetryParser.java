/*
 * Turns raw Bedrock AgentCore JSON records into event and span records, then projects a span into
 * an LLM Mesh trace span. parseEvent reads the input and output messages of a standalone event.
 * parseSpan reads a span's identifiers, timing, embedded events and attributes, and rewrites the
 * attributes into gen_ai conventions. AgentCoreSpan.project then fills an LLMMeshTraceSpan, takes
 * input and output from one of three sources, and picks a projector from the operation name. Any
 * failure while parsing either record surfaces as an IOException that wraps the cause.
 */
package com.daltetra.dip.mira.infras.bedrock;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.mira.opentelemetry.OpenInferenceSemanticConventionNormalizer;
import com.daltetra.dip.mira.opentelemetry.llmmeshspanprojectors.InvokeAgentAndChatSpanProjector;
import com.daltetra.dip.mira.opentelemetry.llmmeshspanprojectors.SpanProjectors;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.Instant;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Parsing logic for the Bedrock AgentCore trace-ingestion path. */
public final class BedrockAgentCoreTelemetryParser {
	private BedrockAgentCoreTelemetryParser() {
	}

	/**
	 * Returns null for a null string, a missing body, or a body with neither messages array. A
	 * missing traceId or spanId makes requireString throw IllegalArgumentException, and the catch
	 * below turns that into IOException.
	 */
	static @Nullable AgentCoreEvent parseEvent(@Nullable String rawEvent) throws IOException {
		if (rawEvent == null)
			return null;

		try {
			JsonObject event = requireObject(rawEvent, "event");
			String traceId = requireString(event, "traceId", "event");
			String spanId = requireString(event, "spanId", "event");
			JsonObject body = JsonUtils.getAsJsonObjectOrNull(event, "body");
			if (body == null)
				return null;

			// Both arrays are optional; BedrockIOParser receives whichever are present, and either
			// may be null.
			JsonArray inputMessages = JsonUtils.getAsJsonArrayOrNull(body, "input", "messages");
			JsonArray outputMessages = JsonUtils.getAsJsonArrayOrNull(body, "output", "messages");
			if (inputMessages == null && outputMessages == null)
				return null;

			BedrockIOParser.ParsedIO parsedIO = BedrockIOParser.parseMessages(inputMessages, outputMessages);
			return new AgentCoreEvent(spanId, traceId, parsedIO.input(), parsedIO.output());
		} catch (Exception e) {
			throw new IOException("Could not parse a Bedrock AgentCore event payload.", e);
		}
	}

	/**
	 * Never returns null: a null rawSpan makes requireObject throw, and the catch wraps that.
	 * ingestionTimestamp is in epoch milliseconds.
	 */
	static @Nonnull AgentCoreSpan parseSpan(@Nullable String rawSpan, @Nullable Long ingestionTimestamp) throws IOException {
		try {
			JsonObject span = requireObject(rawSpan, "span");
			String traceId = requireString(span, "traceId", "span");
			String spanId = requireString(span, "spanId", "span");

			JsonArray rawEvents = JsonUtils.getAsJsonArrayOrNull(span, "events");
			BedrockIOParser.ParsedIO embeddedIO = BedrockIOParser.parseEmbeddedSpanEvents(rawEvents);
			// Reads the scope name from "scope" and falls back to "instrumentationScope".
			String scopeName = JsonUtils.getOrNullStr(span, "scope", "name");
			if (scopeName == null) {
				scopeName = JsonUtils.getOrNullStr(span, "instrumentationScope", "name");
			}

			// The events are passed as well so their finish reasons land in the attributes.
			// attributeIO is parsed after normalization, so it sees the rewritten keys.
			JsonObject normalizedAttributes = normalizeAttributes(JsonUtils.getAsJsonObjectOrNull(span, "attributes"), rawEvents, scopeName);
			BedrockIOParser.ParsedIO attributeIO = BedrockIOParser.parseMessageAttributes(normalizedAttributes);

			return new AgentCoreSpan(
					spanId,
					traceId,
					ingestionTimestamp == null ? null : Instant.ofEpochMilli(ingestionTimestamp),
					JsonUtils.getOrNullStr(span, "parentSpanId"),
					JsonUtils.getOrNullStr(span, "name"),
					JsonUtils.getAsLongOrNull(span, "startTimeUnixNano"),
					JsonUtils.getAsLongOrNull(span, "endTimeUnixNano"),
					JsonUtils.getAsLongOrNull(span, "durationNano"),
					normalizedAttributes,
					embeddedIO,
					attributeIO);
		} catch (Exception e) {
			throw new IOException("Could not parse a Bedrock AgentCore span payload.", e);
		}
	}

	/**
	 * Works on a deep copy, so the span's own JSON is never changed. Returns null when nothing
	 * ends up in the object.
	 */
	private static @Nullable JsonObject normalizeAttributes(@Nullable JsonObject rawAttributes, @Nullable JsonArray rawEvents, @Nullable String scopeName) {
		JsonObject attributes = rawAttributes == null ? new JsonObject() : rawAttributes.deepCopy();

		List<String> finishReasons = BedrockIOParser.parseEmbeddedFinishReasons(rawEvents);
		// Tool lists can arrive as JSON-encoded strings. A string that parses to an array replaces
		// the string; for example "[{\"name\":\"x\"}]" becomes a one-element array. A non-string
		// value or a parse failure leaves the attribute as it was.
		for (String attributeName : List.of("gen_ai.agent.tools", "gen_ai.tool.definitions")) {
			JsonElement rawValue = attributes.get(attributeName);
			if (rawValue == null || !rawValue.isJsonPrimitive() || !rawValue.getAsJsonPrimitive().isString())
				continue;

			try {
				JsonArray decodedValue = JsonUtils.getAsJsonArrayOrNull(JSON.parse(rawValue.getAsString(), JsonElement.class));
				if (decodedValue != null)
					attributes.add(attributeName, decodedValue);
			} catch (RuntimeException ignored) {
				// Leave the original primitive string untouched.
			}
		}

		// Finish reasons taken from the embedded events replace any existing
		// gen_ai.response.finish_reasons value.
		if (!finishReasons.isEmpty()) {
			JsonArray finishReasonsJson = new JsonArray();
			finishReasons.forEach(finishReasonsJson::add);
			attributes.add("gen_ai.response.finish_reasons", finishReasonsJson);
		}
		JsonUtils.addFieldIfNotNull(attributes, "otel.scope.name", scopeName);
		// Runs after the scope name and finish reasons are added, so the normalizer sees them. The
		// tool-call rewrites below run on its output.
		OpenInferenceSemanticConventionNormalizer.normalizeAttributes(attributes);

		// Unwraps arguments of the form {"kwargs":{"tool_call_id":"t1"},"inputs":{"q":"a"}} into
		// gen_ai.tool.call.id "t1" and arguments {"q":"a"}. This happens only when both the id and
		// the inputs object are present.
		JsonObject rawArguments = JsonUtils.getAsJsonObjectOrNull(attributes, "gen_ai.tool.call.arguments");
		String toolCallId = rawArguments == null ? null : JsonUtils.getOrNullStr(rawArguments, "kwargs", "tool_call_id");
		JsonObject toolInputs = rawArguments == null ? null : JsonUtils.getAsJsonObjectOrNull(rawArguments, "inputs");
		if (toolCallId != null && toolInputs != null) {
			attributes.addProperty("gen_ai.tool.call.id", toolCallId);
			attributes.add("gen_ai.tool.call.arguments", toolInputs.deepCopy());
		}

		// A result shaped {"output":{"kwargs":{"content":C}}} is replaced by C. When C is missing
		// or JSON null, the wrapper stays.
		JsonObject rawResult = JsonUtils.getAsJsonObjectOrNull(attributes, "gen_ai.tool.call.result");
		JsonElement toolResult = rawResult == null ? null : JsonUtils.getOrNull(rawResult, "output", "kwargs", "content");
		if (toolResult != null && !toolResult.isJsonNull())
			attributes.add("gen_ai.tool.call.result", toolResult.deepCopy());

		// A failed task gets a generic error.type, but only when none is already set.
		if ("failure".equals(JsonUtils.getOrNullStr(attributes, "gen_ai.task.status")) && !attributes.has("error.type"))
			attributes.addProperty("error.type", "tool_execution_failure");

		return attributes.size() == 0 ? null : attributes;
	}

	/**
	 * Throws a separate IOException for each case: a null string, a parse that is empty or JSON
	 * null, and a value that is not a JSON object.
	 */
	private static @Nonnull JsonObject requireObject(@Nullable String rawRecord, @Nonnull String recordType) throws IOException {
		if (rawRecord == null)
			throw new IOException("Bedrock AgentCore " + recordType + " payload is null.");

		JsonElement parsed = JSON.parse(rawRecord, JsonElement.class);
		if (parsed == null || parsed.isJsonNull())
			throw new IOException("Bedrock AgentCore " + recordType + " payload is empty or resolves to JSON null.");

		JsonObject object = JsonUtils.getAsJsonObjectOrNull(parsed);
		if (object == null)
			throw new IOException("Bedrock AgentCore " + recordType + " payload must be a JSON object.");
		return object;
	}

	private static @Nonnull String requireString(@Nonnull JsonObject object, @Nonnull String field, @Nonnull String recordType) {
		String value = JsonUtils.getOrNullStr(object, field);
		if (value == null)
			throw new IllegalArgumentException("Bedrock AgentCore " + recordType + " payload is missing required field '" + field + "'.");
		return value;
	}

	/**
	 * Parsed input and output of one standalone event, tagged with its span and trace ids; either
	 * side may be null.
	 */
	public record AgentCoreEvent(
			@Nonnull String spanId,
			@Nonnull String traceId,
			@Nullable SpanProjectors.ExternalInput input,
			@Nullable SpanProjectors.ExternalOutput output) {
	}

	public record AgentCoreSpan(
			@Nonnull String spanId,
			@Nonnull String traceId,
			@Nullable Instant ingestionTime,
			@Nullable String parentSpanId,
			@Nullable String name,
			@Nullable Long startTimeUnixNano,
			@Nullable Long endTimeUnixNano,
			@Nullable Long durationNano,
			@Nullable JsonObject attributes,
			@Nonnull BedrockIOParser.ParsedIO embeddedIO,
			@Nonnull BedrockIOParser.ParsedIO attributeIO) {

		/**
		 * Nanoseconds are turned into milliseconds by integer division, which truncates. For
		 * example, start 2_000_000 and end 5_500_000 ns with no durationNano give a duration of 3
		 * ms.
		 */
		public @Nonnull LLMClient.LLMMeshTraceSpan project(@Nullable SpanProjectors.ExternalInput standaloneInput, @Nullable SpanProjectors.ExternalOutput standaloneOutput) {
			LLMClient.LLMMeshTraceSpan projected = LLMClient.LLMMeshTraceSpan.newNotStarted();
			projected.name = name;
			if (startTimeUnixNano != null) {
				projected.begin = DKUDateUtils.isoFormatUTC(startTimeUnixNano / 1_000_000);
			}
			if (endTimeUnixNano != null) {
				projected.end = DKUDateUtils.isoFormatUTC(endTimeUnixNano / 1_000_000);
			}
			if (durationNano != null) {
				projected.duration = durationNano / 1_000_000;
			} else if (startTimeUnixNano != null && endTimeUnixNano != null) {
				projected.duration = (endTimeUnixNano - startTimeUnixNano) / 1_000_000;
			}
			// Creates the attributes object if the new span has none, so the addField calls below
			// have an object to write to.
			if (projected.attributes == null) {
				projected.attributes = new JsonObject();
			}

			JsonUtils.addFieldIfNotNull(projected.attributes, "parentSpanId", parentSpanId);
			JsonUtils.addFieldIfNotNull(projected.attributes, "log_time", DKUDateUtils.toIsoInstant(ingestionTime));
			projected.attributes.addProperty("spanId", spanId);
			projected.attributes.addProperty("traceId", traceId);

			// Without normalized attributes, only the identifiers and timing are projected, and
			// any standalone input or output is dropped.
			if (attributes == null) {
				return projected;
			}

			// Input and output are each chosen on their own, in the order standalone, attributes,
			// embedded events. The input may therefore come from a different source than the
			// output.
			SpanProjectors.ExternalInput input = standaloneInput;
			if (input == null) {
				input = attributeIO.input();
			}
			if (input == null) {
				input = embeddedIO.input();
			}

			SpanProjectors.ExternalOutput output = standaloneOutput;
			if (output == null) {
				output = attributeIO.output();
			}
			if (output == null) {
				output = embeddedIO.output();
			}

			String operationName = JsonUtils.getOrNullStr(attributes, "gen_ai.operation.name");
			String traceloopSpanKind = JsonUtils.getOrNullStr(attributes, "traceloop.span.kind");

			JsonUtils.addFieldIfNotNull(projected.attributes, "gen_ai.operation.name", operationName);
			JsonUtils.addFieldIfNotNull(projected.attributes, "traceloop.span.kind", traceloopSpanKind);
			// Copies these keys as deep copies when present and not JSON null, so the projected
			// span shares no JSON with this record.
			for (String attributeName : List.of("otel.scope.name", "openinference.span.kind", "gen_ai.tool.definitions", "server.address", "mcp.method.name")) {
				JsonElement value = attributes.get(attributeName);
				if (value != null && !value.isJsonNull())
					projected.attributes.add(attributeName, value.deepCopy());
			}

			// Event-loop cycles keep their raw input and output. A workflow span with no operation
			// name goes to the agent/chat projector. Every other span goes to the generic
			// projectors.
			if ("execute_event_loop_cycle".equals(operationName)) {
				preserveEventLoopCycleIO(projected, attributes, input, output);
			} else if ("workflow".equals(traceloopSpanKind) && operationName == null) {
				// Workflow spans without an operation name are projected as agent invocations.
				InvokeAgentAndChatSpanProjector.convertWithExternalIO(projected, attributes, input, output);
			} else {
				SpanProjectors.convertWithExternalIO(projected, attributes, input, output);
			}
			return projected;
		}

		/**
		 * Sets the completion input only when the input has a non-empty message list. Sets the
		 * output whenever output is non-null, even when its text and tool calls are both null. The
		 * model id is the response model, or the request model if that is missing.
		 */
		private static void preserveEventLoopCycleIO(
				@Nonnull LLMClient.LLMMeshTraceSpan span,
				@Nonnull JsonObject attributes,
				@Nullable SpanProjectors.ExternalInput input,
				@Nullable SpanProjectors.ExternalOutput output) {
			if (input != null && input.messages() != null && !input.messages().isEmpty()) {
				LLMClient.SingleCompletionQuery query = new LLMClient.SingleCompletionQuery();
				// Wraps each message in a new ChatMessage. Tool calls below are copied the same
				// way, so the span does not share objects with the input.
				query.messages = input.messages().stream().map(LLMClient.ChatMessage::new).toList();
				span.setCompletionLLMInput(query);
			}
			if (output != null) {
				LLMClient.SimpleCompletionResponseOrError response = LLMClient.SimpleCompletionResponseOrError.blank();
				response.text = output.text();
				response.toolCalls = output.toolCalls() == null
						? null
						: output.toolCalls().stream().map(LLMClient.AbstractToolCall::copy).toList();
				span.setLLMOutput(response);
			}

			JsonUtils.addFieldIfNotNull(span.attributes, "llmProvider", JsonUtils.getOrNullStr(attributes, "gen_ai.provider.name"));
			String model = JsonUtils.getOrNullStr(attributes, "gen_ai.response.model");
			if (model == null) {
				model = JsonUtils.getOrNullStr(attributes, "gen_ai.request.model");
			}
			JsonUtils.addFieldIfNotNull(span.attributes, "llmId", model);
		}
	}
}
