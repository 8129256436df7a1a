/*
 * Provides shared checks that recipe-type subclasses use to build a RecipeStatus for a recipe and
 * its payload. The constructor stores both and autowires the service fields. After that, the
 * structure, CDE and container helpers append messages to a status, while checkRecipeIsValid
 * throws instead. Subclasses implement the full and fast status computations and decide which
 * helpers to call. The CDE checks only look at the engine typed "DSS", and they do nothing without
 * an auth context or when running inside a CDE process.
 */
package com.daltetra.dip.recipes.common;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.containers.exec.ContainerExecCodes;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.recipes.FakeJobActivityFromRecipeBuilder;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.consistency.BasicRecipeConsistencyChecker;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.recipes.consistency.MiscStuffChecker;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;

import java.io.IOException;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class RecipeStatusComputer {
	@Autowired
	protected TransactionService transactionService;
	@Autowired
	protected DatasetsDAO datasetsDAO;
	@Autowired
	protected DatasetAccessService datasetAccessService;
	@Autowired
	protected GenericRecipesValidationService recipesValidationService;
	@Autowired
	protected CDECompatibilityCheckerService cdeCompatibilityCheckerService;

	public abstract RecipeStatus getFullStatus_NT(AuthCtx authCtx, final String payload) throws Exception;
	public abstract RecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws Exception;

	protected final SerializedRecipe recipe;
	protected final String payload;

	public RecipeStatusComputer(SerializedRecipe recipe, String payload) {
		this.recipe = recipe;
		this.payload = payload;
		// Autowiring runs inside the base constructor, so the injected service fields can be used
		// once this call returns.
		SpringUtils.getInstance().autowire(this);
	}

	/**
	 * Problems are collected as messages rather than thrown. Only the descriptor compliance check
	 * is caught; its failure becomes a fatal ERR_RECIPE_INCONSISTENT_RECIPE message carrying the
	 * whole cause chain. Anything else thrown here reaches the caller.
	 */
	protected void performBasicStructureChecks(RecipeStatus status, @Nullable AuthCtx authCtx) throws IOException, DKUSecurityException {
		/* Check inputs / outputs */
		new BasicRecipeConsistencyChecker(recipe).check(status.topLevelMessages);

		// The misc checks need a user context and are skipped when authCtx is null. The compliance
		// check below still runs and receives the null context.
		if(authCtx != null) {
		    new MiscStuffChecker(recipe).check(status.topLevelMessages, authCtx, recipe.projectKey);
		}
		/* Check consistency with recipe desc */
		try {
			recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
		} catch (Exception e) {
			status.topLevelMessages.withFatalV(RecipeCodes.ERR_RECIPE_INCONSISTENT_RECIPE, ExceptionUtils.getMessageWithCauses(e));
		}
	}



	/**
	 * Only visual recipes get a selection from their RecipeMeta. Every other category yields null,
	 * which is passed as is to the compatibility checker.
	 */
	protected ContainerExecSelection getContainerExecSelectionForCDE() {
		RecipeMeta meta = RecipeRegistry.getMeta(recipe);
		if(meta.getCategoryFlags().isVisualRecipe) {
			return meta.getContainerExecSelection(recipe, payload);
		} else {
			return null;
		}
	}

	/**
	 * Checks the first engine whose type is exactly "DSS" and then stops. If no engine matches,
	 * nothing is checked and the status is left unchanged.
	 */
	protected void performBasicCDEChecks(RecipeStatus status, @Nullable AuthCtx authCtx) throws IOException, DKUSecurityException {
		/* Only the DSS engine is checked */
		for(RecipeEngineStatus engineStatus : status.engines) {
			if("DSS".equals(engineStatus.type)) {
				performBasicCDEChecks(engineStatus, authCtx);
				return;
			}
		}
	}

	protected void performBasicCDEChecks(RecipeEngineStatus status, @Nullable AuthCtx authCtx) throws IOException, DKUSecurityException {
		if(authCtx == null) return;
		/* Skipped when running in a CDE process */
		if(ApplicationConfigurator.getProcessType() == MainLoggingConfigurator.ProcessType.CDE) return;

		ContainerExecSelection cdeSel = getContainerExecSelectionForCDE();
		cdeCompatibilityCheckerService.checkRecipeEngineStatus(authCtx, recipe, payload, status, cdeSel);
	}

	/**
	 * A null params object means nothing is checked. The three expected selection failures
	 * (configuration not found, no usage permission, wrong workload type) each become their own
	 * fatal message. Any other exception propagates.
	 */
	protected void checkContainerConfiguration(AuthCtx authCtx, RecipeStatus status, ParamsWithContainerizable params, @Nullable RecipeEngineStatus engineStatus) throws IOException, DKUSecurityException {
		if(params == null) return;
		try {
			(new ContainerExecConfigSelector()).selectForRecipeStatus_autoTXN(authCtx, recipe.projectKey, params.getContainerSelection(), engineStatus);
		} catch(IllegalArgumentException ex) {
			status.topLevelMessages.withFatal(ContainerExecCodes.ERR_CONTAINER_CONF_NOT_FOUND, ExceptionUtils.getMessageWithCauses(ex));
		} catch(UnauthorizedException ex) {
			status.topLevelMessages.withFatal(ContainerExecCodes.ERR_CONTAINER_CONF_NO_USAGE_PERMISSION, ExceptionUtils.getMessageWithCauses(ex));
		} catch(ContainerExecConfigSelector.ContainerConfigurationWorkloadTypeException ex) {
			status.topLevelMessages.withFatal(ContainerExecCodes.ERR_CONTAINER_CONF_WRONG_WORKLOAD_TYPE, ExceptionUtils.getMessageWithCauses(ex));
		}
	}

	/**
	 * Unlike the checks above, failures here are thrown to the caller rather than recorded in a
	 * status. A fake job activity is built from the recipe first, so that target writability can
	 * be checked as if a job were about to run.
	 */
	protected void checkRecipeIsValid(AuthCtx authCtx) throws Exception {
		JobActivity activity = new FakeJobActivityFromRecipeBuilder().buildFakeJobActivity(recipe);
		recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
		recipesValidationService.checkTargetsAreWritable(activity);
	}

	private static final DKULogger logger = DKULogger.getLogger("dip.recipe.status.computer");
}
