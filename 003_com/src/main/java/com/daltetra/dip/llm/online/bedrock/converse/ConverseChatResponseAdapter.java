/*
 * Converts a complete, non-streamed Converse response into a single completion response. Separate
 * passes over the message's content blocks gather text, reasoning text, signatures and tool calls.
 * Finish reason and token usage then come from the response's top-level fields. A response without
 * an output message is rejected with an `IllegalArgumentException`.
 */
package com.daltetra.dip.llm.online.bedrock.converse;

import com.daltetra.dip.llm.online.LLMClient.AbstractToolCall;
import com.daltetra.dip.llm.online.LLMClient.Artifact;
import com.daltetra.dip.llm.online.LLMClient.FunctionToolCall;
import com.daltetra.dip.llm.online.LLMClient.FunctionToolCallInfo;
import com.daltetra.dip.llm.online.LLMClient.MemoryFragment;
import com.daltetra.dip.llm.online.LLMClient.SimpleCompletionResponse;
import com.daltetra.dip.llm.online.LLMClient.SourceItem;
import com.daltetra.dip.llm.online.marshall.FinishReasonResponseAdapter;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ContentBlock;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ConverseOutput;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ConverseResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ReasoningContentBlock;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.TokenUsage;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ToolUseBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class ConverseChatResponseAdapter {

    private ConverseChatResponseAdapter() {
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.converse.api");

    /**
     * Text blocks are joined with newlines, so blocks "A" and "B" give "A\nB", and a response with
     * no text blocks gives an empty string. Each reasoning block with non-empty text becomes one
     * `TEXT` part of a single `REASONING` artifact.
     */
    public static SimpleCompletionResponse adapt(ConverseResponse response) {
        ConverseOutput output = response.output();
        if (output == null || output.message() == null) {
            throw new IllegalArgumentException("Empty chat response");
        }
        SimpleCompletionResponse resp = new SimpleCompletionResponse();

        List<ContentBlock> contentBlocks = output.message().content();
        resp.text = contentBlocks.stream().map(ContentBlock::text)
                .filter(Objects::nonNull)
                .collect(Collectors.joining("\n"));
        List<SourceItem> sourceItems = contentBlocks.stream().map(ContentBlock::reasoningContent)
                .filter(Objects::nonNull)
                .filter(x -> x.reasoningText() != null && StringUtils.isNotEmpty(x.reasoningText().text()))
                .map(ConverseChatResponseAdapter::adapt).toList();

        // Gathered separately from the reasoning texts because a signature may sit in a block
        // whose text is empty.
        List<ReasoningContentBlock> reasoningBlocks = contentBlocks.stream().map(ContentBlock::reasoningContent)
                .filter(Objects::nonNull)
                .filter(x -> x.reasoningText() != null && StringUtils.isNotEmpty(x.reasoningText().signature()))
                .toList();

        if (reasoningBlocks.size() > 1) {
            logger.warn("Multiple thought signatures found in response; only using the first one.");
        }
        if (!reasoningBlocks.isEmpty()) {
            resp.memoryFragment = new MemoryFragment();
            // Stores the whole reasoning text of the first signed block, both text and signature,
            // as JSON. Any later signatures are dropped after the warning above.
            resp.memoryFragment.llmReasoning = JSON.toJsonObject(reasoningBlocks.get(0).reasoningText());
        }
        if (!sourceItems.isEmpty()) {
            Artifact artifact = new Artifact();
            // Unlike the streaming path, this artifact gets no id, and its parts carry no block
            // index.
            artifact.parts.addAll(sourceItems);
            artifact.type = "REASONING";
            if (resp.artifacts == null) {
                resp.artifacts = new ArrayList<>();
            }
            resp.artifacts.add(artifact);
        }
        List<AbstractToolCall> toolCalls = contentBlocks.stream()
                .map(ContentBlock::toolUse)
                .filter(Objects::nonNull)
                .map(ConverseChatResponseAdapter::adapt)
                .collect(Collectors.toList());
        if (!toolCalls.isEmpty()) {
            resp.toolCalls = toolCalls;
        }
        // `stopReason()` and `usage()` must be non-null here, since both are dereferenced without
        // checks.
        resp.finishReason = FinishReasonResponseAdapter.adapt(response.stopReason().toString());
        TokenUsage tokenUsage = response.usage();
        resp.cacheReadInputTokens = tokenUsage.cacheReadInputTokens();
        resp.cacheWriteInputTokens = tokenUsage.cacheWriteInputTokens();
        resp.promptTokens = getTotalInputTokens(tokenUsage);
        resp.completionTokens = tokenUsage.outputTokens();
        // Total is prompt tokens, cache included, plus completion tokens. For example, a prompt
        // total of 450 and 20 output tokens give 470.
        resp.totalTokens = DKUtils.safeAdd(resp.promptTokens, resp.completionTokens);
        logger.trace(() -> "Bedrock usage adaptation: " +
                "Raw bedrock: " + tokenUsage
                + " adapted: promptTokens=" + resp.promptTokens
                + " cacheReadInputTokens=" + resp.cacheReadInputTokens
                + " cacheWriteInputTokens=" + resp.cacheWriteInputTokens
                + " completionTokens=" + resp.completionTokens
                + " totalTokens=" + resp.totalTokens
        );
        return resp;
    }


    /**
     * Arguments are the tool input document rendered with `toString`. No index is set, unlike in
     * the streamed tool calls.
     */
    private static AbstractToolCall adapt(ToolUseBlock toolUseBlock) {
        FunctionToolCall convertedTool = new FunctionToolCall();
        convertedTool.id = toolUseBlock.toolUseId();

        convertedTool.function = new FunctionToolCallInfo();
        convertedTool.function.name = toolUseBlock.name();
        convertedTool.function.arguments = toolUseBlock.input().toString();

        return convertedTool;
    }

    /**
     * Called only for blocks already filtered to non-empty reasoning text, so `reasoningText()` is
     * non-null here.
     */
    private static SourceItem adapt(ReasoningContentBlock reasoningContentBlock) {
        SourceItem sourceItem = new SourceItem();
        sourceItem.type = "TEXT";
        sourceItem.text = reasoningContentBlock.reasoningText().text();
        return sourceItem;
    }
    /**
     * Same sum as in the streaming adapter, so streamed and non-streamed prompt counts agree.
     */
    private static Integer getTotalInputTokens(TokenUsage tokenUsage){
        if (tokenUsage == null){
            return null;
        }
        return DKUtils.safeAdd(tokenUsage.inputTokens(), tokenUsage.cacheReadInputTokens(), tokenUsage.cacheWriteInputTokens());
    }
}
