/*
 * Builds an SQL assistant chat request for the gateway and turns the reply into an
 * SQLAssistantGatewayResult. buildRequest sends, in order, a dialect-specific system prompt, the
 * previous history kept in a PreparedContext, and a final user message combining the question,
 * table descriptions, current SQL and error context. It registers one tool whose schema comes from
 * SQLAssistantToolOutput and sets the tool choice to required, so the answer arrives as that tool
 * call's arguments. parseResponse reads those arguments back, turns blank SQL fields into null,
 * and copies the context's truncation flags into the result; malformed replies raise IOException.
 */
package com.daltetra.dip.aigenerations.sqlassistant;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.models.RuntimeMessageRole;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatResponse;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayToolCall;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaGenerator;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public final class SQLAssistantChatHelper {
    /**
     * Used both to declare the tool and to check that the returned call is that tool, so the two
     * cannot drift apart.
     */
    private static final String TOOL_NAME = "submit_sql_assistant_answer";

    private final SQLAssistantPromptBuilder promptBuilder = new SQLAssistantPromptBuilder();

    public CobuildGatewayChatRequest buildRequest(
            AuthCtx authCtx,
            CobuildGatewayChatRequest.UsagePurpose usagePurpose,
            SQLAssistantContextBuilder.PreparedContext preparedContext,
            SQLAssistantGatewayQuery query
    ) {
        CobuildGatewayChatRequest request = CobuildGatewayChatRequest.of(authCtx, usagePurpose, "sql-assistant");
        request.telemetryEnabled = query.telemetryEnabled;
        request.messages.add(systemMessage(promptBuilder.buildSystemPrompt(query.dialect)));
        // History goes through the same mapper that SQLAssistantContextBuilder uses for budgeting.
        // Messages it maps to null are left out here too, so the history sent matches what was
        // counted.
        request.messages.addAll(preparedContext.previousConversationHistory().stream()
                .map(SQLAssistantHistoryMessageMapper::toGatewayHistoryMessage)
                .filter(Objects::nonNull)
                .toList());
        request.messages.add(userMessage(promptBuilder.buildFinalUserMessage(
                query.userMessage,
                preparedContext.tableDescriptions(),
                query.currentSqlQuery,
                query.currentErrorContext
        )));
        request.tools.add(toolDefinition(
                TOOL_NAME,
                "Return the SQL Assistant answer with optional SQL and query name fields.",
                JsonSchemaGenerator.generateSchema(SQLAssistantToolOutput.class)
        ));
        // Forces a tool call instead of free text, which requireSingleToolOutput depends on
        // because plain content is never read.
        request.toolChoicePolicy = new JsonPrimitive("required");
        return request;
    }

    public SQLAssistantGatewayResult parseResponse(
            CobuildGatewayChatResponse response,
            SQLAssistantContextBuilder.PreparedContext preparedContext
    ) throws IOException {
        // The answer is copied as given, while empty SQL fields become null so callers can test
        // for presence.
        SQLAssistantToolOutput output = requireSingleToolOutput(response);
        return new SQLAssistantGatewayResult(
                response.requestId,
                new SQLAssistantGatewayResult.SQLAssistantOutput(
                        output.answer,
                        blankToNull(output.sqlQuery),
                        blankToNull(output.sqlQueryName)
                ),
                preparedContext.tablesTruncated(),
                preparedContext.conversationTruncated()
        );
    }

    /**
     * Checks run in order: a null response, then no tool calls, then a wrong tool name or
     * non-object arguments, each with its own IOException message. Only the first tool call is
     * inspected and any later ones are ignored.
     */
    private SQLAssistantToolOutput requireSingleToolOutput(CobuildGatewayChatResponse response) throws IOException {
        if (response == null) {
            throw new IOException("SQL Assistant returned no response");
        }
        if (response.toolCalls == null || response.toolCalls.isEmpty()) {
            throw new IOException("SQL Assistant returned no structured output");
        }
        CobuildGatewayToolCall toolCall = response.toolCalls.get(0);
        if (!TOOL_NAME.equals(toolCall.name) || toolCall.args == null || !toolCall.args.isJsonObject()) {
            throw new IOException("SQL Assistant returned an unexpected structured output");
        }
        return JSON.parse(toolCall.args, SQLAssistantToolOutput.class);
    }

    private static CobuildGatewayChatRequest.Message systemMessage(String content) {
        CobuildGatewayChatRequest.Message message = new CobuildGatewayChatRequest.Message();
        message.role = RuntimeMessageRole.system;
        // The text is wrapped as a JSON element; SQLAssistantContextBuilder reads message content
        // back with getAsString when counting tokens.
        message.content = JSON.toJsonElement(content);
        return message;
    }

    private static CobuildGatewayChatRequest.Message userMessage(String content) {
        CobuildGatewayChatRequest.Message message = new CobuildGatewayChatRequest.Message();
        message.role = RuntimeMessageRole.user;
        message.content = JSON.toJsonElement(content);
        return message;
    }

    private static CobuildGatewayChatRequest.ToolDefinition toolDefinition(String name, String description, JsonObject schema) {
        CobuildGatewayChatRequest.ToolDefinition definition = new CobuildGatewayChatRequest.ToolDefinition();
        definition.name = name;
        definition.description = description;
        definition.parametersSchema = schema;
        return definition;
    }

    /**
     * The schema tells the model to leave unused fields empty, so an empty or whitespace-only
     * value such as "  " is treated the same as absent.
     */
    private static @Nullable String blankToNull(@Nullable String value) {
        return StringUtils.isBlank(value) ? null : value;
    }

    /**
     * Field order and JsonSchemaDoc texts feed the tool schema the model fills.
     */
    static class SQLAssistantToolOutput {
        @JsonSchemaDoc("Conversational answer shown to the user.")
        public String answer;
        @JsonSchemaDoc("Final SQL query to return when generating or modifying SQL. Leave empty otherwise.")
        public @Nullable String sqlQuery;
        @JsonSchemaDoc("Short title for the SQL query when sqlQuery is returned. Leave empty otherwise.")
        public @Nullable String sqlQueryName;
    }
}
