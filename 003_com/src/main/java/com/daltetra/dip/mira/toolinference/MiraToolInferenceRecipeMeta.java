/*
 * Registers the tool-inference recipe: its type, a single "main" dataset in and a single "main"
 * status dataset out, the payload-based settings, and factories that wire in the creator, the
 * runner and the schema computer of this package.
 */
package com.daltetra.dip.mira.toolinference;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.NoParams;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;

/**
 * Metadata for the dataset-based tool inference recipe.
 */
public class MiraToolInferenceRecipeMeta extends RecipeMeta {

    /**
     * Shared singleton that callers use instead of creating new instances.
     */
    public static final MiraToolInferenceRecipeMeta META = new MiraToolInferenceRecipeMeta();

    @Override
    public String getType() {
        return "agentmgmt_tool_inference";
    }

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        // No structured params, because the settings live in the JSON payload that hasJsonPayload
        // enables.
        return NoParams.class;
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new MiraToolInferenceRecipeCreator(authCtx, this);
    }

    @Override
    public OutputSchemaComputability getOutputSchemasComputability() {
        // The output schema is a constant that needs no input data, so it is reliably known in
        // advance.
        return OutputSchemaComputability.RELIABLE_STATIC;
    }

    @Override
    public boolean hasJsonPayload() {
        return true;
    }

    @Override
    public RecipeRunner buildRunner(JobActivity jobActivity) {
        // A new runner for each job activity; its payload and its init must be applied before run.
        return new MiraToolInferenceRecipeRunner(jobActivity);
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity jobActivity) {
        return new MiraToolInferenceRecipeSchemaComputer(authCtx, jobActivity);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe sr, String payload) {
        return RecipeMeta.defaultStatusComputer("DSS", "DSS", "MEMORY", "In-memory", "DSS");
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        RecipeDesc recipeDesc = new RecipeDesc("Infer Mira tool catalog", null);
        // The runner reads this input through getSingleInput("main"), so renaming the role breaks
        // that lookup.
        recipeDesc.inputRoles.add(RecipeDesc.IORoleDef.newUnaryRequiredDataset("main", "Interaction dataset"));
        // The schema computer accepts only the role "main", matching this declaration.
        recipeDesc.outputRoles.add(RecipeDesc.IORoleDef.newUnaryRequiredDataset("main", "Inference status dataset"));
        return recipeDesc;
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        return new RecipeCategoryFlags().withNlp();
    }
}
