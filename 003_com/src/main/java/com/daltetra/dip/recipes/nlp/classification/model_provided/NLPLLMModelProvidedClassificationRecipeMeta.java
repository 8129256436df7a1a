/*
 * Declares the model-provided classification recipe type and links its type string to the
 * factories for its creator, runner, schema computer and status computer. The payload class handed
 * to the NLPRecipeMeta base is the model-provided payload params. The recipe settings themselves
 * live in a JSON payload, while the recipe params class is the generic ContainerRecipeParams.
 * Output schemas are declared RELIABLE_STATIC, which fits the schema computer building them from
 * the input schema plus a fixed column list.
 */
package com.daltetra.dip.recipes.nlp.classification.model_provided;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.ContainerRecipeParams;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.nlp.common.NLPRecipeMeta;
import com.daltetra.dip.security.AuthCtx;

public class NLPLLMModelProvidedClassificationRecipeMeta extends NLPRecipeMeta<NLPLLMModelProvidedClassificationRecipePayloadParams> {

    public NLPLLMModelProvidedClassificationRecipeMeta() {
        super(NLPLLMModelProvidedClassificationRecipePayloadParams.class);
    }

    @Override
    public String getType() {
        // This string is the only value in getType that separates this meta from the user-provided
        // variant, so the two must stay different.
        return "nlp_llm_model_provided_classification";
    }

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        // Classification settings are kept in the JSON payload (see hasJsonPayload), so the recipe
        // params use the generic container class.
        return ContainerRecipeParams.class;
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new NLPLLMModelProvidedClassificationRecipeCreator(authCtx, this);
    }

    @Override
    public OutputSchemaComputability getOutputSchemasComputability() {
        return RecipeMeta.OutputSchemaComputability.RELIABLE_STATIC;
    }

    @Override
    public boolean hasJsonPayload() {
        return true;
    }

    @Override
    public RecipeRunner buildRunner(JobActivity parentActivity) throws Exception {
        // Each call builds a new runner bound to the job activity passed in.
        return new NLPLLMModelProvidedClassificationRecipeRunner(parentActivity);
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity parentActivity) {
        // Each call builds a new schema computer. Its payload has to be set through setPayload
        // before it computes schemas.
        return new NLPLLMModelProvidedClassificationRecipeSchemaComputer(authCtx, parentActivity);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) throws Exception {
        // The recipe and payload are ignored here. The status is always built from the same fixed
        // engine labels.
        return defaultStatusComputer("DSS", "DSS", "MEMORY", "In-memory", "DSS");
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        // Declares a single-input, single-output recipe, which fits the schema computer accepting
        // only the "main" role.
        return RecipeDesc.newSisoDesc("classification with model-defined classes", null);
    }

    @Override
    public RecipeMeta.RecipeCategoryFlags getCategoryFlags() {
        return new RecipeCategoryFlags().withNlp();
    }

    /**
     * A ready-built instance, shared by code that refers to this recipe type statically.
     */
    public static final NLPLLMModelProvidedClassificationRecipeMeta META = new NLPLLMModelProvidedClassificationRecipeMeta();
}
