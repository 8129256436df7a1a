/*
 * Holds a custom R prediction endpoint's settings, including userFunctionName and the
 * passArgumentsAsList flag, and exposes its code environment choice through a getter, a setter and
 * collectCodeEnvUsage. That method returns an empty list unless envSelection.envMode is
 * EXPLICIT_ENV. In that case the list holds one R usage of kind API_SERVICE_ENDPOINT, carrying
 * envSelection.envName and the given object's project key and id.
 */
package com.daltetra.lambda.model.studioconfig;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.CustomRPredictionEndpointConfig;
import com.google.common.collect.Lists;

import java.util.List;

public class DSSCustomRPredictionEndpointConfig extends DSSPredictionEndpointConfigBase implements ParamsWithSelectableCodeEnv {

    public CustomRPredictionEndpointConfig.CustomModelType modelType;

    public String inputFolderRef;
    public String userFunctionName;

    public boolean passArgumentsAsList;
    
    /**
     * Starts as a fresh CodeEnvSelection and must stay non-null, because collectCodeEnvUsage reads
     * envMode directly.
     */
    public CodeEnvSelection envSelection = new CodeEnvSelection();

    public @JSON.FileTransient String code;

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
        // Project key and id are read from object only in this branch, so in other modes object is
        // never touched.
        if (envSelection.envMode == CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
            usages.add(new CodeEnvModel.CodeEnvUsage(CodeEnvModel.EnvLang.R, envSelection.envName,
                    CodeEnvModel.EnvUsage.API_SERVICE_ENDPOINT, object.getProjectKey(), object.getId()));
        }
        return usages;
    }
}
