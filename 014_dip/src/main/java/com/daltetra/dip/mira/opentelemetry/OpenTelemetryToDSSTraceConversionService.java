package com.daltetra.dip.mira.opentelemetry;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadeliba2a.com.google.protobuf.CodedInputStream;
import com.daltetra.dss.shadeliba2a.com.google.protobuf.WireFormat;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

/**
 * Assembles exported OTLP spans (protobuf or JSON) into DSS traces. Both
 * inputs are turned into the same in-memory span shape and share the DSS
 * trace reconstruction step.
 */
@Service
public class OpenTelemetryToDSSTraceConversionService {

  /** Identity of an in-progress trace inside one DSS infra. */
  private record TraceKey(String infraName, String traceId) {}

  /** Identity of a service inside one DSS infra, used to hold its traces. */
  private record ServiceKey(String infraName, String serviceName) {}

  /**
   * One trace being assembled from exported spans. {@code lastUpdateNanos}
   * drives idle-timeout detection: when a trace receives no new span for a
   * while, we assume the trace is complete, so it can be flushed to DSS.
   */
  public static class TraceAccumulator {
    public String traceId;
    final Map<String, SpanNode> spansById = new HashMap<>();
    // We store the resource payload for each span to help to reconstruct the original submitted OTLP traces.
    final Map<String, JsonObject> resourceBySpanId = new HashMap<>();
    /**
     * A System.nanoTime reading, meaningful only relative to other readings in the same JVM.
     */
    long lastUpdateNanos;
  }

  /** A trace whose idle timeout expired (or which exceeded capacity) and must be flushed to DSS. */
  public record ReadyTrace(String infraName, TraceAccumulator trace) {}

  /** Summary of one trace: its reconstructed DSS tree, its resources and service identity. */
  public static class ReconstructedTrace {
    public String traceId;
    public String serviceName;
    public String serviceInstanceId;
    public String startTime;
    public String endTime;
    public String rootSpanName;
    public JsonObject resource;
    public JsonArray resources;
    public long spanCount;
    public JsonObject dssTrace;
  }

  /** Conversion result for one payload line after it has been translated to the internal JSON DSS trace format. */
  public record JsonOtlpTraceConversion(@Nullable JsonObject dssTrace, List<JsonOtlpSpanContext> spanContexts) {}

  /** Carries the attribute context we still need for observability after a JSON span has been internalized. */
  public record JsonOtlpSpanContext(
          JsonObject resourceAttributes,
          JsonObject scopeAttributes,
          JsonObject spanAttributes
  ) {}

  // Lock guarding the pending-trace state below.
  private final Object pendingTracesLock = new Object();

  // Mutable pending-state containers, guarded by pendingTracesLock.
  private final Map<TraceKey, TraceAccumulator> pendingByTraceId = new HashMap<>();
  private final Set<ServiceKey> heldServices = new HashSet<>();
  private final Map<ServiceKey, Set<TraceKey>> heldTracesByService = new HashMap<>();

  /** Public entry point: drain traces that are idle or exceed buffering capacity, and forward them to DSS. */
  public List<ReadyTrace> drainReadyTraces(long idleTimeoutMs, int maxPendingTraces, int maxPendingSpans, boolean forceAll) {
    return drainReadyTracesAt(System.nanoTime(), idleTimeoutMs, maxPendingTraces, maxPendingSpans, forceAll);
  }

  /**
   * Pure-ish cleanup logic, parameterized by the reference time so tests can
   * simulate idle timeout without sleeping. Returns the traces removed from
   * buffering state.
   */
  List<ReadyTrace> drainReadyTracesAt(long nowNanos, long idleTimeoutMs, int maxPendingTraces, int maxPendingSpans, boolean forceAll) {
    synchronized (pendingTracesLock) {
      // A negative timeout is treated as 0, which makes every trace whose last update is not after
      // nowNanos stale on this call.
      long idleTimeoutNanos = TimeUnit.MILLISECONDS.toNanos(Math.max(0L, idleTimeoutMs));
      List<Map.Entry<TraceKey, TraceAccumulator>> ordered = new ArrayList<>(pendingByTraceId.entrySet());
      // Oldest update first; both passes below rely on this order.
      ordered.sort(Comparator.comparingLong(e -> e.getValue().lastUpdateNanos));
      // Held keys are gathered once, before any removal, so the idle pass checks against the held
      // state at the start of the drain.
      Set<TraceKey> heldTraceKeys = heldTracesByService.values().stream()
              .flatMap(Set::stream)
              .collect(Collectors.toSet());
      List<ReadyTrace> ready = new ArrayList<>();
      for (Map.Entry<TraceKey, TraceAccumulator> entry : ordered) {
        TraceAccumulator t = entry.getValue();
        // 1. Idle timeout: no span received for a while => likely complete
        // 2. Forced flush: every trace is flushed
        // Otherwise held traces are kept while their service is held
        boolean stale = nowNanos - t.lastUpdateNanos >= idleTimeoutNanos;
        // forceAll flushes every trace, held or not; otherwise a trace leaves only when it is both
        // stale and not held.
        if (!forceAll && (!stale || heldTraceKeys.contains(entry.getKey()))) {
          continue;
        }
        removeReadyTrace(entry.getKey(), t, ready);
      }
      // Capacity cleanup: flush oldest pending traces while we are over configured caps
      int traceLimit = Math.max(1, maxPendingTraces);
      int spanLimit = Math.max(1, maxPendingSpans);
      long pendingSpanCount = pendingByTraceId.values().stream().mapToLong(t -> t.spansById.size()).sum();
      // Walks the same oldest-first snapshot, so capacity flushes evict the least recently updated
      // traces first. Unlike the idle pass, this pass does not spare held traces. Example: with
      // traceLimit 2 and four pending traces within the span cap, the two oldest are flushed.
      for (Map.Entry<TraceKey, TraceAccumulator> entry : ordered) {
        if (pendingByTraceId.size() <= traceLimit && pendingSpanCount <= spanLimit) {
          break;
        }
        // Re-read from the live map: the ordered snapshot still holds traces flushed by the idle
        // pass above, and those come back null here.
        TraceAccumulator t = pendingByTraceId.get(entry.getKey());
        if (t == null) {
          continue;
        }
        pendingSpanCount -= t.spansById.size();
        removeReadyTrace(entry.getKey(), t, ready);
      }
      return ready;
    }
  }

  /** Single atomic removal helper so the caller never forgets to clean service mappings when it flushes a trace. */
  private void removeReadyTrace(TraceKey key, TraceAccumulator trace, List<ReadyTrace> ready) {
    // remove(key, trace) succeeds only while the key still maps to this exact accumulator, so a
    // trace already flushed earlier in the same drain is never reported twice.
    if (pendingByTraceId.remove(key, trace)) {
      // A trace may be listed under several held services, so every held set is scanned.
      heldTracesByService.values().forEach(traceKeys -> traceKeys.remove(key));
      // Accumulators created by commitParsedSpans never get a traceId, so it is filled from the
      // key just before the trace leaves the buffer.
      trace.traceId = key.traceId();
      ready.add(new ReadyTrace(key.infraName(), trace));
    }
  }

  /** Parses one protobuf OTLP export payload and returns the service names it contained. */
  public Set<String> parseExportTraceServiceRequest(String infraName, byte[] payload) throws Exception {
    return parseExportTraceServiceRequestInternal(infraName, payload).serviceNames();
  }

  /** Parses one protobuf OTLP export payload and returns the rolling service/model observations it contained. */
  public List<OpenTelemetryServiceObservation> parseExportTraceServiceRequestWithObservations(String infraName, byte[] payload) throws Exception {
    return parseExportTraceServiceRequestWithObservations(infraName, payload, observations -> {});
  }

  /**
   * Parses one export payload, publishes the freshly extracted observations
   * before persisting the spans into {@code pendingTracesLock} state, and returns the same service/model statistics.
   */
  public List<OpenTelemetryServiceObservation> parseExportTraceServiceRequestWithObservations(
          String infraName,
          byte[] payload,
          Consumer<List<OpenTelemetryServiceObservation>> beforeCommit) throws Exception {
    return parseExportTraceServiceRequestInternal(infraName, payload, beforeCommit).observations();
  }

  /** Parses and commits one protobuf export payload without the optional pre-commit callback. */
  private ExportObservation parseExportTraceServiceRequestInternal(String infraName, byte[] payload) throws Exception {
    return parseExportTraceServiceRequestInternal(infraName, payload, observations -> {});
  }

  /**
   * Single parse entry point that both the summary-returning variant and the
   * callback-aware variant delegate to.
   */
  private ExportObservation parseExportTraceServiceRequestInternal(
          String infraName,
          byte[] payload,
          Consumer<List<OpenTelemetryServiceObservation>> beforeCommit) throws Exception {
    Set<String> observedServiceNames = new LinkedHashSet<>();
    Map<String, ServiceObservationBuilder> observationsByServiceName = new LinkedHashMap<>();
    List<ParsedSpanUpdate> parsedSpanUpdates = new ArrayList<>();
    CodedInputStream in = CodedInputStream.newInstance(payload);
    // Parse incoming protobuf: ExportTraceServiceRequest
    // We parse spans in a single pass and only lock while merging them into the
    // shared pending-trace accumulators.
    while (!in.isAtEnd()) {
      int tag = in.readTag();
      // readTag returns 0 at the end of input, and parsing stops there.
      if (tag == 0) break;
      int field = WireFormat.getTagFieldNumber(tag);
      int wireType = WireFormat.getTagWireType(tag);
      // Field 1 of ExportTraceServiceRequest is resource_spans
      if (field == 1 && wireType == WireFormat.WIRETYPE_LENGTH_DELIMITED) {
        parseResourceSpans(in, observedServiceNames, observationsByServiceName, parsedSpanUpdates);
      } else {
        in.skipField(tag);
      }
    }

    List<OpenTelemetryServiceObservation> observations = observationsByServiceName.values().stream()
            .map(ServiceObservationBuilder::build)
            .toList();
    // Publish the discovered observation snapshot before turning the parsed spans into
    // persisted trace state.
    beforeCommit.accept(observations);
    // Commit runs only after the whole payload has been decoded and the callback has returned. A
    // decoding error, such as invalid UTF-8 in a string field, or an exception from beforeCommit
    // leaves the pending traces untouched.
    commitParsedSpans(infraName, parsedSpanUpdates);
    // Set.copyOf returns an unmodifiable set and does not keep the insertion order of
    // observedServiceNames.
    return new ExportObservation(Set.copyOf(observedServiceNames), observations);
  }

  /** Merges already parsed spans into the shared pending-trace state, tracking held services and last activity time. */
  private void commitParsedSpans(String infraName, List<ParsedSpanUpdate> parsedSpanUpdates) {
    synchronized (pendingTracesLock) {
      // All spans of one payload share a single timestamp, so they age together.
      long lastUpdateNanos = System.nanoTime();
      for (ParsedSpanUpdate update : parsedSpanUpdates) {
        ParsedSpan parsedSpan = update.parsedSpan();
        TraceKey traceKey = new TraceKey(infraName, parsedSpan.traceIdHex);
        // The key includes the infra, so equal trace ids from different infras are buffered apart.
        TraceAccumulator trace = pendingByTraceId.computeIfAbsent(traceKey, __ -> new TraceAccumulator());
        trace.lastUpdateNanos = lastUpdateNanos;
        // A span id seen again in a later batch reuses its node, and apply replaces most of that
        // node's content.
        SpanNode node = trace.spansById.computeIfAbsent(parsedSpan.spanIdHex, __ -> new SpanNode());
        node.apply(parsedSpan);
        // Last write wins: the resource from the latest batch that carries this span id is kept.
        trace.resourceBySpanId.put(parsedSpan.spanIdHex, update.resourceAttributes());

        // If a trace contains at least one span from a service marked as held, we keep the whole trace there for now.
        // Everything gathered so far is still buffered in memory, but idle flushes skip that trace until the
        // service is released or a forced flush happens.
        JsonElement serviceName = update.resourceAttributes().get("service.name");
        if (serviceName != null && serviceName.isJsonPrimitive() && StringUtils.isNotBlank(serviceName.getAsString())) {
          ServiceKey serviceKey = new ServiceKey(infraName, serviceName.getAsString());
          // A trace is registered here only when a span from a service arrives while that service
          // is held. holdTracesForServices adds nothing to heldTracesByService itself.
          if (heldServices.contains(serviceKey)) {
            heldTracesByService.computeIfAbsent(serviceKey, __ -> new HashSet<>()).add(traceKey);
          }
        }
      }
    }
  }

  /** Marks the given services as held, so traces containing them stay buffered in memory until they are released. */
  void holdTracesForServices(String infraName, Collection<String> serviceNames) {
    synchronized (pendingTracesLock) {
      // Blank names are dropped, so they can never be held.
      serviceNames.stream()
              .filter(StringUtils::isNotBlank)
              .map(serviceName -> new ServiceKey(infraName, serviceName))
              .forEach(heldServices::add);
    }
  }

  /** Clears held state for the given services so their buffered traces can be flushed again. */
  void releaseTracesForServices(String infraName, Collection<String> serviceNames) {
    synchronized (pendingTracesLock) {
      for (String serviceName : serviceNames) {
        ServiceKey serviceKey = new ServiceKey(infraName, serviceName);
        // Dropping the service's set releases its traces from the idle-pass check, unless another
        // held service still lists them.
        heldServices.remove(serviceKey);
        heldTracesByService.remove(serviceKey);
      }
    }
  }

  /** Converts one OTLP/JSON trace payload into the internal DSS trace shape used by the flush path. */
  public static JsonOtlpTraceConversion convertJsonOtlpTrace(@Nullable JsonObject jsonOtlpTrace) {
    // We must produce the same DSS internal representation for JSON OTLP traces
    // that is already produced for protobuf traces, so both share the same tree building.
    ParsedJsonOtlpTrace parsedTrace = parseJsonOtlpTrace(jsonOtlpTrace);
    // A payload with no span carrying both ids gives a null dssTrace. buildDSSTrace is not called
    // in that case, since with no roots it would build a synthetic root from empty bounds.
    JsonObject dssTrace = parsedTrace.traceAccumulator.spansById.isEmpty() ? null : buildDSSTrace(parsedTrace.traceAccumulator);
    return new JsonOtlpTraceConversion(dssTrace, parsedTrace.spanContexts);
  }

  /** Parses an OTLP/JSON payload into the same span tree used by the protobuf path. */
  private static ParsedJsonOtlpTrace parseJsonOtlpTrace(@Nullable JsonObject jsonOtlpTrace) {
    TraceAccumulator traceAccumulator = new TraceAccumulator();
    List<JsonOtlpSpanContext> spanContexts = new ArrayList<>();
    JsonTracePayload tracePayload = parseJsonTracePayload(jsonOtlpTrace);
    if (tracePayload == null || tracePayload.resourceSpans == null) {
      return new ParsedJsonOtlpTrace(traceAccumulator, spanContexts);
    }
    for (JsonResourceSpans resourceSpans : tracePayload.resourceSpans) {
      if (resourceSpans == null) {
        continue;
      }
      JsonObject resourceAttributes = parseJsonAttributes(resourceSpans.resource == null ? null : resourceSpans.resource.attributes);
      if (resourceSpans.scopeSpans == null) {
        continue;
      }
      for (JsonScopeSpans scopeSpans : resourceSpans.scopeSpans) {
        if (scopeSpans == null || scopeSpans.spans == null) {
          continue;
        }
        JsonObject scopeAttributes = parseJsonScopeAttributes(scopeSpans.scope);
        for (JsonSpan rawSpan : scopeSpans.spans) {
          if (rawSpan == null) {
            continue;
          }
          JsonObject spanAttributes = parseJsonAttributes(rawSpan.attributes);
          // finalizeParsedSpan mutates the attributes it gets: it adds otel.status_* keys and
          // removes lifted and gen_ai.* keys. It therefore gets a copy, and spanContexts keeps the
          // attributes as received.
          ParsedSpan parsedSpan = parseJsonSpan(rawSpan, spanAttributes.deepCopy());
          // Spans without a trace id or a span id are dropped entirely, including from
          // spanContexts.
          if (parsedSpan.traceIdHex.isEmpty() || parsedSpan.spanIdHex.isEmpty()) {
            continue;
          }
          spanContexts.add(new JsonOtlpSpanContext(deepCopy(resourceAttributes), deepCopy(scopeAttributes), spanAttributes.deepCopy()));
          // The first kept span fixes traceId, and later spans go into the same accumulator
          // whatever their own trace id.
          if (traceAccumulator.traceId == null) {
            traceAccumulator.traceId = parsedSpan.traceIdHex;
          }
          SpanNode node = traceAccumulator.spansById.computeIfAbsent(parsedSpan.spanIdHex, k -> new SpanNode());
          node.apply(parsedSpan);
          // Each span gets its own copy of the resource, so no two entries share a mutable object.
          traceAccumulator.resourceBySpanId.put(parsedSpan.spanIdHex, deepCopy(resourceAttributes));
        }
      }
    }
    return new ParsedJsonOtlpTrace(traceAccumulator, spanContexts);
  }

  private static @Nullable JsonTracePayload parseJsonTracePayload(@Nullable JsonObject jsonTrace) {
    return jsonTrace == null ? null : JSON.parse(jsonTrace, JsonTracePayload.class);
  }

  private static ParsedSpan parseJsonSpan(JsonSpan rawSpan, JsonObject attributes) {
    ParsedSpan span = new ParsedSpan();
    span.traceIdHex = StringUtils.defaultString(rawSpan.traceId);
    span.spanIdHex = StringUtils.defaultString(rawSpan.spanId);
    span.parentSpanIdHex = StringUtils.defaultString(rawSpan.parentSpanId);
    span.name = StringUtils.defaultString(rawSpan.name);
    // NumberUtils.toLong gives 0 for a missing or non-numeric time. SpanNode.apply treats that 0
    // as unset, and toIso renders it as the epoch.
    span.startTimeNs = NumberUtils.toLong(rawSpan.startTimeUnixNano);
    span.endTimeNs = NumberUtils.toLong(rawSpan.endTimeUnixNano);
    if (rawSpan.status != null) {
      // The code is kept as given: a numeric 2 becomes "2", while a text code stays text. The
      // protobuf path always yields the numeric form.
      span.statusCode = jsonPrimitiveAsString(rawSpan.status.code);
      span.statusMessage = rawSpan.status.message;
    }
    return finalizeParsedSpan(span, attributes);
  }

  private static @Nullable String jsonPrimitiveAsString(@Nullable JsonElement value) {
    return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
  }

  /** Accepts both the OTLP key/value list form and a plain JSON object of attributes. */
  private static JsonObject parseJsonAttributes(@Nullable JsonElement rawAttributes) {
    JsonObject parsedAttributes = new JsonObject();
    if (rawAttributes == null || rawAttributes.isJsonNull()) {
      return parsedAttributes;
    }
    // In the object form each value may still be an AnyValue wrapper, so it is unwrapped too. In
    // the array form below, entries without a usable key are skipped, and a repeated key keeps its
    // last value.
    if (rawAttributes.isJsonObject()) {
      for (Map.Entry<String, JsonElement> entry : rawAttributes.getAsJsonObject().entrySet()) {
        parsedAttributes.add(entry.getKey(), parseJsonAnyValue(entry.getValue()));
      }
      return parsedAttributes;
    }
    if (!rawAttributes.isJsonArray()) {
      return parsedAttributes;
    }
    for (JsonElement attributeElement : rawAttributes.getAsJsonArray()) {
      if (attributeElement != null && attributeElement.isJsonObject()) {
        KV kv = parseJsonKeyValue(attributeElement.getAsJsonObject());
        if (kv != null) {
          parsedAttributes.add(kv.key, kv.value);
        }
      }
    }
    return parsedAttributes;
  }

  private static @Nullable KV parseJsonKeyValue(JsonObject rawKeyValue) {
    if (rawKeyValue == null) {
      return null;
    }
    JsonElement rawKey = rawKeyValue.get("key");
    if (rawKey == null || rawKey.isJsonNull() || !rawKey.isJsonPrimitive()) {
      return null;
    }
    String key = rawKey.getAsString();
    // Blank keys are dropped.
    if (key.isBlank()) {
      return null;
    }
    JsonElement value = parseJsonAnyValue(rawKeyValue.get("value"));
    return new KV(key, value);
  }

  /** Unwraps an OTLP/JSON AnyValue object; anything else is copied as is. */
  private static JsonElement parseJsonAnyValue(JsonElement rawValue) {
    if (rawValue == null || rawValue.isJsonNull()) {
      return JsonNull.INSTANCE;
    }
    if (!rawValue.isJsonObject()) {
      return rawValue.deepCopy();
    }
    JsonObject value = rawValue.getAsJsonObject();
    // Wrapper keys are tried in this fixed order, so an object carrying several of them yields the
    // first match. An object with none of them is taken as a plain value and copied.
    if (value.has("stringValue")) {
      return deepCopyOrJsonNull(value.get("stringValue"));
    }
    if (value.has("boolValue")) {
      return parseJsonBooleanValue(value.get("boolValue"));
    }
    if (value.has("intValue")) {
      return parseJsonLongValue(value.get("intValue"));
    }
    if (value.has("doubleValue")) {
      return parseJsonDoubleValue(value.get("doubleValue"));
    }
    if (value.has("arrayValue")) {
      return parseJsonArrayValue(value.get("arrayValue"));
    }
    if (value.has("kvlistValue")) {
      return parseJsonKeyValueList(value.get("kvlistValue"));
    }
    if (value.has("bytesValue")) {
      return parseJsonBytesValue(value.get("bytesValue"));
    }
    return value.deepCopy();
  }

  private static JsonElement parseJsonBooleanValue(JsonElement rawValue) {
    if (rawValue == null || rawValue.isJsonNull() || !rawValue.isJsonPrimitive()) {
      return deepCopyOrJsonNull(rawValue);
    }
    JsonPrimitive primitive = rawValue.getAsJsonPrimitive();
    if (primitive.isBoolean()) {
      return new JsonPrimitive(primitive.getAsBoolean());
    }
    // Strings are matched case-insensitively, so "TRUE" becomes true; any other string is kept as
    // text.
    if (primitive.isString() && ("true".equalsIgnoreCase(primitive.getAsString())
            || "false".equalsIgnoreCase(primitive.getAsString()))) {
      return new JsonPrimitive(Boolean.parseBoolean(primitive.getAsString()));
    }
    return rawValue.deepCopy();
  }

  private static JsonElement parseJsonLongValue(JsonElement rawValue) {
    if (rawValue == null || rawValue.isJsonNull() || !rawValue.isJsonPrimitive()) {
      return deepCopyOrJsonNull(rawValue);
    }
    // OTLP/JSON encodes 64-bit integers as strings
    try {
      // Both "42" and 42 become 42; "4.2" fails and is kept as given.
      return new JsonPrimitive(Long.parseLong(rawValue.getAsString()));
    } catch (NumberFormatException e) {
      return rawValue.deepCopy();
    }
  }

  private static JsonElement parseJsonDoubleValue(JsonElement rawValue) {
    if (rawValue == null || rawValue.isJsonNull() || !rawValue.isJsonPrimitive()) {
      return deepCopyOrJsonNull(rawValue);
    }
    try {
      // Works for JSON numbers and numeric strings such as "1.5"; anything else throws and is kept
      // as given.
      return new JsonPrimitive(rawValue.getAsDouble());
    } catch (Exception e) {
      return rawValue.deepCopy();
    }
  }

  /** Base64 bytes are turned into hex, like the protobuf path does. */
  private static JsonElement parseJsonBytesValue(JsonElement rawValue) {
    if (rawValue == null || rawValue.isJsonNull() || !rawValue.isJsonPrimitive()) {
      return deepCopyOrJsonNull(rawValue);
    }
    JsonPrimitive primitive = rawValue.getAsJsonPrimitive();
    if (!primitive.isString()) {
      return rawValue.deepCopy();
    }
    String encodedBytes = primitive.getAsString();
    try {
      // Example: "AQI=" decodes to bytes 01 02 and becomes "0102". Text that is not valid Base64
      // is kept as is.
      return new JsonPrimitive(bytesToHex(Base64.getDecoder().decode(encodedBytes)));
    } catch (IllegalArgumentException e) {
      return new JsonPrimitive(encodedBytes);
    }
  }

  private static JsonElement parseJsonArrayValue(JsonElement rawArrayValue) {
    if (rawArrayValue == null || rawArrayValue.isJsonNull()) {
      return JsonNull.INSTANCE;
    }
    JsonArray rawValues = null;
    // Accepts the OTLP wrapper {"values": [...]} or a bare array; other members of the wrapper are
    // ignored.
    if (rawArrayValue.isJsonObject()) {
      JsonElement values = rawArrayValue.getAsJsonObject().get("values");
      if (values != null && values.isJsonArray()) {
        rawValues = values.getAsJsonArray();
      }
    } else if (rawArrayValue.isJsonArray()) {
      rawValues = rawArrayValue.getAsJsonArray();
    }
    if (rawValues == null) {
      return rawArrayValue.deepCopy();
    }
    JsonArray parsedValues = new JsonArray();
    for (JsonElement rawValue : rawValues) {
      parsedValues.add(parseJsonAnyValue(rawValue));
    }
    return parsedValues;
  }

  private static JsonElement parseJsonKeyValueList(JsonElement rawKeyValueList) {
    if (rawKeyValueList == null || rawKeyValueList.isJsonNull()) {
      return JsonNull.INSTANCE;
    }
    JsonArray rawValues = null;
    if (rawKeyValueList.isJsonObject()) {
      JsonObject rawKeyValueListObject = rawKeyValueList.getAsJsonObject();
      JsonElement values = rawKeyValueListObject.get("values");
      // The object is unwrapped only when "values" is its sole member and every entry has a
      // primitive key. An ordinary object that happens to have a "values" field is therefore kept
      // as data. An empty values array gives an empty object.
      if (rawKeyValueListObject.size() == 1 && values != null && values.isJsonArray()
              && isJsonKeyValueArray(values.getAsJsonArray())) {
        rawValues = values.getAsJsonArray();
      }
    } else if (rawKeyValueList.isJsonArray() && isJsonKeyValueArray(rawKeyValueList.getAsJsonArray())) {
      rawValues = rawKeyValueList.getAsJsonArray();
    }
    if (rawValues == null) {
      return rawKeyValueList.deepCopy();
    }
    JsonObject parsedValues = new JsonObject();
    for (JsonElement rawKeyValue : rawValues) {
      if (rawKeyValue != null && rawKeyValue.isJsonObject()) {
        KV kv = parseJsonKeyValue(rawKeyValue.getAsJsonObject());
        if (kv != null) {
          parsedValues.add(kv.key, kv.value);
        }
      }
    }
    return parsedValues;
  }

  private static boolean isJsonKeyValueArray(JsonArray values) {
    for (JsonElement value : values) {
      if (value == null || !value.isJsonObject()) {
        return false;
      }
      JsonElement key = value.getAsJsonObject().get("key");
      if (key == null || key.isJsonNull() || !key.isJsonPrimitive()) {
        return false;
      }
    }
    return true;
  }

  private static JsonElement deepCopyOrJsonNull(@Nullable JsonElement value) {
    return value != null && !value.isJsonNull() ? value.deepCopy() : JsonNull.INSTANCE;
  }

  private static JsonObject parseJsonScopeAttributes(@Nullable JsonScopeSpanScope scope) {
    JsonObject scopeAttributes = parseJsonAttributes(scope == null ? null : scope.attributes);
    if (scope == null) {
      return scopeAttributes;
    }
    // Explicit scope attributes named name or version take precedence over the scope's own fields.
    addStringIfAbsent(scopeAttributes, "name", scope.name);
    addStringIfAbsent(scopeAttributes, "version", scope.version);
    return scopeAttributes;
  }

  private static void addStringIfAbsent(JsonObject object, String fieldName, @Nullable String value) {
    if (!object.has(fieldName) && StringUtils.isNotBlank(value)) {
      object.addProperty(fieldName, value);
    }
  }

  /** OTLP/JSON parses into the same span tree used by the protobuf path. */
  private record ParsedJsonOtlpTrace(
          TraceAccumulator traceAccumulator,
          List<JsonOtlpSpanContext> spanContexts
  ) {}

  /**
   * Collects provider and model ids per service for one payload. The LinkedHashSets drop
   * duplicates and keep first-seen order.
   */
  private record ServiceObservationBuilder(
          String serviceName,
          Set<String> providerIds,
          Set<String> modelIds
  ) {
    private ServiceObservationBuilder(String serviceName) {
      this(serviceName, new LinkedHashSet<>(), new LinkedHashSet<>());
    }

    private void observe(JsonObject attributes) {
      collectPrimitiveStrings(attributes, PROVIDER_FIELDS, providerIds);
      collectPrimitiveStrings(attributes, MODEL_FIELDS, modelIds);
    }

    private OpenTelemetryServiceObservation build() {
      return new OpenTelemetryServiceObservation(serviceName, providerIds, modelIds);
    }

    private static void collectPrimitiveStrings(JsonObject attributes, List<String> fieldNames, Set<String> destination) {
      if (attributes == null) {
        return;
      }
      for (String fieldName : fieldNames) {
        // We only keep non-blank primitive values; other JSON types are ignored.
        JsonElement value = attributes.get(fieldName);
        if (value != null && value.isJsonPrimitive() && StringUtils.isNotBlank(value.getAsString())) {
          destination.add(value.getAsString());
        }
      }
    }

    // Span attributes recognized as provider/model identities.
    private static final List<String> PROVIDER_FIELDS = List.of(
            "gen_ai.provider.name",
            "gen_ai.system",
            "llm.provider",
            "llm.system"
    );

    private static final List<String> MODEL_FIELDS = List.of(
            "gen_ai.request.model",
            "gen_ai.response.model",
            "llm.model_name",
            "model"
    );
  }

  /** Gson binding of an OTLP/JSON export payload; alternates accept snake_case and legacy field names. */
  private static final class JsonTracePayload {
    @SerializedName(value = "resourceSpans", alternate = "resource_spans")
    List<JsonResourceSpans> resourceSpans;
  }

  private static final class JsonResourceSpans {
    JsonResource resource;
    /**
     * The alternates also accept the older instrumentationLibrary* field names.
     */
    @SerializedName(value = "scopeSpans", alternate = {"scope_spans", "instrumentationLibrarySpans"})
    List<JsonScopeSpans> scopeSpans;
  }

  private static final class JsonResource {
    JsonElement attributes;
  }

  private static final class JsonScopeSpans {
    @SerializedName(value = "scope", alternate = "instrumentationLibrary")
    JsonScopeSpanScope scope;
    List<JsonSpan> spans;
  }

  private static final class JsonScopeSpanScope {
    String name;
    String version;
    JsonElement attributes;
  }

  private static final class JsonSpan {
    @SerializedName(value = "traceId", alternate = "trace_id")
    String traceId;
    @SerializedName(value = "spanId", alternate = "span_id")
    String spanId;
    @SerializedName(value = "parentSpanId", alternate = "parent_span_id")
    @Nullable String parentSpanId;
    String name;
    @SerializedName(value = "startTimeUnixNano", alternate = "start_time_unix_nano")
    String startTimeUnixNano;
    @SerializedName(value = "endTimeUnixNano", alternate = "end_time_unix_nano")
    String endTimeUnixNano;
    JsonElement attributes;
    JsonStatus status;
  }

  private static final class JsonStatus {
    JsonElement code;
    String message;
  }

  /** Local observation summary captured immediately after one export request completes. */
  private record ExportObservation(
          Set<String> serviceNames,
          List<OpenTelemetryServiceObservation> observations
  ) {}

  /** One fully parsed span update ready to be committed into the trace buffer under the shared lock. */
  private record ParsedSpanUpdate(ParsedSpan parsedSpan, JsonObject resourceAttributes) {}

  /**
   * Parses one {@code ResourceSpans} submessage and updates rolling service
   * observations while collecting already-parsed span updates for a later
   * commit phase.
   */
  private void parseResourceSpans(
          CodedInputStream parent,
          Set<String> observedServiceNames,
          Map<String, ServiceObservationBuilder> observationsByServiceName,
          List<ParsedSpanUpdate> parsedSpanUpdates) throws Exception {
    // Every submessage is read inside its own length limit, and popLimit restores the enclosing
    // one. Skipped or unread fields therefore cannot spill into the parent message.
    int length = parent.readRawVarint32();
    int oldLimit = parent.pushLimit(length);
    JsonObject resourceAttrs = new JsonObject();
    while (!parent.isAtEnd()) {
      int tag = parent.readTag();
      if (tag == 0) break;
      int field = WireFormat.getTagFieldNumber(tag);
      int wireType = WireFormat.getTagWireType(tag);
      // Field 1 is the resource, field 2 the scope_spans
      if (field == 1 && wireType == WireFormat.WIRETYPE_LENGTH_DELIMITED) {
        // Spans are bound to whichever resource was read before them, so scope_spans that precede
        // field 1 get an empty resource.
        resourceAttrs = parseResource(parent);
      } else if (field == 2 && wireType == WireFormat.WIRETYPE_LENGTH_DELIMITED) {
        parseScopeSpans(parent, resourceAttrs, observedServiceNames, observationsByServiceName, parsedSpanUpdates);
      } else {
        parent.skipField(tag);
      }
    }
    parent.popLimit(oldLimit);
  }

  /** Parses one {@code Resource} submessage into its attribute map. */
  private JsonObject parseResource(CodedInputStream parent) throws Exception {
    int length = parent.readRawVarint32();
    int oldLimit = parent.pushLimit(length);
    JsonObject attrs = new JsonObject();
    while (!parent.isAtEnd()) {
      int tag = parent.readTag();
      if (tag == 0) break;
      int field = WireFormat.getTagFieldNumber(tag);
      int wireType = WireFormat.getTagWireType(tag);
      if (field == 1 && wireType == WireFormat.WIRETYPE_LENGTH_DELIMITED) {
        KV kv = parseKeyValue(parent);
        attrs.add(kv.key, kv.value);
      } else {
        parent.skipField(tag);
      }
    }
    parent.popLimit(oldLimit);
    return attrs;
  }

  /**
   * Parses one {@code ScopeSpans} submessage, queuing every span that has a
   * trace and span id and publishing service/model observations for it.
   */
  private void parseScopeSpans(
          CodedInputStream parent,
          JsonObject resourceAttrs,
          Set<String> observedServiceNames,
          Map<String, ServiceObservationBuilder> observationsByServiceName,
          List<ParsedSpanUpdate> parsedSpanUpdates) throws Exception {
    int length = parent.readRawVarint32();
    int oldLimit = parent.pushLimit(length);
    while (!parent.isAtEnd()) {
      int tag = parent.readTag();
      if (tag == 0) break;
      int field = WireFormat.getTagFieldNumber(tag);
      int wireType = WireFormat.getTagWireType(tag);
      // Field 1 of ScopeSpans, the scope, is skipped on this path, so protobuf spans carry no
      // scope attributes.
      if (field == 2 && wireType == WireFormat.WIRETYPE_LENGTH_DELIMITED) {
        ParsedSpan parsedSpan = parseSpan(parent);
        // Spans without ids are dropped before observation, so they count neither for observations
        // nor for the trace.
        if (parsedSpan.traceIdHex.isEmpty() || parsedSpan.spanIdHex.isEmpty()) continue;
        JsonElement serviceName = resourceAttrs.get("service.name");
        // Spans with no usable service.name are still queued; they only miss observations and
        // held-service tracking.
        if (serviceName != null && serviceName.isJsonPrimitive() && StringUtils.isNotBlank(serviceName.getAsString())) {
          String observedServiceName = serviceName.getAsString();
          observedServiceNames.add(observedServiceName);
          observationsByServiceName
                  .computeIfAbsent(observedServiceName, ServiceObservationBuilder::new)
                  .observe(parsedSpan.attributes);
        }
        // Copied per span, so each queued update owns its resource object.
        parsedSpanUpdates.add(new ParsedSpanUpdate(parsedSpan, deepCopy(resourceAttrs)));
      } else {
        parent.skipField(tag);
      }
    }
    parent.popLimit(oldLimit);
  }

  /** Intermediate span structure while decoding fields before the data is merged into the long-lived trace graph. */
  private static final class ParsedSpan {
    /**
     * Defaults of "" and 0 mean "not present"; an empty id makes the span be dropped.
     */
    String traceIdHex = "";
    String spanIdHex = "";
    String parentSpanIdHex = "";
    String name = "";
    long startTimeNs = 0L;
    long endTimeNs = 0L;
    String statusCode;
    String statusMessage;
    JsonObject attributes = new JsonObject();
    JsonElement inputs;
    JsonElement outputs;
    JsonElement usageMetadata;
    List<EventNode> events = new ArrayList<>();
  }

  /** Decodes one protobuf {@code Span} submessage, keeping event order and semantic attributes. */
  private ParsedSpan parseSpan(CodedInputStream parent) throws Exception {
    int length = parent.readRawVarint32();
    int oldLimit = parent.pushLimit(length);
    ParsedSpan span = new ParsedSpan();
    JsonObject attrs = new JsonObject();
    List<EventNode> events = new ArrayList<>();
    while (!parent.isAtEnd()) {
      int tag = parent.readTag();
      if (tag == 0) break;
      int field = WireFormat.getTagFieldNumber(tag);
      int wireType = WireFormat.getTagWireType(tag);
      switch (field) {
        // Ids arrive as raw bytes and are stored as lowercase hex. Empty bytes give "", which
        // drops the span.
        case 1 -> span.traceIdHex = bytesToHex(parent.readByteArray());
        case 2 -> span.spanIdHex = bytesToHex(parent.readByteArray());
        case 4 -> span.parentSpanIdHex = bytesToHex(parent.readByteArray());
        case 5 -> span.name = parent.readStringRequireUtf8();
        // Fixed64 nanoseconds since the epoch.
        case 7 -> span.startTimeNs = parent.readFixed64();
        case 8 -> span.endTimeNs = parent.readFixed64();
        case 9 -> {
          KV kv = parseKeyValue(parent);
          attrs.add(kv.key, kv.value);
        }
        // Events keep their wire order.
        case 11 -> events.add(parseEvent(parent));
        case 15 -> parseStatus(parent, span);
        default -> parent.skipField(tag);
      }
    }
    parent.popLimit(oldLimit);
    span.events.addAll(events);
    return finalizeParsedSpan(span, attrs);
  }

  private static ParsedSpan finalizeParsedSpan(ParsedSpan span, JsonObject attrs) {
    span.attributes = attrs == null ? new JsonObject() : attrs;
    // Status is written into attributes, so it shows up alongside the other span attributes.
    if (StringUtils.isNotBlank(span.statusCode)) {
      span.attributes.addProperty("otel.status_code", span.statusCode);
    }
    if (StringUtils.isNotBlank(span.statusMessage)) {
      span.attributes.addProperty("otel.status_message", span.statusMessage);
    }

    // Lift well-known GenAI payloads to top-level fields used by DSS tree/materialization.
    JsonElement inputs = span.attributes.get("inputs");
    // Only object values are lifted; a string "inputs" attribute stays in attributes.
    if (inputs != null && inputs.isJsonObject()) {
      span.inputs = inputs;
      span.attributes.remove("inputs");
    }
    JsonElement outputs = span.attributes.get("outputs");
    if (outputs != null && outputs.isJsonObject()) {
      span.outputs = outputs;
      span.attributes.remove("outputs");
    }
    JsonElement usageMetadata = span.attributes.get("usageMetadata");
    if (usageMetadata != null && usageMetadata.isJsonObject()) {
      span.usageMetadata = usageMetadata;
      span.attributes.remove("usageMetadata");
    }

    // Promote common GenAI-semantic payloads in the shape expected by DSS tree traces.
    extractGenAIFields(span, span.attributes);
    return span;
  }

  private void parseStatus(CodedInputStream parent, ParsedSpan span) throws Exception {
    int length = parent.readRawVarint32();
    int oldLimit = parent.pushLimit(length);
    while (!parent.isAtEnd()) {
      int tag = parent.readTag();
      if (tag == 0) break;
      int field = WireFormat.getTagFieldNumber(tag);
      if (field == 2) {
        span.statusMessage = parent.readStringRequireUtf8();
      } else if (field == 3) {
        // The status enum is stored as its number in text form, e.g. "2".
        span.statusCode = Integer.toString(parent.readEnum());
      } else {
        parent.skipField(tag);
      }
    }
    parent.popLimit(oldLimit);
  }

  /**
   * Bridges the gap between heterogeneous GenAI attribute formats and the
   * stable DSS representation. Nested payload blobs are decoded here so
   * downstream consumers see one consistent shape instead of rediscovering
   * nested JSON strings in several places.
   */
  private static void extractGenAIFields(ParsedSpan span, JsonObject attrs) {
    JsonObject usage = span.usageMetadata != null && span.usageMetadata.isJsonObject() ? span.usageMetadata.getAsJsonObject().deepCopy() : new JsonObject();
    copyInteger(attrs, usage, "gen_ai.usage.input_tokens", "promptTokens");
    copyInteger(attrs, usage, "gen_ai.usage.output_tokens", "completionTokens");
    // The prompt/completion keys are copied after the input/output keys, so they win when both are
    // present.
    copyInteger(attrs, usage, "gen_ai.usage.prompt_tokens", "promptTokens");
    copyInteger(attrs, usage, "gen_ai.usage.completion_tokens", "completionTokens");
    // Example: promptTokens 120 and completionTokens 30 give totalTokens 150. A totalTokens value
    // that is already present is kept.
    if (!usage.has("totalTokens") && usage.has("promptTokens") && usage.has("completionTokens")) {
      usage.addProperty("totalTokens", usage.get("promptTokens").getAsInt() + usage.get("completionTokens").getAsInt());
    }
    // Any non-empty copy replaces usageMetadata, even when no key was added to it.
    if (usage.size() > 0) {
      span.usageMetadata = usage;
    }

    JsonObject inputs = span.inputs != null && span.inputs.isJsonObject() ? span.inputs.getAsJsonObject().deepCopy() : new JsonObject();
    JsonArray inputMessages = getOrCreateMessages(inputs);
    // The order of these calls fixes the message order: system instructions first, then prompt,
    // then input messages.
    appendAll(inputMessages, extractMessages(attrs.get("gen_ai.system_instructions"), "system", null));
    appendAll(inputMessages, extractMessages(attrs.get("gen_ai.prompt"), "user", "messages"));
    appendAll(inputMessages, extractMessages(attrs.get("gen_ai.input.messages"), "user", null));
    // When nothing was appended, the copy and its empty messages array are discarded, and
    // span.inputs keeps its earlier value.
    if (!inputMessages.isEmpty()) {
      span.inputs = inputs;
    }

    JsonObject outputs = span.outputs != null && span.outputs.isJsonObject() ? span.outputs.getAsJsonObject().deepCopy() : new JsonObject();
    JsonArray outputMessages = getOrCreateMessages(outputs);
    appendAll(outputMessages, extractMessages(attrs.get("gen_ai.output.messages"), "assistant", null));
    appendAll(outputMessages, extractMessages(attrs.get("gen_ai.completion"), "assistant", "generations"));
    if (!outputMessages.isEmpty()) {
      span.outputs = outputs;
    }

    // The raw GenAI payloads are duplicated into normalized top-level fields above,
    // so dropping them here avoids leaking stringified JSON into generic trace attributes.
    attrs.remove("gen_ai.usage.input_tokens");
    attrs.remove("gen_ai.usage.output_tokens");
    attrs.remove("gen_ai.usage.prompt_tokens");
    attrs.remove("gen_ai.usage.completion_tokens");
    attrs.remove("gen_ai.input.messages");
    attrs.remove("gen_ai.output.messages");
    attrs.remove("gen_ai.system_instructions");
    attrs.remove("gen_ai.prompt");
    attrs.remove("gen_ai.completion");
  }

  private static void copyInteger(JsonObject source, JsonObject target, String sourceKey, String targetKey) {
    if (source == null || !source.has(sourceKey) || source.get(sourceKey).isJsonNull()) return;
    try {
      // getAsInt also reads numeric strings such as "12". A value that cannot be read is skipped,
      // and its source key is still removed at the end of extractGenAIFields.
      target.addProperty(targetKey, source.get(sourceKey).getAsInt());
    } catch (Exception ignored) {
    }
  }

  private static JsonArray extractMessages(JsonElement raw, String defaultRole, String nestedMessagesField) {
    // Stringified nested JSON is common when instrumentation copies provider-side
    // payloads directly into span attributes. Parse it in place so downstream
    // tooling gets real message objects instead of opaque strings.
    JsonArray out = new JsonArray();
    JsonElement parsed = parseNestedPayload(raw);
    if (parsed == null || parsed.isJsonNull()) return out;
    // The nested field is looked up only on objects: {"messages": [...]} yields that list,
    // otherwise the whole value is used.
    if (nestedMessagesField != null && parsed.isJsonObject()) {
      JsonObject obj = parsed.getAsJsonObject();
      if (obj.has(nestedMessagesField)) {
        appendAsMessages(out, obj.get(nestedMessagesField), defaultRole);
        return out;
      }
    }
    appendAsMessages(out, parsed, defaultRole);
    return out;
  }

  private static void appendAsMessages(JsonArray out, JsonElement source, String defaultRole) {
    if (source == null || source.isJsonNull()) return;
    // Nested arrays are flattened into one message list.
    if (source.isJsonArray()) {
      for (JsonElement e : source.getAsJsonArray()) {
        appendAsMessages(out, e, defaultRole);
      }
      return;
    }
    out.add(toMessage(source, defaultRole));
  }

  private static JsonObject toMessage(JsonElement source, String defaultRole) {
    if (source != null && source.isJsonObject()) {
      JsonObject msg = source.getAsJsonObject().deepCopy();
      // Object messages keep their own role; only those without one get defaultRole.
      if (defaultRole != null && !msg.has("role")) {
        msg.addProperty("role", defaultRole);
      }
      return msg;
    }
    JsonObject msg = new JsonObject();
    if (defaultRole != null) {
      msg.addProperty("role", defaultRole);
    }
    // A non-object value becomes {"role": defaultRole, "text": value}.
    msg.add("text", source == null ? JsonNull.INSTANCE : source.deepCopy());
    return msg;
  }

  private static JsonArray getOrCreateMessages(JsonObject dest) {
    // An existing messages value that is not an array is replaced by a fresh array.
    JsonArray arr = dest.has("messages") && dest.get("messages").isJsonArray() ? dest.getAsJsonArray("messages") : new JsonArray();
    if (!dest.has("messages") || !dest.get("messages").isJsonArray()) {
      dest.add("messages", arr);
    }
    return arr;
  }

  private static void appendAll(JsonArray target, JsonArray source) {
    for (JsonElement e : source) {
      target.add(e);
    }
  }

  private static JsonElement parseNestedPayload(JsonElement raw) {
    if (raw == null || raw.isJsonNull()) return null;
    // Values that are not strings are already structured and are used as is.
    if (!(raw.isJsonPrimitive() && raw.getAsJsonPrimitive().isString())) {
      return raw.deepCopy();
    }
    String current = raw.getAsString().trim();
    // Each pass removes one layer of JSON string quoting, at most five layers. Example: the text
    // "[1]", including its quotes, becomes [1] after one pass and then parses as an array.
    for (int i = 0; i < 5; i++) {
      // Some exporters double- or triple-encode quoted JSON
      if (!(current.length() > 1 && current.startsWith("\"") && current.endsWith("\""))) {
        break;
      }
      try {
        current = JsonParser.parseString(current).getAsString().trim();
      } catch (Exception ignored) {
        // Text that looks quoted but is not valid JSON has its outer quotes stripped by hand, and
        // unwrapping stops.
        current = current.substring(1, current.length() - 1).trim();
        break;
      }
    }
    // Empty text, or "null" in any letter case, yields no messages.
    if (current.isEmpty() || "null".equalsIgnoreCase(current)) {
      return null;
    }
    try {
      return JsonParser.parseString(current);
    } catch (Exception ignored) {
      // Text that is not JSON is kept as a string and becomes a single text message.
      return new JsonPrimitive(current);
    }
  }

  /** Decodes one protobuf span {@code Event} submessage. */
  private EventNode parseEvent(CodedInputStream parent) throws Exception {
    int length = parent.readRawVarint32();
    int oldLimit = parent.pushLimit(length);
    EventNode event = new EventNode();
    while (!parent.isAtEnd()) {
      int tag = parent.readTag();
      if (tag == 0) break;
      int field = WireFormat.getTagFieldNumber(tag);
      switch (field) {
        case 1 -> event.timestampNs = parent.readFixed64();
        case 2 -> event.name = parent.readStringRequireUtf8();
        case 3 -> {
          KV kv = parseKeyValue(parent);
          event.attributes.add(kv.key, kv.value);
        }
        default -> parent.skipField(tag);
      }
    }
    parent.popLimit(oldLimit);
    return event;
  }

  /** Decodes one protobuf {@code KeyValue} submessage. */
  private KV parseKeyValue(CodedInputStream parent) throws Exception {
    int length = parent.readRawVarint32();
    int oldLimit = parent.pushLimit(length);
    String key = "";
    JsonElement value = JsonNull.INSTANCE;
    while (!parent.isAtEnd()) {
      int tag = parent.readTag();
      if (tag == 0) break;
      int field = WireFormat.getTagFieldNumber(tag);
      if (field == 1) {
        key = parent.readStringRequireUtf8();
      } else if (field == 2) {
        value = parseAnyValue(parent);
      } else {
        parent.skipField(tag);
      }
    }
    parent.popLimit(oldLimit);
    return new KV(key, value);
  }

  /** Decodes one protobuf {@code AnyValue} oneof into its JSON form; bytes become hex. */
  private JsonElement parseAnyValue(CodedInputStream parent) throws Exception {
    int length = parent.readRawVarint32();
    int oldLimit = parent.pushLimit(length);
    JsonElement value = JsonNull.INSTANCE;
    while (!parent.isAtEnd()) {
      int tag = parent.readTag();
      if (tag == 0) break;
      int field = WireFormat.getTagFieldNumber(tag);
      switch (field) {
        case 1 -> value = new JsonPrimitive(parent.readStringRequireUtf8());
        case 2 -> value = new JsonPrimitive(parent.readBool());
        case 3 -> value = new JsonPrimitive(parent.readInt64());
        case 4 -> value = new JsonPrimitive(parent.readDouble());
        case 5 -> value = parseArrayValue(parent);
        case 6 -> value = parseKeyValueList(parent);
        case 7 -> value = new JsonPrimitive(bytesToHex(parent.readByteArray()));
        default -> parent.skipField(tag);
      }
    }
    parent.popLimit(oldLimit);
    return value;
  }

  private JsonArray parseArrayValue(CodedInputStream parent) throws Exception {
    int length = parent.readRawVarint32();
    int oldLimit = parent.pushLimit(length);
    JsonArray arr = new JsonArray();
    while (!parent.isAtEnd()) {
      int tag = parent.readTag();
      if (tag == 0) break;
      int field = WireFormat.getTagFieldNumber(tag);
      if (field == 1) {
        arr.add(parseAnyValue(parent));
      } else {
        parent.skipField(tag);
      }
    }
    parent.popLimit(oldLimit);
    return arr;
  }

  private JsonObject parseKeyValueList(CodedInputStream parent) throws Exception {
    int length = parent.readRawVarint32();
    int oldLimit = parent.pushLimit(length);
    JsonObject obj = new JsonObject();
    while (!parent.isAtEnd()) {
      int tag = parent.readTag();
      if (tag == 0) break;
      int field = WireFormat.getTagFieldNumber(tag);
      if (field == 1) {
        KV kv = parseKeyValue(parent);
        obj.add(kv.key, kv.value);
      } else {
        parent.skipField(tag);
      }
    }
    parent.popLimit(oldLimit);
    return obj;
  }

  /** Span event, rendered as a child node of its span. */
  private static final class EventNode {
    long timestampNs;
    String name = "";
    JsonObject attributes = new JsonObject();

    JsonObject toJson() {
      JsonObject out = new JsonObject();
      out.addProperty("type", "event");
      // An event is a zero-length node: its begin and end are both its timestamp.
      out.addProperty("timestamp", toIso(timestampNs));
      out.addProperty("name", name == null ? "" : name);
      out.add("children", new JsonArray());
      out.add("attributes", attributes == null ? new JsonObject() : attributes);
      out.addProperty("beginNs", timestampNs);
      out.addProperty("endNs", timestampNs);
      return out;
    }
  }

  /**
   * Mutable per-span accumulator used when multiple OTLP batches contribute to
   * the same span over time.
   */
  private static final class SpanNode {
    String traceIdHex = "";
    String spanIdHex = "";
    String parentSpanIdHex = "";
    String name = "";
    long startTimeNs = 0L;
    long endTimeNs = 0L;
    JsonObject attributes = new JsonObject();
    JsonElement inputs;
    JsonElement outputs;
    JsonElement usageMetadata;
    List<EventNode> events = new ArrayList<>();

    void apply(ParsedSpan p) {
      // Ids, parent, attributes, payloads and events are replaced wholesale by the latest batch.
      // Name and times are replaced only when the batch sets them, because "" and 0 mean absent.
      traceIdHex = p.traceIdHex;
      spanIdHex = p.spanIdHex;
      parentSpanIdHex = p.parentSpanIdHex;
      if (p.name != null && !p.name.isEmpty()) {
        name = p.name;
      }
      if (p.startTimeNs > 0L) {
        startTimeNs = p.startTimeNs;
      }
      if (p.endTimeNs > 0L) {
        endTimeNs = p.endTimeNs;
      }
      attributes = p.attributes == null ? new JsonObject() : p.attributes;
      inputs = p.inputs;
      outputs = p.outputs;
      usageMetadata = p.usageMetadata;
      events = p.events == null ? Collections.emptyList() : p.events;
    }

    JsonObject toJson() {
      JsonObject out = new JsonObject();
      out.addProperty("type", "span");
      out.addProperty("begin", toIso(startTimeNs));
      out.addProperty("end", toIso(endTimeNs));
      // Duration is in whole milliseconds, truncated and never negative. Example: a span from
      // 1_000_000_000 to 1_002_500_000 ns gives 2.
      out.addProperty("duration", Math.max(0L, (endTimeNs - startTimeNs) / 1_000_000L));
      out.addProperty("name", name == null ? "" : name);

      JsonArray children = new JsonArray();
      for (EventNode event : events) {
        children.add(event.toJson());
      }
      out.add("children", children);
      // Preserve OTLP correlation identifiers so the internal DSS trace can still be cross-referenced with the original OpenTelemetry context when exploring traces.
      out.add("attributes", attributesWithOtelIds());
      if (inputs != null && !inputs.isJsonNull()) out.add("inputs", inputs);
      if (outputs != null && !outputs.isJsonNull()) out.add("outputs", outputs);
      if (usageMetadata != null && !usageMetadata.isJsonNull()) out.add("usageMetadata", usageMetadata);
      // Internal-only nanosecond fields used for ordering; stripped once the tree is built.
      out.addProperty("beginNs", startTimeNs);
      out.addProperty("endNs", endTimeNs);
      return out;
    }

    private JsonObject attributesWithOtelIds() {
      // Existing traceId, spanId or parentSpanId attributes take precedence over the OTLP ids. The
      // node's own attributes are left untouched because a copy is edited.
      JsonObject out = attributes == null ? new JsonObject() : attributes.deepCopy();
      if (!out.has("traceId") && StringUtils.isNotBlank(traceIdHex)) {
        out.addProperty("traceId", traceIdHex);
      }
      if (!out.has("spanId") && StringUtils.isNotBlank(spanIdHex)) {
        out.addProperty("spanId", spanIdHex);
      }
      if (!out.has("parentSpanId") && StringUtils.isNotBlank(parentSpanIdHex)) {
        out.addProperty("parentSpanId", parentSpanIdHex);
      }
      return out;
    }
  }

  public static ReconstructedTrace toReconstructedTrace(TraceAccumulator trace) {
    // Exposes both the reconstructed DSS tree and the de-duplicated OTLP resource list
    // so cases where multiple resource payloads belong to one trace can be explained.
    ReconstructedTrace out = new ReconstructedTrace();
    out.traceId = trace.traceId;
    out.dssTrace = buildDSSTrace(trace);

    JsonArray resources = collectDistinctResources(trace.resourceBySpanId.values());
    JsonObject rootResource = findRootResource(trace);
    // Top-level resource is the primary service. The full list is kept only when
    // more than one distinct resource is involved in the trace.
    if (resources.size() > 1) {
      // The resource list is set only when more than one distinct resource is involved.
      out.resources = resources;
    }
    if (rootResource == null && !resources.isEmpty()) {
      // When no root span has a resource, the first distinct resource stands in.
      rootResource = resources.get(0).getAsJsonObject();
    }
    out.resource = rootResource;

    out.spanCount = trace.spansById.size();

    if (rootResource != null) {
      if (rootResource.has("service.name") && rootResource.get("service.name").isJsonPrimitive()) {
        out.serviceName = rootResource.get("service.name").getAsString();
      }
      if (rootResource.has("service.instance.id") && rootResource.get("service.instance.id").isJsonPrimitive()) {
        out.serviceInstanceId = rootResource.get("service.instance.id").getAsString();
      }
    }
    // begin and end come from the tree root, which may be the synthetic root.
    if (out.dssTrace.has("begin") && out.dssTrace.get("begin").isJsonPrimitive()) {
      out.startTime = out.dssTrace.get("begin").getAsString();
    }
    if (out.dssTrace.has("end") && out.dssTrace.get("end").isJsonPrimitive()) {
      out.endTime = out.dssTrace.get("end").getAsString();
    }
    return out;
  }

  private static @Nullable JsonObject findRootResource(TraceAccumulator trace) {
    // A root is a span with no parent id, or one whose parent is not in this trace. The
    // earliest-starting root that has a resource wins.
    return trace.spansById.values().stream()
            .filter(span -> StringUtils.isBlank(span.parentSpanIdHex) || !trace.spansById.containsKey(span.parentSpanIdHex))
            .sorted(Comparator.comparingLong(span -> span.startTimeNs))
            .map(span -> trace.resourceBySpanId.get(span.spanIdHex))
            .filter(Objects::nonNull)
            .findFirst()
            .orElse(null);
  }

  /**
   * Builds the DSS trace tree from the accumulated spans, shared by the protobuf
   * and JSON paths. Several root spans get a synthetic common parent.
   */
  public static JsonObject buildDSSTrace(TraceAccumulator trace) {
    Map<String, JsonObject> jsonNodes = new HashMap<>();
    Map<String, Long> starts = new HashMap<>();

    for (SpanNode span : trace.spansById.values()) {
      // toJson runs before linking, so each node's children start with its events, and child spans
      // are appended after them.
      jsonNodes.put(span.spanIdHex, span.toJson());
      starts.put(span.spanIdHex, span.startTimeNs);
    }

    List<SpanNode> sortedSpans = new ArrayList<>(trace.spansById.values());
    // Sorting by start time makes the roots appear in start order.
    sortedSpans.sort(Comparator.comparingLong(s -> s.startTimeNs));

    List<JsonObject> roots = new ArrayList<>();
    for (SpanNode span : sortedSpans) {
      JsonObject node = jsonNodes.get(span.spanIdHex);
      // A span whose parent is not in this trace becomes a root.
      JsonObject parent = span.parentSpanIdHex == null || span.parentSpanIdHex.isEmpty() ? null : jsonNodes.get(span.parentSpanIdHex);
      if (parent != null) {
        parent.getAsJsonArray("children").add(node);
      } else {
        roots.add(node);
      }
    }

    // Events and child spans are sorted together by beginNs. List.sort is stable, so on equal
    // times events stay ahead of child spans.
    sortChildrenRecursively(roots, starts);
    JsonObject traceJson;
    if (roots.size() == 1) {
      traceJson = roots.get(0);
    } else {
      traceJson = buildSyntheticRoot(roots);
    }
    // Remove transient internal timing fields before the trace reaches DSS,
    // so the persisted shape stays limited to externally meaningful trace data.
    stripInternalTimingFields(traceJson);
    return traceJson;
  }

  private static JsonObject buildSyntheticRoot(List<JsonObject> roots) {
    // With an empty roots list, minStart stays Long.MAX_VALUE and maxEnd stays 0.
    long minStart = Long.MAX_VALUE;
    long maxEnd = 0L;
    for (JsonObject root : roots) {
      minStart = Math.min(minStart, root.get("beginNs").getAsLong());
      maxEnd = Math.max(maxEnd, root.get("endNs").getAsLong());
    }

    JsonObject synthetic = new JsonObject();
    synthetic.addProperty("type", "span");
    synthetic.addProperty("name", "OTLP_TRACE_ROOT");
    synthetic.addProperty("begin", toIso(minStart));
    synthetic.addProperty("end", toIso(maxEnd));
    synthetic.addProperty("duration", Math.max(0L, (maxEnd - minStart) / 1_000_000L));

    JsonArray children = new JsonArray();
    for (JsonObject root : roots) {
      children.add(root);
    }
    synthetic.add("children", children);
    synthetic.add("attributes", new JsonObject());
    synthetic.addProperty("beginNs", minStart);
    synthetic.addProperty("endNs", maxEnd);
    return synthetic;
  }

  private static void sortChildrenRecursively(List<JsonObject> roots, Map<String, Long> ignoredStarts) {
    for (JsonObject node : roots) {
      sortChildrenRecursively(node, ignoredStarts);
    }
  }

  private static void sortChildrenRecursively(JsonObject node, Map<String, Long> ignoredStarts) {
    JsonArray children = node.getAsJsonArray("children");
    List<JsonObject> arr = new ArrayList<>();
    for (JsonElement e : children) {
      if (e.isJsonObject()) arr.add(e.getAsJsonObject());
    }
    arr.sort(Comparator.comparingLong(o -> o.has("beginNs") ? o.get("beginNs").getAsLong() : 0L));
    JsonArray sortedChildren = new JsonArray();
    for (JsonObject child : arr) {
      sortedChildren.add(child);
      sortChildrenRecursively(child, ignoredStarts);
    }
    node.add("children", sortedChildren);
  }

  private static void stripInternalTimingFields(JsonObject node) {
    node.remove("beginNs");
    node.remove("endNs");
    JsonArray children = node.getAsJsonArray("children");
    if (children == null) return;
    for (JsonElement child : children) {
      if (child.isJsonObject()) {
        stripInternalTimingFields(child.getAsJsonObject());
      }
    }
  }

  /** Minimal key-value pair used while decoding attribute maps. */
  private static final class KV {
    final String key;
    final JsonElement value;

    private KV(String key, JsonElement value) {
      this.key = key;
      // A null value is stored as JsonNull, so it can always be added to a JsonObject.
      this.value = value == null ? JsonNull.INSTANCE : value;
    }
  }

  private static String bytesToHex(byte[] bytes) {
    if (bytes == null || bytes.length == 0) {
      return "";
    }
    // Two lowercase hex digits per byte. %x on a byte prints its unsigned value, so bytes 0x0a and
    // 0xff give "0aff".
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      sb.append(String.format(Locale.ROOT, "%02x", b));
    }
    return sb.toString();
  }

  private static JsonArray collectDistinctResources(Collection<JsonObject> resources) {
    // Export batches can repeat the same Resource object many times. Preserve
    // first-seen order while removing exact duplicates so traces
    // show the real set of distinct producing resources.
    if (resources.isEmpty()) {
      return new JsonArray();
    }
    Map<String, JsonObject> unique = new LinkedHashMap<>();
    for (JsonObject resource : resources) {
      if (resource == null) {
        continue;
      }
      // Duplicates are judged by serialized text, so the same attributes in a different key order
      // count as distinct.
      String key = JSON.json(resource);
      unique.putIfAbsent(key, resource);
    }
    JsonArray arr = new JsonArray();
    for (JsonObject value : unique.values()) {
      arr.add(value);
    }
    return arr;
  }

  private static JsonObject deepCopy(JsonObject obj) {
    if (obj == null) {
      return new JsonObject();
    }
    return obj.deepCopy();
  }

  private static String toIso(long epochNanos) {
    // Floor-style split keeps nanos in 0..999_999_999 for negative inputs: -1 gives sec -1 and
    // nanos 999_999_999. An input of 0, as for a missing time, gives the epoch instant.
    long sec = epochNanos / 1_000_000_000L;
    long nanos = epochNanos % 1_000_000_000L;
    if (nanos < 0) {
      nanos += 1_000_000_000L;
      sec -= 1;
    }
    return Instant.ofEpochSecond(sec, nanos).toString();
  }
}
