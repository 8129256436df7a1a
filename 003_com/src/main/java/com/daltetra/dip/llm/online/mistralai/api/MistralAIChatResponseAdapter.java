/*
 * Converts a parsed non-streaming response into the client's simple completion response. It uses
 * only the first choice and copies its text, finish reason, token usage and tool calls. Its
 * tool-call converter is package-visible and also serves the streaming chunk adapter.
 */
package com.daltetra.dip.llm.online.mistralai.api;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.marshall.FinishReasonResponseAdapter;
import com.daltetra.dip.utils.DKULogger;

import java.util.stream.Collectors;

public class MistralAIChatResponseAdapter {

  private MistralAIChatResponseAdapter() {
  }

  public static LLMClient.SimpleCompletionResponse adapt(MistralAIChatResponse response) {
    if (response.choices == null || response.choices.isEmpty()) {
      throw new IllegalArgumentException("Empty chat response");
    }
    // Extra choices are not an error: a warning is logged and they are dropped.
    if (response.choices.size() > 1) {
      logger.warn(String.format("The chat response contains %d choices, only using the first one", response.choices.size()));
    }
    MistralAIChatResponse.Choice choice = response.choices.get(0);
    LLMClient.SimpleCompletionResponse resp = new LLMClient.SimpleCompletionResponse();
    resp.text = choice.message.content;
    resp.finishReason = FinishReasonResponseAdapter.adapt(choice.finishReason);
    // Without a usage block, the token fields keep the response object's defaults.
    if (response.usage != null) {
      resp.promptTokens = response.usage.promptTokens;
      resp.completionTokens = response.usage.completionTokens;
      resp.totalTokens = response.usage.totalTokens;
    }
    if (choice.message.toolCalls != null && !choice.message.toolCalls.isEmpty()) {
      resp.toolCalls = choice.message.toolCalls.stream().map(MistralAIChatResponseAdapter::adapt).collect(Collectors.toList());
    }

    return resp;
  }

  /**
   * Every wire tool call becomes a FunctionToolCall, since the wire type has only a function part.
   * The id, name and raw argument string pass through unchanged.
   */
  static LLMClient.AbstractToolCall adapt(MistralAIChatResponse.ToolCall tc) {
    LLMClient.FunctionToolCallInfo function = new LLMClient.FunctionToolCallInfo();
    function.name = tc.function.name;
    function.arguments = tc.function.arguments;
    LLMClient.FunctionToolCall ftc = new LLMClient.FunctionToolCall();
    ftc.id = tc.id;
    ftc.function = function;
    return ftc;
  }

  private static final DKULogger logger = DKULogger.getLogger("dku.llm.mistralai.api");
}
