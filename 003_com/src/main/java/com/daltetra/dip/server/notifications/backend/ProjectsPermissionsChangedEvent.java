/*
 * Carries a diff of permission changes across projects and the login of the user who caused them.
 * It does not implement UserEvent, so the triggering user is reachable only through
 * getTriggeringUser, not getUserLogin.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.security.PermissionsWatcher;

public class ProjectsPermissionsChangedEvent extends BackendEvent {
    public static final String NAME = "project-permissions-changed";

    public final PermissionsWatcher.ProjectsPermissionChanges diff;
    private final String triggeringUser;

    public ProjectsPermissionsChangedEvent(PermissionsWatcher.ProjectsPermissionChanges diff, String triggeringUser) {
        this.diff = diff;
        this.triggeringUser = triggeringUser;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getTriggeringUser() {
        return triggeringUser;
    }
}
