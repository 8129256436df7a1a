/*
 * Computes the output schema of the list-folder-contents recipe from its params. The constructor
 * reads the params once and builds a MetadataExtractor from them, and each later schema request
 * asks that extractor, so the schema follows the settings as they were at construction.
 */
package com.daltetra.dip.dataflow.exec.lsfolder;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.util.List;

public class ListFolderContentsRecipeSchemaComputer extends RecipeSchemaComputer {
    /**
     * Built once in the constructor; later param changes do not reach it.
     */
    private MetadataExtractor defaultMetadataExtractor;

    public ListFolderContentsRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);

        // Params are read from the activity when the computer is created, not when the schema is
        // asked for.
        ListFolderContentsRecipeParams params = JSON.deepCopy(RecipeRegistry.getParamsAs(activity, ListFolderContentsRecipeParams.class));
        defaultMetadataExtractor = new MetadataExtractor(params);
    }

    @Override
    public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
        // The role is ignored, so every output role gets the same one-element list.
        return Lists.newArrayList(getSchema());
    }

    public Schema getSchema() {
        return defaultMetadataExtractor.getSchema();
    }

}
