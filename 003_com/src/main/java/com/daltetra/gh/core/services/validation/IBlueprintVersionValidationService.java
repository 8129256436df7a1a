package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.blueprints.BlueprintVersion;

import java.io.IOException;

public interface IBlueprintVersionValidationService {
    void validateBlueprintVersion(BlueprintVersion blueprintVersion) throws IOException;
}
