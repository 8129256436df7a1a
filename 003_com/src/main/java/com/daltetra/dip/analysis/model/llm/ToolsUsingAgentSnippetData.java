/*
 * Adds tools-using agent settings, starting from a default instance, to the LLM snippet fields.
 */
package com.daltetra.dip.analysis.model.llm;

import com.daltetra.dip.dao.SavedModel;

public class ToolsUsingAgentSnippetData extends LLMModelSnippetData {
    public SavedModel.ToolsUsingAgentSettings toolsUsingAgentSettings = new SavedModel.ToolsUsingAgentSettings();
}
