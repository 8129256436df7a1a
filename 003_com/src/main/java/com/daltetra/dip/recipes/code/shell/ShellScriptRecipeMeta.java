/*
 * Declares the "shell" recipe type to the recipe framework. It supplies the parameters class and
 * builds the runner and status computer for a given activity or recipe. It also reports fixed
 * traits: output schemas not computable, no JSON payload and the user-code category flag.
 */
package com.daltetra.dip.recipes.code.shell;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.CodeRecipeParams;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;

public class ShellScriptRecipeMeta extends RecipeMeta {
	
	/**
	 * Shell-specific settings on top of the common code recipe parameters; the boolean flags are
	 * false unless set.
	 */
	public static class ShellScriptRecipeParams extends CodeRecipeParams {

		public String shellBinary;
		public String pipeIn;
		public String pipeOut;	
		public boolean autoInferSchema;
		public boolean expectHeaders;
		public boolean sendHeaders;
	}


	
	@Override
	public Class<? extends RecipeParams> paramsClass() {
		return ShellScriptRecipeParams.class;
	}

	@Override
	public String getType() {
		return "shell";
	}

	@Override
	public RecipeRunner buildRunner(JobActivity activity) {
		return new ShellScriptRecipeRunner(activity);
	}

	@Override
	public RecipeMeta.OutputSchemaComputability getOutputSchemasComputability() {
		// NONE declares that the output schemas of this recipe cannot be computed from its
		// definition.
		return RecipeMeta.OutputSchemaComputability.NONE;
	}

	@Override
	public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
		return new ShellScriptRecipeStatusComputer(recipe, payload);
	}
	
	@Override
	public RecipeDesc getRecipeDesc() {
		return RecipeDesc.newDescWithNaryAny("shell", null);
	}

	@Override
	public RecipeMeta.RecipeCategoryFlags getCategoryFlags() {
		return new RecipeMeta.RecipeCategoryFlags().withUserCode();
	}
	
	@Override
	public boolean hasJsonPayload() {
		return false;
	}
	
	/**
	 * Single shared instance of this stateless descriptor.
	 */
	public static final ShellScriptRecipeMeta META = new ShellScriptRecipeMeta();

}
