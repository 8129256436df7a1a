/*
 * Watches permission changes on a single project for every enabled user. The project hook returns
 * that project alone, or an empty list when it cannot be found, and the user hook lists all
 * enabled users.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.UsersService;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class ProjectPermissionsWatcher extends PermissionsWatcher {
    @Autowired private ProjectsService projectsService;
    @Autowired private UsersService usersService;

    private final String projectKey;

    public ProjectPermissionsWatcher(String projectKey) {
        // Fills the Autowired fields, since PermissionsWatchersService creates this with new; the
        // services must be set before start() calls the hooks.
        SpringUtils.getInstance().autowire(this);
        this.projectKey = projectKey;
    }

    @Override
    protected List<SerializedProject> getProjectsUnsafe() throws IOException {
        SerializedProject project = projectsService.getOrNullUnsafe(projectKey);
        // A missing project, for example one deleted during the transaction, gives an empty list
        // instead of a null entry.
        if (project == null) {
            return Collections.emptyList();
        } else {
            return Lists.newArrayList(project);
        }
    }

    @Override
    protected List<UsersDAO.User> getUsersUnsafe() throws IOException {
        return usersService.listUsersInternalUnsafeEnabledOnly();
    }
}
