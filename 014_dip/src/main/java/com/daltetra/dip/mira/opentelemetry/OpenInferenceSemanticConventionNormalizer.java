/*
 * Maps OpenInference span attributes onto gen_ai semantic-convention keys and rebuilds chat
 * messages from flattened, indexed attribute keys. normalizeAttributes changes the attribute
 * object in place: it sets gen_ai.operation.name from the span kind, then copies model, provider,
 * token and tool fields only where the target key is absent, so gen_ai values already present win.
 * normalizeIndexedMessages collects the llm.input_messages.N or llm.output_messages.N indexes in
 * ascending order and builds one object per index. normalizeMessages turns those objects into
 * role/content messages and falls back to input.value or output.value as a single message.
 */
package com.daltetra.dip.mira.opentelemetry;

import com.daltetra.dip.util.JsonUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public final class OpenInferenceSemanticConventionNormalizer {
    public static final String SPAN_KIND_ATTRIBUTE = "openinference.span.kind";
    public static final String AGENT_KIND = "AGENT";
    public static final String CHAIN_KIND = "CHAIN";
    public static final String LLM_KIND = "LLM";
    public static final String TOOL_KIND = "TOOL";

    private static final Pattern INPUT_MESSAGE_INDEX =
            Pattern.compile("llm\\.input_messages\\.(\\d+)\\.message\\..+");
    private static final Pattern OUTPUT_MESSAGE_INDEX =
            Pattern.compile("llm\\.output_messages\\.(\\d+)\\.message\\..+");

    private OpenInferenceSemanticConventionNormalizer() {
    }

    /**
     * Returns null for a null attributes object.
     */
    public static String getSpanKind(JsonObject attributes) {
        return attributes == null ? null : JsonUtils.getOrNullStr(attributes, SPAN_KIND_ATTRIBUTE);
    }

    /**
     * Matching ignores case, and CHAIN spans count as agent spans.
     */
    public static boolean isSupportedSpanKind(String spanKind) {
        return isAgentSpanKind(spanKind)
                || LLM_KIND.equalsIgnoreCase(spanKind)
                || TOOL_KIND.equalsIgnoreCase(spanKind);
    }

    public static boolean isAgentSpanKind(String spanKind) {
        return AGENT_KIND.equalsIgnoreCase(spanKind) || CHAIN_KIND.equalsIgnoreCase(spanKind);
    }

    /**
     * Without a span kind nothing is copied, not even model or token fields. An unrecognised kind
     * skips the switch but still gets the shared copies below. gen_ai.operation.name is always
     * overwritten for the three known kind groups, because addProperty replaces an existing
     * member.
     */
    public static void normalizeAttributes(JsonObject attributes) {
        String spanKind = getSpanKind(attributes);
        if (spanKind == null) {
            return;
        }
        switch (spanKind.toUpperCase(Locale.ROOT)) {
            case "AGENT", "CHAIN" -> {
                attributes.addProperty("gen_ai.operation.name", "invoke_agent");
                copyIfMissing(attributes, "session.id", "gen_ai.conversation.id");
                copyIfMissing(attributes, "agent.name", "gen_ai.agent.name");
            }
            case "TOOL" -> attributes.addProperty("gen_ai.operation.name", "execute_tool");
            case "LLM" -> attributes.addProperty("gen_ai.operation.name", "chat");
            default -> {
            }
        }

        // Both the response and the request model come from the single llm.model_name value.
        copyIfMissing(attributes, "llm.model_name", "gen_ai.response.model");
        copyIfMissing(attributes, "llm.model_name", "gen_ai.request.model");
        // copyFirstIfMissing takes the target first and then the sources, which is the reverse of
        // copyIfMissing's source-then-target order.
        copyFirstIfMissing(attributes, "gen_ai.provider.name", "llm.provider", "llm.system");
        copyIfMissing(attributes, "llm.token_count.prompt", "gen_ai.usage.input_tokens");
        copyIfMissing(attributes, "llm.token_count.completion", "gen_ai.usage.output_tokens");
        copyFirstIfMissing(
                attributes,
                "gen_ai.usage.experimental.reasoning_tokens",
                "llm.token_count.reasoning",
                "llm.token_count.completion_details.reasoning");
        copyIfMissing(attributes, "llm.token_count.prompt_details.cache_read", "gen_ai.usage.cache_read.input_tokens");
        copyIfMissing(attributes, "llm.token_count.prompt_details.cache_write", "gen_ai.usage.cache_write.input_tokens");

        // The tool fields are copied only for TOOL spans, matched case-insensitively like the
        // switch above.
        if (TOOL_KIND.equalsIgnoreCase(spanKind)) {
            copyIfMissing(attributes, "tool.name", "gen_ai.tool.name");
            copyIfMissing(attributes, "tool.id", "gen_ai.tool.call.id");
            copyIfMissing(attributes, "tool.description", "gen_ai.tool.description");
            copyIfMissing(attributes, "input.value", "gen_ai.tool.call.arguments");
            copyIfMissing(attributes, "output.value", "gen_ai.tool.call.result");
        }
    }

    /**
     * Indexed messages with neither content nor text are dropped, text is renamed to content, and
     * a missing role becomes defaultRole. The single input.value or output.value fallback is used
     * only when no indexed message survives, and a non-primitive value there is turned into its
     * JSON text.
     */
    public static JsonArray normalizeMessages(JsonObject attributes, boolean input, String defaultRole) {
        JsonArray messages = new JsonArray();
        if (attributes == null) {
            return messages;
        }
        for (IndexedMessage indexedMessage : normalizeIndexedMessages(attributes, input)) {
            // The copy is changed, so renaming text to content leaves the IndexedMessage's object
            // untouched.
            JsonObject message = indexedMessage.message().deepCopy();
            if (!message.has("role")) {
                message.addProperty("role", defaultRole);
            }
            if (indexedMessage.message().has("content")) {
                messages.add(message);
            } else if (indexedMessage.message().has("text")) {
                message.add("content", message.remove("text"));
                messages.add(message);
            }
        }
        if (!messages.isEmpty()) {
            return messages;
        }

        String direction = input ? "input" : "output";
        JsonElement value = JsonUtils.getOrNull(attributes, direction + ".value");
        if (value == null || value.isJsonNull()) {
            return messages;
        }
        JsonObject message = new JsonObject();
        message.addProperty("role", defaultRole);
        message.addProperty("content", value.isJsonPrimitive() ? value.getAsString() : value.toString());
        messages.add(message);
        return messages;
    }

    /**
     * For each index, role is kept only if it is not blank. content wins over text, and the
     * contents.N text parts are joined only when there is no content key at all. If content is
     * present as a JSON null, the joining is skipped and text is used instead.
     */
    public static List<IndexedMessage> normalizeIndexedMessages(JsonObject attributes, boolean input) {
        if (attributes == null) {
            return List.of();
        }
        List<IndexedMessage> messages = new ArrayList<>();
        String direction = input ? "input" : "output";
        for (Integer index : getMessageIndexes(attributes, input)) {
            String messagePrefix = "llm." + direction + "_messages." + index + ".message.";
            JsonObject message = new JsonObject();

            String role = JsonUtils.getOrNullStr(attributes, messagePrefix + "role");
            if (StringUtils.isNotBlank(role)) {
                message.addProperty("role", role);
            }

            JsonElement content = JsonUtils.getOrNull(attributes, messagePrefix + "content");
            JsonElement text = JsonUtils.getOrNull(attributes, messagePrefix + "text");
            if (content == null) {
                content = concatenateTextParts(attributes, messagePrefix);
            }
            if (content != null && !content.isJsonNull()) {
                message.add("content", content.deepCopy());
            } else if (text != null && !text.isJsonNull()) {
                message.add("text", text.deepCopy());
            }
            messages.add(new IndexedMessage(index, message));
        }
        // Returns an unmodifiable copy, so callers cannot add or remove entries.
        return List.copyOf(messages);
    }

    public record IndexedMessage(int index, JsonObject message) {
    }

    /**
     * The TreeSet sorts the indexes and removes duplicates, and gaps are kept. For example, keys
     * with indexes 2, 0 and 2 give [0, 2]. A digit run too large for an int parses to -1 and is
     * dropped.
     */
    private static List<Integer> getMessageIndexes(JsonObject attributes, boolean input) {
        if (attributes == null) {
            return List.of();
        }
        Pattern messagePattern = input ? INPUT_MESSAGE_INDEX : OUTPUT_MESSAGE_INDEX;
        Set<Integer> indexes = new java.util.TreeSet<>();
        for (String key : attributes.keySet()) {
            Matcher matcher = messagePattern.matcher(key);
            if (matcher.matches()) {
                int index = NumberUtils.toInt(matcher.group(1), -1);
                if (index >= 0) {
                    indexes.add(index);
                }
            }
        }
        return List.copyOf(indexes);
    }

    /**
     * Reads parts 0, 1, 2 and so on, and stops at the first missing index. For example, parts 0
     * "Hel", 1 "lo" and 3 "!" give "Hello", because part 2 is missing. Non-primitive parts are
     * appended as JSON text. When nothing is collected, or only empty strings, the result is null
     * rather than an empty string.
     */
    private static JsonElement concatenateTextParts(JsonObject attributes, String messagePrefix) {
        StringBuilder text = new StringBuilder();
        for (int partIndex = 0; ; partIndex++) {
            JsonElement part = JsonUtils.getOrNull(
                    attributes,
                    messagePrefix + "contents." + partIndex + ".message_content.text");
            if (part == null) {
                break;
            }
            if (part.isJsonPrimitive()) {
                text.append(part.getAsString());
            } else if (!part.isJsonNull()) {
                text.append(part);
            }
        }
        return text.length() == 0 ? null : new JsonPrimitive(text.toString());
    }

    /**
     * A target that exists, even as a JSON null, blocks the copy. Sources are tried in order, and
     * the first non-null value is deep-copied so later edits to one key do not affect the other.
     */
    private static void copyFirstIfMissing(JsonObject attributes, String target, String... sources) {
        if (attributes.has(target)) {
            return;
        }
        for (String source : sources) {
            JsonElement value = attributes.get(source);
            if (value != null && !value.isJsonNull()) {
                attributes.add(target, value.deepCopy());
                return;
            }
        }
    }

    /**
     * Same rule for a single source: an existing target is never replaced, and a missing or
     * JSON-null source leaves the target absent.
     */
    private static void copyIfMissing(JsonObject attributes, String source, String target) {
        if (attributes.has(target)) {
            return;
        }
        JsonElement value = attributes.get(source);
        if (value != null && !value.isJsonNull()) {
            attributes.add(target, value.deepCopy());
        }
    }
}
