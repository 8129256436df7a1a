package com.daltetra.dip.server.api.projects;

import com.daltetra.dip.coremodel.SerializedProject;

import java.util.ArrayList;
import java.util.List;

/**
 * The part of a project's settings that says who may do what on it: its owner, its permission
 * items and who may see its dashboards.
 */
public class ProjectPermissions {
    public String owner;
    public List<SerializedProject.PermissionItem> permissions = new ArrayList<>();
    public SerializedProject.AdditionalDashboardUsers additionalDashboardUsers = new SerializedProject.AdditionalDashboardUsers();
    public SerializedProject.ProjectDashboardAuthorizations dashboardAuthorizations = new SerializedProject.ProjectDashboardAuthorizations();
}
