/*
 * Creates the topic modeling train recipe payload. A caller-supplied initialPayload is used as
 * given and skips everything else. Otherwise an output managed folder may be created and attached,
 * and the payload carries the topicModelingFamilyId from the request data when present.
 */
package com.daltetra.dip.mira.topicmodeling;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.GenericRecipeCreator;
import com.daltetra.dip.recipes.common.SingleOutputDatasetRecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.springframework.beans.factory.annotation.Autowired;

public class TopicModelingTrainRecipeCreator extends GenericRecipeCreator {
	
	@Autowired
    private ManagedFoldersService managedFoldersService;
	@Autowired
    private MiraSettingsService miraSettingsService;

    public TopicModelingTrainRecipeCreator(AuthCtx authCtx, RecipeMeta recipeMeta) {
        super(authCtx, recipeMeta);
    }

	@Override
	protected String makeInitialPayload(SerializedRecipe recipe, JsonObject data) throws Exception {
		JsonElement initialPayload = data.get("initialPayload");
		// Returning here also skips folder creation and the family lookup below.
		if (initialPayload != null) return JSON.pretty(initialPayload);

		SingleOutputDatasetRecipeCreator.SingleOutputRecipeCopySettings settings = JSON.parse(data, SingleOutputDatasetRecipeCreator.SingleOutputRecipeCopySettings.class);
        // The new folder is attached under the main output role.
        if (settings.createOutputFolder) {
            ManagedFolder mf = managedFoldersService.create(recipe.projectKey,"ooo", settings.outputFolderSettings, authCtx);
            recipe.addOutput("main", mf.id, false);
        }

		TopicModelingTrainRecipePayloadParams payload = new TopicModelingTrainRecipePayloadParams();
		// A missing or JSON null id leaves topicModelingFamilyId unset; any other value is read
		// through getAsString.
		if (data.has("topicModelingFamilyId") && !data.get("topicModelingFamilyId").isJsonNull()) {
			payload.topicModelingFamilyId = data.get("topicModelingFamilyId").getAsString();
		}

		miraSettingsService.getTopicModelingFamily(payload.topicModelingFamilyId);

		return JSON.pretty(payload);
	}
}
