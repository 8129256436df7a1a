package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;

import java.io.IOException;

public interface IBlueprintPermissionsValidationService {
    void validateBlueprintPermissions(BlueprintPermissions blueprintPermissions) throws IOException;
}
