/*
 * Base class that holds an LLM client's reference and model handle, reports the usage it has
 * gathered as a compute resource usage record, and turns caller completion settings into the core
 * settings sent to the model. getCoreCompletionSettings copies the fields, lets a subclass adjust
 * them through coreCompletionSettingsPostProcessing, and then clears a model-default reasoning
 * effort.
 */
package com.daltetra.dip.llm.online;

import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;

public abstract class AbstractLLMClient<M extends LLMModelHandle.Model> implements LLMClient {

    protected final EnrichedLLMStructuredRef enrichedRef;
    protected final M model;
    /**
     * Usage accumulator read by getTotalCRU on every call; it lives as long as the client, so the
     * reported totals cover every call made through this instance.
     */
    protected final ComputeResourceUsage.InternalLLMUsageData usageData = new ComputeResourceUsage.LLMUsageData();

    protected AbstractLLMClient(EnrichedLLMStructuredRef enrichedRef, M model) {
        this.enrichedRef = enrichedRef;
        this.model = model;
    }

    @Override
    public EnrichedLLMStructuredRef getEnrichedRef() {
        return enrichedRef;
    }

    @Override
    public boolean canBeBlockedByCostLimiting() {
        return model.canBeBlockedByCostLimiting();
    }

    @Override
    public ComputeResourceUsage getTotalCRU(ComputeResourceUsage.LLMUsageType usageType, LLMStructuredRef llmRef) {
        // Only checked when assertions are enabled; otherwise a mismatched reference is accepted,
        // and the record mixes the connection and type of llmRef with the id and audit name of
        // enrichedRef.
        assert (enrichedRef.id == llmRef.id);
        ComputeResourceUsage cru = new ComputeResourceUsage();
        cru.setupLLMUsage(usageType, llmRef.connection, llmRef.type.toString(), enrichedRef.id, enrichedRef.getModelNameForAudit());
        cru.llmUsage.setFromInternal(usageData);
        return cru;
    }

    /**
     * Runs after the subclass hook, so no override of coreCompletionSettingsPostProcessing can let
     * MODEL_DEFAULT through as a value.
     */
    private CoreCompletionSettings ensureNoModelDefaultLeak(CoreCompletionSettings ccs) {
        if (ccs.reasoningEffort == ReasoningEffort.MODEL_DEFAULT) {
            ccs.reasoningEffort = null; // MODEL_DEFAULT is not sent as an explicit value
        }
        return ccs;
    }

    /**
     * Subclass hook that may change or replace the settings; whatever it returns still goes
     * through ensureNoModelDefaultLeak.
     */
    protected CoreCompletionSettings coreCompletionSettingsPostProcessing(CoreCompletionSettings ccs) {
        // Do nothing
        return ccs;
    }

    public CoreCompletionSettings getCoreCompletionSettings(CompletionSettings cs) {
        CoreCompletionSettings ccs = new CoreCompletionSettings();
        ccs.maxTokens = cs.maxOutputTokens;
        ccs.temperature = cs.temperature;
        ccs.topP = cs.topP;
        ccs.topK = cs.topK;
        ccs.frequencyPenalty = cs.frequencyPenalty;
        ccs.presencePenalty = cs.presencePenalty;
        ccs.logProbs = cs.logProbs;
        ccs.topLogProbs = cs.topLogProbs;
        ccs.logitBias = cs.logitBias;
        ccs.stopSequences = cs.stopSequences;
        ccs.toolChoice = cs.toolChoice;
        ccs.tools = cs.tools;
        ccs.responseFormat = cs.responseFormat;
        // Reasoning settings are copied only for reasoning models; for other models this method
        // leaves includeReasoning and both effort fields untouched, whatever the caller set.
        if (enrichedRef.isReasoning) {
            ccs.includeReasoning = true;
            ccs.reasoningEffort = cs.reasoningEffort;
            ccs.customReasoningEffort = cs.customReasoningEffort;
        }
        ccs = this.coreCompletionSettingsPostProcessing(ccs);
        return this.ensureNoModelDefaultLeak(ccs);
    }
}
