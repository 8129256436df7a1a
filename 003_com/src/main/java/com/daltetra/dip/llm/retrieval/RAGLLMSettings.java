/*
 * Holds the settings of a retrieval-augmented LLM: which knowledge bank and model to use, how
 * sources are output, how the search query is formed, and the faithfulness and relevancy
 * guardrails. The outer copy constructor copies nested settings through their own copy
 * constructors. Both withDefaultPrompts methods return JSON deep copies with blank prompts
 * replaced by defaults, leaving the original untouched. The guardrail helpers read and switch off
 * the text and multimodal guardrail pairs, and usesMultimodalRetrievalContent decides which pair
 * applies.
 */
package com.daltetra.dip.llm.retrieval;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2py.annotations.PyModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@PyModel
public class RAGLLMSettings extends BaseVectorStoreQuerySettings {

    public String kbRef;
    public String llmId;
    public boolean printSources = true;
    public boolean includeContentInSources = true;
    /**
     * Defaults are SEPARATED output, a RAW_QUERY search input, EMBEDDING retrieval and CONTINUE
     * when no sources are found.
     */
    public RAGOutputFormat outputFormat = RAGOutputFormat.SEPARATED;
    public SearchInputStrategySettings searchInputStrategySettings = new SearchInputStrategySettings();
    public RetrievalSource retrievalSource = RetrievalSource.EMBEDDING;
    public GuardrailsSettings ragSpecificGuardrails = new GuardrailsSettings();
    public GuardrailsPipelineSettings guardrailsPipelineSettings = new GuardrailsPipelineSettings();
    public LLMClient.CompletionSettings completionSettings = new LLMClient.CompletionSettings();
    /**
     * Marked non-null and defaults to the inherited selection; the copy constructor copies it
     * through its own copy constructor.
     */
    public SavedModel.@NonNull LLMInteractionLoggingSelection interactionLoggingSelection = SavedModel.LLMInteractionLoggingSelection.inherited();
    public NoSourcesStrategy noSourcesStrategy = NoSourcesStrategy.CONTINUE;
    public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<>();

    /**
     * Serves as the initial contextMessage and as the fallback when contextMessage is blank in
     * withDefaultPrompts.
     */
    public static final String DEFAULT_CONTEXT_MESSAGE = """
            Answer strictly  based on the provided context.
            If the answer to a factual question is not in the context, say you don't know and briefly state what information is missing.
            Do not use external knowledge, prior trained data, or provide information not explicitly found in the text.""";

    public RAGLLMSettings() {}

    /**
     * Nested settings are copied through their copy constructors, and completion settings and
     * properties through JSON deep copies. Changing the copy's nested objects therefore leaves the
     * source alone. Strings and enums are shared, being immutable, and inherited fields are copied
     * by the superclass constructor. The source's nested settings objects must be non-null, since
     * their copy constructors read their fields.
     */
    public RAGLLMSettings(RAGLLMSettings other) {
        super(other);
        this.kbRef = other.kbRef;
        this.llmId = other.llmId;
        this.printSources = other.printSources;
        this.includeContentInSources = other.includeContentInSources;
        this.outputFormat = other.outputFormat;
        this.searchInputStrategySettings = new SearchInputStrategySettings(other.searchInputStrategySettings);
        this.retrievalSource = other.retrievalSource;
        this.ragSpecificGuardrails = new GuardrailsSettings(other.ragSpecificGuardrails);
        this.guardrailsPipelineSettings = new GuardrailsPipelineSettings(other.guardrailsPipelineSettings);
        this.completionSettings = JSON.deepCopy(other.completionSettings);
        this.interactionLoggingSelection = new SavedModel.LLMInteractionLoggingSelection(other.interactionLoggingSelection);
        this.contextMessage = other.contextMessage;
        this.noSourcesStrategy = other.noSourcesStrategy;
        this.dkuProperties = JSON.deepCopy(other.dkuProperties);
    }

    @PyModel
    public enum RAGOutputFormat {
        TEXT, JSON, SEPARATED
    }

    @PyModel
    public enum RetrievalSource {
        EMBEDDING, MULTIMODAL
    }

    /**
     * Without retrieval columns the answer follows retrievalSource alone. With columns it is true
     * when the multimodal content column is present, or when the source is MULTIMODAL and the only
     * column is the text embedding column. For example, [DKU_TEXT_EMBEDDING_COLUMN] gives true
     * with MULTIMODAL and false with EMBEDDING, while that column plus any other gives false with
     * MULTIMODAL.
     */
    public boolean usesMultimodalRetrievalContent() {
        if(this.retrievalColumns == null) {
            return this.retrievalSource == RetrievalSource.MULTIMODAL;
        }
        return this.retrievalColumns.contains("DKU_MULTIMODAL_CONTENT") ||
                (this.retrievalSource == RetrievalSource.MULTIMODAL && this.retrievalColumns.size() == 1 &&
                        this.retrievalColumns.contains("DKU_TEXT_EMBEDDING_COLUMN")
                );
    }

    @PyModel
    public enum SearchInputStrategy {
        RAW_QUERY, REWRITE_QUERY;
    }

    @PyModel
    public enum NoSourcesStrategy {
        CONTINUE, FAIL;
    }

    @PyModel
    public static class SearchInputStrategySettings {
        private static final String DEFAULT_REWRITE_PROMPT = """
                When a message requires document retrieval, rewrite it to optimize retrieval from the vector store.
                Focus on clarity, disambiguation, and extracting the core intent.
                Output only the rewritten query. Do not include comments or tips.""";

        public SearchInputStrategySettings() {}

        public SearchInputStrategySettings(SearchInputStrategySettings other) {
            this.strategy = other.strategy;
            this.conditionalRetrievalPrompt = other.conditionalRetrievalPrompt;
            this.rewritePrompt = other.rewritePrompt;
        }

        /**
         * Read from the application parameters on every call, with NORETRIEVAL as the default; the
         * start command and the default conditional prompt both use it.
         */
        public static String getNoRetrievalKey() {
            return DKUApp.getParams().getParam("dku.rag.settings.noRetrievalKey", "NORETRIEVAL");
        }

        /**
         * The template can be overridden by a parameter. Its %s receives the no-retrieval key, so
         * the model is told to output exactly the key the server expects. An override without %s
         * comes back unchanged, since formatted ignores extra arguments.
         */
        private static String getDefaultConditionalRetrievalPrompt() {
            String conditionalRetrievalPrompt = DKUApp.getParams().getParam("dku.rag.settings.defaultConditionalRetrievalPrompt",
                """
                You are responsible for determining whether the user's last message requires document retrieval.
                Assume all knowledge is stored in the vector store. Do not use your internal knowledge to answer any knowledge-seeking queries.
                If the message requests knowledge, facts, or clarification, proceed to rewrite it for retrieval.
                If the message does not request any new information (e.g., it's chitchat, thanks, or commentary), output only: %s.""");
            return conditionalRetrievalPrompt.formatted(getNoRetrievalKey());
        }

        public SearchInputStrategy strategy = SearchInputStrategy.RAW_QUERY;
        /**
         * Null by default; its default text is built only in withDefaultPrompts, so the parameters
         * in force at that moment apply.
         */
        public @Nullable String conditionalRetrievalPrompt;
        public String rewritePrompt = DEFAULT_REWRITE_PROMPT;

        /**
         * The blank checks read this object's prompts, which equal the copy's. A null, empty or
         * whitespace-only prompt is replaced, and strategy is carried over by the deep copy.
         */
        public SearchInputStrategySettings withDefaultPrompts() {
            SearchInputStrategySettings sissWithDefaults = JSON.deepCopy(this);
            sissWithDefaults.conditionalRetrievalPrompt = setDefaultPromptIfBlank(conditionalRetrievalPrompt, getDefaultConditionalRetrievalPrompt());
            sissWithDefaults.rewritePrompt = setDefaultPromptIfBlank(rewritePrompt, DEFAULT_REWRITE_PROMPT);
            return sissWithDefaults;

        }
    }

    /**
     * A blank value here is replaced by DEFAULT_CONTEXT_MESSAGE again in withDefaultPrompts.
     */
    public String contextMessage = DEFAULT_CONTEXT_MESSAGE;

    /**
     * True when either the text or the multimodal faithfulness check is enabled; a null settings
     * object at any level counts as disabled rather than throwing.
     */
    public boolean hasFaithfulnessGuardrailsEnabled() {
        return this.ragSpecificGuardrails != null &&
                ((this.ragSpecificGuardrails.faithfulnessSettings != null && this.ragSpecificGuardrails.faithfulnessSettings.enabled) ||
                (this.ragSpecificGuardrails.multimodalFaithfulnessSettings != null && this.ragSpecificGuardrails.multimodalFaithfulnessSettings.enabled));
    }

    /**
     * Same rule as the faithfulness check, applied to the text and multimodal relevancy settings.
     */
    public boolean hasRelevancyGuardrailsEnabled() {
        return this.ragSpecificGuardrails != null &&
                ((this.ragSpecificGuardrails.relevancySettings != null && this.ragSpecificGuardrails.relevancySettings.enabled) ||
                        (this.ragSpecificGuardrails.multimodalRelevancySettings != null && this.ragSpecificGuardrails.multimodalRelevancySettings.enabled));
    }

    /**
     * True when any of the four guardrail checks is enabled.
     */
    public boolean hasGuardrailsEnabled() {
        return hasFaithfulnessGuardrailsEnabled() || hasRelevancyGuardrailsEnabled();
    }

    /**
     * Turns off all four checks but keeps thresholds, handling and answer texts, so re-enabling a
     * check restores its earlier configuration.
     */
    public void disableGuardrails() {
        disableTextGuardrails();
        disableMultimodalGuardrails();
    }

    /**
     * Touches only the text faithfulness and relevancy checks, so multimodal checks keep their
     * state; null parts are skipped.
     */
    public void disableTextGuardrails() {
        if(this.ragSpecificGuardrails != null) {
           if(this.ragSpecificGuardrails.faithfulnessSettings != null) {
               this.ragSpecificGuardrails.faithfulnessSettings.enabled = false;
           }

            if(this.ragSpecificGuardrails.relevancySettings != null) {
                this.ragSpecificGuardrails.relevancySettings.enabled = false;
            }
        }
    }

    public void disableMultimodalGuardrails() {
        if(this.ragSpecificGuardrails != null) {
            if(this.ragSpecificGuardrails.multimodalFaithfulnessSettings != null) {
                this.ragSpecificGuardrails.multimodalFaithfulnessSettings.enabled = false;
            }

            if(this.ragSpecificGuardrails.multimodalRelevancySettings != null) {
                this.ragSpecificGuardrails.multimodalRelevancySettings.enabled = false;
            }
        }
    }

    /**
     * Blank follows commons-lang: null, empty or whitespace only. For example, "  " yields the
     * default, while " x" is kept as is.
     */
    private static String setDefaultPromptIfBlank(@Nullable String currentPrompt, String defaultPrompt) {
        return StringUtils.isBlank(currentPrompt) ? defaultPrompt : currentPrompt;
    }

    /**
     * Because of the deep copy, the caller's object is not changed. The nested search input
     * settings are replaced by their own defaulted copy, so searchInputStrategySettings must be
     * non-null here.
     */
    public RAGLLMSettings withDefaultPrompts() {
        RAGLLMSettings settingsWithDefaults = JSON.deepCopy(this);
        settingsWithDefaults.contextMessage = setDefaultPromptIfBlank(settingsWithDefaults.contextMessage, DEFAULT_CONTEXT_MESSAGE);
        settingsWithDefaults.searchInputStrategySettings = settingsWithDefaults.searchInputStrategySettings.withDefaultPrompts();
        return settingsWithDefaults;

    }

    @PyModel
    public static class GuardrailsSettings {
        public @Nullable String llmId;

        public @Nullable String embeddingModelId;

        public FaithfulnessSettings faithfulnessSettings = new FaithfulnessSettings();
        public RelevancySettings relevancySettings = new RelevancySettings();

        public FaithfulnessSettings multimodalFaithfulnessSettings = new FaithfulnessSettings();
        public RelevancySettings multimodalRelevancySettings = new RelevancySettings();

        public GuardrailsSettings() {}

        public GuardrailsSettings(GuardrailsSettings other) {
            this.llmId = other.llmId;
            this.embeddingModelId = other.embeddingModelId;
            this.faithfulnessSettings = new FaithfulnessSettings(other.faithfulnessSettings);
            this.relevancySettings = new RelevancySettings(other.relevancySettings);
            this.multimodalFaithfulnessSettings = new FaithfulnessSettings(other.multimodalFaithfulnessSettings);
            this.multimodalRelevancySettings = new RelevancySettings(other.multimodalRelevancySettings);
        }
    }

    @PyModel
    private static abstract class GuardrailSettings {
        public boolean enabled = false;
        public double threshold = 0.8;
        public BelowThresholdHandling handling = BelowThresholdHandling.FAIL;

        public GuardrailSettings() {}

        public GuardrailSettings(GuardrailSettings other) {
            this.enabled = other.enabled;
            this.threshold = other.threshold;
            this.handling = other.handling;
        }
    }

    @PyModel
    public static class FaithfulnessSettings extends GuardrailSettings {
        /**
         * The two check types differ only in this default answer text, which sits alongside the
         * inherited handling choice.
         */
        public String answerOverwrite = "Could not come up with a factual enough answer.";

        public FaithfulnessSettings() {}

        public FaithfulnessSettings(FaithfulnessSettings other) {
            super(other);
            this.answerOverwrite = other.answerOverwrite;
        }
    }

    @PyModel
    public static class RelevancySettings extends GuardrailSettings {
        public String answerOverwrite = "Could not come up with a relevant enough answer.";

        public RelevancySettings() {
        }

        public RelevancySettings(RelevancySettings other) {
            super(other);
            this.answerOverwrite = other.answerOverwrite;
        }
    }

    @PyModel
    public enum BelowThresholdHandling {
        FAIL,
        OVERWRITE_ANSWER;
    }

}
