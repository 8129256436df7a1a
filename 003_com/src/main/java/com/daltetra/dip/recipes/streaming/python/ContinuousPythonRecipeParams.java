/*
 * Holds the settings of a continuously running Python code recipe: the code environment and
 * container execution choices, whether user code is free-form or a function with its own feed
 * parameters, the replica count, the pipeline depth and a restart flag. The two selections are
 * exposed through the getter and setter pairs that the implemented interfaces require. Code-env
 * usage is reported only for an explicitly chosen Python environment.
 */
package com.daltetra.dip.recipes.streaming.python;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.recipes.CodeRecipeParams;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.google.common.collect.Lists;

import java.util.List;

public class ContinuousPythonRecipeParams extends CodeRecipeParams implements ParamsWithSelectableCodeEnv, ParamsWithContainerizable {
    public enum CodeMode {
        FREE_FORM, FUNCTION
    }

    public CodeEnvSelection envSelection = new CodeEnvSelection();
    public ContainerExecSelection containerSelection = new ContainerExecSelection();
    /**
     * Defaults to free-form, and feedParams is initialized whatever the mode.
     */
    public CodeMode codeMode = CodeMode.FREE_FORM;
    public FunctionStreamingFeedParams feedParams = new FunctionStreamingFeedParams();
    public int nbReplicas = 1;
    public int pipelineDepth = 1;
    public boolean restartOnFailure;

    @Override
    public CodeEnvSelection getCodeEnvSelection() {
        return envSelection;
    }

    @Override
    public void setCodeEnvSelection(CodeEnvSelection sel) {
        this.envSelection = sel;
    }

    @Override
    public List<CodeEnvModel.CodeEnvUsage> collectCodeEnvUsage(TaggableObjectsService.TaggableObject object) {
        List<CodeEnvModel.CodeEnvUsage> usages = Lists.newArrayList();
        // Any other env mode yields an empty list, never null, so callers can iterate the result
        // without a check.
        if (envSelection.envMode == CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
            // Tags the usage as a Python recipe and ties it to the given object's project key and
            // id.
            usages.add(new CodeEnvModel.CodeEnvUsage(CodeEnvModel.EnvLang.PYTHON, envSelection.envName, CodeEnvModel.EnvUsage.RECIPE, object.getProjectKey(), object.getId()));
        }
        return usages;
    }

    @Override
    public ContainerExecSelection getContainerSelection() {
        return containerSelection;
    }

    @Override
    public void setContainerSelection(ContainerExecSelection sel) {
        this.containerSelection = sel;
    }
}
