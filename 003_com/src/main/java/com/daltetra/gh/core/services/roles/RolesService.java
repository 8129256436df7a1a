/*
 * Serves role reads by delegating to IRolesDataService inside @GHReadonlyTransaction methods and
 * returning its results directly.
 */
package com.daltetra.gh.core.services.roles;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.roles.Role;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.validation.IRoleValidationService;
import com.daltetra.gh.security.IPermissionsService;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RolesService implements IRolesService {

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private IRoleValidationService roleValidationService;

    @Autowired
    private IRolesDataService rolesDataService;

    @Override
    @GHReadonlyTransaction
    public List<Role> listRoles(AuthCtx applicationAuthCtx) throws IOException, UnauthorizedException {
        // The readonly transaction opened here is what the data service's @GHMandatoryTransaction
        // methods run inside.
        return rolesDataService.listRoles();
    }

    @Override
    @GHReadonlyTransaction
    public Role getRole(AuthCtx applicationAuthCtx, String roleId) throws IOException, UnauthorizedException {
        // roleId goes straight through, so the result for an unknown id is whatever the data
        // service lookup returns.
        return rolesDataService.getRole(roleId);
    }


}
