/*
 * Parameters for the gen-AI evaluation recipe that add a selectable code environment to the
 * container settings and report which code environment the recipe uses.
 */
package com.daltetra.dip.recipes.nlp.evaluation;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.dataflow.exec.ContainerRecipeParams;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.google.common.collect.Lists;

import java.util.List;

public class GenAIEvaluationRecipeParams extends ContainerRecipeParams implements ParamsWithSelectableCodeEnv {
    /**
     * Starts as a fresh default selection rather than null.
     */
    public CodeEnvSelection envSelection = new CodeEnvSelection();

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

        // Only an explicitly chosen environment is reported, as a Python recipe usage tied to the
        // object's project key and id; any other mode returns an empty list.
        if (this.envSelection.envMode == CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
            usages.add(new  CodeEnvModel.CodeEnvUsage(CodeEnvModel.EnvLang.PYTHON, this.envSelection.envName, CodeEnvModel.EnvUsage.RECIPE, object.getProjectKey(), object.getId()));
        }

        return usages;
    }
}
