/*
 * Registers the upsert recipe type: names it, declares that its settings live in a JSON payload of
 * UpsertRecipePayloadParams, and builds the runner, schema computer, creator and status computer
 * for it. The engine methods parse the payload string and read one field of its engine params. The
 * matching setters change that field and return the re-serialized payload, leaving the string
 * passed in unchanged. Lineage is computed from the parsed payload and the datasets on either side
 * of the recipe.
 */
package com.daltetra.dip.dataflow.exec.upsert;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.BasicRecipeLineageHandler;
import com.daltetra.dip.recipes.MetaWithContainerizablePayload;
import com.daltetra.dip.recipes.NoParams;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.DataLineageService;
import com.daltetra.dip.spark.InputDatasetsReadParams;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

public class UpsertRecipeMeta extends RecipeMeta implements BasicRecipeLineageHandler, MetaWithContainerizablePayload {

	/**
	 * Shared instance; the class keeps no per-recipe state, so one copy serves every call.
	 */
	public static final UpsertRecipeMeta META = new UpsertRecipeMeta();

	@Override
	public Class<? extends RecipeParams> paramsClass() {
		// The recipe's own params object is empty; all settings come from the payload class that
		// getContainerizableBearingParamsClass returns.
		return NoParams.class;
	}

	@Override
	public Class<? extends ParamsWithContainerizable> getContainerizableBearingParamsClass() {
		return UpsertRecipePayloadParams.class;
	}

	@Override
	public String getType() {
		return "upsert";
	}

	@Override
	public RecipeRunner buildRunner(JobActivity activity) {
		return new UpsertRecipeRunner(activity);
	}

	@Override
	public OutputSchemaComputability getOutputSchemasComputability() {
		return OutputSchemaComputability.RELIABLE_STATIC;
	}

	@Override
	public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
		return new UpsertRecipeSchemaComputer(authCtx, activity);
	}

	@Override
	public RecipeCreator buildCreator(AuthCtx authCtx) {
		return new UpsertRecipeCreator(authCtx, this);
	}

	@Override
	public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
		return new UpsertRecipeStatusComputer(recipe, payload);
	}

	@Override
	public RecipeDesc getRecipeDesc() {
		return getRecipeDesc(null);
	}
	
	@Override
	public RecipeDesc getRecipeDesc(String lang) {
		TranslationService ts = SpringUtils.getBean(TranslationService.class);
		// The name is translated from the RECIPE.UPSERT.NAME key with upsert as fallback text; the
		// description is single-input single-output and marked multi-engine.
		return RecipeDesc.newSisoDesc(ts.translateNoContext(lang, "RECIPE.UPSERT.NAME", "upsert"), null)
				.multiEngine(true);
	}

	@Override
	public RecipeCategoryFlags getCategoryFlags() {
		return new RecipeCategoryFlags().withVisualSQL().withVisualRecipe();
	}

	// ********************************
	// engine related functions
	// ********************************

	@Override
	public boolean hasJsonPayload() {
		return true;
	}

	@Override
	public SparkOverrideConfig getSparkConf(SerializedRecipe sr, String payload) {
		// The payload is parsed afresh on every call, so changing the returned object does not
		// change the payload; use setSparkConf for that.
		UpsertRecipePayloadParams p = JSON.parse(payload, UpsertRecipePayloadParams.class);
		return p.engineParams.sparkSQL.sparkConfig;
	}

	@Override
	public String setSparkConf(SerializedRecipe sr, String payload, SparkOverrideConfig sparkOverrideConfig) {
		// Each setter parses, changes one field and pretty-prints; the caller must store the
		// returned string for the change to take effect.
		UpsertRecipePayloadParams p = JSON.parse(payload, UpsertRecipePayloadParams.class);
		p.engineParams.sparkSQL.sparkConfig = sparkOverrideConfig;
		return JSON.pretty(p);
	}

	@Override
	public String setEngine(SerializedRecipe sr, String payload, String engine) {
		UpsertRecipePayloadParams p = JSON.parse(payload, UpsertRecipePayloadParams.class);
		p.engineType = engine;
		return JSON.pretty(p);
	}

	@Override
	public String setImpalaMode(SerializedRecipe sr, String payload, boolean runInStreamMode) {
		UpsertRecipePayloadParams p = JSON.parse(payload, UpsertRecipePayloadParams.class);
		p.engineParams.impala.forceStreamMode = runInStreamMode;
		return JSON.pretty(p);
	}

	@Override
	public HiveRecipeMeta.HiveExecutionEngine getHiveEngine(SerializedRecipe recipe, String payload) {
		UpsertRecipePayloadParams p = JSON.parse(payload, UpsertRecipePayloadParams.class);
		return p.engineParams.hive.executionEngine;
	}

	@Override
	public String setHiveEngine(SerializedRecipe sr, String payload, HiveRecipeMeta.HiveExecutionEngine activeEngine) {
		UpsertRecipePayloadParams p = JSON.parse(payload, UpsertRecipePayloadParams.class);
		p.engineParams.hive.executionEngine = activeEngine;
		return JSON.pretty(p);
	}

	@Override
	public String setSparkEngine(SerializedRecipe sr, String payload, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine) {
		UpsertRecipePayloadParams p = JSON.parse(payload, UpsertRecipePayloadParams.class);
		p.engineParams.sparkSQL.executionEngine = executionEngine;
		return JSON.pretty(p);
	}

	@Override
	public InputDatasetsReadParams getInputDatasetsReadParams(SerializedRecipe sr, String payload) {
		UpsertRecipePayloadParams p = JSON.parse(payload, UpsertRecipePayloadParams.class);
		return p.engineParams.sparkSQL.readParams;
	}

	@Override
	public String setInputDatasetsReadParams(SerializedRecipe sr, String payload,
			InputDatasetsReadParams inputReadParams) {
		UpsertRecipePayloadParams p = JSON.parse(payload, UpsertRecipePayloadParams.class);
		p.engineParams.sparkSQL.readParams = inputReadParams;
		return JSON.pretty(p);
	}

	@Override
	public ContainerExecSelection getContainerExecSelection(SerializedRecipe sr, String payload) {
		UpsertRecipePayloadParams params = JSON.parse(payload, UpsertRecipePayloadParams.class);
		// Container selection is read through the params object, which keeps it inside its engine
		// params.
		return params.getContainerSelection();
	}

	@Override
	public RecipeLineage getRecipeLineage(DataLineageService.SerializedGraphNodes predecessors, DataLineageService.SerializedGraphNodes successors, String payload, AuthCtx authCtx, JobActivity activity, SerializedRecipe serializedRecipe) {
		UpsertRecipePayloadParams params = JSON.parse(payload, UpsertRecipePayloadParams.class);
		return getBasicValidRecipeLineage(params, predecessors.datasetsByFullName, successors.datasetsByFullName);
	}

	private static final DKULogger logger = DKULogger.getLogger("dip.recipe.upsert");
}
