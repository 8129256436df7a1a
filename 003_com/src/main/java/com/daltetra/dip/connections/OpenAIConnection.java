/*
 * Manages an OpenAI-style LLM connection: it holds the connection settings, turns each
 * user-configured model entry into a runtime model, estimates costs, reports model capabilities
 * and resolves the API key. listRawCustomModels hands params.models to the parent class, and
 * loadRawCustomModel converts each entry through CustomOpenAIModel.toModel. That conversion takes
 * availability, default prices and the web-search default from a preset bundled in a JSON
 * resource. The connection's own web-search switch is then applied on top. The API key and custom
 * headers are encrypted and decrypted in place on params, and useMaxCompletionToken picks which
 * max-tokens parameter style requests should use.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.analysis.model.llm.LLMModelSnippetData;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.WebSearchToolUtils;
import com.daltetra.dip.llm.online.openai.OpenAIChatAPI;
import com.daltetra.dip.llm.online.openai.OpenAIImageHandling;
import com.daltetra.dip.llm.online.openai.OpenAIPricing;
import com.daltetra.dip.llm.utils.ImageGenerationUtils;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * The generic arguments pair OpenAIModel, the runtime form, with CustomOpenAIModel, the form
 * stored in the connection config. loadRawCustomModel converts one into the other.
 */
public class OpenAIConnection extends AbstractLLMConnection<OpenAIConnection.OpenAIModel, AbstractLLMConnection.IHardcodedConnectionModel, OpenAIConnection.CustomOpenAIModel> {
    /**
     * Temperature runs from 0.0 to 2.0 in steps of 0.02. Every model reports this range through
     * getModelCapabilities.
     */
    public static final EnrichedLLMStructuredRef.FieldRange  TEMPERATURE_RANGE = new EnrichedLLMStructuredRef.FieldRange(0.0, 2.0, 0.02);
    // OpenAI API doesn't support top_k?
    public static final EnrichedLLMStructuredRef.FieldRange  TOP_K_RANGE       = null;
    public static class OpenAIConnectionParams extends AbstractLLMConnection.AbstractOnlineLLMConnectionParams {
        public enum OpenAIMaxTokensAPIMode {
            AUTO, MODERN, LEGACY
        };
        public OpenAIConnectionParams() {
            super(180000);
        }
        public int maxParallelism = 8;
        public List<CustomOpenAIModel> models = new ArrayList<>();
        public String apiKey;
        public String organizationId;
        public String customURL;
        /**
         * These headers are encrypted and decrypted together with apiKey in encryptLocalFields and
         * decryptLocalFields.
         */
        public List<AbstractSQLConnection.CustomDatabaseProperty> customHeaders = new ArrayList<>();
        /**
         * Read by useMaxCompletionToken, and only when the legacy dku.connection.llm.maxTokensName
         * property is absent.
         */
        public OpenAIMaxTokensAPIMode maxTokensAPIMode = OpenAIMaxTokensAPIMode.AUTO;
        /**
         * Connection-wide web-search gate. loadRawCustomModel ANDs it with each model's own flag,
         * so leaving it false turns web search off for every loaded model.
         */
        public boolean enableWebSearch = false;
    }

    /**
     * Reordering is off by default, but both options default to true, so switching enabled on
     * applies both rules unless they are changed.
     */
    public static class MessageReorderingConfig {
        public enum Option {
            SYSTEM_MESSAGES_AT_START_ONLY,
            COLLAPSE_ADJACENT_SAME_ROLE_MESSAGES
        }

        public boolean enabled = false;
        public Map<Option, Boolean> options = createDefaultOptions();

        public MessageReorderingConfig() {
        }

        /**
         * A null source keeps the defaults. Otherwise options is copied into a new EnumMap so the
         * two configs never share a map; source.options must not be null.
         */
        public MessageReorderingConfig(@Nullable MessageReorderingConfig source) {
            if (source != null) {
                enabled = source.enabled;
                options = new EnumMap<>(source.options);
            }
        }

        /**
         * Builds a fresh map per instance so that configs never share mutable option state.
         */
        private static Map<Option, Boolean> createDefaultOptions() {
            Map<Option, Boolean> options = new EnumMap<>(Option.class);
            options.put(Option.SYSTEM_MESSAGES_AT_START_ONLY, true);
            options.put(Option.COLLAPSE_ADJACENT_SAME_ROLE_MESSAGES, true);
            return options;
        }
    }

    public static class OpenAIPresetsConfig extends BaseLLMModelPresetsConfig<OpenAIModelPreset> {

        /**
         * Presets are read from openai_presets.json through one ResourceCache shared by every
         * caller; the logger and message are used while loading.
         */
        private static final BaseLLMModelPresetsConfig.ResourceCache<OpenAIPresetsConfig> presetsConfigCache
                = new ResourceCache<>("openai_presets.json", OpenAIPresetsConfig.class, logger, "Loading OpenAI presets");

        public static synchronized OpenAIPresetsConfig get() {
            return get(false);
        }

        /**
         * Passing true asks the cache to reload. Both getters synchronize on the class, so
         * concurrent callers are serialized.
         */
        public static synchronized OpenAIPresetsConfig get(boolean forceReload) {
            return presetsConfigCache.get(forceReload);
        }

        
    }

    /**
     * A preset pairs a template CustomOpenAIModel with the display section in which it is grouped.
     */
    public static class OpenAIModelPreset extends LLMModelPreset<CustomOpenAIModel, OpenAIDisplaySection> {}

    public enum OpenAIDisplaySection {
        FLAGSHIP_MODELS,
        CODING,
        TEXT_EMBEDDING,
        IMAGE_GENERATION,
        OLDER_MODELS,
    }

    /**
     * Each type carries the usage purposes it can serve and whether requests go through the chat
     * API.
     */
    public enum OpenAIModelType {
        COMPLETION_SIMPLE(Arrays.asList(
            LLMUsagePurpose.SUMMARIZATION,
            LLMUsagePurpose.CLASSIFICATION_WITH_USER_PROVIDED_CLASSES,
            LLMUsagePurpose.EMOTION_ANALYSIS,
            LLMUsagePurpose.SENTIMENT_ANALYSIS,
            LLMUsagePurpose.GENERIC_COMPLETION
        ), false),
        COMPLETION_CHAT(Arrays.asList(
            LLMUsagePurpose.SUMMARIZATION,
            LLMUsagePurpose.CLASSIFICATION_WITH_USER_PROVIDED_CLASSES,
            LLMUsagePurpose.EMOTION_ANALYSIS,
            LLMUsagePurpose.SENTIMENT_ANALYSIS,
            LLMUsagePurpose.GENERIC_COMPLETION
        ), true),
        /**
         * For models that support Chat API but not system prompt
         */
        COMPLETION_CHAT_NO_SYSTEM_PROMPT(Arrays.asList(
            LLMUsagePurpose.SUMMARIZATION,
            LLMUsagePurpose.CLASSIFICATION_WITH_USER_PROVIDED_CLASSES,
            LLMUsagePurpose.EMOTION_ANALYSIS,
            LLMUsagePurpose.SENTIMENT_ANALYSIS,
            LLMUsagePurpose.GENERIC_COMPLETION
        ), true),
        COMPLETION_CHAT_MULTIMODAL(Arrays.asList(
            LLMUsagePurpose.SUMMARIZATION,
            LLMUsagePurpose.CLASSIFICATION_WITH_USER_PROVIDED_CLASSES,
            LLMUsagePurpose.EMOTION_ANALYSIS,
            LLMUsagePurpose.SENTIMENT_ANALYSIS,
            LLMUsagePurpose.GENERIC_COMPLETION,
            LLMUsagePurpose.IMAGE_INPUT
        ), true),
        /**
         * The single-purpose types do not use the chat API, so OpenAIModel.isChatModel returns
         * false for them.
         */
        TEXT_EMBEDDING_EXTRACTION(Collections.singletonList(LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION), false),
        IMAGE_GENERATION(Collections.singletonList(LLMUsagePurpose.IMAGE_GENERATION), false),
        RERANKING(Collections.singletonList(LLMUsagePurpose.RERANKING), false);

        public final List<LLMUsagePurpose> matchingPurposes;
        public final boolean useChatAPI;

        OpenAIModelType(List<LLMUsagePurpose> matchingPurposes, boolean useChatAPI) {
            this.matchingPurposes = matchingPurposes;
            this.useChatAPI = useChatAPI;
        }

        /**
         * Covers COMPLETION_SIMPLE as well, while isChatCompletion leaves it out because that
         * type's useChatAPI is false.
         */
        public boolean isCompletion() {
            return this == COMPLETION_SIMPLE || this == COMPLETION_CHAT || this == COMPLETION_CHAT_MULTIMODAL || this == COMPLETION_CHAT_NO_SYSTEM_PROMPT;
        }
        public boolean isChatCompletion() {
            return this == COMPLETION_CHAT  || this == COMPLETION_CHAT_MULTIMODAL || this == COMPLETION_CHAT_NO_SYSTEM_PROMPT;
        }

        public boolean isImageGeneration() {
            return this == IMAGE_GENERATION;
        }

        public boolean isTextEmbedding() {
            return this == TEXT_EMBEDDING_EXTRACTION;
        }

        public boolean isReranking() {
            return this == RERANKING;
        }

        /**
         * Plain list lookup: COMPLETION_CHAT_MULTIMODAL matches IMAGE_INPUT while COMPLETION_CHAT
         * does not. FINE_TUNING is in no list, so OpenAIModel.canBeUsedForPurpose handles it
         * separately.
         */
        public boolean matchesPurpose(LLMUsagePurpose purpose) {
            return matchingPurposes.contains(purpose);
        }
    }

    /**
     * A user defined custom model coming from connection config panel
     */
    public static class CustomOpenAIModel extends CustomModel<OpenAIModel> {
        // Either matching a preset id, or arbitrary
        public String id;
        // Can be identical to id in case of a preset; for a custom model it is the model name expected by the API
        public String providerId;

        /**
         * toModel uses this to find a preset for availability, default costs and the web-search
         * default.
         */
        public String presetId;
        public boolean enabled = true;
        public String displayName;
        public OpenAIModelType modelType;
        public OpenAIChatAPI api = OpenAIChatAPI.CHAT_COMPLETIONS;
        public boolean isReasoning = false;

        public @Nullable LLMConnectionReasoningEffort reasoningEffort;

        public @Nullable String customReasoningEffort;

        /**
         * When true, toModel overwrites the model's prices with those of the matching preset, or
         * with 0.0 when no preset matches.
         */
        public boolean useDefaultCosts = true;

        /**
         * Copied to the runtime model only when modelType is IMAGE_GENERATION and this value is
         * non-null.
         */
        public @Nullable  OpenAIImageHandling imageHandlingMode = OpenAIImageHandling.DALL_E_3;
        /**
         * Null means inherit the preset's setting. If there is no preset, or the preset's value is
         * null, the result is false.
         */
        public @Nullable Boolean supportsWebSearch;
        
        public MessageReorderingConfig messageReordering = new MessageReorderingConfig();

        @Override
        public String getProviderId() {
            return providerId;
        }

        @Override
        public OpenAIConnection.OpenAIModel toModel() {
            // loadFromCustomModel runs first, so the explicit assignments below take precedence
            // over anything it set for the same fields.
            OpenAIConnection.OpenAIModel model = new OpenAIModel();
            model.loadFromCustomModel(this);
            model.id = this.id;
            model.enabled = this.enabled;
            model.providerId = this.providerId;
            model.displayName = this.displayName;
            model.modelType = this.modelType;
            model.api = this.api;
            model.isReasoning = this.isReasoning;
            model.reasoningEffort = this.reasoningEffort;
            model.customReasoningEffort = this.customReasoningEffort;
            // A copy keeps edits to the runtime model's reordering settings from leaking back into
            // the stored config entry.
            model.messageReordering = new MessageReorderingConfig(this.messageReordering);

            if (this.modelType == OpenAIModelType.IMAGE_GENERATION && this.imageHandlingMode != null) {
                model.imageHandlingMode = this.imageHandlingMode;
            }

            var matchingPreset = OpenAIPresetsConfig.get().findPresetById(presetId);

            matchingPreset.ifPresent(preset -> model.availability = preset.availability);

            if (useDefaultCosts) {
                // Falls back to the first preset whose provider model id equals model.providerId.
                // A custom entry that names a known API model thus still gets that model's prices.
                Optional<OpenAIModelPreset> costPreset = matchingPreset.or(
                    () -> (OpenAIPresetsConfig.get().findFirstPresetByProviderModelId(model.providerId))
                );
              // Embedding types get only embeddingCost and completion types get prompt, completion
              // and cache prices. Image-generation and reranking types get no cost fields here.
              // Without a preset the base prices become 0.0 and the cache prices null, and the
              // estimator then bills cache tokens at promptCost.
              if (this.modelType == OpenAIModelType.TEXT_EMBEDDING_EXTRACTION) {
                    model.embeddingCost = costPreset.map(p -> p.embeddingCost).orElse(0.0);
                } else if (this.modelType == OpenAIModelType.COMPLETION_SIMPLE || this.modelType == OpenAIModelType.COMPLETION_CHAT || this.modelType == OpenAIModelType.COMPLETION_CHAT_MULTIMODAL || this.modelType == OpenAIModelType.COMPLETION_CHAT_NO_SYSTEM_PROMPT) {
                    model.completionCost = costPreset.map(p -> p.completionCost).orElse(0.0);
                    model.promptCost = costPreset.map(p -> p.promptCost).orElse(0.0);
                    model.cacheReadInputTokensCost = costPreset.map(p -> p.cacheReadInputTokensCost).orElse(null);
                    model.cacheWriteInputTokensCost = costPreset.map(p -> p.cacheWriteInputTokensCost).orElse(null);
                }
            }

            // An explicit value on this entry wins; otherwise the preset's template model decides.
            // Optional.map turns a null preset value into empty, so the result becomes false.
            model.supportsWebSearch = this.supportsWebSearch != null
                ? this.supportsWebSearch
                : matchingPreset.map(p -> ((CustomOpenAIModel) p.model).supportsWebSearch).orElse(false);

            return model;
        }
    
    }

    public static class OpenAIModel extends BaseModel implements LLMModelHandle.FineTuneableModel<OpenAIModel> {
        public String providerId;  // the ID used in API calls (might match model ID from presets)
        /**
         * Set only by toFineTunedModel; getBaseModelId returns baseModelId only when this is true.
         */
        public boolean isDKUFineTuned;
        public OpenAIModelType modelType;
        public OpenAIChatAPI api;
        public boolean isReasoning;
        public @Nullable LLMConnectionReasoningEffort reasoningEffort;
        public @Nullable String customReasoningEffort;
        public @Nullable OpenAIImageHandling imageHandlingMode;
        public @Nullable String baseModelId;
        public boolean supportsWebSearch;
        public MessageReorderingConfig messageReordering = new MessageReorderingConfig();

        @Override
        public String getProviderId() {
            return providerId;
        }

        /**
         * Requires modelType to be set; getInvalidityReason reports a missing type.
         */
        public boolean isChatModel() {
            return modelType.useChatAPI;
        }

        @Override
        public double getEstimatedImageGenerationCost(LLMClient.ImageGenerationQuery query) {
            // The size string is built from the query with 1024 and 1024 passed to getWxHString.
            // The price then depends on the image handling mode, the image count, that size and
            // the quality.
            String size = ImageGenerationUtils.getWxHString(query, 1024, 1024);
            return OpenAIPricing.getOpenAIEstimatedImageGenerationCost(imageHandlingMode, query.nbImagesToGenerate, size, query.quality);
        }

        @Override
        public double getEstimatedCompletionCost(Integer promptTokens, Integer completionTokens, Integer cacheReadInputTokens, Integer cacheWriteInputTokens) {
            // Prices are per 1000 tokens. Example: 1000 prompt tokens with 200 cache-read and 100
            // cache-write, promptCost 0.01, read price 0.005 and write price null. That gives
            // 700*0.01/1000 = 0.007, plus 200*0.005/1000 = 0.001, plus 100*0.01/1000 = 0.001, for
            // 0.009. Adding 500 completion tokens at 0.03 gives 0.024 in total.
            double totalCost = 0.0;
          
            // The whole prompt side, cached tokens included, is skipped when promptCost or
            // promptTokens is null.
            if (!(promptCost == null || promptTokens == null)) {
                int effectiveCacheReadInputTokens = (cacheReadInputTokens == null) ? 0 : cacheReadInputTokens;
                int effectiveCacheWriteInputTokens = (cacheWriteInputTokens == null) ? 0 : cacheWriteInputTokens;

                int nonCachedTokens = promptTokens - effectiveCacheReadInputTokens - effectiveCacheWriteInputTokens;
                // Clamped to zero when the cache counts exceed promptTokens. The cached tokens are
                // still billed in full below.
                nonCachedTokens = Math.max(0, nonCachedTokens);

                // A missing cache price falls back to the regular prompt price.
                Double cacheReadCost = (cacheReadInputTokensCost != null) ? cacheReadInputTokensCost : promptCost;
                Double cacheWriteCost = (cacheWriteInputTokensCost !=  null) ? cacheWriteInputTokensCost : promptCost;
              
                totalCost += promptCost * nonCachedTokens / 1000.0;
                totalCost += cacheReadCost * effectiveCacheReadInputTokens / 1000.0;
                totalCost += cacheWriteCost * effectiveCacheWriteInputTokens / 1000.0;
            }

            // The completion side is billed independently of the prompt side and is skipped when
            // either of its values is null.
            if (!(completionCost == null || completionTokens == null)) {
                totalCost += completionCost * completionTokens / 1000.0;
            }

            return totalCost;
        }

        @Override
        public Optional<String> getInvalidityReason() {
            // Checks run in order and only the first failure is reported.
            if (StringUtils.isBlank(this.getId())) {
                return Optional.of("Empty model id");
            } else if (StringUtils.isBlank(this.getProviderId())) {
                return Optional.of("Empty provider id");
            } else if (modelType == null) {
                return Optional.of("Missing model type");
            }
            return Optional.empty();
        }

        @Override
        public boolean canBeUsedForPurpose(@NonNull LLMUsagePurpose purpose) {
            if (modelType == null) {
                return false;
            }
            // Fine-tuning is decided by the canBeFineTuned flag rather than by the type's purpose
            // list.
            if (purpose.equals(LLMUsagePurpose.FINE_TUNING)) {
                return this.canBeFineTuned();
            }
            return modelType.matchesPurpose(purpose);
        }

        @Override
        public LLMStructuredRef asStructuredRef(String connection) {
            return LLMStructuredRef.forOpenAIConnection(connection, this.getId());
        }

        @Override
        public boolean supportsWebSearch() {
            // All three must hold: the model flag, which loadRawCustomModel has already ANDed with
            // the connection switch, a non-null api, and web search support on that api.
            return supportsWebSearch && api != null && api.supportsWebSearch();
        }

        @Override
        public ModelCapabilities getModelCapabilities() {
            ModelCapabilities capabilities = new ModelCapabilities();
            capabilities.canGenerateCrossLanguageOutput = true;
            // Follows the type's useChatAPI flag, except for types without system prompt support.
            capabilities.handlesSystemMessage = this.isChatModel() && modelType != OpenAIModelType.COMPLETION_CHAT_NO_SYSTEM_PROMPT;
            capabilities.isReasoning = isReasoning;
            capabilities.availability = this.availability;
            // Only COMPLETION_CHAT_MULTIMODAL lists IMAGE_INPUT, so only that type reports
            // image-input support.
            capabilities.supportsImageInputs = this.canBeUsedForPurpose(LLMUsagePurpose.IMAGE_INPUT);
            capabilities.temperatureRange = TEMPERATURE_RANGE;
            capabilities.topKRange = TOP_K_RANGE;
            // When web search is unavailable, llmSideTools keeps whatever ModelCapabilities sets
            // by default.
            if (supportsWebSearch()) {
                capabilities.llmSideTools = List.of(WebSearchToolUtils.WebSearchTool.OPENAI.asLlmSideTool());
            }
            return capabilities;
        }

        @Override
        public OpenAIModel toFineTunedModel(LLMModelSnippetData snippetData) {
            // The fine-tuned model uses the remote model id both as its id and as its API name,
            // and records this model's id as its base. Most settings are inherited, but
            // imageHandlingMode and availability are not among the fields copied.
            OpenAIModel fineTunedModel = new OpenAIModel();
            fineTunedModel.id = snippetData.llmSMInfo.remoteModelId;
            fineTunedModel.providerId = snippetData.llmSMInfo.remoteModelId;
            fineTunedModel.baseModelId = this.getId();
            fineTunedModel.isDKUFineTuned = true;
            fineTunedModel.canBeFineTuned = true;
            fineTunedModel.modelType = this.modelType;
            fineTunedModel.api = this.api;
            fineTunedModel.isReasoning = this.isReasoning;
            fineTunedModel.reasoningEffort = this.reasoningEffort;
            fineTunedModel.customReasoningEffort = this.customReasoningEffort;
            fineTunedModel.displayName = this.displayName;
            fineTunedModel.embeddingSize = this.embeddingSize;
            fineTunedModel.maxTokensLimit = this.maxTokensLimit;
            fineTunedModel.promptCost = this.promptCost;
            fineTunedModel.completionCost = this.completionCost;
            fineTunedModel.cacheReadInputTokensCost = this.cacheReadInputTokensCost;
            fineTunedModel.cacheWriteInputTokensCost = this.cacheWriteInputTokensCost;
            fineTunedModel.embeddingCost = this.embeddingCost;
            fineTunedModel.webSearchCost = this.webSearchCost;
            fineTunedModel.supportsWebSearch = this.supportsWebSearch;
            fineTunedModel.messageReordering = new MessageReorderingConfig(this.messageReordering);
            fineTunedModel.canBeBlockedByCostLimiting = this.canBeBlockedByCostLimiting;
            return fineTunedModel;
        }

        @Override
        public String getBaseModelId() {
            // Models that were not fine-tuned here return null even if baseModelId happens to be
            // set.
            return isDKUFineTuned ? this.baseModelId : null;
        }
    }

    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
        // nothing to do here
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        // Checked only when JVM assertions are enabled. clazz must be BasicCredential or one of
        // its supertypes for the cast below to succeed.
        assert clazz.isAssignableFrom(ICredentialsService.BasicCredential.class);

        String apiKey = params.apiKey;
        // PER_USER mode: use the user's own credential instead
        if (this.credentialsMode == DSSConnection.CredentialsMode.PER_USER) {
            // In PER_USER mode the connection-level key is replaced by the decrypted credential of
            // the calling user.
            apiKey = ConnectionCredentialUtils.getDecryptedSingleFieldCredential_autoTXN(this, ctx);
        }
        // The API key is carried as the second, secret field of the basic credential.
        ICredentialsService.BasicCredential creds = new ICredentialsService.BasicCredential("", apiKey);
        return clazz.cast(creds);
    }

    public OpenAIConnectionParams params = new OpenAIConnectionParams();
    public static final String connectionType = "OpenAI";

    @Override
    public String getType() {
        return connectionType;
    }

    @Override
    public AbstractLLMConnection.AbstractLLMConnectionParams getLLMConnectionParams() {
        return params;
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        // The secret-access context records the connection type, the connection name and the field
        // label. Custom headers go through the same crypto service.
        params.apiKey = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(this.type, this.name).field("API key").build(), params.apiKey);
        params.encryptProperties(this, params.customHeaders, cryptoService, authCtx);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        // Mirrors encryptLocalFields, with secret visibility and auth context taken from the
        // resolution context.
        params.apiKey = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(this.type, this.name).field("API key").build(), params.apiKey);
        params.decryptProperties(this, ctx, params.customHeaders, cryptoService);
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    @Override
    protected List<CustomOpenAIModel> listRawCustomModels() {
        return params.models;
    }

    @Override
    protected OpenAIModel loadRawCustomModel(AuthCtx authCtx, CustomOpenAIModel rawCustomModel) {
        // toModel runs first, so default settings are applied on top of the preset-derived values.
        OpenAIModel model = rawCustomModel.toModel();
        loadDefaultCustomModelSettings(authCtx, model);
        // The connection switch can only turn web search off, never on, for a model that lacks its
        // own support.
        model.supportsWebSearch = model.supportsWebSearch && params.enableWebSearch;
        return model;
    }

    /**
     * The legacy property wins when set. Otherwise the mode decides: MODERN gives true and LEGACY
     * gives false. AUTO gives true only when customURL is null or empty; a connection in AUTO mode
     * with a custom URL returns false.
     */
    public boolean useMaxCompletionToken(AuthCtx authCtx){
        boolean useMaxCompletionToken = true;
        // The legacy property, if set, takes precedence over maxTokensAPIMode
        String maxTokenLegacyParameter = ConnectionUtils.getParamsFromProperties(getDkuProperties(authCtx)).getParam("dku.connection.llm.maxTokensName");
        if (maxTokenLegacyParameter != null) {
            logger.warnV("Bypassing maxTokensAPIMode=%s by dku.connection.llm.maxTokensName=%s", this.params.maxTokensAPIMode, maxTokenLegacyParameter);
            if (maxTokenLegacyParameter.equals("max_tokens")) {
                useMaxCompletionToken = false;
            } else if (maxTokenLegacyParameter.equals("max_completion_tokens")) {
                useMaxCompletionToken = true;
            } else {
                // Any other property value fails fast instead of silently picking a parameter
                // name.
                throw new IllegalArgumentException("The dku.connection.llm.maxTokensName property must be either set to max_tokens or max_completion_tokens. Please check Max tokens API mode parameter.");
            }
        } else {
            if (this.params.maxTokensAPIMode == OpenAIConnectionParams.OpenAIMaxTokensAPIMode.AUTO) {
                useMaxCompletionToken = Strings.isNullOrEmpty(params.customURL);
            } else if (this.params.maxTokensAPIMode == OpenAIConnectionParams.OpenAIMaxTokensAPIMode.LEGACY) {
                useMaxCompletionToken = false;
            } else if (this.params.maxTokensAPIMode == OpenAIConnectionParams.OpenAIMaxTokensAPIMode.MODERN) {
                useMaxCompletionToken = true;
            } else {
                // Also reached when maxTokensAPIMode is null, because every comparison above then
                // fails.
                throw new IllegalArgumentException(String.format("Unknown value for Max tokens API Mode: %s", this.params.maxTokensAPIMode));
            }
        }

        return useMaxCompletionToken;
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        // Testing is delegated to the shared test service, which receives this connection and the
        // caller's auth context.
        return connectionsTestService.testOpenAI(this, authCtx);
    }

    /**
     * Shared by the presets cache and getLogger.
     */
    private static final DKULogger logger = DKULogger.getLogger("dip.connections.openai");

}
