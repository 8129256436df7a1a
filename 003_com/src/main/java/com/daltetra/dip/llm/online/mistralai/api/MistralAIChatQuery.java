/*
 * Request body for the chat completion endpoint, serialized with Gson; @SerializedName maps fields
 * to snake_case keys, and nullable fields hold optional settings that the adapter fills only when
 * the caller supplies them. Messages form a polymorphic list in which each concrete class fixes
 * its role string. Tools and tool calls follow the function-calling shape.
 */
package com.daltetra.dip.llm.online.mistralai.api;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.jspecify.annotations.Nullable;

public class MistralAIChatQuery {
  public @Nullable String model;
  public List<Message> messages;
  @SerializedName("max_tokens")
  public @Nullable Integer maxTokens;
  public @Nullable Double temperature;
  @SerializedName("top_p")
  public @Nullable Double topP;
  /**
   * Set to true only by adaptForStream; the non-streaming paths leave it null.
   */
  @Nullable public Boolean stream;
  @SerializedName("tool_choice")
  public @Nullable ToolChoice toolChoice;
  public @Nullable List<FunctionTool> tools;

  @SerializedName("response_format")
  @Nullable
  public MistralAIResponseFormat responseFormat;

  /**
   * The PolyJSON mapping ties the type names "text" and "json_object" to the two subclasses; they
   * carry no fields, so the subclass alone selects the format.
   */
  @PolyJSON({@Mapping(type = "text", value = MistralAIResponseFormatText.class),
      @Mapping(type = "json_object", value = MistralAIResponseFormatJSONObject.class)})
  public abstract static class MistralAIResponseFormat {
  }

  public static class MistralAIResponseFormatText extends MistralAIResponseFormat {

  }

  public static class MistralAIResponseFormatJSONObject extends MistralAIResponseFormat {

  }

  public static interface Message {
  }

  public static class SystemMessage implements Message {
    /**
     * Each message class fixes its role in a final field, so every serialized message carries the
     * role string that matches its class.
     */
    public final String role = "system";
    public String content;
  }

  public static class UserMessage implements Message {
    public final String role = "user";
    public String content;
  }

  public static class AssistantMessage implements Message {
    public final String role = "assistant";
    public @Nullable String content;
    @SerializedName("tool_calls")
    @Nullable
    public List<ToolCall> toolCalls;
  }

  public static class ToolMessage implements Message {
    public final String role = "tool";
    public String content;
    @SerializedName("tool_call_id")
    public @Nullable String toolCallId;
  }

  public static class ToolCall {
    public String id;
    public ToolCallFunction function;
  }

  public static class ToolCallFunction {
    public String name;
    public String arguments;
  }

  /**
   * The constant names are the wire values. No constant names a single tool, so the query adapter
   * rejects that kind of choice.
   */
  public enum ToolChoice {
    none, auto, any
  }

  public static class FunctionTool {
    public final String type = "function";
    public FunctionToolDesc function;
  }

  public static class FunctionToolDesc {
    public String name;
    public @Nullable String description;
    public @Nullable JsonObject parameters;
  }
}
