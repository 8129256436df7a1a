/*
 * Sets up a newly created grouping recipe. makeInitialPayload turns the creation settings and the
 * input schema into default GroupingRecipePayloadParams JSON. setOutputSchema later parses that
 * payload through GroupingRecipeService and writes the resulting schema onto the output dataset.
 */
package com.daltetra.dip.dataflow.exec.grouping;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.datalayer.utils.RecipeCreationUtils;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.SISORecipeCreator;
import com.daltetra.dip.recipes.common.SingleOutputDatasetRecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.GroupingRecipeService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import org.apache.commons.lang3.StringUtils;

public class GroupingRecipeCreator extends SISORecipeCreator {
	public GroupingRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
		super(authCtx, meta);
		// Field initializers run before this constructor body, so service already exists when it
		// is autowired here.
		SpringUtils.getInstance().autowire(service);
	}

	public static class GroupingRecipeCreationSettings extends SingleOutputDatasetRecipeCreator.SingleOutputRecipeCreationSettings {
		public String groupKey;
	}

	private GroupingRecipeService service = new GroupingRecipeService();

	@Override
	protected void setOutputSchema(SerializedRecipe recipe, String payload, Dataset outputDataset) throws Exception {
		Dataset inputDataset = getInputDataset(recipe);
		// The schema is derived from the parsed payload, so grouping keys, aggregations and column
		// name overrides are all reflected in it.
		GroupingRecipePayloadParams params = service.loadParams(payload, recipe);
		Schema outputSchema = service.getOutputSchemaAfterOverride(
				inputDataset, params, false, null, GroupingRecipeService.shouldUseNativeArrayForMultipleMode(params.engineType, outputDataset));
		outputDataset.setSchema(outputSchema);
	}

	@Override
	protected String makeInitialPayload(SerializedRecipe recipe, Dataset inputDataset, Dataset outputDataset,
			JsonObject data) {
		GroupingRecipeCreationSettings settings = JSON.parse(data, GroupingRecipeCreationSettings.class);
		GroupingRecipePayloadParams params = new GroupingRecipePayloadParams();
		// With a blank key, no grouping key is added, and the loop below turns every input column
		// into a value.
		if (StringUtils.isNotBlank(settings.groupKey)) {
			params.getRawGroupingKeys().add(new GroupingRecipePayloadParams.GroupingKey(settings.groupKey));
		}
		params.enlargeYourBits = true;
		params.engineParams.lowerCaseSchemaIfEngineRequiresIt = true;

		// Engine defaults are filled in first; a Hive input may then switch the engine params to
		// HiveServer.
		RecipeCreationUtils.setupAllEnginesCreationParams(authCtx, recipe.projectKey, params.engineParams);
		RecipeCreationUtils.switchToHiveserverForHiveDataset(inputDataset, params.engineParams);

		// Now we create an aggregation for all the other columns in the schema
		for (SchemaColumn col: inputDataset.getSchema().getColumns()) {
			// Example: for input columns a, b, c and groupKey "b", values a and c are created,
			// while b stays the key.
			if (col.getName().equals(settings.groupKey)) {
				// Already grouped, don't aggregate
				continue;
			}
			GroupingRecipePayloadParams.GroupingValue cc = new GroupingRecipePayloadParams.GroupingValue();
			cc.column = col.getName();
			params.values.add(cc);
		}
		// With globalCount on, the builtin runner asks Grouper2 for an extra "count" column.
		params.globalCount = true;
		return JSON.json(params);
	}

	protected final static DKULogger logger = DKULogger.getLogger("dku.recipes.group.creator");
}
