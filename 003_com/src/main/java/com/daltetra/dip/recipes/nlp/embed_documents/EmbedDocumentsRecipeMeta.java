/*
 * Registers the "embed_documents" recipe type by tying its payload and params classes to its
 * creator, status computer, runner and schema computer. getRecipeDesc declares the roles: a
 * required "main" folder input, an optional "metadata_dataset" input, a required knowledge bank
 * output and an optional "images" folder output.
 */
package com.daltetra.dip.recipes.nlp.embed_documents;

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

public class EmbedDocumentsRecipeMeta extends DocExtractionRecipesMetaBase {
    @Override
    protected Class<? extends RecipePayloadParams> payloadParamsClass() {
        return EmbedDocumentsRecipePayloadParams.class;
    }

    @Override
    public String getType() {
        return "embed_documents";
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new EmbedDocumentsRecipeCreator(authCtx, this);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) throws Exception {
        return new EmbedDocumentsRecipeStatusComputer(recipe, payload);
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) throws Exception {
        return new EmbedDocumentsRecipeRunner(activity);
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new EmbedDocumentsRecipeSchemaComputer(authCtx, activity);
    }

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return EmbedDocumentsRecipeParams.class;
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        RecipeDesc desc = new RecipeDesc("embed documents", null);

        desc.inputRoles.add(RecipeDesc.IORoleDef.newUnaryRequiredFolder("main", ""));
        desc.inputRoles.add(RecipeDesc.IORoleDef.newUnaryDataset("metadata_dataset", "Metadata dataset (optional)"));

        desc.outputRoles.add(RecipeDesc.IORoleDef.newUnaryRequiredRetrievableKnowledge("knowledge_bank", ""));
        RecipeDesc.IORoleDef imageRoleDef = RecipeDesc.IORoleDef.newUnaryFolder("images", "Images Folder");
        // The "images" role receives the folder the creator makes automatically, and that folder
        // may not be partitioned.
        imageRoleDef.mustNotBePartitioned = true;
        desc.outputRoles.add(imageRoleDef);

        // Recipes of this type cannot be copied.
        desc.copiable = false;
        return desc;
    }

    /**
     * Shared instance used wherever this recipe type's meta is needed.
     */
    public static final EmbedDocumentsRecipeMeta META = new EmbedDocumentsRecipeMeta();
}
