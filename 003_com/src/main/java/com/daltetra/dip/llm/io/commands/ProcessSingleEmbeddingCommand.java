/*
 * Command carrying one embedding query and its settings for the Python side. The package-private
 * no-argument constructor leaves both fields null.
 */
package com.daltetra.dip.llm.io.commands;

import com.daltetra.dip.llm.online.LLMClient;

public class ProcessSingleEmbeddingCommand extends PythonServerCommand {
    LLMClient.EmbeddingQuery query;
    LLMClient.EmbeddingSettings settings;

    public ProcessSingleEmbeddingCommand(LLMClient.EmbeddingQuery query, LLMClient.EmbeddingSettings settings) {
        this.query = query;
        this.settings = settings;
    }

    // JAVA/PY ONLY
    ProcessSingleEmbeddingCommand() {}
}
