/*
 * Describes the Python code recipe type: it names the type "python", uses PythonRecipeParams as
 * the params class, and builds the creator, runner and status computer that handle creation,
 * execution and validation. The recipe's payload is the raw script text rather than JSON. The
 * params hold both the code environment choice and the container execution choice, which the
 * runner and status computer read back. One shared instance is exposed as META.
 */
package com.daltetra.dip.recipes.code.python;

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
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.google.common.collect.Lists;

import java.util.List;

public class PythonRecipeMeta extends RecipeMeta implements MetaWithSelectableCodeEnv {
    
    /**
     * Params stored on the recipe; both selections start as new default objects, so they are not
     * null unless a setter is passed null.
     */
    public static class PythonRecipeParams extends CodeRecipeParams implements ParamsWithSelectableCodeEnv, ParamsWithContainerizable {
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
    	@Override
    	public List<CodeEnvModel.CodeEnvUsage> collectCodeEnvUsage(TaggableObjectsService.TaggableObject object) {
    	    List<CodeEnvModel.CodeEnvUsage> usages = Lists.newArrayList();
    	    if (envSelection.envMode == CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
    	        usages.add(new CodeEnvModel.CodeEnvUsage(CodeEnvModel.EnvLang.PYTHON, envSelection.envName, CodeEnvModel.EnvUsage.RECIPE, 
    	                object.getProjectKey(), object.getId()));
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

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return PythonRecipeParams.class;
    }
    
    @Override
    public String getType() {
        return "python";
    }
    
    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new PythonRecipeCreator(authCtx, this);
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) {
        return new PythonRecipeRunner(activity);
    }
    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
        return new PythonRecipeStatusComputer(recipe, payload);
    }

    public static final PythonRecipeMeta META = new PythonRecipeMeta();

    @Override
    public RecipeDesc getRecipeDesc() {
        // Starts from a description with any number of inputs and outputs, then lets the first
        // input role and the first output role also accept model evaluation stores and retrievable
        // knowledge.
        RecipeDesc desc = RecipeDesc.newDescWithNaryAny("python", null);
        desc.inputRoles.get(0).acceptsModelEvaluationStore = true;
        desc.inputRoles.get(0).acceptsRetrievableKnowledge = true;
        desc.outputRoles.get(0).acceptsModelEvaluationStore = true;
        desc.outputRoles.get(0).acceptsRetrievableKnowledge = true;
        return desc;
    }
    
    @Override
    public RecipeMeta.RecipeCategoryFlags getCategoryFlags() {
    	return new RecipeMeta.RecipeCategoryFlags().withUserCode();
    }

	@Override
	public boolean hasJsonPayload() {
		return false;
	}

	@Override
	public RecipeMeta.LLMMetricsSupport getLLMMetricsSupport() {
		return RecipeMeta.LLMMetricsSupport.SUPPORTED_ON_OPT_IN;
	}

    @Override
    public CodeEnvModel.EnvLang getEnvLang() {
        return CodeEnvModel.EnvLang.PYTHON;
    }
}
