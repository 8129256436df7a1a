/*
 * Converts a non-streamed Cortex REST completion response into the platform's
 * SimpleCompletionResponse. It reads only the first choice, taking its text and turning tool_use
 * parts into function tool calls. Anthropic thinking parts become a REASONING artifact and a
 * memory fragment, and the usage counts are copied last. The class only holds a static method and
 * cannot be instantiated.
 */
package com.daltetra.dip.llm.online.snowflakecortex;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class SnowflakeCompletionRESTResponseAdapter {
    private SnowflakeCompletionRESTResponseAdapter() {
    }

    /**
     * Throws IllegalArgumentException when there are no choices; otherwise only the first choice
     * is mapped.
     */
    public static LLMClient.SimpleCompletionResponse adapt(SnowflakeCortexRESTCompletionNonStreamedResponse response) {
        if (response.choices == null || response.choices.isEmpty()) {
            throw new IllegalArgumentException("Empty completion response");
        }
        if (response.choices == null || response.choices.isEmpty()) {
            throw new IllegalArgumentException("Empty chat response");
        }

        var choice = response.choices.get(0);

        var resp = new LLMClient.SimpleCompletionResponse();
        // Only prohibited_content is mapped, to CONTENT_FILTER; any other finish reason leaves
        // finishReason unset.
        if (StringUtils.equals(choice.finishReason, "prohibited_content")) {
            resp.finishReason = LLMClient.FinishReason.CONTENT_FILTER;
        }
        if (choice.message != null) {
            resp.text = choice.message.content;
            // The parts list is scanned in order, and one part can match at most one of the three
            // type checks below.
            if (CollectionUtils.isNotEmpty(choice.message.contentList)) {
                StringBuilder textBuilder = new StringBuilder();
                List<LLMClient.SourceItem> reasoningParts = new ArrayList<>();
                for (var cli : choice.message.contentList) {
                    // Blank text parts are skipped, so the parts "Hello ", " " and "world" join to
                    // "Hello world".
                    if (StringUtils.equals(cli.type, "text") && StringUtils.isNotBlank(cli.text)) {
                        textBuilder.append(cli.text);
                    }
                    if (StringUtils.equals(cli.type, "tool_use") && cli.toolUse != null) {
                        if (resp.toolCalls == null) {
                            resp.toolCalls = new ArrayList<>();
                        }
                        LLMClient.FunctionToolCall ftc = new LLMClient.FunctionToolCall();
                        ftc.function = new LLMClient.FunctionToolCallInfo();
                        ftc.id = cli.toolUse.toolUseId;
                        ftc.function.name = cli.toolUse.name;
                        // Missing or JSON-null input is sent on as an empty object string so that
                        // arguments is always valid JSON text.
                        ftc.function.arguments = (cli.toolUse.input == null || cli.toolUse.input.isJsonNull()) ? "{}" : JSON.pretty(cli.toolUse.input);
                        resp.toolCalls.add(ftc);
                    }
                    if (StringUtils.equals(cli.type, "anthropic") && cli.anthropic != null && cli.anthropic.thinking != null) {
                        if (StringUtils.isNotBlank(cli.anthropic.thinking.thinking)) {
                            var sourceItem = new LLMClient.SourceItem();
                            sourceItem.type = "TEXT";
                            sourceItem.text = cli.anthropic.thinking.thinking;
                            reasoningParts.add(sourceItem);
                        }
                        if (StringUtils.isNotBlank(cli.anthropic.thinking.signature)) {
                            if (resp.memoryFragment == null) {
                                resp.memoryFragment = new LLMClient.MemoryFragment();
                            }
                            // The whole Anthropic block, including its signature, is stored; if
                            // several parts are signed, the last one read wins.
                            resp.memoryFragment.llmReasoning = JSON.toJsonObject(cli.anthropic);
                        }
                    }
                }
                // The plain content field takes precedence, and the joined text parts are used
                // only when content is blank.
                if (StringUtils.isBlank(resp.text) && textBuilder.length() > 0) {
                    resp.text = textBuilder.toString();
                }
                if (!reasoningParts.isEmpty()) {
                    var reasoningArtifact = new LLMClient.Artifact();
                    reasoningArtifact.type = "REASONING";
                    reasoningArtifact.parts = reasoningParts;
                    resp.artifacts = List.of(reasoningArtifact);
                }
            }
        }
        // The reported prompt count adds cache-read and cache-write input tokens to the plain
        // prompt tokens through DKUtils.safeAdd, while the cache counts are also kept separately.
        resp.promptTokens = DKUtils.safeAdd(response.usage.promptTokens, response.usage.cacheReadInputTokens, response.usage.cacheWriteInputTokens);
        resp.cacheReadInputTokens = response.usage.cacheReadInputTokens;
        resp.cacheWriteInputTokens = response.usage.cacheWriteInputTokens;
        resp.completionTokens = response.usage.completionTokens;
        resp.totalTokens = response.usage.totalTokens;
        return resp;
    }
}
