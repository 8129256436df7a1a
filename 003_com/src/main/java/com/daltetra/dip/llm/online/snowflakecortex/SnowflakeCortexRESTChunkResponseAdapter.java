/*
 * Converts each parsed streaming completion chunk into the generic streamed-chunk form and decides
 * when the chunk being built is complete and should be emitted. The caller passes in the chunk
 * under construction and gets back a ReadyAndCurrentChunks. When new text, reasoning or a tool
 * call arrives while the current chunk already holds something, that chunk moves to readyChunk and
 * a fresh chunk takes the new piece. Thinking deltas are also gathered across calls in an
 * AnthropicThinkingState, which the caller keeps for the whole stream and turns into a memory
 * fragment with buildMemoryFragment. Tool-call arguments that arrive in later deltas are appended
 * to the last tool call of the current chunk.
 */
package com.daltetra.dip.llm.online.snowflakecortex;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class SnowflakeCortexRESTChunkResponseAdapter {

    private SnowflakeCortexRESTChunkResponseAdapter() {

    }

    /**
     * Collects thinking deltas across all chunks of one stream, so the same instance must be
     * passed to every adapt call for that stream.
     */
    public static class AnthropicThinkingState {
        private final List<SnowflakeCortexRESTStreamedCompletionChunkResponse.Thinking> thinkingDeltas = new ArrayList<>();

        public void addThinkingDelta(SnowflakeCortexRESTStreamedCompletionChunkResponse.Thinking thinking) {
            thinkingDeltas.add(thinking);
        }

        /**
         * True only if at least one stored delta has non-blank thinking text, so a stream of
         * deltas that carry only signatures reports false.
         */
        public boolean hasThinking() {
            return thinkingDeltas.stream().anyMatch(delta -> StringUtils.isNotBlank(delta.thinking));
        }

        /**
         * Joins the non-blank thinking texts in arrival order and keeps the last non-blank
         * signature. It returns null when no signature was seen, even if there is thinking text.
         * Example: deltas ("a", null), ("b", null), (null, "S") give thinking "ab" with signature
         * "S".
         */
        public LLMClient.MemoryFragment buildMemoryFragment() {
            StringBuilder thinking = new StringBuilder();
            String signature = null;
            for (SnowflakeCortexRESTStreamedCompletionChunkResponse.Thinking delta : thinkingDeltas) {
                if (StringUtils.isNotBlank(delta.thinking)) {
                    thinking.append(delta.thinking);
                }
                if (StringUtils.isNotBlank(delta.signature)) {
                    signature = delta.signature;
                }
            }
            if (StringUtils.isBlank(signature)) {
                return null;
            }

            SnowflakeCompletionRESTQuery.AnthropicContent anthropicContent = new SnowflakeCompletionRESTQuery.AnthropicContent();
            anthropicContent.thinking = new SnowflakeCompletionRESTQuery.AnthropicThinking();
            anthropicContent.thinking.thinking = thinking.toString();
            anthropicContent.thinking.signature = signature;

            LLMClient.MemoryFragment memoryFragment = new LLMClient.MemoryFragment();
            // The reasoning is stored as the JSON form of the content object, which holds both the
            // thinking text and the signature.
            memoryFragment.llmReasoning = JSON.toJsonObject(anthropicContent);
            return memoryFragment;
        }
    }

    /**
     * Result holder: readyChunk is the completed chunk to emit, or null; currentChunk keeps
     * accumulating; finishReason is set only for prohibited content.
     */
    public static class ReadyAndCurrentChunks {
        LLMClient.StreamedCompletionResponseChunk readyChunk = null;
        LLMClient.StreamedCompletionResponseChunk currentChunk;
        LLMClient.FinishReason finishReason = null;
    }

    /**
     *
     * @param response parsed snowflake response
     * @param chunk current StreamedCompletionResponseChunk
     * @return ready StreamedCompletionResponseChunk, current StreamedCompletionResponseChunk and finish reason
     */
    public static ReadyAndCurrentChunks adapt(
            SnowflakeCortexRESTStreamedCompletionChunkResponse response,
            LLMClient.StreamedCompletionResponseChunk chunk,
            AnthropicThinkingState anthropicThinkingState) {
        ReadyAndCurrentChunks ret = new ReadyAndCurrentChunks();
        // Starts from the caller's chunk, so this delta's content goes into it unless a rotation
        // below replaces it.
        ret.currentChunk = chunk;
        // Only the first choice is read, and a response with no choices is rejected.
        if (response.choices == null || response.choices.isEmpty()) {
            throw new IllegalArgumentException("Empty chat chunk response");
        }

        SnowflakeCortexRESTStreamedCompletionChunkResponse.Choice choice = response.choices.get(0);
        // Only "prohibited_content" maps to a finish reason; any other value leaves it null.
        if (StringUtils.equals(choice.finishReason, "prohibited_content")) {
            ret.finishReason = LLMClient.FinishReason.CONTENT_FILTER;
        }
        boolean hasContentList = CollectionUtils.isNotEmpty(choice.delta.contentList);

        // Content field is sometimes null if content_list is present
        if (!hasContentList && choice.delta.content != null) {
            // Rotation: a non-empty current chunk becomes the ready chunk, and a fresh chunk
            // receives this delta's text, so the text is never merged into earlier content.
            if (!ret.currentChunk.isEmpty()) {
                ret.readyChunk = ret.currentChunk;
                ret.currentChunk = new LLMClient.StreamedCompletionResponseChunk();
            }
            ret.currentChunk.text = choice.delta.content;
        }

        if (hasContentList) {
            List<LLMClient.SourceItem> reasoningParts = new ArrayList<>();
            StringBuilder textBuilder = new StringBuilder();
            // Text items with non-blank text are concatenated. Every anthropic item with thinking
            // goes into the thinking state, but only non-blank thinking becomes a TEXT part,
            // indexed by its position in content_list.
            for (int contentIndex = 0; contentIndex < choice.delta.contentList.size(); contentIndex++) {
                SnowflakeCortexRESTStreamedCompletionChunkResponse.Content content = choice.delta.contentList.get(contentIndex);
                if (StringUtils.equals(content.type, "text") && StringUtils.isNotBlank(content.text)) {
                    textBuilder.append(content.text);
                }
                if (StringUtils.equals(content.type, "anthropic") && content.anthropic != null && content.anthropic.thinking != null) {
                    anthropicThinkingState.addThinkingDelta(content.anthropic.thinking);
                    if (StringUtils.isNotBlank(content.anthropic.thinking.thinking)) {
                        LLMClient.SourceItem sourceItem = new LLMClient.SourceItem();
                        sourceItem.type = "TEXT";
                        sourceItem.index = contentIndex;
                        sourceItem.text = content.anthropic.thinking.thinking;
                        reasoningParts.add(sourceItem);
                    }
                }
            }
            if (textBuilder.length() > 0) {
                if (!ret.currentChunk.isEmpty()) {
                    ret.readyChunk = ret.currentChunk;
                    ret.currentChunk = new LLMClient.StreamedCompletionResponseChunk();
                }
                ret.currentChunk.text = textBuilder.toString();
            }
            if (!reasoningParts.isEmpty()) {
                // If text was added just above, the rotation already happened and the reasoning
                // joins that same new chunk; otherwise a non-empty current chunk is emitted first.
                // The artifacts list replaces any list already on the chunk.
                if (textBuilder.length() == 0 && !ret.currentChunk.isEmpty()) {
                    ret.readyChunk = ret.currentChunk;
                    ret.currentChunk = new LLMClient.StreamedCompletionResponseChunk();
                }
                LLMClient.Artifact reasoningArtifact = new LLMClient.Artifact();
                // The id falls back to the model when the response id is empty, for example
                // "abc:reasoning".
                reasoningArtifact.id = StringUtils.defaultIfEmpty(response.id, response.model) + ":reasoning";
                reasoningArtifact.type = "REASONING";
                reasoningArtifact.parts = reasoningParts;
                ret.currentChunk.artifacts = List.of(reasoningArtifact);
            }
        }

        // A delta with a tool_use_id starts a new tool call. Arguments default to "{}" when input
        // is null, and later fragments recognise this placeholder.
        if (choice.delta.toolUseId != null) {
            if (!ret.currentChunk.isEmpty()) {
                ret.readyChunk = ret.currentChunk;
                ret.currentChunk = new LLMClient.StreamedCompletionResponseChunk();
            }
            LLMClient.FunctionToolCallInfo function = new LLMClient.FunctionToolCallInfo();
            function.name = choice.delta.name;
            function.arguments = choice.delta.input == null ? "{}" : choice.delta.input;

            LLMClient.FunctionToolCall ftc = new LLMClient.FunctionToolCall();
            ftc.function = function;
            ftc.id = choice.delta.toolUseId;

            if (null == ret.currentChunk.toolCalls) {
                ret.currentChunk.toolCalls = new ArrayList<>();
            }
            ret.currentChunk.toolCalls.add(ftc);
        }

        // A tool_use delta without an id continues the last tool call of the current chunk; if
        // that chunk has no tool calls, the input is ignored.
        if (choice.delta.toolUseId == null &&
            StringUtils.equals(choice.delta.type, "tool_use") &&
                CollectionUtils.isNotEmpty(ret.currentChunk.toolCalls)) {
            // We need to accumulate the tool input
            LLMClient.AbstractToolCall abstractToolCall = ret.currentChunk.toolCalls.get(ret.currentChunk.toolCalls.size() - 1);
            if (abstractToolCall != null && abstractToolCall instanceof  LLMClient.FunctionToolCall tc) {
                if (StringUtils.isNotBlank(choice.delta.input)) {
                    // The "{}" placeholder is dropped before the first fragment is added: "{}",
                    // then {"a":, then 1} gives {"a":1}.
                    tc.function.arguments = (tc.function.arguments.equals("{}") ? "" : tc.function.arguments) + choice.delta.input;
                }
            }
        }

        return ret;
    }

}
