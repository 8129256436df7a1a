/*
 * Validates an installed plugin description by passing a new InstalledPluginDescValidator to its
 * accept method, so no validator instance is reused across calls.
 */
package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.plugins.InstalledPluginDesc;
import com.daltetra.gh.core.services.validation.validators.InstalledPluginDescValidator;

import org.springframework.stereotype.Service;

@Service
public class InstalledPluginDescValidationService implements IInstalledPluginDescValidationService {
  @Override
  public void validateInstalledPluginDesc(InstalledPluginDesc installedPluginDesc) {
    InstalledPluginDescValidator validator = new InstalledPluginDescValidator();
    installedPluginDesc.accept(validator);
  }
}
