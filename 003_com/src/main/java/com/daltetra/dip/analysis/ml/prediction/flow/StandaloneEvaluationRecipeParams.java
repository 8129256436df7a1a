/*
 * Holds container recipe parameters along with a selectable code environment, and reports that
 * environment as a Python recipe usage only when it was chosen explicitly.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.dataflow.exec.ContainerRecipeParams;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.google.common.collect.Lists;

import java.util.List;

public class StandaloneEvaluationRecipeParams extends ContainerRecipeParams implements ParamsWithSelectableCodeEnv {

    /**
     * Starts as a new default selection rather than null.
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
        // Any mode other than EXPLICIT_ENV yields an empty list, so no usage is recorded.
        if (envSelection.envMode == CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
            // The usage is always tagged as Python and as a recipe, and is keyed by the object's
            // project key and id.
            usages.add(new CodeEnvModel.CodeEnvUsage(CodeEnvModel.EnvLang.PYTHON, envSelection.envName, CodeEnvModel.EnvUsage.RECIPE, object.getProjectKey(), object.getId()));
        }
        return usages;
    }
}
