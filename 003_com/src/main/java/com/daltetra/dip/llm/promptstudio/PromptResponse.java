/*
 * Holds the results of one prompt run: run metadata, aggregate stats and one
 * SingleInputPromptResponse per input. Each single response carries the raw LLM output, token
 * counts, cost and trace. validate checks that output against a ResultValidation and writes
 * formattedOutput, validationStatus and validationMessage on the same object.
 * getSanitizedResponseCopy copies the whole result through JSON and redacts the context of every
 * chat message in the copy.
 */
package com.daltetra.dip.llm.promptstudio;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

public class PromptResponse {

    public enum ResponseValidationStatus {
        NOT_PERFORMED,
        VALID,
        INVALID
    }

    public enum ResponseEvaluationStatus {
        CORRECT,
        INCORRECT,
        UNDECIDED
    }

    public static class SingleInputPromptResponse {
        public List<String> mainInputs;
        public String lastMessageId;
        /**
         * Chat messages of this input, keyed by a string; the map starts empty, but a null map is
         * tolerated by getSanitizedResponseCopy.
         */
        public Map<String, PromptStudio.ConversationMessage> chatMessages = new HashMap<>();
        public boolean error;
        public String rawLLMOutput;
        public String llmError;
        public String formattedOutput;
        /**
         * Stays NOT_PERFORMED until a validation call changes it.
         */
        public ResponseValidationStatus validationStatus = ResponseValidationStatus.NOT_PERFORMED;
        public String validationMessage;
        public ResponseEvaluationStatus evaluationStatus = ResponseEvaluationStatus.UNDECIDED;
        public String evaluationMessage;
        public LLMClient.LLMMeshTraceSpan fullTrace;
        public SmartLogTail log;
        public JsonObject contextUpsert;
        public Integer promptTokens;
        public Integer cacheReadInputTokens;
        public Integer cacheWriteInputTokens;
        public Integer completionTokens;
        public Integer reasoningTokens;
        public Integer totalTokens;
        public Boolean tokenCountsAreEstimated;
        public LLMClient.TotalUsage totalUsage;
        @Deprecated
        public @Nullable List<LLMClient.Source> sources;
        public @Nullable List<LLMClient.Artifact> artifacts;
        public Double estimatedCost;
        public JsonObject additionalInformation;

        /**
         * Delegates unchanged to validateWithoutContentModeration, so both entry points give the
         * same result.
         */
        public void validate(PromptStudio.ResultValidation resultValidation) {
            validateWithoutContentModeration(resultValidation);
        }

        /**
         * Checks the format first and then the forbidden terms, returning at the first failure
         * with INVALID and a message. formattedOutput is set only once the format step has passed,
         * so the term checks run on it. CSV and ONE_ITEM_PER_LINE throw instead of setting a
         * status.
         */
        public void validateWithoutContentModeration(PromptStudio.ResultValidation resultValidation) {
            switch (resultValidation.expectedFormat) {
                case JSON_ARRAY -> {
                    try {
                        // A parse exception and a null parse result both land in the catch and
                        // give the same "Not valid JSON array" message.
                        JsonArray arr = JSON.parse(rawLLMOutput, JsonArray.class);
                        if (arr == null) throw new IllegalArgumentException("Cannot parse to JSON array");
                    } catch (Exception e) {
                        validationStatus = ResponseValidationStatus.INVALID;
                        validationMessage = "Not valid JSON array";
                        return;
                    }
                    validationStatus = ResponseValidationStatus.VALID;
                    formattedOutput = rawLLMOutput;
                }
                case JSON_OBJECT -> {
                    try {
                        JsonObject obj = JSON.parse(rawLLMOutput, JsonObject.class);
                        if (obj == null) throw new IllegalArgumentException("Cannot parse to JSON object");
                        // Keys are checked in list order and only the first missing one is
                        // reported; this return leaves the method before the catch, so its message
                        // is not overwritten.
                        for (String requiredKey : resultValidation.requiredJSONObjectKeys) {
                            if (!obj.has(requiredKey)) {
                                validationStatus = ResponseValidationStatus.INVALID;
                                validationMessage = "Required JSON key '" + requiredKey + "' not present";
                                return;
                            }
                        }
                    } catch (Exception e) {
                        validationStatus = ResponseValidationStatus.INVALID;
                        validationMessage = "Not valid JSON object";
                        return;
                    }
                    validationStatus = ResponseValidationStatus.VALID;
                    formattedOutput = rawLLMOutput;
                }
                // No format check is done, so the status is left as it was before the term checks.
                case NONE -> {
                    formattedOutput = rawLLMOutput;
                }
                case CSV, ONE_ITEM_PER_LINE -> {
                    throw new IllegalArgumentException("Validation not implemented for this format");
                }
            }

            // Regexp terms are matched case-sensitively anywhere in the output with find; plain
            // terms are compared as lowercase substrings using the English locale, so "Foo" also
            // catches "FOO".
            for (PromptStudio.ResultForbiddenTerm forbiddenTerm : resultValidation.forbiddenTerms) {
                if (forbiddenTerm.regexp) {
                    Pattern p = Pattern.compile(forbiddenTerm.value);
                    if (p.matcher(formattedOutput).find()) {
                        validationStatus = ResponseValidationStatus.INVALID;
                        validationMessage = "Forbidden pattern found: " + forbiddenTerm.value;
                        return;
                    }
                } else if (formattedOutput.toLowerCase(Locale.ENGLISH).contains(forbiddenTerm.value.toLowerCase(Locale.ENGLISH))) {
                    validationStatus = ResponseValidationStatus.INVALID;
                    validationMessage = "Forbidden term found: " + forbiddenTerm.value;
                    return;
                }
                // Set after each term that passes, so with format NONE and two non-matching terms
                // the status ends VALID, while with no terms it stays NOT_PERFORMED.
                validationStatus = ResponseValidationStatus.VALID;
            }
        }
    }

    /**
     * Aggregated figures for a run; nothing in this class computes them.
     */
    public static class PromptResponseStats {
        public boolean hasNoValidation;
        public double estimatedCostPer1KRecords;
        public long testedRecords;
        public long validRecords;
        public long invalidRecords;
        public long failedRecords;
        public LLMClient.TotalUsage totalUsage;
    }

    public PromptResponse getSanitizedResponseCopy() {
        PromptResponse responseCopy = JSON.deepCopy(this);
        // A null copy is returned as is, without redaction.
        if (responseCopy != null) {
            for (PromptResponse.SingleInputPromptResponse response : responseCopy.responses) {
                if ( response != null && response.chatMessages!= null ) {
                    // Redaction replaces each message's context in the copy's own lists, not in
                    // this instance's responses.
                    response.chatMessages.values().forEach(PromptStudio.ConversationMessage::sanitizeContext);
                }
            }
        }
        return responseCopy;
    }

    public String promptId;

    public long runOn;
    public String runBy;
    public String runId;
    public long executionTime;
    public PromptStudio.PromptTemplateQueriesSource querySource;

    /**
     * Template inputs shared by all responses of the run; each entry of mainInputs in a response
     * is read against this list.
     */
    public List<PromptStudio.PromptTemplateInput> mainPromptTemplateInputs = new ArrayList<>();

    public PromptResponseStats stats = new PromptResponseStats();
    public List<SingleInputPromptResponse> responses = new ArrayList<>();
}
