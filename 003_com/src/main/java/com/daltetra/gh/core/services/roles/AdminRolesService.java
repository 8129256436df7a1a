/*
 * Lets only administrators list, read, create, update and delete roles: each method first calls
 * checkAdmin on the caller's AuthCtx, then hands storage to IRolesDataService. Reads run in a
 * read-only transaction and changes in a write transaction. Creation and save also check whether
 * the role exists through IRoleDAO and then validate it through IRoleValidationService, in that
 * order, before persisting.
 */
package com.daltetra.gh.core.services.roles;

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

  @Autowired
  private IPermissionsService permissionsService;

  @Autowired
  private IRoleValidationService roleValidationService;

  @Autowired
  private IRolesDataService rolesDataService;

  @Autowired
  private IRoleDAO roleDAO;

  @Override
  @GHReadonlyTransaction
  public List<Role> listRoles(AuthCtx authCtx) throws IOException, UnauthorizedException {
    permissionsService.checkAdmin(authCtx);
    return rolesDataService.listRoles();
  }

  @Override
  @GHReadonlyTransaction
  public Role getRole(AuthCtx authCtx, String roleId) throws IOException, UnauthorizedException {
    permissionsService.checkAdmin(authCtx);
    return rolesDataService.getRole(roleId);
  }

  @Override
  @GHWriteTransaction
  public Role createRole(AuthCtx authCtx, Role role, String newIdentifier) throws IOException, UnauthorizedException {
    permissionsService.checkAdmin(authCtx);

    // A new role must arrive without an id, because the id is always derived from newIdentifier.
    if (role.id != null) {
      throw new ValidationException("Artifact ID cannot be set in creation");
    }
    // The id is built before the duplicate check because exists() needs the final role id, and
    // validation below then sees the role with its id already set.
    role.id = IdentifiersUtils.buildRoleId(newIdentifier);

    if (roleDAO.exists(role.id)) {
      throw new ValidationException("Role ID already exists: " + role.id);
    }

    roleValidationService.validateRole(role);

    // newIdentifier is passed on again, next to a role that already carries the id built from it.
    return rolesDataService.createRole(role, newIdentifier);
  }

  @Override
  @GHWriteTransaction
  public Role saveRole(AuthCtx authCtx, Role role) throws IOException, UnauthorizedException {
    permissionsService.checkAdmin(authCtx);

    // Save is for existing roles only; an id the DAO does not know is rejected before validation
    // or persistence.
    if (!roleDAO.exists(role.id)) {
      throw new ValidationException("Role does not exist: " + role.id);
    }

    roleValidationService.validateRole(role);

    return rolesDataService.saveRole(role);
  }

  @Override
  @GHWriteTransaction
  public void deleteRole(AuthCtx authCtx, String roleId) throws IOException, UnauthorizedException {
    permissionsService.checkAdmin(authCtx);
    // Unlike save, no existence check is made here, so an unknown roleId is handled by the data
    // service.
    rolesDataService.deleteRole(roleId);
  }
}
