package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.blueprints.IBlueprintDAO;
import com.daltetra.gh.core.storage.roles.IRoleDAO;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The permissions must name an existing blueprint, and every role they give permissions to must
 * exist.
 */
@Service
public class BlueprintPermissionsValidationService implements IBlueprintPermissionsValidationService {
    @Autowired
    private IBlueprintDAO blueprintDAO;
    @Autowired
    private IRoleDAO roleDAO;

    @Override
    public void validateBlueprintPermissions(BlueprintPermissions blueprintPermissions) throws IOException {
        if (!blueprintDAO.exists(blueprintPermissions.blueprintId)) {
            throw new ValidationException("Blueprint does not exist: " + blueprintPermissions.blueprintId);
        }
        for (String roleId : blueprintPermissions.rolePermissions.keySet()) {
            if (!roleDAO.exists(roleId)) {
                throw new ValidationException("Role does not exist: " + roleId);
            }
        }
    }
}
