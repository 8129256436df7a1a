/*
 * Registers the "nlp_llm_finetuning" recipe type. It binds that type to its creator, runner,
 * schema computer and a fixed status computer. It declares one required training dataset, an
 * optional validation dataset and one required promptable-model output. Recipe params use
 * ContainerRecipeParams, while the JSON payload uses FineTuningRecipePayloadParams, which also
 * carries the container selection. The recipe is not copiable, is flagged as NLP, and reports no
 * LLM metrics support.
 */
package com.daltetra.dip.recipes.nlp.finetuning;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.ContainerRecipeParams;
import com.daltetra.dip.recipes.MetaWithContainerizablePayload;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.nlp.common.NLPRecipeMeta;
import com.daltetra.dip.security.AuthCtx;

public class FineTuningRecipeMeta extends NLPRecipeMeta<FineTuningRecipePayloadParams> implements MetaWithContainerizablePayload {
    private static final String ROLE_INPUT_MODEL = "model";
    public FineTuningRecipeMeta() {
        super(FineTuningRecipePayloadParams.class);
    }

    @Override
    public String getType() {
        // Must equal recipe.type, which the creator asserts when it creates a recipe.
        return "nlp_llm_finetuning";
    }

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return ContainerRecipeParams.class;
    }

    @Override
    public Class<? extends ParamsWithContainerizable> getContainerizableBearingParamsClass() {
        // Returns the inherited paramsClass field, which differs from the ContainerRecipeParams
        // returned by paramsClass().
        return paramsClass;
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new FineTuningRecipeCreator(authCtx, this);
    }

    @Override
    public OutputSchemaComputability getOutputSchemasComputability() {
        // Output schemas are reported as reliably computable without running the recipe.
        return OutputSchemaComputability.RELIABLE_STATIC;
    }

    @Override
    public boolean hasJsonPayload() {
        return true;
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) throws Exception {
        return new FineTuningRecipeRunner(activity);
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new FineTuningRecipeSchemaComputer(authCtx, activity);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) throws Exception {
        // The same default status computer is returned for every recipe; the recipe and payload
        // arguments are ignored.
        return RecipeMeta.defaultStatusComputer("DSS", "DSS", "MEMORY", "In-memory", "DSS");
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        RecipeDesc desc = new RecipeDesc("fine-tuning", null);

        // Inputs
        desc.inputRoles.add(RecipeDesc.IORoleDef.newUnaryRequiredDataset("main", "Training dataset"));
        // Optional, unlike "main", because it uses newUnaryDataset rather than
        // newUnaryRequiredDataset.
        desc.inputRoles.add(RecipeDesc.IORoleDef.newUnaryDataset("validation_dataset", "Validation dataset"));

        // Outputs
        desc.outputRoles.add(RecipeDesc.IORoleDef.newUnaryRequiredPromptableModel("finetuned_model", "Fine-tuned model"));

        // Copying this recipe is disallowed.
        desc.copiable = false;
        return desc;
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        return new RecipeMeta.RecipeCategoryFlags().withNlp();
    }

    @Override
    public LLMMetricsSupport getLLMMetricsSupport() {
        return LLMMetricsSupport.UNSUPPORTED;
    }

    /**
     * A shared instance; because the constructor is public, other instances can still be created.
     */
    public static final FineTuningRecipeMeta META = new FineTuningRecipeMeta();
}
