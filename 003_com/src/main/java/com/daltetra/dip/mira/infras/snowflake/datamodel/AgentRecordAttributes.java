/*
 * Turns the attributes of an agent call's root record into a trace span by filling in the span's
 * completion input and output. The static factory reads every field from flat, dot-separated keys
 * of the parsed attributes object, so any absent key leaves its field null. The common attributes
 * and the recorded duration are applied to the span first. The thread messages and the tool choice
 * then become the completion input. The root output and status become the completion output only
 * when at least one of them is non-blank.
 */
package com.daltetra.dip.mira.infras.snowflake.datamodel;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMTracingUtils;
import com.daltetra.dip.mira.infras.snowflake.SnowflakeInfraUtils;
import com.daltetra.dip.util.JsonUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import lombok.val;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * <p>Snowflake observability record attributes of the root step of an agent call.</p>
 */
record AgentRecordAttributes(
    RecordAttributes.@NonNull CommonRecordAttributes common,

    @Nullable
    String rootOutput,

    @Nullable
    Long agentDurationMs,

    @Nullable
    String status,

    @Nullable
    String statusCode,

    @Nullable
    String statusDescription,

    @Nullable
    JsonArray threadMessages,

    @Nullable
    String toolChoiceType,

    @Nullable
    String toolChoiceName
) implements RecordAttributes {

  @SuppressWarnings("java:S2447")
  @Override
  public void enrichedLLMMeshTraceSpan(LLMClient.LLMMeshTraceSpan span) {
    common.enrichedLLMMeshTraceSpan(span);

    // A null duration leaves the span's existing duration and end untouched.
    RecordAttributes.updateSpanTiming(span, agentDurationMs);

    val completionQuery = new LLMClient.SingleCompletionQuery();

    val messages = SnowflakeInfraUtils.getChatMessages(threadMessages);

    // Only the last message is checked, so an assistant message earlier in the thread stays in the
    // logged input.
    if (!messages.isEmpty()
        && messages.get(messages.size() - 1).role.equals(LLMClient.ChatMessage.Role.ASSISTANT.getValue())) {
      messages.remove(messages.size() - 1);
      // A trailing assistant message is the agent's output, which is logged as the completion output instead
    }

    completionQuery.messages = messages;

    val completionSettings = new LLMClient.CompletionSettings();

    // When no tool choice type was recorded, the settings keep their default tool choice; an
    // unrecognised type or a named choice without a name sets it explicitly to null.
    if (toolChoiceType != null) {
      final LLMClient.ToolChoice choice;
      switch (toolChoiceType) {
        case "auto":
          choice = new LLMClient.AutoToolChoice();
          break;
        case "required":
          choice = new LLMClient.RequiredToolChoice();
          break;
        // For example, type "tool" with name "search" becomes a named choice for "search", while
        // type "tool" with a blank name yields null.
        case "tool":
          if (StringUtils.isBlank(toolChoiceName)) {
            choice = null;
          } else {
            val namedToolChoice = new LLMClient.NamedToolChoice();
            namedToolChoice.name = toolChoiceName;
            choice = namedToolChoice;
          }
          break;
        default:
          choice = null;
      }
      completionSettings.toolChoice = choice;
    }

    LLMTracingUtils.setCompletionInput(span, completionQuery, completionSettings);

    // When both output and status are blank, no completion output is written, so the span carries
    // only the input.
    if (StringUtils.isNotBlank(rootOutput) || StringUtils.isNotBlank(status)) {
      val response = LLMClient.SimpleCompletionResponseOrError.blank();
      // The match ignores case, so "success" and "SUCCESS" both count; a null status with
      // non-blank output still marks the response as failed, and with no status fields at all the
      // error message is null.
      response.ok = RecordAttributes.STATUS_SUCCESS.equalsIgnoreCase(status);
      response.text = rootOutput;
      if (!response.ok) {
        response.errorCode = statusCode;
        response.errorMessage = RecordAttributes.buildStatusErrorMessage(status, statusCode, statusDescription);
      }

      LLMTracingUtils.setCompletionOutput(span, response);
    }
  }

  /**
   * Keys missing from the object produce null fields rather than failing.
   */
  static AgentRecordAttributes fromJson(RecordAttributes.CommonRecordAttributes common, @NonNull JsonObject obj) {
    return new AgentRecordAttributes(
        common,
        JsonUtils.getOrNullStr(obj, "ai.observability.record_root.output"),
        JsonUtils.getAsLongOrNull(obj, "snow.ai.observability.agent.duration"),
        JsonUtils.getOrNullStr(obj, "snow.ai.observability.agent.status"),
        JsonUtils.getOrNullStr(obj, "snow.ai.observability.agent.status.code"),
        JsonUtils.getOrNullStr(obj, "snow.ai.observability.agent.status.description"),
        JsonUtils.getAsJsonArrayOrNull(obj, "snow.ai.observability.agent.thread_id.messages"),
        JsonUtils.getOrNullStr(obj, "snow.ai.observability.agent.tool_choice.type"),
        JsonUtils.getOrNullStr(obj, "snow.ai.observability.agent.tool_choice.name")
    );
  }
}
