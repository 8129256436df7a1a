/*
 * Projects a single Agentforce turn out of a whole OpenTelemetry session trace. buildTurnTrace
 * converts the OTLP JSON into a span tree. It walks that tree depth-first to find the span whose
 * interaction.id matches the resolved interaction and whose interaction.type is TURN. It then
 * fills that span's empty inputs and outputs from its agent.messages.* attributes and stamps
 * provider, conversation, interaction, user and agent metadata onto its attributes. Agent metadata
 * comes from the resource and scope attributes of the span context matched by the same rule, and
 * each step that finds nothing makes the method return null.
 */
package com.daltetra.dip.mira.infras.salesforce.agentforce;

import com.daltetra.dip.mira.infras.salesforce.agentforce.telemetry.AgentforceTelemetrySessionParticipant;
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

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jspecify.annotations.Nullable;

final class AgentforceOtelTraceProjector {
    /**
     * Returns null if there is no trace, if conversion yields an empty tree, or if no TURN span
     * matches. Only the matched span's subtree is returned, so other turns in the same session are
     * dropped. Message promotion and annotation change the converted tree in place before it is
     * turned into the returned string.
     */
    static @Nullable String buildTurnTrace(@Nullable JsonObject otelSessionTrace, String conversationId, AgentforceTurnProjector.ResolvedInteraction resolvedInteraction) {
        if (otelSessionTrace == null) {
            return null;
        }
        OpenTelemetryToDSSTraceConversionService.JsonOtlpTraceConversion otlpConversion =
                OpenTelemetryToDSSTraceConversionService.convertJsonOtlpTrace(otelSessionTrace);
        JsonObject dssTrace = otlpConversion.dssTrace();
        if (dssTrace == null || dssTrace.size() == 0) {
            return null;
        }
        JsonObject interactionTrace = selectInteractionTrace(dssTrace, resolvedInteraction);
        if (interactionTrace == null) {
            return null;
        }
        // Messages can only be promoted from an existing attributes object. A span without one is
        // still annotated, because annotateRoot creates the object.
        JsonObject attributes = getObject(interactionTrace, "attributes");
        if (attributes != null) {
            promoteTurnMessages(interactionTrace, attributes);
        }
        AgentforceTelemetrySessionParticipant userParticipant = resolvedInteraction.participants().userParticipant();
        // The user id is passed as null when there is no user participant; annotateRoot then skips
        // it.
        annotateRoot(
                interactionTrace,
                otlpConversion.spanContexts(),
                conversationId,
                resolvedInteraction.interaction().interactionId,
                userParticipant == null ? null : userParticipant.participantId
        );
        // The mutated subtree, including any promoted messages and added attributes, becomes the
        // returned string here.
        return JSON.jsonUnescapeHtmlWithNulls(interactionTrace);
    }

    /**
     * A blank interaction id matches nothing. Spans are checked in pre-order, so the outermost or
     * earliest matching TURN span wins. Spans with the right id but another type are skipped, and
     * the type comparison ignores case.
     */
    private static @Nullable JsonObject selectInteractionTrace(JsonObject dssTrace, AgentforceTurnProjector.ResolvedInteraction resolvedInteraction) {
        String interactionId = resolvedInteraction.interaction().interactionId;
        if (StringUtils.isBlank(interactionId)) {
            return null;
        }
        List<JsonObject> flattenedSpans = flattenSpans(dssTrace);
        for (JsonObject span : flattenedSpans) {
            JsonObject attributes = getObject(span, "attributes");
            if (attributes == null) {
                continue;
            }
            if (!interactionId.equals(getString(attributes, "interaction.id"))) {
                continue;
            }
            String interactionType = getString(attributes, "interaction.type");
            if ("TURN".equalsIgnoreCase(interactionType)) {
                return span;
            }
        }
        return null;
    }

    private static List<JsonObject> flattenSpans(JsonObject root) {
        List<JsonObject> spans = new ArrayList<>();
        appendSpans(spans, root);
        return spans;
    }

    /**
     * Walks the tree in pre-order, so a node is listed before its children. Only nodes whose type
     * is exactly "span" are collected, but the children of other nodes are still walked. A missing
     * or non-array children value ends that branch, and non-object children are skipped. Recursion
     * depth equals tree depth.
     */
    private static void appendSpans(List<JsonObject> spans, JsonObject node) {
        if ("span".equals(getString(node, "type"))) {
            spans.add(node);
        }
        JsonArray children = getChildrenSpans(node);
        if (children == null) {
            return;
        }
        for (com.google.gson.JsonElement child : children) {
            if (child == null || !child.isJsonObject()) {
                continue;
            }
            appendSpans(spans, child.getAsJsonObject());
        }
    }

    /**
     * Collects attributes named agent.messages.<role>.<index>.content into two index-ordered maps.
     * TreeMap sorts by numeric index, so index 10 follows 2. Roles "user" and "human" share one
     * map, so user.0 and human.0 collide and the later entry in iteration order wins. Roles other
     * than assistant, user or human are dropped.
     */
    private static void promoteTurnMessages(JsonObject span, JsonObject attributes) {
        TreeMap<Integer, JsonObject> inputMessages = new TreeMap<>();
        TreeMap<Integer, JsonObject> assistantMessages = new TreeMap<>();
        for (Map.Entry<String, JsonElement> entry : attributes.entrySet()) {
            AgentMessageAttribute messageAttribute = parseAgentMessageAttribute(entry);
            if (messageAttribute == null) {
                continue;
            }
            JsonObject message = new JsonObject();
            message.addProperty("role", messageAttribute.role);
            message.addProperty("text", messageAttribute.text);
            if (isAssistantRole(messageAttribute.role)) {
                assistantMessages.put(messageAttribute.index, message);
            } else if (isUserRole(messageAttribute.role)) {
                inputMessages.put(messageAttribute.index, message);
            }
        }

        // Existing non-empty inputs are never overwritten. An inputs value that is not an object
        // counts as absent and is replaced.
        if (!inputMessages.isEmpty() && hasNoOrEmptyObject(span, "inputs")) {
            JsonObject inputs = new JsonObject();
            JsonArray messages = new JsonArray();
            inputMessages.values().forEach(messages::add);
            inputs.add("messages", messages);
            span.add("inputs", inputs);
        }

        if (!assistantMessages.isEmpty() && hasNoOrEmptyObject(span, "outputs")) {
            JsonObject outputs = new JsonObject();
            // One assistant message becomes a plain outputs.text string. Two or more become
            // outputs.messages holding role and text in index order; for example, assistant.0 "Hi"
            // and assistant.1 "Bye" give an array of two.
            if (assistantMessages.size() == 1) {
                outputs.add("text", assistantMessages.firstEntry().getValue().get("text").deepCopy());
            } else {
                JsonArray messages = new JsonArray();
                assistantMessages.values().forEach(messages::add);
                outputs.add("messages", messages);
            }
            span.add("outputs", outputs);
        }
    }

    /**
     * Example: the key "agent.messages.User.3.content" gives role "user" and index 3. With a split
     * limit of 5, the last part keeps any further dots, so "agent.messages.user.3.content.x" ends
     * in "content.x" and is rejected. Non-primitive values are rejected, while numbers and
     * booleans become their string form.
     */
    private static @Nullable AgentMessageAttribute parseAgentMessageAttribute(Map.Entry<String, JsonElement> entry) {
        String[] keyParts = entry.getKey().split("\\.", 5);
        if (keyParts.length != 5 || !"agent".equals(keyParts[0]) || !"messages".equals(keyParts[1]) || !"content".equals(keyParts[4])) {
            return null;
        }
        if (entry.getValue() == null || !entry.getValue().isJsonPrimitive()) {
            return null;
        }
        String role = StringUtils.trimToNull(keyParts[2]);
        String index = keyParts[3];
        // isDigits rejects empty strings and signs. A digit string too long for int, such as
        // "99999999999", still fails in parseInt and is turned into null below.
        if (role == null || !NumberUtils.isDigits(index)) {
            return null;
        }
        try {
            return new AgentMessageAttribute(role.toLowerCase(Locale.ROOT), Integer.parseInt(index), entry.getValue().getAsString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean isAssistantRole(String role) {
        return "assistant".equals(role);
    }

    private static boolean isUserRole(String role) {
        return "user".equals(role) || "human".equals(role);
    }

    private static boolean hasNoOrEmptyObject(JsonObject object, String fieldName) {
        JsonObject nested = getObject(object, fieldName);
        return nested == null || nested.size() == 0;
    }

    /**
     * provider, runtimeSource, conversationId and interactionId always overwrite existing values.
     * userId and the agent metadata are added only when absent, so values already on the span win.
     */
    private static void annotateRoot(
            JsonObject interactionTrace,
            List<OpenTelemetryToDSSTraceConversionService.JsonOtlpSpanContext> spanContexts,
            String conversationId,
            String interactionId,
            @Nullable String userId
    ) {
        JsonObject rootSpanAttributes = getOrCreateAttributesObject(interactionTrace);
        rootSpanAttributes.addProperty("provider", "agentforce");
        rootSpanAttributes.addProperty("runtimeSource", "session_trace_otel_api");
        rootSpanAttributes.addProperty("conversationId", conversationId);
        rootSpanAttributes.addProperty("interactionId", interactionId);
        addStringIfAbsent(rootSpanAttributes, "userId", userId);
        preserveAgentforceResourceMetadata(rootSpanAttributes, spanContexts, interactionId);
    }

    /**
     * channelType comes from session.channel.type. Agent name and version prefer the
     * lowest-indexed AGENT actor's fields and fall back to the instrumentation scope's name and
     * version. Type and template come only from that actor.
     */
    private static void preserveAgentforceResourceMetadata(
            JsonObject rootSpanAttributes,
            List<OpenTelemetryToDSSTraceConversionService.JsonOtlpSpanContext> spanContexts,
            String interactionId
    ) {
        OpenTelemetryToDSSTraceConversionService.JsonOtlpSpanContext spanContext = findSpanContextForInteraction(spanContexts, interactionId);
        if (spanContext == null) {
            return;
        }

        JsonObject resourceAttributes = spanContext.resourceAttributes();
        JsonObject scopeAttributes = spanContext.scopeAttributes();

        addStringIfAbsent(rootSpanAttributes, "channelType", getString(resourceAttributes, "session.channel.type"));

        String agentActorPrefix = findAgentActorPrefix(resourceAttributes);
        addStringIfAbsent(rootSpanAttributes, "agentName",
                firstNonBlank(
                        getAgentActorString(resourceAttributes, agentActorPrefix, "name"),
                        getString(scopeAttributes, "name")
                ));
        addStringIfAbsent(rootSpanAttributes, "agentVersion",
                firstNonBlank(
                        getAgentActorString(resourceAttributes, agentActorPrefix, "version"),
                        getString(scopeAttributes, "version")
                ));

        if (agentActorPrefix != null) {
            addStringIfAbsent(rootSpanAttributes, "agentType", getString(resourceAttributes, agentActorPrefix + ".type"));
            addStringIfAbsent(rootSpanAttributes, "agentTemplate", getString(resourceAttributes, agentActorPrefix + ".template"));
        }
    }

    /**
     * Uses the same id and TURN rule as selectInteractionTrace, but on each context's raw span
     * attributes, and returns the first match in list order.
     */
    private static OpenTelemetryToDSSTraceConversionService.@Nullable JsonOtlpSpanContext findSpanContextForInteraction(
            List<OpenTelemetryToDSSTraceConversionService.JsonOtlpSpanContext> spanContexts,
            String interactionId
    ) {
        for (OpenTelemetryToDSSTraceConversionService.JsonOtlpSpanContext spanContext : spanContexts) {
            JsonObject spanAttributes = spanContext.spanAttributes();
            if (!interactionId.equals(getString(spanAttributes, "interaction.id"))) {
                continue;
            }
            String interactionType = getString(spanAttributes, "interaction.type");
            if ("TURN".equalsIgnoreCase(interactionType)) {
                return spanContext;
            }
        }
        return null;
    }

    /**
     * Example: session.actors.2.role=AGENT and session.actors.0.role=agent give
     * "session.actors.0". Keys with a non-digit index, or a role other than AGENT ignoring case,
     * are skipped. The prefix reuses the key's own digits, so "01" stays "session.actors.01".
     * Returns null when no actor qualifies.
     */
    private static @Nullable String findAgentActorPrefix(JsonObject resourceAttributes) {
        int firstAgentActorIndex = Integer.MAX_VALUE;
        String firstAgentActorPrefix = null;
        for (Map.Entry<String, JsonElement> entry : resourceAttributes.entrySet()) {
            String[] keyParts = entry.getKey().split("\\.", 4);
            if (keyParts.length != 4 || !"session".equals(keyParts[0]) || !"actors".equals(keyParts[1]) || !"role".equals(keyParts[3])) {
                continue;
            }
            if (!NumberUtils.isDigits(keyParts[2])) {
                continue;
            }
            if ("AGENT".equalsIgnoreCase(getString(resourceAttributes, entry.getKey()))) {
                // An index too large for int is ignored, so that actor simply does not qualify.
                try {
                    int actorIndex = Integer.parseInt(keyParts[2]);
                    if (actorIndex < firstAgentActorIndex) {
                        firstAgentActorIndex = actorIndex;
                        firstAgentActorPrefix = "session.actors." + keyParts[2];
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return firstAgentActorPrefix;
    }

    /**
     * Blank values are not written, and an existing field of any type is left untouched.
     */
    private static void addStringIfAbsent(JsonObject object, String fieldName, @Nullable String value) {
        if (!object.has(fieldName) && StringUtils.isNotBlank(value)) {
            object.addProperty(fieldName, value);
        }
    }

    private static @Nullable String getAgentActorString(JsonObject resourceAttributes, @Nullable String agentActorPrefix, String fieldName) {
        return agentActorPrefix == null ? null : getString(resourceAttributes, agentActorPrefix + "." + fieldName);
    }

    /**
     * A non-blank first value is returned as is. Otherwise the second value is trimmed, and null
     * is returned when both are blank.
     */
    private static @Nullable String firstNonBlank(@Nullable String first, @Nullable String second) {
        return StringUtils.isNotBlank(first) ? first : StringUtils.trimToNull(second);
    }

    private static @Nullable JsonObject getObject(JsonObject object, String fieldName) {
        JsonElement value = object.get(fieldName);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    private static @Nullable JsonArray getChildrenSpans(JsonObject object) {
        JsonElement value = object.get("children");
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : null;
    }

    /**
     * Returns the string form of any primitive. JsonNull is not a primitive, so it yields null.
     */
    private static @Nullable String getString(JsonObject object, String fieldName) {
        JsonElement value = object.get(fieldName);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    /**
     * A non-object attributes value is replaced by a new empty object.
     */
    private static JsonObject getOrCreateAttributesObject(JsonObject object) {
        JsonObject existing = getObject(object, "attributes");
        if (existing != null) {
            return existing;
        }
        JsonObject created = new JsonObject();
        object.add("attributes", created);
        return created;
    }

    /**
     * role is already lower-cased and index is non-negative when a value is built.
     */
    private record AgentMessageAttribute(String role, int index, String text) {
    }
}
