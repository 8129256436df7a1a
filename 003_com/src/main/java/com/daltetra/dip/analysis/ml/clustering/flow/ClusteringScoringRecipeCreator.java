/*
 * Builds a clustering scoring recipe by handing all real work to a helper. create_NT binds the
 * creation settings, builds and autowires a ClusteringRecipesHelper, then passes it the project
 * key, the "model" and "main" input refs and the output ref; the payload and schema hooks are left
 * unused here.
 */
package com.daltetra.dip.analysis.ml.clustering.flow;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.SISORecipeCreator;
import com.daltetra.dip.recipes.common.SingleOutputDatasetRecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import org.apache.commons.lang.StringUtils;

public class ClusteringScoringRecipeCreator extends SISORecipeCreator {
    public ClusteringScoringRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    @Override
    protected void setOutputSchema(SerializedRecipe sr, String payload, Dataset outputDS) throws Exception {
        // No-op
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe sr, Dataset inputDS, Dataset outputDS, JsonObject data) {
        throw new Error("Unreachable");
    }

    @Override
    public RecipeCreator.CreationResult create_NT(SerializedRecipe sr, JsonObject data) throws Exception {
        // These checks run only when JVM assertions are enabled.
        assert StringUtils.isNotBlank(sr.projectKey);
        assert (meta.getType().equals(sr.type));
        // Serializing the JsonObject and parsing it back binds the loose request data into the
        // typed settings class.
        SingleOutputDatasetRecipeCreator.SingleOutputRecipeCreationSettings settings = JSON.parse(JSON.json(data), SingleOutputDatasetRecipeCreator.SingleOutputRecipeCreationSettings.class);

        ClusteringRecipesHelper helper = new ClusteringRecipesHelper();
        // Injects Spring-managed dependencies into the helper, which was created with new.
        SpringUtils.getInstance().autowire(helper);
        // Only the first input of each role and the first flat output are used; an empty list
        // makes get(0) throw.
        return helper.createScoringRecipe_NT(authCtx, sr.projectKey,
                sr.getInputsForRole("model").get(0).ref, sr.getInputsForRole("main").get(0).ref,
                settings.createOutputDataset, sr.getFlatOutputs().get(0).ref, settings.outputDatasetSettings
                );
    }
}
