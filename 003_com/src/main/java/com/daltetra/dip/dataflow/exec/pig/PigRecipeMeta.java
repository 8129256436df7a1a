/*
 * Registers the "pig" recipe type as one shared descriptor. It supplies the params class, runner,
 * status computer and schema computer for Pig code recipes, and declares their roles. Output
 * schema computation is marked EXPENSIVE, the payload is not JSON, and the recipe is flagged as
 * user code.
 */
package com.daltetra.dip.dataflow.exec.pig;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.CodeRecipeParams;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.code.pig.PigRecipeSchemaComputer;
import com.daltetra.dip.recipes.code.pig.PigRecipeStatusComputer;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;

public class PigRecipeMeta extends RecipeMeta {
    /**
     * Single shared instance; the class keeps no state, so one object serves every lookup.
     */
    public static final PigRecipeMeta META = new PigRecipeMeta();

    /**
     * Pig adds nothing to the generic code recipe params.
     */
    public static class PigRecipeParams extends CodeRecipeParams {}

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return PigRecipeParams.class;
    }

    @Override
    public String getType() {
        return "pig";
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) {
        return new PigRecipeRunner(activity);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
        return new PigRecipeStatusComputer(recipe, payload);
    }

    @Override
    public OutputSchemaComputability getOutputSchemasComputability() {
        // Flags output schema inference as costly; the work is done by the computer from
        // buildSchemaComputer.
        return OutputSchemaComputability.EXPENSIVE;
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new PigRecipeSchemaComputer(authCtx, activity);
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        // Starts from a description with N-ary dataset roles and no icon. The first input role is
        // then restricted with withHdsfOnly, and the first output role is set to NARY explicitly
        // and restricted the same way.
        RecipeDesc desc = RecipeDesc.newDescWithNaryDatasets("Pig", null);
        desc.inputRoles.get(0).withHdsfOnly();
        RecipeDesc.IORoleDef out = desc.outputRoles.get(0);
        out.arity = RecipeDesc.IOArity.NARY;
        out.withHdsfOnly();
        return desc;
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        return new RecipeCategoryFlags().withUserCode();
    }

    @Override
    public boolean hasJsonPayload() {
        // The payload is stored as plain script text rather than parsed as JSON.
        return false;
    }
}
