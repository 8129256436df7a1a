/*
 * Names the privileges that can be granted at each securable level, one enum per level: project,
 * code env, cluster, code studio template, plugin and its presets and parameter sets, dataset,
 * project folder, workspace, data collection and labeling.
 */
package com.daltetra.dip.security;

import com.daltetra.j2ts.annotations.UIModel;

public class Privileges {
    public enum ProjectLevelPrivilegeType {
        ADMIN, EDIT_PERMISSIONS,

        READ_CONF, WRITE_CONF,
        EXPORT_DATASETS_DATA,
        READ_DASHBOARDS, WRITE_DASHBOARDS, MODERATE_DASHBOARDS,
        RUN_SCENARIOS, MANAGE_DASHBOARD_AUTHORIZATIONS, MANAGE_EXPOSED_ELEMENTS, MANAGE_ADDITIONAL_DASHBOARD_USERS,
        SHARE_TO_WORKSPACES, PUBLISH_TO_DATA_COLLECTIONS, EXECUTE_APP;
    }

    public enum CodeEnvLevelPrivilegeType {
        MANAGE_USERS, USE, UPDATE;
    }

    /**
     * Declares the same three names as CodeEnvLevelPrivilegeType but in another order, so matching
     * constants have different ordinal values.
     */
    public enum ClusterLevelPrivilegeType {
        USE, UPDATE, MANAGE_USERS;
    }

    public enum CodeStudioTemplatePrivilegeType {
        USE, UPDATE;
    }

    public enum PluginLevelPrivilegeType {
        ADMIN, COMPONENTS_VIEWER
    }

    public enum PluginPresetLevelPrivilegeType {
        USE
    }

    public enum PluginParameterSetLevelPrivilegeType {
        OVERRIDE, INLINE
    }

    /**
     * Each dataset privilege carries the project privilege it depends on: READ_DATA, READ_METADATA
     * and READ_SCHEMA need READ_CONF, and the three WRITE ones need WRITE_CONF.
     */
    public enum DatasetLevelPrivilegeType {
        READ_DATA(ProjectLevelPrivilegeType.READ_CONF),
        WRITE_DATA(ProjectLevelPrivilegeType.WRITE_CONF),
        READ_METADATA(ProjectLevelPrivilegeType.READ_CONF),
        WRITE_METADATA(ProjectLevelPrivilegeType.WRITE_CONF),
        READ_SCHEMA(ProjectLevelPrivilegeType.READ_CONF),
        WRITE_SCHEMA(ProjectLevelPrivilegeType.WRITE_CONF),
        ;

        /**
         * Set once per constant by the constructor; every constant declares a value.
         */
        public final ProjectLevelPrivilegeType requiredProjectPrivilege;

        DatasetLevelPrivilegeType(ProjectLevelPrivilegeType requiredProjectPrivilege) {
            this.requiredProjectPrivilege = requiredProjectPrivilege;
        }
    }

    public enum ProjectFolderLevelPrivilegeType {
        READ, WRITE_CONTENTS, ADMIN
    }

    /**
     * WorkspaceLevelPrivilegeType and DataCollectionLevelPrivilegeType carry UIModel; the other
     * enums here do not.
     */
    @UIModel
    public enum WorkspaceLevelPrivilegeType {
        READ, WRITE, ADMIN
    }

    @UIModel
    public enum DataCollectionLevelPrivilegeType {
        READ, WRITE, ADMIN
    }

    public enum LabelingLevelPrivilegeType {
        READ, ANNOTATE, REVIEW, READ_CONF, WRITE_CONF
    }
}
