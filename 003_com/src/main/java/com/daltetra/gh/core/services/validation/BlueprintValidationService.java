package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.services.validation.validators.BlueprintValidator;

import org.springframework.stereotype.Service;

/**
 * Validates the content of a {@link Blueprint} with a {@link BlueprintValidator}.
 */
@Service
public class BlueprintValidationService implements IBlueprintValidationService {
    @Override
    public void validateBlueprint(Blueprint blueprint) {
        blueprint.accept(new BlueprintValidator());
    }
}
