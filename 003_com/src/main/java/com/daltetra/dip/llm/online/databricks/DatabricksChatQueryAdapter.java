/*
 * Turns generic chat messages and core completion settings into a DatabricksChatQuery. Each
 * message is converted by the OpenAI payload message adapter. Each optional setting is copied only
 * when present. Tool parameter schemas are passed through a compatibility enhancer that the model
 * supplies.
 */
package com.daltetra.dip.llm.online.databricks;

import com.daltetra.dip.connections.DatabricksLLMConnection;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.openai.api.chatcompletions.OpenAIChatPayloadMessageAdapter;
import com.daltetra.dip.llm.online.openai.api.chatcompletions.OpenAIChatPayloadToolAdapter;
import com.daltetra.dip.llm.online.openai.api.chatcompletions.OpenAIChatQuery;
import com.daltetra.dip.llm.utils.json_schema.JSONSchemaCompatibilityEnhancer;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class DatabricksChatQueryAdapter {
    /**
     * Holds only static methods, so the private constructor blocks instances.
     */
    private DatabricksChatQueryAdapter() {
    }
    public static DatabricksChatQuery adapt(DatabricksLLMConnection.DatabricksLLMModel model, List<LLMClient.ChatMessage> messages, CoreCompletionSettings ccs) {
        DatabricksChatQuery query = new DatabricksChatQuery();
        // One input message may become several OpenAI messages, and flatMap keeps their order. For
        // example, two inputs that yield 1 and 2 messages give three entries.
        query.messages = messages.stream()
                .map(OpenAIChatPayloadMessageAdapter::adapt)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        if (ccs.maxTokens != null) {
            query.max_tokens = ccs.maxTokens;
        }
        // The model whose provider id equals this literal never gets temperature, top_k or top_p,
        // even when they are set. Every other model gets each of them when it is non-null.
        if (ccs.temperature != null && !"databricks-claude-sonnet-5".equals(model.providerId)) {
            query.temperature = ccs.temperature;
        }
        if (ccs.topK != null && !"databricks-claude-sonnet-5".equals(model.providerId)) {
            query.top_k = ccs.topK;
        }
        if (ccs.topP != null && !"databricks-claude-sonnet-5".equals(model.providerId)) {
            query.top_p = ccs.topP;
        }
        // An empty stop list is handled like null, so stop stays unset instead of becoming an
        // empty list.
        if (ccs.stopSequences != null && !ccs.stopSequences.isEmpty()) {
            query.stop = ccs.stopSequences;
        }
        if (ccs.toolChoice != null) {
            query.tool_choice = OpenAIChatPayloadToolAdapter.adaptToolChoice(ccs.toolChoice);
        }
        if (ccs.tools != null && !ccs.tools.isEmpty()) {
            query.tools = ccs.tools.stream().map(t -> DatabricksChatQueryAdapter.adaptTool(model, t)).collect(Collectors.toList());
        }
        return query;
    }

    /**
     * Converts one tool with the OpenAI tool adapter. If the tool has a parameter schema, that
     * schema is rewritten through the model's enhancer provider; otherwise the converted tool is
     * returned unchanged.
     */
    private static OpenAIChatQuery.FunctionTool adaptTool(DatabricksLLMConnection.DatabricksLLMModel model, LLMClient.AbstractTool tool) {
        OpenAIChatQuery.FunctionTool ft = OpenAIChatPayloadToolAdapter.adapt(tool);
        if (ft.function.parameters != null) {
            ft.function.parameters = JSONSchemaCompatibilityEnhancer.enhance(ft.function.parameters, model.getJsonSchemaCompatibilityEnhancerProvider());
        }
        return ft;
    }
}
