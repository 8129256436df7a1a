package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.llm.PromptDef;
import com.daltetra.dip.recipes.nlp.common.LLMCompletionSettings;

/** The config of a Lambda Prompt Endpoint */
public class PromptEndpointConfig extends LambdaEndpointConfig implements EndpointConfigWithCodeEnv {
    /** The ID of the LLM to use */
    public String llmId;

    /** Code env name to be used to compute the endpoint, if not the builtin */
    public String envName;

    /** The LLM completion settings common to all queries */
    public LLMCompletionSettings completionSettings = new LLMCompletionSettings();

    /** The prompt definition */
    public PromptDef prompt = PromptDef.forEndpoint();

    /**
     * Returns null when envName is unset, which the field doc treats as the builtin env. Any named
     * env is always taken as a Python env.
     */
    @Override
    public CodeEnvModel.UsedCodeEnvRef getCodeEnvRef() {
        if (envName != null) {
            return new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.PYTHON, envName);
        }
        return null;
    }
}
