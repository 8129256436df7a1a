/*
 * Turns raw Bedrock AgentCore OpenTelemetry JSON into records the trace pipeline can project.
 * parseEvent reads an event log's input and output message arrays into an AgentCoreEvent, and
 * parseSpan reads a span's ids, timings, embedded events and attributes into an AgentCoreSpan.
 * Before storing the attributes, parseSpan normalizes a copy: it decodes tool payloads, maps
 * OpenInference and tool-call shapes onto GenAI attribute names and adds finish reasons and the
 * instrumentation scope. AgentCoreSpan.project then builds an LLMMeshTraceSpan, taking external
 * I/O first from the caller, then from the attributes, then from the embedded events, and passes
 * it to one of three projection paths.
 */
package com.daltetra.dip.mira.infras.bedrock;

import com.daltetra.dip.llm.online.LLMClient;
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
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Parses Bedrock AgentCore OpenTelemetry payloads into LLM Mesh span and external I/O representations. */
public final class BedrockAgentCoreTelemetryParser {
  private BedrockAgentCoreTelemetryParser() {}

  /** Parses a Bedrock AgentCore event log and returns the external I/O represented by the event, if any. */
  @Nullable
  static AgentCoreEvent parseEvent(@Nullable String rawEvent) throws IOException {
    // A null event means "no I/O" and returns null, whereas parseSpan treats a null span as an
    // error.
    if (rawEvent == null) {
      return null;
    }
    // Every failure, including the IllegalArgumentException from requireString, leaves as an
    // IOException wrapping the cause.
    try {
      final JsonObject event = requireObject(rawEvent, "event");
      // The ids are checked before the body, so a body-less event that lacks an id still fails
      // rather than returning null.
      final String traceId = requireString(event, "traceId", "event");
      final String spanId = requireString(event, "spanId", "event");

      final JsonObject body = JsonUtils.getAsJsonObjectOrNull(event, "body");
      if (body == null) {
        return null;
      }
      final var inputMessages = JsonUtils.getAsJsonArrayOrNull(body, "input", "messages");
      final var outputMessages = JsonUtils.getAsJsonArrayOrNull(body, "output", "messages");
      // Either array alone is enough; only when both are absent is there no external I/O to
      // report.
      if (inputMessages == null && outputMessages == null) {
        return null;
      }

      final BedrockIOParser.ParsedIO parsedIO = BedrockIOParser.parseMessages(inputMessages, outputMessages);
      return new AgentCoreEvent(spanId, traceId, parsedIO.input(), parsedIO.output());
    } catch (Exception e) {
      throw new IOException("Could not parse a Bedrock AgentCore event payload.", e);
    }
  }

  /** Parses a Bedrock AgentCore span payload and normalizes Bedrock-specific fields into the projected attributes. */
  @Nonnull
  static AgentCoreSpan parseSpan(@Nullable String rawSpan, @Nullable Long ingestionTimestamp) throws IOException {
    // A null span makes requireObject throw an IOException, which the catch below wraps in a
    // second IOException.
    try {
      final JsonObject span = requireObject(rawSpan, "span");
      final String traceId = requireString(span, "traceId", "span");
      final String spanId = requireString(span, "spanId", "span");

      final var rawEvents = JsonUtils.getAsJsonArrayOrNull(span, "events");
      // The same events array is also passed to normalizeAttributes, which reads finish reasons
      // from it.
      final BedrockIOParser.ParsedIO embeddedIO = BedrockIOParser.parseEmbeddedSpanEvents(rawEvents);

      String scopeName = JsonUtils.getOrNullStr(span, "scope", "name");
      // Falls back to the "instrumentationScope" key when "scope" carries no name.
      if (scopeName == null) {
        scopeName = JsonUtils.getOrNullStr(span, "instrumentationScope", "name");
      }
      final JsonObject attributes =
          normalizeAttributes(JsonUtils.getAsJsonObjectOrNull(span, "attributes"), rawEvents, scopeName);
      // I/O is read from the normalized copy, so decoded and remapped attributes are visible to
      // it.
      final BedrockIOParser.ParsedIO attributeIO = BedrockIOParser.parseMessageAttributes(attributes);

      // The ingestion timestamp is in epoch milliseconds, so 1500 becomes 1.5 seconds past the
      // epoch.
      return new AgentCoreSpan(
          spanId,
          traceId,
          ingestionTimestamp == null ? null : Instant.ofEpochMilli(ingestionTimestamp),
          JsonUtils.getOrNullStr(span, "parentSpanId"),
          JsonUtils.getOrNullStr(span, "name"),
          JsonUtils.getAsLongOrNull(span, "startTimeUnixNano"),
          JsonUtils.getAsLongOrNull(span, "endTimeUnixNano"),
          JsonUtils.getAsLongOrNull(span, "durationNano"),
          attributes,
          embeddedIO,
          attributeIO);
    } catch (Exception e) {
      throw new IOException("Could not parse a Bedrock AgentCore span payload.", e);
    }
  }

  /**
   * Works on a deep copy, so the parsed span JSON is never changed. The steps run in order: tool
   * payload decoding, finish reasons, scope name, OpenInference mapping, tool-call unwrapping and
   * then the failure mapping. The unwrapping therefore also sees values that the OpenInference
   * step copied in from input.value and output.value. Returns null only when the final object has
   * no members.
   */
  @Nullable
  private static JsonObject normalizeAttributes(
      @Nullable JsonObject rawAttributes, @Nullable JsonArray rawEvents, @Nullable String scopeName) {
    final JsonObject attributes =
        rawAttributes == null ? new JsonObject() : rawAttributes.deepCopy();
    final List<String> finishReasons = BedrockIOParser.parseEmbeddedFinishReasons(rawEvents);

    // Tool payloads given as JSON strings are decoded into structured JSON arrays.
    for (String attributeName : List.of("gen_ai.agent.tools", "gen_ai.tool.definitions")) {
      JsonElement rawValue = attributes.get(attributeName);
      // Only string values are decoded; values that are already structured are left as they are.
      if (rawValue == null || !rawValue.isJsonPrimitive() || !rawValue.getAsJsonPrimitive().isString()) {
        continue;
      }
      try {
        final JsonArray decodedValue = JsonUtils.getAsJsonArrayOrNull(
            JSON.parse(rawValue.getAsString(), JsonElement.class));
        // The attribute is replaced only when the decoded value comes back as an array, so a
        // string holding a JSON object is kept as the original string.
        if (decodedValue != null) {
          attributes.add(attributeName, decodedValue);
        }
      } catch (RuntimeException ignored) {
        // Keep the original payload if it is not valid JSON.
      }
    }

    // Finish reasons carried by embedded events are exposed as the standard attribute.
    if (!finishReasons.isEmpty()) {
      final JsonArray finishReasonsJson = new JsonArray();
      finishReasons.forEach(finishReasonsJson::add);
      // Replaces any finish_reasons attribute the span already carried.
      attributes.add("gen_ai.response.finish_reasons", finishReasonsJson);
    }

    // Keep the OpenTelemetry instrumentation scope visible.
    JsonUtils.addFieldIfNotNull(attributes, "otel.scope.name", scopeName);

    // OpenInference-instrumented spans use LLM-prefixed token counts;
    // they are mapped back to the standard GenAI attributes.
    normalizeOpenInferenceAttributes(attributes);

    // Unwraps arguments shaped like {"kwargs":{"tool_call_id":"c1"},"inputs":{"q":1}} into id "c1"
    // and arguments {"q":1}. Both parts must be present, and the id overwrites any existing
    // gen_ai.tool.call.id.
    final JsonObject rawArguments = JsonUtils.getAsJsonObjectOrNull(attributes, "gen_ai.tool.call.arguments");
    final String toolCallId =
        rawArguments == null ? null : JsonUtils.getOrNullStr(rawArguments, "kwargs", "tool_call_id");
    final JsonObject toolInputs = rawArguments == null ? null : JsonUtils.getAsJsonObjectOrNull(rawArguments, "inputs");
    if (toolCallId != null && toolInputs != null) {
      attributes.addProperty("gen_ai.tool.call.id", toolCallId);
      attributes.add("gen_ai.tool.call.arguments", toolInputs.deepCopy());
    }

    final JsonObject rawResult = JsonUtils.getAsJsonObjectOrNull(attributes, "gen_ai.tool.call.result");
    final JsonElement toolResult =
        rawResult == null ? null : JsonUtils.getOrNull(rawResult, "output", "kwargs", "content");
    // The result is replaced only by a present, non-null output.kwargs.content; otherwise the
    // wrapper object stays.
    if (toolResult != null && !toolResult.isJsonNull()) {
      attributes.add("gen_ai.tool.call.result", toolResult.deepCopy());
    }

    // An error.type the span already set is never overwritten.
    if ("failure".equals(JsonUtils.getOrNullStr(attributes, "gen_ai.task.status")) && !attributes.has("error.type")) {
      attributes.addProperty("error.type", "tool_execution_failure");
    }
    return attributes.size() == 0 ? null : attributes;
  }

  /** Maps OpenInference span attributes to the GenAI attributes consumed by the trace projector. */
  private static void normalizeOpenInferenceAttributes(@Nonnull JsonObject attributes) {
    // Spans without an OpenInference kind are left untouched by every mapping below.
    final String spanKind = JsonUtils.getOrNullStr(attributes, "openinference.span.kind");
    if (spanKind == null) {
      return;
    }
    // The kind is matched case-insensitively with the root locale, and a recognized kind
    // overwrites any existing gen_ai.operation.name.
    switch (spanKind.toUpperCase(Locale.ROOT)) {
      case "AGENT", "CHAIN" -> attributes.addProperty("gen_ai.operation.name", "invoke_agent");
      case "TOOL" -> attributes.addProperty("gen_ai.operation.name", "execute_tool");
      case "LLM" -> attributes.addProperty("gen_ai.operation.name", "chat");
      default -> {
        // Other OpenInference span kinds keep their existing projection.
      }
    }

    JsonElement value = attributes.get("llm.model_name");
    // Each mapping below fills a GenAI attribute only when it is absent, so native GenAI values
    // always win over the OpenInference ones.
    if (!attributes.has("gen_ai.response.model") && value != null) {
      attributes.add("gen_ai.response.model", value.deepCopy());
    }
    value = attributes.get("llm.provider");
    // llm.provider takes precedence over llm.system as the provider source.
    if (value == null) {
      value = attributes.get("llm.system");
    }
    if (!attributes.has("gen_ai.provider.name") && value != null) {
      attributes.add("gen_ai.provider.name", value.deepCopy());
    }

    value = attributes.get("llm.token_count.prompt");
    if (!attributes.has("gen_ai.usage.input_tokens") && value != null) {
      attributes.add("gen_ai.usage.input_tokens", value.deepCopy());
    }
    value = attributes.get("llm.token_count.completion");
    if (!attributes.has("gen_ai.usage.output_tokens") && value != null) {
      attributes.add("gen_ai.usage.output_tokens", value.deepCopy());
    }

    value = attributes.get("llm.token_count.prompt_details.cache_read");
    if (!attributes.has("gen_ai.usage.cache_read.input_tokens") && value != null) {
      attributes.add("gen_ai.usage.cache_read.input_tokens", value.deepCopy());
    }
    value = attributes.get("llm.token_count.prompt_details.cache_write");
    if (!attributes.has("gen_ai.usage.cache_write.input_tokens") && value != null) {
      attributes.add("gen_ai.usage.cache_write.input_tokens", value.deepCopy());
    }

    // Tool name, id, arguments and result are mapped only for TOOL spans.
    if ("TOOL".equalsIgnoreCase(spanKind)) {
      value = attributes.get("tool.name");
      if (!attributes.has("gen_ai.tool.name") && value != null) {
        attributes.add("gen_ai.tool.name", value.deepCopy());
      }
      value = attributes.get("tool.id");
      if (!attributes.has("gen_ai.tool.call.id") && value != null) {
        attributes.add("gen_ai.tool.call.id", value.deepCopy());
      }
      value = attributes.get("input.value");
      if (!attributes.has("gen_ai.tool.call.arguments") && value != null) {
        attributes.add("gen_ai.tool.call.arguments", value.deepCopy());
      }
      value = attributes.get("output.value");
      if (!attributes.has("gen_ai.tool.call.result") && value != null) {
        attributes.add("gen_ai.tool.call.result", value.deepCopy());
      }
    }
  }

  @Nonnull
  private static JsonObject requireObject(@Nullable String rawRecord, @Nonnull String recordType) throws IOException {
    if (rawRecord == null) {
      throw new IOException("Bedrock AgentCore " + recordType + " payload is null.");
    }
    final JsonElement parsed = JSON.parse(rawRecord, JsonElement.class);
    if (parsed == null || parsed.isJsonNull()) {
      throw new IOException("Bedrock AgentCore " + recordType + " payload is empty or resolves to JSON null.");
    }
    final JsonObject object = JsonUtils.getAsJsonObjectOrNull(parsed);
    if (object == null) {
      throw new IOException("Bedrock AgentCore " + recordType + " payload must be a JSON object.");
    }
    return object;
  }

  @Nonnull
  private static String requireString(
      @Nonnull JsonObject object, @Nonnull String field, @Nonnull String recordType) {
    // Throws IllegalArgumentException rather than IOException; both callers wrap it in their
    // IOException handler.
    final String value = JsonUtils.getOrNullStr(object, field);
    if (value == null) {
      throw new IllegalArgumentException(
          "Bedrock AgentCore " + recordType + " payload is missing required field '" + field + "'.");
    }
    return value;
  }

  /** A Bedrock event log represented as an LLM Mesh external I/O source. */
  public record AgentCoreEvent(
      @Nonnull String spanId,
      @Nonnull String traceId,
      @Nullable SpanProjectors.ExternalInput input,
      @Nullable SpanProjectors.ExternalOutput output) {}

  /** A Bedrock span normalized into the internal trace representation. */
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

    /** Projects this span with standalone external I/O, while preserving Bedrock-specific attributes. */
    @Nonnull
    public LLMClient.LLMMeshTraceSpan project(
        @Nullable SpanProjectors.ExternalInput standaloneInput,
        @Nullable SpanProjectors.ExternalOutput standaloneOutput) {
      // Fills fields in a fixed order: name and times, then identity attributes, then external I/O
      // and the projector call.
      final LLMClient.LLMMeshTraceSpan projected = LLMClient.LLMMeshTraceSpan.newNotStarted();
      projected.name = name;
      if (startTimeUnixNano != null) {
        // Nanoseconds become epoch milliseconds by integer division, so 1_700_000_000_123_456_789
        // ns is formatted from 1_700_000_000_123 ms.
        projected.begin = DKUDateUtils.isoFormatUTC(startTimeUnixNano / 1_000_000L);
      }
      if (endTimeUnixNano != null) {
        projected.end = DKUDateUtils.isoFormatUTC(endTimeUnixNano / 1_000_000L);
      }
      // An explicit duration wins; otherwise start 2_000_000 ns and end 5_000_000 ns give 3 ms,
      // with any remainder truncated.
      if (durationNano != null) {
        projected.duration = durationNano / 1_000_000L;
      } else if (startTimeUnixNano != null && endTimeUnixNano != null) {
        projected.duration = (endTimeUnixNano - startTimeUnixNano) / 1_000_000L;
      }
      // Ensures the attribute object exists before the identity fields are added.
      if (projected.attributes == null) {
        projected.attributes = new JsonObject();
      }
      JsonUtils.addFieldIfNotNull(projected.attributes, "parentSpanId", parentSpanId);
      JsonUtils.addFieldIfNotNull(projected.attributes, "log_time", DKUDateUtils.toIsoInstant(ingestionTime));
      projected.attributes.addProperty("spanId", spanId);
      projected.attributes.addProperty("traceId", traceId);
      // With no attributes the span carries only its name, times and identity, even if standalone
      // I/O was passed in.
      if (attributes == null) {
        return projected;
      }

      // Input and output are resolved independently, each from standalone, then attribute, then
      // embedded I/O, so they may come from different sources.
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

      final String operationName = JsonUtils.getOrNullStr(attributes, "gen_ai.operation.name");
      final String traceloopSpanKind = JsonUtils.getOrNullStr(attributes, "traceloop.span.kind");
      JsonUtils.addFieldIfNotNull(projected.attributes, "gen_ai.operation.name", operationName);
      JsonUtils.addFieldIfNotNull(projected.attributes, "traceloop.span.kind", traceloopSpanKind);

      // Only these listed attributes are copied, as deep copies; absent and JSON-null values are
      // skipped.
      for (String attributeName : List.of(
          "otel.scope.name", "openinference.span.kind", "gen_ai.tool.definitions", "server.address", "mcp.method.name")) {
        final JsonElement value = attributes.get(attributeName);
        if (value != null && !value.isJsonNull()) {
          projected.attributes.add(attributeName, value.deepCopy());
        }
      }

      // Event loop cycles get only a completion record; workflow spans without an operation name
      // use the agent and chat projector, and every other span uses the general projector.
      if ("execute_event_loop_cycle".equals(operationName)) {
        preserveEventLoopCycleIO(projected, attributes, input, output);
      } else if ("workflow".equals(traceloopSpanKind) && operationName == null) {
        InvokeAgentAndChatSpanProjector.convertWithExternalIO(projected, attributes, input, output);
      } else {
        SpanProjectors.convertWithExternalIO(projected, attributes, input, output);
      }
      return projected;
    }

    // Records the event loop cycle's input and output as a completion, with its provider and model.
    private static void preserveEventLoopCycleIO(
        @Nonnull LLMClient.LLMMeshTraceSpan span,
        @Nonnull JsonObject attributes,
        @Nullable SpanProjectors.ExternalInput input,
        @Nullable SpanProjectors.ExternalOutput output) {
      // No completion input is set when there is no input or its message list is null or empty.
      if (input != null && input.messages() != null && !input.messages().isEmpty()) {
        final LLMClient.SingleCompletionQuery query = new LLMClient.SingleCompletionQuery();
        // Each external message is wrapped in a new ChatMessage.
        query.messages = input.messages().stream().map(LLMClient.ChatMessage::new).toList();
        span.setCompletionLLMInput(query);
      }
      if (output != null) {
        final LLMClient.SimpleCompletionResponseOrError response =
            LLMClient.SimpleCompletionResponseOrError.blank();
        response.text = output.text();
        // Tool calls are copied one by one; a null list stays null.
        response.toolCalls =
            output.toolCalls() == null ? null : output.toolCalls().stream().map(LLMClient.AbstractToolCall::copy).toList();
        span.setLLMOutput(response);
      }
      JsonUtils.addFieldIfNotNull(
          span.attributes, "llmProvider", JsonUtils.getOrNullStr(attributes, "gen_ai.provider.name"));
      // The response model is preferred, falling back to the request model.
      String model = JsonUtils.getOrNullStr(attributes, "gen_ai.response.model");
      if (model == null) {
        model = JsonUtils.getOrNullStr(attributes, "gen_ai.request.model");
      }
      JsonUtils.addFieldIfNotNull(span.attributes, "llmId", model);
    }
  }
}
