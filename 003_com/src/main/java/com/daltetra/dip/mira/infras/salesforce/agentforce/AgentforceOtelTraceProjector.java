/*
 * Turns an OpenTelemetry session trace into a single-turn trace in DSS form and returns it as a
 * JSON string. The OTLP JSON is converted by OpenTelemetryToDSSTraceConversionService, and the
 * span tree is flattened depth-first to find the TURN span whose interaction.id matches the
 * resolved interaction. That span becomes the returned root. Agent message attributes on it are
 * promoted into inputs and outputs when those are empty. Its attributes are then annotated with
 * provider, source and ids, plus agent metadata taken from the OTLP resource and scope attributes
 * of the matching span context.
 */
package com.daltetra.dip.mira.infras.salesforce.agentforce;

import com.daltetra.dip.mira.opentelemetry.OpenTelemetryToDSSTraceConversionService;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

final class AgentforceOtelTraceProjector {
    /**
     * Returns null when no session trace is given, the conversion yields an empty trace, or no
     * TURN span matches. Otherwise it mutates the selected span in place and then serializes it
     * while keeping null values.
     */
    @Nullable
    static String buildTurnTrace(@Nullable JsonObject otelSessionTrace,
                                 String conversationId,
                                 AgentforceTurnProjector.ResolvedInteraction resolvedInteraction) {
        if (otelSessionTrace == null) {
            return null;
        }

        var otlpConversion = OpenTelemetryToDSSTraceConversionService.convertJsonOtlpTrace(otelSessionTrace);
        var dssTrace = otlpConversion.dssTrace();
        if (dssTrace == null || dssTrace.size() == 0) {
            return null;
        }

        var interactionTrace = selectInteractionTrace(dssTrace, resolvedInteraction);
        if (interactionTrace == null) {
            return null;
        }

        // Promotion reads only attributes that came with the span. When there are none,
        // annotateRoot still creates an attributes object for the annotations.
        var attributes = getObject(interactionTrace, "attributes");
        if (attributes != null) {
            promoteTurnMessages(interactionTrace, attributes);
        }
        annotateRoot(interactionTrace, otlpConversion.spanContexts(), conversationId, resolvedInteraction.interaction().interactionId);
        return JSON.jsonUnescapeHtmlWithNulls(interactionTrace);
    }

    /**
     * Returns the first span in depth-first pre-order whose attributes carry the interaction id
     * and a TURN type (case-insensitive). A blank id matches nothing. If a parent span and its
     * child both match, the parent wins.
     */
    @Nullable
    private static JsonObject selectInteractionTrace(JsonObject dssTrace,
                                                     AgentforceTurnProjector.ResolvedInteraction resolvedInteraction) {
        var interactionId = resolvedInteraction.interaction().interactionId;
        if (StringUtils.isBlank(interactionId)) {
            return null;
        }

        for (JsonObject span : flattenSpans(dssTrace)) {
            var attributes = getObject(span, "attributes");
            if (attributes == null) {
                continue;
            }
            if (!interactionId.equals(getString(attributes, "interaction.id"))) {
                continue;
            }
            var interactionType = getString(attributes, "interaction.type");
            if (!"TURN".equalsIgnoreCase(interactionType)) {
                continue;
            }
            return span;
        }
        return null;
    }

    private static List<JsonObject> flattenSpans(JsonObject root) {
        List<JsonObject> spans = new ArrayList<>();
        appendSpans(spans, root);
        return spans;
    }

    /**
     * Pre-order walk: a node is added before its children. Only nodes of type span are collected,
     * but non-span nodes are still descended into. Children that are not JSON objects are skipped,
     * and recursion depth equals tree depth.
     */
    private static void appendSpans(List<JsonObject> spans, JsonObject node) {
        if ("span".equals(getString(node, "type"))) {
            spans.add(node);
        }
        var children = getChildrenSpans(node);
        if (children == null) {
            return;
        }
        for (JsonElement child : children) {
            if (child != null && child.isJsonObject()) {
                appendSpans(spans, child.getAsJsonObject());
            }
        }
    }

    /**
     * Collects attributes of the form agent.messages.<role>.<index>.content into TreeMaps keyed by
     * index. Messages therefore come out in ascending numeric index order, not attribute order.
     * Roles other than assistant, user or human are dropped. Inputs or outputs that are already
     * non-empty are left untouched.
     */
    private static void promoteTurnMessages(JsonObject span, JsonObject attributes) {
        var inputMessages = new TreeMap<Integer, JsonObject>();
        var assistantMessages = new TreeMap<Integer, JsonObject>();

        for (var entry : attributes.entrySet()) {
            var messageAttribute = parseAgentMessageAttribute(entry);
            if (messageAttribute == null) {
                continue;
            }

            var message = new JsonObject();
            message.addProperty("role", messageAttribute.role);
            message.addProperty("text", messageAttribute.text);

            if (isAssistantRole(messageAttribute.role)) {
                // A repeated index keeps the last message seen in attribute order. User and human
                // share one map, so the same index under both roles collides.
                assistantMessages.put(messageAttribute.index, message);
            } else if (isUserRole(messageAttribute.role)) {
                inputMessages.put(messageAttribute.index, message);
            }
        }

        if (!inputMessages.isEmpty() && hasNoOrEmptyObject(span, "inputs")) {
            var inputs = new JsonObject();
            var messages = new JsonArray();
            // Inputs always form a messages array, even when there is a single message.
            inputMessages.values().forEach(messages::add);
            inputs.add("messages", messages);
            span.add("inputs", inputs);
        }

        if (!assistantMessages.isEmpty() && hasNoOrEmptyObject(span, "outputs")) {
            var outputs = new JsonObject();
            // A single assistant message becomes plain outputs.text, while two or more stay a
            // messages array. For example, indexes 2 and 0 give the array ordered 0 then 2.
            if (assistantMessages.size() == 1) {
                outputs.add("text", assistantMessages.firstEntry().getValue().get("text").deepCopy());
            } else {
                var messages = new JsonArray();
                assistantMessages.values().forEach(messages::add);
                outputs.add("messages", messages);
            }
            span.add("outputs", outputs);
        }
    }

    @Nullable
    private static AgentMessageAttribute parseAgentMessageAttribute(Map.Entry<String, JsonElement> entry) {
        // With a split limit of 5, any extra dots stay in the fifth part. So
        // agent.messages.user.0.content.x yields content.x and is rejected. Example:
        // agent.messages.Assistant.3.content with a primitive value gives role assistant and index
        // 3.
        var keyParts = entry.getKey().split("\\.", 5);
        if (keyParts.length != 5
                || !"agent".equals(keyParts[0])
                || !"messages".equals(keyParts[1])
                || !"content".equals(keyParts[4])
                || entry.getValue() == null
                || !entry.getValue().isJsonPrimitive()) {
            return null;
        }

        var role = StringUtils.trimToNull(keyParts[2]);
        var index = keyParts[3];
        // isDigits rejects signs and empty strings. A digit string too large for an int fails
        // parseInt and is caught below.
        if (role == null || !NumberUtils.isDigits(index)) {
            return null;
        }

        try {
            // The role is lower-cased with Locale.ROOT so that the default locale's casing rules
            // cannot change the role comparison.
            return new AgentMessageAttribute(role.toLowerCase(Locale.ROOT),
                    Integer.parseInt(index),
                    entry.getValue().getAsString());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static boolean isAssistantRole(String role) {
        return "assistant".equals(role);
    }

    private static boolean isUserRole(String role) {
        return "user".equals(role) || "human".equals(role);
    }

    /**
     * True when the field is missing, is not an object, or is an empty object. A non-object value
     * such as a string is treated as absent and gets replaced.
     */
    private static boolean hasNoOrEmptyObject(JsonObject object, String fieldName) {
        var nested = getObject(object, fieldName);
        return nested == null || nested.size() == 0;
    }

    /**
     * The four fixed keys are written with addProperty and so overwrite existing values, unlike
     * the metadata added afterwards. A null conversationId is stored as JSON null, which the
     * null-preserving serialization keeps.
     */
    private static void annotateRoot(JsonObject interactionTrace,
                                     List<OpenTelemetryToDSSTraceConversionService.JsonOtlpSpanContext> spanContexts,
                                     String conversationId,
                                     String interactionId) {
        var rootSpanAttributes = getOrCreateAttributesObject(interactionTrace);
        rootSpanAttributes.addProperty("provider", "agentforce");
        rootSpanAttributes.addProperty("runtimeSource", "session_trace_otel_api");
        rootSpanAttributes.addProperty("conversationId", conversationId);
        rootSpanAttributes.addProperty("interactionId", interactionId);
        preserveAgentforceResourceMetadata(rootSpanAttributes, spanContexts, interactionId);
    }

    // Copies channel type and agent name, version, type and template from the resource (or scope) attributes
    // of the matching turn span onto the root span attributes, without overwriting existing values.
    private static void preserveAgentforceResourceMetadata(JsonObject rootSpanAttributes,
                                                           List<OpenTelemetryToDSSTraceConversionService.JsonOtlpSpanContext> spanContexts,
                                                           String interactionId) {
        // Nothing is added when no span context matches the interaction.
        var spanContext = findSpanContextForInteraction(spanContexts, interactionId);
        if (spanContext == null) {
            return;
        }

        var resourceAttributes = spanContext.resourceAttributes();
        var scopeAttributes = spanContext.scopeAttributes();
        addStringIfAbsent(rootSpanAttributes, "channelType", getString(resourceAttributes, "session.channel.type"));

        // Name and version prefer the lowest-indexed AGENT actor in the resource attributes,
        // otherwise the scope's name or version. Type and template come only from that actor.
        var agentActorPrefix = findAgentActorPrefix(resourceAttributes);
        addStringIfAbsent(rootSpanAttributes,
                "agentName",
                firstNonBlank(getAgentActorString(resourceAttributes, agentActorPrefix, "name"), getString(scopeAttributes, "name")));
        addStringIfAbsent(rootSpanAttributes,
                "agentVersion",
                firstNonBlank(getAgentActorString(resourceAttributes, agentActorPrefix, "version"), getString(scopeAttributes, "version")));

        if (agentActorPrefix != null) {
            addStringIfAbsent(rootSpanAttributes, "agentType", getString(resourceAttributes, agentActorPrefix + ".type"));
            addStringIfAbsent(rootSpanAttributes, "agentTemplate", getString(resourceAttributes, agentActorPrefix + ".template"));
        }
    }

    /**
     * Uses the same match rule as selectInteractionTrace, but over the OTLP span contexts, and
     * returns the first match in list order. interactionId is non-blank here, because
     * selectInteractionTrace already rejected blank ids.
     */
    @Nullable
    private static OpenTelemetryToDSSTraceConversionService.JsonOtlpSpanContext findSpanContextForInteraction(
            List<OpenTelemetryToDSSTraceConversionService.JsonOtlpSpanContext> spanContexts,
            String interactionId) {
        for (var spanContext : spanContexts) {
            var spanAttributes = spanContext.spanAttributes();
            if (interactionId.equals(getString(spanAttributes, "interaction.id"))
                    && "TURN".equalsIgnoreCase(getString(spanAttributes, "interaction.type"))) {
                return spanContext;
            }
        }
        return null;
    }

    /**
     * Looks for keys session.actors.<n>.role whose value is AGENT in any case and keeps the
     * smallest n, whatever the key order. Example: actors 3 and 1 both AGENT give
     * session.actors.1. The prefix keeps n exactly as written, leading zeros included.
     */
    @Nullable
    private static String findAgentActorPrefix(JsonObject resourceAttributes) {
        int firstAgentActorIndex = Integer.MAX_VALUE;
        String firstAgentActorPrefix = null;
        for (var entry : resourceAttributes.entrySet()) {
            var keyParts = entry.getKey().split("\\.", 4);
            if (keyParts.length != 4
                    || !"session".equals(keyParts[0])
                    || !"actors".equals(keyParts[1])
                    || !"role".equals(keyParts[3])
                    || !NumberUtils.isDigits(keyParts[2])
                    || !"AGENT".equalsIgnoreCase(getString(resourceAttributes, entry.getKey()))) {
                continue;
            }
            try {
                int actorIndex = Integer.parseInt(keyParts[2]);
                if (actorIndex < firstAgentActorIndex) {
                    firstAgentActorIndex = actorIndex;
                    firstAgentActorPrefix = "session.actors." + keyParts[2];
                }
            } catch (NumberFormatException ignored) {
                // Ignore indexes too large to fit in an int
            }
        }
        return firstAgentActorPrefix;
    }

    /**
     * Skips blank values and any key already present, even one whose value is JSON null or blank.
     */
    private static void addStringIfAbsent(JsonObject object, String fieldName, @Nullable String value) {
        if (!object.has(fieldName) && StringUtils.isNotBlank(value)) {
            object.addProperty(fieldName, value);
        }
    }

    @Nullable
    private static String getAgentActorString(JsonObject resourceAttributes,
                                              @Nullable String agentActorPrefix,
                                              String fieldName) {
        return agentActorPrefix == null ? null : getString(resourceAttributes, agentActorPrefix + "." + fieldName);
    }

    /**
     * The first value is returned untrimmed and the second trimmed. The result is null when both
     * are blank.
     */
    @Nullable
    private static String firstNonBlank(@Nullable String first, @Nullable String second) {
        return StringUtils.isNotBlank(first) ? first : StringUtils.trimToNull(second);
    }

    @Nullable
    private static JsonObject getObject(JsonObject object, String fieldName) {
        var value = object.get(fieldName);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    @Nullable
    private static JsonArray getChildrenSpans(JsonObject object) {
        var value = object.get("children");
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : null;
    }

    /**
     * Returns null for absent, JSON null, object or array values. Numbers and booleans come back
     * in their string form.
     */
    @Nullable
    private static String getString(JsonObject object, String fieldName) {
        var value = object.get(fieldName);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    /**
     * A non-object attributes value is replaced by a new empty object.
     */
    private static JsonObject getOrCreateAttributesObject(JsonObject object) {
        var existing = getObject(object, "attributes");
        if (existing != null) {
            return existing;
        }
        var created = new JsonObject();
        object.add("attributes", created);
        return created;
    }

    /**
     * index is the numeric position used as the TreeMap key, and role is already lower-cased.
     */
    private record AgentMessageAttribute(String role, int index, String text) {
    }
}
