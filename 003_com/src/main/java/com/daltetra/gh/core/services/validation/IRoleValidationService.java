package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.roles.Role;

import java.io.IOException;

public interface IRoleValidationService {
    void validateRole(Role role) throws IOException;
}
