/*
 * Holds a custom Python prediction endpoint's settings as public fields and exposes its code
 * environment choice through a getter, a setter and collectCodeEnvUsage. That method checks
 * envSelection.envMode. For EXPLICIT_ENV it returns a one-element list naming PYTHON,
 * envSelection.envName, API_SERVICE_ENDPOINT and the given object's project key and id. Any other
 * mode gives an empty list.
 */
package com.daltetra.lambda.model.studioconfig;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.CustomPythonPredictionEndpointConfig;
import com.google.common.collect.Lists;

import java.util.List;

public class DSSCustomPythonPredictionEndpointConfig extends DSSPredictionEndpointConfigBase implements ParamsWithSelectableCodeEnv {

    public CustomPythonPredictionEndpointConfig.CustomModelType modelType;

    public String inputFolderRef;

    /**
     * Starts as a fresh CodeEnvSelection and must stay non-null, because collectCodeEnvUsage reads
     * envMode without a check.
     */
    public CodeEnvSelection envSelection = new CodeEnvSelection();

    /* -----------------------------------------*/
    /* ParamsWithSelectableCodeEnv interface    */
    /* -----------------------------------------*/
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
        // The object argument is only dereferenced inside this branch.
        if (envSelection.envMode == CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
            usages.add(new CodeEnvModel.CodeEnvUsage(CodeEnvModel.EnvLang.PYTHON, envSelection.envName,
                    CodeEnvModel.EnvUsage.API_SERVICE_ENDPOINT, object.getProjectKey(), object.getId()));
        }
        return usages;
    }

    @JSON.FileTransient
    /**
     * The code of the custom model
     */
    public String code;

}
