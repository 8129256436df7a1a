/*
 * Rebuilds one planning step of an agent call as a logged chat completion on a trace span. The
 * static factory reads each attribute from its flat key. Parallel JSON arrays describe tools, tool
 * selections and tool executions, with one entry per index across the related arrays. The span
 * method applies the common attributes, the model id and the timing. It then builds the completion
 * input from the instructions, the messages and the tool results. The available tools become the
 * completion settings. The response text, status, token counts and selected tool calls become the
 * output. A tool entry that cannot be parsed is logged at debug level and left out instead of
 * failing the whole span.
 */
package com.daltetra.dip.mira.infras.snowflake.datamodel;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMTracingUtils;
import com.daltetra.dip.mira.infras.snowflake.SnowflakeInfraUtils;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import lombok.val;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * <p>Snowflake observability record attributes of a planning step of an agent call.</p>
 * <p>The planning instruction and the custom orchestration instructions can both be <code>null</code>.</p>
 */
record PlanningRecordAttributes(
        RecordAttributes.@NonNull CommonRecordAttributes common,

        @Nullable
        String planningCustomOrchestrationInstructions,

        @Nullable
        Long planningDurationMs,

        @Nullable
        String planningInstruction,

        @Nullable
        JsonArray planningMessages,

        @Nullable
        String planningModel,

        @Nullable
        String planningResponse,

        @Nullable
        String planningStatus,

        @Nullable
        String planningStatusCode,

        @Nullable
        String planningStatusDescription,

        @Nullable
        Integer planningTokenCountInput,

        @Nullable
        Integer planningTokenCountOutput,

        @Nullable
        Integer planningTokenCountTotal,

        @Nullable
        JsonArray planningToolDescription,

        @Nullable
        JsonArray planningToolName,

        @Nullable
        JsonArray planningToolParameters,

        @Nullable
        JsonArray planningToolType,

        @Nullable
        JsonArray planningToolSelectionId,

        @Nullable
        JsonArray planningToolSelectionName,

        @Nullable
        JsonArray planningToolSelectionType,

        @Nullable
        JsonArray planningToolSelectionArgumentName,

        @Nullable
        JsonArray planningToolSelectionArgumentValue,

        @Nullable
        JsonArray planningToolExecutionId,

        @Nullable
        JsonArray planningToolExecutionResults
) implements RecordAttributes {

  /**
   * Used only to report, at debug level, tool definitions or tool calls that are skipped because
   * they could not be parsed.
   */
  private static final DKULogger logger = DKULogger.getLogger("dip.mira.infras.snowflake.datamodel.planningrecordattributes");

  @SuppressWarnings("java:S2447")
  @Override
  public void enrichedLLMMeshTraceSpan(LLMClient.LLMMeshTraceSpan span) {
    common.enrichedLLMMeshTraceSpan(span);
    // The planning model is recorded as the span's LLM id.
    JsonUtils.addFieldIfNotNull(span.attributes, "llmId", planningModel);

    RecordAttributes.updateSpanTiming(span, planningDurationMs);

    // The input must be set before the output; the completion query and settings are rebuilt from
    // the record fields on every call.
    LLMTracingUtils.setCompletionInput(span, getCompletionQuery(), getCompletionSettings());

    val response = getSimpleCompletionResponseOrError();
    // Unlike the root agent record, the output is always written here, even when the response text
    // and status are blank.
    LLMTracingUtils.addUsageMetadataAndSetCompletionOutput(span, response);
  }

  /**
   * Absent keys become null fields, and numeric token counts are read as integers.
   */
  static PlanningRecordAttributes fromJson(RecordAttributes.CommonRecordAttributes common, @NonNull JsonObject obj) {
    return new PlanningRecordAttributes(
            common,
            JsonUtils.getOrNullStr(obj, "snow.ai.observability.agent.planning.custom_orchestration_instructions"),
            JsonUtils.getAsLongOrNull(obj, "snow.ai.observability.agent.planning.duration"),
            JsonUtils.getOrNullStr(obj, "snow.ai.observability.agent.planning.instruction"),
            JsonUtils.getAsJsonArrayOrNull(obj, "snow.ai.observability.agent.planning.messages"),
            JsonUtils.getOrNullStr(obj, "snow.ai.observability.agent.planning.model"),
            JsonUtils.getOrNullStr(obj, "snow.ai.observability.agent.planning.response"),
            JsonUtils.getOrNullStr(obj, "snow.ai.observability.agent.planning.status"),
            JsonUtils.getOrNullStr(obj, "snow.ai.observability.agent.planning.status.code"),
            JsonUtils.getOrNullStr(obj, "snow.ai.observability.agent.planning.status.description"),
            JsonUtils.getAsIntOrNull(obj, "snow.ai.observability.agent.planning.token_count.input"),
            JsonUtils.getAsIntOrNull(obj, "snow.ai.observability.agent.planning.token_count.output"),
            JsonUtils.getAsIntOrNull(obj, "snow.ai.observability.agent.planning.token_count.total"),
            JsonUtils.getAsJsonArrayOrNull(obj, "snow.ai.observability.agent.planning.tool.description"),
            JsonUtils.getAsJsonArrayOrNull(obj, "snow.ai.observability.agent.planning.tool.name"),
            JsonUtils.getAsJsonArrayOrNull(obj, "snow.ai.observability.agent.planning.tool.parameters"),
            JsonUtils.getAsJsonArrayOrNull(obj, "snow.ai.observability.agent.planning.tool.type"),
            JsonUtils.getAsJsonArrayOrNull(obj, "snow.ai.observability.agent.planning.tool_selection.id"),
            JsonUtils.getAsJsonArrayOrNull(obj, "snow.ai.observability.agent.planning.tool_selection.name"),
            JsonUtils.getAsJsonArrayOrNull(obj, "snow.ai.observability.agent.planning.tool_selection.type"),
            JsonUtils.getAsJsonArrayOrNull(obj, "snow.ai.observability.agent.planning.tool_selection.argument.name"),
            JsonUtils.getAsJsonArrayOrNull(obj, "snow.ai.observability.agent.planning.tool_selection.argument.value"),
            JsonUtils.getAsJsonArrayOrNull(obj, "snow.ai.observability.agent.planning.tool_execution.id"),
            JsonUtils.getAsJsonArrayOrNull(obj, "snow.ai.observability.agent.planning.tool_execution.results")
    );
  }

  /**
   * Builds the messages in a fixed order: an optional system message, then the recorded planning
   * messages, then a single message carrying all tool execution results.
   */
  private LLMClient.SingleCompletionQuery getCompletionQuery() {
    val query = new LLMClient.SingleCompletionQuery();

    // The system message is added only if at least one instruction is non-blank, so the query
    // never starts with an empty system message.
    if (StringUtils.isNotBlank(planningInstruction) || StringUtils.isNotBlank(planningCustomOrchestrationInstructions)) {
      val instructions = new ArrayList<String>();

      if (StringUtils.isNotBlank(planningInstruction)) {
        instructions.add(planningInstruction);
      }

      if (StringUtils.isNotBlank(planningCustomOrchestrationInstructions)) {
        instructions.add(planningCustomOrchestrationInstructions);
      }

      // Example: instruction "Plan the steps" and custom instructions "Be brief" join into "Plan
      // the steps\nBe brief"; if only one is present, it is used alone.
      query.messages.add(new LLMClient.ChatMessage(LLMClient.ChatMessage.Role.SYSTEM.getValue(), String.join("\n", instructions)));
    }

    query.messages.addAll(SnowflakeInfraUtils.getChatMessages(planningMessages));

    // Execution ids and results are paired by index, and the loop runs to the size of the longer
    // array; entries from an array that is null are taken as null.
    int numTool = JsonUtils.maxArraySize(planningToolExecutionId, planningToolExecutionResults);
    if (numTool > 0) {
      // All tool results go into one message rather than one message per tool.
      val message = new LLMClient.ChatMessage();

      message.toolOutputs = new ArrayList<>();

      for (int toolIdx = 0; toolIdx < numTool; toolIdx++) {
        String toolId = planningToolExecutionId == null ? null : JsonUtils.getOrNullStr(planningToolExecutionId, toolIdx);
        String rawResult = planningToolExecutionResults == null ? null : JsonUtils.getOrNullStr(planningToolExecutionResults, toolIdx);

        val toolOutput = new LLMClient.ToolOutput();
        toolOutput.callId = toolId;
        toolOutput.output = rawResult;
        
        message.toolOutputs.add(toolOutput);
      }

      query.messages.add(message);
    }

    return query;
  }

  /**
   * The tools list is always created, so a step with no tool arrays logs an empty list rather than
   * leaving it unset.
   */
  private LLMClient.CompletionSettings getCompletionSettings() {
    val settings = new LLMClient.CompletionSettings();

    // The name, description, parameter and type arrays are read in parallel by index, up to the
    // length of the longest one.
    int toolNum = JsonUtils.maxArraySize(
            planningToolName,
            planningToolDescription,
            planningToolParameters,
            planningToolType
    );

    settings.tools = new ArrayList<>();
    for (int toolIdx = 0; toolIdx < toolNum; toolIdx++) {
      try {
        String toolName = planningToolName == null ? null : JsonUtils.getOrNullStr(planningToolName, toolIdx);
        String toolDescription = planningToolDescription == null ? null : JsonUtils.getOrNullStr(planningToolDescription, toolIdx);
        String toolParameter = planningToolParameters == null ? null : JsonUtils.getOrNullStr(planningToolParameters, toolIdx);
        String toolType = planningToolType == null ? null : JsonUtils.getOrNullStr(planningToolType, toolIdx);

        val tool = new LLMClient.FunctionTool();
        tool.function = new LLMClient.FunctionToolDesc();
        // The logged tool name joins type and name with a double underscore, e.g. type
        // "cortex_search" and name "docs" give "cortex_search__docs"; string concatenation turns a
        // missing part into "null".
        tool.function.name = toolType + "__" + toolName;
        tool.function.description = toolDescription;
        // The parameters are stored as a JSON string and parsed into an object; text that is not a
        // JSON object throws, and the catch below then drops this tool.
        if (toolParameter != null) {
          tool.function.setParameters(JSON.parse(toolParameter, JsonObject.class));
        }

        settings.tools.add(tool);
      } catch (Exception e) {
        logger.debugV(e, "Could not parse the available tool definition at index %s for Snowflake agent %s.%s.%s in trace '%s'. This tool will be omitted from the logged completion settings.", toolIdx, common.databaseName(), common.schemaName(), common.objectName(), common.threadId());
      }
    }

    return settings;
  }

  /**
   * Builds the function tool calls that the planning model selected, reading the selection arrays
   * in parallel by index; the result is never null but may be empty.
   */
  private @NonNull List<LLMClient.AbstractToolCall> getToolCalls() {
    int toolNum = JsonUtils.maxArraySize(
            planningToolSelectionId,
            planningToolSelectionType,
            planningToolSelectionArgumentName,
            planningToolSelectionArgumentValue
    );

    val tools = new ArrayList<LLMClient.AbstractToolCall>();
    for (int toolIdx = 0; toolIdx < toolNum; toolIdx++) {
      try {
        String selectionId = planningToolSelectionId == null ? null : JsonUtils.getOrNullStr(planningToolSelectionId, toolIdx);
        String selectionName = planningToolSelectionName == null ? null : JsonUtils.getOrNullStr(planningToolSelectionName, toolIdx);
        String selectionType = planningToolSelectionType == null ? null : JsonUtils.getOrNullStr(planningToolSelectionType, toolIdx);
        String selectionArgName = planningToolSelectionArgumentName == null ? null : JsonUtils.getOrNullStr(planningToolSelectionArgumentName, toolIdx);
        String selectionArgValue = planningToolSelectionArgumentValue == null ? null : JsonUtils.getOrNullStr(planningToolSelectionArgumentValue, toolIdx);

        val tool = new LLMClient.FunctionToolCall();
        // The call id joins selection type and id with a double underscore, in the same way as the
        // tool names in the settings.
        tool.id = selectionType + "__" + selectionId;
        // The index is the array position, so a call skipped after a parse failure leaves a gap in
        // the indices of the calls that follow.
        tool.index = toolIdx;
        tool.function = new LLMClient.FunctionToolCallInfo();
        tool.function.name = selectionName;

        // Argument names and values are kept as the raw strings under two fixed keys, e.g.
        // {"argumentNames":"query","argumentValues":"sales"}, and are not paired into separate
        // arguments.
        val args = new JsonObject();
        if (selectionArgName != null) {
          args.addProperty("argumentNames", selectionArgName);
        }
        if (selectionArgValue != null) {
          args.addProperty("argumentValues", selectionArgValue);
        }
        tool.function.arguments = JSON.json(args);
        tool.function.name = selectionName;

        tools.add(tool);
      } catch (Exception e) {
        logger.debugV(e, "Could not parse the selected tool call at index %s for Snowflake agent %s.%s.%s in trace '%s'. This tool call will be omitted from the logged response.", toolIdx, common.databaseName(), common.schemaName(), common.objectName(), common.threadId());
      }
    }

    return tools;
  }

  /**
   * Assembles the completion output from the recorded status, response text, token counts and
   * selected tool calls.
   */
  private LLMClient.@NotNull SimpleCompletionResponseOrError getSimpleCompletionResponseOrError() {
    Integer inputTokens = planningTokenCountInput;
    Integer outputTokens = planningTokenCountOutput;
    // A recorded total wins; otherwise the total is input plus output when both are present (120 +
    // 30 gives 150), and null when either one is missing.
    Integer totalTokens = planningTokenCountTotal != null
            ? planningTokenCountTotal
            : inputTokens != null && outputTokens != null ? inputTokens + outputTokens : null;

    val response = LLMClient.SimpleCompletionResponseOrError.blank();
    // A null or non-matching status marks the step as failed, and the code and combined message
    // are then attached.
    response.ok = RecordAttributes.STATUS_SUCCESS.equalsIgnoreCase(planningStatus);
    if (!response.ok) {
      response.errorCode = planningStatusCode;
      response.errorMessage = RecordAttributes.buildStatusErrorMessage(planningStatus, planningStatusCode, planningStatusDescription);
    }
    response.text = planningResponse;
    response.promptTokens = inputTokens;
    response.completionTokens = outputTokens;
    response.totalTokens = totalTokens;
    // The counts are always flagged as estimated, whatever their source.
    response.tokenCountsAreEstimated = true;
    response.toolCalls = getToolCalls();

    return response;
  }
}
