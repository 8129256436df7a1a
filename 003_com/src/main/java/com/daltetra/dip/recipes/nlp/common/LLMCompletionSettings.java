/*
 * Holds the completion options that an LLM recipe stores in its settings and turns them into the
 * client's completion settings. toFullSettings copies each option across and, when a response
 * format is set, asks it to build its client form. The format is read polymorphically from a
 * "type" key that selects the text or JSON subclass.
 */
package com.daltetra.dip.recipes.nlp.common;

import com.daltetra.common.stereotype.RoutinelyUsedInExtensionCode;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.utils.GsonNullableJsonElementTypeAdapterFactory;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.google.gson.JsonObject;
import com.google.gson.annotations.JsonAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

@RoutinelyUsedInExtensionCode
public class LLMCompletionSettings {

    // Run Params
    public Double temperature;
    public Integer topK;
    public Double topP;
    public Integer maxOutputTokens;
    public List<String> stopSequences = new ArrayList<>();
    public Double frequencyPenalty;
    public Double presencePenalty;
    public Map<Integer, Double> logitBias;
    public Boolean logProbs;
    public Integer topLogProbs;
    public ResponseFormat responseFormat;
    public LLMClient.ReasoningEffort reasoningEffort;
    public String customReasoningEffort;
    public LLMClient.ToolChoice toolChoice;
    public List<LLMClient.AbstractTool> tools;
    public Boolean outputTrajectory;

    /**
     * List and map options such as logitBias and tools are assigned by reference, and
     * outputTrajectory is not among the copied fields.
     */
    public LLMClient.CompletionSettings toFullSettings() {
        LLMClient.CompletionSettings completionSettings = new LLMClient.CompletionSettings();
        completionSettings.temperature = temperature;
        completionSettings.topP = topP;
        completionSettings.topK = topK;
        completionSettings.maxOutputTokens = maxOutputTokens;
        // Entries are appended to the client's own list rather than replacing it.
        completionSettings.stopSequences.addAll(stopSequences);
        completionSettings.frequencyPenalty = frequencyPenalty;
        completionSettings.presencePenalty = presencePenalty;
        completionSettings.logitBias = logitBias;
        completionSettings.logProbs = logProbs;
        completionSettings.topLogProbs = topLogProbs;
        // With no format chosen, the client's default responseFormat is left as it is.
        if (responseFormat != null) {
            completionSettings.responseFormat = responseFormat.toFullResponseFormat();
        }
        completionSettings.toolChoice = toolChoice;
        completionSettings.tools = tools;
        completionSettings.reasoningEffort = reasoningEffort;
        completionSettings.customReasoningEffort = customReasoningEffort;
        return completionSettings;
    }

    /* Response Format mappings | The chosen subclass of response format will be declared in the recipe settings under this format. E.g:
    { "type": "json",
      "schema": {"type": "object", "properties": {"a": {"type": "number"}}, "required": ["a"]},
      "strict": true,
      "compatible": false,
      "ifSupported": false },
     */
    @PolyJSON({
                // "text" selects ResponseFormatText and "json" selects ResponseFormatJson, the
                // only two subclasses mapped here.
                @Mapping(type = "text", value = ResponseFormatText.class),
                @Mapping(type = "json", value = ResponseFormatJson.class)
            })
    public static abstract class ResponseFormat {
        public abstract LLMClient.ResponseFormat toFullResponseFormat();
    }

    public static class ResponseFormatText extends ResponseFormat {
        @Override
        public LLMClient.ResponseFormat toFullResponseFormat() {
            // Carries no options, since the plain text format is fully described by its type.
            return new LLMClient.ResponseFormatText();
        }
    }

    // The schema is (de)serialized as a whole nullable JSON element
    public static class ResponseFormatJson extends ResponseFormat {
        @JsonAdapter(GsonNullableJsonElementTypeAdapterFactory.class)
        public @Nullable JsonObject schema;
        public @Nullable Boolean strict;
        public @Nullable Boolean compatible;
        public @Nullable Boolean ifSupported;

        @Override
        public LLMClient.ResponseFormat toFullResponseFormat() {
            // All four fields pass through unchanged, nulls included, so unset options stay unset
            // in the client format.
            LLMClient.ResponseFormatJson responseFormat = new LLMClient.ResponseFormatJson();
            responseFormat.schema = this.schema;
            responseFormat.strict = this.strict;
            responseFormat.compatible = this.compatible;
            responseFormat.ifSupported = this.ifSupported;
            return responseFormat;
        }
    }

}
