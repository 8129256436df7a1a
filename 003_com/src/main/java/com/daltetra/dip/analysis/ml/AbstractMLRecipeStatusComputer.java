/*
 * Base for ML recipe status computers. The full status is computed without partitions inside a
 * read transaction and is then checked against the container settings for the selected engine. The
 * static helpers let subclasses mark an engine as unusable and decide whether SQL scoring is
 * possible.
 */
package com.daltetra.dip.analysis.ml;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.ContainerRecipeParams;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

public abstract class AbstractMLRecipeStatusComputer extends RecipeStatusComputer {

	protected AbstractMLRecipeStatusComputer(SerializedRecipe recipe, String payload) {
		super(recipe, payload);
	}

	@Override
	public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws Exception {
		// The read transaction spans both steps, and try-with-resources closes it even when either
		// step throws.
		try (Transaction t = transactionService.beginRead()) {
			RecipeStatus ret = fastStatusIgnorePartitions(authCtx);
			checkContainerConfiguration(authCtx, ret, recipe.getParamsAs(ContainerRecipeParams.class), ret.selectedEngine);
			return ret;
		}
	}

	/**
	 * Overwrites any earlier message on the engine and makes it unselectable with error level.
	 */
	protected static void refuseEngine(RecipeEngineStatus engine, String reason) {
		engine.statusWarnLevel = RecipeEngineStatus.WarningLevel.ERROR;
		engine.statusMessage = reason;
		engine.isSelectable = false;
	}

	/**
	 * Returns true only for a SQL input and a model with no script file or a script with no steps;
	 * each false return has already refused the sql engine with its reason, and a failed script
	 * parse propagates as IOException.
	 */
	protected static boolean hasSQLScorableInputAndModel(FullModelId fmi, SerializedDataset inputDataset, RecipeEngineStatus sql) throws IOException {
		if (!DatasetInspector.isSQL(inputDataset)) {
			refuseEngine(sql, "Input is not a SQL dataset");
			return false;
		}
		File scriptFile = fmi.getModelFile("script.json");
		if (scriptFile.exists()) {
			SerializedShakerScript script = JSON.parseFile(scriptFile, SerializedShakerScript.class);
			if (!script.steps.isEmpty()) {
				refuseEngine(sql, "Model has a script");
				return false;
			}
		}
		return true;
	}

	protected final static DKULogger logger = DKULogger.getLogger("dku.recipes.ml");
}
