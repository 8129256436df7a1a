/*
 * Registers the R code recipe type under the key "r". It supplies the params class and builds a
 * new creator, runner or status computer on each request. The nested params class holds the code
 * environment and container selections that the runner reads. It reports a code environment usage
 * only when an explicit environment is chosen. hasJsonPayload returns false, and the category
 * flags mark the recipe as user code.
 */
package com.daltetra.dip.dataflow.exec.r;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.CodeRecipeParams;
import com.daltetra.dip.recipes.MetaWithSelectableCodeEnv;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.code.r.RRecipeStatusComputer;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.google.common.collect.Lists;

import java.util.List;

public class RRecipeMeta extends RecipeMeta implements MetaWithSelectableCodeEnv {

    public static class RRecipeParams extends CodeRecipeParams implements ParamsWithSelectableCodeEnv,
            ParamsWithContainerizable{
        /**
         * Both selections start non-null, so a freshly created params object has defaults before
         * any setter runs.
         */
        public CodeEnvSelection envSelection = new CodeEnvSelection();
        public ContainerExecSelection containerSelection = new ContainerExecSelection();

        @Override
        public CodeEnvSelection getCodeEnvSelection() {
            return envSelection;
        }
        @Override
        public void setCodeEnvSelection(CodeEnvSelection envSelection) {
            this.envSelection = envSelection;
        }
        /**
         * Lists at most one usage: an R recipe usage of the named environment, tied to the
         * object's project key and id. Every mode other than explicit returns an empty list.
         */
        @Override
        public List<CodeEnvModel.CodeEnvUsage> collectCodeEnvUsage(TaggableObjectsService.TaggableObject object) {
            List<CodeEnvModel.CodeEnvUsage> usages = Lists.newArrayList();
            if (envSelection.envMode == CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
                usages.add(new CodeEnvModel.CodeEnvUsage(CodeEnvModel.EnvLang.R, envSelection.envName,
                        CodeEnvModel.EnvUsage.RECIPE, object.getProjectKey(), object.getId()));
            }
            return usages;
        }

        @Override
        public ContainerExecSelection getContainerSelection() {
            return containerSelection;
        }

        @Override
        public void setContainerSelection(ContainerExecSelection containerSelection) {
            this.containerSelection = containerSelection;
        }
    }

    /**
     * Must match the class that the runner passes to getParamsAs when it reads the recipe's
     * params.
     */
    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return RRecipeParams.class;
    }

    @Override
    public String getType() {
        return "r";
    }

    /**
     * Each call builds a new object that holds the given context or activity; the meta itself
     * keeps no per-recipe state.
     */
    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new RRecipeCreator(authCtx, this);
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) {
        return new RRecipeRunner(activity);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String recipeJsonPayload) {
        return new RRecipeStatusComputer(recipe, recipeJsonPayload);
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        return RecipeDesc.newDescWithNaryAny("R", null);
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        return new RecipeCategoryFlags().withUserCode();
    }

    @Override
    public boolean hasJsonPayload() {
        return false;
    }

    /**
     * Single shared instance; the class declares no fields, so one instance serves all callers.
     */
    public static final RRecipeMeta META = new RRecipeMeta();

	@Override
	public CodeEnvModel.EnvLang getEnvLang() {
		return CodeEnvModel.EnvLang.R;
	}
}
