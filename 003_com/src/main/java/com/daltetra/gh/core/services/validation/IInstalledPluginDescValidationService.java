/*
 * Contract for validating one installed plugin description; it declares no checked exceptions.
 */
package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.plugins.InstalledPluginDesc;

public interface IInstalledPluginDescValidationService {
  void validateInstalledPluginDesc(InstalledPluginDesc installedPluginDesc);
}
