package com.daltetra.gh.core.services.roles;

import com.daltetra.gh.core.models.roles.Role;

import java.io.IOException;
import java.util.List;

public interface IRolesDataService {

    List<Role> listRoles() throws IOException;

    /**
     * RolesDataService returns null rather than throwing when no role has this id.
     */
    Role getRole(String roleId) throws IOException;

    Role createRole(Role role, String roleId) throws IOException;

    Role saveRole(Role role) throws IOException;

    /**
     * Creates the role if it doesn't exist yet, else saves it.
     */
    Role upsertRole(Role role) throws IOException;

    void deleteRole(String roleId) throws IOException;

}
