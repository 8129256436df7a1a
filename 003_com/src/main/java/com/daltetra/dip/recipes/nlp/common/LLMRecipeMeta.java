/*
 * Base metadata for LLM recipes that parses the JSON payload into the params class given at
 * construction, then reports or rewrites the single LLM id it holds. underlyingConnectionNames
 * builds on underlyingLLMIds, so both read the same llmId field.
 */
package com.daltetra.dip.recipes.nlp.common;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.projects.importexport.LLMRemappingUtils;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.utils.JSON;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class LLMRecipeMeta<P extends LLMRecipePayloadParams> extends RecipeMeta {

    protected final Class<P> paramsClass;

    protected LLMRecipeMeta(Class<P> paramsClass) {
        this.paramsClass = paramsClass;
    }

    protected P loadPayload(String payload){
        return JSON.parse(payload, paramsClass);
    }

    @Override
    public LLMMetricsSupport getLLMMetricsSupport() {
        return LLMMetricsSupport.SUPPORTED_BY_DEFAULT;
    }

    @Override
    public Set<String> underlyingConnectionNames(SerializedRecipe serializedRecipe, String payload) {
        Set<String> ret = new HashSet<>();

        underlyingLLMIds(serializedRecipe, payload).forEach(llmId -> LLMRemappingUtils.registerConnection(llmId, ret));
        return ret;
    }

    @Override
    public Set<String> underlyingLLMIds(SerializedRecipe serializedRecipe, String payload) {
        String llmId = loadPayload(payload).llmId;
        // A null or blank id yields an empty set, so no connection is registered for it.
        return llmId != null && !llmId.isBlank() ? Set.of(llmId) : Set.of();
    }

    @Override
    public P remapConnections(SerializedRecipe serializedRecipe, String payload, Map<String, String> replacements) {
        P params = loadPayload(payload);

        // The id is kept when no replacement is found, and the parsed params object is returned
        // rather than a string.
        LLMRemappingUtils.getNewLLMId(params.llmId, replacements).ifPresent(llmId -> params.llmId = llmId);

        return params;
    }
}
