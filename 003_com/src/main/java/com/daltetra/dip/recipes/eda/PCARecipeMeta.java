/*
 * Describes the PCA recipe type "eda_pca" to the recipe framework. It hands out a
 * PCARecipeSchemaComputer, a PCARecipeRunner or a PCARecipeCreator on request, declares one input
 * role and three output roles, and parses stored payload JSON into PCARecipePayloadParams. Role
 * names come from PCARecipeOutputRole, so a role's name is that enum's string value.
 */
package com.daltetra.dip.recipes.eda;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;

public class PCARecipeMeta extends EDARecipeMeta {
    private static final String TYPE = "eda_pca";
    /**
     * Shared instance, created when the class loads.
     */
    public static final PCARecipeMeta META = new PCARecipeMeta();

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new PCARecipeSchemaComputer(authCtx, activity);
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) throws Exception {
        return new PCARecipeRunner(activity);
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new PCARecipeCreator(authCtx, this);
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        final RecipeDesc desc = new RecipeDesc("PCA", "Run PCA on a dataset");

        // The input role takes its name from PROJECTIONS, so it is named "main", the same name as
        // the projections output role.
        final RecipeDesc.IORoleDef inputDs = RecipeDesc.IORoleDef.newUnaryRequiredDataset(PCARecipeOutputRole.PROJECTIONS.toString(), "Input");
        desc.inputRoles.add(inputDs);

        // Output role names are the enum strings "main", "eigenvectors" and "eigenvalues"; these
        // are the names that reach getOutputSchema_T as role keys when PCARecipeCreator sets
        // output schemas.
        final RecipeDesc.IORoleDef projections = RecipeDesc.IORoleDef.newUnaryDataset(PCARecipeOutputRole.PROJECTIONS.toString(), "Projections");
        projections.description = "Holds the projections of the input variables on the principal components";
        desc.outputRoles.add(projections);

        final RecipeDesc.IORoleDef eigenvectors = RecipeDesc.IORoleDef.newUnaryDataset(PCARecipeOutputRole.EIGENVECTORS.toString(), "Eigenvectors");
        eigenvectors.description = "Holds the principal components";
        desc.outputRoles.add(eigenvectors);

        final RecipeDesc.IORoleDef eigenvalues= RecipeDesc.IORoleDef.newUnaryDataset(PCARecipeOutputRole.EIGENVALUES.toString(), "Eigenvalues");
        eigenvalues.description = "Holds the amount of variance in the input dataset explained by each principal component";
        desc.outputRoles.add(eigenvalues);

        return desc;
    }

    @Override
    public PCARecipePayloadParams parsePayload(String payload) {
        return JSON.parse(payload, PCARecipePayloadParams.class);
    }
}
