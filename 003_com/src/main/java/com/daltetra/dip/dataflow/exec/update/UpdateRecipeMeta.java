/*
 * Defines the "update" recipe type by tying its params class to factories for its runner, schema
 * computer, creator and status computer, each built fresh from the caller's activity or auth
 * context. Its description has one input and one output. The output must be an inline dataset, and
 * the recipe cannot be copied.
 */
package com.daltetra.dip.dataflow.exec.update;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.datasets.inline.InlineDatasetHandler;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;

/* Meta for the "push to editable" recipe */
public class UpdateRecipeMeta extends RecipeMeta {

    /**
     * The class holds no state of its own, so this one shared instance can serve every caller.
     */
    public static final UpdateRecipeMeta META = new UpdateRecipeMeta();

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return UpdateRecipeParams.class;
    }

    @Override
    public String getType() {
        return "update";
    }

    @Override
    public OutputSchemaComputability getOutputSchemasComputability() {
        return OutputSchemaComputability.RELIABLE_STATIC;
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) {
        return new UpdateRecipeRunner(activity);
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new UpdateRecipeSchemaComputer(authCtx, activity);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
        // Both arguments are ignored, so every recipe gets the same fixed default computer.
        return defaultStatusComputer("DSS", "DSS", "MEMORY", "In-memory", "DSS");
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new UpdateRecipeCreator(authCtx, this);
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        RecipeDesc desc = RecipeDesc.newSisoDesc("push to editable", null);
        // Restricts the first output role so it accepts only datasets whose type matches the
        // inline handler's type.
        desc.outputRoles.get(0).mustBeStrictlyType = InlineDatasetHandler.META.getType();
        desc.copiable = false;
        return desc;
    }

    @Override
    public RecipeMeta.RecipeCategoryFlags getCategoryFlags() {
        return new RecipeMeta.RecipeCategoryFlags();
    }

    @Override
    public boolean hasJsonPayload() {
        // False, so no JSON payload is expected.
        return false;
    }

}
