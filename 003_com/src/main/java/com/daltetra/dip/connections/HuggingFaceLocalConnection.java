/*
 * Describes a connection whose language models run locally from Hugging Face model ids, and turns
 * its stored model entries into runtime models with resolved inference settings. Each
 * CustomHFLocalModel in params.models is copied into an HFLocalModel by toModel.
 * loadRawCustomModel then fills inference settings and parallelism, taking a value from the model
 * entry first, then from connection custom properties, then from a fixed default. getLLMModel
 * looks up a registered entry by id. getLLMModelFromSMInfo can also build a model that is not
 * registered, for saved model info. Presets with search facets load from a bundled JSON resource,
 * and the API key is the one field encrypted, decrypted and returned as a credential.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.analysis.ml.llm.LLMSavedModelInfo;
import com.daltetra.dip.analysis.model.llm.LLMModelSnippetData;
import com.daltetra.dip.code.DSSInternalCodeEnvsService;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.j2py.annotations.PyModel;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * The three type arguments are the runtime model, the hardcoded model type left as the base
 * interface, and the stored custom model entry that params.models holds.
 */
public class HuggingFaceLocalConnection extends AbstractLLMConnection<HuggingFaceLocalConnection.HFLocalModel, AbstractLLMConnection.IHardcodedConnectionModel,  HuggingFaceLocalConnection.CustomHFLocalModel> {
    /**
     * Returned by getType to identify this connection kind.
     */
    public static final String connectionType = "HuggingFaceLocal";

    /**
     * resolveInferenceSettings reads this from the completion custom property "engine" and uses
     * AUTO when the property is absent.
     */
    public enum InferenceEngine {
        AUTO, VLLM, TRANSFORMERS
    }

    /**
     * resolveInferenceSettings reads this from the image-generation custom property
     * "deviceStrategy" and uses NONE when the property is absent.
     */
    @PyModel
    public enum DeviceStrategy {
        NONE, MODEL_CPU_OFFLOAD, SEQUENTIAL_CPU_OFFLOAD
    }

    /**
     * Presets and named facets parsed from JSON; load adds the two usage-purpose facets, which are
     * not read from the file.
     */
    public static class HFLocalPresetsConfig {
        public List<HFLocalModelPreset> presets;
        public Map<String, HFLocalModelPresetFacet> facets;

        /**
         * The resource name has no leading slash, so it is looked up in this class's package.
         * After parsing, config.facets and each preset's model, model.handlingMode and facets map
         * must be non-null, or a NullPointerException is thrown. Each of the two usage-purpose
         * facets starts with one value per LLMUsagePurpose and is then cut down to the purposes
         * that some preset actually has.
         */
        public static HFLocalPresetsConfig load() throws IOException {
            InputStream modelsInput = HFLocalPresetsConfig.class.getResourceAsStream("hf_presets.json");
            HFLocalPresetsConfig config = JSON.parse(modelsInput, HFLocalPresetsConfig.class); 
            HFLocalModelPresetFacet usagePurposesFacet = new HFLocalModelPresetFacet();
            usagePurposesFacet.name = "Usage purposes";
            usagePurposesFacet.values = Arrays.stream(LLMUsagePurpose.values()).map(p -> {
                HFLocalModelPresetFacetValue facetValue = new HFLocalModelPresetFacetValue();
                facetValue.id = p.name();
                facetValue.name = p.displayName;
                return facetValue;
            }).collect(Collectors.toList());            
            config.facets.put("usagePurposes", usagePurposesFacet);            
            HFLocalModelPresetFacet mainUsagePurposeFacet = new HFLocalModelPresetFacet();
            mainUsagePurposeFacet.name = "Main usage purpose";
            mainUsagePurposeFacet.values = Arrays.stream(LLMUsagePurpose.values()).map(p -> {
                HFLocalModelPresetFacetValue facetValue = new HFLocalModelPresetFacetValue();
                facetValue.id = p.name();
                facetValue.name = p.displayName;
                return facetValue;
            }).collect(Collectors.toList());            
            config.facets.put("mainUsagePurpose", mainUsagePurposeFacet);            
            Set<String> distinctPurposes = new HashSet<>();
            Set<String> distinctMainPurposes = new HashSet<>();
            config.presets.forEach(preset -> {
                // Links the preset's model back to its preset id so a model built from a preset
                // can record where it came from.
                preset.model.presetId = preset.id;
                // Lists every purpose of the handling mode in the set's insertion order, which
                // follows the order given in the enum constant.
                List<String> modelPurposes = preset.model.handlingMode.purposes.stream().map(p -> p.name()).collect(Collectors.toList());
                preset.facets.put("usagePurposes", modelPurposes);
                distinctPurposes.addAll(modelPurposes);                
                // limit(1) keeps only the first purpose as the main one. For example,
                // TEXT_GENERATION_LLAMA_GUARD gives ["TOXICITY_DETECTION"]. A mode with an empty
                // purpose set gives an empty list and adds no main purpose.
                List<String> mainUsagePurpose = preset.model.handlingMode.purposes.stream().map(p -> p.name()).limit(1).collect(Collectors.toList());
                preset.facets.put("mainUsagePurpose", mainUsagePurpose);   
                distinctMainPurposes.addAll(mainUsagePurpose);  
            });
            // Drops facet values no preset uses. If the presets only cover SUMMARIZATION and
            // TEXT_EMBEDDING_EXTRACTION, those are the only two values left in usagePurposes.
            usagePurposesFacet.values.removeIf(v -> !distinctPurposes.contains(v.id));
            mainUsagePurposeFacet.values.removeIf(v -> !distinctMainPurposes.contains(v.id));
            return config;
        }
    }

    /**
     * facets maps a facet key to this preset's value ids; load fills the "usagePurposes" and
     * "mainUsagePurpose" keys. includeInNewConnections is false unless the JSON sets it.
     */
    public static class HFLocalModelPreset {
        public String id;
        public CustomHFLocalModel model;
        public String description;
        public boolean includeInNewConnections = false;
        public Map<String, List<String>> facets = new HashMap<String, List<String>>();
    }

    /**
     * A filter dimension whose values are matched by id against the value lists in each preset's
     * facets map.
     */
    public static class HFLocalModelPresetFacet {
        public String name;
        public String description;
        public List<HFLocalModelPresetFacetValue> values = new ArrayList<>();
    }

    /**
     * The id is what presets list in their facets maps; name is the label shown for it.
     */
    public static class HFLocalModelPresetFacetValue {
        public String id;
        public String name;
        public String description;
    }

    /**
     * getModelCapabilities hands this same shared instance to every model as its temperature
     * range.
     */
    public static final EnrichedLLMStructuredRef.FieldRange TEMPERATURE_RANGE = 
        new EnrichedLLMStructuredRef.FieldRange(0., 100., 0.1);

    /**
     * getModelCapabilities hands this same shared instance to every model as its top-k range.
     */
    public static final EnrichedLLMStructuredRef.FieldRange TOP_K_RANGE = 
            new EnrichedLLMStructuredRef.FieldRange(0., 100000000., 0.1);

    /**
     * Each mode fixes which usage purposes a model can serve. canBeUsedForPurpose tests membership
     * in the set, and the first element becomes the preset's main usage purpose.
     */
    public static enum HuggingFaceHandlingMode {
        TEXT_GENERATION_GENERIC(PROMPT_DRIVEN_PURPOSE_SET_WITH_FT),
        TEXT_GENERATION_AUTO(PROMPT_DRIVEN_PURPOSE_SET_WITH_FT),
        TEXT_GENERATION_FALCON(PROMPT_DRIVEN_PURPOSE_SET_WITH_FT),
        TEXT_GENERATION_MISTRAL(PROMPT_DRIVEN_PURPOSE_SET_WITH_FT),
        TEXT_GENERATION_GEMMA(PROMPT_DRIVEN_PURPOSE_SET_WITH_FT),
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
        ;

        /**
         * Insertion-ordered, so iteration and the first element follow the order given to the
         * constructor.
         */
        public final LinkedHashSet<LLMUsagePurpose> purposes;

        /**
         * Stores the given set itself rather than a copy, so modes constructed from the same set
         * object share one instance.
         */
        HuggingFaceHandlingMode(LinkedHashSet<LLMUsagePurpose> purposes) {
            this.purposes = purposes;
        }

        /**
         * Copies the arguments into a new ordered set; the first argument listed becomes the main
         * purpose. Called with no arguments, it gives an empty set.
         */
        HuggingFaceHandlingMode(LLMUsagePurpose... purposes) {
            this(new LinkedHashSet<>(Arrays.asList(purposes)));
        }
    }

    /**
     * Runtime form of a model, built from a CustomHFLocalModel by toModel, or by toFineTunedModel,
     * and then completed with inference settings and parallelism.
     */
    public static class HFLocalModel extends AbstractLLMConnection.BaseModel implements LLMModelHandle.FineTuneableModel<HFLocalModel> {
        public String huggingFaceId;
        public HuggingFaceHandlingMode handlingMode;
        public HuggingFaceLocalConnection.InferenceSettings inferenceSettings;
        public boolean isDKUFineTuned;
        @Nullable public String baseModelId;
        public Integer parallelism;
        public boolean supportsImageInputs;
        public ToolSettings toolSettings;
        public ChatTemplateSettings chatTemplateSettings;
        public Integer minKernelCount;
        public Integer maxKernelCount;
        public ContainerExecSelection containerSelection;
        
        /**
         * Treats null and negative values as unset, while zero is kept. For example, -1 gives
         * empty and 0 gives OptionalInt.of(0).
         */
        public OptionalInt getParallelism() {
            return parallelism != null && parallelism >= 0 ? OptionalInt.of(parallelism) : OptionalInt.empty();
        }

        /**
         * Prompt-driven use and image input are derived through canBeUsedForPurpose. The three
         * native-classification flags each hold only for one specific handling mode, and system
         * messages are always reported as handled.
         */
        @Override
        public ModelCapabilities getModelCapabilities() {
            ModelCapabilities capabilities = new ModelCapabilities();
            capabilities.promptDriven = canBeUsedForPurpose(LLMUsagePurpose.GENERIC_COMPLETION);
            capabilities.handlesSystemMessage = true;
            capabilities.supportsImageInputs = canBeUsedForPurpose(LLMUsagePurpose.IMAGE_INPUT);
            capabilities.customClassificationRequiresHypothesisTemplate = this.handlingMode == HuggingFaceHandlingMode.ZSC_GENERIC;
            capabilities.canDoNativeSentimentAnalysis = this.handlingMode == HuggingFaceHandlingMode.TEXT_CLASSIFICATION_SENTIMENT;
            capabilities.canDoNativeEmotionAnalysis = this.handlingMode == HuggingFaceHandlingMode.TEXT_CLASSIFICATION_EMOTIONS;
            capabilities.temperatureRange = TEMPERATURE_RANGE;
            capabilities.topKRange = TOP_K_RANGE;            
            return capabilities;
        }

        /**
         * A null handling mode rules out every purpose, even fine-tuning and image input. Those
         * two purposes are answered by flags rather than by the mode's purpose set.
         */
        @Override
        public boolean canBeUsedForPurpose(@Nonnull LLMUsagePurpose purpose) {
            if (this.handlingMode == null) return false;
            if (purpose.equals(LLMUsagePurpose.FINE_TUNING)) return canBeFineTuned();
            if (purpose.equals(LLMUsagePurpose.IMAGE_INPUT)) return supportsImageInputs;
            return this.handlingMode.purposes.contains(purpose);
        }

        /**
         * Checks run in order and only the first failure is reported. A model marked as fine-tuned
         * here skips the Hugging Face id check.
         */
        @Override
        public Optional<String> getInvalidityReason() {
            if (StringUtils.isBlank(getId())) {
                return Optional.of("Empty model id");
            } else if (!isDKUFineTuned && StringUtils.isBlank(huggingFaceId)) {
                return Optional.of("Missing Hugging Face model id");
            } else if (this.handlingMode == null) {
                return Optional.of("Missing handling mode");
            } else {
                return Optional.empty();
            }
        }

        @Override
        public LLMStructuredRef asStructuredRef(String connection) {
            // The ref records the connection name and this model's id, not its Hugging Face id.
            return LLMStructuredRef.forHuggingFaceLocalModel(connection, id);
        }

        /**
         * The new model takes its id from the snippet, records this model's Hugging Face id as its
         * base, and is marked fine-tuned but not fine-tunable. Only the vLLM, tool and
         * chat-template fields of inferenceSettings are copied; refiner and image-generation
         * settings are not. The tool and template objects are shared by reference. This model's
         * inferenceSettings must be non-null.
         */
        @Override
        public HFLocalModel toFineTunedModel(LLMModelSnippetData snippetData) {
            HFLocalModel fineTunedModel = new HFLocalModel();
            fineTunedModel.id = snippetData.fullModelId;
            fineTunedModel.baseModelId = this.huggingFaceId;
            fineTunedModel.isDKUFineTuned = true;
            fineTunedModel.canBeFineTuned = false;
            fineTunedModel.handlingMode = this.handlingMode;
            fineTunedModel.inferenceSettings = new HuggingFaceLocalConnection.InferenceSettings();
            fineTunedModel.inferenceSettings.engine = this.inferenceSettings.engine;
            fineTunedModel.inferenceSettings.quantizationMode = this.inferenceSettings.quantizationMode;
            fineTunedModel.inferenceSettings.maxModelLen = this.inferenceSettings.maxModelLen;
            fineTunedModel.inferenceSettings.kvCacheDType = this.inferenceSettings.kvCacheDType;
            fineTunedModel.inferenceSettings.enforceEager = this.inferenceSettings.enforceEager;
            fineTunedModel.inferenceSettings.maxNumSeqs = this.inferenceSettings.maxNumSeqs;
            fineTunedModel.inferenceSettings.trustRemoteCode = this.inferenceSettings.trustRemoteCode;
            fineTunedModel.inferenceSettings.dtype = this.inferenceSettings.dtype;
            fineTunedModel.inferenceSettings.tensorParallelSize = this.inferenceSettings.tensorParallelSize;
            fineTunedModel.inferenceSettings.enablePrefixCaching = this.inferenceSettings.enablePrefixCaching;
            fineTunedModel.inferenceSettings.gpuMemoryUtilization = this.inferenceSettings.gpuMemoryUtilization;
            fineTunedModel.inferenceSettings.enableChunkedPrefill = this.inferenceSettings.enableChunkedPrefill;
            fineTunedModel.inferenceSettings.limitImagesPerPrompt = this.inferenceSettings.limitImagesPerPrompt;
            fineTunedModel.inferenceSettings.guidedDecodingBackend = this.inferenceSettings.guidedDecodingBackend;
            fineTunedModel.inferenceSettings.enableJsonConstraintsInPrompt = this.inferenceSettings.enableJsonConstraintsInPrompt;
            fineTunedModel.inferenceSettings.toolSettings = this.inferenceSettings.toolSettings;
            fineTunedModel.inferenceSettings.chatTemplateSettings = this.inferenceSettings.chatTemplateSettings;
            fineTunedModel.displayName = this.displayName;
            fineTunedModel.embeddingSize = this.embeddingSize;
            fineTunedModel.maxTokensLimit = this.maxTokensLimit;
            fineTunedModel.promptCost = this.promptCost;
            fineTunedModel.completionCost = this.completionCost;
            fineTunedModel.embeddingCost = this.embeddingCost;
            fineTunedModel.supportsImageInputs = this.supportsImageInputs;
            fineTunedModel.containerSelection = this.containerSelection;
            
            return fineTunedModel;
        }

        /**
         * Returns null for any model not marked as fine-tuned, even if baseModelId holds a value.
         */
        @Override
        public String getBaseModelId() {
            return this.isDKUFineTuned ? this.baseModelId : null;
        }
    }

    @PyModel
    public static class ToolSettings {
        boolean enableTools = false;
        @Nullable
        String toolParser;    
    }

    @PyModel
    public static class ChatTemplateSettings {
        boolean overrideChatTemplate = false;
        @Nullable
        String chatTemplate;
    }

    @PyModel
    public static class InferenceSettings {
        public InferenceEngine engine;
        /**
         * Stays NONE unless the custom model, or the saved model info for an unregistered model,
         * gives a non-null mode.
         */
        public HuggingFaceLocalConnectionParams.QuantizationMode quantizationMode = HuggingFaceLocalConnectionParams.QuantizationMode.NONE;
        // vLLM settings        
        @Nullable
        public Integer maxModelLen;
        @Nullable
        public String kvCacheDType;
        @Nullable
        public Boolean enforceEager;
        @Nullable
        public Integer maxNumSeqs;
        @Nullable
        public Boolean trustRemoteCode;
        @Nullable
        public String dtype;
        @Nullable
        public Integer tensorParallelSize;
        @Nullable
        public Boolean enablePrefixCaching;
        @Nullable
        public Double gpuMemoryUtilization;
        @Nullable
        public Boolean enableChunkedPrefill;
        @Nullable
        public Integer limitImagesPerPrompt;
        @Nullable
        public String guidedDecodingBackend;
        @Nullable
        public Boolean enableJsonConstraintsInPrompt;
        // Tool calling        
        @Nullable
        public ToolSettings toolSettings;
        // Chat template        
        @Nullable
        public ChatTemplateSettings chatTemplateSettings;
        // Refiner
        @Nullable
        public String refinerId;
        @Nullable
        public String hfRefinerPath;
        // Image generation
        @Nullable
        public Integer defaultHeight;
        @Nullable
        public Integer defaultWidth;
        @Nullable
        public Integer defaultNumInferenceSteps;
        @Nullable
        public Float defaultGuidanceScale;
        @Nullable
        public Float defaultStrength;        
        @Nullable
        public Integer maxSequenceLength;
        @Nullable
        public Boolean enableVaeSlicing;
        @Nullable
        public Boolean enableVaeTiling;
        @Nullable
        public DeviceStrategy deviceStrategy;
    }

    public static class CustomHFLocalModel extends AbstractLLMConnection.CustomModel<HFLocalModel>  {

        public String id;
        public String huggingFaceId;
        public String displayName;   
        public String presetId;
        public boolean enabled = true;
        public HuggingFaceHandlingMode handlingMode;
        // Inference settings
        public HuggingFaceLocalConnectionParams.QuantizationMode quantizationMode = HuggingFaceLocalConnectionParams.QuantizationMode.NONE;
        public boolean supportsImageInputs;
        // vLLM settings
        @Nullable
        public Boolean enforceEager;
        @Nullable
        public Integer maxNumSeqs;
        @Nullable
        public Boolean trustRemoteCode;
        @Nullable
        public String dtype;
        @Nullable
        public Integer tensorParallelSize;
        @Nullable
        public Integer limitImagesPerPrompt;
        @Nullable
        public Double gpuMemoryUtilization;
        // Tool calling
        public ToolSettings toolSettings = new ToolSettings();
        // Chat template
        public ChatTemplateSettings chatTemplateSettings = new ChatTemplateSettings();
        // Container settings
        public Integer minKernelCount;
        public Integer maxKernelCount;
        /**
         * Defaults to INHERIT, while the connection params default their own selection to NONE.
         */
        public ContainerExecSelection containerSelection = new ContainerExecSelection(ContainerExecSelection.ContainerExecMode.INHERIT);

        public CustomHFLocalModel() { }  

        @Override
        public HFLocalModel toModel() {
            HFLocalModel model = new HFLocalModel();
            model.loadFromCustomModel(this);
            model.id = this.id;
            model.huggingFaceId = this.huggingFaceId;
            model.displayName = this.displayName;
            model.handlingMode = this.handlingMode;
            model.enabled = this.enabled;
            model.canBeFineTuned = this.canBeFineTuned;
            model.refinerId = this.refinerId;
            model.supportsImageInputs = this.supportsImageInputs;
            model.toolSettings = this.toolSettings;
            model.chatTemplateSettings = this.chatTemplateSettings;
            model.minKernelCount = this.minKernelCount;
            model.maxKernelCount = this.maxKernelCount;
            model.containerSelection = this.containerSelection;

            return model;    
       }
    }

    public static class HuggingFaceLocalConnectionParams extends AbstractLLMConnection.AbstractLLMConnectionParams {
        /**
         * Kept encrypted at rest through encryptFields and decryptFields. It is returned as the
         * password of a basic credential with an empty user name.
         */
        public String apiKey;

        public static enum QuantizationMode {
            Q_4BIT, Q_8BIT, NONE
        }
        /**
         * The live list of stored models; listRawCustomModels returns it directly, so changes to
         * the returned list change the connection.
         */
        public List<CustomHFLocalModel> models = new ArrayList<>();
        public String clusterId = null;
        public ContainerExecSelection containerSelection = new ContainerExecSelection(ContainerExecSelection.ContainerExecMode.NONE);
        public boolean useDSSModelCache = true;
        private String codeEnvName;

        public String getCodeEnvName() {
            // A null, empty or whitespace-only name falls back to the internal Hugging Face local
            // code env.
            if (StringUtils.isBlank(this.codeEnvName)) {
                return DSSInternalCodeEnvsService.getCodeEnvName(DSSInternalCodeEnvsService.DSSInternalCodeEnvType.HUGGINGFACE_LOCAL_CODE_ENV);
            } else {
                return this.codeEnvName;
            }
        }
        public boolean enableReserveCapacity = true;
    }

    /**
     * The only state of the connection instance; every lookup and property resolution below reads
     * it.
     */
    public HuggingFaceLocalConnectionParams params = new HuggingFaceLocalConnectionParams();
    
    @Override
    public AbstractLLMConnection.AbstractLLMConnectionParams getLLMConnectionParams() {
        return params;
    }
    
    /**
     * Intentionally empty: no parameters of this connection are expanded from variables.
     */
    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz)
            throws DKUSecurityException, IOException, SQLException {
        // The assert runs only when assertions are enabled. If clazz is not BasicCredential or a
        // supertype of it, clazz.cast throws ClassCastException.
        assert clazz.isAssignableFrom(ICredentialsService.BasicCredential.class);
        ICredentialsService.BasicCredential creds = new ICredentialsService.BasicCredential("", params.apiKey);
        return clazz.cast(creds);
    }
    
    @Override
    public String getType() {
        return connectionType;
    }

    @Override
    public void encryptFields(PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        // apiKey is the only field encrypted or decrypted for this connection.
        params.apiKey = cryptoService.encryptIfNotEncryptedOrEmpty(params.apiKey);
    }

    @Override
    public void decryptFields(PasswordEncryptionService cryptoService) {
        params.apiKey = cryptoService.decryptIfEncrypted(params.apiKey);
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    /**
     * Reads the "parallelism" custom property for the query type derived from the model. It
     * returns null when the property is missing or not an integer; HFLocalModel.getParallelism
     * later treats negative values as unset.
     */
    public Integer getParallelism(HFLocalModel model) {
        String keyPrefix = "parallelism";
        QueryType queryType = QueryType.fromModel(model);
        return getCustomPropertyInteger(keyPrefix, queryType, model.getId());
    }    

    /**
     * Resolves an integer custom property of this connection for the given query type and model.
     * Returns null if the property is missing or not a valid integer.
     */
    private Integer getCustomPropertyInteger(String keyPrefix, @Nullable QueryType queryType, @Nullable String modelId) {
        return getCustomProperty(keyPrefix, queryType, modelId)
                .flatMap(property -> {
                    try {
                        return Optional.of(Integer.parseInt(property.value));
                    } catch (NumberFormatException ex) {
                        // An unparsable value such as "abc" or "4.0" is logged and treated as
                        // missing, so the result is null.
                        logger.warn("Invalid " + keyPrefix + " value: " + property.value);
                        return Optional.empty();
                    }
                })
                .orElse(null);
    }

    /**
     * A non-null model value wins outright. For example, a model with maxNumSeqs 8 ignores a
     * property value of 16, and the property is read only when the model value is null.
     */
    public Integer getPropertyInteger(String keyPrefix, @Nullable QueryType queryType, @Nullable String modelId, @Nullable Integer modelProperty) {
        if (modelProperty != null) return modelProperty;
        return getCustomPropertyInteger(keyPrefix, queryType, modelId);
    }    

    /**
     * Same precedence as getPropertyInteger. The result is empty only when both the model value
     * and the property are absent.
     */
    public Optional<Boolean> getPropertyFlag(String keyPrefix, @Nullable QueryType queryType, @Nullable String modelId, @Nullable Boolean modelProperty) {
        if (modelProperty != null) return Optional.of(modelProperty);
        return getCustomPropertyFlag(keyPrefix, queryType, modelId);
    }

    private String getCustomPropertyString(String keyPrefix, @Nullable QueryType queryType, @Nullable String modelId) {
        // A missing or blank property both give null, so callers never receive an empty string.
        return getCustomProperty(keyPrefix, queryType, modelId)
                .flatMap(property -> StringUtils.isBlank(property.value) ? Optional.empty() : Optional.of(property.value))
                .orElse(null);
    }    

    /**
     * The model entry wins. Otherwise the completion property is parsed, so "0.9" gives 0.9, and a
     * value that cannot be parsed is logged and gives null.
     */
    public Double getGpuMemoryUtilization(CustomHFLocalModel model) {
        if (model.gpuMemoryUtilization != null) return model.gpuMemoryUtilization;

        return getCustomProperty("gpuMemoryUtilization", QueryType.completion, model.id)
                .flatMap(property -> {
                    try {
                        return Optional.of(Double.parseDouble(property.value));
                    } catch (NumberFormatException ex) {
                        logger.warn("Invalid gpuMemoryUtilization value: " + property.value);
                        return Optional.empty();
                    }
                })
                .orElse(null);
        
    }

    public HFLocalModel getEnabledDetectionModel(String modelId) {
        // Returns the first model whose id equals modelId, using Objects.equals so nulls compare
        // equal. If none matches, it throws IllegalArgumentException.
        return listAvailableModels(null).stream().filter(m -> Objects.equals(m.id, modelId)).findFirst().orElseThrow(() -> new IllegalArgumentException("Unavailable Hugging Face local model: " + modelId));
    }
    
    @Override
    public List<CustomHFLocalModel> listRawCustomModels() {
        return params.models;
    }

    @Override
    public HFLocalModel loadRawCustomModel(CustomHFLocalModel rawCustomModel) {
        HFLocalModel model = rawCustomModel.toModel();
        loadDefaultCustomModelSettings(rawCustomModel, model);
        model.inferenceSettings = resolveInferenceSettings(rawCustomModel);
        model.parallelism = getParallelism(model);        
        return model;        
    }

    /**
     * Values are merged in three ways: fields copied from the custom model only, properties with a
     * fixed default, and model-field-then-property lookups. All completion properties use
     * QueryType.completion, and VAE and device properties use QueryType.imageGeneration.
     */
    private InferenceSettings resolveInferenceSettings(CustomHFLocalModel customModel) {
        String modelId = customModel.id;
        InferenceSettings settings = new InferenceSettings();
        // Falls back to AUTO when the "engine" property is absent.
        settings.engine = getCustomPropertyEnum("engine", QueryType.completion, modelId, InferenceEngine.AUTO);
        if (customModel.quantizationMode != null) settings.quantizationMode = customModel.quantizationMode;
        // Refiner
        settings.refinerId = customModel.refinerId;
        // Image generation
        settings.defaultHeight = customModel.defaultHeight;
        settings.defaultWidth = customModel.defaultWidth;
        settings.defaultNumInferenceSteps = customModel.defaultNumInferenceSteps;
        settings.defaultGuidanceScale = customModel.defaultGuidanceScale;
        settings.defaultStrength = customModel.defaultStrength;
        settings.maxSequenceLength = customModel.maxSequenceLength;
        // VAE slicing and tiling default to true unless a property turns them off.
        settings.enableVaeSlicing = getCustomPropertyFlag("vae.slicing", QueryType.imageGeneration, modelId).orElse(true);
        settings.enableVaeTiling = getCustomPropertyFlag("vae.tiling", QueryType.imageGeneration, modelId).orElse(true);
        settings.deviceStrategy = getCustomPropertyEnum("deviceStrategy", QueryType.imageGeneration, modelId, DeviceStrategy.NONE);
        // vLLM wrapper
        settings.maxModelLen = getPropertyInteger("maxModelLen", QueryType.completion, modelId, customModel.maxTokensLimit);
        settings.kvCacheDType = getCustomPropertyString("kvCacheDType", QueryType.completion, modelId);
        settings.enforceEager = getPropertyFlag("enforceEager", QueryType.completion, modelId, customModel.enforceEager).orElse(null);
        settings.maxNumSeqs = getPropertyInteger("maxNumSeqs", QueryType.completion, modelId, customModel.maxNumSeqs);
        // trustRemoteCode and tensorParallelSize come only from the model entry, never from custom
        // properties.
        settings.trustRemoteCode = customModel.trustRemoteCode;
        // A blank dtype is stored as null so it reads as unset.
        settings.dtype = StringUtils.isBlank(customModel.dtype) ? null : customModel.dtype;
        settings.tensorParallelSize = customModel.tensorParallelSize;
        settings.enablePrefixCaching = getCustomPropertyFlag("enablePrefixCaching", QueryType.completion, modelId).orElse(null);
        settings.gpuMemoryUtilization = getGpuMemoryUtilization(customModel);
        settings.enableChunkedPrefill = getCustomPropertyFlag("enableChunkedPrefill", QueryType.completion, modelId).orElse(null);
        settings.limitImagesPerPrompt = getPropertyInteger("limitImagesPerPrompt", QueryType.completion, modelId, customModel.limitImagesPerPrompt);
        settings.guidedDecodingBackend = getCustomPropertyString("guidedDecodingBackend", QueryType.completion, modelId);
        settings.enableJsonConstraintsInPrompt = getCustomPropertyFlag("enableJsonConstraintsInPrompt", QueryType.completion, modelId).orElse(null);
        // Tool settings
        settings.toolSettings = customModel.toolSettings;
        // Chat template settings
        settings.chatTemplateSettings = customModel.chatTemplateSettings;

        return settings;
    }

    public HFLocalModel getLLMModelFromSMInfo(LLMSavedModelInfo llmSMInfo) {
        // The saved model info holds the original model as an encoded ref.
        LLMStructuredRef originalModelIdentifier = LLMStructuredRef.decodeId(llmSMInfo.originalLLMId);        
        // An unreferenced original is rebuilt from the saved info, without needing an entry in
        // params.models.
        if (llmSMInfo.originalLLMIsUnreferenced) {
            return getUnregisteredLLMModel(originalModelIdentifier, llmSMInfo);
        }
        // Throws IllegalArgumentException when the model is not registered or no entry with its id
        // can load.
        return getLLMModel(originalModelIdentifier).getModel();
    }

    @Override
    public ConnectionModelHandle getLLMModel(LLMStructuredRef llmRef) {
        // Entries with the same id are tried in list order. An entry that fails to load is logged
        // and skipped, and the first one that loads is returned.
        for (CustomHFLocalModel customModel : params.models) {
            if (Objects.equals(customModel.id, llmRef.model)) {
                try {
                    return new ConnectionModelHandle(loadRawCustomModel(customModel));
                } catch (Exception e) {
                    logger.warn("Ignoring custom model due to underlying error during load", e);
                }
            }
        }
        // Reached when no entry matches the id or every matching entry failed to load.
        throw new IllegalArgumentException(String.format("Could not find the model %s in connection %s", llmRef.getModelNameForAudit(), name));
    }

    /** Builds a model for an LLM that is not registered in this connection */
    private HFLocalModel getUnregisteredLLMModel(LLMStructuredRef llmRef, LLMSavedModelInfo llmSMInfo) {
        // Builds a throwaway entry in which the ref's model name serves as both the id and the
        // Hugging Face id.
        CustomHFLocalModel customModel = new CustomHFLocalModel();
        customModel.id = llmRef.model;
        customModel.huggingFaceId = llmRef.model;
        customModel.handlingMode = llmSMInfo.huggingFaceHandlingMode;
        customModel.quantizationMode = llmSMInfo.quantizationMode;
        // Uses the saved input name when present, and the model name otherwise.
        customModel.displayName = llmSMInfo.inputLLMName != null ? llmSMInfo.inputLLMName : llmRef.model;
        // Unregistered models built here are marked as fine-tunable.
        customModel.canBeFineTuned = true;
        HFLocalModel model = customModel.toModel();

        // Reuse the inference settings of a matching registered model, if any
        CustomHFLocalModel customModelForInferenceSettings = params.models.stream().filter(cm -> Objects.equals(cm.id, customModel.id) && cm.handlingMode == customModel.handlingMode).findFirst().orElse(customModel);
        // The registered entry is used only when both its id and its handling mode match.
        // Otherwise the synthetic entry is used, so only connection properties and defaults apply.
        model.inferenceSettings = resolveInferenceSettings(customModelForInferenceSettings);
        // A non-null saved quantization mode overrides whatever the chosen entry resolved to.
        if (llmSMInfo.quantizationMode != null) {
            model.inferenceSettings.quantizationMode = llmSMInfo.quantizationMode;
        }

        return model;
    }

    /**
     * Shared by every instance, returned by getLogger and used for parse warnings.
     */
    private static final DKULogger logger = DKULogger.getLogger("dip.connections.hflocal");
}
