/*
 * Registers the "merge_folder" recipe type: its params class, runner, creator and folder-contents
 * status computer. Its description takes one or more required input folders plus a single dataset
 * under the explicitPaths role. It writes to one required output folder. The recipe is marked not
 * copiable and flagged as a visual recipe.
 */
package com.daltetra.dip.recipes.merge_folder;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.folder.FolderContentsRecipeStatusComputer;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeDesc.IORoleDef;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;

public class MergeFolderRecipeMeta extends RecipeMeta {
    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return MergeFolderRecipeParams.class;
    }

    @Override
    public String getType() {
        return "merge_folder";
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) {
        return new MergeFolderRecipeRunner(activity);
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new MergeFolderRecipeCreator(authCtx, this, true);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
        return new FolderContentsRecipeStatusComputer(recipe, payload);
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        RecipeDesc desc = new RecipeDesc("Merge Folder", null);
        // Copying recipes of this type is turned off in the description.
        desc.copiable = false;
        desc.outputRoles.add(IORoleDef.newUnaryRequiredFolder("main", ""));
        desc.inputRoles.add(IORoleDef.newNaryRequiredFolder("main", ""));
        // The role name comes from ROLE_EXPLICIT_PATHS, the shared constant that other code can
        // use to find the explicit paths input.
        desc.inputRoles.add(IORoleDef.newUnaryDataset(ROLE_EXPLICIT_PATHS, "Explicit Paths Dataset"));

        return desc;
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        return new RecipeCategoryFlags().withVisualRecipe();
    }

    @Override
    public boolean hasJsonPayload() {
        return false;
    }

    /**
     * META is the shared instance. ROLE_EXPLICIT_PATHS is a compile-time string constant, so its
     * value is set even though it is declared after META.
     */
    public static final MergeFolderRecipeMeta META = new MergeFolderRecipeMeta();

    public static final String ROLE_EXPLICIT_PATHS = "explicitPaths";
}
