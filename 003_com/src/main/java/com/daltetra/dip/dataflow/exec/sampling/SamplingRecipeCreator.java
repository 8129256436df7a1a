/*
 * Supplies the creation hooks that the parent creator calls when a sampling recipe is made. The
 * output dataset gets the input dataset's schema, the first payload is a default FilterDesc
 * serialized as JSON, and the starting params carry engine settings for the recipe's project.
 * Those settings are then adjusted for the input dataset.
 */
package com.daltetra.dip.dataflow.exec.sampling;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.datalayer.utils.RecipeCreationUtils;
import com.daltetra.dip.datasets.ManagedDatasetsHelper;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.SISORecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.IOException;

public class SamplingRecipeCreator extends SISORecipeCreator {

	public SamplingRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
		super(authCtx, meta);
	}
	
	@Override
	protected void setOutputSchema(SerializedRecipe recipe, String payload, Dataset outputDataset) throws Exception {
		// The payload is not consulted; the output schema is copied as-is from the recipe's input
		// dataset.
		ManagedDatasetsHelper.copySchema(authCtx, getInputDataset(recipe).getSchema(), outputDataset);
	}
	
	@Override
	protected String makeInitialPayload(SerializedRecipe recipe, Dataset inputDataset, Dataset outputDataset, JsonObject data) {
		// Every new recipe starts from a no-argument FilterDesc, so the datasets and creation data
		// passed in have no effect here.
		return JSON.json(new FilterDesc());
	}

	@Override
	protected SamplingRecipeMeta.SamplingRecipeParams makeInitialParams(SerializedRecipe recipe, JsonObject creationData) throws IOException  {
		SamplingRecipeMeta.SamplingRecipeParams params = new SamplingRecipeMeta.SamplingRecipeParams();
		RecipeCreationUtils.setupAllEnginesCreationParams(authCtx, recipe.projectKey, params.engineParams);

		// Runs after the project-wide engine setup, so it works on params that are already filled
		// in.
		RecipeCreationUtils.switchToHiveserverForHiveDataset(getInputDataset(recipe), params.engineParams);

		return params;
	}

}
