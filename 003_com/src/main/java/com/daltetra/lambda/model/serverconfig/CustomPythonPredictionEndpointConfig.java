/*
 * Endpoint settings for a custom Python prediction model, naming its model type, managed folder
 * and the code environment it runs in.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.code.CodeEnvModel;

public class CustomPythonPredictionEndpointConfig extends PredictionEndpointConfigBase implements EndpointConfigWithCodeEnv {
    public CustomModelType modelType;
    public String managedFolderRef;
    public String envName;
    
    public static enum CustomModelType {
        CLASSIFICATION, REGRESSION
    }

    @Override
    public CodeEnvModel.UsedCodeEnvRef getCodeEnvRef() {
        // Always a Python reference; envName is passed as is, even when unset.
        return new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.PYTHON, envName);
    }
}
