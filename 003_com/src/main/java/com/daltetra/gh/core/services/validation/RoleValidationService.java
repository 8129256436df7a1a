package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.roles.Role;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.utils.ValidatorUtils;

import org.springframework.stereotype.Service;

/**
 * A role holds only its id, ro.{identifier}, whose identifier must be human readable.
 */
@Service
public class RoleValidationService implements IRoleValidationService {
    @Override
    public void validateRole(Role role) {
        ValidatorUtils.validateThat(IdentifiersUtils.isValidRoleId(role.id), "Role ID is invalid `%s`", role.id);
    }
}
