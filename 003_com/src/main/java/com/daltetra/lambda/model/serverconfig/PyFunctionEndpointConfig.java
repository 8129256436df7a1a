/*
 * Server-side settings for a Python function endpoint; getCodeEnvRef pairs envName with the Python
 * language so callers can tell which code environment runs the user function.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.code.CodeEnvModel;

import java.util.ArrayList;
import java.util.List;

public class PyFunctionEndpointConfig extends LambdaEndpointConfig implements EndpointConfigWithCodeEnv {
    @SuppressWarnings("unused")
    public String userFunctionName;
    @SuppressWarnings("unused")
    public List<String> managedFolderRefs = new ArrayList<>();

    public String envName;

    @Override
    public CodeEnvModel.UsedCodeEnvRef getCodeEnvRef() {
        return new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.PYTHON, envName);
    }
}
