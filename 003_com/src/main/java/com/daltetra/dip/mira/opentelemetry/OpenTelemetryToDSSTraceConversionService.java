/*
 * Converts OpenTelemetry trace data into a nested span tree in JSON. It takes two inputs. Binary
 * OTLP export requests go through parseExportTraceServiceRequest, which merges spans into the
 * shared pendingByTraceId map across calls. JSON OTLP objects go through convertJsonOtlpTrace,
 * which builds a throwaway accumulator for that one call. Both paths decode each span into a
 * ParsedSpan. finalizeParsedSpan then moves inputs, outputs, usage and gen_ai attributes into
 * dedicated fields, and SpanNode.apply stores the result by span id together with that span's
 * resource attributes. getAndRemoveCompletedTraces drains the accumulators that isComplete
 * accepts. toReconstructedTrace and buildDSSTrace then link spans by parent id, sort children by
 * start time and wrap several roots under one synthetic root.
 */
package com.daltetra.dip.mira.opentelemetry;

import com.daltetra.dip.utils.DKULogger;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

/**
 * A single Spring-managed instance owns pendingByTraceId, so every protobuf request handled by it
 * adds to the same pending state.
 */
@Service
public class OpenTelemetryToDSSTraceConversionService {
	
	private static DKULogger logger = DKULogger.getLogger("dku");
	
	// traceId (32 hex chars) -> accumulator
	private final Map<String, TraceAccumulator> pendingByTraceId = new ConcurrentHashMap();
	
	/**
	 * Holds all spans seen so far for one trace. spansById is keyed by hex span id, so a span id
	 * that arrives again is merged into its existing node by SpanNode.apply instead of adding a
	 * second node. The protobuf path never sets traceId; it is filled from the map key when the
	 * accumulator is drained.
	 */
	public static class TraceAccumulator {
//		(required)
		public String traceId;
		/**
		 * In the protobuf path this map is written only inside parseScopeSpans, while both the
		 * service monitor and this accumulator's monitor are held.
		 */
		final Map<String, SpanNode> spansById = new HashMap<>();
		/**
		 * One deep copy of the resource attributes per span id. It is read only to compute the
		 * distinct resources of a finished trace.
		 */
		final Map<String, JsonObject> resourceBySpanId = new HashMap<>();
		/**
		 * Set to the wall-clock milliseconds each time a protobuf span is stored in this
		 * accumulator.
		 */
		long lastUpdateMs;
	}
	
	/**
	 * Summary of one finished trace, filled by toReconstructedTrace from an accumulator.
	 */
	public static class ReconstructedTrace {
//		(required) trace identifier as hex string
		public String traceId;
		
		/**
		 * Taken from the "service.name" attribute of the main resource, when that value is a JSON
		 * primitive.
		 */
		public String serviceName;
		/**
		 * Taken from the "service.instance.id" attribute of the main resource, under the same
		 * primitive check.
		 */
		public String serviceInstanceId;
		
//		BEGIN/END in ISO format if present
		public String startTime;
		/**
		 * Copied from the tree root's "end" field, so it is an ISO-8601 instant string.
		 */
		public String endTime;
		
//		(optional)
		public String rootSpanName;

//		(optional) if only a single resource - extract key resource attributes
		public JsonObject resource;
//		(optional) if multiple resources detected
		public JsonArray resources;
				
		/**
		 * Number of distinct span ids, not the number of span messages received.
		 */
		public long spanCount;
		
//		(required) DSS trace root node
		public JsonObject dssTrace;
	}

	/**
	 * Moves every accumulator that passes isComplete into the returned list and leaves the rest
	 * pending for a later call. It returns an empty list when nothing is complete. It synchronizes
	 * on the service, the same monitor parseScopeSpans holds while inserting a span, so a span
	 * cannot be added to an accumulator while it is being removed.
	 */
	public synchronized List<TraceAccumulator> getAndRemoveCompletedTraces() {
		List<TraceAccumulator> r = new ArrayList();
		for (Map.Entry<String,TraceAccumulator> e : pendingByTraceId.entrySet()) {
			if (isComplete(e.getValue())) {
				r.add(e.getValue());
				// Protobuf-built accumulators have no traceId yet, so the map key (the hex trace
				// id) is copied in before the accumulator is handed out.
				e.getValue().traceId = e.getKey();
				// Removing entries during iteration is allowed here because ConcurrentHashMap
				// iterators are weakly consistent and do not throw.
				pendingByTraceId.remove(e.getKey());
			}
		}
		return r;
	}
	
	
	
	/**
	 * Reads an ExportTraceServiceRequest from raw protobuf bytes and returns nothing. Its only
	 * effect is to merge spans into pendingByTraceId, so one trace may be assembled over several
	 * calls. Decoding errors from the stream propagate to the caller, and spans stored before the
	 * error stay stored.
	 */
	public void parseExportTraceServiceRequest(byte[] payload) throws Exception {
		CodedInputStream in = CodedInputStream.newInstance(payload);

		// Top-level: repeated ResourceSpans resource_spans = 1;
		while (!in.isAtEnd()) {
			// readTag yields 0 at the end of input, so the check just below also ends the loop in
			// that case.
			final int tag = in.readTag();
			if (tag == 0)
				break;

			final int field = WireFormat.getTagFieldNumber(tag);
			final int wireType = WireFormat.getTagWireType(tag);
			// Logs every top-level tag at info level.
			logger.infoV("Read tag=%d field=%d wireType=%d", tag, field, wireType);

			// A field 1 that carries any wire type other than length-delimited is skipped rather
			// than misread as ResourceSpans.
			if (field == 1 && wireType == WireFormat.WIRETYPE_LENGTH_DELIMITED) {
				parseResourceSpans(in);
			} else {
				in.skipField(tag);
			}
		}

	}

	/**
	 * dssTrace is null when no span carried both a trace id and a span id. spanContexts has one
	 * entry per accepted span message.
	 */
	public static record JsonOtlpTraceConversion(@Nullable JsonObject dssTrace, List<JsonOtlpSpanContext> spanContexts) {}

	/**
	 * Separate copies of the resource, scope and raw span attributes of a single span.
	 */
	public static record JsonOtlpSpanContext(JsonObject resourceAttributes,
			JsonObject scopeAttributes,
			JsonObject spanAttributes) {}

	private record ParsedJsonOtlpTrace(TraceAccumulator traceAccumulator, List<JsonOtlpSpanContext> spanContexts) {}

	/**
	 * Stateless conversion: it never touches pendingByTraceId and does not check completeness, so
	 * it builds a tree from whatever spans parse. A null input gives a null tree and an empty
	 * context list.
	 */
	public static JsonOtlpTraceConversion convertJsonOtlpTrace(@Nullable JsonObject jsonOtlpTrace) {
		ParsedJsonOtlpTrace parsedTrace = parseJsonOtlpTrace(jsonOtlpTrace);
		// An accumulator with no spans gives null here, and buildDSSTrace is not called for it.
		JsonObject dssTrace = parsedTrace.traceAccumulator.spansById.isEmpty() ? null : buildDSSTrace(parsedTrace.traceAccumulator);
		return new JsonOtlpTraceConversion(dssTrace, parsedTrace.spanContexts);
	}

	/**
	 * Walks resourceSpans, then scopeSpans, then spans, skipping null entries at every level. Any
	 * level that is missing yields no spans rather than an error.
	 */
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
			// Parsed once per resourceSpans entry and shared by its spans; each use below takes
			// its own copy.
			JsonObject resourceAttributes = parseJsonAttributes(resourceSpans.resource == null ? null : resourceSpans.resource.attributes);
			// A resource that has no scopeSpans contributes nothing, not even resource attributes.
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
					// The span receives a copy because finalizeParsedSpan removes keys from the
					// object it is given. spanAttributes itself stays intact for the context
					// record.
					ParsedSpan parsedSpan = parseJsonSpan(rawSpan, spanAttributes.deepCopy());
					// A span that lacks a trace id or a span id is dropped, and no context is
					// recorded for it.
					if (parsedSpan.traceIdHex.isEmpty() || parsedSpan.spanIdHex.isEmpty()) {
						continue;
					}
					// Recorded before the merge, so two span messages that share one span id give
					// two contexts but only one node.
					spanContexts.add(new JsonOtlpSpanContext(
							deepCopy(resourceAttributes),
							deepCopy(scopeAttributes),
							spanAttributes.deepCopy()));
					// The first accepted span names the accumulator. Later spans with other trace
					// ids are still merged into this same accumulator.
					if (traceAccumulator.traceId == null) {
						traceAccumulator.traceId = parsedSpan.traceIdHex;
					}
					// A repeated span id reuses its node, and apply overwrites most of that node's
					// fields.
					SpanNode node = traceAccumulator.spansById.computeIfAbsent(parsedSpan.spanIdHex, k -> new SpanNode());
					node.apply(parsedSpan);
					traceAccumulator.resourceBySpanId.put(parsedSpan.spanIdHex, deepCopy(resourceAttributes));
				}
			}
		}
		return new ParsedJsonOtlpTrace(traceAccumulator, spanContexts);
	}

	/**
	 * A null input maps to null. Otherwise the object is bound to JsonTracePayload, whose
	 * SerializedName annotations list the key spellings that are accepted.
	 */
	private static @Nullable JsonTracePayload parseJsonTracePayload(@Nullable JsonObject jsonTrace) {
		return jsonTrace == null ? null : JSON.parse(jsonTrace, JsonTracePayload.class);
	}

	/**
	 * String ids and names are used exactly as given, with null becoming "". Timestamps arrive as
	 * strings and go through NumberUtils.toLong, which gives 0 for null or non-numeric text, and
	 * apply ignores a 0 time. Events are not read on this path, so JSON spans have no event
	 * children.
	 */
	private static ParsedSpan parseJsonSpan(JsonSpan rawSpan, JsonObject attributes) {
		ParsedSpan span = new ParsedSpan();
		span.traceIdHex = StringUtils.defaultString(rawSpan.traceId);
		span.spanIdHex = StringUtils.defaultString(rawSpan.spanId);
		span.parentSpanIdHex = StringUtils.defaultString(rawSpan.parentSpanId);
		span.name = StringUtils.defaultString(rawSpan.name);
		span.startTimeNs = NumberUtils.toLong(rawSpan.startTimeUnixNano);
		span.endTimeNs = NumberUtils.toLong(rawSpan.endTimeUnixNano);
		return finalizeParsedSpan(span, attributes);
	}

	/**
	 * Accepts an object of key to value, with each value unwrapped, or an OTLP-style array of
	 * {key, value} objects. Any other shape gives an empty object. For example
	 * [{"key":"a","value":{"intValue":"3"}}] becomes {"a":3}. A later duplicate key replaces the
	 * earlier one.
	 */
	private static JsonObject parseJsonAttributes(JsonElement rawAttributes) {
		JsonObject attributes = new JsonObject();
		if (rawAttributes == null || rawAttributes.isJsonNull()) {
			return attributes;
		}
		if (rawAttributes.isJsonObject()) {
			for (java.util.Map.Entry<String, JsonElement> entry : rawAttributes.getAsJsonObject().entrySet()) {
				attributes.add(entry.getKey(), parseJsonAnyValue(entry.getValue()));
			}
			return attributes;
		}
		if (!rawAttributes.isJsonArray()) {
			return attributes;
		}
		for (JsonElement attributeElement : rawAttributes.getAsJsonArray()) {
			if (attributeElement == null || !attributeElement.isJsonObject()) {
				continue;
			}
			// Entries without a usable key come back as null and are dropped.
			KV kv = parseJsonKeyValue(attributeElement.getAsJsonObject());
			if (kv != null) {
				attributes.add(kv.key, kv.value);
			}
		}
		return attributes;
	}

	/**
	 * The key must be a non-blank primitive. A missing value becomes JsonNull through
	 * parseJsonAnyValue.
	 */
	private static @Nullable KV parseJsonKeyValue(JsonObject rawKeyValue) {
		if (rawKeyValue == null) {
			return null;
		}
		JsonElement rawKey = rawKeyValue.get("key");
		if (rawKey == null || rawKey.isJsonNull() || !rawKey.isJsonPrimitive()) {
			return null;
		}
		// getAsString on a numeric primitive gives its text, so a numeric key 5 is stored as "5".
		String key = rawKey.getAsString();
		if (key.isBlank()) {
			return null;
		}
		JsonElement value = parseJsonAnyValue(rawKeyValue.get("value"));
		return new KV(key, value);
	}

	/**
	 * Unwraps one OTLP AnyValue wrapper. Non-object input is already plain and is copied as it is.
	 * The checks run in a fixed order and the first key found wins, so
	 * {"stringValue":"x","intValue":"1"} yields "x". An object with none of these keys is copied
	 * whole.
	 */
	private static JsonElement parseJsonAnyValue(JsonElement rawValue) {
		if (rawValue == null || rawValue.isJsonNull()) {
			return JsonNull.INSTANCE;
		}
		if (!rawValue.isJsonObject()) {
			return rawValue.deepCopy();
		}

		JsonObject value = rawValue.getAsJsonObject();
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

	/**
	 * Accepts a JSON boolean or the strings "true" and "false" in any case, so "TRUE" becomes
	 * true. Any other primitive, such as 1 or "yes", is returned unchanged.
	 */
	private static JsonElement parseJsonBooleanValue(JsonElement rawValue) {
		if (rawValue == null || rawValue.isJsonNull() || !rawValue.isJsonPrimitive()) {
			return deepCopyOrJsonNull(rawValue);
		}
		JsonPrimitive primitive = rawValue.getAsJsonPrimitive();
		if (primitive.isBoolean()) {
			return new JsonPrimitive(primitive.getAsBoolean());
		}
		if (primitive.isString()
				&& ("true".equalsIgnoreCase(primitive.getAsString())
						|| "false".equalsIgnoreCase(primitive.getAsString()))) {
			return new JsonPrimitive(Boolean.parseBoolean(primitive.getAsString()));
		}
		return rawValue.deepCopy();
	}

	/**
	 * OTLP JSON may give int64 as a string, so both "42" and 42 become the number 42. Text that
	 * Long.parseLong rejects, such as "4.2" or "42.0", is kept as it came.
	 */
	private static JsonElement parseJsonLongValue(JsonElement rawValue) {
		if (rawValue == null || rawValue.isJsonNull() || !rawValue.isJsonPrimitive()) {
			return deepCopyOrJsonNull(rawValue);
		}
		try {
			return new JsonPrimitive(Long.parseLong(rawValue.getAsString()));
		} catch (NumberFormatException e) {
			return rawValue.deepCopy();
		}
	}

	/**
	 * getAsDouble also parses numeric strings, so "1.5" becomes 1.5. A string that does not parse
	 * is copied unchanged.
	 */
	private static JsonElement parseJsonDoubleValue(JsonElement rawValue) {
		if (rawValue == null || rawValue.isJsonNull() || !rawValue.isJsonPrimitive()) {
			return deepCopyOrJsonNull(rawValue);
		}
		try {
			return new JsonPrimitive(rawValue.getAsDouble());
		} catch (Exception e) {
			return rawValue.deepCopy();
		}
	}

	/**
	 * Base64 text is decoded and rewritten as lowercase hex, the same form the protobuf path gives
	 * bytes. For example "AQI=" gives the bytes 1 and 2, which become "0102". Text that is not
	 * valid Base64 is kept as the original string.
	 */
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
			return new JsonPrimitive(bytesToHex(Base64.getDecoder().decode(encodedBytes)));
		} catch (IllegalArgumentException e) {
			return new JsonPrimitive(encodedBytes);
		}
	}

	/**
	 * Accepts {"values":[...]} or a bare array and unwraps each element recursively. An object
	 * without an array under "values" is copied unchanged.
	 */
	private static JsonElement parseJsonArrayValue(JsonElement rawArrayValue) {
		if (rawArrayValue == null || rawArrayValue.isJsonNull()) {
			return JsonNull.INSTANCE;
		}

		JsonArray rawValues = null;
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

	/**
	 * Stricter than the array case. The object form must have "values" as its only key, and every
	 * element must look like a key/value entry; otherwise the input is copied unchanged. This
	 * stops an ordinary map that merely has a "values" field from being read as a key/value list.
	 */
	private static JsonElement parseJsonKeyValueList(JsonElement rawKeyValueList) {
		if (rawKeyValueList == null || rawKeyValueList.isJsonNull()) {
			return JsonNull.INSTANCE;
		}

		JsonArray rawValues = null;
		if (rawKeyValueList.isJsonObject()) {
			JsonObject rawKeyValueListObject = rawKeyValueList.getAsJsonObject();
			JsonElement values = rawKeyValueListObject.get("values");
			if (rawKeyValueListObject.size() == 1 && values != null && values.isJsonArray() && isJsonKeyValueArray(values.getAsJsonArray())) {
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
			if (rawKeyValue == null || !rawKeyValue.isJsonObject()) {
				continue;
			}
			KV kv = parseJsonKeyValue(rawKeyValue.getAsJsonObject());
			if (kv != null) {
				parsedValues.add(kv.key, kv.value);
			}
		}
		return parsedValues;
	}

	/**
	 * An empty array passes, so an empty key/value list becomes {}.
	 */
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

	/**
	 * Normalizes both a Java null and JSON null to the shared JsonNull instance.
	 */
	private static JsonElement deepCopyOrJsonNull(@Nullable JsonElement value) {
		return value == null || value.isJsonNull() ? JsonNull.INSTANCE : value.deepCopy();
	}

	/**
	 * Scope attributes come first. The scope name and version are added only when no attribute
	 * already uses that key and the value is not blank.
	 */
	private static JsonObject parseJsonScopeAttributes(@Nullable JsonScopeSpanScope scope) {
		JsonObject scopeAttributes = parseJsonAttributes(scope == null ? null : scope.attributes);
		if (scope == null) {
			return scopeAttributes;
		}
		addStringIfAbsent(scopeAttributes, "name", scope.name);
		addStringIfAbsent(scopeAttributes, "version", scope.version);
		return scopeAttributes;
	}

	private static void addStringIfAbsent(JsonObject object, String fieldName, @Nullable String value) {
		if (!object.has(fieldName) && StringUtils.isNotBlank(value)) {
			object.addProperty(fieldName, value);
		}
	}

	/**
	 * Gson binding types for the JSON payload. The alternate names also accept snake_case keys and
	 * the instrumentationLibrary spellings.
	 */
	private static final class JsonTracePayload {
		@SerializedName(value = "resourceSpans", alternate = "resource_spans")
		List<JsonResourceSpans> resourceSpans;
	}

	private static final class JsonResourceSpans {
		JsonResource resource;
		@SerializedName(value = "scopeSpans", alternate = {"scope_spans", "instrumentationLibrarySpans"})
		List<JsonScopeSpans> scopeSpans;
	}

	private static final class JsonResource {
		/**
		 * Kept as a raw element because parseJsonAttributes accepts either an array or an object.
		 */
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
	}
	
	/**
	 * Each nested decoder follows the same pattern. It reads the length varint and pushes a limit,
	 * so isAtEnd stops at the end of this message, then pops the limit to restore the outer one.
	 * Resource attributes apply only to the ScopeSpans that come after the resource in the bytes;
	 * earlier ones get an empty object.
	 */
	private void parseResourceSpans(CodedInputStream parent) throws Exception {
		final int length = parent.readRawVarint32();
		final int oldLimit = parent.pushLimit(length);

		JsonObject resourceAttrs = new JsonObject();

		while (!parent.isAtEnd()) {
			final int tag = parent.readTag();
			if (tag == 0)
				break;

			final int field = WireFormat.getTagFieldNumber(tag);
			final int wireType = WireFormat.getTagWireType(tag);

			if (field == 1 && wireType == WireFormat.WIRETYPE_LENGTH_DELIMITED) {
				// resource
				resourceAttrs = parseResource(parent);
			} else if (field == 2 && wireType == WireFormat.WIRETYPE_LENGTH_DELIMITED) {
				// ScopeSpans
				parseScopeSpans(parent, resourceAttrs);
			} else {
				parent.skipField(tag);
			}
		}

		// Without this pop the outer loop would stay bounded by this message's end and stop early.
		parent.popLimit(oldLimit);
	}

	/**
	 * Reads only the repeated attributes of a Resource into a flat object; every other field is
	 * skipped.
	 */
	private JsonObject parseResource(CodedInputStream parent) throws Exception {
		final int length = parent.readRawVarint32();
		final int oldLimit = parent.pushLimit(length);

		JsonObject attrs = new JsonObject();

		while (!parent.isAtEnd()) {
			final int tag = parent.readTag();
			if (tag == 0)
				break;

			final int field = WireFormat.getTagFieldNumber(tag);
			final int wireType = WireFormat.getTagWireType(tag);

			if (field == 1 && wireType == WireFormat.WIRETYPE_LENGTH_DELIMITED) {
				// repeated KeyValue attributes = 1;
				KV kv = parseKeyValue(parent);
				// A duplicate key replaces the earlier value, and a KeyValue that has no key is
				// stored under "".
				attrs.add(kv.key, kv.value);
			} else {
				parent.skipField(tag);
			}
		}

		parent.popLimit(oldLimit);
		return attrs;
	}

	/**
	 * message ScopeSpans { InstrumentationScope scope = 1; repeated Span spans = 2; }
	 */
	private void parseScopeSpans(CodedInputStream parent, JsonObject resourceAttrs) throws Exception {
		// Only field 2 (spans) is read. The scope in field 1 is skipped, so protobuf spans carry
		// no scope attributes.
		final int length = parent.readRawVarint32();
		final int oldLimit = parent.pushLimit(length);

		while (!parent.isAtEnd()) {
			final int tag = parent.readTag();
			if (tag == 0)
				break;

			final int field = WireFormat.getTagFieldNumber(tag);
			final int wireType = WireFormat.getTagWireType(tag);

			if (field == 2 && wireType == WireFormat.WIRETYPE_LENGTH_DELIMITED) {
				// Parse required base data structure info for tree gen:
				ParsedSpan span = parseSpan(parent);

				// parseSpan has already consumed the span's bytes, so skipping the span here keeps
				// the stream aligned.
				if (span.traceIdHex.isEmpty() || span.spanIdHex.isEmpty()) {
					// drop invalid
					continue;
				}

				TraceAccumulator trace;
				// Taking the service monitor makes the lookup and the update atomic with respect
				// to getAndRemoveCompletedTraces. A span therefore cannot be added to an
				// accumulator that was just drained and removed.
				synchronized(this){
					trace = pendingByTraceId.computeIfAbsent(span.traceIdHex, k -> new TraceAccumulator());
					synchronized (trace) {
						trace.lastUpdateMs = System.currentTimeMillis();
						SpanNode node = trace.spansById.computeIfAbsent(span.spanIdHex, k -> new SpanNode());
						node.apply(span);
						// Copied per span because all spans of this ResourceSpans share one
						// resourceAttrs object.
						trace.resourceBySpanId.put(span.spanIdHex, deepCopy(resourceAttrs));
					}
				}
				
			} else {
				parent.skipField(tag);
			}
		}

		parent.popLimit(oldLimit);

	}

	/**
	 * Dispatches on the field number alone. The only wire-type handling is skipField for unknown
	 * fields.
	 */
	@SuppressWarnings("deprecation")
	private ParsedSpan parseSpan(CodedInputStream parent) throws Exception {
		final int length = parent.readRawVarint32();
		final int oldLimit = parent.pushLimit(length);

		ParsedSpan span = new ParsedSpan();
		JsonObject attributes = new JsonObject();

		while (!parent.isAtEnd()) {
			final int tag = parent.readTag();
			if (tag == 0)
				break;

			final int field = WireFormat.getTagFieldNumber(tag);
			final int wireType = WireFormat.getTagWireType(tag);

			switch (field) {
			case 1: // trace_id bytes
				// Each byte becomes two lowercase hex characters, so a 16-byte trace id yields 32
				// characters. Empty bytes give "", and parseScopeSpans then drops the span.
				span.traceIdHex = bytesToHex(parent.readByteArray());
				break;
			case 2: // span_id bytes
				span.spanIdHex = bytesToHex(parent.readByteArray());
				break;
			case 4: // parent_span_id bytes
				span.parentSpanIdHex = bytesToHex(parent.readByteArray());
				break;
			case 5: // name string
				// readStringRequireUtf8 throws on invalid UTF-8, and that aborts the whole request
				// parse.
				span.name = parent.readStringRequireUtf8();
				break;
			case 7: // start_time_unix_nano fixed64
				span.startTimeNs = parent.readFixed64();
				break;
			case 8: // end_time_unix_nano fixed64
				span.endTimeNs = parent.readFixed64();
				break;
			case 9: { // attributes repeated KeyValue
				KV kv = parseKeyValue(parent);
				attributes.add(kv.key, kv.value);
				break;
			}
			case 11: { // repeated Span.Event events = 11;
				// Events become child nodes of the span when it is converted to JSON.
				span.events.add(parseEvent(parent));
				break;
			}
			default:
				parent.skipField(tag);
				break;
			}
		}

		parent.popLimit(oldLimit);
		
		// The same finalization used by the JSON path, so both inputs produce the same span shape.
		return finalizeParsedSpan(span, attributes);
	}

	/**
	 * Moves the attributes "inputs", "outputs" and "usageMetadata" into their own fields, but only
	 * when each is a JSON object; other values stay as plain attributes. It changes the attributes
	 * object it is given, and then applies the gen_ai mapping.
	 */
	private static ParsedSpan finalizeParsedSpan(ParsedSpan span, JsonObject attributes) {
		span.attributes = attributes == null ? new JsonObject() : attributes;
		JsonElement inputs = span.attributes.get("inputs");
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
		// GenAI attributes: map vendor keys and remove cluttered attributes.
		extractGenAIFields(span, span.attributes);
		return span;
	}

	/**
	 * Builds usageMetadata from gen_ai token attributes, starting from a copy of any existing
	 * usageMetadata. Input and prompt counts map to promptTokens, output and completion counts to
	 * completionTokens, and the prompt_ and completion_ keys are copied last, so they win. For
	 * example input_tokens 10 and output_tokens 4 give promptTokens 10, completionTokens 4 and
	 * totalTokens 14. An existing totalTokens is left as it is.
	 */
	private static void extractGenAIFields(ParsedSpan span, JsonObject attributes) {
		JsonObject usageMetadata = span.usageMetadata != null && span.usageMetadata.isJsonObject()
				? span.usageMetadata.getAsJsonObject().deepCopy()
				: new JsonObject();
		copyInteger(attributes, usageMetadata, "gen_ai.usage.input_tokens", "promptTokens");
		copyInteger(attributes, usageMetadata, "gen_ai.usage.output_tokens", "completionTokens");
		// Alternative key names for the same token counts.
		copyInteger(attributes, usageMetadata, "gen_ai.usage.prompt_tokens", "promptTokens");
		copyInteger(attributes, usageMetadata, "gen_ai.usage.completion_tokens", "completionTokens");
		if (!usageMetadata.has("totalTokens")
				&& usageMetadata.has("promptTokens")
				&& usageMetadata.has("completionTokens")) {
			usageMetadata.addProperty("totalTokens",
					usageMetadata.get("promptTokens").getAsInt() + usageMetadata.get("completionTokens").getAsInt());
		}
		// An empty result leaves the span's original usageMetadata, possibly null, in place.
		if (usageMetadata.size() > 0) {
			span.usageMetadata = usageMetadata;
		}

		// System instructions are appended first with role "system". Then come gen_ai.prompt,
		// unwrapped from a "messages" field when present, and gen_ai.input.messages, both with
		// role "user". All go after any messages already in inputs.
		JsonObject inputs = span.inputs != null && span.inputs.isJsonObject()
				? span.inputs.getAsJsonObject().deepCopy()
				: new JsonObject();
		// This adds a "messages" array to the copy even when nothing gets appended. In that case
		// the copy is discarded and span.inputs stays as it was.
		JsonArray inputMessages = getOrCreateMessages(inputs);
		appendAll(inputMessages, extractMessages(attributes.get("gen_ai.system_instructions"), "system", null));
		appendAll(inputMessages, extractMessages(attributes.get("gen_ai.prompt"), "user", "messages"));
		appendAll(inputMessages, extractMessages(attributes.get("gen_ai.input.messages"), "user", null));
		if (!inputMessages.isEmpty()) {
			span.inputs = inputs;
		}

		// Outputs use role "assistant". gen_ai.completion is unwrapped from a "generations" field
		// when one is present.
		JsonObject outputs = span.outputs != null && span.outputs.isJsonObject()
				? span.outputs.getAsJsonObject().deepCopy()
				: new JsonObject();
		JsonArray outputMessages = getOrCreateMessages(outputs);
		appendAll(outputMessages, extractMessages(attributes.get("gen_ai.output.messages"), "assistant", null));
		appendAll(outputMessages, extractMessages(attributes.get("gen_ai.completion"), "assistant", "generations"));
		if (!outputMessages.isEmpty()) {
			span.outputs = outputs;
		}

		// Remove extracted and cluttered attributes.
		attributes.remove("gen_ai.usage.input_tokens");
		attributes.remove("gen_ai.usage.output_tokens");
		attributes.remove("gen_ai.usage.prompt_tokens");
		attributes.remove("gen_ai.usage.completion_tokens");
		attributes.remove("gen_ai.input.messages");
		attributes.remove("gen_ai.output.messages");
		attributes.remove("gen_ai.system_instructions");
		attributes.remove("gen_ai.prompt");
		attributes.remove("gen_ai.completion");
	}

	/**
	 * Gson's getAsInt also parses numeric strings, so "12" becomes 12. Values it cannot convert
	 * are ignored silently and leave the target unchanged.
	 */
	private static void copyInteger(JsonObject source, JsonObject target, String sourceKey, String targetKey) {
		if (source == null || !source.has(sourceKey) || source.get(sourceKey).isJsonNull()) {
			return;
		}
		try {
			target.addProperty(targetKey, source.get(sourceKey).getAsInt());
		} catch (Exception ignored) {
		}
	}

	/**
	 * The value may be a JSON-encoded string. When nestedField is set and the decoded object has
	 * that field, only that field's content becomes messages; otherwise the whole decoded value
	 * does.
	 */
	private static JsonArray extractMessages(JsonElement rawValue, String defaultRole, String nestedField) {
		JsonArray messages = new JsonArray();
		JsonElement parsedValue = parseNestedPayload(rawValue);
		if (parsedValue == null || parsedValue.isJsonNull()) {
			return messages;
		}
		if (nestedField != null && parsedValue.isJsonObject()) {
			JsonObject object = parsedValue.getAsJsonObject();
			if (object.has(nestedField)) {
				appendAsMessages(messages, object.get(nestedField), defaultRole);
				return messages;
			}
		}
		appendAsMessages(messages, parsedValue, defaultRole);
		return messages;
	}

	/**
	 * Arrays are flattened recursively, including nested arrays, and each element that is not an
	 * array becomes one message.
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
		target.add(toMessage(source, defaultRole));
	}

	/**
	 * A value that is not an object is wrapped, so "hi" with role "user" becomes
	 * {"role":"user","text":"hi"}. An object is copied, and it gets the default role only when it
	 * has no "role" of its own.
	 */
	private static JsonObject toMessage(JsonElement source, String defaultRole) {
		if (source == null || !source.isJsonObject()) {
			JsonObject message = new JsonObject();
			if (defaultRole != null) {
				message.addProperty("role", defaultRole);
			}
			message.add("text", source == null ? JsonNull.INSTANCE : source.deepCopy());
			return message;
		}
		JsonObject message = source.getAsJsonObject().deepCopy();
		if (defaultRole != null && !message.has("role")) {
			message.addProperty("role", defaultRole);
		}
		return message;
	}

	/**
	 * Returns the live array held inside the object, so appends show up there. A "messages" value
	 * that is not an array is replaced with a new empty array.
	 */
	private static JsonArray getOrCreateMessages(JsonObject object) {
		JsonArray messages = object.has("messages") && object.get("messages").isJsonArray()
				? object.getAsJsonArray("messages")
				: new JsonArray();
		if (!object.has("messages") || !object.get("messages").isJsonArray()) {
			object.add("messages", messages);
		}
		return messages;
	}

	private static void appendAll(JsonArray target, JsonArray source) {
		for (JsonElement element : source) {
			target.add(element);
		}
	}

	/**
	 * Strings may carry JSON that was encoded one or more times. Up to five layers of quoted JSON
	 * strings are peeled off before a final parse. For example "\"[1,2]\"" first decodes to the
	 * text [1,2] and then parses to an array. Text that fails the final parse becomes a string
	 * primitive, and empty text or "null" in any case gives null.
	 */
	private static JsonElement parseNestedPayload(JsonElement value) {
		if (value == null || value.isJsonNull()) {
			return null;
		}
		if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
			return value.deepCopy();
		}
		String current = value.getAsString().trim();
		// Unwrap JSON-encoded strings up to 5 levels deep
		for (int i = 0; i < 5 && current.startsWith("\"") && current.endsWith("\""); ++i) {
			try {
				current = JsonParser.parseString(current).getAsString().trim();
			} catch (Exception e) {
				// When decoding fails, the outer quotes are stripped by hand and unwrapping stops.
				current = current.substring(1, current.length() - 1).trim();
				break;
			}
		}
		if (current.isEmpty() || "null".equalsIgnoreCase(current)) {
			return null;
		}
		try {
			return JsonParser.parseString(current);
		} catch (Exception e) {
			return new JsonPrimitive(current);
		}
	}
	
	/**
	 * Decodes a Span.Event's timestamp, name and attributes. Dispatch is by field number only, and
	 * every event logs its length and limit at info level.
	 */
	private EventNode parseEvent(CodedInputStream parent) throws Exception {
		logger.info("Parse event");
		final int length = parent.readRawVarint32();
		logger.info("Event length: " + length);
		final int oldLimit = parent.pushLimit(length);
		logger.info("oldLimit: " + oldLimit);
		EventNode event = new EventNode();
		while (!parent.isAtEnd()) {
			final int tag = parent.readTag();
			if (tag == 0)
				break;
			final int field = WireFormat.getTagFieldNumber(tag);
			switch (field) {
			case 1: // time_unix_nano fixed64
				event.timestampNs = parent.readFixed64();
				break;
			case 2: // name string
				event.name = parent.readStringRequireUtf8();
				break;
			case 3: { // attributes repeated KeyValue
				KV kv = parseKeyValue(parent);
				event.attributes.add(kv.key, kv.value);
				break;
			}
			default:
				parent.skipField(tag);
				break;
			}
		}
		parent.popLimit(oldLimit);
		return event;
	}
	
	/**
	 * A missing key leaves "" and a missing value leaves JsonNull. If a field repeats, the last
	 * occurrence wins.
	 */
	private KV parseKeyValue(CodedInputStream parent) throws Exception {
		final int length = parent.readRawVarint32();
		final int oldLimit = parent.pushLimit(length);

		String key = "";
		JsonElement value = JsonNull.INSTANCE;

		while (!parent.isAtEnd()) {
			final int tag = parent.readTag();
			if (tag == 0)
				break;

			final int field = WireFormat.getTagFieldNumber(tag);
			if (field == 1) {
				// key
				key = parent.readStringRequireUtf8();
			} else if (field == 2) {
				// AnyValue
				value = parseAnyValue(parent);
			} else {
				parent.skipField(tag);
			}
		}

		parent.popLimit(oldLimit);
		return new KV(key, value);
	}

	/**
	 * message AnyValue { oneof value { string string_value = 1; bool bool_value = 2; int64 int_value = 3; double
	 * double_value = 4; ArrayValue array_value = 5; KeyValueList kvlist_value = 6; bytes bytes_value = 7; } }
	 *
	 * We flatten to a "primitive JsonElement" when possible; for array/kvlist we keep structured JSON, bytes become a hex string.
	 */
	private JsonElement parseAnyValue(CodedInputStream parent) throws Exception {
		final int length = parent.readRawVarint32();
		final int oldLimit = parent.pushLimit(length);

		// If several oneof fields appear, the last one read wins. An empty AnyValue yields
		// JsonNull.
		JsonElement out = JsonNull.INSTANCE;

		while (!parent.isAtEnd()) {
			final int tag = parent.readTag();
			if (tag == 0)
				break;

			final int field = WireFormat.getTagFieldNumber(tag);
			switch (field) {
			case 1: // string_value
				out = new JsonPrimitive(parent.readStringRequireUtf8());
				break;
			case 2: // bool_value
				out = new JsonPrimitive(parent.readBool());
				break;
			case 3: // int_value
				out = new JsonPrimitive(parent.readInt64());
				break;
			case 4: // double_value
				out = new JsonPrimitive(parent.readDouble());
				break;
			case 5: // array_value
				// Recurses through parseArrayValue and parseKeyValueList, so nested arrays and
				// maps keep their structure.
				out = parseArrayValue(parent);
				break;
			case 6: // kvlist_value
				out = parseKeyValueList(parent);
				break;
			case 7: // bytes_value
				out = new JsonPrimitive(bytesToHex(parent.readByteArray()));
				break;
			default:
				parent.skipField(tag);
				break;
			}
		}

		parent.popLimit(oldLimit);
		return out;
	}

	/**
	 * message ArrayValue { repeated AnyValue values = 1; }
	 */
	private JsonArray parseArrayValue(CodedInputStream parent) throws Exception {
		final int length = parent.readRawVarint32();
		final int oldLimit = parent.pushLimit(length);

		JsonArray arr = new JsonArray();

		while (!parent.isAtEnd()) {
			final int tag = parent.readTag();
			if (tag == 0)
				break;

			final int field = WireFormat.getTagFieldNumber(tag);
			if (field == 1) {
				// Elements are appended in wire order.
				arr.add(parseAnyValue(parent));
			} else {
				parent.skipField(tag);
			}
		}

		parent.popLimit(oldLimit);
		return arr;
	}

	/**
	 * message KeyValueList { repeated KeyValue values = 1; }
	 */
	private JsonObject parseKeyValueList(CodedInputStream parent) throws Exception {
		final int length = parent.readRawVarint32();
		final int oldLimit = parent.pushLimit(length);

		JsonObject obj = new JsonObject();

		while (!parent.isAtEnd()) {
			final int tag = parent.readTag();
			if (tag == 0)
				break;

			final int field = WireFormat.getTagFieldNumber(tag);
			if (field == 1) {
				// A duplicate key replaces the earlier value in the resulting object.
				KV kv = parseKeyValue(parent);
				obj.add(kv.key, kv.value);
			} else {
				parent.skipField(tag);
			}
		}

		parent.popLimit(oldLimit);
		return obj;
	}

	// ---------- helpers ----------

	private static final class KV {
		final String key;
		final JsonElement value;

		private KV(String key, JsonElement value) {
			this.key = key;
			// A null value is normalized to JsonNull, so JsonObject.add stores an explicit null
			// under the key.
			this.value = value == null ? JsonNull.INSTANCE : value;
		}
	}

	/**
	 * An event is rendered as a zero-length node. Its beginNs equals its timestamp, so
	 * sortChildrenRecursively places it among child spans by time, and stripInternalTimingFields
	 * removes those helper fields afterwards.
	 */
	private static final class EventNode {
		long timestampNs;          // Span.Event.time_unix_nano
		String name = "";          // Span.Event.name
		JsonObject attributes = new JsonObject();

		JsonObject toJson() {
			JsonObject out = new JsonObject();
			out.addProperty("type", "event");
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
	 * One decoded span message. An empty string or 0 means the field was absent.
	 */
	private static final class ParsedSpan {
		String traceIdHex = "";
		String spanIdHex = "";
		String parentSpanIdHex = "";

		String name = "";
		long startTimeNs = 0;
		long endTimeNs = 0;

		JsonObject attributes = new JsonObject();
		JsonElement inputs;
		JsonElement outputs;
		JsonElement usageMetadata;

		List<EventNode> events = new ArrayList<>();
	}

	/**
	 * The merged state of one span id. It is converted to JSON only when the tree is built.
	 */
	private static final class SpanNode {
		String traceIdHex = "";
		String spanIdHex = "";
		String parentSpanIdHex = "";

		String name = "";
		long startTimeNs = 0;
		long endTimeNs = 0;

		JsonObject attributes = new JsonObject();
		JsonElement inputs;
		JsonElement outputs;
		JsonElement usageMetadata;

		List<EventNode> events = new ArrayList<>();

		/**
		 * The ids, attributes, inputs, outputs, usage and events of the latest message replace the
		 * stored ones wholesale. The name and the times are replaced only when the new value is
		 * non-empty or positive. For example start 100 with end 0, followed by start 0 with end
		 * 200, keeps start 100 and end 200.
		 */
		void apply(ParsedSpan p) {
			this.traceIdHex = p.traceIdHex;
			this.spanIdHex = p.spanIdHex;
			this.parentSpanIdHex = p.parentSpanIdHex;

			if (p.name != null && !p.name.isEmpty())
				this.name = p.name;
			if (p.startTimeNs > 0)
				this.startTimeNs = p.startTimeNs;
			if (p.endTimeNs > 0)
				this.endTimeNs = p.endTimeNs;

			this.attributes = p.attributes == null ? new JsonObject() : p.attributes;
			this.inputs = p.inputs;
			this.outputs = p.outputs;
			this.usageMetadata = p.usageMetadata;
			// The events list is taken over by reference, not copied.
			this.events = p.events == null ? Collections.emptyList() : p.events;
		}

		JsonObject toJson() {
			JsonObject out = new JsonObject();
			out.addProperty("type", "span");
			out.addProperty("begin", toIso(startTimeNs));
			out.addProperty("end", toIso(endTimeNs));
			// Milliseconds by integer division, clamped at 0. Start 1_000_000_000 and end
			// 1_250_900_000 give 250. A span with end 0 gives a negative difference, which is
			// clamped to 0.
			out.addProperty("duration", Math.max(0, (endTimeNs - startTimeNs) / 1_000_000L));
			out.addProperty("name", name == null ? "" : name);

			JsonArray children = new JsonArray();
			for (EventNode ev : events) {
				children.add(ev.toJson());
			}
			out.add("children", children);

			// Attributes are deep-copied here, so adding the ids does not change the stored node.
			out.add("attributes", attributesWithOtelIds());
			if (inputs != null && !inputs.isJsonNull()) {
				out.add("inputs", inputs);
			}
			if (outputs != null && !outputs.isJsonNull()) {
				out.add("outputs", outputs);
			}
			if (usageMetadata != null && !usageMetadata.isJsonNull()) {
				out.add("usageMetadata", usageMetadata);
			}

			// hidden helpers for tree building (remove later)
			out.addProperty("beginNs", startTimeNs);
			out.addProperty("endNs", endTimeNs);
			return out;
		}

		/**
		 * Adds the OTel ids under camelCase keys unless an attribute of that name already exists
		 * or the id is blank.
		 */
		private JsonObject attributesWithOtelIds() {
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

	/**
	 * Builds the tree, then derives resource, service and timing fields. With exactly one distinct
	 * resource it fills resource; with more it fills resources and leaves resource null. The main
	 * resource is the first in resourceBySpanId's HashMap iteration order, which need not be the
	 * first one received.
	 */
	public static ReconstructedTrace toReconstructedTrace(TraceAccumulator traceAccumulator) {
		ReconstructedTrace trace = new ReconstructedTrace();

		// ---- identity ----
		trace.traceId = traceAccumulator.traceId;

		// ---- DSS trace tree ----
		trace.dssTrace = buildDSSTrace(traceAccumulator);

		// ---- resources (DISTINCT ONLY) ----
		JsonArray resources = collectDistinctResources(traceAccumulator.resourceBySpanId.values());
		JsonObject mainResource = null;

		if (resources.size() == 1) {
			mainResource = resources.get(0).getAsJsonObject();
			trace.resource = mainResource;
		} else if (resources.size() > 1) {
			trace.resources = resources; // already distinct
			mainResource = resources.get(0).getAsJsonObject();
		}

		// Counts span ids in the accumulator, not nodes in the tree, so a synthetic root is not
		// counted.
		trace.spanCount = traceAccumulator.spansById.size();

		// ---- service info ----
		if (mainResource != null) {
			if (mainResource.has("service.name") && mainResource.get("service.name").isJsonPrimitive()) {
				trace.serviceName = mainResource.get("service.name").getAsString();
			}
			if (mainResource.has("service.instance.id") && mainResource.get("service.instance.id").isJsonPrimitive()) {
				trace.serviceInstanceId = mainResource.get("service.instance.id").getAsString();
			}
		}

		// ---- timing ----
		if (trace.dssTrace.has("begin") && trace.dssTrace.get("begin").isJsonPrimitive()) {
			trace.startTime = trace.dssTrace.get("begin").getAsString();
		}
		if (trace.dssTrace.has("end") && trace.dssTrace.get("end").isJsonPrimitive()) {
			trace.endTime = trace.dssTrace.get("end").getAsString();
		}

		return trace;
	}

	/**
	 * Converts every span to a JSON node keyed by span id, then walks the spans in start order.
	 * Each one is attached to its parent's children or, when it has no parent id or the parent is
	 * not in this accumulator, kept as a root. One root is returned as is; several are wrapped
	 * under a synthetic root.
	 */
	public static JsonObject buildDSSTrace(TraceAccumulator traceAccumulator) {
		Map<String, JsonObject> jsonNodes = new HashMap<>();
		Map<String, Long> starts = new HashMap<>();

		for (SpanNode span : traceAccumulator.spansById.values()) {
			jsonNodes.put(span.spanIdHex, span.toJson());
			starts.put(span.spanIdHex, span.startTimeNs);
		}

		// link children
		List<SpanNode> sortedSpans = new ArrayList<>(traceAccumulator.spansById.values());
		// List.sort is stable, so spans with equal start times keep the HashMap's iteration order,
		// which is unspecified.
		sortedSpans.sort(Comparator.comparingLong(s -> s.startTimeNs));

		List<JsonObject> roots = new ArrayList<>();

		for (SpanNode span : sortedSpans) {
			JsonObject node = jsonNodes.get(span.spanIdHex);

			if (span.parentSpanIdHex == null || span.parentSpanIdHex.isEmpty()) {
				roots.add(node);
				continue;
			}

			JsonObject parent = jsonNodes.get(span.parentSpanIdHex);
			if (parent == null) {
				roots.add(node);
				continue;
			}

			// Nodes are shared by reference, so a child attached here still receives its own
			// children when they are linked later in the loop.
			parent.getAsJsonArray("children").add(node);
		}

		// recursively sort children by beginNs
		sortChildrenRecursively(roots, starts);
		JsonObject traceJson;

		// Several roots arise, for example, from JSON input whose spans reference parents that
		// were never sent.
		if (roots.size() == 1) {
			traceJson = roots.get(0);
		} else {
			// multiple roots -> wrap them under a synthetic root
			traceJson = buildSyntheticRoot(roots);
		}
		// beginNs and endNs are needed only for sorting and for the synthetic root's times, so
		// they are removed once the tree is final.
		stripInternalTimingFields(traceJson);
		return traceJson;
	}

	/**
	 * Spans the earliest root begin to the latest root end. Roots at 1_000_000–5_000_000 ns and
	 * 2_000_000–9_000_000 ns give a begin at 1 ms, an end at 9 ms and a duration of 8. maxEnd
	 * starts at 0, so roots that all lack an end time give an end at the epoch.
	 */
	private static JsonObject buildSyntheticRoot(List<JsonObject> roots) {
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
		synthetic.addProperty("duration", Math.max(0, (maxEnd - minStart) / 1_000_000L));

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

	private static void sortChildrenRecursively(List<JsonObject> roots, Map<String, Long> starts) {
		for (JsonObject node : roots) {
			sortChildrenRecursively(node, starts);
		}
	}

	/**
	 * Rebuilds each children array sorted by beginNs, treating a missing beginNs as 0, and
	 * recurses depth-first. Event nodes sort by their timestamp. Children that are not objects are
	 * dropped.
	 */
	private static void sortChildrenRecursively(JsonObject node, Map<String, Long> starts) {
		JsonArray children = node.getAsJsonArray("children");
		List<JsonObject> arr = new ArrayList<>();
		for (JsonElement elt : children) {
			if (elt.isJsonObject()) {
				arr.add(elt.getAsJsonObject());
			}
		}
		arr.sort(Comparator.comparingLong(o -> o.has("beginNs") ? o.get("beginNs").getAsLong() : 0));

		JsonArray sortedChildren = new JsonArray();
		for (JsonObject child : arr) {
			sortedChildren.add(child);
			sortChildrenRecursively(child, starts);
		}
		node.add("children", sortedChildren);
	}

	/**
	 * Recurses through children, and tolerates a node that has no children array.
	 */
	private static void stripInternalTimingFields(JsonObject node) {
		node.remove("beginNs");
		node.remove("endNs");
		JsonArray children = node.getAsJsonArray("children");
		if (children == null) {
			return;
		}
		for (JsonElement child : children) {
			if (child.isJsonObject()) {
				stripInternalTimingFields(child.getAsJsonObject());
			}
		}
	}

	/**
	 * %02x formats a byte as its unsigned value, so -1 becomes "ff". Null or empty input gives "".
	 */
	private static String bytesToHex(byte[] bytes) {
		if (bytes == null || bytes.length == 0)
			return "";
		final StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			sb.append(String.format(Locale.ROOT, "%02x", b));
		return sb.toString();
	}

	/**
	 * Splits nanoseconds into seconds and a non-negative remainder. 1_500_000_000 gives
	 * "1970-01-01T00:00:01.500Z", and -1 becomes second -1 with nanos 999_999_999. 0 gives
	 * "1970-01-01T00:00:00Z".
	 */
	private static String toIso(long epochNanos) {
		long sec = epochNanos / 1_000_000_000L;
		long nanos = epochNanos % 1_000_000_000L;
		if (nanos < 0) {
			nanos += 1_000_000_000L;
			sec -= 1;
		}
		return Instant.ofEpochSecond(sec, nanos).toString();
	}

	/**
	 * A trace counts as complete when it has at least one span, every span has a positive end
	 * time, every parent id refers to a span already present, and at least one span has no parent.
	 * A single parent that never arrives keeps the trace pending.
	 */
	public static boolean isComplete(TraceAccumulator traceAccumulator) {
		if (traceAccumulator.spansById.isEmpty()) {
			return false;
		}
		boolean hasRoot = false;
		for (SpanNode s : traceAccumulator.spansById.values()) {
			if (s.endTimeNs <= 0) {
				return false;
			}
			if (s.parentSpanIdHex == null || s.parentSpanIdHex.isEmpty()) {
				hasRoot = true;
			} else if (!traceAccumulator.spansById.containsKey(s.parentSpanIdHex)) {
				return false;
			}
		}
		return hasRoot;
	}
	
	/**
	 * Keeps only distinct resource JsonObjects (deep-equal),
	 * preserves first-seen order.
	 */
	private static JsonArray collectDistinctResources(Collection<JsonObject> resources) {
	    // An empty input gives an empty array without serializing anything.
	    if (resources.isEmpty()) {
         return new JsonArray();
	    }
	    // key = canonical JSON string
	    Map<String, JsonObject> unique = new LinkedHashMap<>();

	    // Null entries are skipped. Resources whose JSON.json output is identical collapse to the
	    // first one met in the collection's iteration order.
	    for (JsonObject resource : resources) {
	        if (resource == null) {
	            continue;
	        }
	        String key = JSON.json(resource);
	        unique.putIfAbsent(key, resource);
	    }
	    JsonArray arr = new JsonArray();
	    for (JsonObject value : unique.values()) {
	        arr.add(value);
	    }
	    return arr;
	}
	
	/**
	 * Null becomes a new empty object, so callers always store a non-null value.
	 */
	private static JsonObject deepCopy(JsonObject obj) {
		if (obj == null) {
			return new JsonObject();
		} else {
			return obj.deepCopy();
		}
	}
}
