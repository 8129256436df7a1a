/*
 * Describes the list_access recipe type. It names the params class, the runner, creator, status
 * computer and schema computer to build, and the input and output roles. The main input is a
 * required SharePoint folder and the optional "manualMapping" input is a dataset. It also marks
 * the recipe as visual, with a JSON payload and a reliably static output schema.
 */
package com.daltetra.dip.dataflow.exec.listaccess;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;

public class ListAccessRecipeMeta extends RecipeMeta {

	@Override
	public Class<? extends RecipeParams> paramsClass() {
		return ListAccessRecipeParams.class;
	}
	
	@Override
	public String getType() {
		return "list_access";
	}

	@Override
	public RecipeRunner buildRunner(JobActivity activity) {
		return new ListAccessRecipeRunner(activity);
	}

	@Override
	public RecipeCreator buildCreator(AuthCtx authCtx) {
		return new ListAccessRecipeCreator(authCtx, this);
	}

	@Override
	public OutputSchemaComputability getOutputSchemasComputability() {
		return OutputSchemaComputability.RELIABLE_STATIC;
	}

	@Override
	public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
		return new ListAccessRecipeStatusComputer(recipe, payload);
	}
	
	@Override
	public ListAccessRecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
		return new ListAccessRecipeSchemaComputer(authCtx, activity);
	}

	@Override
	public RecipeDesc getRecipeDesc() {
		return getRecipeDesc("en");
	}

	@Override
	public RecipeDesc getRecipeDesc(String lang) {
		// The translation service is fetched from the Spring context on every call, so this method
		// needs that context to be running.
		TranslationService ts = SpringUtils.getBean(TranslationService.class);
		RecipeDesc desc = new RecipeDesc(ts.translateNoContext(lang, "RECIPE.LIST_ACCESS.NAME", "list access"), null);
		// The main input must be exactly one SharePoint folder.
		RecipeDesc.IORoleDef mainInput = RecipeDesc.IORoleDef.newUnaryRequiredFolder("main", "");
		mainInput.mustBeSharepointFolder = true;
		mainInput.arity = RecipeDesc.IOArity.UNARY;
		// The role name must match ROLE_MANUAL_MAPPING and the role that the creator adds the
		// manual mapping dataset under.
		RecipeDesc.IORoleDef complementaryInput = RecipeDesc.IORoleDef.newUnaryDataset("manualMapping", "Manual Mapping Dataset");
		complementaryInput.arity = RecipeDesc.IOArity.UNARY;
		complementaryInput.acceptsDataset = true;
		complementaryInput.required = false;
		desc.inputRoles.add(mainInput);
		desc.inputRoles.add(complementaryInput);
		desc.outputRoles.add(RecipeDesc.IORoleDef.newUnaryRequiredDataset("main", ""));
		return desc;
	}

	@Override
	public RecipeCategoryFlags getCategoryFlags() {
		return new RecipeCategoryFlags().withVisualRecipe();
	}

	@Override
	public boolean hasJsonPayload() {
		return true;
	}

	/**
	 * A shared instance, so callers do not need to create their own meta.
	 */
	public static final ListAccessRecipeMeta META = new ListAccessRecipeMeta();
	public static final String ROLE_MANUAL_MAPPING = "manualMapping";
}
