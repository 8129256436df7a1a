/*
 * Builds a chat query from the client's generic messages and completion settings. The model-taking
 * overload and adaptForStream add the model name and the streaming flag on top of the core
 * builder. Private adapt overloads, chosen by argument type, convert each message, tool, tool call
 * and tool choice. Settings left null in the input stay null in the query, and any unsupported
 * role, content kind, tool or tool choice raises IllegalArgumentException.
 */
package com.daltetra.dip.llm.online.mistralai.api;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class MistralAIChatQueryAdapter {

  private MistralAIChatQueryAdapter() {
  }

  public static MistralAIChatQuery adapt(String model, List<LLMClient.ChatMessage> messages, CoreCompletionSettings ccs) {
    MistralAIChatQuery query = adapt(messages, ccs);
    query.model = model;
    return query;
  }

  public static MistralAIChatQuery adapt(List<LLMClient.ChatMessage> messages, CoreCompletionSettings ccs) {
    MistralAIChatQuery query = new MistralAIChatQuery();
    // Each generic message maps to a list, because one tool message expands into one ToolMessage
    // per tool output; flatMap joins them in order. For example, a user message, an assistant
    // message and a tool message with two outputs give four query messages.
    query.messages = messages.stream().map(MistralAIChatQueryAdapter::adapt).flatMap(Collection::stream).collect(Collectors.toList());
    if (ccs.maxTokens != null) {
      query.maxTokens = ccs.maxTokens;
    }
    if (ccs.temperature != null) {
      query.temperature = ccs.temperature;
    }
    // Only a JSON response format is carried over; any other format, or none, leaves
    // responseFormat null.
    if (ccs.responseFormat instanceof LLMClient.ResponseFormatJson) {
      query.responseFormat = new MistralAIChatQuery.MistralAIResponseFormatJSONObject();
    }
    if (ccs.topP != null) {
      query.topP = ccs.topP;
    }
    if (ccs.toolChoice != null) {
      query.toolChoice = adapt(ccs.toolChoice);
    }
    // An empty tools list counts as no tools, so query.tools is either null or non-empty.
    if (ccs.tools != null && !ccs.tools.isEmpty()) {
      query.tools = ccs.tools.stream().map(MistralAIChatQueryAdapter::adapt).collect(Collectors.toList());
    }
    return query;
  }

  /**
   * Same as the model-taking adapt, with stream set to true.
   */
  public static MistralAIChatQuery adaptForStream(String model, List<LLMClient.ChatMessage> messages, CoreCompletionSettings ccs) {
    MistralAIChatQuery query = adapt(model, messages, ccs);
    query.stream = true;
    return query;
  }

  private static List<MistralAIChatQuery.Message> adapt(LLMClient.ChatMessage message) {
    // Dispatches on the role string; every role except tool produces exactly one message.
    switch (message.role) {
      case "user":
        return List.of(adaptUserMessage(message));
      case "system":
        return List.of(adaptSystemMessage(message));
      case "assistant":
        return List.of(adaptAssistantMessage(message));
      case "tool":
        return adaptToolMessage(message);
      // This role gets its own branch only for a more specific message; the outcome matches the
      // default branch.
      case "memoryFragment":
        throw new IllegalArgumentException(
            "Unsupported chat message role: memoryFragment. You probably switched from a reasoning model to a non-reasoning model which is not supported.");
      default:
        throw new IllegalArgumentException(String.format("Unsupported chat message role: %s", message.role));
    }
  }

  private static MistralAIChatQuery.Message adaptUserMessage(LLMClient.ChatMessage message) {
    // User and system content must be text-only, because these query message classes hold a single
    // string.
    if (message.isTextOnly()) {
      MistralAIChatQuery.UserMessage msg = new MistralAIChatQuery.UserMessage();
      msg.content = message.getText();
      return msg;
    }
    throw new IllegalArgumentException(String.format("Chat message with role %s must be text-only", message.role));
  }

  private static MistralAIChatQuery.Message adaptSystemMessage(LLMClient.ChatMessage message) {
    if (message.isTextOnly()) {
      MistralAIChatQuery.SystemMessage msg = new MistralAIChatQuery.SystemMessage();
      msg.content = message.getText();
      return msg;
    }
    throw new IllegalArgumentException(String.format("Chat message with role %s must be text-only", message.role));
  }

  private static MistralAIChatQuery.Message adaptAssistantMessage(LLMClient.ChatMessage message) {
    if (!message.isTextOnly()) {
      throw new IllegalArgumentException(String.format("Chat message with role: %s must be text-only", message.role));
    }
    MistralAIChatQuery.AssistantMessage msg = new MistralAIChatQuery.AssistantMessage();
    // Null text becomes an empty string, as with an assistant turn that carries only tool calls.
    msg.content = Objects.requireNonNullElse(message.getText(), "");
    if (message.toolCalls != null) {
      msg.toolCalls = message.toolCalls.stream().map(MistralAIChatQueryAdapter::adapt).collect(Collectors.toList());
    }
    return msg;
  }

  private static List<MistralAIChatQuery.Message> adaptToolMessage(LLMClient.ChatMessage message) {
    if (!message.isTextOnly()) {
      throw new IllegalArgumentException(String.format("Chat message with role: %s must be text-only", message.role));
    }
    // Missing tool outputs are an error, but an empty list passes and yields no messages at all.
    if (message.toolOutputs == null) {
      throw new IllegalArgumentException(String.format("Chat message with role: %s must have tool outputs", message.role));
    }
    return message.toolOutputs.stream().map(MistralAIChatQueryAdapter::adapt).collect(Collectors.toList());
  }

  private static MistralAIChatQuery.ToolMessage adapt(LLMClient.ToolOutput to) {
    MistralAIChatQuery.ToolMessage tm = new MistralAIChatQuery.ToolMessage();
    // The call id links this output back to the assistant tool call that has the same id.
    tm.toolCallId = to.callId;
    tm.content = to.output;
    return tm;
  }

  private static MistralAIChatQuery.ToolCall adapt(LLMClient.AbstractToolCall atc) {
    // Only function tool calls convert; any other AbstractToolCall subtype throws, naming its
    // class.
    if (atc instanceof LLMClient.FunctionToolCall ftc) {
      MistralAIChatQuery.ToolCall tc = new MistralAIChatQuery.ToolCall();
      tc.id = ftc.id;
      tc.function = new MistralAIChatQuery.ToolCallFunction();
      tc.function.name = ftc.function.name;
      tc.function.arguments = ftc.function.arguments;
      return tc;
    }
    throw new IllegalArgumentException(String.format("Unknown tool call: %s", atc.getClass().getSimpleName()));
  }

  /**
   * Maps generic choices onto the three wire values. RequiredToolChoice becomes any, and a named
   * choice is rejected because the query cannot express it.
   */
  private static MistralAIChatQuery.ToolChoice adapt(LLMClient.ToolChoice choice) {
    if (choice instanceof LLMClient.NoneToolChoice) {
      return MistralAIChatQuery.ToolChoice.none;
    } else if (choice instanceof LLMClient.AutoToolChoice) {
      return MistralAIChatQuery.ToolChoice.auto;
    } else if (choice instanceof LLMClient.RequiredToolChoice) {
      return MistralAIChatQuery.ToolChoice.any;
    } else if (choice instanceof LLMClient.NamedToolChoice) {
      throw new IllegalArgumentException("The MistralAI chat completion API does not support tool choice: \"tool_name\"");
    }
    throw new IllegalArgumentException(String.format("Unknown tool choice: %s", choice.getClass().getSimpleName()));
  }

  private static MistralAIChatQuery.FunctionTool adapt(LLMClient.AbstractTool tool) {
    if (tool instanceof LLMClient.FunctionTool fDesc) {
      MistralAIChatQuery.FunctionTool ft = new MistralAIChatQuery.FunctionTool();
      ft.function = new MistralAIChatQuery.FunctionToolDesc();
      ft.function.name = fDesc.function.name;
      ft.function.description = fDesc.function.description;
      // The parameters schema may be null, which the nullable query field allows.
      ft.function.parameters = fDesc.function.getParameters();
      return ft;
    }
    throw new IllegalArgumentException(String.format("Unknown tool: %s", tool.getClass().getSimpleName()));
  }

}
