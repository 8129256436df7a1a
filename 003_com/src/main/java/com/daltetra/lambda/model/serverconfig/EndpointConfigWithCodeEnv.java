/*
 * Implemented by endpoint configs that can report which code environment they use.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.code.CodeEnvModel;

public interface EndpointConfigWithCodeEnv {

    CodeEnvModel.UsedCodeEnvRef getCodeEnvRef();
}
