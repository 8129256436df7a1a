package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.roles.Role;
import com.daltetra.gh.core.utils.IdentifiersUtils;

import org.springframework.stereotype.Service;

/**
 * A role holds only its id, which must be a human readable identifier.
 */
@Service
public class RoleValidationService implements IRoleValidationService {
    @Override
    public void validateRole(Role role) {
        IdentifiersUtils.validateThatIsHumanReadableId(role.id, "Role ID");
    }
}
