/*
 * Registers the list-folder-contents recipe type. It ties together its params class, runner,
 * creator, schema computer and status computer, and declares one required folder input and one
 * required dataset output, both named main. The framework is expected to use the shared META
 * instance to build each piece on demand.
 */
package com.daltetra.dip.dataflow.exec.lsfolder;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.folder.FolderContentsRecipeStatusComputer;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;

public class ListFolderContentsRecipeMeta extends RecipeMeta {

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        // Params are parsed into this class, which the runner and schema computer read back
        // through RecipeRegistry.getParamsAs.
        return ListFolderContentsRecipeParams.class;
    }

    @Override
    public String getType() {
        // Type key that identifies this recipe.
        return "list_folder_contents";
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) {
        return new ListFolderContentsRecipeRunner(activity);
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new ListFolderContentsRecipeCreator(authCtx, this);
    }

    @Override
    public OutputSchemaComputability getOutputSchemasComputability() {
        // Declares that the output schemas can be computed reliably and statically, which fits a
        // schema derived only from params.
        return OutputSchemaComputability.RELIABLE_STATIC;
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
        // Reuses the folder-contents status computer instead of one specific to this recipe.
        return new FolderContentsRecipeStatusComputer(recipe, payload);
    }

    @Override
    public ListFolderContentsRecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new ListFolderContentsRecipeSchemaComputer(authCtx, activity);
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        RecipeDesc desc = new RecipeDesc("List Folder Contents", null);
        // Exactly one dataset output and one folder input, both required and both with the role
        // name main.
        desc.outputRoles.add(RecipeDesc.IORoleDef.newUnaryRequiredDataset("main", ""));
        desc.inputRoles.add(RecipeDesc.IORoleDef.newUnaryRequiredFolder("main", ""));
        return desc;
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        return new RecipeCategoryFlags().withVisualRecipe();
    }

    @Override
    public boolean hasJsonPayload() {
        // False means the recipe has no JSON payload beside its params.
        return false;
    }

    /**
     * Single shared instance of this metadata.
     */
    public final static ListFolderContentsRecipeMeta META = new ListFolderContentsRecipeMeta();
}
