package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.services.validation.validators.BlueprintVersionValidator;
import com.daltetra.gh.core.services.view_component_registry.ViewComponentRegistryService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Validates the content of a {@link BlueprintVersion} with a fresh {@link BlueprintVersionValidator}
 * per call, since the validator keeps the ids it has seen.
 */
@Service
public class BlueprintVersionValidationService implements IBlueprintVersionValidationService {
    @Autowired
    private ViewComponentRegistryService viewComponentRegistryService;

    @Override
    public void validateBlueprintVersion(BlueprintVersion blueprintVersion) {
        blueprintVersion.accept(new BlueprintVersionValidator(blueprintVersion, viewComponentRegistryService));
    }
}
