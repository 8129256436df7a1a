/*
 * Converts Bedrock Converse streaming events into streamed completion chunks, either from SDK
 * event objects (the `EventType` overload) or from raw JSON events keyed by camelCase event names
 * (the `String` overload). Each call handles one event on its own and returns a new enriched
 * chunk, with no state kept between calls. Content deltas fill its `chunk`, a message stop fills
 * `finishReason`, and metadata fills the token counts. A tool call arrives in pieces: its block
 * start carries the id and name, and later deltas carry argument fragments. Only the content block
 * index ties those pieces together.
 */
package com.daltetra.dip.llm.online.bedrock.converse;

import com.daltetra.dip.llm.online.LLMClient.Artifact;
import com.daltetra.dip.llm.online.LLMClient.FinishReason;
import com.daltetra.dip.llm.online.LLMClient.FunctionToolCall;
import com.daltetra.dip.llm.online.LLMClient.FunctionToolCallInfo;
import com.daltetra.dip.llm.online.LLMClient.MemoryFragment;
import com.daltetra.dip.llm.online.LLMClient.SourceItem;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseChunk;
import com.daltetra.dip.llm.online.marshall.FinishReasonResponseAdapter;
import com.daltetra.dip.llm.online.sagemakergeneric.GenericTextCompletionLLMMarshall.EnrichedStreamedCompletionResponseChunk;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ContentBlockDelta;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ContentBlockDeltaEvent;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ContentBlockStart;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ContentBlockStartEvent;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ConverseStreamMetadataEvent;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ConverseStreamOutput;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.MessageStopEvent;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ReasoningContentBlockDelta;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.StopReason;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.TokenUsage;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ToolUseBlockDelta;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ToolUseBlockStart;
import com.google.gson.JsonObject;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ConverseChatChunkResponseAdapter {
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.converse.api");
    /**
     * SDK path. `uniqueId` is used only as the id of reasoning artifacts. `MESSAGE_STOP` and
     * `METADATA` leave `chunk` unassigned and set only the finish reason or the token fields. An
     * unrecognised type is logged and returns a chunk with nothing set.
     */
    public static EnrichedStreamedCompletionResponseChunk adapt(ConverseStreamOutput.EventType eventType, ConverseStreamOutput response, String uniqueId) {
        EnrichedStreamedCompletionResponseChunk enrichedChunk = new EnrichedStreamedCompletionResponseChunk();

        switch (eventType) {
            case MESSAGE_START:
            case CONTENT_BLOCK_STOP:
                logger.trace(() -> String.format("Skipping response chunk with type: %s", eventType));
                enrichedChunk.chunk = StreamedCompletionResponseChunk.empty();
                return enrichedChunk;
            case CONTENT_BLOCK_START:
                enrichedChunk.chunk = adaptContentBlockStart((ContentBlockStartEvent) response);
                return enrichedChunk;
            case CONTENT_BLOCK_DELTA:
                enrichedChunk.chunk = adaptContentBlockDelta((ContentBlockDeltaEvent) response, uniqueId);
                return enrichedChunk;
            case MESSAGE_STOP:
                // Stays null when the stop event carries no stop reason.
                enrichedChunk.finishReason =extractFinishReason((MessageStopEvent) response);
                return enrichedChunk;
            case METADATA:
                // `promptTokens` counts cached input as well as fresh input. For example, 100
                // input, 300 cache-read and 50 cache-write tokens give `promptTokens` 450, while
                // the two cache counts are also kept separately.
                TokenUsage usage = extractUsage((ConverseStreamMetadataEvent) response);
                if (usage != null) {
                    enrichedChunk.cacheReadInputTokens = usage.cacheReadInputTokens();
                    enrichedChunk.cacheWriteInputTokens = usage.cacheWriteInputTokens();
                    enrichedChunk.promptTokens = getTotalInputTokens(usage);
                    enrichedChunk.completionTokens = usage.outputTokens();
                }
                return enrichedChunk;
            default:
                logger.warn(String.format("Unknown response chunk: %s", JSON.prettyLog(response)));
                return enrichedChunk;
        }
    }

    /**
     * Only a tool-use start yields content: a tool call with index, id and name but no arguments.
     * Any other start, including a missing one, becomes an empty chunk.
     */
    private static StreamedCompletionResponseChunk adaptContentBlockStart(ContentBlockStartEvent response) {
        ContentBlockStart start = response.start();
        int index = response.contentBlockIndex();
        if (start != null && start.toolUse() != null) {
            ToolUseBlockStart toolUseBlockStart = start.toolUse();
            FunctionToolCall ftc = prebuildToolCall(index);
            ftc.id = toolUseBlockStart.toolUseId();
            ftc.function.name = toolUseBlockStart.name();
            StreamedCompletionResponseChunk chunk = new StreamedCompletionResponseChunk();
            chunk.toolCalls = List.of(ftc);
            return chunk;
        } else {
            logger.info("Skipping response chunk with type contentBlockStart and no toolUse");
            return StreamedCompletionResponseChunk.empty();
        }
    }

    /**
     * Checks the delta in a fixed order: text, then tool use, then reasoning. The first non-null
     * kind wins, and anything else is logged and returned as an empty chunk.
     */
    private static StreamedCompletionResponseChunk adaptContentBlockDelta(ContentBlockDeltaEvent response, String uniqueId) {
        ContentBlockDelta delta = response.delta();
        int index = response.contentBlockIndex();
        if (delta != null && delta.text() != null) {
            StreamedCompletionResponseChunk chunk = new StreamedCompletionResponseChunk();
            chunk.text = delta.text();
            return chunk;

        } else if (delta != null && delta.toolUse()!= null) {
            ToolUseBlockDelta toolUseBlockDelta = delta.toolUse();

            FunctionToolCall ftc = prebuildToolCall(index);
            // This is an argument fragment only, with no id or name. It can be matched to the call
            // opened by the block start only through the shared `index`.
            ftc.function.arguments = toolUseBlockDelta.input();
            StreamedCompletionResponseChunk chunk = new StreamedCompletionResponseChunk();
            chunk.toolCalls = List.of(ftc);
            return chunk;
        } else if (delta != null && delta.reasoningContent()!= null) {
            ReasoningContentBlockDelta reasoningContentBlockDelta = delta.reasoningContent();
            StreamedCompletionResponseChunk chunk = new StreamedCompletionResponseChunk();
            String reasoningText = reasoningContentBlockDelta.text();
            String signature = reasoningContentBlockDelta.signature();
            // A `TEXT` reasoning delta becomes a `REASONING` artifact whose single `TEXT` part
            // keeps the block index. A reasoning delta that is neither a non-null text nor a
            // non-empty signature returns a new chunk with none of these fields set.
            if (reasoningContentBlockDelta.type() == ReasoningContentBlockDelta.Type.TEXT && reasoningText != null) {
                Artifact artifact = new Artifact();
                artifact.type = "REASONING";
                artifact.id = uniqueId;
                SourceItem sourceItem = new SourceItem();
                sourceItem.type = "TEXT";
                sourceItem.index = index;
                sourceItem.text = reasoningText;
                artifact.parts = List.of(sourceItem);
                chunk.artifacts = List.of(artifact);
            }
            // The signature is kept by serialising the whole reasoning delta to JSON into the
            // memory fragment, not just the signature string.
            if (reasoningContentBlockDelta.type() == ReasoningContentBlockDelta.Type.SIGNATURE && StringUtils.isNotEmpty(signature)) {
                chunk.memoryFragment = new MemoryFragment();
                chunk.memoryFragment.llmReasoning = JSON.toJsonObject(reasoningContentBlockDelta);
            }

            return chunk;
        } else {
            logger.info(String.format("Unknown response chunk: %s", JSON.prettyLog(response)));
            return StreamedCompletionResponseChunk.empty();
        }
    }

    /**
     * Maps the SDK stop reason through its string form with the shared finish-reason adapter.
     */
    private static FinishReason extractFinishReason(MessageStopEvent response) {
        StopReason reason = response.stopReason();
        if (reason == null) {
            return null;
        }
        return FinishReasonResponseAdapter.adapt(reason.toString());
    }

    /**
     * Gives a tool call its block index and an empty function holder for the caller to fill. The
     * JSON path builds the same shape inline.
     */
    private static FunctionToolCall prebuildToolCall(int index){
        FunctionToolCall ftc = new FunctionToolCall();
        ftc.index = index;
        ftc.function = new FunctionToolCallInfo();
        return ftc;
    }
    private static TokenUsage extractUsage(ConverseStreamMetadataEvent response) {
        return response.usage();
    }


    /**
     * JSON path, keyed by the event's field name. It takes no unique id and does not handle
     * reasoning deltas, which fall to the unknown-chunk branch in the delta adapter. It also logs
     * skipped events at info level, whereas the SDK path logs them at trace.
     */
    public static EnrichedStreamedCompletionResponseChunk adapt(String eventType, JsonObject response) {
        EnrichedStreamedCompletionResponseChunk enrichedChunk = new EnrichedStreamedCompletionResponseChunk();

        switch (eventType) {
            case "messageStart":
            case "contentBlockStop":
                logger.info(String.format("Skipping response chunk with type: %s", eventType));
                enrichedChunk.chunk = StreamedCompletionResponseChunk.empty();
                return enrichedChunk;
            case "contentBlockStart":
                enrichedChunk.chunk = adaptContentBlockStart(response);
                return enrichedChunk;
            case "contentBlockDelta":
                enrichedChunk.chunk = adaptContentBlockDelta(response);
                return enrichedChunk;
            case "messageStop":
                enrichedChunk.finishReason =extractFinishReason(response);
                return enrichedChunk;
            case "metadata":
                // The cache counts become null when absent, but `inputTokens` and `outputTokens`
                // must be present, since `getAsInt` is called on them directly.
                JsonObject usage = extractUsage(response);
                if (usage != null) {
                    enrichedChunk.cacheReadInputTokens = usage.has("cacheReadInputTokens") ? usage.get("cacheReadInputTokens").getAsInt() : null;
                    enrichedChunk.cacheWriteInputTokens = usage.has("cacheWriteInputTokens") ? usage.get("cacheWriteInputTokens").getAsInt() : null;
                    // Same sum as the SDK path. For example, inputTokens 100 with no cache fields
                    // gives 100 plus two null cache counts.
                    enrichedChunk.promptTokens = DKUtils.safeAdd(
                            usage.get("inputTokens").getAsInt(),
                            enrichedChunk.cacheReadInputTokens,
                            enrichedChunk.cacheWriteInputTokens
                    );
                    enrichedChunk.completionTokens = usage.get("outputTokens").getAsInt();
                }
                return enrichedChunk;
            default:
                logger.info(String.format("Unknown response chunk: %s", JSON.prettyLog(response)));
                return enrichedChunk;
        }
    }

    /**
     * Requires `start` and `contentBlockIndex` in the event. A text start is skipped explicitly, a
     * tool-use start becomes a tool call with index, id and name, and anything else is logged as
     * unknown.
     */
    private static StreamedCompletionResponseChunk adaptContentBlockStart(JsonObject response) {
        JsonObject start = JSON.parse(response.get("start"), JsonObject.class);
        int index = response.get("contentBlockIndex").getAsInt();
        if (start.has("text")) {
            logger.info("Skipping response chunk with type: (contentBlockStart, text)");
            return StreamedCompletionResponseChunk.empty();
        }
        else if (start.has("toolUse")) {
            JsonObject toolUse = JSON.parse(start.get("toolUse"), JsonObject.class);
            FunctionToolCall ftc = new FunctionToolCall();
            ftc.index = index;
            ftc.id = toolUse.get("toolUseId").getAsString();
            ftc.function = new FunctionToolCallInfo();
            ftc.function.name = toolUse.get("name").getAsString();
            StreamedCompletionResponseChunk chunk = new StreamedCompletionResponseChunk();
            chunk.toolCalls = List.of(ftc);
            return chunk;
        } else {
            logger.info(String.format("Unknown response chunk: %s", JSON.prettyLog(response)));
            return StreamedCompletionResponseChunk.empty();
        }
    }


    /**
     * Requires `delta` and `contentBlockIndex`. Only text and tool-use deltas are recognised, and
     * a reasoning delta here is logged as unknown and yields an empty chunk.
     */
    private static StreamedCompletionResponseChunk adaptContentBlockDelta(JsonObject response) {
        JsonObject delta = JSON.parse(response.get("delta"), JsonObject.class);
        int index = response.get("contentBlockIndex").getAsInt();
        if (delta.has("text")) {
            StreamedCompletionResponseChunk chunk = new StreamedCompletionResponseChunk();
            chunk.text = delta.get("text").getAsString();
            return chunk;

        } else if (delta.has("toolUse")) {
            JsonObject toolUse = JSON.parse(delta.get("toolUse"), JsonObject.class);

            FunctionToolCall ftc = new FunctionToolCall();
            ftc.index = index;
            ftc.function = new FunctionToolCallInfo();
            // `input` is read as a string because each delta carries a fragment of the arguments
            // JSON, not a parsed object.
            ftc.function.arguments = toolUse.get("input").getAsString();
            StreamedCompletionResponseChunk chunk = new StreamedCompletionResponseChunk();
            chunk.toolCalls = List.of(ftc);
            return chunk;
        } else {
            logger.info(String.format("Unknown response chunk: %s", JSON.prettyLog(response)));
            return StreamedCompletionResponseChunk.empty();
        }
    }

    private static FinishReason extractFinishReason(JsonObject response) {
        // Requires `stopReason` in the event. The string is mapped with the same finish-reason
        // adapter as the SDK path.
        String reason = response.get("stopReason").getAsString();
        if (reason == null) {
            return null;
        }
        return FinishReasonResponseAdapter.adapt(reason);
    }

    private static JsonObject extractUsage(JsonObject response) {
        return  JSON.parse(response.get("usage"), JsonObject.class);
    }
    /**
     * Total input tokens are input plus cache-read plus cache-write, and a null usage gives null.
     */
    private static Integer getTotalInputTokens(TokenUsage usage){
        if (usage == null){
            return null;
        }
        return DKUtils.safeAdd(usage.inputTokens(), usage.cacheReadInputTokens(), usage.cacheWriteInputTokens());
    }
}
