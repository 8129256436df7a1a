/*
 * Command carrying one image generation query for the Python side. The no-argument constructor
 * leaves the query null.
 */
package com.daltetra.dip.llm.io.commands;

import com.daltetra.dip.llm.online.LLMClient;

public class ProcessSingleImageGenerationCommand extends PythonServerCommand {
    LLMClient.ImageGenerationQuery query;

    public ProcessSingleImageGenerationCommand(LLMClient.ImageGenerationQuery query) {
        this.query = query;
    }

    // JAVA/PY ONLY
    ProcessSingleImageGenerationCommand() {}
}
