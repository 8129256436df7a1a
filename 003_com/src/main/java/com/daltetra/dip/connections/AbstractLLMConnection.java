/*
 * Defines the shared base for LLM connections. It gathers models from two sources: custom models
 * configured on the connection and hardcoded models supplied by the subclass. Each raw entry
 * becomes a model object, and the merged list lets custom models shadow hardcoded ones with the
 * same key. While a model loads, its batch size, web search cost and whether cost limiting may
 * block it are looked up in the connection's custom properties, from the most specific key to the
 * least. The same property lookup resolves the extra HTTP status codes that trigger retries.
 * Models are then exposed as handles and enriched references carrying the connection's name and
 * description, and are counted for usage reports and consistency checks.
 */
package com.daltetra.dip.connections;

import com.daltetra.common.stereotype.RoutinelyUsedInExtensionCode;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.activity.UsageSummaryModel;
import com.daltetra.dip.classpathfix.DKUInts;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.ModelAvailability;
import com.daltetra.dip.llm.custom.CustomLLMClient;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * The type parameters tie each subclass to its own model class M, raw hardcoded entry HM and raw
 * custom entry CM. Subclasses supply the logger and connection params, and override the list and
 * load hooks for whichever model source they support.
 */
public abstract class AbstractLLMConnection<M extends AbstractLLMConnection.BaseModel,
        HM extends AbstractLLMConnection.IHardcodedConnectionModel,
        CM extends AbstractLLMConnection.CustomModel>
        extends DSSConnection implements ConnectionWithEncryptedFields {

    /**
     * Grants use without the parent's checks only when the caller runs in an AI assistant context
     * and the connection's params opt in through usableByAIAssistants. A null context or a missing
     * assistant context falls back to the parent rule.
     */
    @Override
    public boolean isFreelyUsableBy(AuthCtx authCtx) {
        if (authCtx != null && authCtx.aiAssistantContext != null && getLLMConnectionParams().usableByAIAssistants) {
            return true;
        } else {
            return super.isFreelyUsableBy(authCtx);
        }
    }

    /**
     * Switches off the inherited write, managed dataset and managed folder flags, in line with
     * isADataStoringConnection returning false below.
     */
    public AbstractLLMConnection() {
        allowWrite = false;
        allowManagedDatasets = false;
        allowManagedFolders = false;
    }

    protected abstract DKULogger getLogger();

    /**
     * Each purpose has a label plus two flags saying whether knowledge-bank augmented models and
     * saved-model LLMs support it. The one-argument constructor sets both flags to true, so
     * SUMMARIZATION supports both while FINE_TUNING is supported only by saved-model LLMs.
     */
    @UIModel
    public enum LLMUsagePurpose {
            GENERIC_COMPLETION("Text generation"),
            CLASSIFICATION_WITH_USER_PROVIDED_CLASSES("Text classification: Custom classes (aka zero-shot)"),
            SENTIMENT_ANALYSIS("Text classification: Sentiment analysis"),
            EMOTION_ANALYSIS("Text classification: Emotion analysis"),
            CLASSIFICATION_WITH_OTHER_MODEL_PROVIDED_CLASSES("Text classification: Other use cases", false, false),
            TOXICITY_DETECTION("Toxicity detection", false, false),
            PROMPT_INJECTION_DETECTION("Prompt injection detection", false, false),
            SUMMARIZATION("Text summarization"),
            TEXT_EMBEDDING_EXTRACTION("Text embedding", false, false),
            IMAGE_EMBEDDING_EXTRACTION("Image embedding", false, false),
            FINE_TUNING("Fine-tunable", false, true),
            IMAGE_GENERATION("Image generation", false, false),
            IMAGE_INPUT("Image input", false, true),
            RERANKING("Reranking", false, false);

        public final String displayName;
        public final boolean supportedByKbAugmentedModels;
        public final boolean supportedBySavedModelLLMs;

        LLMUsagePurpose(String displayName, boolean supportedByKbAugmentedModels, boolean supportedBySavedModelLLMs) {
            this.displayName = displayName;
            this.supportedByKbAugmentedModels = supportedByKbAugmentedModels;
            this.supportedBySavedModelLLMs = supportedBySavedModelLLMs;
        }

        LLMUsagePurpose(String displayName) {
            this(displayName, true, true);
        }
    }

    /**
     * Raw, user-configured model entry. loadFromCustomModel copies its cost, size and
     * image-generation defaults onto a BaseModel, and toModel turns the entry into a model.
     * getProviderId throws unless a subclass overrides it.
     */
    public static abstract class CustomModel<M> {
        protected boolean canBeFineTuned;
        public LLMModelMetadata metadata = new LLMModelMetadata();
        public Double promptCost;
        public Double completionCost;
        public Double cacheReadInputTokensCost;
        public Double cacheWriteInputTokensCost;
        public Double embeddingCost;
        public Double imageEmbeddingCost;
        public Integer embeddingSize;
        public Integer maxTokensLimit;
        public String refinerId;
        public Integer defaultHeight;
        public Integer defaultWidth;
        public Integer defaultNumInferenceSteps;
        public Float defaultGuidanceScale;
        public Float defaultStrength;
        public Integer maxSequenceLength;
        public Double rerankingRequestCost;
        public Double rerankingTokenCost;
        public Double rerankingDocumentCost;

        public String getProviderId() {
            throw new UnsupportedOperationException("Provider model id is not available for " + getClass().getSimpleName());
        }
        abstract M toModel();
    }

    /**
     * Raw entry for a model a subclass ships in code. listRawHardcodedModels returns these and
     * loadRawHardcodedModel turns each one into a model.
     */
    public interface IHardcodedConnectionModel<M> {
        M toModel();
    }

    /**
     * Holder of capability flags and parameter ranges, which asEnrichedRef passes to
     * EnrichedLLMStructuredRef.loadModelCapabilities. promptDriven starts true and the other
     * booleans start false; the tool list and both ranges may be left null.
     */
    public static class ModelCapabilities {
        public boolean promptDriven = true;

        public boolean customClassificationRequiresHypothesisTemplate;
        public boolean canDoNativeSentimentAnalysis;
        public boolean canDoNativeEmotionAnalysis;

        public boolean canGenerateCrossLanguageOutput;
        public boolean handlesSystemMessage;
        public boolean supportsImageInputs;

        public boolean isReasoning;
        public @Nullable List<EnrichedLLMStructuredRef.LlmSideTool> llmSideTools;

        public @NonNull ModelAvailability availability = new ModelAvailability();

        public EnrichedLLMStructuredRef.@Nullable FieldRange temperatureRange;
        public EnrichedLLMStructuredRef.@Nullable FieldRange topKRange;
    }

    /**
     * A non-static inner class, so each handle reads the owning connection's name and description
     * on every call instead of storing them. getRef and getEnrichedRef therefore follow the
     * connection's current field values.
     */
    public class ConnectionModelHandle implements LLMModelHandle<M> {
        private final M model;

        public ConnectionModelHandle(M model) {
            this.model = model;
        }

        @Override
        public LLMStructuredRef getRef() {
            return model.asStructuredRef(getConnectionName());
        }

        @Override
        public EnrichedLLMStructuredRef getEnrichedRef() {
            return model.asEnrichedRef(getConnectionName(), getConnectionDescription());
        }

        @Override
        public M getModel() {
            return model;
        }

        private String getConnectionName() {
            return AbstractLLMConnection.this.name;
        }

        private String getConnectionDescription() {
            return AbstractLLMConnection.this.description;
        }
    }

    /**
     * Resolved model as listed by the connection. The loaders fill it from a raw entry plus
     * connection properties. The getters only return fields, except for purpose support and the
     * cost of LLM-side tools.
     */
    public static abstract class BaseModel implements LLMModelHandle.Model {
        public String id;
        public String refinerId;
        public String displayName;
        public LLMModelMetadata metadata = new LLMModelMetadata();

        public Integer embeddingSize;

        public Integer maxTokensLimit;

        public boolean canBeFineTuned;

        public Double promptCost;
        public Double completionCost;
        public Double cacheReadInputTokensCost;
        public Double cacheWriteInputTokensCost;
        public Double embeddingCost;
        public Double imageEmbeddingCost;
        public Double rerankingRequestCost;
        public Double rerankingTokenCost;
        public Double rerankingDocumentCost;
        public Double webSearchCost;

        public boolean enabled = true;

        public @NonNull ModelAvailability availability = new ModelAvailability();

        public Integer batchSize;

        public boolean canBeBlockedByCostLimiting = true;

        public Integer defaultHeight;
        public Integer defaultWidth;
        public Integer defaultNumInferenceSteps;
        public Float defaultGuidanceScale;
        public Float defaultStrength;
        public Integer maxSequenceLength;

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public Integer getEmbeddingSize() {
            return embeddingSize;
        }

        @Override
        public Integer getMaxTokensLimit() {
            return maxTokensLimit;
        }

        @Override
        public boolean canBeFineTuned() {
            return canBeFineTuned;
        }

        @Override
        public Double getPromptCost() {
            return promptCost;
        }

        @Override
        public Double getCompletionCost() {
            return completionCost;
        }

        @Override
        public Double getTextEmbeddingCost() {
            return embeddingCost;
        }

        @Override
        public Double getImageEmbeddingCost() {
            return imageEmbeddingCost;
        }

        @Override
        public Double getRerankingRequestCost() {
            return rerankingRequestCost;
        }

        @Override
        public Double getRerankingTokenCost() {
            return rerankingTokenCost;
        }

        @Override
        public Double getRerankingDocumentCost() {
            return rerankingDocumentCost;
        }

        /**
         * By default only the prompt-driven purposes are supported, so an embedding, image or
         * reranking model must override this. Otherwise QueryType.fromModel classifies it as
         * completion.
         */
        @Override
        public boolean canBeUsedForPurpose(@NonNull LLMUsagePurpose purpose) {
            return PROMPT_DRIVEN_PURPOSE_SET.contains(purpose);
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public ModelAvailability getAvailability() {
            return availability;
        }

        @Override
        public OptionalInt getBatchSize() {
            // A null batchSize means none is configured and is reported as empty.
            return batchSize == null ? OptionalInt.empty() : OptionalInt.of(batchSize);
        }

        @Override
        public boolean canBeBlockedByCostLimiting() {
            return canBeBlockedByCostLimiting;
        }

        /**
         * Only the "web_search" entry is priced, at webSearchCost per 1000 requests: with
         * webSearchCost 10 and 3 requests the cost is 10 * 3 / 1000 = 0.03. A null or empty usage
         * map, a null webSearchCost, a missing entry, or null or zero requests all give 0.
         */
        @Override
        public double getLlmSideToolsCost(@Nullable Map<String, LLMClient.UsageMetadata.LlmSideToolUsage> llmSideToolUse) {
            if (llmSideToolUse == null || llmSideToolUse.isEmpty() || webSearchCost == null) {
                return 0.0;
            }
            LLMClient.UsageMetadata.LlmSideToolUsage webSearchUsage = llmSideToolUse.get("web_search");
            var requests = webSearchUsage == null ? null : webSearchUsage.requests;
            if (requests == null || requests == 0) return 0.0;
            return webSearchCost * requests / 1000.0;
        }

        /**
         * Copies settings field by field. The id, display name, enabled, availability, batch size
         * and web search cost are left untouched; they come from the subclass and the
         * default-settings loaders. metadata is assigned by reference, so the model and the raw
         * entry share one metadata object.
         */
        protected void loadFromCustomModel(CustomModel<?> customModel) {
            this.canBeFineTuned = customModel.canBeFineTuned;
            this.metadata = customModel.metadata;
            this.promptCost = customModel.promptCost;
            this.completionCost = customModel.completionCost;
            this.cacheReadInputTokensCost = customModel.cacheReadInputTokensCost;
            this.cacheWriteInputTokensCost = customModel.cacheWriteInputTokensCost;
            this.embeddingCost = customModel.embeddingCost;
            this.imageEmbeddingCost = customModel.imageEmbeddingCost;
            this.rerankingRequestCost = customModel.rerankingRequestCost;
            this.rerankingTokenCost = customModel.rerankingTokenCost;
            this.rerankingDocumentCost = customModel.rerankingDocumentCost;
            this.embeddingSize = customModel.embeddingSize;
            this.maxTokensLimit = customModel.maxTokensLimit;
            this.refinerId = customModel.refinerId;
            this.defaultHeight = customModel.defaultHeight;
            this.defaultWidth = customModel.defaultWidth;
            this.defaultNumInferenceSteps = customModel.defaultNumInferenceSteps;
            this.defaultGuidanceScale = customModel.defaultGuidanceScale;
            this.defaultStrength = customModel.defaultStrength;
            this.maxSequenceLength = customModel.maxSequenceLength;
        }

        abstract LLMStructuredRef asStructuredRef(String connectionName);

        /**
         * Builds the reference shown to callers. The short name is the display name when that is
         * not blank, otherwise the id, and the long name adds the connection, e.g. "My model
         * (connection: prod-llm)". Costs and metadata are copied from this model, and capabilities
         * come from getModelCapabilities.
         */
        protected EnrichedLLMStructuredRef asEnrichedRef(String connectionName, String connectionDescription) {
            LLMStructuredRef ref = asStructuredRef(connectionName);
            String friendlyNameShort = StringUtils.isNotBlank(getDisplayName()) ? getDisplayName() : getId();
            var modelCapabilities = getModelCapabilities();

            String friendlyName = String.format("%s (connection: %s)", friendlyNameShort, connectionName);
            EnrichedLLMStructuredRef enrichedRef = new EnrichedLLMStructuredRef(
                    ref,
                    friendlyName,
                    friendlyNameShort,
                    getEmbeddingSize(),
                    getMaxTokensLimit(),
                    connectionDescription);

            enrichedRef.providerModelId = getProviderId();

            enrichedRef.metadata = metadata;

            enrichedRef.promptCost = promptCost;
            enrichedRef.completionCost = completionCost;
            enrichedRef.cacheReadInputTokensCost = cacheReadInputTokensCost;
            enrichedRef.cacheWriteInputTokensCost = cacheWriteInputTokensCost;
            enrichedRef.embeddingCost = embeddingCost;
            enrichedRef.imageEmbeddingCost = imageEmbeddingCost;
            enrichedRef.rerankingRequestCost = rerankingRequestCost;
            enrichedRef.rerankingTokenCost = rerankingTokenCost;
            enrichedRef.rerankingDocumentCost = rerankingDocumentCost;

            enrichedRef.loadModelCapabilities(modelCapabilities);

            return enrichedRef;
        }
    }

    /**
     * Lists every loaded model, including disabled or invalid ones, after custom-over-hardcoded
     * shadowing.
     */
    public final List<M> listAllModels(AuthCtx authCtx) {
        return listModels(authCtx, null);
    }

    /**
     * The filter runs before shadowing in listModels, so a custom model rejected here does not
     * hide a hardcoded one with the same key. If custom "x" is disabled and hardcoded "x" is
     * enabled, this returns the hardcoded one, while listAllModels returns only the custom one. A
     * null purpose skips the purpose check.
     */
    public final List<? extends M> listAvailableModels(AuthCtx authCtx, @Nullable LLMUsagePurpose purpose) {
        return listModels(authCtx, m -> m.isValid() && m.isEnabled() && (purpose == null || m.canBeUsedForPurpose(purpose)));
    }

    /**
     * Searches all models, including disabled ones, wrapping each in a handle and comparing its
     * structured ref with equals. The first match wins; no match throws IllegalArgumentException
     * naming the id and the connection.
     */
    public AbstractLLMConnection<M, HM, CM>.ConnectionModelHandle getLLMModel(AuthCtx authCtx, LLMStructuredRef llmRef) {
        return listAllModels(authCtx).stream()
                .map(model -> new ConnectionModelHandle(model))
                .filter(m -> m.getRef().equals(llmRef))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(String.format("Could not find the model %s in connection %s", llmRef.id, name)));
    }

    /**
     * The default source has no custom models, so loadRawCustomModel is never reached. A subclass
     * that returns entries here must also override loadRawCustomModel, or every entry is skipped
     * with a warning when its load throws.
     */
    protected List<CM> listRawCustomModels() {
        return Collections.emptyList();
    }

    protected M loadRawCustomModel(AuthCtx authCtx, CM rawCustomModel) {
        throw new UnsupportedOperationException("No custom models for " + type + " connection");
    }

    /**
     * Shared post-load step for custom models: fine-tuning stays on only if both the model and the
     * connection's allowFinetuning allow it. The batch size, web search cost and cost-limiting
     * lookups all key on the model's id and on QueryType.fromModel, so the id and purposes should
     * be set before this runs.
     */
    protected void loadDefaultCustomModelSettings(AuthCtx authCtx, BaseModel model) {
        model.canBeFineTuned = model.canBeFineTuned && getLLMConnectionParams().allowFinetuning;

        model.batchSize = getCustomBatchSizeOrNull(authCtx, QueryType.fromModel(model), model.getId());
        model.webSearchCost = getCustomWebSearchCostPer1kOrDefault(authCtx, QueryType.fromModel(model), model.getId());
        loadDefaultCostLimitingSettings(authCtx, model);
    }

    /**
     * Same pattern as the custom source: empty by default, and a subclass listing entries here
     * must also override loadRawHardcodedModel.
     */
    protected List<HM> listRawHardcodedModels() {
        return Collections.emptyList();
    }

    protected M loadRawHardcodedModel(AuthCtx authCtx, HM hardcodedModel) {
        throw new UnsupportedOperationException("No hardcoded models for " + type + " connection");
    }

    /**
     * Same as the custom-model step, plus enabled is taken from isHardcodedModelEnabled,
     * overwriting whatever the loaded model held.
     */
    protected void loadDefaultHardcodedModelSettings(AuthCtx authCtx, HM hardcodedModel, BaseModel model) {
        model.enabled = isHardcodedModelEnabled(hardcodedModel);
        model.canBeFineTuned = model.canBeFineTuned && getLLMConnectionParams().allowFinetuning;

        model.batchSize = getCustomBatchSizeOrNull(authCtx, QueryType.fromModel(model), model.getId());
        model.webSearchCost = getCustomWebSearchCostPer1kOrDefault(authCtx, QueryType.fromModel(model), model.getId());
        loadDefaultCostLimitingSettings(authCtx, model);
    }

    /**
     * Decides whether cost limiting may block the model. With the app property
     * dku.llm.costLimiting.limitFreeQueries set, every model can be blocked. Otherwise a model is
     * blockable when any cost relevant to its query type is non-free, and image generation follows
     * the hasImageGenerationCost flag instead. Example: a completion model with promptCost null,
     * completionCost 0 and nullCostIsFree false is blockable through the null prompt cost.
     */
    private void loadDefaultCostLimitingSettings(AuthCtx authCtx, BaseModel model) {
        boolean canBeBlocked;
        QueryType queryType = QueryType.fromModel(model);
        String modelId = model.getId();
        // Both flags use getCustomProperty's lookup order. A missing property or a value other
        // than true or false gives the subclass default.
        boolean nullCostIsFree = getCustomPropertyFlag(authCtx, "dku.llm.costLimiting.nullCostIsFree", queryType, modelId).orElse(nullCostIsFreeByDefault());
        boolean hasImageGenerationCost = getCustomPropertyFlag(authCtx, "dku.llm.costLimiting.hasImageGenerationCost", queryType, modelId).orElse(hasImageGenerationCostByDefault());

        if (!DKUApp.getProperty("dku.llm.costLimiting.limitFreeQueries", false)) {
            switch (queryType) {
                case completion:
                    canBeBlocked = hasNonFreeCost(model.getPromptCost(), nullCostIsFree) || hasNonFreeCost(model.getCompletionCost(), nullCostIsFree);
                    break;
                case reranking:
                    canBeBlocked = hasNonFreeCost(model.getRerankingRequestCost(), nullCostIsFree) || hasNonFreeCost(model.getRerankingTokenCost(), nullCostIsFree) || hasNonFreeCost(model.getRerankingDocumentCost(), nullCostIsFree);
                    break;
                // Both embedding types check the text and image embedding costs together.
                case textEmbedding:
                case imageEmbedding:
                    canBeBlocked = hasNonFreeCost(model.getTextEmbeddingCost(), nullCostIsFree) || hasNonFreeCost(model.getImageEmbeddingCost(), nullCostIsFree);
                    break;
                case imageGeneration:
                    canBeBlocked = hasImageGenerationCost;
                    break;
                // Reached only if QueryType gains a constant that is not handled above.
                default:
                    throw new IncompatibleClassChangeError();
            }
        } else {
            canBeBlocked = true;
        }
        model.canBeBlockedByCostLimiting = canBeBlocked;
    }

    protected boolean nullCostIsFreeByDefault() {
        // Specific implementations should override this
        return false;
    }

    protected boolean hasImageGenerationCostByDefault() {
        // Specific implementations should override this
        return true;
    }

    /**
     * A null cost counts as free only when nullCostIsFree is set. Any non-null value other than
     * zero is a cost, so 0.0 is free and 0.5 is not.
     */
    private static boolean hasNonFreeCost(@Nullable Double cost, boolean nullCostIsFree) {
        return cost == null ? !nullCostIsFree : cost != 0d;
    }

    protected boolean isHardcodedModelEnabled(HM model) {
        return true; // all hardcoded models are enabled by default
    }

    /**
     * Loads each raw custom entry in list order, logging and skipping any entry whose load throws,
     * so one bad entry does not hide the others.
     */
    private List<? extends M> listCustomModels(AuthCtx authCtx) {
        List<M> customModels = new ArrayList<>();
        for (CM rawCustomModel : listRawCustomModels()) {
            try {
                customModels.add(loadRawCustomModel(authCtx, rawCustomModel));
            } catch (Exception e) {
                getLogger().warn("Ignoring custom model due to underlying error during load", e);
            }
        }
        return customModels;
    }

    /**
     * Same skip-on-failure loading, applied to the hardcoded entries.
     */
    private List<? extends M> listHardcodedModels(AuthCtx authCtx) {
        List<M> hardcodedModels = new ArrayList<>();
        for (HM rawHardcodedModel : listRawHardcodedModels()) {
            try {
                hardcodedModels.add(loadRawHardcodedModel(authCtx, rawHardcodedModel));
            } catch (Exception e) {
                getLogger().warn("Ignoring hardcoded model due to underlying error during load", e);
            }
        }
        return hardcodedModels;
    }

    /**
     * Custom models come first and claim their keys from generateUniqueModelIdentifier. A later
     * custom model with a taken key is dropped, and so is any hardcoded model whose key a custom
     * model took. Hardcoded keys are not recorded, so only custom models shadow others. The
     * optional predicate is tested before a key is claimed.
     */
    private List<M> listModels(AuthCtx authCtx, @Nullable Predicate<M> filterPredicate) {
        List<M> refs = new ArrayList<>();
        Set<String> alreadyListed = new HashSet<>();

        for (M customModel : listCustomModels(authCtx)) {
            if (filterPredicate != null && !filterPredicate.test(customModel)) continue;
            String key = generateUniqueModelIdentifier(customModel);
            if (alreadyListed.contains(key)) {
                getLogger().infoV("%s overridden by another custom model in connection %s", customModel.getId(), name);
            } else {
                refs.add(customModel);
                alreadyListed.add(key);
            }
        }

        for (M hardcodedModel : listHardcodedModels(authCtx)) {
            if (filterPredicate != null && !filterPredicate.test(hardcodedModel)) continue;
            String key = generateUniqueModelIdentifier(hardcodedModel);
            if (alreadyListed.contains(key)) {
                getLogger().infoV("%s overridden by a custom model in connection %s", hardcodedModel.getId(), name);
            } else {
                refs.add(hardcodedModel);
            }
        }
        return refs;
    }

    /**
     * This is the key used for shadowing in listModels; overriding it changes which models shadow
     * each other.
     */
    protected String generateUniqueModelIdentifier(M model) {
        // Default version is good for custom model providing the full id (vs. assembling it from connection id and model id)
        return model.getId();
    }

    /**
     * Purpose sets for prompt-driven models, where LinkedHashSet keeps the listed order. The base
     * set is BaseModel's default purpose support, and the next two variants add IMAGE_INPUT and
     * FINE_TUNING respectively.
     */
    protected static final LinkedHashSet<LLMUsagePurpose> PROMPT_DRIVEN_PURPOSE_SET = new LinkedHashSet<>(Arrays.asList(
            LLMUsagePurpose.GENERIC_COMPLETION,
            LLMUsagePurpose.CLASSIFICATION_WITH_USER_PROVIDED_CLASSES,
            LLMUsagePurpose.SENTIMENT_ANALYSIS,
            LLMUsagePurpose.EMOTION_ANALYSIS,
            LLMUsagePurpose.SUMMARIZATION
    ));

    protected static final LinkedHashSet<LLMUsagePurpose> PROMPT_DRIVEN_PURPOSE_SET_WITH_VISION = new LinkedHashSet<>(Arrays.asList(
            LLMUsagePurpose.GENERIC_COMPLETION,
            LLMUsagePurpose.CLASSIFICATION_WITH_USER_PROVIDED_CLASSES,
            LLMUsagePurpose.SENTIMENT_ANALYSIS,
            LLMUsagePurpose.EMOTION_ANALYSIS,
            LLMUsagePurpose.SUMMARIZATION,
            LLMUsagePurpose.IMAGE_INPUT
    ));

    protected static final LinkedHashSet<LLMUsagePurpose> PROMPT_DRIVEN_PURPOSE_SET_WITH_FT = new LinkedHashSet<>(Arrays.asList(
            LLMUsagePurpose.GENERIC_COMPLETION,
            LLMUsagePurpose.CLASSIFICATION_WITH_USER_PROVIDED_CLASSES,
            LLMUsagePurpose.SENTIMENT_ANALYSIS,
            LLMUsagePurpose.EMOTION_ANALYSIS,
            LLMUsagePurpose.SUMMARIZATION,
            LLMUsagePurpose.FINE_TUNING
    ));

    /**
     * Subclasses return their own params object. Property lookup, fine-tuning, AI assistant
     * access, the image audit check and network settings all read from it.
     */
    public abstract AbstractLLMConnectionParams getLLMConnectionParams();

    public enum LLMQueriesAuditingMode {
        NONE, METADATA_ONLY, FULL_DATA
    }

    /**
     * Settings shared by every LLM connection type. Auditing defaults to metadata only;
     * cachingEnabled and fine-tuning start off, while embedding and reranking caching start on.
     * dkuProperties is the list that getDkuPropertiesInternal returns.
     */
    public static class AbstractLLMConnectionParams extends DkuConnectionParams {
        public LLMQueriesAuditingMode auditingMode = LLMQueriesAuditingMode.METADATA_ONLY;
        public boolean auditCompletionTraces;
        public boolean auditImageGenerationTraces;
        public GuardrailsPipelineSettings guardrailsPipelineSettings = new GuardrailsPipelineSettings();
        public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<>();
        public boolean cachingEnabled;
        public boolean embeddingsCachingEnabled = true;
        public boolean rerankingsCachingEnabled = true;

        public boolean storeImages;
        public String imageAuditManagedFolderRef;

        public boolean usableByAIAssistants;

        public boolean allowFinetuning = false;

        /**
         * Connections without HTTP settings return empty, and getResolvedHTTPNetworkSettings then
         * starts from the class defaults.
         */
        Optional<HTTPBasedLLMNetworkSettings> getHTTPNetworkSettings() {
            return Optional.empty();
        }
    }

    /**
     * Params for connections reached over HTTP, which always expose their network settings. The
     * int constructor lets a subclass start with a different query timeout.
     */
    public static class AbstractOnlineLLMConnectionParams extends AbstractLLMConnectionParams {
        public HTTPBasedLLMNetworkSettings networkSettings = new HTTPBasedLLMNetworkSettings();

        public AbstractOnlineLLMConnectionParams() {}

        protected AbstractOnlineLLMConnectionParams(int queryTimeoutMS) {
            networkSettings = new HTTPBasedLLMNetworkSettings(queryTimeoutMS);
        }

        @Override
        Optional<HTTPBasedLLMNetworkSettings> getHTTPNetworkSettings() {
            return Optional.of(networkSettings);
        }
    }

    @RoutinelyUsedInExtensionCode
    public static class HTTPBasedLLMNetworkSettings {
        /**
         * Defaults: 60 s query timeout, 3 retries, 3000 ms first retry delay and a scaling factor
         * of 2.
         */
        public int queryTimeoutMS = 60000;
        public int maxRetries = 3;
        public long initialRetryDelayMS = 3000;
        public double retryDelayScalingFactor = 2;

        /**
         * null -> get from dip or connection properties
         * empty value -> no additional codes
         */
        public @Nullable Set<Integer> additionalHttpCodesToRetryOn;

        public HTTPBasedLLMNetworkSettings() {}

        public HTTPBasedLLMNetworkSettings(int queryTimeoutMS) {
            this.queryTimeoutMS = queryTimeoutMS;
        }

        /**
         * Returns an independent copy. The code set goes through Set.copyOf, which gives an
         * unmodifiable set, so the copy never shares a mutable set with the original.
         */
        public HTTPBasedLLMNetworkSettings copy() {
            HTTPBasedLLMNetworkSettings newNetworkSettings = new HTTPBasedLLMNetworkSettings();
            newNetworkSettings.maxRetries = maxRetries;
            newNetworkSettings.initialRetryDelayMS = initialRetryDelayMS;
            newNetworkSettings.queryTimeoutMS = queryTimeoutMS;
            newNetworkSettings.retryDelayScalingFactor = retryDelayScalingFactor;
            newNetworkSettings.additionalHttpCodesToRetryOn =
                    additionalHttpCodesToRetryOn == null ? null : Set.copyOf(additionalHttpCodesToRetryOn);
            return newNetworkSettings;
        }

        /**
         * Keeps the timeout, scaling factor and retry codes, but sets the retry count and first
         * delay to zero.
         */
        public HTTPBasedLLMNetworkSettings copyWithoutRetry() {
            HTTPBasedLLMNetworkSettings newNetworkSettings = copy();
            newNetworkSettings.maxRetries = 0;
            newNetworkSettings.initialRetryDelayMS = 0;
            return newNetworkSettings;
        }

        /**
         * Carries only the three retry fields; the timeout and retry codes are not part of the
         * result.
         */
        @RoutinelyUsedInExtensionCode
        public CustomLLMClient.RateLimitingRetrySettings toRateLimitingRetrySettings() {
            CustomLLMClient.RateLimitingRetrySettings retrySettings = new CustomLLMClient.RateLimitingRetrySettings();
            retrySettings.maxRetries = maxRetries;
            retrySettings.initialRetryDelayMS = initialRetryDelayMS;
            retrySettings.retryDelayScalingFactor = retryDelayScalingFactor;
            return retrySettings;
        }

        /**
         * Reverse mapping. The timeout keeps its 60000 ms default and the code set stays null,
         * which means it is still to be resolved from properties.
         */
        public static HTTPBasedLLMNetworkSettings of(CustomLLMClient.RateLimitingRetrySettings retrySettings) {
            HTTPBasedLLMNetworkSettings networkSettings = new HTTPBasedLLMNetworkSettings();
            networkSettings.maxRetries = retrySettings.maxRetries;
            networkSettings.initialRetryDelayMS = retrySettings.initialRetryDelayMS;
            networkSettings.retryDelayScalingFactor = retrySettings.retryDelayScalingFactor;
            return networkSettings;
        }
    }

    /**
     * This property name is read both from the connection's custom properties and from the app
     * params; "504" is the fallback when neither is set.
     */
    private static final String ADDITIONAL_HTTP_CODES_TO_RETRY_ON_PROPERTY = "dku.llm.additionalHTTPCodesToRetryOn";
    private static final String DEFAULT_ADDITIONAL_HTTP_CODES_TO_RETRY_ON = "504";

    /**
     * The connection-wide property, with no query type or model suffix, wins. The app param is
     * read only when the connection has none. A blank connection value yields an empty set rather
     * than the default.
     */
    private Set<Integer> getResolvedAdditionalHttpCodesToRetryOn(AuthCtx authCtx) {
        String rawConnectionProperty = getCustomProperty(authCtx, ADDITIONAL_HTTP_CODES_TO_RETRY_ON_PROPERTY, null, null)
                .map(property -> property.value)
                .orElse(null);
        String rawDipProperty = rawConnectionProperty == null ?
                DKUApp.getParams().getParam(ADDITIONAL_HTTP_CODES_TO_RETRY_ON_PROPERTY, DEFAULT_ADDITIONAL_HTTP_CODES_TO_RETRY_ON) :
                null;
        return resolveAdditionalHttpCodesToRetryOn(rawConnectionProperty, rawDipProperty);
    }

    /**
     * When tryParse gives null, the value is logged on the class-level logger and null is returned
     * so the caller can drop it; this static method has no subclass logger to use.
     */
    private static @Nullable Integer parseAdditionalHttpCodeToRetryOn(String rawHttpCode) {
        @Nullable Integer parsedHttpCode = DKUInts.tryParse(rawHttpCode);
        if (parsedHttpCode == null) {
            logger.warn("Ignoring invalid value '" + rawHttpCode + "' for property '" + ADDITIONAL_HTTP_CODES_TO_RETRY_ON_PROPERTY + "'");
        }
        return parsedHttpCode;
    }

    /**
     * Splits on commas, trims, and drops empty pieces and unparseable codes: " 502, ,503,abc"
     * gives {502, 503} plus a warning for "abc". A null or blank string gives an empty set, and
     * duplicates collapse.
     */
    @VisibleForTesting
    static Set<Integer> parseAdditionalHttpCodesToRetryOn(@Nullable String rawAdditionalHttpCodes) {
        if (StringUtils.isBlank(rawAdditionalHttpCodes)) return Collections.emptySet();
        return Arrays.stream(rawAdditionalHttpCodes.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .map(AbstractLLMConnection::parseAdditionalHttpCodeToRetryOn)
                .filter(code -> code != null)
                .collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * Picks the first non-null of the connection value, the app value and "504", then returns an
     * unmodifiable copy of the parsed codes.
     */
    @VisibleForTesting
    static Set<Integer> resolveAdditionalHttpCodesToRetryOn(@Nullable String rawConnectionProperty, @Nullable String rawDipProperty) {
        String rawResolvedProperty = rawConnectionProperty != null ?
                rawConnectionProperty :
                rawDipProperty != null ? rawDipProperty : DEFAULT_ADDITIONAL_HTTP_CODES_TO_RETRY_ON;
        return Set.copyOf(parseAdditionalHttpCodesToRetryOn(rawResolvedProperty));
    }

    /**
     * Works on a copy so the stored params are never changed. A null code set is filled from
     * properties, while an explicitly empty set stays empty, meaning no extra codes.
     */
    public HTTPBasedLLMNetworkSettings getResolvedHTTPNetworkSettings(AuthCtx authCtx) {
        var networkSettings = getLLMConnectionParams().getHTTPNetworkSettings().orElseGet(HTTPBasedLLMNetworkSettings::new);
        HTTPBasedLLMNetworkSettings resolvedNetworkSettings = networkSettings.copy();

        if (resolvedNetworkSettings.additionalHttpCodesToRetryOn == null) {
            resolvedNetworkSettings.additionalHttpCodesToRetryOn = getResolvedAdditionalHttpCodesToRetryOn(authCtx);
        }
        return resolvedNetworkSettings;
    }

    /**
     * No check runs when params are null or image storing is off. Otherwise the folder reference
     * must be two non-blank parts around one dot. "P.f" passes, while "f", "a.b.c" and ".f" fail.
     * "P." also fails, because split drops the trailing empty part and leaves one chunk.
     */
    public void throwIfBadImageAuditFolder() {
        AbstractLLMConnectionParams params = getLLMConnectionParams();
        if (params == null || !params.storeImages) return;
        if (StringUtils.isBlank(params.imageAuditManagedFolderRef)) {
            throw new IllegalArgumentException(String.format("Misconfigured image audit managed folder '%s'.", params.imageAuditManagedFolderRef));
        }
        String[] refChunks = params.imageAuditManagedFolderRef.split("\\.");
        if (refChunks.length != 2 || Arrays.stream(refChunks).anyMatch(StringUtils::isBlank)) {
            throw new IllegalArgumentException(String.format("Misconfigured image audit managed folder '%s'.", params.imageAuditManagedFolderRef));
        }
    }

    /**
     * Enriched refs for models that are valid, enabled and fit the purpose, named after this
     * connection.
     */
    public List<EnrichedLLMStructuredRef> listAvailableLLMStructuredRefs(AuthCtx authCtx, LLMUsagePurpose purpose) {
        return listAvailableModels(authCtx, purpose)
                .stream()
                .map(m -> m.asEnrichedRef(name, description))
                .collect(Collectors.toList());
    }

    public boolean ignoreConnectionTest(LLMStructuredRef llmRef) {
        return false;
    }

    /**
     * Decrypts the connection's encrypted fields using the encryption service bean from the Spring
     * context.
     */
    public void ensureDecrypted(AuthCtx authCtx) {
        decryptFields(authCtx, SpringUtils.getBean(PasswordEncryptionService.class));
    }

    /**
     * Category used to key per-model properties and to pick which costs matter for cost limiting.
     * fromModel tests purposes in a fixed order, so a model supporting both image and text
     * embedding is imageEmbedding. A model supporting none of the four tested purposes is
     * completion.
     */
    public enum QueryType {
        completion, textEmbedding, imageEmbedding, imageGeneration, reranking;

        public static QueryType fromModel(LLMModelHandle.Model model) {
            if (model.canBeUsedForPurpose(LLMUsagePurpose.IMAGE_EMBEDDING_EXTRACTION)) {
                return imageEmbedding;
            } else if (model.canBeUsedForPurpose(LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION)) {
                return textEmbedding;
            } else if (model.canBeUsedForPurpose(LLMUsagePurpose.IMAGE_GENERATION)) {
                return imageGeneration;
            } else if(model.canBeUsedForPurpose(LLMUsagePurpose.RERANKING)) {
                return reranking;
            } else {
                return completion;
            }
        }
    }

    /**
     * Reads the "batchSize" property with the full lookup order. No property gives null, and so
     * does a value that is not an integer, which also logs a warning.
     */
    protected @Nullable Integer getCustomBatchSizeOrNull(AuthCtx authCtx, QueryType queryType, String modelId) {
        Optional<AbstractSQLConnection.CustomDatabaseProperty> match = getCustomProperty(authCtx, "batchSize", queryType, modelId);

        try {
            return match.map(p -> Integer.parseInt(p.value)).orElse(null);
        } catch (NumberFormatException e) {
            getLogger().warn("Unable to parse batch property value: " + match, e);
        }

        return null;
    }

    /**
     * Fallback web search price per 1000 requests, matching the division by 1000 in
     * getLlmSideToolsCost.
     */
    protected double getCustomWebSearchCostPer1kOrDefault() {
        return 10.;
    }

    /**
     * Reads "websearchCostPer1k" with the full lookup order. A missing property gives the
     * fallback, and a value that is not a number logs a warning and also gives the fallback.
     */
    protected double getCustomWebSearchCostPer1kOrDefault(AuthCtx authCtx, QueryType queryType, String modelId) {
        Optional<AbstractSQLConnection.CustomDatabaseProperty> match = getCustomProperty(authCtx, "websearchCostPer1k", queryType, modelId);

        try {
            return match.map(p -> Double.parseDouble(p.value)).orElse(getCustomWebSearchCostPer1kOrDefault());
        } catch (NumberFormatException e) {
            getLogger().warn("Unable to parse websearch cost property value: " + match, e);
        }

        return getCustomWebSearchCostPer1kOrDefault();
    }

    /**
     * Only "true" or "false", in any case, become a value. Because getCustomProperty returns the
     * most specific match, an unrecognised value there yields empty instead of falling through to
     * a less specific key.
     */
    Optional<Boolean> getCustomPropertyFlag(AuthCtx authCtx, String keyPrefix, @Nullable QueryType queryType, @Nullable String modelId) {
        return getCustomProperty(authCtx, keyPrefix, queryType, modelId).flatMap(property -> {
            if ("true".equalsIgnoreCase(property.value)) {
                return Optional.of(true);
            }
            if ("false".equalsIgnoreCase(property.value)) {
                return Optional.of(false);
            }
            return Optional.empty();
        });
    }

    <T extends Enum<T>> T getCustomPropertyEnum(AuthCtx authCtx, String keyPrefix, @Nullable QueryType queryType, @Nullable String modelId, @NonNull T defaultValue) {
        // Same resolution for enums: the most specific property's value is matched to a constant
        // name, ignoring case. No property or no matching name returns defaultValue.
        // getDeclaringClass gives the enum type even for constants with bodies.
        Optional<String> optionalValue = getCustomProperty(authCtx, keyPrefix, queryType, modelId).flatMap(property -> Optional.of(property.value));
        if (optionalValue.isEmpty()) return defaultValue;

        String value = optionalValue.get();
        EnumSet<T> possibleValues = EnumSet.allOf(defaultValue.getDeclaringClass());
        for (T e : possibleValues) {
            if (e.name().equalsIgnoreCase(value)) return e;
        }
        return defaultValue;
    }

    /**
     * Keys join their parts with dots. For prefix "batchSize", type completion and model "m1", the
     * tries are "batchSize.completion.m1", "batchSize.m1", "batchSize.completion" and "batchSize".
     * Names match ignoring case, the first matching property in list order is returned, and steps
     * whose inputs are null are skipped.
     */
    @VisibleForTesting
    Optional<AbstractSQLConnection.CustomDatabaseProperty> getCustomProperty(AuthCtx authCtx, String keyPrefix, @Nullable QueryType queryType, @Nullable String modelId) {
        // look for a type- and model-specific property, then model-specific, then type-specific, then connection wide
        if (queryType != null && modelId != null) {
            Optional<AbstractSQLConnection.CustomDatabaseProperty> match = getDkuProperties(authCtx).stream().filter(p -> modelPropertyKey(keyPrefix, queryType, modelId).equalsIgnoreCase(p.name)).findFirst();
            if (match.isPresent()) return match;
        }

        if (modelId != null) {
            Optional<AbstractSQLConnection.CustomDatabaseProperty> match = getDkuProperties(authCtx).stream().filter(p -> modelPropertyKey(keyPrefix, null, modelId).equalsIgnoreCase(p.name)).findFirst();
            if (match.isPresent()) return match;
        }

        if (queryType != null) {
            Optional<AbstractSQLConnection.CustomDatabaseProperty> match = getDkuProperties(authCtx).stream().filter(p -> modelPropertyKey(keyPrefix, queryType, null).equalsIgnoreCase(p.name)).findFirst();
            if (match.isPresent()) return match;
        }

        return getDkuProperties(authCtx).stream().filter(p -> keyPrefix.equalsIgnoreCase(p.name)).findFirst();
    }

    /**
     * The type part is the enum constant name, e.g. "textEmbedding".
     */
    private static String modelPropertyKey(String keyPrefix, QueryType queryType, @Nullable String modelId) {
        if (queryType != null && modelId != null) {
            return String.join(".", keyPrefix, queryType.toString(), modelId);
        } else if (modelId != null) {
            return String.join(".", keyPrefix, modelId);
        } else if (queryType != null) {
            return String.join(".",keyPrefix, queryType.toString());
        } else {
            return keyPrefix;
        }
    }

    /**
     * The inherited property accessor gets its entries from the params' dkuProperties list.
     */
    @Override
    protected List<AbstractSQLConnection.CustomDatabaseProperty> getDkuPropertiesInternal() {
        return getLLMConnectionParams().dkuProperties;
    }

    /**
     * Decodes the LLM id and joins its type and reporting name with an underscore.
     */
    public String getModelDetailedTypeForCRUAggregation(String llmId) {
        LLMStructuredRef ref = LLMStructuredRef.decodeId(llmId);
        return ref.type + "_" + ref.getMinimallyLeakyModelNameForReporting();
    }

    /**
     * Custom models are counted without checking enabled, while hardcoded ones are added by id
     * only when enabled. Text embedding is tested before image embedding, the reverse of
     * QueryType.fromModel. Models are loaded directly rather than shadowed, so a custom and a
     * hardcoded model with one key both appear.
     */
    public void fillModelsForGlobalSummaryReport(AuthCtx authCtx, UsageSummaryModel.LLMConnectionSummary lcs) {
        for (M cm : listCustomModels(authCtx)) {
            if (cm.canBeUsedForPurpose(LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION)) {
                lcs.enabledTextEmbeddingCustomModels++;
            } else if (cm.canBeUsedForPurpose(LLMUsagePurpose.IMAGE_EMBEDDING_EXTRACTION)) {
                lcs.enabledImageEmbeddingCustomModels++;
            } else {
                lcs.enabledCompletionCustomModels++;
            }
        }
        for (M hardcodedModel : listHardcodedModels(authCtx)) {
            if (hardcodedModel.isEnabled()) {
                if (hardcodedModel.canBeUsedForPurpose(LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION)) {
                    lcs.enabledTextEmbeddingStandardModels.add(hardcodedModel.getId());
                } else if (hardcodedModel.canBeUsedForPurpose(LLMUsagePurpose.IMAGE_EMBEDDING_EXTRACTION)) {
                    lcs.enabledImageEmbeddingStandardModels.add(hardcodedModel.getId());
                } else {
                    lcs.enabledCompletionStandardModels.add(hardcodedModel.getId());
                }
            }
        }
    }

    @Override
    public boolean isADataStoringConnection() {
        return false;
    }

    /**
     * Key in the map returned by getConsistencyCheckables.
     */
    public static String ENABLED_MODELS = "Enabled models";

    /**
     * Snapshot for comparison: the ids of enabled models after shadowing, as a set so order does
     * not matter, and the guardrails settings object under "Guardrails".
     */
    public Map<String, Object> getConsistencyCheckables(AuthCtx authCtx) {
        AbstractLLMConnectionParams params = getLLMConnectionParams();

        Map<String, Object> consistencyCheckables = new HashMap<>();
        consistencyCheckables.put(
                ENABLED_MODELS,
                listAllModels(authCtx).stream()
                        .filter(model -> model.enabled)
                        .map(model -> model.id).collect(Collectors.toSet())
        );

        consistencyCheckables.put("Guardrails", params.guardrailsPipelineSettings);
        return consistencyCheckables;
    }

    /**
     * Class-wide logger used by the static parsing helper; instance code logs through getLogger.
     */
    private static final DKULogger logger = DKULogger.getLogger("dip.connections.llmconnection");
}
