/*
 * Turns the events of a streamed chat completion into this program's response chunks, footer
 * values and web-search records. Each event is a JSON object with a type member. An instance holds
 * state for one stream. adapt maps text, tool-call, thinking and signature events to chunks, and
 * it marks blocks run by server-side tools so their deltas are dropped. collectWebSearchSources
 * reads the same events to count web searches, rebuild each search query from its streamed input
 * and gather result sources. The static extractors and enrichFooter use no instance state; they
 * read token usage, cache counts, server tool usage and the stop reason from message_start and
 * message_delta events.
 */
package com.daltetra.dip.llm.online.anthropic.api;

import com.daltetra.dip.llm.online.LLMClient.Artifact;
import com.daltetra.dip.llm.online.LLMClient.FinishReason;
import com.daltetra.dip.llm.online.LLMClient.FunctionToolCall;
import com.daltetra.dip.llm.online.LLMClient.FunctionToolCallInfo;
import com.daltetra.dip.llm.online.LLMClient.LlmSideToolCall;
import com.daltetra.dip.llm.online.LLMClient.MemoryFragment;
import com.daltetra.dip.llm.online.LLMClient.SourceItem;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseChunk;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseFooter;
import com.daltetra.dip.llm.online.LLMClient.UsageMetadata.LlmSideToolUsage;
import com.daltetra.dip.llm.online.WebSearchToolUtils;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatQuery.ThinkingMessagePart;
import com.daltetra.dip.llm.online.marshall.FinishReasonResponseAdapter;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class AnthropicChatChunkResponseAdapter {
    /**
     * Shared by every reasoning artifact this instance emits, so all thinking pieces of one stream
     * carry the same artifact id and can be grouped by it.
     */
    private final String uniqueId = UUID.randomUUID().toString();
    /**
     * Indexes of content blocks produced by server-side tools. adaptContentBlockDelta drops deltas
     * for these until a content_block_stop with the same index removes the entry.
     */
    private final Set<Integer> skippedContentBlockIndexes = new HashSet<>();
    /**
     * Search query per server tool-use id. It is filled at block start when the input already
     * holds a query, or at block stop from the streamed input, and is read when the matching
     * result block arrives.
     */
    private final Map<String, String> webSearchQueriesByToolUseId = new HashMap<>();
    private final List<SourceItem> webSearchSourceItems = new ArrayList<>();
    /**
     * Per-tool request counts built from streamed block starts. The footer's counts come instead
     * from message_start usage.
     */
    private final Map<String, LlmSideToolUsage> llmSideToolUse = new HashMap<>();
    private final List<LlmSideToolCall> llmSideToolCalls = new ArrayList<>();
    /**
     * Lets a later result block or completed input find the call record created at block start;
     * the same objects sit in llmSideToolCalls, so updates show in both.
     */
    private final Map<String, LlmSideToolCall> llmSideToolCallsByToolUseId = new HashMap<>();
    /**
     * Entries live only between a web_search block's start and its stop; completeWebSearchInput
     * removes the entries for that index from both maps.
     */
    private final Map<Integer, String> webSearchToolUseIdsByContentBlockIndex = new HashMap<>();
    private final Map<Integer, StringBuilder> webSearchInputsByContentBlockIndex = new HashMap<>();

    /**
     * Each event yields one chunk, which is empty when nothing is forwarded. The event must have a
     * string type member, or the first line fails.
     */
    public StreamedCompletionResponseChunk adapt(JsonObject response) {
        String type = response.get("type").getAsString();
        switch (type) {
            case "ping":
            case "message_start":
            case "message_delta":
            case "message_stop":
            case "content_block_stop":
                // Among these types only content_block_stop carries an index, so this is where a
                // skipped block index is released; the other types leave the set unchanged.
                clearSkippedContentBlock(response);
                logger.info(String.format("Skipping response chunk with type: %s", type));
                return StreamedCompletionResponseChunk.empty();
            case "content_block_start":
                return adaptContentBlockStart(response);
            case "content_block_delta":
                return adaptContentBlockDelta(response);
            default:
                logger.info(String.format("Unknown response chunk: %s", JSON.prettyLog(response)));
                return StreamedCompletionResponseChunk.empty();
        }
    }

    /**
     * Writes into the footer only for message_start and message_delta. Values are assigned, not
     * merged: through the fall-through, message_start sets completionTokens and finishReason to
     * null. The footer is therefore complete only if message_delta is passed in after
     * message_start.
     */
    public static void enrichFooter(JsonObject response, StreamedCompletionResponseFooter footer) {
        String type = response.get("type").getAsString();

        switch (type) {
            case "message_start":
                footer.promptTokens = extractPromptTokens(response);
                footer.cacheWriteInputTokens = extractCacheWriteInputTokens(response);
                footer.cacheReadInputTokens = extractCacheReadInputTokens(response);
                footer.llmSideToolUse = extractLlmSideToolUse(response);
                // falls through; the extractors below only yield values for message_delta
            case "message_delta":
                footer.completionTokens = extractCompletionTokens(response);
                footer.finishReason = extractFinishReason(response);
                break;
        }
    }

    /**
     * A text block's start forwards nothing; text reaches the caller only through the text_delta
     * events that follow.
     */
    private StreamedCompletionResponseChunk adaptContentBlockStart(JsonObject response) {
        String type = response.get("type").getAsString();
        int index = response.get("index").getAsInt();
        JsonObject contentBlock = response.get("content_block").getAsJsonObject();
        String blockType = contentBlock.get("type").getAsString();

        switch (blockType) {
            case "text":
                logger.info(String.format("Skipping response chunk with type: (%s, %s)", type, blockType));
                return StreamedCompletionResponseChunk.empty();
            case "tool_use": {
                String toolUseId = contentBlock.get("id").getAsString();
                String toolName = contentBlock.get("name").getAsString();

                // The start event gives the call's id and name but no arguments. The arguments
                // follow as input_json_delta chunks that carry only the same index, so a consumer
                // must join them by index.
                FunctionToolCall ftc = new FunctionToolCall();
                ftc.index = index;
                ftc.id = toolUseId;
                ftc.function = new FunctionToolCallInfo();
                ftc.function.name = toolName;

                StreamedCompletionResponseChunk chunk = new StreamedCompletionResponseChunk();
                chunk.toolCalls = List.of(ftc);
                return chunk;
            }
            case "thinking": {
                // The block's initial thinking text is wrapped as one TEXT part of a REASONING
                // artifact, built the same way as for thinking_delta below.
                String thinking = contentBlock.get("thinking").getAsString();

                SourceItem sourceItem = new SourceItem();
                sourceItem.text = thinking;
                sourceItem.type = "TEXT";
                sourceItem.index = index;

                Artifact artifact = new Artifact();
                artifact.id = uniqueId;
                artifact.type = "REASONING";
                artifact.parts = List.of(sourceItem);

                StreamedCompletionResponseChunk chunk = new StreamedCompletionResponseChunk();
                chunk.artifacts = List.of(artifact);
                return chunk;
            }
            case "server_tool_use":
            case "web_search_tool_result":
            case "code_execution_tool_result": {
                // Remembered so the deltas of these server-run blocks are not forwarded as
                // tool-call arguments or text; collectWebSearchSources gathers their web-search
                // data separately.
                skippedContentBlockIndexes.add(index);
                logger.info(String.format("Skipping response chunk with type: (%s, %s)", type, blockType));
                return StreamedCompletionResponseChunk.empty();
            }
            default:
                logger.info(String.format("Unknown response chunk: %s", JSON.prettyLog(response)));
                return StreamedCompletionResponseChunk.empty();
        }
    }

    private StreamedCompletionResponseChunk adaptContentBlockDelta(JsonObject response) {
        int index = response.get("index").getAsInt();
        // Checked before the delta is read. For example, an input_json_delta of a server_tool_use
        // block at index 2 returns an empty chunk, not a FunctionToolCall with index 2.
        if (skippedContentBlockIndexes.contains(index)) {
            logger.info(String.format("Skipping response chunk with type: (%s, skipped content block index %s)",
                    response.get("type").getAsString(),
                    index));
            return StreamedCompletionResponseChunk.empty();
        }

        JsonObject delta = response.get("delta").getAsJsonObject();
        String deltaType = delta.get("type").getAsString();

        switch (deltaType) {
            case "text_delta": {
                String text = delta.get("text").getAsString();
                StreamedCompletionResponseChunk chunk = new StreamedCompletionResponseChunk();
                chunk.text = text;
                return chunk;
            }
            case "input_json_delta": {
                String partialJson = delta.get("partial_json").getAsString();
                // Carries only the index and an argument fragment; the id and name came with the
                // block's start event.
                FunctionToolCall ftc = new FunctionToolCall();
                ftc.index = index;
                ftc.function = new FunctionToolCallInfo();
                ftc.function.arguments = partialJson;

                StreamedCompletionResponseChunk chunk = new StreamedCompletionResponseChunk();
                chunk.toolCalls = List.of(ftc);
                return chunk;
            }
            case "thinking_delta": {
                String thinking = delta.get("thinking").getAsString();

                SourceItem sourceItem = new SourceItem();
                sourceItem.text = thinking;
                sourceItem.type = "TEXT";
                sourceItem.index = index;

                Artifact artifact = new Artifact();
                artifact.id = uniqueId;
                artifact.type = "REASONING";
                artifact.parts = List.of(sourceItem);

                StreamedCompletionResponseChunk chunk = new StreamedCompletionResponseChunk();
                chunk.artifacts = List.of(artifact);
                return chunk;
            }
            case "signature_delta": {
                // The signature goes out as a memory fragment rather than a visible chunk.
                // thinking stays at its empty-string default, so the fragment holds the signature
                // alone.
                ThinkingMessagePart thinkingMessagePart = new ThinkingMessagePart();
                thinkingMessagePart.signature = delta.get("signature").getAsString();

                MemoryFragment memoryFragment = new MemoryFragment();
                memoryFragment.llmReasoning = JSON.toJsonObject(thinkingMessagePart);

                StreamedCompletionResponseChunk chunk = new StreamedCompletionResponseChunk();
                chunk.memoryFragment = memoryFragment;
                return chunk;

            }
            default:
                logger.info(String.format("Unknown response chunk: %s", JSON.prettyLog(response)));
                return StreamedCompletionResponseChunk.empty();
        }
    }

    /**
     * Total prompt tokens are the plain input count plus the cache creation and cache read counts,
     * added with DKUtils.safeAdd; e.g. 100 input, 20 written and 300 read give 420. Returns null
     * for any other event type or when usage cannot be read.
     */
    public static @Nullable Integer extractPromptTokens(JsonObject response) {
        JsonObject usage = getUsage(response, "message_start");
        if (usage == null) {
            return null;
        }

        Integer inputTokens = getOptionalInt(usage, "input_tokens");
        Integer cacheWriteInputTokens = getOptionalInt(usage, "cache_creation_input_tokens");
        Integer cacheReadInputTokens = getOptionalInt(usage, "cache_read_input_tokens");
        return DKUtils.safeAdd(inputTokens, cacheWriteInputTokens, cacheReadInputTokens);
    }

    public static @Nullable Integer extractCacheWriteInputTokens(JsonObject response) {
        JsonObject usage = getUsage(response, "message_start");
        return usage == null ? null : getOptionalInt(usage, "cache_creation_input_tokens");
    }

    public static @Nullable Integer extractCacheReadInputTokens(JsonObject response) {
        JsonObject usage = getUsage(response, "message_start");
        return usage == null ? null : getOptionalInt(usage, "cache_read_input_tokens");
    }

    /**
     * Output tokens come from the top-level usage of message_delta, not from message_start.
     */
    public static @Nullable Integer extractCompletionTokens(JsonObject response) {
        JsonObject usage = getUsage(response, "message_delta");
        return usage == null ? null : getOptionalInt(usage, "output_tokens");
    }

    /**
     * message_start nests usage under message, while message_delta has it at the top level. A
     * missing or non-object member throws inside the try and yields null instead of failing the
     * stream.
     */
    private static @Nullable JsonObject getUsage(JsonObject response, String expectedType) {
        String type = response.get("type").getAsString();
        if (!expectedType.equals(type)) {
            return null;
        }

        try {
            if ("message_start".equals(expectedType)) {
                return response.get("message").getAsJsonObject().get("usage").getAsJsonObject();
            }
            return response.get("usage").getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only web_search_requests is mapped, under the key web_search. For example,
     * {web_search_requests=3} gives {web_search -> 3 requests}, while a map holding only other
     * keys gives null rather than an empty map.
     */
    public static @Nullable Map<String, LlmSideToolUsage> adaptLlmSideToolUse(@Nullable Map<String, Integer> serverToolUse) {
        if (serverToolUse == null || serverToolUse.isEmpty()) {
            return null;
        }

        Map<String, LlmSideToolUsage> llmSideToolUse = new HashMap<>();
        Integer webSearchRequests = serverToolUse.get("web_search_requests");
        if (webSearchRequests != null) {
            llmSideToolUse.put("web_search", new LlmSideToolUsage(webSearchRequests));
        }
        return llmSideToolUse.isEmpty() ? null : llmSideToolUse;
    }

    /**
     * Any server_tool_use value that cannot be read as an int makes getAsInt throw, and the whole
     * result becomes null.
     */
    public static @Nullable Map<String, LlmSideToolUsage> extractLlmSideToolUse(JsonObject response) {
        String type = response.get("type").getAsString();
        if (!"message_start".equals(type)) {
            return null;
        }

        try {
            JsonObject usage = response.get("message").getAsJsonObject().get("usage").getAsJsonObject();
            if (!usage.has("server_tool_use") || !usage.get("server_tool_use").isJsonObject()) {
                return null;
            }

            Map<String, Integer> serverToolUse = usage.getAsJsonObject("server_tool_use").entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getAsInt()));
            return adaptLlmSideToolUse(serverToolUse);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A present member is read with getAsInt, so it must be numeric; an absent one gives null.
     */
    private static @Nullable Integer getOptionalInt(JsonObject response, String fieldName) {
        return response.has(fieldName) ? response.get(fieldName).getAsInt() : null;
    }

    /**
     * A message_delta without a string stop_reason yields null; otherwise
     * FinishReasonResponseAdapter maps the raw reason.
     */
    public static @Nullable FinishReason extractFinishReason(JsonObject response) {
        String type = response.get("type").getAsString();
        if (!"message_delta".equals(type)) {
            return null;
        }

        JsonObject delta = response.get("delta").getAsJsonObject();
        String stopReason = JsonUtils.getStringMemberOrNull(delta, "stop_reason");
        if (stopReason == null) {
            return null;
        }

        return FinishReasonResponseAdapter.adapt(stopReason);
    }

    /**
     * Must see the stream's events in order, alongside adapt. A block start registers a web_search
     * call, deltas accumulate its input, the block stop parses the query, and a later
     * web_search_tool_result attaches sources. A result whose tool_use_id was never registered
     * still adds sources, but without a query.
     */
    public void collectWebSearchSources(JsonObject response) {
        String type = response.get("type").getAsString();
        if ("content_block_delta".equals(type)) {
            collectWebSearchInputDelta(response);
            return;
        }
        if ("content_block_stop".equals(type)) {
            completeWebSearchInput(response);
            return;
        }
        if (!"content_block_start".equals(type)) {
            return;
        }

        JsonObject contentBlock = response.getAsJsonObject("content_block");
        String blockType = JsonUtils.getStringMemberOrNull(contentBlock, "type");
        if ("server_tool_use".equals(blockType)) {
            if (!"web_search".equals(JsonUtils.getStringMemberOrNull(contentBlock, "name"))) {
                return;
            }
            // Counts one request per web_search server_tool_use block start, whether or not a
            // result follows.
            LlmSideToolUsage usage = llmSideToolUse.computeIfAbsent("web_search", ignored -> new LlmSideToolUsage());
            usage.requests = DKUtils.safeAdd(usage.requests, 1);
            // When the input is already complete at block start, its query is used now; otherwise
            // the query is recovered from the deltas at block stop.
            JsonObject input = contentBlock.has("input") && contentBlock.get("input").isJsonObject()
                    ? contentBlock.getAsJsonObject("input")
                    : null;
            String toolUseId = JsonUtils.getStringMemberOrNull(contentBlock, "id");
            String query = input == null ? null : JsonUtils.getStringMemberOrNull(input, "query");
            LlmSideToolCall call = new LlmSideToolCall();
            call.toolName = "web_search";
            if (StringUtils.isNotBlank(query)) {
                call.input.add("queries", JSON.toJsonElement(List.of(query)));
            }
            llmSideToolCalls.add(call);
            // Without an id the call is still recorded, but it can never be matched to its input
            // deltas or its result, so it is never updated afterwards.
            if (toolUseId != null) {
                llmSideToolCallsByToolUseId.put(toolUseId, call);
                int contentBlockIndex = response.get("index").getAsInt();
                webSearchToolUseIdsByContentBlockIndex.put(contentBlockIndex, toolUseId);
                webSearchInputsByContentBlockIndex.put(contentBlockIndex, new StringBuilder());
            }
            if (toolUseId != null && query != null) {
                webSearchQueriesByToolUseId.put(toolUseId, query);
            }
            return;
        }

        if (!"web_search_tool_result".equals(blockType)) {
            return;
        }

        String toolUseId = JsonUtils.getStringMemberOrNull(contentBlock, "tool_use_id");
        // The query recorded for the matching server_tool_use; null if that block had no query or
        // carried no id.
        String query = toolUseId == null ? null : webSearchQueriesByToolUseId.get(toolUseId);
        JsonElement resultContent = contentBlock.get("content");
        JsonArray results = resultContent != null && resultContent.isJsonArray() ? resultContent.getAsJsonArray() : null;
        LlmSideToolCall call = toolUseId == null ? null : llmSideToolCallsByToolUseId.get(toolUseId);
        // Content that is not an array is treated as a failed search. A non-null value, such as an
        // error object, is copied into the call's output under error.
        if (results == null) {
            if (call != null) {
                call.status = "failed";
                if (resultContent != null && !resultContent.isJsonNull()) {
                    call.output.add("error", resultContent.deepCopy());
                }
            }
            return;
        }

        if (call != null) {
            call.status = "completed";
        }
        List<SourceItem> callSourceItems = new ArrayList<>();
        // Only object entries of type web_search_result with a non-blank url become sources; e.g.
        // 3 such entries, one with an empty url, give 2 sources.
        for (JsonElement resultElement : results) {
            if (!resultElement.isJsonObject()) {
                continue;
            }
            JsonObject result = resultElement.getAsJsonObject();
            if (!"web_search_result".equals(JsonUtils.getStringMemberOrNull(result, "type"))) {
                continue;
            }
            String url = JsonUtils.getStringMemberOrNull(result, "url");
            if (url == null || url.isBlank()) {
                continue;
            }
            SourceItem sourceItem = WebSearchToolUtils.buildWebSearchSourceItem(
                    JsonUtils.getStringMemberOrNull(result, "title"),
                    url,
                    query == null ? null : List.of(query)
            );
            webSearchSourceItems.add(sourceItem);
            callSourceItems.add(sourceItem);
        }
        if (call != null) {
            // Replaces the call's output with one built from this result's sources only;
            // webSearchSourceItems keeps the sources of every result.
            call.output = WebSearchToolUtils.buildLlmSideToolCallOutputFromSourceItems(callSourceItems);
        }
    }

    /**
     * Only blocks registered at a web_search start are buffered. The buffer exists exactly when
     * the id map has the index, since both are put and removed together.
     */
    private void collectWebSearchInputDelta(JsonObject response) {
        int contentBlockIndex = response.get("index").getAsInt();
        if (!webSearchToolUseIdsByContentBlockIndex.containsKey(contentBlockIndex)) {
            return;
        }
        JsonObject delta = response.getAsJsonObject("delta");
        if (!"input_json_delta".equals(JsonUtils.getStringMemberOrNull(delta, "type"))) {
            return;
        }
        String partialJson = JsonUtils.getStringMemberOrNull(delta, "partial_json");
        if (partialJson != null) {
            webSearchInputsByContentBlockIndex.get(contentBlockIndex).append(partialJson);
        }
    }

    /**
     * Parses the concatenated fragments: e.g. {"query": "cats and then dogs"} become {"query":
     * "cats and dogs"}, which sets the query for the id. Invalid JSON is logged and ignored. An
     * empty buffer or blank query leaves any query taken at block start in place.
     */
    private void completeWebSearchInput(JsonObject response) {
        int contentBlockIndex = response.get("index").getAsInt();
        String toolUseId = webSearchToolUseIdsByContentBlockIndex.remove(contentBlockIndex);
        StringBuilder inputJson = webSearchInputsByContentBlockIndex.remove(contentBlockIndex);
        if (toolUseId == null || inputJson == null || inputJson.isEmpty()) {
            return;
        }

        try {
            JsonElement input = JsonParser.parseString(inputJson.toString());
            if (!input.isJsonObject()) {
                return;
            }
            String query = JsonUtils.getStringMemberOrNull(input.getAsJsonObject(), "query");
            if (StringUtils.isBlank(query)) {
                return;
            }
            // A streamed query replaces one taken from the block start input, and add overwrites
            // an existing queries member of the call's input.
            webSearchQueriesByToolUseId.put(toolUseId, query);
            LlmSideToolCall call = llmSideToolCallsByToolUseId.get(toolUseId);
            if (call != null) {
                call.input.add("queries", JSON.toJsonElement(List.of(query)));
            }
        } catch (Exception e) {
            logger.warn("Failed to parse streamed web search input", e);
        }
    }

    /**
     * These getters return the live collections, so results read before the stream ends can still
     * grow.
     */
    public List<SourceItem> getWebSearchSourceItems() {
        return webSearchSourceItems;
    }

    public Map<String, LlmSideToolUsage> getLlmSideToolUse() {
        return llmSideToolUse;
    }

    public List<LlmSideToolCall> getLlmSideToolCalls() {
        return llmSideToolCalls;
    }

    /**
     * Events without an index, such as message_stop, leave the set unchanged.
     */
    private void clearSkippedContentBlock(JsonObject response) {
        if (!response.has("index")) {
            return;
        }
        skippedContentBlockIndexes.remove(response.get("index").getAsInt());
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.anthropic.api");
}
