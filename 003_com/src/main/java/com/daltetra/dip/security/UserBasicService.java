/*
 * Computes the permissions a user or list of group names gets by combining every matching group
 * with union.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.dao.UsersDAO;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserBasicService {

    @Autowired
    private UsersDAO dao;

    public UsersDAO.GroupPermissions getUserEffectiveGroupPermissions(UsersDAO.User user) throws IOException {
        return getEffectiveGroupPermissions(user.groups);
    }

    public UsersDAO.GroupPermissions getEffectiveGroupPermissions(List<String> groups) throws IOException {
        // Starts from the base value for a union, so an empty or unmatched list returns that base;
        // names with no group in the DAO are skipped.
        UsersDAO.GroupPermissions computed = UsersDAO.GroupPermissions.baseGroupPermissionsForUnion();
        for (UsersDAO.Group group : dao.listGroupsUnsafe()) {
            if (groups.contains(group.name)) {
                computed = computed.union(group);
            }
        }

        return computed;
    }
}
