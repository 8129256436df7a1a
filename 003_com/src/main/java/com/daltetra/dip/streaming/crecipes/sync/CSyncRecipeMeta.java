/*
 * Describes the continuous "csync" streaming recipe to the recipe framework. It names its params
 * class and builds schema, status and creator helpers from the caller's context. Its role
 * description lets the input take streaming endpoints only and the output take streaming endpoints
 * or datasets. A shared instance is exposed as META.
 */
package com.daltetra.dip.streaming.crecipes.sync;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;

public class CSyncRecipeMeta extends RecipeMeta {
    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return CSyncRecipeParams.class;
    }

    @Override
    public String getType() {
        return "csync";
    }

    @Override
    public boolean isContinuous() {
        return true;
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) {
        // Streaming recipes get no batch runner, so any call here fails with an Error instead of
        // returning a runner.
        throw new Error("this is a streaming recipe");
    }

    @Override
    public OutputSchemaComputability getOutputSchemasComputability() {
        return RecipeMeta.OutputSchemaComputability.RELIABLE_STATIC;
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new CsyncRecipeSchemaComputer(authCtx, activity);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
        return new CsyncRecipeStatusComputer(recipe, payload);
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new CSyncRecipeCreator(authCtx, this);
    }

    @Override public RecipeDesc getRecipeDesc() {
        // Starts from newSisoDesc with multiEngine enabled, then edits the first input and output
        // roles in place; other role flags keep their defaults.
        RecipeDesc ret = RecipeDesc.newSisoDesc("csync", null).multiEngine(true);
        RecipeDesc.IORoleDef in = ret.inputRoles.get(0);
        in.acceptsStreamingEndpoint = true;
        in.acceptsDataset = false;
        RecipeDesc.IORoleDef out = ret.outputRoles.get(0);
        out.acceptsStreamingEndpoint = true;
        out.acceptsDataset = true;
        return ret;
    }

    /**
     * Created once when the class loads, through the static block below, and shared by callers.
     */
    public static final CSyncRecipeMeta META;
    static {
        META = new CSyncRecipeMeta();
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        return new RecipeCategoryFlags();
    }

    @Override
    public boolean hasJsonPayload() {
        // The recipe payload is not treated as JSON.
        return false;
    }
}
