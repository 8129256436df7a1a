/*
 * Contract for resolving which extra settings apply to a given code environment descriptor.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.dao.GeneralSettingsDAO;

public interface CodeEnvSettingsProvider {
    GeneralSettingsDAO.AbstractCodeEnvExtraSettings getCodeEnvSettings(CodeEnvModel.AbstractEnvDesc envDesc);
}
