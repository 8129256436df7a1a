/*
 * PermissionsWatcher that narrows the watched users to enabled members of one group, while still
 * taking every project. The constructor autowires the services before storing the group name. The
 * two overrides then read from those services, so they depend on construction having finished.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.UsersService;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * PermissionsWatcher for a group of users.
 */
public class GroupPermissionsWatcher extends PermissionsWatcher {

    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private UsersService usersService;

    private final String groupName;

    public GroupPermissionsWatcher(String groupName) {
        super();
        // Fills the @Autowired fields; without this call projectsService and usersService would
        // stay null when the overrides run.
        SpringUtils.getInstance().autowire(this);
        this.groupName = groupName;
    }

    @Override
    protected List<SerializedProject> getProjectsUnsafe() throws IOException {
        return projectsService.listAllUnsafe();
    }

    @Override
    protected List<UsersDAO.User> getUsersUnsafe() throws IOException {
        return usersService.listUsersInternalUnsafeEnabledOnlyForGroup(groupName);
    }
}
