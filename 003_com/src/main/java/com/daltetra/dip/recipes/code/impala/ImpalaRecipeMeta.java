/*
 * Declares the Impala recipe type: its params class with the stream-mode flag, factories for its
 * creator, runner, schema computer and status computer, and its input and output roles. The shared
 * META instance is the one to use. setImpalaMode flips stream mode on a serialized recipe's params
 * and leaves the payload as it was.
 */
package com.daltetra.dip.recipes.code.impala;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.CodeRecipeParams;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;

public class ImpalaRecipeMeta extends RecipeMeta {

    public static class ImpalaRecipeParams extends CodeRecipeParams {
        /**
         * Defaults to true, so a recipe streams its output unless this is explicitly set to false.
         */
        public boolean runInStreamMode = true;
    }

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return ImpalaRecipeParams.class;
    }

    @Override
    public String getType() {
        return "impala";
    }

    @Override
    public ImpalaRecipeCreator buildCreator(AuthCtx authCtx) {
        return new ImpalaRecipeCreator(authCtx, this);
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) {
        return new ImpalaRecipeRunner(activity);
    }

    @Override
    public OutputSchemaComputability getOutputSchemasComputability() {
        // Marks output schema computation as expensive, since computing it goes through an Impala
        // connection.
        return OutputSchemaComputability.EXPENSIVE;
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new ImpalaRecipeSchemaComputer(authCtx, activity);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
        return new ImpalaRecipeStatusComputer(recipe, payload);
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        // Inputs are n-ary but limited to HDFS or Hive datasets, and the single output role is
        // forced to exactly one dataset.
        RecipeDesc desc = RecipeDesc.newDescWithNaryDatasets("Impala", null);
        desc.inputRoles.get(0).withHdsOrHivefOnly();
        RecipeDesc.IORoleDef out = desc.outputRoles.get(0);
        out.arity = RecipeDesc.IOArity.UNARY;
        return desc;
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        return new RecipeCategoryFlags().withUserCode();
    }

    @Override
    public boolean hasJsonPayload() {
        return false;
    }

    @Override
    public String setImpalaMode(SerializedRecipe sr, String payload, boolean runInStreamMode) {
        ImpalaRecipeParams params = sr.getParamsAs(ImpalaRecipeParams.class);
        params.runInStreamMode = runInStreamMode;
        return payload;
    }

    public static final ImpalaRecipeMeta META = new ImpalaRecipeMeta();
}
