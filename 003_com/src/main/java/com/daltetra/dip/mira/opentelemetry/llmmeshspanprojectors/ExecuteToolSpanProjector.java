/*
 * Projects an OpenTelemetry execute_tool span onto an LLMMeshTraceSpan in place. It copies the
 * gen_ai.tool.* metadata into span.attributes, then builds an AgentToolInput and an
 * AgentToolOutput and stores them on the span. Span attributes take precedence: the external input
 * messages and the external output text are read only when the matching attribute is absent.
 */
package com.daltetra.dip.mira.opentelemetry.llmmeshspanprojectors;

import com.daltetra.dip.agents.tools.AgentToolRunner;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ExecuteToolSpanProjector {

    private static final DKULogger logger = DKULogger.getLogger("dip.mira.infras.opentelemetryspan.executetool");


    /**
     * Reached from the SpanProjectors dispatch when gen_ai.operation.name is "execute_tool".
     * Either external argument may be null, in which case only the attributes feed the span.
     */
    public static void convertWithExternalIO(@Nonnull LLMClient.LLMMeshTraceSpan span,
                                             @Nonnull JsonObject attributes,
                                             @Nullable SpanProjectors.ExternalInput externalInput,
                                             @Nullable SpanProjectors.ExternalOutput externalOutput) {
        normalizeExecuteToolMetadata(span, attributes);
        setToolInput(span, attributes, externalInput);
        setToolOutput(span, attributes, externalOutput);
    }


    /**
     * Copies the OpenTelemetry `gen_ai.tool.*` attributes (call id, name, description, type) onto the span.
     */
    private static void normalizeExecuteToolMetadata(@Nonnull LLMClient.LLMMeshTraceSpan span,
                                                     @Nonnull JsonObject attributes) {
        JsonUtils.addFieldIfNotNull(span.attributes, "toolId", JsonUtils.getOrNullStr(attributes, "gen_ai.tool.call.id"));
        JsonUtils.addFieldIfNotNull(span.attributes, "toolName", JsonUtils.getOrNullStr(attributes, "gen_ai.tool.name"));
        JsonUtils.addFieldIfNotNull(span.attributes, "toolDescription", JsonUtils.getOrNullStr(attributes, "gen_ai.tool.description"));
        JsonUtils.addFieldIfNotNull(span.attributes, "toolType", JsonUtils.getOrNullStr(attributes, "gen_ai.tool.type"));
    }


    /**
     * Uses `gen_ai.tool.call.arguments` as tool input; without it, merges the JSON content of the
     * tool and assistant messages of the external input, non-object values becoming "argN" entries.
     */
    private static void setToolInput(@Nonnull LLMClient.LLMMeshTraceSpan span,
                                     @Nonnull JsonObject attributes,
                                     @Nullable SpanProjectors.ExternalInput externalInput) {
        var toolInput = new AgentToolRunner.AgentToolInput();

        // Arguments may arrive as a JSON object, which is used as is, or as a string, which is
        // wrapped as {"input": "<string>"}. Either way the stored input is a JsonObject.
        JsonObject argumentsJsonObject = JsonUtils.getAsJsonObjectOrNull(attributes, "gen_ai.tool.call.arguments");
        if (argumentsJsonObject != null) {
            toolInput.input = argumentsJsonObject;
        } else {
            String input = JsonUtils.getOrNullStr(attributes, "gen_ai.tool.call.arguments");
            if (input != null) {
                JsonObject inputJsonObject = new JsonObject();
                inputJsonObject.addProperty("input", input);
                toolInput.input = inputJsonObject;
            }
        }

        // This fallback runs only when the attributes gave no arguments. Roles are compared
        // case-insensitively with the TOOL and ASSISTANT values, and messages with any other role
        // are ignored.
        if (toolInput.input == null && externalInput != null && externalInput.messages() != null) {
            List<LLMClient.ChatMessage> chatMessages = externalInput.messages()
                    .stream()
                    .filter(message -> message.role.equalsIgnoreCase(LLMClient.ChatMessage.Role.TOOL.getValue()) ||
                            message.role.equalsIgnoreCase(LLMClient.ChatMessage.Role.ASSISTANT.getValue()))
                    .toList();

            JsonObject input = new JsonObject();
            // cpt numbers non-object JSON values in encounter order across all messages, and rises
            // only for them. For example, messages with texts "42", "{\"a\":1}" and "true" give
            // {"arg0":42,"a":1,"arg1":true}.
            int cpt = 0;
            for (LLMClient.ChatMessage chatMessage : chatMessages) {
                String rawInput = chatMessage.getText();
                if (rawInput == null) {
                    continue;
                }
                // Messages whose text is null or parses to null contribute nothing and do not
                // advance cpt.
                JsonElement inputJson = JSON.parse(rawInput, JsonElement.class);
                if (inputJson == null) {
                    continue;
                }
                JsonObject inputJsonObject = JsonUtils.getAsJsonObjectOrNull(inputJson);
                if (inputJsonObject == null) {
                    // Gson's add replaces an existing member, so a generated argN overwrites an
                    // object key of the same name from an earlier message.
                    input.add("arg" + cpt++, inputJson);
                } else {
                    // The first message to supply a key keeps it, and later duplicates are only
                    // logged.
                    for (Map.Entry<String, JsonElement> entry : inputJsonObject.entrySet()) {
                        if (input.has(entry.getKey())) {
                            logger.debugV("Skipping duplicate tool input key '%s' while merging chat message inputs", entry.getKey());
                        } else {
                            input.add(entry.getKey(), entry.getValue());
                        }
                    }
                }
            }
            // When the fallback runs but no message contributes, the input becomes an empty object
            // rather than null.
            toolInput.input = input;
        }

        span.setToolInput(toolInput);
    }


    private static void setToolOutput(@Nonnull LLMClient.LLMMeshTraceSpan span,
                                      @Nonnull JsonObject attributes,
                                      @Nullable SpanProjectors.ExternalOutput externalOutput) {
        var toolOutput = new AgentToolRunner.AgentToolOutput();
        // The result attribute is taken as any JSON element. The external text is wrapped as a
        // JSON string only when that attribute is missing. error.type is read separately, so the
        // output and the error can both be set.
        toolOutput.output = JsonUtils.getOrNull(attributes, "gen_ai.tool.call.result");
        if (toolOutput.output == null && externalOutput != null && externalOutput.text() != null) {
            toolOutput.output = new JsonPrimitive(externalOutput.text());
        }
        toolOutput.error = JsonUtils.getOrNullStr(attributes, "error.type");
        span.setToolOutput(toolOutput);
    }
}
