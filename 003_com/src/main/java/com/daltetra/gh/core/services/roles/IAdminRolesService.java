package com.daltetra.gh.core.services.roles;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.roles.Role;

import java.io.IOException;
import java.util.List;

/**
 * Role management restricted to admins, where each method throws UnauthorizedException for
 * non-admin callers.
 */
public interface IAdminRolesService {
  List<Role> listRoles(AuthCtx authCtx) throws IOException, UnauthorizedException;

  Role getRole(AuthCtx authCtx, String roleId) throws IOException, UnauthorizedException;

  /**
   * role.id must be null on input, because the id is built from newIdentifier.
   */
  Role createRole(AuthCtx authCtx, Role role, String newIdentifier) throws IOException, UnauthorizedException;

  /**
   * Modify the given role and persist it.
   *
   * @param authCtx the AuthCtx object
   * @param role the mutated Role
   * @return the saved Role
   * @throws IOException If an error happens
   * @throws UnauthorizedException If the user does not have permission to modify this object
   */
  Role saveRole(AuthCtx authCtx, Role role) throws IOException, UnauthorizedException;

  void deleteRole(AuthCtx authCtx, String roleId) throws IOException, UnauthorizedException;
}
