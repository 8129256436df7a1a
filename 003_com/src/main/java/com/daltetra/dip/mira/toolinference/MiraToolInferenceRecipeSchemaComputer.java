/*
 * Reports the recipe's output schema, which is a single fixed schema shared with the runner and
 * the creator, and is valid only for the "main" output role.
 */
package com.daltetra.dip.mira.toolinference;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.security.AuthCtx;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Schema computer for the dataset-based tool inference recipe.
 */
public class MiraToolInferenceRecipeSchemaComputer extends RecipeSchemaComputer {

    public MiraToolInferenceRecipeSchemaComputer(AuthCtx authCtx, JobActivity jobActivity) {
        super(authCtx, jobActivity);
    }

    @Override
    public List<Schema> getSchemasForOutputRole_NT(String outputRole) {
        // Any other role fails with IllegalArgumentException.
        Preconditions.checkArgument("main".equals(outputRole), "Tool inference recipe only has output role 'main'");
        // Always one schema in the list, since the recipe has exactly one output.
        return List.of(MiraToolInferenceRecipeSupport.computeOutputSchema());
    }
}
