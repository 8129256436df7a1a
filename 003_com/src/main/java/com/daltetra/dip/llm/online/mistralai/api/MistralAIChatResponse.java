/*
 * Gson-mapped shape of a non-streaming chat response: each choice holds the full assistant
 * message, and usage reports token counts. ToolCall and Usage are also used by the streamed chunk
 * type.
 */
package com.daltetra.dip.llm.online.mistralai.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.jspecify.annotations.Nullable;

public class MistralAIChatResponse {
  public List<Choice> choices;
  public @Nullable Usage usage;

  public static class Choice {
    public ChoiceMessage message;
    /**
     * Gson reads finish_reason, or stop_reason when that key appears instead.
     */
    @SerializedName(value = "finish_reason", alternate = "stop_reason")
    public String finishReason;
  }

  public static class ChoiceMessage {
    public String role;
    public @Nullable String content;
    @SerializedName("tool_calls")
    public @Nullable List<ToolCall> toolCalls;
  }

  public static class ToolCall {
    public String id;
    public ToolCallFunction function;
  }

  public static class ToolCallFunction {
    public String name;
    public String arguments;
  }

  public static class Usage {
    /**
     * The counts are primitive ints, so any key missing from the usage object reads as 0.
     */
    @SerializedName("completion_tokens")
    public int completionTokens;
    @SerializedName("prompt_tokens")
    public int promptTokens;
    @SerializedName("total_tokens")
    public int totalTokens;
  }

}
