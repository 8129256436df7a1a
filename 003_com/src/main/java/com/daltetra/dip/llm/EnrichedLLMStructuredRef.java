/*
 * Holds an LLM reference together with what the UI and the cost accounting need about that model:
 * display names, sizes, capabilities, per-use costs and parameter ranges. The constructors copy
 * the reference fields from a plain LLMStructuredRef. loadModelCapabilities and
 * getModelCapabilities move the same capability fields to and from an
 * AbstractLLMConnection.ModelCapabilities object. getModelNameForAudit picks the most specific
 * identifier that is set.
 */
package com.daltetra.dip.llm;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.LLMModelMetadata;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;

import org.jspecify.annotations.NonNull;

@UIModel
public class EnrichedLLMStructuredRef extends LLMStructuredRef {
    /**
     * When set, this is the first choice for the audit model name.
     */
    public String providerModelId;

    /**
     * Each bound may be null. The copy constructor copies the three Double references.
     */
    public static final class FieldRange {
        public final Double min;
        public final Double max;
        public final Double step;

        public FieldRange(Double min, Double max, Double step) {
            this.min = min;
            this.max = max;
            this.step = step;
        }

        public FieldRange() {
            this(null, null, null);
        }

        public FieldRange(@NonNull FieldRange originalRange) {
            this(originalRange.min, originalRange.max, originalRange.step);
        }
    }

    /**
     * Leaves embeddingSize, maxTokensLimit and connectionDescription null.
     */
    public EnrichedLLMStructuredRef(LLMStructuredRef llmRef, String friendlyName, String friendlyNameShort) {
        this(llmRef, friendlyName, friendlyNameShort, null, null, null);
    }

    /**
     * Leaves connectionDescription null and then sets the base model fields, which the
     * six-argument constructor does not touch.
     */
    public EnrichedLLMStructuredRef(LLMStructuredRef llmRef, String friendlyName, String friendlyNameShort, Integer embeddingSize, Integer maxTokensLimit, String baseModelId, boolean originalLLMIsUnreferenced) {
        this(llmRef, friendlyName, friendlyNameShort, embeddingSize, maxTokensLimit, (String)null);
        this.baseModelId = baseModelId;
        this.originalLLMIsUnreferenced = originalLLMIsUnreferenced;
    }

    /**
     * Only the eight listed reference fields are copied from llmRef. Capability fields keep their
     * defaults, such as promptDriven and canBeFinetuned starting true, until loadModelCapabilities
     * runs.
     */
    public EnrichedLLMStructuredRef(LLMStructuredRef llmRef, String friendlyName, String friendlyNameShort, Integer embeddingSize, Integer maxTokensLimit, String connectionDescription) {
        this.id = llmRef.id;
        this.type = llmRef.type;
        this.connection = llmRef.connection;
        this.model = llmRef.model;
        this.deployment = llmRef.deployment;
        this.savedModelSmartId = llmRef.savedModelSmartId;
        this.savedModelVersionId = llmRef.savedModelVersionId;
        this.sageMakerModelType = llmRef.sageMakerModelType;
        this.friendlyName = friendlyName;
        this.friendlyNameShort = friendlyNameShort;
        this.embeddingSize = embeddingSize;
        this.maxTokensLimit = maxTokensLimit;
        this.connectionDescription = connectionDescription;
    }

    /**
     * Takes the first non-empty value of providerModelId, model, deployment, then
     * savedModelSmartId; empty strings count as missing. For example, smart id "sm1" with version
     * "v2" gives "sm1:v2", and with no version gives "sm1".
     */
    public String getModelNameForAudit() {
        if (!Strings.isNullOrEmpty(providerModelId)) return providerModelId;
        if (!Strings.isNullOrEmpty(model)) return model;
        if (!Strings.isNullOrEmpty(deployment)) return deployment;
        if (!Strings.isNullOrEmpty(savedModelSmartId)) {
            if (Strings.isNullOrEmpty(savedModelVersionId))
                return savedModelSmartId;
            return savedModelSmartId + ":" + savedModelVersionId;
        }
        return "unknown";
    }

    public boolean promptDriven = true;
    public boolean customClassificationRequiresHypothesisTemplate;
    public boolean canDoNativeSentimentAnalysis;
    public boolean canDoNativeEmotionAnalysis;
    public boolean canGenerateCrossLanguageOutput;
    public boolean handlesSystemMessage;
    public boolean supportsImageInputs;
    public String baseModelId;
    /**
     * Neither loadModelCapabilities nor getModelCapabilities reads or writes canBeFinetuned.
     */
    public boolean canBeFinetuned = true;
    public boolean originalLLMIsUnreferenced = false;
    public boolean isReasoning;
        public @NonNull ModelAvailability availability = new ModelAvailability();

    public Integer embeddingSize;
    public Integer maxTokensLimit;

    // Used for cost tracking
    public Double promptCost;
    public Double completionCost;
    public Double cacheReadInputTokensCost;
    public Double cacheWriteInputTokensCost;
    public Double embeddingCost;
    public Double imageEmbeddingCost;
    // Reranking cost if possible computed by query (requests + tokens) or by document
    public Double rerankingRequestCost;
    public Double rerankingTokenCost;
    public Double rerankingDocumentCost;

    public String friendlyName;
    public String friendlyNameShort;
    public LLMModelMetadata metadata = new LLMModelMetadata();
    public String connectionDescription;

    public FieldRange temperatureRange;
    public FieldRange topKRange;
    public List<LlmSideTool> llmSideTools;

    /**
     * Overwrites twelve capability fields. The ranges, tool list and availability objects are
     * shared with modelCapabilities, not copied. Names, sizes, costs, baseModelId and
     * canBeFinetuned stay as they were.
     */
    public void loadModelCapabilities(AbstractLLMConnection.ModelCapabilities modelCapabilities) {
        promptDriven = modelCapabilities.promptDriven;
        temperatureRange = modelCapabilities.temperatureRange;
        topKRange = modelCapabilities.topKRange;
        customClassificationRequiresHypothesisTemplate = modelCapabilities.customClassificationRequiresHypothesisTemplate;
        canDoNativeSentimentAnalysis = modelCapabilities.canDoNativeSentimentAnalysis;
        canDoNativeEmotionAnalysis = modelCapabilities.canDoNativeEmotionAnalysis;
        canGenerateCrossLanguageOutput = modelCapabilities.canGenerateCrossLanguageOutput;
        handlesSystemMessage = modelCapabilities.handlesSystemMessage;
        supportsImageInputs = modelCapabilities.supportsImageInputs;
        isReasoning = modelCapabilities.isReasoning;
        llmSideTools = modelCapabilities.llmSideTools;
        availability = modelCapabilities.availability;
    }

    /**
     * Builds a new capabilities object from the same twelve fields that loadModelCapabilities
     * sets; the ranges, tools and availability are shared by reference.
     */
    public AbstractLLMConnection.ModelCapabilities getModelCapabilities() {
        AbstractLLMConnection.ModelCapabilities modelCapabilities = new AbstractLLMConnection.ModelCapabilities();
        modelCapabilities.promptDriven = promptDriven;
        modelCapabilities.temperatureRange = temperatureRange;
        modelCapabilities.topKRange = topKRange;
        modelCapabilities.customClassificationRequiresHypothesisTemplate = customClassificationRequiresHypothesisTemplate;
        modelCapabilities.canDoNativeSentimentAnalysis = canDoNativeSentimentAnalysis;
        modelCapabilities.canDoNativeEmotionAnalysis = canDoNativeEmotionAnalysis;
        modelCapabilities.canGenerateCrossLanguageOutput = canGenerateCrossLanguageOutput;
        modelCapabilities.handlesSystemMessage = handlesSystemMessage;
        modelCapabilities.supportsImageInputs = supportsImageInputs;
        modelCapabilities.isReasoning = isReasoning;
        modelCapabilities.llmSideTools = llmSideTools;
        modelCapabilities.availability = availability;
        return modelCapabilities;
    }

    public static class LlmSideTool {
        public LlmSideToolType type;
        public boolean enabledByDefault;
        public List<String> unsupportedFeatures;

        public LlmSideTool(LlmSideToolType type, boolean enabledByDefault) {
            // unsupportedFeatures stays null with this constructor.
            this(type, enabledByDefault, null);
        }

        public LlmSideTool(LlmSideToolType type, boolean enabledByDefault, List<String> unsupportedFeatures) {
            this.type = type;
            this.enabledByDefault = enabledByDefault;
            this.unsupportedFeatures = unsupportedFeatures;
        }
    }

    public enum LlmSideToolType {
        web_search
    }
}
