/*
 * Exposes admin operations on roles. Every method first checks that the caller may manage govern,
 * then delegates to the roles data service. Reads run in read-only transactions and create, save
 * and delete run in write transactions. Create and save also check whether the role already exists
 * through the role DAO and validate the role before it is stored.
 */
package com.daltetra.gh.core.services.roles_and_permissions.roles;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.roles.Role;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.IRoleValidationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.roles.IRoleDAO;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.security.IPermissionsService;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AdminRolesService implements IAdminRolesService {

    // region SERVICES

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private IRoleValidationService roleValidationService;

    // endregion

    // region DATA SERVICES

    @Autowired
    private IRolesDataService rolesDataService;

    // endregion

    // region DAOs

    @Autowired
    private IRoleDAO roleDAO;

    // endregion

    // region ROLES

    @Override
    @GHReadonlyTransaction
    public List<Role> listRoles(AuthCtx authCtx) throws IOException, UnauthorizedException {
        // The permission check comes first, so no role data is read for a caller without
        // govern-management rights.
        permissionsService.checkMayManageGovern(authCtx);

        return this.rolesDataService.listRoles();
    }

    @Override
    @GHReadonlyTransaction
    public Role getRole(AuthCtx authCtx, String roleId) throws IOException, UnauthorizedException {
        permissionsService.checkMayManageGovern(authCtx);

        return this.rolesDataService.getRole(roleId);
    }

    @Override
    @GHWriteTransaction
    public Role createRole(AuthCtx authCtx, Role role, String newIdentifier) throws IOException, UnauthorizedException {
        permissionsService.checkMayManageGovern(authCtx);

        // The caller may not choose the id on creation; it is always derived from newIdentifier
        // just below.
        if (role.id != null) {
            throw new ValidationException("Artifact ID cannot be set in creation");
        }

        // The derived id is written onto the passed role object, which is then checked, validated
        // and stored.
        role.id = IdentifiersUtils.buildRoleId(newIdentifier);

        // The duplicate check runs on the derived id and before validation, so an identifier that
        // collides with an existing role fails even when the role itself is valid.
        if (this.roleDAO.exists(role.id)) {
            throw new ValidationException("Role ID already exists: " + role.id);
        }

        roleValidationService.validateRole(role);

        return rolesDataService.createRole(role);
    }

    @Override
    @GHWriteTransaction
    public Role saveRole(AuthCtx authCtx, Role role) throws IOException, UnauthorizedException {
        permissionsService.checkMayManageGovern(authCtx);

        // Saving only updates an existing role: an unknown id is rejected here instead of creating
        // a new role.
        if (!this.roleDAO.exists(role.id)) {
            throw new ValidationException("Role does not exist: " + role.id);
        }

        // Validation runs only after the existence check, so an unknown id reports the missing
        // role rather than any content errors.
        roleValidationService.validateRole(role);

        return rolesDataService.saveRole(role);
    }

    @Override
    @GHWriteTransaction
    public void deleteRole(AuthCtx authCtx, String roleId) throws IOException, UnauthorizedException {
        // Deletion does no existence check or validation in this class and relies only on the
        // permission check before delegating.
        permissionsService.checkMayManageGovern(authCtx);

        this.rolesDataService.deleteRole(roleId);
    }

    // endregion

}
