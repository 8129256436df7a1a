package com.daltetra.lambda;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSettingsProvider;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Code env settings on the API node: the node's own code env settings (server.json) apply when
 * they prevent override from imported envs or when the env inherits the global settings;
 * otherwise the settings carried by the imported env apply.
 */
public class LambdaCodeEnvSettingsProvider implements CodeEnvSettingsProvider {
    @Autowired private LambdaContext lambdaContext;

    @Override
    public GeneralSettingsDAO.AbstractCodeEnvExtraSettings getCodeEnvSettings(CodeEnvModel.AbstractEnvDesc envDesc) {
        LambdaServerConfig.APINodeCodeEnvsSettings nodeSettings;
        try {
            nodeSettings = lambdaContext.getConfig().codeEnvsSettings;
        } catch (IOException e) {
            throw new RuntimeException("Failed to read the API node settings", e);
        }
        if (nodeSettings.preventOverrideFromImportedEnvs || envDesc.envSettings.inheritGlobalSettings) {
            return nodeSettings;
        }
        return envDesc.envSettings;
    }
}
