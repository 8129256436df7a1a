/*
 * Translates a provider-neutral chat history plus completion settings into Bedrock Converse
 * requests, in blocking (adapt) and streaming (adaptStreaming) form. Both entry points run the
 * same pipeline. toMessages and toSystemMessages split the history into conversation messages and
 * system blocks. An optional cache point is appended to the last message. Then inference settings,
 * structured-output config, provider-specific extra fields, tool configuration and guardrail
 * settings are attached in turn. Per-provider differences are chosen by the GenericLLMHandling
 * value and, for some reasoning options, by substrings of the model id. Every helper is static and
 * keeps no state apart from the shared logger, and unsupported input is reported by throwing while
 * the request is built.
 */
package com.daltetra.dip.llm.online.bedrock.converse;

import com.daltetra.dip.llm.online.LLMChatMessageUtils;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.bedrock.RawBedrockClient;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.sagemakergeneric.GenericLLMHandling;
import com.daltetra.dip.llm.utils.json_schema.JSONSchemaCompatibilityEnhancer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.SdkBytes;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.document.Document;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.protocols.json.internal.unmarshall.document.DocumentUnmarshaller;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.protocols.jsoncore.JsonNodeParser;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.CachePointBlock;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.CachePointType;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ContentBlock;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ConversationRole;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ConverseRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ConverseStreamRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.GuardrailConfiguration;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.GuardrailStreamConfiguration;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.GuardrailTrace;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ImageBlock;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ImageFormat;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ImageSource;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.InferenceConfiguration;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.JsonSchemaDefinition;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.Message;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.OutputConfig;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.OutputFormat;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.OutputFormatStructure;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.OutputFormatType;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ReasoningContentBlock;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ReasoningTextBlock;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.SystemContentBlock;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.Tool;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ToolConfiguration;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ToolInputSchema;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ToolResultBlock;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ToolResultContentBlock;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ToolUseBlock;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.utils.builder.SdkBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class ConverseChatQueryAdapter {

    /**
     * Private constructor: the class offers only static methods and is not meant to be
     * instantiated.
     */
    private ConverseChatQueryAdapter() {}

    /**
     * Builds a blocking ConverseRequest. Conversation messages and system blocks are extracted
     * from the same history independently, so system messages may appear anywhere in it and are
     * all gathered in their original order.
     */
    public static ConverseRequest adapt(List<LLMClient.ChatMessage> messages, RawBedrockClient.Settings settings, CoreCompletionSettings ccs, AuthCtx authCtx) {
        ConverseRequest.Builder queryBuilder = ConverseRequest.builder();
        List<Message> adaptedMessages = toMessages(messages, authCtx);
        List<SystemContentBlock> systemBlocks = toSystemMessages(messages);
        logger.trace(() -> "System blocks being sent to Bedrock Converse API: " + JSON.prettyLog(systemBlocks));
        // The cache point goes after the content of the last message; for example, with three
        // messages idx is 2. With no messages nothing is added, since there is no message to
        // patch.
        if (!adaptedMessages.isEmpty() && settings.enableAutomaticCaching) {
            adaptedMessages = addAutomaticCachePointToMessage(adaptedMessages, adaptedMessages.size() - 1);
        }
        // The logging lambda below needs an effectively final variable, and adaptedMessages may
        // have been reassigned by the caching step.
        final List<Message> finalAdaptedMessages = adaptedMessages;
        logger.trace(() -> "Messages being sent to Bedrock Converse API: " + JSON.prettyLog(finalAdaptedMessages));
        queryBuilder
                .system(systemBlocks)
                .messages(adaptedMessages)
                .inferenceConfig(getInferenceConfiguration(ccs))
                .modelId(settings.modelId);

        // A null OutputConfig is passed when no structured output is requested, so plain-text
        // requests carry no output format.
        queryBuilder.outputConfig(buildOutputConfig(ccs.responseFormat));

        // Provider-specific parameters that InferenceConfiguration does not model, such as top-k
        // and reasoning settings, travel through additionalModelRequestFields.
        Document additionalFields = adaptAdditionalFields(ccs, settings.handling, settings.modelId);
        if (!additionalFields.isNull()) {
            queryBuilder.additionalModelRequestFields(additionalFields);
        }

        // Tool configuration is attached only when at least one tool is declared, so a tool choice
        // given without tools is dropped.
        if (ccs.tools != null && !ccs.tools.isEmpty()) {
            queryBuilder.toolConfig(adaptToolConfig(ccs, settings.handling));
        }

        if (settings.hasGuardrail()) {
            // The lambda parameter is a GuardrailConfiguration.Builder here, which selects the
            // blocking overload of configureGuardrail.
            queryBuilder.guardrailConfig(builder -> configureGuardrail(builder, settings));
        }

        return queryBuilder.build();
    }

    /**
     * Streaming counterpart of adapt that applies the same steps in the same order to a
     * ConverseStreamRequest builder. A change to one method must be mirrored in the other to keep
     * both paths sending the same request.
     */
    public static ConverseStreamRequest adaptStreaming(List<LLMClient.ChatMessage> messages, RawBedrockClient.Settings settings, CoreCompletionSettings ccs, AuthCtx authCtx) {
        ConverseStreamRequest.Builder queryBuilder = ConverseStreamRequest.builder();
        List<Message> adaptedMessages = toMessages(messages, authCtx);
        List<SystemContentBlock> systemBlocks = toSystemMessages(messages);
        logger.trace(() -> "System blocks being sent to Bedrock Converse API: " + JSON.prettyLog(systemBlocks));
        if (!adaptedMessages.isEmpty() && settings.enableAutomaticCaching) {
            adaptedMessages = addAutomaticCachePointToMessage(adaptedMessages, adaptedMessages.size() - 1);
        }
        final List<Message> finalAdaptedMessages = adaptedMessages;
        logger.trace(() -> "Messages being sent to Bedrock Converse API: " + JSON.prettyLog(finalAdaptedMessages));
        queryBuilder
                .system(systemBlocks)
                .messages(adaptedMessages)
                .inferenceConfig(getInferenceConfiguration(ccs))
                .modelId(settings.modelId);
        queryBuilder.outputConfig(buildOutputConfig(ccs.responseFormat));
        Document additionalFields = adaptAdditionalFields(ccs, settings.handling, settings.modelId);
        if (!additionalFields.isNull()) {
            queryBuilder.additionalModelRequestFields(additionalFields);
        }
        if (ccs.tools != null && !ccs.tools.isEmpty()) {
            queryBuilder.toolConfig(adaptToolConfig(ccs, settings.handling));
        }
        if (settings.hasGuardrail()) {
            // Here the builder is a GuardrailStreamConfiguration.Builder, which resolves to the
            // streaming overload of configureGuardrail.
            queryBuilder.guardrailConfig(builder -> configureGuardrail(builder, settings));
        }
        return queryBuilder.build();
    }

    /**
     * Copies the guardrail id and version from settings and enables tracing only when requested.
     * When enableGuardrailTrace is false, the trace field is left unset rather than explicitly
     * disabled.
     */
    private static GuardrailConfiguration.Builder configureGuardrail(GuardrailConfiguration.Builder builder, RawBedrockClient.Settings settings) {
        builder
                .guardrailIdentifier(settings.guardrailIdentifier)
                .guardrailVersion(settings.guardrailVersion);
        if (settings.enableGuardrailTrace) {
            builder.trace(GuardrailTrace.ENABLED);
        }
        return builder;
    }

    /**
     * Applies the same settings as the blocking overload, but to the streaming guardrail builder
     * type.
     */
    private static GuardrailStreamConfiguration.Builder configureGuardrail(GuardrailStreamConfiguration.Builder builder, RawBedrockClient.Settings settings) {
        builder
                .guardrailIdentifier(settings.guardrailIdentifier)
                .guardrailVersion(settings.guardrailVersion);
        if (settings.enableGuardrailTrace) {
            builder.trace(GuardrailTrace.ENABLED);
        }
        return builder;
    }

    /**
     * Each message whose role is exactly "system" becomes one text system block, in history order.
     * toMessages skips these same messages, so none is sent twice.
     */
    private static List<SystemContentBlock> toSystemMessages(List<LLMClient.ChatMessage> messages) {
        return messages
                .stream()
                .filter(m -> "system".equals(m.role))
                .map(LLMClient.ChatMessage::getText)
                .map(SystemContentBlock::fromText)
                .collect(Collectors.toList());
    }

    /**
     * Copies only the settings that are present, so the service defaults apply to anything left
     * null. An empty stop-sequence list is treated like null.
     */
    private static InferenceConfiguration getInferenceConfiguration(CoreCompletionSettings ccs) {
        InferenceConfiguration.Builder cfgBuilder = InferenceConfiguration.builder();

        if (ccs.maxTokens != null) {
            cfgBuilder.maxTokens(ccs.maxTokens);
        }

        if (ccs.stopSequences != null && !ccs.stopSequences.isEmpty()) {
            cfgBuilder.stopSequences(ccs.stopSequences);
        }

        if (ccs.temperature != null) {
            // The SDK field takes a float, so the numeric setting is narrowed; for example, 0.7
            // becomes 0.7f.
            cfgBuilder.temperature(ccs.temperature.floatValue());
        }

        if (ccs.topP != null) {
            cfgBuilder.topP(ccs.topP.floatValue());
        }

        return cfgBuilder.build();
    }

    /**
     * Builds a map of extra request fields whose keys depend on the handling. Nova uses "topK",
     * Claude and Mistral use "top_k", and Cohere uses "k" plus penalty fields. Handling values
     * without a case leave the map empty.
     */
    private static Document adaptAdditionalFields(CoreCompletionSettings ccs, GenericLLMHandling handling, String model) {
        Document.MapBuilder fieldsBuilder = Document.mapBuilder();
        switch (handling) {
            case AMAZON_NOVA:
                // Nova reasoning is added only when includeReasoning is true and an effort is set;
                // a null or false includeReasoning skips it entirely.
                if (ccs.includeReasoning != null && ccs.includeReasoning && ccs.reasoningEffort != null) {
                    adaptNovaReasoning(ccs, fieldsBuilder);
                }
            // Top-k is sent for Nova whether or not reasoning was added.
            if (ccs.topK != null) {
                fieldsBuilder.putNumber("topK", ccs.topK.intValue());
            }

            break;
            case ANTHROPIC_CLAUDE:
            case MISTRAL_AI:
                if (ccs.topK != null) {
                    fieldsBuilder.putNumber("top_k", ccs.topK.intValue());
                }
            break;
            case COHERE_COMMAND_CHAT:
                if (ccs.topK != null) {
                    // This handling names top-k "k"; for example, topK 40 is sent as {"k": 40}.
                    fieldsBuilder.putNumber("k", ccs.topK.intValue());
                }

                if (ccs.frequencyPenalty != null) {
                    // Each penalty is sent as a double, and only when it is set.
                    fieldsBuilder.putNumber("frequency_penalty", ccs.frequencyPenalty.doubleValue());
                }

                if (ccs.presencePenalty != null) {
                    fieldsBuilder.putNumber("presence_penalty", ccs.presencePenalty.doubleValue());
                }

            break;
            case ANTHROPIC_CLAUDE_CHAT:
                if (ccs.topK != null) {
                    fieldsBuilder.putNumber("top_k", ccs.topK.intValue());
                }

                // Boolean.TRUE.equals treats a null includeReasoning as false.
                if (Boolean.TRUE.equals(ccs.includeReasoning)) {
                    // Forcing a tool, whether any tool or a named one, drops reasoning for this
                    // request. The request is still built, only without thinking fields, and the
                    // decision is logged at debug level.
                    if (ccs.toolChoice instanceof LLMClient.RequiredToolChoice || ccs.toolChoice instanceof LLMClient.NamedToolChoice) {
                        logger.debug("Reasoning is not supported with forced tool choice. Ignoring reasoning settings.");
                    } else {
                        // Model ids containing any of these substrings use the budget-based
                        // thinking format, and all others go to adaptAnthropicThinking. On the
                        // budget path a null effort adds nothing, whereas adaptAnthropicThinking
                        // may still turn adaptive thinking on by default.
                        if (model.contains("4-5")
                                || model.contains("4-1")
                                || model.contains("3-7")
                                || model.contains("claude-opus-4-20250514")
                                || model.contains("claude-sonnet-4-20250514")) {
                            // These models use budget-based extended thinking
                            if (ccs.reasoningEffort != null) {
                                adaptLegacyAnthropicThinking(ccs, fieldsBuilder);
                            }
                        } else {
                            adaptAnthropicThinking(ccs, fieldsBuilder, model);
                        }
                    }
                }

                break;
        }
        // The map is built even when nothing was put into it.
        return fieldsBuilder.build();
    }

    /**
     * Maps the effort onto a Nova reasoningConfig. OFF adds nothing, and STANDARD sets
     * maxReasoningEffort "medium". CUSTOM passes the caller's string through unchecked, and any
     * other effort value throws.
     */
    private static void adaptNovaReasoning(CoreCompletionSettings ccs, Document.MapBuilder fieldsBuilder) {
        if (ccs.reasoningEffort == LLMClient.ReasoningEffort.OFF){

        } else if (ccs.reasoningEffort == LLMClient.ReasoningEffort.STANDARD) {
            fieldsBuilder.putDocument(
                    "reasoningConfig",
                    Document.mapBuilder()
                            .putString("type", "enabled")
                            .putString("maxReasoningEffort", "medium")
                            .build()
            );
        } else if (ccs.reasoningEffort == LLMClient.ReasoningEffort.CUSTOM) {
            // StringUtils.isEmpty covers both null and "", so CUSTOM without a value fails here
            // instead of sending an empty effort.
            if (StringUtils.isEmpty(ccs.customReasoningEffort)) {
                throw new IllegalArgumentException(
                        String.format("Custom reasoning effort cannot be null or empty: %s ", ccs.customReasoningEffort));
            }
            fieldsBuilder.putDocument(
                    "reasoningConfig",
                    Document.mapBuilder()
                            .putString("type", "enabled")
                            .putString("maxReasoningEffort", ccs.customReasoningEffort)
                            .build()
            );
        } else {
            // Efforts outside OFF, STANDARD and CUSTOM are rejected, so a new ReasoningEffort
            // constant needs a branch here.
            throw new IllegalArgumentException(
                    String.format("Unsupported Reasoning Effort for Bedrock: expected OFF, STANDARD or CUSTOM but received %s.",
                            ccs.reasoningEffort));
        }
    }

    /**
     * Builds the thinking and output_config fields for models that do not use token budgets. A
     * null effort enables adaptive, summarized thinking only where isAdaptiveThinkingOnByDefault
     * holds. Otherwise no thinking field is sent and the model's own default applies.
     */
    private static void adaptAnthropicThinking(CoreCompletionSettings ccs, Document.MapBuilder fieldsBuilder, String model) {
        if (ccs.reasoningEffort == null) {
            if (isAdaptiveThinkingOnByDefault(model)) {
                fieldsBuilder.putDocument(
                        "thinking",
                        Document.mapBuilder()
                                .putString("type", "adaptive")
                                .putString("display", "summarized")
                                .build()
                );
            }
        } else {
        // OFF is handled per model. Ids containing "sonnet-5-5" get type "between_tools" with
        // effort "low", and ids containing "opus-5" get thinking disabled. Every other model gets
        // no fields at all.
        if (ccs.reasoningEffort == LLMClient.ReasoningEffort.OFF) {
            if (model.contains("sonnet-5-5")) {
                fieldsBuilder.putDocument(
                    "thinking",
                    Document.mapBuilder()
                        .putString("type", "between_tools")
                        .build()
                );
                fieldsBuilder.putDocument(
                    "output_config",
                    Document.mapBuilder()
                        .putString("effort", "low")
                        .build()
                );
            } else if (model.contains("opus-5")) {
                fieldsBuilder.putDocument(
                        "thinking",
                        Document.mapBuilder()
                                .putString("type", "disabled")
                                .build()
                );
            }
        } else if (ccs.reasoningEffort == LLMClient.ReasoningEffort.STANDARD) {
            // STANDARD always means adaptive, summarized thinking with effort "high", whatever the
            // model.
            fieldsBuilder.putDocument(
                    "thinking",
                    Document.mapBuilder()
                            .putString("type", "adaptive")
                            .putString("display", "summarized")
                            .build()
            );
            fieldsBuilder.putDocument(
                    "output_config",
                    Document.mapBuilder()
                            .putString("effort", "high")
                            .build()
            );
        } else if (ccs.reasoningEffort == LLMClient.ReasoningEffort.CUSTOM) {
            // As on the other paths, CUSTOM with a null or empty value is rejected before anything
            // is added.
            if (StringUtils.isEmpty(ccs.customReasoningEffort)) {
                throw new IllegalArgumentException(
                        String.format("Custom reasoning effort cannot be null or empty: %s ", ccs.customReasoningEffort));
            }
            fieldsBuilder.putDocument(
                    "thinking",
                    Document.mapBuilder()
                            .putString("type", "adaptive")
                            .putString("display", "summarized")
                            .build()
            );
            // The custom string is sent verbatim as the effort level and is not parsed as a
            // number. "medium" is accepted as is, and "16000" is passed through as a string.
            fieldsBuilder.putDocument(
                    "output_config",
                    Document.mapBuilder()
                            .putString("effort", ccs.customReasoningEffort)
                            .build()
            );
        } else {
            throw new IllegalArgumentException(
                    String.format("Unsupported Reasoning Effort for Bedrock: expected OFF, STANDARD or CUSTOM but received %s.",
                            ccs.reasoningEffort));
        }
        }
    }

    /**
     * Null-safe substring test on the model id. For example, an id containing "sonnet-5-5" also
     * contains "sonnet-5", so it returns true.
     */
    private static boolean isAdaptiveThinkingOnByDefault(String model) {
        return model != null && (model.contains("fable-5") || model.contains("sonnet-5") || model.contains("opus-5"));
    }

    /**
     * Builds token-budget thinking for the model ids listed in adaptAdditionalFields. OFF adds
     * nothing, and STANDARD uses a fixed budget of 8000 tokens. CUSTOM reads the budget from
     * customReasoningEffort as an integer.
     */
    private static void adaptLegacyAnthropicThinking(CoreCompletionSettings ccs, Document.MapBuilder fieldsBuilder) {
        if (ccs.reasoningEffort == LLMClient.ReasoningEffort.OFF) {
            return;
        } else if (ccs.reasoningEffort == LLMClient.ReasoningEffort.STANDARD) {
            fieldsBuilder.putDocument(
                    "thinking",
                    Document.mapBuilder()
                            .putString("type", "enabled")
                            .putNumber("budget_tokens", 8000)
                            .build()
            );
        } else if (ccs.reasoningEffort == LLMClient.ReasoningEffort.CUSTOM) {
            if (StringUtils.isEmpty(ccs.customReasoningEffort)) {
                throw new IllegalArgumentException(
                        String.format("Custom reasoning effort cannot be null or empty: %s ", ccs.customReasoningEffort));
            }
            try {
                // For example, "16000" gives budget_tokens 16000, while "high" or "16k" fail
                // Integer.parseInt and end up in the catch below.
                int budgetTokens = Integer.parseInt(ccs.customReasoningEffort);
                fieldsBuilder.putDocument(
                        "thinking",
                        Document.mapBuilder()
                                .putString("type", "enabled")
                                .putNumber("budget_tokens", budgetTokens)
                                .build()
                );
            } catch (Exception e) {
                // Any failure in the block, including NumberFormatException, is replaced by this
                // message naming the bad value; the original exception is not attached as the
                // cause.
                throw new IllegalArgumentException(
                        String.format("Invalid 'customReasoningEffort' for Bedrock: Expected an integer (number of tokens for reasoning), but received '%s'.",
                                ccs.customReasoningEffort));
            }
        } else {
            throw new IllegalArgumentException(
                    String.format("Unsupported Reasoning Effort for Bedrock: expected OFF, STANDARD or CUSTOM but received %s.",
                            ccs.reasoningEffort));
        }
    }

    /**
     * Walks the history once, turning user and assistant messages into Converse messages in order.
     * A memoryFragment message adds no message of its own: its reasoning is held in
     * pendingReasoning and prepended to the next assistant message. User messages in between
     * neither use nor clear it, and a second fragment before an assistant message replaces the
     * first. Any other role throws.
     */
    private static List<Message> toMessages(List<LLMClient.ChatMessage> messages, AuthCtx authCtx) {
        List<Message> result = new ArrayList<>();
        ReasoningContentBlock pendingReasoning = null;
        for (LLMClient.ChatMessage message : messages) {
            switch (message.role) {
                case "system":
                    // System messages are sent separately through toSystemMessages.
                    break;

                case "memoryFragment":
                    pendingReasoning = createReasoningBlock(message);
                    break;

                case "user":
                    // User messages never carry reasoning, so null is passed even when a fragment
                    // is pending.
                    result.add(buildMessage(message, ConversationRole.USER, null, authCtx));
                    break;

                case "assistant":
                    result.add(buildMessage(message, ConversationRole.ASSISTANT, pendingReasoning, authCtx));
                    // Cleared so the same reasoning is attached to at most one assistant message.
                    pendingReasoning = null;
                    break;

                default:
                    throw new IllegalArgumentException("Unsupported chat message role: " + message.role);
            }
        }
        return result;
    }

    /**
     * Builds a reasoning block from the stored JSON. A missing "signature" or "text" key becomes
     * an empty string rather than an error, but a missing fragment or reasoning object throws.
     */
    private static ReasoningContentBlock createReasoningBlock(LLMClient.ChatMessage message) {
        if (message.memoryFragment == null || message.memoryFragment.llmReasoning == null) {
            throw new IllegalArgumentException("Invalid thinking message format : the thinking message is null.");
        }
        JsonObject data = message.memoryFragment.llmReasoning;
        String signature = data.has("signature") ? data.get("signature").getAsString() : "";
        String text = data.has("text") ? data.get("text").getAsString() : "";
        return ReasoningContentBlock.fromReasoningText(
                ReasoningTextBlock.builder()
                        .signature(signature)
                        .text(text)
                        .build());
    }

    /**
     * Content blocks are added in a fixed order: reasoning first, then tool results, then text or
     * parts, then tool calls. A message with none of these yields a message with empty content.
     */
    private static Message buildMessage(LLMClient.ChatMessage message, ConversationRole role, ReasoningContentBlock reasoning, AuthCtx authCtx) {
        List<ContentBlock> content = new ArrayList<>();
        if (reasoning != null) {
            content.add(ContentBlock.fromReasoningContent(reasoning));
        }
        if (message.toolOutputs != null && !message.toolOutputs.isEmpty()) {
            List<ContentBlock> toolOutputs = message.toolOutputs.stream().map(output -> adapt(output, authCtx)).toList();
            content.addAll(toolOutputs);
        }
        // Text-only messages use getText. Otherwise the parts, when present, are converted one by
        // one, and an unsupported part type throws from adapt.
        if (message.isTextOnly()) {
            String text = message.getText();
            // If the text is null, we skip the text part of the message
            if (text != null) {
                content.add(ContentBlock.fromText(text));
            }
        } else if (message.parts != null) {
            List<ContentBlock> messageParts = message.parts.stream().map(ConverseChatQueryAdapter::adapt).toList();
            content.addAll(messageParts);
        }
        if (message.toolCalls != null && !message.toolCalls.isEmpty()) {
            List<ContentBlock> toolCalls = message.toolCalls.stream().map(ConverseChatQueryAdapter::adapt).toList();
            content.addAll(toolCalls);
        }
        return Message.builder().role(role).content(content).build();
    }

    /**
     * Returns a new list in which the message at idx has a default cache point appended after its
     * existing content. Neither the input list nor its messages are modified. An empty list is
     * returned unchanged; otherwise idx must be a valid index.
     */
    private static List<Message> addAutomaticCachePointToMessage(List<Message> messages, int idx) {
        if (messages.isEmpty()) {
            return messages;
        }
        List<Message> patchedMessages = new ArrayList<>(messages);
        Message messageToPatch = patchedMessages.get(idx);
        List<ContentBlock> patchedContent = new ArrayList<>(messageToPatch.content());
        patchedContent
            .add(ContentBlock.fromCachePoint(CachePointBlock.builder().type(CachePointType.DEFAULT).build()));
        // A new message is built with the original role and the extended content list, and it
        // replaces the old one in the copied list.
        Message patchedMessage = Message.builder().role(messageToPatch.role()).content(patchedContent).build();
        patchedMessages.set(idx, patchedMessage);
        return patchedMessages;
    }

    /**
     * Turns one tool output into a tool-result block linked by callId to its tool call. The raw
     * output becomes a JSON block when it parses as a JSON object, or a text block when parsing
     * throws JsonSyntaxException. If parsing returns null, no block is added for the raw output.
     * Parts extracted by LLMChatMessageUtils, such as images, are then appended after it.
     */
    private static ContentBlock adapt(LLMClient.ToolOutput toolOutput, AuthCtx authCtx) {
        ToolResultBlock.Builder toolResultBuilder = ToolResultBlock.builder().toolUseId(toolOutput.callId);
        List<ToolResultContentBlock> blocks = new ArrayList<>();
        try {
            JsonObject toolOutputObj = JSON.parse(toolOutput.output, JsonObject.class);
            if (toolOutputObj != null) {
                // The parsed object is serialised back to a string and reparsed into an SDK
                // Document, because the JSON content block takes a Document rather than a Gson
                // object.
                Document jsonContent = toDocument(toolOutputObj.toString());
                ToolResultContentBlock contentBlock = ToolResultContentBlock.fromJson(jsonContent);
                blocks.add(contentBlock);
            }

        } catch (JsonSyntaxException e) {
            ToolResultContentBlock contentBlock = ToolResultContentBlock.fromText(toolOutput.output);
            blocks.add(contentBlock);
        }
        List<LLMClient.ChatMessagePart> parts = LLMChatMessageUtils.getPartsFromToolOutput(authCtx, toolOutput, true);
        if (!parts.isEmpty()) {
            blocks.addAll(parts.stream().map(ConverseChatQueryAdapter::adaptToolResult).toList());
        }
        toolResultBuilder.content(blocks);
        return ContentBlock.fromToolResult(toolResultBuilder.build());
    }

    /**
     * Only function tool calls are supported; any other subclass throws NotImplementedException.
     */
    private static ContentBlock adapt(LLMClient.AbstractToolCall abstractToolCall) {
        if (abstractToolCall instanceof LLMClient.FunctionToolCall functionToolCall) {
            ToolUseBlock.Builder toolUseBuilder = ToolUseBlock.builder()
                    .toolUseId(functionToolCall.id)
                    .name(functionToolCall.function.name);
            Document toolUseInput;
            // Arguments are normally a JSON string. If the parser throws UncheckedIOException,
            // they are kept as a plain string document so that building the request does not fail
            // on them. Null arguments become an empty JSON object.
            if (functionToolCall.function.arguments != null) {
                try {
                    toolUseInput = toDocument(functionToolCall.function.arguments);
                } catch (UncheckedIOException e) {
                    // This is an invalid tool call, we just return the arguments as a string
                    toolUseInput = Document.fromString(functionToolCall.function.arguments);
                }
            } else {
                toolUseInput = toDocument("{}");
            }
            toolUseBuilder.input(toolUseInput);
            return ContentBlock.fromToolUse(toolUseBuilder.build());
        } else {
            throw new NotImplementedException("New tool call class has not been implemented for Bedrock Converse API");
        }
    }

    /**
     * Converts a user or assistant message part. Text maps directly, and inline images are
     * base64-decoded into raw bytes with a format taken from their mime type. Image URIs and other
     * types throw. Base64.getDecoder rejects malformed input with IllegalArgumentException.
     */
    private static ContentBlock adapt(LLMClient.ChatMessagePart part) {
        switch (part.type) {
            case TEXT:
                return ContentBlock.fromText(part.text);
            case IMAGE_INLINE:
                if (part.inlineImage != null) {
                    byte[] decodedBytes = Base64.getDecoder().decode(part.inlineImage);
                    ImageBlock imageBlock = ImageBlock.builder()
                            .source(ImageSource.fromBytes(SdkBytes.fromByteArray(decodedBytes)))
                            .format(adaptImageFormat(part.imageMimeType))
                            .build();
                    return ContentBlock.fromImage(imageBlock);
                } else {
                    throw new IllegalArgumentException("Message type was inline image, but no inline image was given.");
                }
            case IMAGE_URI:
                throw new IllegalArgumentException(
                        "Image URIs not supported for Bedrock Converse API models. Use inline images instead.");
            default:
                throw new IllegalArgumentException(String.format("Unsupported assistant message part type: %s", part.type));

        }
    }

    /**
     * Converts an extra tool-output part. Text stays text, and any part holding image data is
     * decoded from base64 like an inline image. Other types throw.
     */
    private static ToolResultContentBlock adaptToolResult(LLMClient.ChatMessagePart part) {
        if (part.type == LLMClient.ChatMessagePartType.TEXT) {
            return ToolResultContentBlock.fromText(part.text);
        } else if (part.containsImageData()) {
            LLMClient.Base64Image image = part.getBase64Image();
            byte[] decodedBytes = Base64.getDecoder().decode(image.base64Data);
            ImageBlock imageBlock = ImageBlock.builder()
                    .source(ImageSource.fromBytes(SdkBytes.fromByteArray(decodedBytes)))
                    .format(adaptImageFormat(image.mimeType))
                    .build();
            return ToolResultContentBlock.fromImage(imageBlock);
        } else {
            throw new IllegalArgumentException(String.format("Unsupported multipart tool output part type: %s", part.type));
        }
    }

    private static ImageFormat adaptImageFormat(@Nullable String imageMimeType) {
        // In some cases the mime type is null and we must default to .jpeg format.
        // For example, when the image is the result of a tool call and the tool doesn't specify it.
        if (imageMimeType == null) {
            return ImageFormat.JPEG;
        }
        // Only these exact lower-case mime strings match; for example, "image/jpg" or "IMAGE/PNG"
        // throw.
        switch (imageMimeType) {
            case "image/png":
                return ImageFormat.PNG;
            case "image/jpeg":
                return ImageFormat.JPEG;
            case "image/gif":
                return ImageFormat.GIF;
            case "image/webp":
                return ImageFormat.WEBP;
            default:
                throw new IllegalArgumentException(String.format("Unsupported image mime type: %s", imageMimeType));
        }
    }

    /**
     * Converts each declared function tool into a Converse tool spec and maps the tool choice.
     * Schemas pass through JSONSchemaCompatibilityEnhancer with the NOVA provider for AMAZON_NOVA
     * handling and PASSTHROUGH otherwise. ccs.tools must be non-null; adapt and adaptStreaming
     * call this only when tools are present.
     */
    private static ToolConfiguration adaptToolConfig(CoreCompletionSettings ccs, GenericLLMHandling handling) {
        ToolConfiguration.Builder toolConfigBuilder = ToolConfiguration.builder();
        LLMClient.ToolChoice toolChoice = ccs.toolChoice;
        List<Tool> adaptedTools = new ArrayList<>(ccs.tools.size());

        for (LLMClient.AbstractTool abstractTool : ccs.tools) {
            if (abstractTool instanceof LLMClient.FunctionTool functionTool) {
                JsonObject schema = functionTool.function.getParameters();
                schema = JSONSchemaCompatibilityEnhancer.enhance(schema,
                        handling == GenericLLMHandling.AMAZON_NOVA
                                ? JSONSchemaCompatibilityEnhancer.Provider.NOVA
                                : JSONSchemaCompatibilityEnhancer.Provider.PASSTHROUGH);
                Document inputJson = toDocument(JSON.json(schema));
                // A blank description is replaced by the tool's name, so each tool spec carries a
                // non-blank description whenever the name is non-blank.
                Tool newTool = Tool.builder().toolSpec(specBuilder -> specBuilder
                        .name(functionTool.function.name)
                        .description(
                                StringUtils.isNotBlank(functionTool.function.description)
                                        ? functionTool.function.description
                                        : functionTool.function.name)
                        .inputSchema(ToolInputSchema.fromJson(inputJson)))
                        .build();
                adaptedTools.add(newTool);
            } else {
                throw new NotImplementedException("New tool class has not been implemented for Bedrock Converse API");
            }
        }
        if (!adaptedTools.isEmpty()) {
            toolConfigBuilder.tools(adaptedTools);
        }

        if (toolChoice != null) {
            // Auto and required map to the Converse auto and any choices, and a named choice
            // selects one tool by its name. "none" is rejected by throwing inside this callback.
            // Any other ToolChoice subclass leaves the choice builder empty.
            toolConfigBuilder.toolChoice(choiceBuilder -> {
                if (toolChoice instanceof LLMClient.AutoToolChoice) {
                    choiceBuilder.auto(SdkBuilder::build);
                } else if (toolChoice instanceof LLMClient.RequiredToolChoice) {
                    choiceBuilder.any(SdkBuilder::build);
                } else if (toolChoice instanceof LLMClient.NamedToolChoice) {
                    choiceBuilder.tool(toolBuilder -> toolBuilder.name(((LLMClient.NamedToolChoice) toolChoice).name));
                } else if (toolChoice instanceof LLMClient.NoneToolChoice) {
                    throw new IllegalArgumentException("The Bedrock Converse API does not support tool choice: \"none\"");
                }
            });
        }

        return toolConfigBuilder.build();
    }

    /**
     * Parses a JSON string into an SDK Document by building a JSON node tree and converting it
     * with DocumentUnmarshaller. Tool schemas, tool results and tool-call arguments all go through
     * here.
     */
    private static Document toDocument(String jsonString) {
        return JsonNodeParser.create().parse(jsonString).visit(new DocumentUnmarshaller());
    }

    /**
     * Returns null when there is no format or the format is plain text, so no output config is
     * sent. A JSON format becomes a JSON-schema text format, and any other ResponseFormat subclass
     * throws.
     */
    private static @Nullable OutputConfig buildOutputConfig(LLMClient.@Nullable ResponseFormat responseFormat) {
        if (responseFormat == null || responseFormat instanceof LLMClient.ResponseFormatText) {
            return null;
        }

        if(responseFormat instanceof LLMClient.ResponseFormatJson responseFormatJson){
            // A missing schema is replaced by an empty object, which still yields a config named
            // "JSON".
            JsonObject originalSchema = responseFormatJson.schema == null ? new JsonObject() : responseFormatJson.schema;
            // compatible defaults to true: the schema is rewritten for Bedrock Converse unless
            // compatible is explicitly false, in which case it passes through.
            boolean compatible = responseFormatJson.compatible == null || responseFormatJson.compatible;

            JsonSchemaDefinition.Builder jsonSchema = JsonSchemaDefinition.builder()
                    .name(buildSchemaName(originalSchema));

            // The description is copied only when it is a JSON primitive; an object or array value
            // is ignored.
            if(originalSchema.has("description") && originalSchema.get("description").isJsonPrimitive()) {
                jsonSchema.description(originalSchema.get("description").getAsString());
            }

            JsonObject enhancedSchema = JSONSchemaCompatibilityEnhancer.enhance(
                originalSchema,
                compatible ? JSONSchemaCompatibilityEnhancer.Provider.BEDROCK_CONVERSE : JSONSchemaCompatibilityEnhancer.Provider.PASSTHROUGH
            );
            // The enhanced schema is sent as a serialised JSON string rather than as a Document.
            jsonSchema.schema(enhancedSchema.toString());

            return OutputConfig.builder()
                .textFormat(
                    OutputFormat.builder()
                        .type(OutputFormatType.JSON_SCHEMA)
                        .structure(OutputFormatStructure.fromJsonSchema(jsonSchema.build()))
                        .build()
                )
                .build();
        }

        throw new IllegalArgumentException(
            String.format("Unknown response format: %s", responseFormat.getClass().getSimpleName())
        );
    }

    /**
     * Schema name is a mandatory option on Converse API
     * Title of jsonSchema is being used to populate the name. If it's not present or blank, default to "JSON"
     */
    private static String buildSchemaName(JsonObject jsonSchema){
        if(jsonSchema.has("title") && jsonSchema.get("title").isJsonPrimitive()) {
            String title = jsonSchema.get("title").getAsString();
            if (title != null) {
                // Every character other than a letter, digit, underscore or hyphen becomes a
                // hyphen; for example, "Order Summary v2" becomes "Order-Summary-v2".
                String sanitizedTitle = title.replaceAll("[^a-zA-Z0-9_-]", "-");
                // Because spaces turn into hyphens, only an empty title can be blank at this
                // point, and it falls back to the default name.
                if (StringUtils.isNotBlank(sanitizedTitle)) {
                    return sanitizedTitle;
                }
            }
        }
        return "JSON";
    }

    /**
     * Logger used by the adapt, adaptStreaming and adaptAdditionalFields methods; it is
     * initialised with the class, before any static method runs. The trace calls pass lambdas,
     * leaving it to the logger when the pretty-printed request is built.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.bedrock.converse.api");
}
