/*
 * Turns the subclass's doesEnvExist test into coded IOExceptions: checkEnvExists fails when an env
 * is absent, and checkEnvDoesntExists fails when it is present.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.logging.MainLoggingConfigurator;

import java.io.IOException;

public abstract class AbstractNodeCodeEnvsAccessService {
    protected abstract boolean doesEnvExist(EnvLang env, String envName) throws IOException;

    public void checkEnvExists(final EnvLang env, final String envName) throws IOException {
        if (!doesEnvExist(env, envName)) {
            // Internal env names get their own error code, so a missing internal env is reported
            // apart from a missing user env.
            if (DSSInternalCodeEnvsService.DSSInternalCodeEnvType.isInternalCodeEnvName(envName)) {
                throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_MISSING_INTERNAL_ENV,  env.name() + " env " + envName + " not found"); 
            } else {
                String err = env.name() + " env " +envName + " doesn't exist";
                // Only a missing env whose name starts with "plugin_", in a CDE process, gets the
                // extra hint about rebuilding the container image.
                if (envName.startsWith("plugin_") && ClusterSelector.getContext() == MainLoggingConfigurator.ProcessType.CDE) {
                    err += ". An admin must rebuild the container image with the relevant plugin";
                }
                throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_MISSING_ENV, err);
            }
        }
    }

    public void checkEnvDoesntExists(final EnvLang env, final String envName) throws IOException {
        if (doesEnvExist(env, envName)) {
            throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_EXISTING_ENV, env.name() + " env " + envName + " already exists");
        }
    }
}
