/*
 * Builds an OpenAIChatQuery from generic chat messages and CoreCompletionSettings for the
 * OpenAI-compatible backends selected by OpenAIMode. The core adapt(mode, model, …) flattens the
 * converted messages, copies each non-null setting, and translates tools, reasoning effort and
 * response format. The overloads that take a string model id call the core method with a null
 * model, then overwrite the model field; when reasoning is OFF they also recompute the lowest
 * effort from the id. adaptForStreaming adds the stream flag and mode-dependent stream options on
 * top. Per-mode switches decide whether a model name is sent, whether usage is requested while
 * streaming, and which keyword stands for a required tool choice.
 */
package com.daltetra.dip.llm.online.openai.api.chatcompletions;

import com.daltetra.common.stereotype.RoutinelyUsedInExtensionCode;
import com.daltetra.dip.connections.AzureAIFoundryConnection;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.azure.AzureAIFoundryModelHandlingMode;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.openai.OpenAIMode;
import com.daltetra.dip.llm.online.openai.api.ReasoningEffort;
import com.daltetra.dip.llm.utils.json_schema.JSONSchemaCompatibilityEnhancer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

@RoutinelyUsedInExtensionCode
public class OpenAIChatQueryAdapter {
    
    private OpenAIChatQueryAdapter() {
    }
    
    @RoutinelyUsedInExtensionCode
    public static OpenAIChatQuery adapt(OpenAIMode mode, String modelId, List<LLMClient.ChatMessage> messages, CoreCompletionSettings ccs, boolean useMaxCompletionToken) {
        // With a null model, the core method leaves model unset and resolves an OFF effort from an
        // empty id, which gives none. Both are replaced below using the real id; for example,
        // o3-mini with OFF ends up as low.
        OpenAIChatQuery query = adapt(mode, (LLMModelHandle.Model) null, messages, ccs, useMaxCompletionToken);
        // May be null: for AZURE_LLM and AZURE_OPENAI, adaptModel drops the model name from the
        // body.
        query.model = adaptModel(mode, modelId);
        if (ccs.reasoningEffort == LLMClient.ReasoningEffort.OFF) {
            query.reasoningEffort = getLowestReasoningEffortForId(modelId).toString();
        }
        return query;
    }
    
    public static OpenAIChatQuery adapt(OpenAIMode mode, LLMModelHandle.@Nullable Model model, List<LLMClient.ChatMessage> messages, CoreCompletionSettings ccs, boolean useMaxCompletionToken) {
        OpenAIChatQuery query = new OpenAIChatQuery();

        if (model != null) {
            query.model = adaptModel(mode, model.getProviderId());
        }
        
        // Each message can map to several OpenAI messages, so the lists are flattened while
        // keeping conversation order.
        query.messages = messages.stream()
                .map(OpenAIChatPayloadMessageAdapter::adapt)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        // The same limit goes into exactly one of the two token fields, as chosen by the caller.
        if (ccs.maxTokens != null) {
            if (useMaxCompletionToken) {
                query.maxCompletionTokens = ccs.maxTokens;
            } else {
                query.maxTokens = ccs.maxTokens;
            }
        }
        
        if (ccs.temperature != null) {
            query.temperature = ccs.temperature;
        }

        if (ccs.topP != null) {
            query.topP = ccs.topP;
        }
        
        if (ccs.frequencyPenalty != null) {
            query.frequencyPenalty = ccs.frequencyPenalty;
        }
        
        if (ccs.presencePenalty != null) {
            query.presencePenalty = ccs.presencePenalty;
        }
        
        // Empty bias maps are not sent. Token ids are stringified because the JSON keys must be
        // strings.
        if (ccs.logitBias != null && !ccs.logitBias.isEmpty()) {
            query.logitBias = new HashMap<>();
            ccs.logitBias.forEach((tokenId, bias) -> query.logitBias.put(tokenId.toString(), bias));
        }
        
        // Validated before anything is copied: topLogProbs with logProbs null or false throws. For
        // example, logProbs null with topLogProbs 3 fails here.
        if (ccs.logProbs != Boolean.TRUE && ccs.topLogProbs != null) {
            throw new IllegalArgumentException("Setting '" + "topLogProbs" + "' requires '" + "logProbs" + "' to be enabled");
        }
        if (ccs.logProbs != null) {
            query.logProbs = ccs.logProbs;
        }
        if (ccs.topLogProbs != null) {
            query.topLogProbs = ccs.topLogProbs;
        }
        
        // Empty stop lists are left out, just like null ones.
        if (ccs.stopSequences != null && !ccs.stopSequences.isEmpty()) {
            query.stop = ccs.stopSequences;
        }
        
        if (ccs.toolChoice != null) {
            query.toolChoice = adaptToolChoice(mode, ccs.toolChoice);
        }
        if (ccs.tools != null && !ccs.tools.isEmpty()) {
            query.tools = ccs.tools.stream()
               .map(OpenAIChatPayloadToolAdapter::adapt)
               .collect(Collectors.toList());
        }

        if (ccs.reasoningEffort != null) {
            // The model may be null here. getLowestReasoningEffort then falls back to the id rules
            // with an empty id.
            query.reasoningEffort = getReasoningEffort(model, ccs.reasoningEffort, ccs.customReasoningEffort);
        }
        
        if (ccs.responseFormat != null) {
            if (ccs.responseFormat instanceof LLMClient.ResponseFormatText) {
                query.responseFormat = new OpenAIChatQuery.OpenAIResponseFormatText();
            } else if (ccs.responseFormat instanceof LLMClient.ResponseFormatJson responseFormatJson) {
                JsonObject jsonSchema = responseFormatJson.schema;
                if (jsonSchema == null) {
                    query.responseFormat = new OpenAIChatQuery.OpenAIResponseFormatJSONObject();
                } else {
                    OpenAIChatQuery.OpenAIResponseFormatJSONSchema oaiResponseFormat = new OpenAIChatQuery.OpenAIResponseFormatJSONSchema();
                    // strict defaults to true when unset, and compatible defaults to the value of
                    // strict. For example, strict false with compatible unset gives compatible
                    // false, so the schema goes through the PASSTHROUGH provider unchanged.
                    boolean strict = responseFormatJson.strict == null || responseFormatJson.strict;
                    boolean compatible = responseFormatJson.compatible == null ? strict : responseFormatJson.compatible;
                    oaiResponseFormat.jsonSchema.schema = JSONSchemaCompatibilityEnhancer.enhance(jsonSchema, compatible ? getProvider(model) : JSONSchemaCompatibilityEnhancer.Provider.PASSTHROUGH);
                    // The description is copied only when it is a JSON primitive. Objects and
                    // arrays are ignored.
                    final JsonElement descriptionElement = jsonSchema.get("description");
                    if (descriptionElement != null && descriptionElement.isJsonPrimitive()) {
                        oaiResponseFormat.jsonSchema.description = jsonSchema.get("description").getAsString();
                    }
                    // Renaming title as it may contain invalid characters or spaces
                    final JsonElement titleElement = jsonSchema.get("title");
                    if (titleElement != null && titleElement.isJsonPrimitive()) {
                        String title = titleElement.getAsString();
                        if (title != null) {
                            // Every character outside letters, digits and hyphens becomes a
                            // hyphen, so the title My Schema v1.0 becomes My-Schema-v1-0.
                            oaiResponseFormat.jsonSchema.name = title.replaceAll("[^a-zA-Z0-9-]", "-");
                        }
                    }
                    // Force a name when none could be derived from the title
                    if (StringUtils.isBlank(oaiResponseFormat.jsonSchema.name)) {
                        oaiResponseFormat.jsonSchema.name = "JSON";
                    }
                    // The effective strict value is always written explicitly, even when the
                    // source left it unset.
                    oaiResponseFormat.jsonSchema.strict = strict;
                    query.responseFormat = oaiResponseFormat;
                }
            } else {
                throw new IllegalArgumentException(String.format("Unknown response format: %s", ccs.responseFormat.getClass().getSimpleName()));
            }
        }
        
        return query;
    }

    /**
     * OFF maps to the lowest effort for the model, STANDARD to medium, and CUSTOM to the caller's
     * string passed through unchanged. Any other value throws.
     */
    private static String getReasoningEffort(LLMModelHandle.Model model, LLMClient.ReasoningEffort reasoningEffort, String customReasoningEffort) {

        if (reasoningEffort == LLMClient.ReasoningEffort.OFF) {
            return getLowestReasoningEffort(model).toString();
        }
        if (reasoningEffort == LLMClient.ReasoningEffort.STANDARD) {
            return ReasoningEffort.medium.toString();
        }

        if (reasoningEffort == LLMClient.ReasoningEffort.CUSTOM) {
            // An empty or null custom value is rejected, but a whitespace-only string passes this
            // check.
            if (StringUtils.isEmpty(customReasoningEffort)) {
                throw new IllegalArgumentException(String.format("Custom reasoning effort cannot be null or empty: %s ", customReasoningEffort));
            }
            return customReasoningEffort;
        } else {
            throw new IllegalArgumentException(String.format("Unsupported Reasoning Effort for OpenAI: expected OFF, STANDARD or CUSTOM but received %s.", reasoningEffort));
        }
    }

    /**
     * Reasoning effort to be set to disable reasoning for this model
     * @param model the model description
     * @return the reasoning effort to be set to disable reasoning
     */
    private static ReasoningEffort getLowestReasoningEffort(LLMModelHandle.@Nullable Model model) {
        // Azure AI Foundry models take their lowest effort from their handling mode. All other
        // models are resolved from the provider id.
        if (model instanceof AzureAIFoundryConnection.AzureAIFoundryModel aiFoundryModel) {
            return aiFoundryModel.modelHandlingMode.getLowestReasoningEffort();
        }
        return getLowestReasoningEffortForId(model == null ? "" : model.getProviderId());
    }

    /**
     * Matched by id prefix. gpt-5 and gpt-5-mini give minimal, o1, o3 and o4 prefixes such as
     * o4-mini give low, and anything else, including gpt-4o, an empty id or gpt-50, gives none.
     */
    private static ReasoningEffort getLowestReasoningEffortForId(String modelId) {
        // gpt-5 series
        if (modelId.startsWith("gpt-5-") || modelId.equals("gpt-5")) {
            return ReasoningEffort.minimal;
        }

        // o-series
        if (modelId.startsWith("o1") || modelId.startsWith("o3") || modelId.startsWith("o4")) {
            return ReasoningEffort.low;
        }

        return ReasoningEffort.none;
    }

    private static JSONSchemaCompatibilityEnhancer.Provider getProvider(LLMModelHandle.@Nullable Model model) {
        // Only Azure AI Foundry models in MISTRAL handling mode use the Mistral schema rules.
        // Every other case, including a null model, uses OPENAI.
        if (model instanceof AzureAIFoundryConnection.AzureAIFoundryModel aiFoundryModel && aiFoundryModel.modelHandlingMode == AzureAIFoundryModelHandlingMode.MISTRAL) {
            return JSONSchemaCompatibilityEnhancer.Provider.MISTRAL;
        }

        return JSONSchemaCompatibilityEnhancer.Provider.OPENAI;
    }

    @RoutinelyUsedInExtensionCode
    public static OpenAIChatQuery adaptForStreaming(OpenAIMode mode, String model, List<LLMClient.ChatMessage> messages, CoreCompletionSettings ccs, boolean useMaxCompletionToken) {
        // Mirrors the non-streaming string-id overload. With a null model, AZURE_AI_FOUNDRY gets
        // no stream options, because the instanceof check in adaptStreamOptions fails.
        OpenAIChatQuery query = adaptForStreaming(mode, (LLMModelHandle.Model) null, messages, ccs, useMaxCompletionToken);
        query.model = adaptModel(mode, model);
        if (ccs.reasoningEffort == LLMClient.ReasoningEffort.OFF) {
            query.reasoningEffort = getLowestReasoningEffortForId(model).toString();
        }
        return query;
    }
    
    public static OpenAIChatQuery adaptForStreaming(OpenAIMode mode, LLMModelHandle.@Nullable Model model, List<LLMClient.ChatMessage> messages, CoreCompletionSettings ccs, boolean useMaxCompletionToken) {
        // Builds the full non-streaming query first, so every validation and setting rule above
        // also applies to streaming.
        OpenAIChatQuery query = adapt(mode, model, messages, ccs, useMaxCompletionToken);

        query.stream = true;
        query.streamOptions = adaptStreamOptions(mode, model);
        
        return query;
    }
    
    private static OpenAIChatQuery.StreamOptions withUsage() {
        OpenAIChatQuery.StreamOptions streamOptions = new OpenAIChatQuery.StreamOptions();
        streamOptions.includeUsage = true;
        return streamOptions;
    }
    
    /**
     * Returns null for AZURE_LLM and NVIDIA_NIM. For AZURE_AI_FOUNDRY, usage is requested only
     * when the model's handling mode reports that it includes usage; every other mode requests
     * usage.
     */
    public static OpenAIChatQuery.@Nullable StreamOptions adaptStreamOptions(OpenAIMode mode, LLMModelHandle.Model model) {
        return switch (mode) {
            case AZURE_LLM -> null;
            case NVIDIA_NIM -> null;
            case OPENAI -> withUsage();
            case AZURE_OPENAI -> withUsage();
            case AZURE_AI_FOUNDRY -> {
                if (model instanceof AzureAIFoundryConnection.AzureAIFoundryModel aiFoundryModel &&
                        aiFoundryModel.modelHandlingMode.includesUsage()) {
                    yield withUsage();
                } else {
                    yield null;
                }
            }
            case SNOWFLAKE_CORTEX -> withUsage();
        };
    }
    
    /**
     * Returns null for AZURE_LLM and AZURE_OPENAI, so the body carries no model field for those
     * modes. Every other mode sends the id unchanged.
     */
    private static @Nullable String adaptModel(OpenAIMode mode, String model) {
        return switch (mode) {
            case AZURE_LLM -> null;
            case NVIDIA_NIM -> model;
            case OPENAI -> model;
            case AZURE_OPENAI -> null;
            case AZURE_AI_FOUNDRY -> model;
            case SNOWFLAKE_CORTEX -> model;
        };
    }

    /**
     * Only AZURE_LLM changes how a required tool choice is serialised, sending any in place of
     * required.
     */
    private static OpenAIChatQuery.ToolChoice adaptToolChoice(OpenAIMode mode, LLMClient.ToolChoice choice) {
        return switch (mode) {
            case AZURE_LLM -> OpenAIChatPayloadToolAdapter.adaptToolChoice(choice, OpenAIChatQuery.ConstantToolChoice.any);
            case NVIDIA_NIM -> OpenAIChatPayloadToolAdapter.adaptToolChoice(choice);
            case OPENAI -> OpenAIChatPayloadToolAdapter.adaptToolChoice(choice);
            case AZURE_OPENAI -> OpenAIChatPayloadToolAdapter.adaptToolChoice(choice);
            case AZURE_AI_FOUNDRY -> OpenAIChatPayloadToolAdapter.adaptToolChoice(choice);
            case SNOWFLAKE_CORTEX -> OpenAIChatPayloadToolAdapter.adaptToolChoice(choice);
        };
    }
}
