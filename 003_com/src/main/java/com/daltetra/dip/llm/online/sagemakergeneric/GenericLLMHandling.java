/*
 * Defines the supported model families and what each one allows. Each constant can carry a
 * temperature range, a top-k range and a flag saying whether it is a chat variant. The static
 * formatter turns a list of chat messages into one raw prompt string, and it only does so for the
 * Llama 2, Llama 3 and plain Mistral families. Every other family is rejected by the formatter.
 */
package com.daltetra.dip.llm.online.sagemakergeneric;

import com.daltetra.dip.llm.EnrichedLLMStructuredRef.FieldRange;
import com.daltetra.dip.llm.online.LLMClient.ChatMessage;

import java.util.List;

/**
 * Constants declared without arguments go through the no-argument constructor, so both of their
 * ranges are null and they are not chat models.
 */
public enum GenericLLMHandling {
    AMAZON_NOVA(new FieldRange(0.0, 500.0, 1.0)), // temperature
    AMAZON_TITAN(new FieldRange(0.0, 1.0, 0.01)), // temperature
    AMAZON_TITAN_TEXT_EMBEDDING,
    AMAZON_TITAN_TEXT_IMAGE_EMBEDDING,
    AMAZON_NOVA_TEXT_IMAGE_EMBEDDING,
    /**
     * The chat variants reuse the same ranges as their non-chat sibling, and only the third
     * argument set to true tells them apart.
     */
    ANTHROPIC_CLAUDE_CHAT(new FieldRange(0.0, 1.0, 0.01), new FieldRange(0.0, 500.0, 1.0), true), // temperature, top k
    ANTHROPIC_CLAUDE(new FieldRange(0.0, 1.0, 0.01), new FieldRange(0.0, 500.0, 1.0)), // temperature, top k
    AI21_J2(new FieldRange(0.0, 1.0, 0.01)), // temperature
    AI21_SUMMARIZE,
    COHERE_COMMAND_CHAT(new FieldRange(0.0, 1.0, 0.01), new FieldRange(0.0, 500.0, 1.0), true), // temperature, top k
    COHERE_COMMAND(new FieldRange(0.0, 5.0, 0.05), new FieldRange(0.0, 500.0, 1.0)), // temperature, top k
    COHERE_EMBED,
    COHERE_RERANK,
    /**
     * The top-k maximum is written as 1E8 + 0.0 and stays a double like every other bound.
     */
    HUGGING_FACE(new FieldRange(0.0, 100.0, 0.1), new FieldRange(0.0, 1E8 + 0.0, 1.0)), // temperature, top k
    META_LLAMA_2_BEDROCK(new FieldRange(0.0, 1.0, 0.01)), // temperature
    META_LLAMA_3_BEDROCK(new FieldRange(0.0, 1.0, 0.01)), // temperature
    META_LLAMA_2_SAGEMAKER(new FieldRange(0.0, 1.0, 0.01)), // temperature
    /**
     * Top k is explicitly null here, so this family exposes only a temperature range while still
     * being a chat model.
     */
    OPENAI_RESPONSES(new FieldRange(0.0, 2.0, 0.02), null, true), // temperature
    STABILITYAI_STABLE_DIFFUSION_10,
    STABILITYAI_STABLE_IMAGE_CORE,
    STABILITYAI_STABLE_DIFFUSION_3,
    STABILITYAI_STABLE_IMAGE_ULTRA,
    MISTRAL_AI_CHAT(new FieldRange(0.0, 1.0, 0.01), new FieldRange(0.0, 200.0, 1.0), true), // temperature, top k
    MISTRAL_AI(new FieldRange(0.0, 1.0, 0.01), new FieldRange(0.0, 200.0, 1.0)), // temperature, top k
    DEEPSEEK(new FieldRange(0.0, 1.0, 0.01)), // temperature
    GENERIC_CONVERSE(new FieldRange(0.0, 1.0, 0.01)), // temperature
    /**
     * This is the only constant built with the no-argument FieldRange constructor for both ranges
     * rather than with explicit bounds.
     */
    FULLY_CUSTOM(new FieldRange(), new FieldRange());

    /**
     * Holds null when the constant was declared without a temperature range.
     */
    public final FieldRange temperatureRange;
    /**
     * Holds null when the constant was declared without a top-k range, for example
     * OPENAI_RESPONSES or any single-range constant.
     */
    public final FieldRange topKRange;
    public final boolean isChatModel;

    /**
     * The shorter constructors all delegate here and fill the missing arguments with null and
     * false.
     */
    private GenericLLMHandling(FieldRange temperatureRange, FieldRange topKRange, boolean isChatModel) {
        this.temperatureRange = temperatureRange;
        this.topKRange = topKRange;
        this.isChatModel = isChatModel;
    }
    private GenericLLMHandling(FieldRange temperatureRange, FieldRange topKRange) {
        this(temperatureRange, topKRange, false);
    }
    private GenericLLMHandling(FieldRange temperatureRange) {
        this(temperatureRange, null, false);
    }

    private GenericLLMHandling() {
        this(null, null, false);
    }

    /**
     * Appends role markers and message texts into one StringBuilder in list order, and returns the
     * result as the prompt for families that take raw text.
     */
    public static String getFormattedPromptContent(List<ChatMessage> chatMessages, GenericLLMHandling handlingMode) {
        StringBuilder sb = new StringBuilder();
        switch(handlingMode) {
            case META_LLAMA_2_BEDROCK:
            case META_LLAMA_2_SAGEMAKER:
                // Example trace with messages system S, user U1, assistant A1 and user U2:
                // "<s>[INST] <<SYS>>\nS\n<</SYS>>\n\nU1 [/INST] A1</s><s>[INST]U2 [/INST]".
                sb.append("<s>[INST] ");
                for (int idx = 0; idx < chatMessages.size(); idx ++) {
                    ChatMessage msg = chatMessages.get(idx);
                    // The three role checks are independent, so a message whose role is none of
                    // system, user or assistant adds nothing.
                    if ("system".equals(msg.role)) {
                        sb.append("<<SYS>>\n");
                        sb.append(msg.getText());
                        sb.append("\n<</SYS>>\n\n");
                    }
                    if ("user".equals(msg.role)) {
                        sb.append(msg.getText());
                        sb.append(" [/INST]");
                    }
                    if ("assistant".equals(msg.role)) {
                        sb.append(" ");
                        sb.append(msg.getText());
                        sb.append("</s>");
                        // A new instruction block is opened only when more messages follow, so a
                        // final assistant message closes with "</s>" alone.
                        if (idx < chatMessages.size() - 1) {
                            sb.append("<s>[INST]");
                        }
                    }
                }
                break;
            case META_LLAMA_3_BEDROCK:
                sb.append("<|begin_of_text|>");
                for (ChatMessage msg : chatMessages) {
                    // Unlike the Llama 2 branch, any role string is written into the header as
                    // given, so no message is skipped.
                    sb.append("<|start_header_id|>").append(msg.role).append("<|end_header_id|>");
                    sb.append("\n\n");
                    sb.append(msg.getText());
                    sb.append("<|eot_id|>");
                }
                // The trailing assistant header leaves the prompt open, so the model's completion
                // becomes the assistant reply.
                sb.append("<|start_header_id|>assistant<|end_header_id|>\n");
                // now we let the model complete
                break;
            case MISTRAL_AI:
                sb.append("<s>[INST] ");
                for (int idx = 0; idx < chatMessages.size(); idx ++) {
                    ChatMessage msg = chatMessages.get(idx);
                    // A system message is not fenced by tags here and is only set apart by
                    // newlines inside the first instruction block.
                    if ("system".equals(msg.role)) {
                        sb.append("\n");
                        sb.append(msg.getText());
                        sb.append("\n");
                    }
                    if ("user".equals(msg.role)) {
                        sb.append(msg.getText());
                        sb.append(" [/INST]");
                    }
                    if ("assistant".equals(msg.role)) {
                        sb.append(msg.getText());
                        sb.append("</s> ");
                        // Same rule as the Llama 2 branch: "[INST] " is appended only when another
                        // message follows the assistant turn.
                        if (idx < chatMessages.size() - 1) {
                            sb.append("[INST] ");
                        }
                    }
                }
                break;
            default:
                // This also covers the chat variants such as MISTRAL_AI_CHAT, so callers must only
                // send the three raw-prompt families here.
                throw new IllegalArgumentException("Not a handling mode that needs to format a prompt: " + handlingMode);
        }
        return sb.toString();
    }
}
