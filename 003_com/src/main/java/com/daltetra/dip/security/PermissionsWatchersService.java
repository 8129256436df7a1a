/*
 * Factory methods that build a watcher for one project, one or several logins, or a group, call
 * start() right away so the start snapshot is taken, and return it. The caller makes its
 * permission changes and then calls stop() on the returned watcher to compute and publish the
 * diff.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class PermissionsWatchersService {
    public PermissionsWatcher startProjectWatch(String projectKey) throws IOException {
        logger.info("Start project permissions watch: " + projectKey);
        PermissionsWatcher watcher = new ProjectPermissionsWatcher(projectKey);
        watcher.start();
        return watcher;
    }

    /**
     * Wraps the login in a one-element list, so it behaves the same as the list overload with one
     * entry.
     */
    public PermissionsWatcher startUserWatch(String login) throws IOException {
        logger.info("Start single user permissions watch: " + login);
        PermissionsWatcher watcher = new UserPermissionsWatcher(login);
        watcher.start();
        return watcher;
    }

    public PermissionsWatcher startUserWatch(List<String> logins) throws IOException {
        logger.info("Start multiple users permissions watch: " + logins);
        PermissionsWatcher watcher = new UserPermissionsWatcher(logins);
        watcher.start();
        return watcher;
    }

    public PermissionsWatcher startGroupWatch(String groupName) throws IOException {
        logger.info("Start group permissions watch: " + groupName);
        // Group-scoped watching is chosen only through this method; the watcher is started before
        // it is returned.
        PermissionsWatcher watcher = new GroupPermissionsWatcher(groupName);
        watcher.start();
        return watcher;
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.security.permissionswatcher");
}
