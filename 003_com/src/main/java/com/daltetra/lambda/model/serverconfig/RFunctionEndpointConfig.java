/*
 * Server-side settings for an R function endpoint; getCodeEnvRef pairs envName with the R language
 * to name the code environment that runs the user function.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.code.CodeEnvModel;

import java.util.ArrayList;
import java.util.List;

public class RFunctionEndpointConfig extends LambdaEndpointConfig implements EndpointConfigWithCodeEnv {
    @SuppressWarnings("unused")
    public String userFunctionName;
    public boolean passArgumentsAsList;
    @SuppressWarnings("unused")
    public List<String> managedFolderRefs = new ArrayList<>();

    public String envName;

    @Override
    public CodeEnvModel.UsedCodeEnvRef getCodeEnvRef() {
        // A null envName is passed through as is.
        return new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.R, envName);
    }
}
