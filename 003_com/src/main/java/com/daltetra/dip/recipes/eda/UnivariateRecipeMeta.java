/*
 * Registers the univariate analysis recipe type "eda_univariate" and builds its schema computer,
 * runner and creator. The shared META instance is what the runner uses to parse its payload.
 */
package com.daltetra.dip.recipes.eda;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;

public class UnivariateRecipeMeta extends EDARecipeMeta {
    private static final String TYPE = "eda_univariate";
    public static final UnivariateRecipeMeta META = new UnivariateRecipeMeta();

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new UnivariateRecipeSchemaComputer(authCtx, activity);
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) throws Exception {
        return new UnivariateRecipeRunner(activity);
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new UnivariateRecipeCreator(authCtx, this);
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        // A single-input, single-output description; only the first output role's text is
        // replaced.
        RecipeDesc desc = RecipeDesc.newSisoDesc("univariate analysis", "Compute univariate statistics on a dataset");
        RecipeDesc.IORoleDef outputRole = desc.outputRoles.get(0);
        outputRole.description = "Holds the statistics computed on the input dataset";
        return desc;
    }

    @Override
    public UnivariateRecipePayloadParams parsePayload(String payload) {
        return JSON.parse(payload, UnivariateRecipePayloadParams.class);
    }
}
