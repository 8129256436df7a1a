/*
 * Describes the ksql recipe type to the recipe framework: its parameter class, the factories for
 * its creator, schema computer and status computer, and input and output roles limited to kafka
 * streaming endpoints. It is continuous, so it has no batch runner. Callers use the single shared
 * instance META.
 */
package com.daltetra.dip.recipes.streaming.ksql;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.CodeRecipeParams;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;

public class KsqlRecipeMeta extends RecipeMeta {

    /**
     * Adds nothing to CodeRecipeParams; paramsClass hands this class to the framework as the
     * params type.
     */
    public static class KsqlRecipeParams extends CodeRecipeParams {

    }

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return KsqlRecipeParams.class;
    }

    @Override
    public String getType() {
        return "ksql";
    }

    @Override
    public boolean isContinuous() {
        return true;
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new KsqlRecipeCreator(authCtx, this);
    }

    @Override
    public OutputSchemaComputability getOutputSchemasComputability() {
        return OutputSchemaComputability.EXPENSIVE;
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new KsqlRecipeSchemaComputer(authCtx, activity);
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) {
        // Throws an Error, not an Exception, so a catch of Exception does not swallow it; callers
        // must not ask this continuous recipe for a batch runner.
        throw new Error("this is a streaming recipe");
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
        return new KsqlRecipeStatusComputer(recipe, payload);
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        // Retargets element 0 of each role list, so the n-ary description must hold at least one
        // input and one output role, or get(0) throws IndexOutOfBoundsException.
        RecipeDesc desc = RecipeDesc.newDescWithNaryDatasets("ksql", null);
        RecipeDesc.IORoleDef output = desc.outputRoles.get(0);
        // Datasets are refused; only streaming endpoints strictly of type "kafka" fit the output
        // role, and the input role below gets the same limits.
        output.acceptsDataset = false;
        output.acceptsStreamingEndpoint = true;
        output.mustBeStrictlyType = "kafka";

        RecipeDesc.IORoleDef input = desc.inputRoles.get(0);
        input.acceptsDataset = false;
        input.acceptsStreamingEndpoint = true;
        input.mustBeStrictlyType = "kafka";
        return desc;
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        return new RecipeCategoryFlags().withUserCode();
    }

    @Override
    public boolean hasJsonPayload(){
        // Returns false, so the recipe payload is not handled as JSON.
        return false;
    }

    public static final KsqlRecipeMeta META = new KsqlRecipeMeta();
}
