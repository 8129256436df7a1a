/*
 * Endpoint settings for a custom R prediction, naming the user function, how arguments are passed,
 * the model type, managed folders and the code environment.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.code.CodeEnvModel;

import java.util.ArrayList;
import java.util.List;

public class CustomRPredictionEndpointConfig extends PredictionEndpointConfigBase implements EndpointConfigWithCodeEnv {
    public String userFunctionName;
    public boolean passArgumentsAsList;
    public CustomModelType modelType;

    public static enum CustomModelType {
        CLASSIFICATION, REGRESSION
    }

    public List<String> managedFolderRefs = new ArrayList<>();
    public String envName;

    @Override
    public CodeEnvModel.UsedCodeEnvRef getCodeEnvRef() {
        // Always an R reference built from envName, as the Python endpoint config does for Python.
        return new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.R, envName);
    }
}
