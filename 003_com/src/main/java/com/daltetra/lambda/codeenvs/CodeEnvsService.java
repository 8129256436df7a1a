package com.daltetra.lambda.codeenvs;

import com.daltetra.dip.code.APINodeCodeEnvImporter;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.lambda.LambdaContext;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Builds code envs into the API node's global code env cache (one per language), from an exported
 * env description folder, so that services importing the same env reuse it.
 */
public class CodeEnvsService {
    @Autowired private LambdaContext lambdaContext;

    /**
     * @param fileDir the exported env description folder
     * @param language "python" or "R" (case-insensitive)
     */
    public File createCodeEnv(String fileDir, String language) throws Exception {
        CodeEnvModel.EnvLang envLang = CodeEnvModel.EnvLang.valueOf(language.toUpperCase());
        File cacheBaseDir;
        switch (envLang) {
            case PYTHON:
                cacheBaseDir = lambdaContext.getGlobalPythonCodeEnvFile();
                break;
            case R:
                cacheBaseDir = lambdaContext.getGlobalRCodeEnvFile();
                break;
            default:
                throw new IllegalArgumentException("No global code env cache for language " + language);
        }
        return new APINodeCodeEnvImporter().importManagedEnv(envLang, new File(fileDir), cacheBaseDir, false,
                CodeEnvModel.CodeEnvDeploymentMode.AUTOMATION_SINGLE, CodeEnvModel.EnvImportSpecificationMode.SPECIFIED);
    }
}
