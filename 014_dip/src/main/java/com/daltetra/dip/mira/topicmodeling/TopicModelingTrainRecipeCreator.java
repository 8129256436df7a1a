/*
 * Builds the initial JSON payload when a topic modeling train recipe is created. A caller-supplied
 * initialPayload is returned pretty-printed as is. Otherwise the request data is read as
 * single-output copy settings. An output managed folder may be created and added as the recipe's
 * main output. A fresh payload is then returned that carries only the optional family id.
 */
package com.daltetra.dip.mira.topicmodeling;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.GenericRecipeCreator;
import com.daltetra.dip.recipes.common.SingleOutputDatasetRecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.springframework.beans.factory.annotation.Autowired;

public class TopicModelingTrainRecipeCreator extends GenericRecipeCreator {
    @Autowired
    private ManagedFoldersService managedFoldersService;

    public TopicModelingTrainRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, JsonObject data) throws Exception {
        JsonElement initialPayload = data.get("initialPayload");
        // Returning early also skips folder creation, so a supplied payload leaves the recipe's
        // outputs as they were.
        if (initialPayload != null) return JSON.pretty(initialPayload);

        SingleOutputDatasetRecipeCreator.SingleOutputRecipeCopySettings settings = JSON.parse(data, SingleOutputDatasetRecipeCreator.SingleOutputRecipeCopySettings.class);
        if (settings.createOutputFolder) {
            // The folder is created in the recipe's project with the caller's auth context, before
            // the payload exists, so the output is registered even though the family id is still
            // unset.
            ManagedFolder mf = managedFoldersService.create(recipe.projectKey, "ooo", settings.outputFolderSettings, authCtx);
            recipe.addOutput("main", mf.id, false);
        }

        TopicModelingTrainRecipePayloadParams payload = new TopicModelingTrainRecipePayloadParams();
        // A JSON null family id is treated as absent, which leaves the field unset rather than
        // letting Gson's getAsString throw on JsonNull.
        if (data.has("topicModelingFamilyId") && !data.get("topicModelingFamilyId").isJsonNull()) {
            payload.topicModelingFamilyId = data.get("topicModelingFamilyId").getAsString();
        }
        return JSON.pretty(payload);
    }
}
