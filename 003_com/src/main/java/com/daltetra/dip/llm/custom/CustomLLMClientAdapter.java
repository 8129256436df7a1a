/*
 * Builds legacy CompletionQuery objects from new-style single queries plus batch-level
 * CompletionSettings. Batch settings are spread onto each query's own LLMCompletionSettings, so
 * plugin clients receive the old per-query shape.
 */
package com.daltetra.dip.llm.custom;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.recipes.nlp.common.LLMCompletionSettings;

import java.util.List;
import java.util.stream.Collectors;

/**
 * One-way adapter to translate from query structure exposed in the new API to the old version.
 */
public class CustomLLMClientAdapter {


    /**
     * A null query yields null. Each call builds a fresh LLMCompletionSettings, but list- and
     * map-valued fields such as stopSequences, tools and logitBias are assigned by reference. As a
     * result, every query in a batch shares those objects with the source settings.
     */
    public static LLMClient.CompletionQuery toLegacyFormat(LLMClient.SingleCompletionQuery scq, LLMClient.CompletionSettings settings) {
        if (scq == null) {
            return null;
        }
        LLMClient.CompletionQuery cq = new LLMClient.CompletionQuery();
        // The message list is assigned by reference, not copied.
        cq.messages = scq.messages;
        // Copy all relevant settings
        if (settings == null) {
            // Null settings fall back to a default CompletionSettings, so the legacy query always
            // gets a non-null settings object.
            settings = new LLMClient.CompletionSettings();
        }
        cq.settings = new LLMCompletionSettings();
        cq.settings.topP = settings.topP;
        cq.settings.topK = settings.topK;
        cq.settings.temperature = settings.temperature;
        cq.settings.maxOutputTokens = settings.maxOutputTokens;
        cq.settings.stopSequences = settings.stopSequences;
        cq.settings.frequencyPenalty = settings.frequencyPenalty;
        cq.settings.presencePenalty = settings.presencePenalty;
        cq.settings.logitBias = settings.logitBias;
        cq.settings.logProbs = settings.logProbs;
        cq.settings.topLogProbs = settings.topLogProbs;
        // Converted only when present. Otherwise the legacy field keeps its default.
        if (settings.responseFormat != null) {
            cq.settings.responseFormat = settings.responseFormat.toLegacyResponseFormat();
        }
        cq.settings.toolChoice = settings.toolChoice;
        cq.settings.tools = settings.tools;
        cq.settings.outputTrajectory = settings.outputTrajectory;
        cq.settings.reasoningEffort = settings.reasoningEffort;
        cq.settings.customReasoningEffort = settings.customReasoningEffort;
        // Classification and summarization options live directly on CompletionQuery, not inside
        // its settings.
        cq.classLabels = settings.classLabels;
        cq.hypothesisTemplate = settings.hypothesisTemplate;
        cq.summarizationMinTokens = settings.summarizationMinTokens;
        cq.summarizationMaxTokens = settings.summarizationMaxTokens;
        cq.summarizationSpecialTokensSafetyFactor = settings.summarizationSpecialTokensSafetyFactor;
        cq.summarizationNumOverlapTokens = settings.summarizationNumOverlapTokens;
        cq.summarizationMaxNumSplitLevels = settings.summarizationMaxNumSplitLevels;
        // Mapped constant by constant. A null mode, or a value not listed below, leaves the legacy
        // mode unset.
        if (settings.textClassificationOutputMode != null) {
            switch (settings.textClassificationOutputMode) {
                case ALL -> cq.textClassificationOutputMode = LLMClient.CompletionQuery.ClassificationOutputMode.ALL;
                case MOST_RELEVANT -> cq.textClassificationOutputMode = LLMClient.CompletionQuery.ClassificationOutputMode.MOST_RELEVANT;
                case FIRST -> cq.textClassificationOutputMode = LLMClient.CompletionQuery.ClassificationOutputMode.FIRST;
            }
        }
        return cq;
    }

    /**
     * A null list yields null. Order is kept, null entries become null, and the same settings
     * object is applied to every query.
     */
    public static List<LLMClient.CompletionQuery> toLegacyFormat(List<LLMClient.SingleCompletionQuery> queries, LLMClient.CompletionSettings settings) {
        if (queries == null) {
            return null;
        }
        List<LLMClient.CompletionQuery> legacyQueries = queries.stream().map(scq -> CustomLLMClientAdapter.toLegacyFormat(scq, settings)).collect(Collectors.toList());
        return legacyQueries;
    }
}
