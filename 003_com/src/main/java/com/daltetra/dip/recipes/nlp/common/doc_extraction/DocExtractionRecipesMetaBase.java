/*
 * Supplies the recipe metadata shared by document extraction recipes: fixed capability flags plus
 * the logic that finds and remaps the LLMs and connections that a recipe's settings refer to. The
 * default VLM counts when it is marked in use. Custom rules count only in CUSTOM_RULES mode,
 * either as VLM rules or as structured rules that annotate images with a VLM. The same selection
 * logic drives both the listing of used LLM ids, and of their connections, and the remapping of
 * those ids during import.
 */
package com.daltetra.dip.recipes.nlp.common.doc_extraction;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.docextraction.ContentExtractor;
import com.daltetra.dip.projects.importexport.LLMRemappingUtils;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipePayloadParams;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public abstract class DocExtractionRecipesMetaBase extends RecipeMeta {
    /**
     * Each concrete recipe gives the class that its JSON payload is parsed into during remapping.
     */
    protected abstract Class<? extends RecipePayloadParams> payloadParamsClass();

    @Override
    public LLMMetricsSupport getLLMMetricsSupport() {
        return LLMMetricsSupport.SUPPORTED_BY_DEFAULT;
    }

    @Override
    public OutputSchemaComputability getOutputSchemasComputability() {
        return OutputSchemaComputability.RELIABLE_STATIC;
    }

    @Override
    public boolean hasJsonPayload() {
        return true;
    }

    @Override
    public Set<String> underlyingConnectionNames(SerializedRecipe serializedRecipe, String payload) {
        Set<String> usedConnections = new HashSet<>();
        underlyingLLMIds(serializedRecipe, payload).forEach(llmId -> LLMRemappingUtils.registerConnection(llmId, usedConnections));
        return usedConnections;
    }

    @Override
    public Set<String> underlyingLLMIds(SerializedRecipe serializedRecipe, String payload) {
        // A HashSet, so an LLM used by the default and by several rules appears once.
        Set<String> usedLLMIds = new HashSet<>();
        DocExtractionRecipesParams params = serializedRecipe.getParamsAs(DocExtractionRecipesParams.class);
        if (params.isDefaultVLMInUse()) {
            String defaultVLLMId = params.getDefaultVLMSelection();
            addToUnderlyingLLMIds(defaultVLLMId, usedLLMIds);
        }
        if (DocExtractionRecipesParams.ExtractionMode.CUSTOM_RULES.equals(params.extractionMode)) {
            // A rule adds at most one id, and a rule with another action, or with null settings,
            // adds none.
            for (DocExtractionRule customRule : params.getAllCustomRules()) {
                if (isVLMExtractionRule(customRule)) {
                    addToUnderlyingLLMIds(customRule.vlmSettings.llmId, usedLLMIds);
                } else if (isStructuredExtractionWithVLM(customRule)) {
                    addToUnderlyingLLMIds(customRule.structuredSettings.llmId, usedLLMIds);
                }
            }
        }

        return usedLLMIds;
    }

    private static void addToUnderlyingLLMIds(String llmId, Set<String> usedLLMIds) {
        // Skips empty ids and the DSS_NO_SELECTION placeholder, so an unselected model is never
        // reported as used.
        if (StringUtils.isEmpty(llmId) || llmId.equals("DSS_NO_SELECTION")) {
            return;
        }
        usedLLMIds.add(llmId);
    }

    @Override
    public RecipePayloadParams remapConnections(SerializedRecipe serializedRecipe, String payload, Map<String, String> replacements) {
        // The payload is parsed here and returned; the LLM replacements below are written into the
        // params object read from the serialized recipe.
        RecipePayloadParams payloadParams = JSON.parse(payload, payloadParamsClass());
        DocExtractionRecipesParams params = serializedRecipe.getParamsAs(DocExtractionRecipesParams.class);
        if (params.isDefaultVLMInUse()) {
            String defaultVLLMId = params.getDefaultVLMSelection();
            // Assigns only when a replacement id is returned; an empty Optional leaves the current
            // selection in place.
            getNewLLMId(serializedRecipe, replacements, defaultVLLMId).ifPresent(params::setDefaultVLMSelection);
        }

        if (DocExtractionRecipesParams.ExtractionMode.CUSTOM_RULES.equals(params.extractionMode)) {
            for (DocExtractionRule customRule : params.getAllCustomRules()) {
                if (isVLMExtractionRule(customRule)) {
                    // The rule settings are changed in place, by the same rule test that
                    // underlyingLLMIds uses.
                    getNewLLMId(serializedRecipe, replacements, customRule.vlmSettings.llmId).ifPresent(llmId -> customRule.vlmSettings.llmId = llmId);
                } else if (isStructuredExtractionWithVLM(customRule)) {
                    getNewLLMId(serializedRecipe, replacements, customRule.structuredSettings.llmId).ifPresent(llmId -> customRule.structuredSettings.llmId = llmId);
                }
            }
        }
        return payloadParams;
    }

    private static boolean isVLMExtractionRule(DocExtractionRule customRule) {
        return customRule.actionToPerform == DocExtractionRule.ActionToPerform.VLM && customRule.vlmSettings != null;
    }

    private static boolean isStructuredExtractionWithVLM(DocExtractionRule customRule) {
        // A structured rule uses an LLM only when it annotates images with a VLM; other image
        // handling modes contribute no id.
        return customRule.actionToPerform == DocExtractionRule.ActionToPerform.STRUCTURED && customRule.structuredSettings != null && customRule.structuredSettings.imageHandlingMode == ContentExtractor.ImageHandlingMode.VLM_ANNOTATE;
    }

    /**
     * Empty ids give an empty Optional at once. Unlike addToUnderlyingLLMIds, this check does not
     * skip DSS_NO_SELECTION.
     */
    private static Optional<String> getNewLLMId(SerializedRecipe serializedRecipe, Map<String, String> replacements, String llmId) {
        if (StringUtils.isEmpty(llmId)) {
            return Optional.empty();
        }
        // The lambda builds the error reported when a connection to remap is missing, naming the
        // recipe and that connection.
        return LLMRemappingUtils.getNewLLMId(llmId, replacements, connection -> ErrorContext.iaef("Did not find connection to remap in recipe %s : %s", serializedRecipe.name, connection));
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        return new RecipeCategoryFlags().withNlp();
    }
}
