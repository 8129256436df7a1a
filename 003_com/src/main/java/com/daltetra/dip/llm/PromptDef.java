/*
 * Holds one prompt's configuration: the mode, the structured and text template parts, chat state,
 * guardrail and validation settings, and where template queries come from. promptMode picks which
 * of two input lists getInputs returns. promptTemplateQueriesSource decides whether getInputName
 * reads an input's dataset column name or its own name. The two factories set both enums up front,
 * but the public no-argument constructor leaves them null, so getInputs and getInputName fail
 * until they are assigned. copy builds a new instance that shares most of the original's field
 * objects.
 */
package com.daltetra.dip.llm;

import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.promptstudio.PromptStudio.ConversationMessage;
import com.daltetra.dip.llm.promptstudio.PromptStudio.PromptMode;
import com.daltetra.dip.llm.promptstudio.PromptStudio.PromptTemplateInput;
import com.daltetra.dip.llm.promptstudio.PromptStudio.PromptTemplateQueriesSource;
import com.daltetra.dip.llm.promptstudio.PromptStudio.ResultValidation;
import com.daltetra.dip.llm.promptstudio.PromptStudio.StructuredPromptTemplateExample;
import com.daltetra.dip.utils.JSON.FileTransient;
import com.daltetra.dip.utils.JSONRedactor;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import static com.daltetra.dip.llm.online.LLMClient.inputRedactionConfig;
import static com.daltetra.dip.llm.promptstudio.PromptStudio.PromptMode.PROMPT_TEMPLATE_STRUCTURED;
import static com.daltetra.dip.llm.promptstudio.PromptStudio.PromptMode.PROMPT_TEMPLATE_TEXT;
import static com.daltetra.dip.llm.promptstudio.PromptStudio.PromptTemplateQueriesSource.DATASET;
import static com.daltetra.dip.llm.promptstudio.PromptStudio.PromptTemplateQueriesSource.INLINE;

public class PromptDef {
    /**
     * Selects the list getInputs() returns. Only PROMPT_TEMPLATE_STRUCTURED and
     * PROMPT_TEMPLATE_TEXT have one; any other mode makes getInputs() throw
     * IllegalArgumentException.
     */
    public PromptMode promptMode;

    // contains the fields for the user-compatible PROMPT_TEMPLATE_STRUCTURED and PROMPT_TEMPLATE_TEXT mode.
    protected List<PromptTemplateInput> promptTemplateInputs = new ArrayList<>();
    public String structuredPromptPrefix;
    public String structuredPromptSuffix;
    public String structuredPromptOutputName;
    public List<StructuredPromptTemplateExample> structuredPromptExamples = new ArrayList<>();
    /**
     * Kept apart from promptTemplateInputs so each template mode keeps its own inputs when
     * promptMode changes; getInputs(PROMPT_TEMPLATE_TEXT) returns this list.
     */
    protected List<PromptTemplateInput> textPromptTemplateInputs = new ArrayList<>();
    public String textPromptTemplate;
    public String textPromptSystemTemplate;
    public String rawPromptText;
    public String chatSystemMessage;

    public boolean streamingDisabled = false;
    public boolean debugEventsEnabled = false;
    public JsonObject chatContext;

    @FileTransient
    public Map<String, ConversationMessage> chatMessages = new HashMap<>();
    @FileTransient
    public ConversationMessage lastUserMessage;

    public String singleInputColumn;

    // Input image folder id for image audit saving
    public @Nullable String imageFolderId;

    public GuardrailsPipelineSettings guardrailsPipelineSettings = new GuardrailsPipelineSettings();

    public ResultValidation resultValidation = new ResultValidation();

    /**
     * DATASET makes getInputName return datasetColumnName and INLINE makes it return name. A null
     * value, or any other value, makes getInputName throw.
     */
    public PromptTemplateQueriesSource promptTemplateQueriesSource;

    /**
     * Leaves promptMode and promptTemplateQueriesSource null, so both must be set before
     * getInputs() or getInputName() is called.
     */
    public PromptDef() {
    }

    private PromptDef(PromptMode mode, PromptTemplateQueriesSource inputsDefinition) {
        this.promptMode = mode;
        this.promptTemplateQueriesSource = inputsDefinition;
    }

    /**
     * Structured mode with queries read from dataset columns, so getInputName yields each input's
     * datasetColumnName.
     */
    public static PromptDef forRecipe() {
        return new PromptDef(PromptMode.PROMPT_TEMPLATE_STRUCTURED, DATASET);
    }

    /**
     * Structured mode with inline queries, so getInputName yields each input's own name.
     */
    public static PromptDef forEndpoint() {
        return new PromptDef(PromptMode.PROMPT_TEMPLATE_STRUCTURED, INLINE);
    }

    /**
     * Returns the field itself rather than a copy, so callers that add or remove inputs change
     * this PromptDef directly.
     */
    public List<PromptTemplateInput> getInputs(PromptMode mode) {
        switch (mode) {
            case PROMPT_TEMPLATE_STRUCTURED:
                return promptTemplateInputs;
            case PROMPT_TEMPLATE_TEXT:
                return textPromptTemplateInputs;
            default:
                throw new IllegalArgumentException("Prompt mode does not use inputs: " + mode);
        }
    }

    /**
     * If promptMode is null, the switch in getInputs(mode) throws NullPointerException.
     */
    public List<PromptTemplateInput> getInputs() {
        return getInputs(promptMode);
    }

    /**
     * Works only on the argument and ignores the chatContext field. A null argument gives null;
     * any other value is redacted with the shared input redaction config.
     */
    public JsonObject sanitizeChatContext(JsonObject chatContext) {
        if (chatContext != null) {
            JSONRedactor.RedactionConfig redactionConfig = inputRedactionConfig();
            return JSONRedactor.redactObject(chatContext, redactionConfig);
        }

        return null;
    }

    public String getInputName(PromptTemplateInput input) {
        if (DATASET.equals(promptTemplateQueriesSource)) {
            return input.datasetColumnName;
        } else if (INLINE.equals(promptTemplateQueriesSource)) {
            return input.name;
        } else {
            throw new IllegalStateException("Unknown source for prompt queries: " + promptTemplateQueriesSource);
        }
    }

    /**
     * Matches on input.name whatever the queries source, so a DATASET prompt is looked up here by
     * name and not by datasetColumnName. It returns null when nothing matches and any one match
     * when names repeat. A null inputName throws NullPointerException.
     */
    public PromptTemplateInput getInputByName(String inputName) {
        return getInputs().stream().filter(input -> inputName.equals(input.name)).findAny().orElse(null);
    }

    /**
     * Assigns references, so the lists, examples, validation, chat messages and guardrail settings
     * are the same objects in both instances, and a change through one is seen by the other.
     * rawPromptText, chatContext, singleInputColumn and imageFolderId are not carried over and
     * keep their defaults.
     */
    public static PromptDef copy(PromptDef originPrompt) {
        PromptDef newRecipePrompt = new PromptDef(originPrompt.promptMode, originPrompt.promptTemplateQueriesSource);
        // Naming the mode in getInputs picks each list explicitly, whatever
        // originPrompt.promptMode is.
        newRecipePrompt.promptTemplateInputs = originPrompt.getInputs(PROMPT_TEMPLATE_STRUCTURED);
        newRecipePrompt.structuredPromptPrefix = originPrompt.structuredPromptPrefix;
        newRecipePrompt.structuredPromptSuffix = originPrompt.structuredPromptSuffix;
        newRecipePrompt.structuredPromptOutputName = originPrompt.structuredPromptOutputName;
        newRecipePrompt.structuredPromptExamples = originPrompt.structuredPromptExamples;
        newRecipePrompt.textPromptTemplate = originPrompt.textPromptTemplate;
        newRecipePrompt.textPromptSystemTemplate = originPrompt.textPromptSystemTemplate;
        newRecipePrompt.textPromptTemplateInputs = originPrompt.getInputs(PROMPT_TEMPLATE_TEXT);
        newRecipePrompt.resultValidation = originPrompt.resultValidation;
        newRecipePrompt.chatMessages = originPrompt.chatMessages;
        newRecipePrompt.lastUserMessage = originPrompt.lastUserMessage;
        newRecipePrompt.chatSystemMessage = originPrompt.chatSystemMessage;
        newRecipePrompt.streamingDisabled = originPrompt.streamingDisabled;
        newRecipePrompt.debugEventsEnabled = originPrompt.debugEventsEnabled;
        newRecipePrompt.guardrailsPipelineSettings = originPrompt.guardrailsPipelineSettings;
        return newRecipePrompt;
    }
}
