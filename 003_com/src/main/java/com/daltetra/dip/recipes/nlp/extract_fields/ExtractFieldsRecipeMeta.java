/*
 * Registers the extract_fields recipe type. It declares one required folder input and one required
 * dataset output, both named main, marks the recipe copiable and in the NLP category, and supplies
 * its runner, creator, schema computer and status computer. It also reports the single model id
 * the recipe uses, together with that model's connection, and rewrites the id when connections are
 * remapped.
 */
package com.daltetra.dip.recipes.nlp.extract_fields;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.projects.importexport.LLMRemappingUtils;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipePayloadParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ExtractFieldsRecipeMeta extends RecipeMeta {
    @Override
    public LLMMetricsSupport getLLMMetricsSupport() {
        return LLMMetricsSupport.SUPPORTED_BY_DEFAULT;
    }

    @Override
    public String getType() {
        return "extract_fields";
    }

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return ExtractFieldsRecipeParams.class;
    }

    @Override
    public OutputSchemaComputability getOutputSchemasComputability() {
        // The output schema is declared as reliably computable from the params alone, which fits
        // the creator deriving it from extractionSchema.
        return OutputSchemaComputability.RELIABLE_STATIC;
    }

    @Override
    public boolean hasJsonPayload() {
        return true;
    }

    @Override
    public RecipeRunner buildRunner(JobActivity jobActivity) throws Exception {
        return new ExtractFieldsRecipeRunner(jobActivity);
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new ExtractFieldsRecipeCreator(authCtx, this);
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new ExtractFieldsRecipeSchemaComputer(authCtx, activity);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) throws Exception {
        return new ExtractFieldsRecipeStatusComputer(recipe, payload);
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        var desc = new RecipeDesc("extract fields", null);
        desc.inputRoles.add(RecipeDesc.IORoleDef.newUnaryRequiredFolder("main", ""));
        desc.outputRoles.add(RecipeDesc.IORoleDef.newUnaryRequiredDataset("main", ""));
        // A copiable recipe can be duplicated in the flow.
        desc.copiable = true;
        return desc;
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        return new RecipeCategoryFlags().withNlp();
    }

    @Override
    public Set<String> underlyingConnectionNames(SerializedRecipe serializedRecipe, String payload) {
        Set<String> llmConnections = new HashSet<>();
        // Each model id reported by underlyingLLMIds registers its connection into the set, so at
        // most one connection comes from this recipe.
        underlyingLLMIds(serializedRecipe, payload).forEach(llmId -> {
            LLMRemappingUtils.registerConnection(llmId, llmConnections);
        });
        return llmConnections;
    }

    @Override
    public Set<String> underlyingLLMIds(SerializedRecipe serializedRecipe, String payload) {
        var params = serializedRecipe.getParamsAs(ExtractFieldsRecipeParams.class);
        // Returns an empty immutable set for a null id or the sentinel, and otherwise a
        // one-element immutable set.
        return params.vlmId != null && !"DSS_NO_SELECTION".equals(params.vlmId) ? Set.of(params.vlmId) : Set.of();
    }

    @Override
    public RecipePayloadParams remapConnections(SerializedRecipe serializedRecipe, String payload, Map<String, String> replacements) {
        // The payload is parsed only so it can be returned as the result. The remapping happens on
        // the params object instead.
        var payloadParams = (ExtractFieldsRecipePayloadParams) JSON.parse(payload, ExtractFieldsRecipePayloadParams.class);
        var params = serializedRecipe.getParamsAs(ExtractFieldsRecipeParams.class);
        // A null vlmId and the sentinel are never remapped, and an id with no matching
        // replacement stays as it is. The payload params are returned unchanged.
        if (params.vlmId != null && !params.vlmId.equals("DSS_NO_SELECTION")) {
            LLMRemappingUtils.getNewLLMId(params.vlmId, replacements).ifPresent(llmId -> params.vlmId = llmId);
        }
        return payloadParams;
    }

    /**
     * A single shared instance of this stateless descriptor.
     */
    public static final ExtractFieldsRecipeMeta META = new ExtractFieldsRecipeMeta();
}
