/*
 * Defines a connection to Hugging Face models run locally, and turns its stored model entries into
 * runtime models with fully resolved inference settings. Each raw entry in params.models becomes
 * an HFLocalModel through toModel, then loadDefaultCustomModelSettings, resolveInferenceSettings
 * and getParallelism, in that order. Settings are layered: an explicit value on the entry wins,
 * otherwise a custom property looked up by key, query type and model id, otherwise a fixed default
 * or null. A static, lock-guarded presets cache is parsed from JSON and enriched with
 * usage-purpose facets derived from each preset's handling mode. The API key is the only
 * credential, encrypted and decrypted in place on params.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.ml.llm.LLMSavedModelInfo;
import com.daltetra.dip.analysis.model.llm.LLMModelSnippetData;
import com.daltetra.dip.code.DSSInternalCodeEnvsService;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.j2py.annotations.PyModel;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Connection whose hardcoded, runtime and custom model types are the nested HFLocalModel, the
 * hardcoded-model interface over it, and CustomHFLocalModel; the user-defined models live in
 * params.models.
 */
public class HuggingFaceLocalConnection extends AbstractLLMConnection<HuggingFaceLocalConnection.HFLocalModel, AbstractLLMConnection.IHardcodedConnectionModel<HuggingFaceLocalConnection.HFLocalModel>, HuggingFaceLocalConnection.CustomHFLocalModel> {

    @Override
    public AbstractLLMConnectionParams getLLMConnectionParams() {
        return params;
    }

    /**
     * Tells the base class that a model of this connection with a null cost counts as free by
     * default.
     */
    @Override
    protected boolean nullCostIsFreeByDefault() {
        return true;
    }

    /**
     * Tells the base class that image generation on this connection carries no cost by default.
     */
    @Override
    protected boolean hasImageGenerationCostByDefault() {
        return false;
    }

    /**
     * Shared by every HFLocalModel through getModelCapabilities, so a change here applies to all
     * models of this connection at once; the three numbers are passed to FieldRange as given.
     */
    public static final EnrichedLLMStructuredRef.FieldRange TEMPERATURE_RANGE = new EnrichedLLMStructuredRef.FieldRange(0.0d, 100.0d, 0.1d);
    /**
     * Same sharing as TEMPERATURE_RANGE; the upper bound written as 100_000_000.0 is one hundred
     * million.
     */
    public static final EnrichedLLMStructuredRef.FieldRange TOP_K_RANGE = new EnrichedLLMStructuredRef.FieldRange(0.0d, 100_000_000.0d, 0.1d);

    /**
     * AUTO is what resolveInferenceSettings stores when the "engine" custom property is not set
     * for the model.
     */
    public enum InferenceEngine {
        AUTO, VLLM, TRANSFORMERS
    }

    /**
     * Read from the image-generation "deviceStrategy" custom property; NONE is used when that
     * property is absent.
     */
    @PyModel
    public enum DeviceStrategy {
        NONE, MODEL_CPU_OFFLOAD, SEQUENTIAL_CPU_OFFLOAD
    }

    /**
     * Only CPU changes the code environment chosen in getCodeEnvName; CUDA and LEGACY both take
     * the default environment, and LEGACY is the default platform on custom models and inference
     * settings.
     */
    public enum Platform {
        CPU, CUDA, LEGACY
    }

    /**
     * Shape of the presets JSON: a list of presets and a map of facets keyed by facet id, to which
     * get() adds the "usagePurposes" and "mainUsagePurpose" facets.
     */
    public static class HFLocalPresetsConfig {
        public List<HFLocalModelPreset> presets;
        public Map<String, HFLocalModelPresetFacet> facets;

        /**
         * One instance for the whole JVM, read and written only inside the two synchronized static
         * get methods, which share the class lock.
         */
        private static HFLocalPresetsConfig cachedPresetsConfig;

        /**
         * Passing null means "no override", so this returns the cached config or loads the default
         * file on first use.
         */
        public synchronized static HFLocalPresetsConfig get() throws IOException {
            return get(null);
        }

        /**
         * Returns the cache only when it exists and no override is given; an override is always
         * reparsed and replaces the cache, so later calls to get() return the overridden config
         * until another override comes in.
         */
        public synchronized static HFLocalPresetsConfig get(@Nullable String overriddenConfig) throws IOException {
            if (cachedPresetsConfig != null && StringUtils.isBlank(overriddenConfig)) {
                return cachedPresetsConfig;
            } else {
                if (StringUtils.isBlank(overriddenConfig)) {
                    logger.info("Loading HF presets from default configuration");
                    // Reads the bundled resource llm/presets/hf_presets.json; an unreadable or
                    // malformed file surfaces as the IOException of this method, and the cache is
                    // left as before only if the parse throws before assignment.
                    cachedPresetsConfig = JSON.parse(new FileInputStream(DKUApp.getResourceFile("llm", "presets", "hf_presets.json")), HFLocalPresetsConfig.class);
                } else {
                    logger.info("HF presets overridden by custom configuration");
                    cachedPresetsConfig = JSON.parse(overriddenConfig, HFLocalPresetsConfig.class);
                }

                // Starts with one value per LLMUsagePurpose, id from the enum name and name from
                // its display name; values no preset uses are pruned further down.
                HFLocalModelPresetFacet usagePurposesFacet = new HFLocalModelPresetFacet();
                usagePurposesFacet.name = "Usage purposes";
                usagePurposesFacet.values = Arrays.stream(LLMUsagePurpose.values())
                        .map(p -> {
                            HFLocalModelPresetFacetValue facetValue = new HFLocalModelPresetFacetValue();
                            facetValue.id = p.name();
                            facetValue.name = p.displayName;
                            return facetValue;
                        }).collect(Collectors.toList());
                // Writes into the parsed facets map, so the JSON must provide a facets object or
                // this line fails with a NullPointerException; an existing "usagePurposes" facet
                // from the file is replaced.
                cachedPresetsConfig.facets.put("usagePurposes", usagePurposesFacet);

                // Built from the same full purpose list as the previous facet, but pruned against
                // first purposes only, so it can end up with fewer values.
                HFLocalModelPresetFacet mainUsagePurposeFacet = new HFLocalModelPresetFacet();
                mainUsagePurposeFacet.name = "Main usage purpose";
                mainUsagePurposeFacet.values = Arrays.stream(LLMUsagePurpose.values())
                        .map(p -> {
                            HFLocalModelPresetFacetValue facetValue = new HFLocalModelPresetFacetValue();
                            facetValue.id = p.name();
                            facetValue.name = p.displayName;
                            return facetValue;
                        }).collect(Collectors.toList());
                cachedPresetsConfig.facets.put("mainUsagePurpose", mainUsagePurposeFacet);

                Set<String> distinctPurposes = new HashSet<>();
                Set<String> distinctMainPurposes = new HashSet<>();
                // Each preset needs a model with a non-null handling mode here; the preset id is
                // also copied onto its model so a model created from a preset remembers where it
                // came from.
                cachedPresetsConfig.presets.forEach(preset -> {
                    preset.model.presetId = preset.id;

                    // The purposes set keeps the order given in the handling mode's constructor,
                    // so this list follows that order.
                    List<String> modelPurposes = preset.model.handlingMode.purposes.stream().map(p -> p.name()).collect(Collectors.toList());
                    preset.facets.put("usagePurposes", modelPurposes);
                    distinctPurposes.addAll(modelPurposes);

                    // The main purpose is the first one in that order; for
                    // TEXT_GENERATION_LLAMA_GUARD the purposes are [TOXICITY_DETECTION,
                    // GENERIC_COMPLETION], so its main purpose is TOXICITY_DETECTION and both
                    // appear in usagePurposes.
                    List<String> mainUsagePurpose = preset.model.handlingMode.purposes.stream().map(p -> p.name()).limit(1).collect(Collectors.toList());
                    preset.facets.put("mainUsagePurpose", mainUsagePurpose);
                    distinctMainPurposes.addAll(mainUsagePurpose);

                });
                // Keeps only facet values used by at least one preset; if no preset has a handling
                // mode with RERANKING, the RERANKING value disappears from the usage-purposes
                // facet.
                usagePurposesFacet.values.removeIf(v -> !distinctPurposes.contains(v.id));
                mainUsagePurposeFacet.values.removeIf(v -> !distinctMainPurposes.contains(v.id));

                return cachedPresetsConfig;
            }
        }
    }

    /**
     * Descriptive metadata attached to a preset; nothing in this class reads these fields.
     */
    public static class ModelSpecs {
        public String author;
        public String license;
        public String releaseDate;
        public Long contextWindow;
        public Long storageSize;
        public Long parameterCount;
    }

    /**
     * A preset bundles a ready custom model with its description and specs; get() fills the
     * model's presetId and adds two purpose entries to facets.
     */
    public static class HFLocalModelPreset {
        public String id;
        public CustomHFLocalModel model;
        public ModelSpecs specs;
        public String description;
        public boolean requiresAccessToken;

        /**
         * Starts empty so get() can put its purpose entries when the JSON gives no facets for the
         * preset; values are facet value ids.
         */
        public Map<String, List<String>> facets = new HashMap<>();
    }

    /**
     * A filterable facet over presets, such as the purpose facets built in get(); values starts
     * empty so callers can append or prune without a null check.
     */
    public static class HFLocalModelPresetFacet {
        public String name;
        public String description;
        public List<HFLocalModelPresetFacetValue> values = new ArrayList<>();
    }

    public static class HFLocalModelPresetFacetValue {
        public String id;
        public String name;
        public @Nullable String organization;
        public @Nullable String description;

        /**
         * Optional per-device descriptions keyed by a device string; only carried here.
         */
        public @Nullable Map<String, String> descriptionByDevice;
    }

    /**
     * Each handling mode fixes the ordered set of purposes a model with that mode may serve;
     * canBeUsedForPurpose checks membership in it and the presets code treats the first entry as
     * the main purpose.
     */
    public enum HuggingFaceHandlingMode {
        TEXT_GENERATION_GENERIC(PROMPT_DRIVEN_PURPOSE_SET_WITH_FT),
        TEXT_GENERATION_AUTO(PROMPT_DRIVEN_PURPOSE_SET_WITH_FT),
        TEXT_GENERATION_DEEPSEEK(PROMPT_DRIVEN_PURPOSE_SET_WITH_FT),
        TEXT_GENERATION_FALCON(PROMPT_DRIVEN_PURPOSE_SET_WITH_FT),
        TEXT_GENERATION_MISTRAL(PROMPT_DRIVEN_PURPOSE_SET_WITH_FT),
        TEXT_GENERATION_GEMMA(PROMPT_DRIVEN_PURPOSE_SET_WITH_FT),
        TEXT_GENERATION_QWEN(PROMPT_DRIVEN_PURPOSE_SET_WITH_FT),
        TEXT_GENERATION_OPENBMB(PROMPT_DRIVEN_PURPOSE_SET_WITH_FT),
        TEXT_GENERATION_GPT(PROMPT_DRIVEN_PURPOSE_SET_WITH_FT),
        TEXT_GENERATION_ZEPHYR(PROMPT_DRIVEN_PURPOSE_SET_WITH_FT),
        TEXT_GENERATION_LLAMA_2(PROMPT_DRIVEN_PURPOSE_SET_WITH_FT),
        TEXT_GENERATION_LLAMA_3(PROMPT_DRIVEN_PURPOSE_SET_WITH_FT),
        TEXT_GENERATION_LLAMA_GUARD(LLMUsagePurpose.TOXICITY_DETECTION, LLMUsagePurpose.GENERIC_COMPLETION),
        TEXT_GENERATION_DOLLY(PROMPT_DRIVEN_PURPOSE_SET_WITH_FT),
        TEXT_GENERATION_MPT(PROMPT_DRIVEN_PURPOSE_SET_WITH_FT),
        TEXT_GENERATION_PHI_3(PROMPT_DRIVEN_PURPOSE_SET_WITH_FT),
        TEXT_CLASSIFICATION_SENTIMENT(LLMUsagePurpose.SENTIMENT_ANALYSIS),
        TEXT_CLASSIFICATION_EMOTIONS(LLMUsagePurpose.EMOTION_ANALYSIS),
        TEXT_CLASSIFICATION_TOXICITY(LLMUsagePurpose.TOXICITY_DETECTION, LLMUsagePurpose.CLASSIFICATION_WITH_OTHER_MODEL_PROVIDED_CLASSES),
        TEXT_CLASSIFICATION_PROMPT_INJECTION(LLMUsagePurpose.PROMPT_INJECTION_DETECTION, LLMUsagePurpose.CLASSIFICATION_WITH_OTHER_MODEL_PROVIDED_CLASSES),
        TEXT_CLASSIFICATION_OTHER(LLMUsagePurpose.CLASSIFICATION_WITH_OTHER_MODEL_PROVIDED_CLASSES),
        SUMMARIZATION_GENERIC(LLMUsagePurpose.SUMMARIZATION),
        SUMMARIZATION_ROBERTA(LLMUsagePurpose.SUMMARIZATION),
        ZSC_GENERIC(LLMUsagePurpose.CLASSIFICATION_WITH_USER_PROVIDED_CLASSES),
        T5(PROMPT_DRIVEN_PURPOSE_SET),
        TEXT_EMBEDDING(LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION),
        IMAGE_EMBEDDING(LLMUsagePurpose.IMAGE_EMBEDDING_EXTRACTION),
        IMAGE_GENERATION_DIFFUSION(LLMUsagePurpose.IMAGE_GENERATION),
        DOCUMENT_RERANKING(LLMUsagePurpose.RERANKING),
        ;

        /**
         * The field is final, but the set itself stays mutable.
         */
        public final LinkedHashSet<LLMUsagePurpose> purposes;

        /**
         * Stores the given set itself, not a copy, so modes built from the same set object share
         * it and any change to that set shows in all of them.
         */
        HuggingFaceHandlingMode(LinkedHashSet<LLMUsagePurpose> purposes) {
            this.purposes = purposes;
        }

        /**
         * Wraps the arguments in a new LinkedHashSet, keeping their order for the main-purpose
         * rule and dropping duplicates.
         */
        HuggingFaceHandlingMode(LLMUsagePurpose... purposes) {
            this(new LinkedHashSet<>(Arrays.asList(purposes)));
        }
    }

    /**
     * Runtime form of a model, produced either by CustomHFLocalModel.toModel and then completed by
     * loadRawCustomModel, or by toFineTunedModel from an existing model.
     */
    public static class HFLocalModel extends BaseModel implements LLMModelHandle.FineTuneableModel<HFLocalModel> {
        /** The common name of the model on HFHub */
        public String huggingFaceId;
        /** One of the presets ids for HF Local connection */
        public @Nullable String presetId;

        public HuggingFaceHandlingMode handlingMode;
        public InferenceSettings inferenceSettings;

        /**
         * If true, the model is fine-tuned by DKU.
         * The baseModelId is the Hugging Face id of the model that was fine-tuned.
         */
        public boolean isDKUFineTuned;

        /**
         * Only reported through getBaseModelId when isDKUFineTuned is true.
         */
        public @Nullable String baseModelId;

        // Runtime parameters
        public Integer parallelism;

        // Model inference settings
        public boolean supportsImageInputs;

        public ToolSettings toolSettings;

        public ReasoningSettings reasoningSettings;

        public ChatTemplateSettings chatTemplateSettings;

        /**
         * JSON map text copied from the custom model by toModel, kept beside the copy in
         * inferenceSettings.
         */
        public @Nullable String overriddenSettings;

        /**
         * Copied from the custom model by toModel; left null when the entry does not set them.
         */
        public Integer minKernelCount;
        public Integer maxKernelCount;

        public ContainerExecSelection containerSelection;
        public @Nullable String cudaVisibleDevices;
        public @Nullable String environmentVariables;

        public boolean supportsStream;

        /**
         * Null and negative values both mean "not set"; 0 counts as set. For example -1 gives
         * empty, 0 gives OptionalInt.of(0) and 4 gives OptionalInt.of(4).
         */
        public OptionalInt getParallelism() {
            return parallelism == null || parallelism < 0 ? OptionalInt.empty() : OptionalInt.of(parallelism);
        }

        /**
         * The embedding size set by the base copy is discarded, so a model built by toModel starts
         * with a null embeddingSize; toModel calls this first and then assigns its own fields.
         */
        @Override
        protected void loadFromCustomModel(CustomModel customModel) {
            super.loadFromCustomModel(customModel);
            this.embeddingSize = null;
        }

        /**
         * Capabilities come from the handling mode and flags rather than from the model itself;
         * system messages are reported as handled for every model, and the two ranges are the
         * shared class constants.
         */
        @Override
        public ModelCapabilities getModelCapabilities() {
            ModelCapabilities capabilities = new ModelCapabilities();
            capabilities.promptDriven = canBeUsedForPurpose(LLMUsagePurpose.GENERIC_COMPLETION);
            capabilities.handlesSystemMessage = true;
            capabilities.supportsImageInputs = canBeUsedForPurpose(LLMUsagePurpose.IMAGE_INPUT);
            capabilities.customClassificationRequiresHypothesisTemplate = this.handlingMode == HuggingFaceHandlingMode.ZSC_GENERIC;
            capabilities.canDoNativeSentimentAnalysis = this.handlingMode == HuggingFaceHandlingMode.TEXT_CLASSIFICATION_SENTIMENT;
            // Reads the model's own reasoningSettings, not the copy in inferenceSettings; null
            // settings or parseReasoning false both give a non-reasoning model.
            capabilities.isReasoning = this.reasoningSettings != null && this.reasoningSettings.parseReasoning;
            capabilities.canDoNativeEmotionAnalysis = this.handlingMode == HuggingFaceHandlingMode.TEXT_CLASSIFICATION_EMOTIONS;
            capabilities.temperatureRange = TEMPERATURE_RANGE;
            capabilities.topKRange = TOP_K_RANGE;

            return capabilities;
        }

        @Override
        public String getProviderId() {
            return this.huggingFaceId;
        }

        // The handling mode is trusted as is, the actual model is not inspected
        @Override
        public boolean canBeUsedForPurpose(@NonNull LLMUsagePurpose purpose) {
            // A model without a handling mode serves no purpose at all, including fine-tuning and
            // image input. Those two purposes are decided by canBeFineTuned and the
            // supportsImageInputs flag, not by the mode's set, so a TEXT_EMBEDDING model with
            // supportsImageInputs true reports IMAGE_INPUT as usable.
            if (this.handlingMode == null) return false;

            if (purpose.equals(LLMUsagePurpose.FINE_TUNING)) {
                return canBeFineTuned();
            } else if (purpose.equals(LLMUsagePurpose.IMAGE_INPUT)) {
                return supportsImageInputs;
            }
            return handlingMode.purposes.contains(purpose);
        }

        /**
         * Checks run in order and only the first failure is reported. A fine-tuned model built by
         * toFineTunedModel has no huggingFaceId, which is why the blank-id check is skipped when
         * isDKUFineTuned is true.
         */
        @Override
        public Optional<String> getInvalidityReason() {
            if (StringUtils.isBlank(getId())) {
                return Optional.of("Empty model id");
            } else if (!isDKUFineTuned && StringUtils.isBlank(this.huggingFaceId)) {
                return Optional.of("Missing Hugging Face model id");
            } else if (this.handlingMode == null) {
                return Optional.of("Missing handling mode");
            }

            return Optional.empty();
        }

        /**
         * The reference uses the connection-local id, not the Hugging Face id, so lookups through
         * getLLMModel match on CustomHFLocalModel.id.
         */
        @Override
        public LLMStructuredRef asStructuredRef(String connection) {
            return LLMStructuredRef.forHuggingFaceLocalModel(connection, this.id);
        }

        /**
         * Builds a new model for the fine-tuned weights: the id comes from the snippet, this
         * model's Hugging Face id becomes baseModelId, huggingFaceId stays null and the result is
         * marked not fine-tunable. It reads this.inferenceSettings without a null check, so it
         * needs a model already completed by loadRawCustomModel.
         */
        @Override
        public HFLocalModel toFineTunedModel(LLMModelSnippetData snippetData) {
            HFLocalModel fineTunedModel = new HFLocalModel();
            fineTunedModel.id = snippetData.fullModelId;
            fineTunedModel.baseModelId = this.huggingFaceId;
            fineTunedModel.presetId = this.presetId;
            fineTunedModel.isDKUFineTuned = true;
            fineTunedModel.canBeFineTuned = false;
            fineTunedModel.handlingMode = this.handlingMode;
            // The fresh settings start from their field defaults, quantization NONE and platform
            // LEGACY, before the copies below replace them.
            fineTunedModel.inferenceSettings = new InferenceSettings();
            fineTunedModel.inferenceSettings.engine = this.inferenceSettings.engine;
            fineTunedModel.inferenceSettings.quantizationMode = this.inferenceSettings.quantizationMode;
            fineTunedModel.inferenceSettings.maxModelLen = this.inferenceSettings.maxModelLen;
            fineTunedModel.inferenceSettings.kvCacheDType = this.inferenceSettings.kvCacheDType;
            fineTunedModel.inferenceSettings.enforceEager = this.inferenceSettings.enforceEager;
            fineTunedModel.inferenceSettings.maxNumSeqs = this.inferenceSettings.maxNumSeqs;
            fineTunedModel.inferenceSettings.maxNumBatchedTokens = this.inferenceSettings.maxNumBatchedTokens;
            fineTunedModel.inferenceSettings.trustRemoteCode = this.inferenceSettings.trustRemoteCode;
            fineTunedModel.inferenceSettings.dtype = this.inferenceSettings.dtype;
            fineTunedModel.inferenceSettings.tensorParallelSize = this.inferenceSettings.tensorParallelSize;
            fineTunedModel.inferenceSettings.pipelineParallelSize = this.inferenceSettings.pipelineParallelSize;
            fineTunedModel.inferenceSettings.enableExpertParallelism = this.inferenceSettings.enableExpertParallelism;
            fineTunedModel.inferenceSettings.enablePrefixCaching = this.inferenceSettings.enablePrefixCaching;
            fineTunedModel.inferenceSettings.gpuMemoryUtilization = this.inferenceSettings.gpuMemoryUtilization;
            fineTunedModel.inferenceSettings.cpuKvCacheSpace = this.inferenceSettings.cpuKvCacheSpace;
            fineTunedModel.inferenceSettings.cpuNumOfReservedCpu = this.inferenceSettings.cpuNumOfReservedCpu;
            fineTunedModel.inferenceSettings.cpuOmpThreadsBind = this.inferenceSettings.cpuOmpThreadsBind;
            fineTunedModel.inferenceSettings.cpuLdPreload = this.inferenceSettings.cpuLdPreload;
            fineTunedModel.inferenceSettings.enableChunkedPrefill = this.inferenceSettings.enableChunkedPrefill;
            fineTunedModel.inferenceSettings.limitImagesPerPrompt = this.inferenceSettings.limitImagesPerPrompt;
            fineTunedModel.inferenceSettings.guidedDecodingBackend = this.inferenceSettings.guidedDecodingBackend;
            fineTunedModel.inferenceSettings.enableJsonConstraintsInPrompt = this.inferenceSettings.enableJsonConstraintsInPrompt;
            // The nested tool, reasoning and chat-template objects, and the ignorePatterns list
            // further down, are shared by reference, so editing them on one model also changes the
            // other.
            fineTunedModel.inferenceSettings.toolSettings = this.inferenceSettings.toolSettings;
            fineTunedModel.inferenceSettings.reasoningSettings = this.inferenceSettings.reasoningSettings;
            fineTunedModel.inferenceSettings.chatTemplateSettings = this.inferenceSettings.chatTemplateSettings;
            fineTunedModel.toolSettings = this.toolSettings;
            fineTunedModel.reasoningSettings = this.reasoningSettings;
            fineTunedModel.chatTemplateSettings = this.chatTemplateSettings;
            fineTunedModel.inferenceSettings.hfOverrideArchitecture = this.inferenceSettings.hfOverrideArchitecture;
            fineTunedModel.inferenceSettings.hfOverrideClassifierFromToken = this.inferenceSettings.hfOverrideClassifierFromToken;
            fineTunedModel.inferenceSettings.hfOverrideMethod = this.inferenceSettings.hfOverrideMethod;
            fineTunedModel.inferenceSettings.configFormat = this.inferenceSettings.configFormat;
            fineTunedModel.inferenceSettings.tokenizerMode = this.inferenceSettings.tokenizerMode;
            fineTunedModel.inferenceSettings.loadFormat = this.inferenceSettings.loadFormat;
            fineTunedModel.inferenceSettings.ignorePatterns = this.inferenceSettings.ignorePatterns;
            fineTunedModel.inferenceSettings.overriddenSettings = this.inferenceSettings.overriddenSettings;
            fineTunedModel.inferenceSettings.inlineToolsJsonSchemaRefs = this.inferenceSettings.inlineToolsJsonSchemaRefs;
            fineTunedModel.inferenceSettings.logLevel = this.inferenceSettings.logLevel;
            fineTunedModel.inferenceSettings.platform = this.inferenceSettings.platform;
            fineTunedModel.displayName = this.displayName;
            fineTunedModel.embeddingSize = this.embeddingSize;
            fineTunedModel.maxTokensLimit = this.maxTokensLimit;
            fineTunedModel.promptCost = this.promptCost;
            fineTunedModel.completionCost = this.completionCost;
            fineTunedModel.embeddingCost = this.embeddingCost;
            fineTunedModel.rerankingRequestCost = this.rerankingRequestCost;
            fineTunedModel.rerankingTokenCost = this.rerankingTokenCost;
            fineTunedModel.rerankingDocumentCost = this.rerankingDocumentCost;
            fineTunedModel.supportsImageInputs = this.supportsImageInputs;
            fineTunedModel.supportsStream = this.supportsStream;
            fineTunedModel.containerSelection = this.containerSelection;
            fineTunedModel.environmentVariables = this.environmentVariables;
            fineTunedModel.canBeBlockedByCostLimiting = this.canBeBlockedByCostLimiting;
            return fineTunedModel;
        }

        /**
         * Returns null for a model that is not fine-tuned, even if baseModelId happens to hold a
         * value.
         */
        @Override
        public String getBaseModelId() {
            return this.isDKUFineTuned ? this.baseModelId : null;
        }
    }

    /**
     * Fields are package-private and default to tools off; toModel and resolveInferenceSettings
     * pass along the same instance, so the custom model, runtime model and inference settings all
     * point at one object.
     */
    @PyModel
    public static class ToolSettings {
        boolean enableTools = false;
        @Nullable String toolParser = null;
    }

    /**
     * parseReasoning is what getModelCapabilities reads to decide whether the model counts as
     * reasoning; all other fields default to null.
     */
    @PyModel
    public static class ReasoningSettings {
        boolean parseReasoning = false;
        @Nullable String reasoningParser = null;
        @Nullable LLMConnectionReasoningEffort reasoningEffort = null;
        @Nullable String customReasoningEffort = null;
    }

    /**
     * The chat template override is off by default, and chatTemplate stays null unless set.
     */
    @PyModel
    public static class ChatTemplateSettings {
        boolean overrideChatTemplate = false;
        @Nullable String chatTemplate = null;
    }

    /**
     * Assembled by resolveInferenceSettings from the custom model's own fields and from custom
     * properties, and copied field by field by toFineTunedModel; most fields are nullable, with
     * null meaning no value was resolved.
     */
    @PyModel
    public static class InferenceSettings {
        public InferenceEngine engine;
        /**
         * These two defaults stay in place when resolveInferenceSettings finds a null quantization
         * mode or platform on the custom model.
         */
        public HuggingFaceLocalConnectionParams.QuantizationMode quantizationMode = HuggingFaceLocalConnectionParams.QuantizationMode.NONE;
        public Platform platform = Platform.LEGACY;
        public @Nullable Integer maxModelLen;
        public @Nullable String kvCacheDType;
        public @Nullable Boolean enforceEager;
        public @Nullable Integer maxNumSeqs;
        public @Nullable Integer maxNumBatchedTokens;
        public @Nullable Boolean trustRemoteCode;
        public @Nullable String dtype;
        public @Nullable Integer tensorParallelSize;
        public @Nullable Integer pipelineParallelSize;
        public @Nullable Boolean enableExpertParallelism;
        public @Nullable Boolean enablePrefixCaching;
        public @Nullable Double gpuMemoryUtilization;
        public @Nullable Integer cpuKvCacheSpace;
        public @Nullable Integer cpuNumOfReservedCpu;
        public @Nullable String cpuOmpThreadsBind;
        public @Nullable String cpuLdPreload;
        public @Nullable Boolean enableChunkedPrefill;
        public @Nullable Integer limitImagesPerPrompt;
        public @Nullable String guidedDecodingBackend;
        public @Nullable Boolean enableJsonConstraintsInPrompt;

        public @Nullable ToolSettings toolSettings;
        public @Nullable ReasoningSettings reasoningSettings;
        public @Nullable ChatTemplateSettings chatTemplateSettings;

        // HF config overrides
        public @Nullable String hfOverrideArchitecture;
        public @Nullable String hfOverrideClassifierFromToken;
        public @Nullable String hfOverrideMethod;

        // VLLM engine main parameters
        public @Nullable String configFormat;
        public @Nullable String tokenizerMode;
        public @Nullable String loadFormat;
        public @Nullable List<String> ignorePatterns;
        public @Nullable String overriddenSettings;
        public @Nullable Boolean inlineToolsJsonSchemaRefs;
        public @Nullable String logLevel;

        // Refiner model
        public @Nullable String refinerId;
        public @Nullable String hfRefinerPath;

        // Image generation
        public @Nullable Integer defaultHeight;
        public @Nullable Integer defaultWidth;
        public @Nullable Integer defaultNumInferenceSteps;
        public @Nullable Float defaultGuidanceScale;
        public @Nullable Float defaultStrength;
        public @Nullable Integer maxSequenceLength;
        public @Nullable Boolean enableVaeSlicing;
        public @Nullable Boolean enableVaeTiling;
        public @Nullable DeviceStrategy deviceStrategy;
    }

    /**
     * Stored form of a user-defined model in params.models. Fields it reads but does not declare,
     * such as refinerId, maxTokensLimit, canBeFineTuned and the image-generation defaults, are
     * inherited from CustomModel.
     */
    public static class CustomHFLocalModel extends CustomModel<HFLocalModel> {
        public String id;
        public String huggingFaceId;
        public String displayName;
        public String presetId;
        /**
         * New entries are enabled and streaming by default unless the stored data says otherwise.
         */
        public boolean enabled = true;
        public HuggingFaceHandlingMode handlingMode;
        public HuggingFaceLocalConnectionParams.QuantizationMode quantizationMode = HuggingFaceLocalConnectionParams.QuantizationMode.NONE;
        public Platform platform = Platform.LEGACY;
        public boolean supportsImageInputs;
        public boolean supportsStream = true;

        // VLLM engine main parameters
        public @Nullable Boolean enforceEager;
        public @Nullable Integer maxNumSeqs;
        public @Nullable Integer maxNumBatchedTokens;
        public @Nullable Boolean trustRemoteCode;
        public @Nullable String dtype;
        public @Nullable Integer tensorParallelSize;
        public @Nullable Integer pipelineParallelSize;
        public @Nullable Boolean enableExpertParallelism;
        public @Nullable Integer limitImagesPerPrompt;
        public @Nullable Double gpuMemoryUtilization;
        public @Nullable Integer cpuKvCacheSpace;
        public @Nullable Integer cpuNumOfReservedCpu;
        public @Nullable String cpuOmpThreadsBind;

        // HF local overriding settings
        public @Nullable String hfOverrideArchitecture;
        public @Nullable String hfOverrideClassifierFromToken;
        public @Nullable String hfOverrideMethod;

        /**
         * Unlike the nullable copies in InferenceSettings, these start as non-null default
         * objects.
         */
        public ToolSettings toolSettings = new ToolSettings();
        public ReasoningSettings reasoningSettings = new ReasoningSettings();
        public ChatTemplateSettings chatTemplateSettings = new ChatTemplateSettings();

        // VLLM engine main parameters
        public @Nullable String overriddenSettings; // JSON map

        public @Nullable Integer minKernelCount;
        public @Nullable Integer maxKernelCount;
        public @Nullable Integer autoscalingTimeWindowSeconds;
        public @Nullable Integer autoscalingTargetRequestsPerKernel;
        /**
         * Defaults to INHERIT for a model, while the connection-level default at the params class
         * is NONE.
         */
        public ContainerExecSelection containerSelection = new ContainerExecSelection(ContainerExecSelection.ContainerExecMode.INHERIT);
        public @Nullable String cudaVisibleDevices;
        public @Nullable String environmentVariables;

        /**
         * Base fields are loaded first so the explicit assignments below win. Engine parameters
         * such as quantizationMode, dtype or the parallel sizes are not put on the model;
         * resolveInferenceSettings reads them from this object. inferenceSettings and parallelism
         * are left null for loadRawCustomModel to fill.
         */
        @Override
        public HFLocalModel toModel() {
            HFLocalModel model = new HFLocalModel();
            model.loadFromCustomModel(this);

            model.id = this.id;
            model.huggingFaceId = this.huggingFaceId;
            model.presetId = this.presetId;
            model.displayName = this.displayName;
            model.handlingMode = this.handlingMode;
            model.enabled = this.enabled;
            model.canBeFineTuned = this.canBeFineTuned;
            model.refinerId = this.refinerId;
            model.supportsImageInputs = this.supportsImageInputs;
            model.toolSettings = this.toolSettings;
            model.reasoningSettings = this.reasoningSettings;
            model.chatTemplateSettings = this.chatTemplateSettings;

            model.minKernelCount = this.minKernelCount;
            model.maxKernelCount = this.maxKernelCount;
            model.containerSelection = this.containerSelection;
            model.cudaVisibleDevices = this.cudaVisibleDevices;
            model.environmentVariables = this.environmentVariables;
            model.supportsStream = this.supportsStream;

            model.overriddenSettings = this.overriddenSettings;

            return model;
        }
    }

    /**
     * Connection-wide settings: the API key, the list of custom models and the code environment
     * names. The apiKey field is rewritten in place by encryptLocalFields and decryptLocalFields.
     */
    public static class HuggingFaceLocalConnectionParams extends AbstractLLMConnectionParams {
        public String apiKey;

        public enum QuantizationMode {
            Q_4BIT, Q_8BIT, NONE
        }

        public List<CustomHFLocalModel> models = new ArrayList<>();
        public String clusterId = null;
        public ContainerExecSelection containerSelection = new ContainerExecSelection(ContainerExecSelection.ContainerExecMode.NONE);
        public boolean useDSSModelCache = true;

        /**
         * Private, so callers reach them only through getCodeEnvName, which falls back to built-in
         * environments when these are blank.
         */
        private String codeEnvName;
        private String codeEnvCpuName;

        public boolean enableReserveCapacity = true;

        /**
         * LEGACY takes the non-CPU branch, so this is the same as asking for the default code
         * environment.
         */
        public String getCodeEnvName() {
            return getCodeEnvName(Platform.LEGACY);
        }

        /**
         * Blank names count as unset. With platform CPU and no CPU name, the built-in CPU
         * environment is returned; with CUDA and codeEnvName "my-env", "my-env" is returned. A
         * null platform fails the CPU comparison and takes the default branch.
         */
        public String getCodeEnvName(Platform platform) {
            if (platform == Platform.CPU) {
                if (StringUtils.isNotBlank(codeEnvCpuName)) {
                    return codeEnvCpuName;
                }
                return DSSInternalCodeEnvsService.getCodeEnvName(DSSInternalCodeEnvsService.DSSInternalCodeEnvType.HUGGINGFACE_LOCAL_CPU_CODE_ENV);
            }

            if (StringUtils.isNotBlank(codeEnvName)) {
                return codeEnvName;
            } else {
                return DSSInternalCodeEnvsService.getCodeEnvName(DSSInternalCodeEnvsService.DSSInternalCodeEnvType.HUGGINGFACE_LOCAL_CODE_ENV);
            }
        }
    }

    /**
     * Saved-model info decides the path: an unreferenced original model is rebuilt ad hoc,
     * otherwise it must exist in params.models, or getLLMModel throws IllegalArgumentException.
     */
    public HFLocalModel getLLMModelFromSMInfo(AuthCtx authCtx, LLMSavedModelInfo llmSMInfo) {
        LLMStructuredRef originalModelIdentifier = LLMStructuredRef.decodeId(llmSMInfo.originalLLMId);
        if (llmSMInfo.originalLLMIsUnreferenced) {
            return getUnregisteredLLMModel(authCtx, originalModelIdentifier, llmSMInfo);
        } else {
            return getLLMModel(authCtx, originalModelIdentifier).getModel();
        }
    }

    /**
     * Linear scan on id. If loading a matching entry throws, the error is logged and the scan goes
     * on, so with two entries "m" where the first fails to load, the second is returned. If no
     * entry matches or none loads, the method throws IllegalArgumentException.
     */
    @Override
    public ConnectionModelHandle getLLMModel(AuthCtx authCtx, LLMStructuredRef llmRef) {
        for (CustomHFLocalModel customModel : params.models) {
            if (Objects.equals(customModel.id, llmRef.model)) {
                try {
                    return new ConnectionModelHandle(loadRawCustomModel(authCtx, customModel));
                } catch (Exception e) {
                    logger.warn("Ignoring custom model due to underlying error during load", e);
                }
            }
        }
        throw new IllegalArgumentException(String.format("Could not find the model %s in connection %s", llmRef.model, this.name));
    }

    /** Builds a model for an LLM that is not referenced in the connection's custom models. */
    private HFLocalModel getUnregisteredLLMModel(AuthCtx authCtx, LLMStructuredRef llmRef, LLMSavedModelInfo llmSMInfo) {
        // Both id and huggingFaceId are set to the model name from the reference, and the model is
        // marked fine-tunable; the handling mode and quantization come from the saved-model info.
        CustomHFLocalModel customModel = new CustomHFLocalModel();
        customModel.id = llmRef.model;
        customModel.huggingFaceId = llmRef.model;
        customModel.handlingMode = llmSMInfo.huggingFaceHandlingMode;
        customModel.quantizationMode = llmSMInfo.quantizationMode;
        // Falls back to the reference's model name when the saved info has no input name.
        customModel.displayName = llmSMInfo.inputLLMName != null ? llmSMInfo.inputLLMName : llmRef.model;
        customModel.canBeFineTuned = true;
        HFLocalModel model = customModel.toModel();
        loadDefaultCustomModelSettings(authCtx, model);

        // Uses a registered entry only when both id and handling mode match; otherwise the ad hoc
        // entry itself supplies the settings, whose null engine parameters then fall through to
        // custom properties and defaults.
        CustomHFLocalModel customModelForInferenceSettings = params.models.stream()
                .filter(cm -> Objects.equals(cm.id, customModel.id) && cm.handlingMode == customModel.handlingMode).findFirst().orElse(customModel);
        model.inferenceSettings = resolveInferenceSettings(authCtx, customModelForInferenceSettings);

        // Applied after resolution because resolveInferenceSettings uses the chosen entry's
        // quantization mode; for example, a registered entry with NONE and saved info with Q_4BIT
        // ends up with Q_4BIT. A null saved value keeps the resolved one.
        if (llmSMInfo.quantizationMode != null) {
            model.inferenceSettings.quantizationMode = llmSMInfo.quantizationMode;
        }

        return model;
    }

    /**
     * This connection does no DAO-level variable expansion; the body is empty.
     */
    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        // The check runs only when Java assertions are enabled; otherwise a wrong class shows up
        // as a ClassCastException from the cast below.
        assert (clazz.isAssignableFrom(ICredentialsService.BasicCredential.class));
        // Builds the credential with an empty first argument and the API key as the second.
        ICredentialsService.BasicCredential creds = new ICredentialsService.BasicCredential("", this.params.apiKey);
        return clazz.cast(creds);
    }

    @Override
    public String getType() {
        return connectionType;
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        // Stores the result back into params.apiKey; the secret context names this connection's
        // type, its name and the "API key" field.
        this.params.apiKey = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx)
                .connection(type, name).field("API key").build(), params.apiKey);
    }

    @Override
    public boolean mayBeSavedAsPersonalConnectionByNonAdmin() {
        // Reads the install parameter dku.llm.hf.allowPerUserHFConnection, false when it is not
        // set.
        return DKUApp.getParams().getBoolParam("dku.llm.hf.allowPerUserHFConnection", false);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        // Mirror of encryptLocalFields, using the secret visibility and auth context carried by
        // the resolution context.
        this.params.apiKey = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                .authCtx(ctx.authCtx).connection(type, name).field("API key").build(), params.apiKey);
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    /**
     * The query type and id both come from the model, so the model must already be built; the
     * result is null when the property is absent or not an integer, which
     * HFLocalModel.getParallelism then reports as empty.
     */
    public Integer getParallelism(AuthCtx authCtx, HFLocalModel model) {
        String keyPrefix = "parallelism";
        QueryType queryType = QueryType.fromModel(model);
        return getCustomPropertyInteger(authCtx, keyPrefix, queryType, model.getId());
    }

    /**
     * An unparsable value is logged and treated as absent; "abc" gives null, and so does " 4",
     * because parseInt does not trim.
     */
    private Integer getCustomPropertyInteger(AuthCtx authCtx, String keyPrefix, @Nullable QueryType queryType, @Nullable String modelId) {
        return getCustomProperty(authCtx, keyPrefix, queryType, modelId)
                .flatMap(property -> {
                    try {
                        return Optional.of(Integer.parseInt(property.value));
                    } catch (NumberFormatException ex) {
                        logger.warn("Invalid " + keyPrefix + " value: " + property.value);
                        return Optional.empty();
                    }
                })
                .orElse(null);
    }

    /**
     * A non-null value on the model wins over the property; for example maxTokensLimit 4096 gives
     * maxModelLen 4096 whatever the "maxModelLen" property says.
     */
    public Integer getPropertyInteger(AuthCtx authCtx, String keyPrefix, @Nullable QueryType queryType, @Nullable String modelId, @Nullable Integer modelProperty) {
        if (modelProperty != null) {
            return modelProperty;
        }
        return getCustomPropertyInteger(authCtx, keyPrefix, queryType, modelId);
    }

    /**
     * Returns an Optional rather than null, so callers choose their own fallback with orElse; it
     * is empty when neither the model nor the property gives a value.
     */
    public Optional<Boolean> getPropertyFlag(AuthCtx authCtx, String keyPrefix, @Nullable QueryType queryType, @Nullable String modelId, @Nullable Boolean modelProperty) {
        if (modelProperty != null) {
            return Optional.of(modelProperty);
        }
        return getCustomPropertyFlag(authCtx, keyPrefix, queryType, modelId);
    }

    /**
     * A blank property value is treated the same as a missing one and gives null.
     */
    private String getCustomPropertyString(AuthCtx authCtx, String keyPrefix, @Nullable QueryType queryType, @Nullable String modelId) {
        return getCustomProperty(authCtx, keyPrefix, queryType, modelId)
                .flatMap(property -> StringUtils.isBlank(property.value) ? Optional.empty() : Optional.of(property.value))
                .orElse(null);
    }

    /**
     * Normalizes case and spacing, so " debug " becomes "DEBUG"; a missing or blank property gives
     * null.
     */
    private @Nullable String getLogLevel(AuthCtx authCtx, QueryType queryType, String modelId) {
        String logLevel = getCustomPropertyString(authCtx, "logLevel", queryType, modelId);
        if (logLevel == null) {
            return null;
        }
        return logLevel.trim().toUpperCase();
    }

    /**
     * A missing property gives null, while a blank one gives an empty list. "a, b ,c" gives [a, b,
     * c]; split keeps inner empty items, so "a,,b" gives [a, "", b], and drops trailing ones, so
     * "a," gives [a]. The list returned is unmodifiable.
     */
    private List<String> getCustomPropertyCommaSeparatedStringList(AuthCtx authCtx, String keyPrefix, @Nullable QueryType queryType, @Nullable String modelId) {
        return getCustomProperty(authCtx, keyPrefix, queryType, modelId)
                .map(property -> {
                    if (StringUtils.isBlank(property.value)) {
                        return Collections.<String>emptyList();
                    }
                    return Arrays.stream(property.value.split(",")).map(String::trim).toList();
                })
                .orElse(null);
    }

    /**
     * Same rules as the integer variant: an unparsable value is logged and treated as absent.
     */
    private Double getCustomPropertyDouble(AuthCtx authCtx, String keyPrefix, @Nullable QueryType queryType, @Nullable String modelId) {
        return getCustomProperty(authCtx, keyPrefix, queryType, modelId)
                .flatMap(property -> {
                    try {
                        return Optional.of(Double.parseDouble(property.value));
                    } catch (NumberFormatException ex) {
                        logger.warn("Invalid " + keyPrefix + " value: " + property.value);
                        return Optional.empty();
                    }
                })
                .orElse(null);
    }

    /**
     * A model value wins over the property, as in getPropertyInteger.
     */
    public Double getPropertyDouble(AuthCtx authCtx, String keyPrefix, @Nullable QueryType queryType, @Nullable String modelId, @Nullable Double modelProperty) {
        if (modelProperty != null) {
            return modelProperty;
        }
        return getCustomPropertyDouble(authCtx, keyPrefix, queryType, modelId);
    }

    /**
     * Looks up the id among listAvailableModels with a null second argument, and throws
     * IllegalArgumentException when the model is not in that list.
     */
    public HFLocalModel getEnabledDetectionModel(AuthCtx authCtx, String modelId) {
        return listAvailableModels(authCtx, null).stream()
                .filter(m -> Objects.equals(m.id, modelId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unavailable Hugging Face local model: " + modelId));
    }

    /**
     * Checks the same list as getEnabledDetectionModel, but answers with a boolean instead of
     * throwing.
     */
    public boolean isModelEnabled(AuthCtx authCtx, String modelId) {
        return listAvailableModels(authCtx, null).stream().anyMatch(model -> model.id.equals(modelId));
    }

    @Override
    public List<CustomHFLocalModel> listRawCustomModels() {
        // Returns the live params list, not a copy, so changes made by a caller change the
        // connection's configuration.
        return params.models;
    }

    @Override
    public HFLocalModel loadRawCustomModel(AuthCtx authCtx, CustomHFLocalModel rawCustomModel) {
        // Order matters: defaults are applied to the built model before inference settings are
        // attached, and parallelism comes last because getParallelism reads the query type and id
        // from the finished model.
        HFLocalModel model = rawCustomModel.toModel();
        loadDefaultCustomModelSettings(authCtx, model);
        model.inferenceSettings = resolveInferenceSettings(authCtx, rawCustomModel);
        model.parallelism = getParallelism(authCtx, model);
        return model;
    }

    private InferenceSettings resolveInferenceSettings(AuthCtx authCtx, CustomHFLocalModel customModel) {
        String modelId = customModel.id;
        // The query type picks which custom-property scope model-dependent keys use. A null
        // handling mode makes this switch throw a NullPointerException, which getLLMModel catches
        // and logs as a skipped entry.
        QueryType queryType = switch (customModel.handlingMode) {
            case IMAGE_GENERATION_DIFFUSION -> QueryType.imageGeneration;
            case IMAGE_EMBEDDING -> QueryType.imageEmbedding;
            case TEXT_EMBEDDING -> QueryType.textEmbedding;
            default -> QueryType.completion;
        };
        InferenceSettings settings = new InferenceSettings();
        // Several keys below use a fixed query type whatever the model is: for a text-embedding
        // model, maxNumSeqs is looked up under completion, while maxModelLen is looked up under
        // textEmbedding.
        settings.engine = getCustomPropertyEnum(authCtx, "engine", queryType, modelId, InferenceEngine.AUTO);
        // Only a non-null value replaces the NONE and LEGACY defaults of the new settings object.
        if (customModel.quantizationMode != null) {
            settings.quantizationMode = customModel.quantizationMode;
        }
        if (customModel.platform != null) {
            settings.platform = customModel.platform;
        }
        settings.refinerId = customModel.refinerId;
        settings.defaultHeight = customModel.defaultHeight;
        settings.defaultWidth = customModel.defaultWidth;
        settings.defaultNumInferenceSteps = customModel.defaultNumInferenceSteps;
        settings.defaultGuidanceScale = customModel.defaultGuidanceScale;
        settings.defaultStrength = customModel.defaultStrength;
        settings.maxSequenceLength = customModel.maxSequenceLength;
        // Both VAE options default to on when their image-generation property is absent.
        settings.enableVaeSlicing = getCustomPropertyFlag(authCtx, "vae.slicing", QueryType.imageGeneration, modelId).orElse(Boolean.TRUE);
        settings.enableVaeTiling = getCustomPropertyFlag(authCtx, "vae.tiling", QueryType.imageGeneration, modelId).orElse(Boolean.TRUE);
        settings.deviceStrategy = getCustomPropertyEnum(authCtx, "deviceStrategy", QueryType.imageGeneration, modelId, DeviceStrategy.NONE);
        settings.maxModelLen = getPropertyInteger(authCtx, "maxModelLen", queryType, modelId, customModel.maxTokensLimit);
        settings.kvCacheDType = getCustomPropertyString(authCtx, "kvCacheDType", queryType, modelId);
        // Model value first, then the property, else null.
        settings.enforceEager = getPropertyFlag(authCtx, "enforceEager", queryType, modelId, customModel.enforceEager).orElse(null);
        settings.maxNumSeqs = getPropertyInteger(authCtx, "maxNumSeqs", QueryType.completion, modelId, customModel.maxNumSeqs);
        settings.maxNumBatchedTokens = getPropertyInteger(authCtx, "maxNumBatchedTokens", QueryType.completion, modelId, customModel.maxNumBatchedTokens);
        settings.trustRemoteCode = customModel.trustRemoteCode;
        // Blank strings on the model are turned into null so they read as unset.
        settings.dtype = StringUtils.isBlank(customModel.dtype) ? null : customModel.dtype;
        settings.tensorParallelSize = customModel.tensorParallelSize;
        settings.pipelineParallelSize = customModel.pipelineParallelSize;
        settings.enableExpertParallelism = customModel.enableExpertParallelism;
        settings.enablePrefixCaching = getCustomPropertyFlag(authCtx, "enablePrefixCaching", QueryType.completion, modelId).orElse(null);
        settings.gpuMemoryUtilization = getPropertyDouble(authCtx, "gpuMemoryUtilization", queryType, modelId, customModel.gpuMemoryUtilization);
        settings.cpuKvCacheSpace = customModel.cpuKvCacheSpace;
        settings.cpuNumOfReservedCpu = customModel.cpuNumOfReservedCpu;
        settings.cpuOmpThreadsBind = StringUtils.isBlank(customModel.cpuOmpThreadsBind) ? null : customModel.cpuOmpThreadsBind;
        settings.cpuLdPreload = getCustomPropertyString(authCtx, "cpuLdPreload", queryType, modelId);
        settings.enableChunkedPrefill = getCustomPropertyFlag(authCtx, "enableChunkedPrefill", QueryType.completion, modelId).orElse(null);
        settings.limitImagesPerPrompt = getPropertyInteger(authCtx, "limitImagesPerPrompt", QueryType.completion, modelId, customModel.limitImagesPerPrompt);
        settings.guidedDecodingBackend = getCustomPropertyString(authCtx, "guidedDecodingBackend", QueryType.completion, modelId);
        settings.enableJsonConstraintsInPrompt = getCustomPropertyFlag(authCtx, "enableJsonConstraintsInPrompt", QueryType.completion, modelId).orElse(null);

        // Same object references as the custom model and the runtime model built from it.
        settings.toolSettings = customModel.toolSettings;
        settings.reasoningSettings = customModel.reasoningSettings;
        settings.chatTemplateSettings = customModel.chatTemplateSettings;

        settings.hfOverrideArchitecture = customModel.hfOverrideArchitecture;
        settings.hfOverrideClassifierFromToken = customModel.hfOverrideClassifierFromToken;
        settings.hfOverrideMethod = customModel.hfOverrideMethod;

        // VLLM main engine parameters
        settings.configFormat = getCustomPropertyString(authCtx, "configFormat", QueryType.completion, modelId);
        settings.tokenizerMode = getCustomPropertyString(authCtx, "tokenizerMode", QueryType.completion, modelId);
        settings.loadFormat = getCustomPropertyString(authCtx, "loadFormat", QueryType.completion, modelId);
        // Null when the property is absent and an empty list when it is blank; see
        // getCustomPropertyCommaSeparatedStringList.
        settings.ignorePatterns = getCustomPropertyCommaSeparatedStringList(authCtx, "ignorePatterns", queryType, modelId);
        settings.overriddenSettings = customModel.overriddenSettings;
        settings.inlineToolsJsonSchemaRefs = getCustomPropertyFlag(authCtx, "inlineToolsJsonSchemaRefs", QueryType.completion, modelId).orElse(null);
        // Stored upper-cased and trimmed, or null when not configured.
        settings.logLevel = getLogLevel(authCtx, queryType, modelId);

        return settings;
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        throw new NotImplementedException();
    }

    /**
     * Returned by getType.
     */
    public static final String connectionType = "HuggingFaceLocal";
    /**
     * Static, so the static presets loader in HFLocalPresetsConfig logs through it too.
     */
    private static final DKULogger logger = DKULogger.getLogger("dip.connections.hflocal");

    /**
     * Starts as empty params with no models; getLLMConnectionParams returns this same object.
     */
    public HuggingFaceLocalConnectionParams params = new HuggingFaceLocalConnectionParams();

    /**
     * Same lookup as the two-argument overload, but passes a null AuthCtx to listAvailableModels.
     */
    public HFLocalModel getEnabledDetectionModel(String modelId) {
        return listAvailableModels(null, null).stream().filter(m -> Objects.equals(m.id, modelId)).findFirst().orElseThrow(() -> new IllegalArgumentException("Unavailable Hugging Face local model: " + modelId));
    }
}
