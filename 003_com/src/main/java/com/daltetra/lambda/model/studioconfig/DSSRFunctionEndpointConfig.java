/*
 * Adds an R code environment choice and a passArgumentsAsList flag to
 * AbstractDSSFunctionEndpointConfig; no code in this class reads the flag. collectCodeEnvUsage
 * returns an empty list unless envSelection.envMode is EXPLICIT_ENV. In that case the list holds
 * one R usage of kind API_SERVICE_ENDPOINT, carrying envSelection.envName and the given object's
 * project key and id.
 */
package com.daltetra.lambda.model.studioconfig;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.google.common.collect.Lists;

import java.util.List;

public class DSSRFunctionEndpointConfig extends AbstractDSSFunctionEndpointConfig {
    public CodeEnvSelection envSelection = new CodeEnvSelection();

    public boolean passArgumentsAsList;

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
        // Only this branch reads the project key and id from object, so in other modes object is
        // not touched.
        if (envSelection.envMode == CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
            usages.add(new CodeEnvModel.CodeEnvUsage(CodeEnvModel.EnvLang.R, envSelection.envName,
                    CodeEnvModel.EnvUsage.API_SERVICE_ENDPOINT, object.getProjectKey(), object.getId()));
        }
        return usages;
    }
}
