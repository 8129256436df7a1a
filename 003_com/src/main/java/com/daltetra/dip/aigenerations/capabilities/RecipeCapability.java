/*
 * Produces recipe steps. getCreationSettings loads table data for the given datasets, asks the
 * recipe generation service for a configuration, and copies it into the generic settings. create
 * turns those settings back into recipe creation settings and creates the recipe. run launches the
 * recipe as a job. Services are fetched from Spring on each call, so the instance holds no state
 * of its own.
 */
package com.daltetra.dip.aigenerations.capabilities;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.aigenerations.AIFlowGenerationService;
import com.daltetra.dip.aigenerations.AIGenerationService;
import com.daltetra.dip.aigenerations.AIRecipeGenerationService;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public class RecipeCapability extends AICapability {

	public static final String capabilityId = "RECIPE";

	/**
	 * Subtypes this capability accepts. This list hides the base class's empty list.
	 */
	public static final List<String> capabilitySubtypes = List.of(
		"join",
		"vstack",
		"sampling",
		"grouping",
		"distinct",
		"split",
		"window",
		"topn",
		"pivot",
		"sort",
		"prepare");

	@Override
	public CapabilityCreationSettings getCreationSettings(AuthCtx authCtx, AIFlowGenerationService.CapabilityState state, String projectKey, String lang, List<Dataset> datasets) throws Exception {
		AIRecipeGenerationService aiRecipeGenerationService = SpringUtils.getBean(AIRecipeGenerationService.class);
		AIGenerationService aiGenerationService = SpringUtils.getBean(AIGenerationService.class);

		// Tables with reports, keyed by dataset name, are passed to the generator together with
		// the datasets themselves.
		Map<String, MemScriptRunner.TableWithReport> datasetNameToTWRMap = aiGenerationService.getDatasetNameToTWRMap(authCtx, projectKey, datasets);

		AIRecipeGenerationService.RecipeGenerationConfiguration generationConfiguration;
		// Only these two exception types are turned into AICapabilityServerException, each with
		// its own type label and the cause's message appended. Any other exception propagates
		// unchanged.
		try {
			generationConfiguration = aiRecipeGenerationService.generateRecipeConfiguration(authCtx, projectKey, state.generationResult.config, datasets, datasetNameToTWRMap, lang);
		} catch (IllegalArgumentException e) {
			throw new AICapabilityServerException("Recipe configuration argument error", "AI execution was not able to complete the step: " + e.getMessage());
		} catch (CodedRuntimeException e) {
			throw new AICapabilityServerException("Recipe configuration runtime error", "AI recipe generation was not able to generate a valid recipe: " + e.getMessage());
		}

		CapabilityCreationSettings creationSettings = new CapabilityCreationSettings();

		// The recipe is serialized to JSON to fit the generic creationObject field. create parses
		// it back as a SerializedRecipe.
		creationSettings.creationObject = JSON.toJsonObject(generationConfiguration.creationSettings.recipe);
		creationSettings.creationData = generationConfiguration.creationSettings.recipeCreationData;
		creationSettings.payload = generationConfiguration.creationSettings.recipePayload;
		creationSettings.outputDatasetNames = generationConfiguration.creationSettings.recipeOutputDatasetNames;
		creationSettings.renamedOutputDatasets = generationConfiguration.creationSettings.renamedOutputDatasets;
		creationSettings.outputDatasetCreationSettings = generationConfiguration.creationSettings.outputDatasetCreationSettings;
		creationSettings.projectKey = generationConfiguration.creationSettings.projectKey;
		// The id and subtype are copied from the state, not from this class's constant.
		creationSettings.capabilityId = state.capabilityId;
		creationSettings.capabilitySubtype = state.capabilitySubtype;

		return creationSettings;
	}

	@Override
	public CapabilityCreationResponse create(AuthCtx authCtx, CapabilityCreationSettings creationSettings) throws Exception {
		AIRecipeGenerationService aiRecipeGenerationService = SpringUtils.getBean(AIRecipeGenerationService.class);

		// Arguments follow the RecipeCreationSettings constructor order. renamedOutputDatasets and
		// capabilitySubtype are not passed on to recipe creation.
		AIRecipeGenerationService.RecipeCreationSettings recipeCreationSettings = new AIRecipeGenerationService.RecipeCreationSettings(JSON.parse(creationSettings.creationObject, SerializedRecipe.class),
			creationSettings.outputDatasetCreationSettings,
			creationSettings.outputDatasetNames,
			creationSettings.projectKey,
			creationSettings.creationData,
			creationSettings.payload
		);

		AIRecipeGenerationService.RecipeCreationResponse recipeResponse = aiRecipeGenerationService.createRecipe(authCtx, recipeCreationSettings);

		// The literal type id matches capabilityId. The service's error is forwarded, so a failed
		// creation is reported in the response rather than thrown.
		return new CapabilityCreationResponse(recipeResponse.id, "RECIPE", recipeResponse.error);
	}

	@Override
	public Optional<String> run(AuthCtx authCtx, String projectKey, String recipeName) throws Exception {
		GenericRecipesValidationService genericService = SpringUtils.getBean(GenericRecipesValidationService.class);

		// Runs in RUN_RECIPE_ONLY mode with an empty JSON options object and returns the started
		// job's id.
		return Optional.of(genericService.runRecipeFromUI_NT(authCtx, projectKey, recipeName, GenericRecipesValidationService.RunRecipeFromUIMode.RUN_RECIPE_ONLY, new JsonObject(), true).jobId);
	}

	private static final DKULogger logger = DKULogger.getLogger(RecipeCapability.class);
}
