/*
 * Declares the "nlp_llm_rag_embedding" recipe type and supplies its creator, runner, schema
 * computer and status computer. Each recipe takes one required dataset input ("main") and writes
 * one required knowledge bank ("knowledge_bank"), with a JSON payload. META is a shared static
 * instance.
 */
package com.daltetra.dip.recipes.nlp.rag_embedding;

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
import com.daltetra.dip.security.AuthCtx;

public class RAGEmbeddingRecipeMeta extends RecipeMeta {
    @Override
    public RecipeMeta.LLMMetricsSupport getLLMMetricsSupport() {
        return RecipeMeta.LLMMetricsSupport.SUPPORTED_BY_DEFAULT;
    }

    @Override
    public String getType() {
        return "nlp_llm_rag_embedding";
    }

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return ContainerRecipeParams.class;
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new RAGEmbeddingRecipeCreator(authCtx, this);
    }

    @Override
    public RecipeMeta.OutputSchemaComputability getOutputSchemasComputability() {
        // Output schemas are declared statically computable and reliable.
        return RecipeMeta.OutputSchemaComputability.RELIABLE_STATIC;
    }

    @Override
    public boolean hasJsonPayload() {
        // True because the creator saves a JSON-serialised payload with each recipe.
        return true;
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) throws Exception {
        return new RAGEmbeddingRecipeRunner(activity);
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new RAGEmbeddingRecipeSchemaComputer(authCtx, activity);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) throws Exception {
        // Ignores the recipe and payload and always returns the default in-memory status.
        return RecipeMeta.defaultStatusComputer("DSS", "DSS", "MEMORY",
        		"In-memory", "DSS");
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        // These role names must match the roles that RAGEmbeddingRecipeCreator uses when it wires
        // the output. The recipe is marked as not copiable.
        RecipeDesc desc = new RecipeDesc("embed dataset", null);
        desc.inputRoles.add(RecipeDesc.IORoleDef.newUnaryRequiredDataset("main", ""));
        desc.outputRoles.add(RecipeDesc.IORoleDef.newUnaryRequiredRetrievableKnowledge("knowledge_bank", ""));
        desc.copiable = false;
        return desc;
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
    	return new RecipeCategoryFlags().withNlp();
    }

	public static final RAGEmbeddingRecipeMeta META = new RAGEmbeddingRecipeMeta();
}
