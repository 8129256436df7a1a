/*
 * Command for one completion query, with its settings, a flattened prompt text and a flag for
 * streamed output.
 */
package com.daltetra.dip.llm.io.commands;

import com.daltetra.dip.llm.online.LLMClient;

import java.util.stream.Collectors;

public class ProcessSinglePromptCommand extends PythonServerCommand {
    public LLMClient.SingleCompletionQuery query;
    public LLMClient.CompletionSettings settings;
    public String prompt;
    public boolean stream;

    public ProcessSinglePromptCommand(LLMClient.SingleCompletionQuery q, LLMClient.CompletionSettings settings, boolean stream) {
        this.query = q;
        this.settings = settings;
        // Joins the text of every message with newlines, so messages "Hi" and "Bye" give
        // "Hi\nBye". A null q or a null message list fails here with a NullPointerException.
        this.prompt = q.messages.stream().map(LLMClient.ChatMessage::getTextEvenIfNotTextOnly).collect(Collectors.joining("\n"));
        this.stream = stream;
    }

    // JAVA/PY ONLY
    private ProcessSinglePromptCommand() {}
}
