/*
 * Watches permission changes for chosen logins across all projects. The user hook passes the login
 * list to UsersService, which returns enabled users only, and the project hook lists every
 * project.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.UsersService;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class UserPermissionsWatcher extends PermissionsWatcher {
    @Autowired private ProjectsService projectsService;
    @Autowired private UsersService usersService;

    private final List<String> logins;

    public UserPermissionsWatcher(List<String> logins) {
        SpringUtils.getInstance().autowire(this);
        this.logins = logins;
    }

    /**
     * Delegates with a one-element list, so the single-login and list forms share one code path.
     */
    public UserPermissionsWatcher(String login) {
        this(Collections.singletonList(login));
    }

    @Override
    protected List<SerializedProject> getProjectsUnsafe() throws IOException {
        return projectsService.listAllUnsafe();
    }

    @Override
    protected List<UsersDAO.User> getUsersUnsafe() throws IOException {
        // The same login list is used for both snapshots, so the watched set only changes if a
        // user's enabled state or existence changes.
        return usersService.getUsersInternalUnsafeEnabledOnlyByLogins(logins);
    }
}
