/*
 * Recipe meta for the "extract_content" type, acting as the factory that links the creator, status
 * computer, runner, schema computer and parameter classes for this recipe. Its recipe description
 * fixes the role names "main" and "images", and the runner and schema computer look those names
 * up.
 */
package com.daltetra.dip.recipes.nlp.extract_content;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipePayloadParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocExtractionRecipesMetaBase;
import com.daltetra.dip.security.AuthCtx;

public class ExtractContentRecipeMeta extends DocExtractionRecipesMetaBase {
    @Override
    protected Class<? extends RecipePayloadParams> payloadParamsClass() {
        return ExtractContentRecipePayloadParams.class;
    }

    @Override
    public String getType() {
        return "extract_content";
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new ExtractContentRecipeCreator(authCtx, this);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) throws Exception {
        return new ExtractContentRecipeStatusComputer(recipe, payload);
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) throws Exception {
        return new ExtractContentRecipeRunner(activity);
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new ExtractContentRecipeSchemaComputer(authCtx, activity);
    }

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return ExtractContentRecipeParams.class;
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        // This declares one required folder input "main", one required dataset output "main" and
        // an optional folder output "images" labelled Assets Folder. Because copiable is set to
        // false, the recipe is marked as not copiable.
        RecipeDesc desc = new RecipeDesc("extract content", null);
        desc.inputRoles.add(RecipeDesc.IORoleDef.newUnaryRequiredFolder("main", ""));
        desc.outputRoles.add(RecipeDesc.IORoleDef.newUnaryRequiredDataset("main", ""));
        desc.outputRoles.add(RecipeDesc.IORoleDef.newUnaryFolder("images", "Assets Folder"));
        desc.copiable = false;
        return desc;
    }

    /**
     * A single shared instance is created when the class loads.
     */
    public final static ExtractContentRecipeMeta META = new ExtractContentRecipeMeta();
}
