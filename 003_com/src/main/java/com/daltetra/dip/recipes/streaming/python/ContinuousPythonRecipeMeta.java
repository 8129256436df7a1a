/*
 * Registers the continuous "cpython" recipe type by supplying its params class, status computer,
 * creator, recipe description and Python environment language. It is a streaming recipe, so
 * building a job runner for it throws an Error rather than returning a runner.
 */
package com.daltetra.dip.recipes.streaming.python;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.MetaWithSelectableCodeEnv;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;

public class ContinuousPythonRecipeMeta extends RecipeMeta implements MetaWithSelectableCodeEnv {
	/**
	 * Shared single instance, so callers do not need to construct their own.
	 */
	public static final ContinuousPythonRecipeMeta META = new ContinuousPythonRecipeMeta();

	@Override
    public Class<? extends RecipeParams> paramsClass() {
        return ContinuousPythonRecipeParams.class;
    }

	@Override
    public String getType() {
        return "cpython";
    }

	@Override
	public boolean isContinuous() {
		return true;
	}

	@Override
    public RecipeRunner buildRunner(JobActivity activity) {
        // Throws Error rather than an Exception, so a caller that catches only Exception will not
        // absorb it.
        throw new Error("this is a streaming recipe");
    }

    @Override
    public RecipeMeta.OutputSchemaComputability getOutputSchemasComputability() {
        // NONE means the output schemas cannot be derived from the recipe's definition.
        return RecipeMeta.OutputSchemaComputability.NONE;
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
        return new ContinuousPythonRecipeStatusComputer(recipe, payload);
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new ContinuousPythonRecipeCreator(authCtx, this);
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        // Starts from an n-ary description and then marks the first input role and the first
        // output role as accepting streaming endpoints. This relies on the description having at
        // least one of each.
        RecipeDesc desc = RecipeDesc.newDescWithNaryAny("cpython", null);
        desc.outputRoles.get(0).acceptsStreamingEndpoint = true;
        desc.inputRoles.get(0).acceptsStreamingEndpoint = true;
        return desc;
    }

    @Override
    public RecipeMeta.RecipeCategoryFlags getCategoryFlags() {
        return new RecipeMeta.RecipeCategoryFlags();
    }

    @Override
    public boolean hasJsonPayload() {
        // Returns false, so no JSON payload is declared for this type.
        return false;
    }

    @Override
    public CodeEnvModel.EnvLang getEnvLang() {
        return CodeEnvModel.EnvLang.PYTHON;
    }
}
