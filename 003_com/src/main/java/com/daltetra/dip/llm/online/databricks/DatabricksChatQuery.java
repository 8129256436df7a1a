/*
 * Request body posted to a Databricks serving endpoint, built from OpenAI chat message and tool
 * types; the field names are the JSON keys, and unset fields stay null.
 */
package com.daltetra.dip.llm.online.databricks;

import com.daltetra.dip.llm.online.openai.api.chatcompletions.OpenAIChatQuery;

import java.util.List;

import org.jspecify.annotations.Nullable;

public class DatabricksChatQuery {
    public List<OpenAIChatQuery.Message> messages;
    public Integer max_tokens;
    public Double temperature;
    public Integer top_k;
    public Double top_p;
    public @Nullable Boolean stream;
    public @Nullable List<String> stop;
    public OpenAIChatQuery.@Nullable ToolChoice tool_choice;
    public @Nullable List<OpenAIChatQuery.FunctionTool> tools;
}
