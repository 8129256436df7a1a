/*
 * Declares role lookups that each take the caller's AuthCtx and may throw UnauthorizedException as
 * well as IOException.
 */
package com.daltetra.gh.core.services.roles;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.roles.Role;

import java.io.IOException;
import java.util.List;

public interface IRolesService {

    List<Role> listRoles(AuthCtx applicationAuthCtx) throws IOException, UnauthorizedException;
    Role getRole(AuthCtx applicationAuthCtx, String roleId) throws IOException, UnauthorizedException;
}
