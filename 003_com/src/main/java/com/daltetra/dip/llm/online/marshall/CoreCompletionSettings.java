/*
 * Holds the sampling, log-probability, stop, tool, response-format and reasoning settings of a
 * completion request as public nullable fields, where null means the setting is not given. The
 * validators in this package read these fields directly and may null out or replace them in place,
 * so validation changes the instance. getEnabledWebSearchTool is the single lookup for the one
 * active web search tool.
 */
package com.daltetra.dip.llm.online.marshall;

import com.daltetra.dip.llm.online.LLMClient.AbstractTool;
import com.daltetra.dip.llm.online.LLMClient.ReasoningEffort;
import com.daltetra.dip.llm.online.LLMClient.ResponseFormat;
import com.daltetra.dip.llm.online.LLMClient.ToolChoice;
import com.daltetra.dip.llm.online.LLMClient.WebSearchTool;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class CoreCompletionSettings {
    public @Nullable Integer maxTokens;
    public @Nullable Double temperature;
    public @Nullable Integer topK;
    public @Nullable Double topP;

    public @Nullable Double frequencyPenalty;
    public @Nullable Double presencePenalty;

    public @Nullable Boolean logProbs;
    public @Nullable Integer topLogProbs;
    public @Nullable Map<Integer, Double> logitBias;

    public @Nullable List<String> stopSequences;

    public @Nullable ToolChoice toolChoice;
    public @Nullable List<AbstractTool> tools;

    public @Nullable ResponseFormat responseFormat;

    public @Nullable Boolean includeReasoning;
    public @Nullable ReasoningEffort reasoningEffort;
    public @Nullable String customReasoningEffort;

    @Nullable
    public WebSearchTool getEnabledWebSearchTool() {
        // A null tools list gives an empty list; otherwise only WebSearchTool entries whose
        // enabled flag is set are kept, so disabled ones and other tool types are ignored.
        List<WebSearchTool> enabledWebSearchTools = tools == null ? List.of() : tools.stream()
                .filter(WebSearchTool.class::isInstance)
                .map(WebSearchTool.class::cast)
                .filter(tool -> tool.enabled)
                .toList();

        // Two or more enabled web search tools throw rather than one being picked; zero gives null
        // below.
        if (enabledWebSearchTools.size() > 1) {
            throw new IllegalArgumentException("Only one enabled web search tool is supported per completion request");
        }
        return enabledWebSearchTools.stream().findFirst().orElse(null);
    }

}
