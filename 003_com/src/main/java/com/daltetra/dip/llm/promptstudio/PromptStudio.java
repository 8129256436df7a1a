/*
 * Defines the persisted model of a prompt studio: a named, taggable object owning a list of
 * PromptStudioPrompt definitions, plus the nested types those prompts and their runs use, such as
 * inline queries, validation rules, template inputs, run history and conversation messages. The
 * project key and id are held in fields set through the TaggableObject setters and read back
 * through its getters. PromptStudioListItem summarizes a studio by the ids of its prompts.
 * ConversationMessage also builds a redacted context and a size-bounded JSON string for logging.
 */
package com.daltetra.dip.llm.promptstudio;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.PromptDef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.recipes.nlp.common.LLMCompletionSettings;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.JSONRedactor;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class PromptStudio extends TaggableObjectsService.TaggableObject {

    public static class InlinePromptTemplateQuery {
        Map<String, String> data = new HashMap<>();
        String singleInputData;
    }

    public static class ResultForbiddenTerm {
        String value;
        boolean regexp;
    }

    /**
     * Rules applied by SingleInputPromptResponse.validate; the required keys are only consulted
     * for JSON_OBJECT.
     */
    public static class ResultValidation {
        public enum ExpectedFormat {
            JSON_ARRAY,
            JSON_OBJECT,
            CSV,
            ONE_ITEM_PER_LINE,
            NONE
        }

        ExpectedFormat expectedFormat = ExpectedFormat.NONE;
        List<String> requiredJSONObjectKeys = new ArrayList<>();
        List<ResultForbiddenTerm> forbiddenTerms = new ArrayList<>();

        /**
         * True only for format NONE with no forbidden terms; required keys are ignored here
         * because no other format reads them.
         */
        public boolean hasNoSetRules() {
            return ExpectedFormat.NONE.equals(expectedFormat) && forbiddenTerms.isEmpty();
        }
    }

    public static class StructuredPromptTemplateExample {
        /**
         * The input is wrapped in an immutable single-element list, so adding inputs to the result
         * later throws.
         */
        public static StructuredPromptTemplateExample newSingleInput(String input, String output) {
            StructuredPromptTemplateExample ret = new StructuredPromptTemplateExample();
            ret.inputs = Collections.singletonList(input);
            ret.output = output;
            return ret;
        }

        public List<String> inputs = new ArrayList<>();
        public String output;
    }

    public enum PromptTemplateQueriesSource {
        INLINE,
        DATASET
    }

    public enum PromptMode {
        PROMPT_TEMPLATE_TEXT(true),
        PROMPT_TEMPLATE_STRUCTURED(true),
        RAW_PROMPT(false),
        CHAT(false);

        /**
         * Fixed per constant: only the two template modes may take their queries from a dataset.
         */
        public final boolean canUseDataset;

        PromptMode(boolean canUseDataset) {
            this.canUseDataset = canUseDataset;
        }

    }

    public static class PromptTemplateInput {
        public String name;
        public String datasetColumnName;
        public PromptTemplateInputType type = PromptTemplateInputType.TEXT;

        @Override
        public boolean equals(Object other) {
            // Compares name and column null-safely with StringUtils.equals, so two inputs with
            // null names and equal types are equal.
            if (other != null && other instanceof PromptTemplateInput) {
                PromptTemplateInput input = (PromptTemplateInput) other;
                return StringUtils.equals(this.name, input.name)
                        && StringUtils.equals(this.datasetColumnName, input.datasetColumnName)
                        && this.type == input.type;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares, keeping equal inputs in the same
            // hash bucket.
            return Objects.hash(name, datasetColumnName, type);
        }
    }

    public enum PromptTemplateInputType {
        TEXT,
        IMAGE
    }

    public static class PromptStudioPrompt {
        public String id;
        public PromptDef prompt;
        public String llmId;
        public ContainerExecSelection containerSelection = new ContainerExecSelection();
        public LLMCompletionSettings llmSettings = new LLMCompletionSettings();
        public String dataset;
        /**
         * Defaults to 8 rows.
         */
        public int nbRows = 8;
        public List<InlinePromptTemplateQuery> inlinePromptTemplateQueries = new ArrayList<>();

        public String description;
        public List<String> tags = new ArrayList<>();

        public boolean starred;

        public String originPromptRecipeName;
    }

    public static class PromptStudioPromptHistory {
        public String promptId;
        public List<PromptStudioPromptHistoryEntry> entries = new ArrayList<>();
    }

    public static class PromptStudioPromptHistoryEntry {
        String runId;
        PromptStudioPrompt promptStudioPrompt;
        long runOn;
        String runBy;
        /**
         * Stats of the run stored with the prompt definition used for it.
         */
        PromptResponse.PromptResponseStats responseStats;
    }

    public static class ConversationMessage {
        /**
         * Final, and set only by the constructor from SecretKeyGenerator.generateSmall.
         */
        public final String id;
        public String parentId;
        public int version;
        public LLMClient.ChatMessage message;
        public LLMCompletionSettings completionSettings;
        public String systemMessage;
        public com.daltetra.dip.llm.LLMStructuredRef llmStructuredRef;
        public @Nullable
        List<LLMClient.Artifact> artifacts;
        public @Nullable
        List<LLMClient.Source> sources;
        public @Nullable JsonObject additionalInformation;
        public LLMClient.LLMMeshTraceSpan fullTrace;
        public String runBy;
        public boolean error;
        public String llmError;

        public static class OutputEvent {
            public int offset;
            public String eventKind;
            public JsonObject eventData;
        }

        public PromptResponse.ResponseValidationStatus validationStatus = PromptResponse.ResponseValidationStatus.NOT_PERFORMED;
        public String validationMessage;
        public JsonObject context;
        public String uiRepresentation;
        public @Nullable List<OutputEvent> outputEvents;

        public ConversationMessage() {
            // Each new message gets a fresh id, including those built during JSON.deepCopy if it
            // goes through this constructor.
            this.id = SecretKeyGenerator.generateSmall();
        }

        /**
         * Replaces context with the result of JSONRedactor under the LLMClient input redaction
         * config; a null context is left null.
         */
        public void sanitizeContext() {
            if (this.context != null) {
                JSONRedactor.RedactionConfig redactionConfig = LLMClient.inputRedactionConfig();
                this.context = JSONRedactor.redactObject(this.context, redactionConfig);
            }
        }

        /**
         * Returns an empty string when the copy fails. Otherwise the copy's context is redacted
         * and its trace dropped before any size is measured, so neither counts toward the limit.
         */
        public String getSanitizedForLoggingCopy() {
            // 50 KiB, that is 51200 bytes of the logged JSON.
            final int maxByteSize = 50 * 1024;
            ConversationMessage deepCopy = JSON.deepCopy(this);
            if (deepCopy == null) {
                return "";
            }
            deepCopy.sanitizeContext();
            deepCopy.fullTrace = null;

            // Oversized messages get their bulky parts replaced by a placeholder
            int currentSizeBytes = JSON.log(deepCopy).getBytes().length;
            // For example, a 60000-byte log string exceeds 51200 and takes this branch, while one
            // of exactly 51200 bytes does not.
            if (currentSizeBytes > maxByteSize) {
                // Image data is trimmed before the JSON is built. Each non-empty bulky field is
                // then overwritten in this parsed JSON with a placeholder string. The result is not
                // measured again against the limit.
                if (deepCopy.message != null) {
                    deepCopy.message.trimImageParts();
                }
                JsonObject responseAsJson = JSON.parse(JSON.log(deepCopy), JsonObject.class);
                String redactedMessage = "too big to be included in log";
                if (deepCopy.additionalInformation != null && deepCopy.additionalInformation.size() > 0) {
                    // Clearing the field on the copy does not change responseAsJson; the
                    // placeholder written into the JSON is what reaches the output.
                    deepCopy.additionalInformation = null;
                    responseAsJson.addProperty("additionalInformation", redactedMessage);
                }
                if (deepCopy.artifacts != null && !deepCopy.artifacts.isEmpty()) {
                    deepCopy.artifacts = null;
                    responseAsJson.addProperty("artifacts", redactedMessage);
                }
                if (deepCopy.sources != null && !deepCopy.sources.isEmpty()) {
                    deepCopy.sources = null;
                    responseAsJson.addProperty("sources", redactedMessage);
                }
                if (deepCopy.outputEvents != null && !deepCopy.outputEvents.isEmpty()) {
                    deepCopy.outputEvents = null;
                    responseAsJson.addProperty("outputEvents", redactedMessage);
                }
                return responseAsJson.toString();
            }
            // Messages within the limit are logged in full after redaction and with the trace
            // removed.
            return JSON.log(deepCopy);
        }
    }

    @Deprecated
    public static class LLMStructuredRef extends EnrichedLLMStructuredRef {
        public LLMStructuredRef(com.daltetra.dip.llm.LLMStructuredRef ref) {
            // Keeps only the plain ref; the five other enrichment values are passed as null.
            super(ref, null, null, null, null, null);
        }
    }

    public List<PromptStudioPrompt> prompts = new ArrayList<>();

    /**
     * Filled through setProjectKey rather than read with the other fields.
     */
    @JSON.FileTransient
    public String projectKey;
    /**
     * Filled through setId, like projectKey.
     */
    @JSON.FileTransient
    public String id;
    public String name;

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.PROMPT_STUDIO;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getDisplayName() {
        // The display name is the stored name, which may be null.
        return this.name;
    }

    public static class PromptStudioListItem extends TaggableObjectsService.TaggableListItem {
        public List<String> promptIds;

        public PromptStudioListItem(PromptStudio promptStudio) {
            super(promptStudio);
            // Prompt ids are collected in the order the prompts are stored.
            this.promptIds = promptStudio.prompts.stream().map(prompt -> prompt.id).collect(Collectors.toList());
        }

        @Override
        public ITaggingService.TaggableType getTaggableType() {
            return ITaggingService.TaggableType.PROMPT_STUDIO;
        }
    }
}
