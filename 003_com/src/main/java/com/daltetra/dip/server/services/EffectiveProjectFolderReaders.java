package com.daltetra.dip.server.services;

import java.util.Set;
import java.util.TreeSet;

/**
 * The groups and users that can read through a project folder (its permissions, its owner, the
 * projects in it and its subfolders), or the mark that a project there has a limited visibility,
 * in which case the lists are not complete.
 */
public class EffectiveProjectFolderReaders {
    public Set<String> groups = new TreeSet<>();
    public Set<String> users = new TreeSet<>();
    public boolean containsLimitedVisibilityProject;

    public void addGroup(String group) {
        groups.add(group);
    }

    public void addUser(String user) {
        users.add(user);
    }

    public void setContainsLimitedVisibilityProject() {
        containsLimitedVisibilityProject = true;
    }

    public boolean getContainsLimitedVisibilityProject() {
        return containsLimitedVisibilityProject;
    }

    /**
     * Adds the readers of a subfolder.
     */
    public void add(EffectiveProjectFolderReaders other) {
        groups.addAll(other.groups);
        users.addAll(other.users);
        containsLimitedVisibilityProject |= other.containsLimitedVisibilityProject;
    }
}
