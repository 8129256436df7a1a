/*
 * Builds a shaker-script recipe from a list of AI-produced JSON step objects. validate rejects an
 * empty step list by throwing and otherwise returns no messages. generateRecipeMetaPayload calls
 * validate, converts the raw steps into ScriptStep objects using the input dataset's entry in
 * datasetNameToTWRMap, and serializes them as a SerializedShakerScript. postValidate works on a
 * JSON payload string instead: it checks only StringTransformer steps and reports the first
 * problem as a returned message rather than as an exception.
 */
package com.daltetra.dip.aigenerations.recipes;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.aigenerations.AIRecipeGenerationService.AIMetaCreation;
import com.daltetra.dip.aigenerations.AIRecipeGenerationService.CreationMessage;
import com.daltetra.dip.aigenerations.AIRecipeGenerationService.RecipeGenerationContext;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.processors.transform.StringTransformation;
import com.daltetra.dip.shaker.server.AICompletionService;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.EnumUtils;

public class AIShaker extends AIRecipe {

    public static class Params extends AIRecipeParams {
        /**
         * Raw step objects are kept as JSON here; they become ScriptStep instances only in
         * generateRecipeMetaPayload.
         */
        public List<JsonObject> steps;
    }

    public static final String type = "shaker";

    public Params params;
    @Override
    public List<CreationMessage> validate(List<Dataset> datasets, String contextProjectKey, String lang) {
        params.checkSingleInputDataset(datasets, "shaker", contextProjectKey);
        params.checkSingleOutputDataset("shaker");
        // A null or empty step list aborts creation with a coded exception instead of adding a
        // warning.
        if (params.steps == null || params.steps.isEmpty()) {
            throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CREATION_FROM_TEXT_TO_RECIPE, "Failed to fully understand what data processing steps we should apply on the dataset");
        }
        return Collections.emptyList();
    }

    /**
     * Returns null when the payload passes or has no "steps" array, and a one-line error
     * otherwise. Steps that are not objects, or whose type is not exactly "StringTransformer", are
     * skipped.
     */
    @Override
    public String postValidate(String jsonCreationPayload) {
        String error = null;
        try {
            JsonObject jsonObject= JsonParser.parseString(jsonCreationPayload).getAsJsonObject();
            JsonElement steps = jsonObject.get("steps");
            if (steps == null || !steps.isJsonArray()) {
                return error;
            }
            for (JsonElement step: steps.getAsJsonArray()) {
                if (step.isJsonObject()) {
                    JsonObject stepObj = step.getAsJsonObject();
                    JsonElement typeEl = stepObj.get("type");
                    if (typeEl == null || !typeEl.isJsonPrimitive() || !"StringTransformer".equals(typeEl.getAsString())) {
                        continue;
                    }
                    // Has valid "type" StringTransformer
                    JsonElement paramsEl = stepObj.get("params");
                    // The first two structural problems return immediately, and an unknown mode
                    // breaks out of the loop, so at most one error is ever reported.
                    if (paramsEl == null || !paramsEl.isJsonObject()) {
                        return "StringTransformer must have a 'params' object";
                    }
                    JsonObject paramsObj = paramsEl.getAsJsonObject();
                    JsonElement modeEl = paramsObj.get("mode");
                    if (modeEl == null || !modeEl.isJsonPrimitive()) {
                        return "Transform string step must have a valid 'mode' string";
                    }
                    String mode = modeEl.getAsString();
                    // EnumUtils.isValidEnum matches the constant name exactly and
                    // case-sensitively, so a mode that differs from a constant only in letter case
                    // is rejected.
                    if (!EnumUtils.isValidEnum(StringTransformation.class, mode)) {
                        error = "Invalid StringTransformer mode: " + mode;
                        break;

                    }

                }
            }
        } catch (Exception ex) {
            // This also catches unparsable JSON and a root that is not an object, because
            // getAsJsonObject throws IllegalStateException in that case.
            error = "Recipe json error: " + ex.getMessage();
        }
        return error;

    }

    @Override
    public AIMetaCreation generateRecipeMetaPayload(RecipeGenerationContext recipeGenerationContext) throws Exception {
        AIMetaCreation metaCreation = new AIMetaCreation();
        metaCreation.messages =  validate(recipeGenerationContext.datasets, recipeGenerationContext.contextProjectKey, recipeGenerationContext.lang);
        SerializedShakerScript serializedShakerScript = new SerializedShakerScript();
        // getOrDefault with a null default behaves like get: if the input name is missing from the
        // map, null is passed to getProcessorScriptSteps.
        List<ScriptStep> steps = AICompletionService.getProcessorScriptSteps(recipeGenerationContext.datasetNameToTWRMap.getOrDefault(params.input_dataset, null),params.steps)
                .stream()
                .map(ScriptStep.class::cast)
                .collect(Collectors.toList());
        // An empty converted list is refused here, even though validate has already required a
        // non-empty list of raw steps.
        if (steps.isEmpty()){
            throw new IllegalArgumentException("AI failed to generate valid steps. List of steps is empty.");
        }
        serializedShakerScript.steps = steps;
        metaCreation.datasetInputNames = List.of(params.input_dataset);
        metaCreation.datasetOutputNames = List.of(params.output_dataset);
        metaCreation.payload = new Gson().toJson(serializedShakerScript);
        return metaCreation;
    }
}
