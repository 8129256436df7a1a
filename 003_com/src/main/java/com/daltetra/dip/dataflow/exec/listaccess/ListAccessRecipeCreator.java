/*
 * Creates list access recipes. It attaches the optional manual mapping dataset, checks how many
 * main inputs and outputs there are, and then hands off to the single-output-dataset creator. The
 * initial payload is empty parameters serialized as JSON. The output schema comes from the
 * recipe's schema computer run against a sample subgraph.
 */
package com.daltetra.dip.dataflow.exec.listaccess;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.SingleOutputDatasetRecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

public class ListAccessRecipeCreator extends SingleOutputDatasetRecipeCreator {
	
	public ListAccessRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
		super(authCtx, meta);
	}

	@Override
	public RecipeCreator.CreationResult create_NT(SerializedRecipe recipe, JsonObject creationData) throws Exception {
		logger.info("RUN CREATE_NT:");
		// The manual mapping dataset is optional, and an empty name is ignored, so no
		// manualMapping input is added in that case.
		if (creationData.has("manualMappingDataset")) {
			JsonElement manualMappingDataset = creationData.get("manualMappingDataset");
			if (manualMappingDataset != null && !manualMappingDataset.getAsString().isEmpty()) {
				recipe.addInput("manualMapping", manualMappingDataset.getAsString());
			}
		}
		// Only the "main" role is counted here, so the manualMapping input added above does not
		// count toward the limit of 1 or 2 inputs. A failed check throws IllegalArgumentException
		// before the parent creator runs.
		List<SerializedRecipe.RecipeInput> inputs = recipe.getInputsForRole("main");
		Preconditions.checkArgument( !inputs.isEmpty() && inputs.size() <= 2, meta.getType() + " recipes requires either 1 or 2 inputs");
		List<SerializedRecipe.RecipeOutput> outputs = recipe.getOutputsForRole("main");
		Preconditions.checkArgument( outputs.size() == 1, meta.getType() + " recipes require one output");
		return super.create_NT(recipe, creationData);
	}

	@Override
	protected void setOutputSchema(SerializedRecipe recipe, String payload, Dataset outputDataset) throws Exception {
		// The schema is computed on a sample subgraph built from the recipe. The cast relies on
		// the meta returning a ListAccessRecipeSchemaComputer.
		FlowRecipe fr = new FlowRecipe(recipe);
		JobActivity activity = new JobActivity(recipesValidationService.getSampleSubgraph(fr));
		ListAccessRecipeSchemaComputer schemaComputer = (ListAccessRecipeSchemaComputer) meta.buildSchemaComputer(authCtx, activity);
		outputDataset.setSchema(schemaComputer.getSchema());
	}

	@Override
	protected void setOutputSchema(SerializedRecipe recipe, String payload, StreamingEndpoint endpoint) throws Exception {
		// Only dataset outputs are declared for this recipe, so the streaming endpoint overload
		// throws instead of computing a schema.
		throw new Error("Unreachable");
	}

	@Override
	protected String makeInitialPayload(SerializedRecipe recipe, JsonObject data, Dataset outputDataset) throws Exception {
		RecipeParams recipeParams = makeInitialParams(recipe, data);
		return JSON.json(recipeParams);
	}

	@Override
	protected RecipeParams makeInitialParams(SerializedRecipe recipe, JsonObject creationData) throws IOException {
		// Both mapping column names start as null, and the creation data is not read.
		return new ListAccessRecipeParams(null, null);
	}

	private final static DKULogger logger = DKULogger.getLogger("dku.recipes.list_access.creator");
}
