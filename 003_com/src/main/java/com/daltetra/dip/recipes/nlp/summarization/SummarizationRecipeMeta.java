/*
 * Registers the recipe type "nlp_llm_summarization" and acts as the factory the framework asks at
 * each stage. The creator builds the recipe and its output schema, the schema computer predicts
 * output columns, and the runner executes the job. The JSON payload is parsed into the
 * summarization params class, while the recipe's own params use the container params class. Output
 * schemas are declared reliably computable ahead of time, which the schema computer supports by
 * deriving them only from the input schema and a fixed column list.
 */
package com.daltetra.dip.recipes.nlp.summarization;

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

public class SummarizationRecipeMeta extends NLPRecipeMeta<SummarizationRecipePayloadParams> {
    public SummarizationRecipeMeta() {
        super(SummarizationRecipePayloadParams.class);
    }

    @Override
    public String getType() {
        return "nlp_llm_summarization";
    }

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return ContainerRecipeParams.class;
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new SummarizationRecipeCreator(authCtx, this);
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
    public RecipeRunner buildRunner(JobActivity activity) throws Exception {
        return new SummarizationRecipeRunner(activity);
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new SummarizationRecipeSchemaComputer(authCtx, activity);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) throws Exception {
        // The status computer ignores the recipe and payload passed in and always returns the same
        // fixed default.
        return RecipeMeta.defaultStatusComputer("DSS", "DSS", "MEMORY", "In-memory", "DSS");
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        // Declares one input and one output, matching the single "main" role that the runner and
        // schema computer rely on.
        return RecipeDesc.newSisoDesc("summarization", null);
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        return new RecipeCategoryFlags().withNlp();
    }

    /**
     * Shared instance, so callers can reach this meta without constructing a new one.
     */
    public static final SummarizationRecipeMeta META = new SummarizationRecipeMeta();
}
