/*
 * Spring service that returns the global code-env settings when an environment is marked to
 * inherit them, and otherwise that environment's own settings object.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;

import org.springframework.stereotype.Service;

@Service
public class DSSCodeEnvSettingsProvider implements CodeEnvSettingsProvider {
    @Override
    public GeneralSettingsDAO.AbstractCodeEnvExtraSettings getCodeEnvSettings(CodeEnvModel.AbstractEnvDesc envDesc) {
        if (envDesc.envSettings.inheritGlobalSettings) {
            return ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().codeEnvs;
        } else {
            return envDesc.envSettings;
        }
    }
}
