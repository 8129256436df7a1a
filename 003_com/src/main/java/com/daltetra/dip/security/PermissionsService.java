/*
 * Decides whether an authentication context may act on projects, datasets, code envs, clusters,
 * Code Studio templates, plugins with their presets and parameter sets, project folders and
 * labeling tasks, and on a set of instance-wide actions. Each has* method first loads the stored
 * definition of the object through an injected DAO or service, turning read failures into an
 * UnauthorizedException with code "check-failed". It then branches on the context's auth source:
 * configurable API keys are answered mostly by the key's own grants, while personal API keys and
 * UI users go through admin status, ownership, per-user or per-group permission items and default
 * permissions. The check* methods loop over the requested privileges and throw on the first
 * refusal, the static permissionItemIncludes overloads hold the implication rules inside one
 * permission item, and project-level grants pass through custom policy hooks. Each switch on the
 * auth source throws an Error for NONE.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClustersService;
import com.daltetra.dip.code.AutomationNodeCodeEnvsAccessService;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.DesignNodeCodeEnvsAccessService;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.DSSConnection.ConnectionUsableBy;
import com.daltetra.dip.coremodel.ProjectFolder;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedProject.AdditionalDashboardUser;
import com.daltetra.dip.coremodel.SerializedProject.PermissionItem;
import com.daltetra.dip.coremodel.SerializedProject.ProjectAppType;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.CodeStudioTemplatesDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.labeling.LabelingTask.LabelingPermissionItem;
import com.daltetra.dip.labeling.LabelingTasksDAO;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.model.ParameterSetSettings;
import com.daltetra.dip.plugins.model.PluginSettings;
import com.daltetra.dip.plugins.presets.LoadedParameterSet;
import com.daltetra.dip.plugins.presets.PluginParameterSetsService;
import com.daltetra.dip.plugins.presets.PluginPreset;
import com.daltetra.dip.security.Privileges.ClusterLevelPrivilegeType;
import com.daltetra.dip.security.Privileges.CodeEnvLevelPrivilegeType;
import com.daltetra.dip.security.Privileges.CodeStudioTemplatePrivilegeType;
import com.daltetra.dip.security.Privileges.DatasetLevelPrivilegeType;
import com.daltetra.dip.security.Privileges.LabelingLevelPrivilegeType;
import com.daltetra.dip.security.Privileges.PluginLevelPrivilegeType;
import com.daltetra.dip.security.Privileges.PluginParameterSetLevelPrivilegeType;
import com.daltetra.dip.security.Privileges.PluginPresetLevelPrivilegeType;
import com.daltetra.dip.security.Privileges.ProjectFolderLevelPrivilegeType;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.Privileges.WorkspaceLevelPrivilegeType;
import com.daltetra.dip.security.model.ConfigurablePublicAPIKey;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service, so one instance is shared by all callers; apart from the static
 * logger, its only fields are the injected collaborators below.
 */
@Service
public class PermissionsService implements IPermissionsService {

    /**
     * Source of SerializedProject definitions, read through getSerializedProject by every project,
     * dataset, labeling and folder check.
     */
    @Autowired
    private ProjectsDAO projectsDAO;

    @Autowired
    private ConnectionsService connectionsService;
    /**
     * Used by getCodeEnvForPermissionCheck when the node type is AUTOMATION.
     */
    @Autowired
    private AutomationNodeCodeEnvsAccessService automationNodeCodeEnvsService;
    /**
     * Used by getCodeEnvForPermissionCheck when the node type is DESIGN.
     */
    @Autowired
    private DesignNodeCodeEnvsAccessService designNodeCodeEnvsService;
    @Autowired
    private ClustersService clusterService;

    /**
     * Consulted only by checkProjectPrivileges, for WRITE_CONF, WRITE_DASHBOARDS and
     * MANAGE_DASHBOARD_AUTHORIZATIONS when its licensing flag is on.
     */
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    /**
     * Loads project folders and tells whether a folder is the root or an app-instance folder,
     * which changes the rules in hasProjectFolderPrivilege.
     */
    @Autowired
    private ProjectFoldersService projectFoldersService;

    /**
     * Gives plugin settings (instance and project level) and whether a plugin is installed in
     * development mode, which opens extra grants for plugin developers.
     */
    @Autowired
    private IPluginsRegistryService pluginsRegistryService;
    /**
     * Finds presets by name or parameter set id and builds the type string that configurable API
     * keys use for parameter set grants.
     */
    @Autowired
    private PluginParameterSetsService pluginParameterSetsService;

    /**
     * Answers workspace-level READ and whether an object is readable through some workspace, used
     * only by hasReadDashboardPermission.
     */
    @Autowired
    private IWorkspacePermissionsService workspacePermissionsService;

    @Autowired
    private CodeStudioTemplatesDAO codeStudioTemplatesDAO;

    @Autowired
    private LabelingTasksDAO labelingTasksDAO;

    /**
     * Used only in the READ walk of hasProjectFolderPrivilege, to count a project as readable when
     * it is visible under the general settings.
     */
    @Autowired
    private ProjectsService projectsService;

    /**
     * Every builtin project grant for a user, a personal key or a non-global-admin configurable
     * key is passed through these hooks via hasCustomHookAccess before being returned as true.
     */
    @Autowired
    private CustomPolicyHooksRegistry customPolicyHooksRegistry;

    /* ************************************************************************************************* */
    /* ***************************************** Datasets ********************************************** */
    /* ************************************************************************************************* */

    @Override
    public boolean hasDatasetPrivilege(AuthCtx u, DatasetLoc loc, DatasetLevelPrivilegeType privilegeType) throws DKUSecurityException {
        // The context is cast to DSSAuthCtx up front; any other AuthCtx implementation raises a
        // ClassCastException here, before the auth source is examined.
        DSSAuthCtx du = (DSSAuthCtx) u;
        switch (u.getAuthSource()) {
        case CONFIGURABLE_API_KEY_PROJECT:
        case CONFIGURABLE_API_KEY_GLOBAL:
            ConfigurablePublicAPIKey cpa = du.getAsConfigurableAPIKey();
            // The key must carry the dataset privilege itself for this dataset; global admin keys
            // stop there, while other keys still have to pass the custom hooks for the project
            // privilege the dataset privilege maps to.
            if (cpa.hasEffectiveDatasetPrivilege(privilegeType, loc)) {
                if (cpa.isGlobalAdmin()) {
                    return true;
                } else {
                    SerializedProject sp = getSerializedProject(loc.getProjectKey());
                    return hasCustomHookAccess(u, sp, privilegeType.requiredProjectPrivilege);
                }
            } else {
                return false;
            }
        // For users and personal keys a dataset privilege is reduced to
        // privilegeType.requiredProjectPrivilege on the dataset's project, so dataset-specific
        // grants play no part and the result is whatever hasProjectPrivilege returns.
        case PERSONAL_API_KEY:
        case USER_FROM_UI:
            String login = u.getAssociatedDSSUser();
            assert login != null;
            return hasProjectPrivilege(u, loc.getProjectKey(), privilegeType.requiredProjectPrivilege);
        case NONE:
            throw new Error("cannot check permissions on a NONE context");
        }

        // Only reached if the auth source matches none of the cases above.
        throw new Error("unreachable");
    }

    @Override
    public void checkDatasetPrivileges(AuthCtx u, DatasetLoc loc, DatasetLevelPrivilegeType... privileges) throws DKUSecurityException {
        // All listed privileges must be held; the first missing one throws and the rest are not
        // evaluated, and an empty list passes without any check.
        for (DatasetLevelPrivilegeType p : privileges) {
            if (!hasDatasetPrivilege(u, loc, p)) {
                throw new UnauthorizedException("Action on dataset forbidden", "dataset-action-denied");
            }
        }
    }


    /* ************************************************************************************************* */
    /* ***************************************** Projects ********************************************** */
    /* ************************************************************************************************* */

    public static void makeEffective(PermissionItem item) {
        // Widens a project permission item in place by setting the flags its strongest granted
        // flag implies; flags are only ever set, never cleared. Only the first matching branch
        // runs, so for an item with moderateDashboards alone the result gains readDashboards and
        // writeDashboards, while an item with readProjectContent and shareToWorkspaces takes the
        // readProjectContent branch and gets readDashboards and executeApp but not
        // manageDashboardAuthorizations.
        if (item.admin) {
            item.readProjectContent = true;
            item.writeProjectContent = true;
            item.exportDatasetsData = true;
            item.publishToDataCollections = true;
            item.shareToWorkspaces = true;
            item.readDashboards = true;
            item.writeDashboards = true;
            item.moderateDashboards = true;
            item.runScenarios = true;
            item.manageDashboardAuthorizations = true;
            item.manageExposedElements = true;
            item.manageAdditionalDashboardUsers = true;
            item.executeApp = true;
        } else if(item.writeProjectContent){
            item.readProjectContent = true;
            item.readDashboards = true;
            item.writeDashboards = true;
            item.moderateDashboards = true;
            item.runScenarios = true;
            item.executeApp = true;
        }  else if(item.readProjectContent){
            item.readDashboards = true;
            item.executeApp = true;
        } else if (item.writeDashboards){
            item.readDashboards = true;
        } else if (item.moderateDashboards){
            item.readDashboards = true;
            item.writeDashboards = true;
        } else if (item.shareToWorkspaces || item.publishToDataCollections) {
            item.readProjectContent = true;
            item.readDashboards = true;
            item.manageDashboardAuthorizations = true;
        }
    }

    /**
     * Computes the project-level implication rules from the raw flags, so it gives the right
     * answer whether or not makeEffective was applied first. For an item with only
     * shareToWorkspaces, READ_CONF, READ_DASHBOARDS, MANAGE_DASHBOARD_AUTHORIZATIONS and
     * SHARE_TO_WORKSPACES are true while WRITE_CONF and PUBLISH_TO_DATA_COLLECTIONS are false.
     * ADMIN comes only from the admin flag, and a privilege without a case here throws an Error.
     */
    public static boolean permissionItemIncludes(PermissionItem item, ProjectLevelPrivilegeType privilege) {
        switch (privilege) {
        case ADMIN:
            return item.admin;
        case MANAGE_DASHBOARD_AUTHORIZATIONS:
            return item.admin || item.manageDashboardAuthorizations || item.shareToWorkspaces || item.publishToDataCollections;
        case MANAGE_EXPOSED_ELEMENTS:
            return item.admin || item.manageExposedElements;
        case MANAGE_ADDITIONAL_DASHBOARD_USERS:
            return item.admin || item.manageAdditionalDashboardUsers;
        case RUN_SCENARIOS:
            return item.admin || item.writeProjectContent || item.runScenarios;
        case READ_CONF:
            return item.admin || item.writeProjectContent || item.readProjectContent || item.shareToWorkspaces || item.publishToDataCollections;
        case PUBLISH_TO_DATA_COLLECTIONS:
            return item.admin || item.publishToDataCollections;
        case SHARE_TO_WORKSPACES:
            return item.admin || item.shareToWorkspaces;
        case WRITE_CONF:
            return item.admin || item.writeProjectContent;
        case WRITE_DASHBOARDS:
            return item.admin || item.writeProjectContent || item.moderateDashboards || item.writeDashboards;
        case MODERATE_DASHBOARDS:
            return item.admin || item.writeProjectContent || item.moderateDashboards;
        case READ_DASHBOARDS:
            return item.admin || item.writeProjectContent || item.readProjectContent || item.moderateDashboards || item.writeDashboards
                    || item.readDashboards || item.shareToWorkspaces || item.publishToDataCollections;
        case EXPORT_DATASETS_DATA:
            return item.admin || item.exportDatasetsData;
        case EXECUTE_APP:
            return item.admin || item.writeProjectContent || item.readProjectContent || item.executeApp;
        default:
            throw new Error("forbidden");
        }
    }

    /**
     * Code env levels form a ladder: manageUsers implies update, which implies use. An item with
     * only update=true grants USE and UPDATE but not MANAGE_USERS.
     */
    public static boolean permissionItemIncludes(CodeEnvModel.PermissionItem item, CodeEnvLevelPrivilegeType privilege) {
        switch (privilege) {
        case USE:
            return item.use || item.update || item.manageUsers;
        case UPDATE:
            return item.update || item.manageUsers;
        case MANAGE_USERS:
            return item.manageUsers;
        default:
            throw new Error("forbidden");
        }
    }

    /**
     * Same three-step ladder as for code envs: manageUsers covers UPDATE and USE, update covers
     * USE.
     */
    public static boolean permissionItemIncludes(Cluster.PermissionItem item, ClusterLevelPrivilegeType privilege) {
        switch (privilege) {
        case USE:
            return item.use || item.update || item.manageUsers;
        case UPDATE:
            return item.update || item.manageUsers;
        case MANAGE_USERS:
            return item.manageUsers;
        default:
            throw new Error("forbidden");
        }
    }

    /**
     * Template items have two levels only: update implies use, and there is no manage-users level.
     */
    public static boolean permissionItemIncludes(com.daltetra.dip.codestudio.template.CodeStudioTemplate.PermissionItem item,
            CodeStudioTemplatePrivilegeType privilege) {
        switch (privilege) {
            case USE:
                return item.use || item.update;
            case UPDATE:
                return item.update;
            default:
                throw new Error("forbidden");
        }
    }

    /**
     * Folder levels form a ladder: admin covers WRITE_CONTENTS and READ, writeContents covers
     * READ, and read covers only READ.
     */
    public static boolean permissionItemIncludes(ProjectFolder.PermissionItem item, ProjectFolderLevelPrivilegeType privilege) {
        switch(privilege) {
            case ADMIN:
                return item.admin;
            case WRITE_CONTENTS:
                return item.admin || item.writeContents;
            case READ:
                return item.admin || item.writeContents || item.read;
            default:
                throw new Error("forbidden");
        }
    }

    /**
     * Plugin items express a single privilege, ADMIN, taken directly from the admin flag.
     */
    public static boolean permissionItemIncludes(PluginSettings.PermissionItem item, PluginLevelPrivilegeType privilege) {
        switch (privilege) {
        case ADMIN:
            return item.admin;
        default:
            throw new Error("forbidden");
        }
    }
    /**
     * Preset items express only USE, taken directly from the use flag.
     */
    public static boolean permissionItemIncludes(PluginPreset.PermissionItem item, PluginPresetLevelPrivilegeType privilege) {
        switch (privilege) {
        case USE:
            return item.use;
        default:
            throw new Error("forbidden");
        }
    }
    /**
     * The two parameter set privileges map to independent flags; granting one never implies the
     * other.
     */
    public static boolean permissionItemIncludes(ParameterSetSettings.PermissionItem item, PluginParameterSetLevelPrivilegeType privilege) {
        switch (privilege) {
        case OVERRIDE:
            return item.definableAtProjectLevel;
        case INLINE:
            return item.definableInline;
        default:
            throw new Error("forbidden");
        }
    }
    /**
     * Used only by hasLabelingTaskPrivilege. Both review and annotate give READ and ANNOTATE, only
     * review gives REVIEW, and WRITE_CONF and READ_CONF are never granted by a task item. The
     * switch has no default, so any other value falls through to the Error below.
     */
    private static boolean permissionItemIncludes(LabelingTask.LabelingPermissionItem item, LabelingLevelPrivilegeType privilege) {
        switch(privilege) {
            case ANNOTATE:
            case READ:
                return item.review || item.annotate;
            case REVIEW:
                return item.review;
            // no config tasks can be edited here, only via project config
            case WRITE_CONF:
            case READ_CONF:
                return false;

        }
        throw new Error("forbidden");
    }


    @Override
    public boolean hasAnyProjectAccess(AuthCtx u, String projectKey) throws DKUSecurityException {

        // Either privilege counts as access; the second check runs only if the first fails, and
        // each call loads the project again by key.
        return hasProjectPrivilege(u, projectKey, ProjectLevelPrivilegeType.READ_DASHBOARDS) ||
                hasProjectPrivilege(u, projectKey, ProjectLevelPrivilegeType.READ_CONF);
    }

    @Override
    public boolean hasAnyProjectAccess(AuthCtx u, SerializedProject serializedProject) throws DKUSecurityException {

        // Same rule as the key-based overload, but on an already loaded project, so no extra read
        // happens; the folder READ walk relies on this form.
        return hasProjectPrivilege(u, serializedProject, ProjectLevelPrivilegeType.READ_DASHBOARDS) ||
                hasProjectPrivilege(u, serializedProject, ProjectLevelPrivilegeType.READ_CONF);
    }

    @Override
    public boolean hasCustomProjectAccess(AuthCtx u, String projectKey, ProjectLevelPrivilegeType privilege) throws DKUSecurityException {
        // Asks only the custom hooks, with none of the builtin owner, item or admin rules applied.
        return hasCustomHookAccess(u, getSerializedProject(projectKey), privilege);
    }

    @Override
    public boolean hasProjectPrivilege(AuthCtx u, String projectKey, ProjectLevelPrivilegeType privilege) throws DKUSecurityException {
        assert u != null;
        // A project that cannot be read fails with "check-failed" from getSerializedProject
        // instead of returning false.
        return hasProjectPrivilege(u, getSerializedProject(projectKey), privilege);
    }

    /**
     * Turns an IOException from the project read into an UnauthorizedException, so a storage
     * problem denies access rather than surfacing an IO error; other exceptions from the DAO are
     * not caught here.
     */
    private SerializedProject getSerializedProject(String projectKey) throws UnauthorizedException {
        try {
            SerializedProject sp = projectsDAO.getMandatoryUnsafe(projectKey);
            return sp;
        } catch (IOException e) {
            logger.error("Failed to read project permissions", e);
            throw new UnauthorizedException("Failed to read project permissions", "check-failed", e);
        }
    }

    @Override
    public boolean hasProjectPrivilege(AuthCtx u, SerializedProject sp, ProjectLevelPrivilegeType privilege) throws DKUSecurityException {
        assert u != null;

        switch (u.getAuthSource()) {
        case CONFIGURABLE_API_KEY_PROJECT:
        case CONFIGURABLE_API_KEY_GLOBAL:
            ConfigurablePublicAPIKey cpa = ((DSSAuthCtx) u).getAsConfigurableAPIKey();
            // A configurable key needs its own grant for this project key first; global admin keys
            // are then accepted without hooks, and others are subject to the custom hooks.
            if (cpa.hasProjectPrivilege(privilege, sp.projectKey)) {
                if (cpa.isGlobalAdmin()) {
                    return true;
                } else {
                    return hasCustomHookAccess(u, sp, privilege);
                }
            }
            return false;
        case PERSONAL_API_KEY:
        case USER_FROM_UI:

            // Admins return before any hook is consulted, so custom hooks can never deny an admin.
            if(isAdmin(u)) {
                return true;
            }

            String login = u.getAssociatedDSSUser();
            assert login != null;
            String dssUser = u.getAssociatedDSSUserMand();

            // For owner: only allowed by custom hooks - builtin roles are not applicable.
            if (dssUser.equals(sp.owner)) {
                return hasCustomHookAccess(u, sp, privilege);
            }

            // Per-user items are scanned before group items; the first item that includes the
            // privilege ends the search with the hook's answer, so a later matching item cannot
            // override a hook refusal.
            for (PermissionItem pi : sp.permissions) {
                if (dssUser.equals(pi.user) && permissionItemIncludes(pi, privilege)) {
                    return hasCustomHookAccess(u, sp, privilege);
                }
            }

            // The outer loop runs over the caller's groups and the inner one over the project's
            // items, so any item naming any of those groups is enough.
            for (String gid : u.getGroups()) {
                for (PermissionItem pi : sp.permissions) {
                    if (gid.equals(pi.group) && permissionItemIncludes(pi, privilege)) {
                        return hasCustomHookAccess(u, sp, privilege);
                    }
                }
            }
            // The additional dashboard users list grants READ_DASHBOARDS only; requests for any
            // other privilege ignore it.
            if (privilege == ProjectLevelPrivilegeType.READ_DASHBOARDS) {
                for (AdditionalDashboardUser adu : sp.additionalDashboardUsers.users) {
                    if (dssUser.equals(adu.login)) {
                        return hasCustomHookAccess(u, sp, privilege);
                    }
                }
            }
            // With no owner, item or dashboard-user match the answer is false without asking the
            // hooks, so within this method hooks can only narrow builtin access, never widen it.
            return false;
        case NONE:
            throw new Error("cannot check permissions on a NONE context");
        }

        throw new Error("unreachable");
    }

    private boolean hasCustomHookAccess(AuthCtx u, SerializedProject sp, ProjectLevelPrivilegeType projectLevelPrivilegeType) {
        try {
            // Any exception from the registry is caught below, logged and turned into a refusal.
            return customPolicyHooksRegistry.hasProjectPermissions(u, sp, projectLevelPrivilegeType);
        } catch (Exception e) {
            // A failing custom hook denies access
            logger.error("Failed to read custom project permissions", e);
            return false;
        }
    }

    /* ************************************************************************************************* */
    /* **************************************** Code Envs ********************************************** */
    /* ************************************************************************************************* */


    @Override
    public boolean hasAnyCodeEnvAccess(AuthCtx u, EnvLang envLang, String envName) throws DKUSecurityException {
        // Any access to a code env means holding USE.
        return hasCodeEnvPrivilege(u, envLang, envName, CodeEnvLevelPrivilegeType.USE);
    }

    @Override
    public boolean hasCodeEnvPrivilege(AuthCtx u, EnvLang envLang, String envName, CodeEnvLevelPrivilegeType privilege) throws DKUSecurityException {
        assert u != null;

        // The instance-level code env management permission is checked before the env is loaded,
        // so such a caller gets true even when the env name does not resolve.
        if (((DSSAuthCtx) u).getPermissions().mayManageCodeEnvs()) {
            return true;
        }

        // Fetch the actual definition of the code env
        CodeEnvModel.PermissionAndContainerConfBearingDesc desc = getCodeEnvForPermissionCheck(envLang, envName);

        // usableByAll opens USE only; UPDATE and MANAGE_USERS still need ownership or a group
        // item.
        if (privilege == CodeEnvLevelPrivilegeType.USE && desc.usableByAll) {
            return true;
        }

        switch (u.getAuthSource()) {
        case CONFIGURABLE_API_KEY_PROJECT:
        case CONFIGURABLE_API_KEY_GLOBAL:

            ConfigurablePublicAPIKey cpa = ((DSSAuthCtx) u).getAsConfigurableAPIKey();
            // For configurable keys the env's own permission list and owner are not consulted; the
            // key's global code env right or its explicit grant for this env decides.
            return cpa.mayManageCodeEnvs() || cpa.hasCodeEnvPrivilege(privilege, envLang, envName);

        case PERSONAL_API_KEY:
        case USER_FROM_UI:
            // The owner holds every code env privilege, including MANAGE_USERS.
            if(u.getAssociatedDSSUserMand().equals(desc.owner)) {
                return true;
            }
            for (String gid : u.getGroups()) {
                // Only group items are examined; code env permission items are matched by group
                // and never by user.
                for (CodeEnvModel.PermissionItem pi : desc.permissions) {
                    if (pi.group.equals(gid) && permissionItemIncludes(pi, privilege)) {
                        return true;
                    }
                }
            }
            return false;
        case NONE:
            throw new Error("cannot check permissions on a NONE context");
        }

        throw new Error("unreachable");
    }

    private CodeEnvModel.PermissionAndContainerConfBearingDesc getCodeEnvForPermissionCheck(EnvLang envLang, String envName) throws DKUSecurityException {

        try {
            CodeEnvModel.PermissionAndContainerConfBearingDesc desc;
            // The node type picks the service: automation nodes read the env root definition and
            // design nodes the env description. The Error in the default branch is not an
            // Exception, so it passes through the catch below unwrapped.
            switch (ApplicationConfigurator.getNodeType()) {
            case AUTOMATION:
                desc = automationNodeCodeEnvsService.getEnvRootDef(envLang, envName);
                break;
            case DESIGN:
                desc = designNodeCodeEnvsService.getEnvDesc(envLang, envName);
                break;
            default:
                throw new Error("unreachable");
            }

            // A missing env is turned into an exception so that, like any other read failure, it
            // leaves this method as an UnauthorizedException with code "check-failed".
            if (desc == null) {
                throw new Exception("Code env not found : " + envName);
            }

            return desc;

        } catch (Exception e) {
            throw new UnauthorizedException("Failed to read code env permissions", "check-failed", e);
        }

    }

    /* ************************************************************************************************* */
    /* ****************************************** Clusters *********************************************** */
    /* ************************************************************************************************* */

    @Override
    public boolean hasAnyClusterAccess(AuthCtx u, String clusterId) throws DKUSecurityException {
        // Any access to a cluster means holding USE.
        return hasClusterPrivilege(u, clusterId, ClusterLevelPrivilegeType.USE);
    }

    @Override
    public boolean hasClusterPrivilege(AuthCtx u, String clusterId, ClusterLevelPrivilegeType privilege) throws DKUSecurityException {
        assert u != null;

        Cluster cluster;
        try {
            // Unlike code envs, the cluster is loaded before the instance-level check, so a
            // missing or unreadable cluster fails with "check-failed" even for callers allowed to
            // manage clusters.
            cluster = clusterService.getMandatoryUnsafe(clusterId);
        } catch (Exception e) {
            throw new UnauthorizedException("Failed to read cluster permissions", "check-failed", e);

        }

        if (((DSSAuthCtx) u).getPermissions().mayManageClusters()) {
            return true;
        }

        // usableByAll opens USE only; UPDATE and MANAGE_USERS still need ownership or a group
        // item.
        if(privilege == ClusterLevelPrivilegeType.USE && cluster.usableByAll) {
            return true;
        }

        switch (u.getAuthSource()) {
        case CONFIGURABLE_API_KEY_PROJECT:
        case CONFIGURABLE_API_KEY_GLOBAL:

            ConfigurablePublicAPIKey cpa = ((DSSAuthCtx) u).getAsConfigurableAPIKey();
            // Keys are answered by their global cluster right or an explicit grant for this
            // cluster id; the cluster's own permission items are not consulted.
            return cpa.mayManageClusters() || cpa.hasClusterPrivilege(privilege, clusterId);

        case PERSONAL_API_KEY:
        case USER_FROM_UI:

            // The owner holds every cluster privilege.
            if(u.getAssociatedDSSUserMand().equals(cluster.owner)) {
                return true;
            }

            // Only group items grant cluster access; each is checked with the use ⊂ update ⊂
            // manageUsers ladder.
            for (String gid : u.getGroups()) {
                for (Cluster.PermissionItem pi : cluster.permissions) {
                    if (pi.group.equals(gid) && permissionItemIncludes(pi, privilege)) {
                        return true;
                    }
                }
            }
            return false;

        case NONE:
            throw new Error("cannot check permissions on a NONE context");
        }

        throw new Error("unreachable");
    }

    /* ************************************************************************************************* */
    /* ***************************************** Templates ********************************************* */
    /* ************************************************************************************************* */
    @Override
    public boolean hasAnyCodeStudioTemplateAccess(AuthCtx u, String codeStudioTemplateId) throws DKUSecurityException {
        // Any access to a template means holding USE.
        return hasCodeStudioTemplatePrivilege(u, codeStudioTemplateId, CodeStudioTemplatePrivilegeType.USE);
    }

    @Override
    public boolean hasCodeStudioTemplatePrivilege(AuthCtx u, String codeStudioTemplateId, CodeStudioTemplatePrivilegeType privilege) throws DKUSecurityException {
        CodeStudioTemplate codeStudioTemplate;
        try {
            // Any failure to load the template, including a missing id, becomes a "check-failed"
            // refusal.
            codeStudioTemplate = codeStudioTemplatesDAO.getMandatoryUnsafe(codeStudioTemplateId);
        } catch (Exception e) {
            throw new UnauthorizedException("Failed to read Code Studio template permissions", "check-failed", e);
        }
        return hasCodeStudioTemplatePrivilege(u, codeStudioTemplate, privilege);
    }

    @Override
    public boolean hasCodeStudioTemplatePrivilege(AuthCtx u, CodeStudioTemplate codeStudioTemplate,
            CodeStudioTemplatePrivilegeType privilege) throws DKUSecurityException  {
        assert u != null;
        // Instance-level template management or the template's default permission short-circuits
        // for every auth source, keys included. With defaultPermission set to use=true, every
        // caller gets USE but UPDATE still needs ownership, a group item or a key grant.
        if (((DSSAuthCtx) u).getPermissions().mayManageCodeStudioTemplates() ||
                permissionItemIncludes(codeStudioTemplate.defaultPermission, privilege)) {
            return true;
        }

        switch (u.getAuthSource()) {
        case CONFIGURABLE_API_KEY_PROJECT:
        case CONFIGURABLE_API_KEY_GLOBAL:

            ConfigurablePublicAPIKey cpa = ((DSSAuthCtx) u).getAsConfigurableAPIKey();
            // Keys fall back to their global template right or an explicit grant for this template
            // id.
            return cpa.mayManageCodeStudioTemplates() || cpa.hasCodeStudioTemplatePrivilege(privilege, codeStudioTemplate.id);

        case PERSONAL_API_KEY:
        case USER_FROM_UI:

            // The owner holds both USE and UPDATE.
            if (u.getAssociatedDSSUserMand().equals(codeStudioTemplate.owner)) {
                return true;
            }

            // Only group items are examined for templates; there is no per-user item check.
            for (String gid : u.getGroups()) {
                for (com.daltetra.dip.codestudio.template.CodeStudioTemplate.PermissionItem pi : codeStudioTemplate.permissions) {
                    if (pi.group.equals(gid) && permissionItemIncludes(pi, privilege)) {
                        return true;
                    }
                }
            }
            return false;

        case NONE:
            throw new Error("cannot check permissions on a NONE context");
        }

        throw new Error("unreachable");
    }

    /* ************************************************************************************************* */
    /* ********************************************* Plugins ******************************************* */
    /* ************************************************************************************************* */

    @Override
    public boolean hasAnyPluginPresetAccess(AuthCtx u, String pluginId, String projectKey, String presetName, String parameterSetId) throws DKUSecurityException {
        // Any access to a preset means holding USE.
        return hasPluginPresetPrivilege(u, pluginId, projectKey, presetName, parameterSetId, PluginPresetLevelPrivilegeType.USE);
    }

    @Override
    public boolean hasPluginPresetPrivilege(AuthCtx u, String pluginId, String projectKey, String presetName, String parameterSetId,
            PluginPresetLevelPrivilegeType privilege) throws DKUSecurityException {
        DSSAuthCtx du = (DSSAuthCtx) u;
        assert u != null;

        // Presets are looked up in the project-level plugin settings first when a project key is
        // given, then in the instance-level settings; isProjectLevel records whether the
        // project-level lookup found it, which later enables the project admin rule.
        PluginPreset preset = null;
        boolean isProjectLevel = false;
        boolean isDev;
        try {
            isDev = pluginsRegistryService.isPluginInstalledAsDev(pluginId);
            if (StringUtils.isNotBlank(projectKey)) {
                PluginSettings pluginProjectSettings = pluginsRegistryService.getProjectSettings(pluginId, projectKey);
                preset = pluginParameterSetsService.findPresetInListOfPresets(presetName, parameterSetId, pluginProjectSettings.presets);
                if (preset != null) {
                    isProjectLevel = true;
                }
            }
            if (preset == null) {
                PluginSettings pluginSettings = pluginsRegistryService.getSettings(pluginId);
                preset = pluginParameterSetsService.findPresetInListOfPresets(presetName, parameterSetId, pluginSettings.presets);
            }
            // A missing preset or unknown preset type is thrown inside the try and rewrapped by
            // the catch below, so callers see a "check-failed" refusal rather than a not-found
            // error.
            if (preset == null) {
                throw new NotFoundException("Preset " + presetName + " not found in plugin " + pluginId);
            }

            // The loaded parameter set is only checked for existence; a preset whose type matches
            // no known parameter set fails the check.
            LoadedParameterSet parameterSetDesc = pluginParameterSetsService.getOrNull(preset.type);
            if (parameterSetDesc == null) {
                throw new NotFoundException("Preset " + presetName + " is of unknown type " + preset.type);
            }

            // The plugin admin check sits inside the try, so an UnauthorizedException from reading
            // plugin settings there is also rewrapped as "check-failed".
            if (hasPluginPrivilege(u, pluginId, PluginLevelPrivilegeType.ADMIN)) {
                return true;
            }
        } catch (Exception e) {
            throw new UnauthorizedException("Failed to read preset permissions", "check-failed", e);
        }

        switch (u.getAuthSource()) {
        case CONFIGURABLE_API_KEY_PROJECT:
        case CONFIGURABLE_API_KEY_GLOBAL:
            // For keys the preset's default permission is tried first, then the key's grant for
            // the preset type, which also depends on whether the plugin is in development mode.
            if (permissionItemIncludes(preset.defaultPermission, privilege)) {
                return true;
            }

            ConfigurablePublicAPIKey cpa = du.getAsConfigurableAPIKey();
            return cpa.hasPluginPresetPrivilege(privilege, isDev, preset.type);

        case PERSONAL_API_KEY:
        case USER_FROM_UI:
            // For users the order is: admin, plugin developer on a dev plugin, project admin for a
            // project-level preset, default permission, owner, then group items; the first rule
            // that holds returns true.
            if (isAdmin(u)) {
                return true; // admins can do everything
            }

            if (isDev && du.getPermissions().mayDevelopPlugins()) {
                return true; // plugin developers can do everything on their plugin
            }

            // project admins are considered admin for this
            if (isProjectLevel && hasProjectPrivilege(u, projectKey, ProjectLevelPrivilegeType.ADMIN)) {
                return true;
            }

            // default permission suffices
            if (permissionItemIncludes(preset.defaultPermission, privilege)) {
                return true;
            }

            String login = u.getAssociatedDSSUser();
            assert login != null;

            // The owner of a preset holds USE.
            if (u.getAssociatedDSSUserMand().equals(preset.owner)) {
                return true;
            }

            // Only group items are examined for presets; the first one including the privilege
            // grants it.
            for (String gid : u.getGroups()) {
                for (PluginPreset.PermissionItem pi : preset.permissions) {
                    if (pi.group.equals(gid) && permissionItemIncludes(pi, privilege)) {
                        return true;
                    }
                }
            }
            return false;
        case NONE:
            throw new Error("cannot check permissions on a NONE context");
        }

        throw new Error("unreachable");
    }


    @Override
    public void checkPluginPrivileges(AuthCtx u, String pluginId, PluginLevelPrivilegeType... privileges) throws DKUSecurityException {
        // All listed plugin privileges must be held; the first missing one throws, and an empty
        // list passes.
        for (PluginLevelPrivilegeType p : privileges) {
            if (!hasPluginPrivilege(u, pluginId, p)) {
                throw new UnauthorizedException("Action on plugin forbidden", "plugin-action-denied");
            }
        }
    }

    @Override
    public boolean hasPluginPrivilege(AuthCtx u, String pluginId, PluginLevelPrivilegeType privilege) throws DKUSecurityException {
        DSSAuthCtx du = (DSSAuthCtx) u;
        assert u != null;

        boolean isDev;
        PluginSettings pluginSettings;
        try {
            // Both the dev flag and the instance-level plugin settings are read before any
            // decision, so a plugin that cannot be read fails every caller, admins included, with
            // "check-failed".
            isDev = pluginsRegistryService.isPluginInstalledAsDev(pluginId);
            pluginSettings = pluginsRegistryService.getSettings(pluginId);
        } catch (Exception e) {
            throw new UnauthorizedException("Failed to read preset permissions", "check-failed", e);
        }

        switch (u.getAuthSource()) {
        case CONFIGURABLE_API_KEY_PROJECT:
        case CONFIGURABLE_API_KEY_GLOBAL:

            ConfigurablePublicAPIKey cpa = du.getAsConfigurableAPIKey();
            // Keys are answered only by their own plugin grant, which takes the dev flag into
            // account.
            return cpa.hasPluginPrivilege(privilege, isDev, pluginId);

        case PERSONAL_API_KEY:
        case USER_FROM_UI:
            if (isAdmin(u)) {
                return true; // admins can do everything
            }

            // Plugin developers get everything only on plugins installed in development mode; on a
            // regular plugin they go through the default and group rules like anyone else.
            if (isDev && du.getPermissions().mayDevelopPlugins()) {
                return true; // plugin developers can do everything on their plugin
            }

            // The plugin's default permission applies to every user, so a default with admin=true
            // makes every user a plugin admin.
            if (permissionItemIncludes(pluginSettings.defaultPermission, privilege)) {
                return true;
            }

            // There is no owner rule for plugins; group items are the last source of a grant.
            for (String gid : u.getGroups()) {
                for (PluginSettings.PermissionItem pi : pluginSettings.permissions) {
                    if (pi.group.equals(gid) && permissionItemIncludes(pi, privilege)) {
                        return true;
                    }
                }
            }
            return false;
        case NONE:
            throw new Error("cannot check permissions on a NONE context");
        }

        throw new Error("unreachable");
    }

    @Override
    public void checkPluginParameterSetPrivileges(AuthCtx u, String pluginId, String parameterSetName,
            PluginParameterSetLevelPrivilegeType... privileges) throws DKUSecurityException {
        // All listed parameter set privileges must be held; the first missing one throws, and an
        // empty list passes.
        for (PluginParameterSetLevelPrivilegeType p : privileges) {
            if (!hasPluginParameterSetPrivilege(u, pluginId, parameterSetName, p)) {
                throw new UnauthorizedException("Action on plugin forbidden", "plugin-action-denied");
            }
        }
    }

    @Override
    public boolean hasPluginParameterSetPrivilege(AuthCtx u, String pluginId, String parameterSetName,
            PluginParameterSetLevelPrivilegeType privilege) throws DKUSecurityException {
        assert u != null;

        ParameterSetSettings parameterSetSettings = null;
        boolean isDev;

        try {
            isDev = pluginsRegistryService.isPluginInstalledAsDev(pluginId);
            PluginSettings pluginSettings = pluginsRegistryService.getSettings(pluginId);
            // The loop does not stop at the first match, so if several parameter sets share the
            // name the last one is used; StringUtils.equals also lets a null name match a null
            // entry name.
            for (ParameterSetSettings p : pluginSettings.parameterSets) {
                if (StringUtils.equals(parameterSetName, p.name)) {
                    parameterSetSettings = p;
                }
            }
            if (parameterSetSettings == null) {
                // parameter set settings may not exist yet; fall back to defaults
                parameterSetSettings = new ParameterSetSettings();
            }
        } catch (Exception e) {
            throw new UnauthorizedException("Failed to read preset permissions", "check-failed", e);
        }

        switch (u.getAuthSource()) {
        case CONFIGURABLE_API_KEY_PROJECT:
        case CONFIGURABLE_API_KEY_GLOBAL:
            ConfigurablePublicAPIKey cpa = ((DSSAuthCtx) u).getAsConfigurableAPIKey();
            // Keys are checked against a type string built by makeType from the plugin id and
            // parameter set name, plus the dev flag; the stored settings are not consulted for
            // keys.
            return cpa.hasPluginParameterSetPrivilege(privilege, isDev, pluginParameterSetsService.makeType(pluginId, parameterSetName));

        case PERSONAL_API_KEY:
        case USER_FROM_UI:
            // For users there is no admin or developer shortcut here; only the default permission
            // and group items can grant OVERRIDE or INLINE.
            if (permissionItemIncludes(parameterSetSettings.defaultPermission, privilege)) {
                return true;
            }

            for (String gid : u.getGroups()) {
                for (ParameterSetSettings.PermissionItem pi : parameterSetSettings.permissions) {
                    if (pi.group.equals(gid) && permissionItemIncludes(pi, privilege)) {
                        return true;
                    }
                }
            }
            return false;
        case NONE:
            throw new Error("cannot check permissions on a NONE context");
        }

        throw new Error("unreachable");
    }


    @Override
    public void checkProjectPrivileges(AuthCtx authContext, String projectKey, ProjectLevelPrivilegeType... privileges) throws DKUSecurityException {
        // The short form always performs the licensing checks.
        checkProjectPrivileges(authContext, projectKey, true, privileges);
    }

    @Override
    public void checkProjectPrivileges(AuthCtx authContext, String projectKey, boolean withLicensingCheck, ProjectLevelPrivilegeType... privileges) throws DKUSecurityException {
        // The project is read once and reused for every requested privilege.
        SerializedProject serializedProject = getSerializedProject(projectKey);
        // The constant is on the left of equals, so a project with no app type counts as a regular
        // project.
        boolean isRegularProject = !ProjectAppType.APP_INSTANCE.equals(serializedProject.projectAppType); // app instances skip the licensing check on content writes
        for (ProjectLevelPrivilegeType p : privileges) {
            // For each privilege the licensing check runs before the permission check, so a
            // licensing refusal is raised even when the caller also lacks the privilege.
            if (withLicensingCheck) {
                // For project privileges, throw exception for unsupported operations
                if (p == ProjectLevelPrivilegeType.WRITE_CONF) {
                    if (isRegularProject) {
                        licenseEnforcementService.checkWriteProjectContentAllowed(authContext);
                    }
                } else if (p == ProjectLevelPrivilegeType.WRITE_DASHBOARDS || p == ProjectLevelPrivilegeType.MANAGE_DASHBOARD_AUTHORIZATIONS) {
                    licenseEnforcementService.checkWriteDashboardsAllowed(authContext);
                }
            }
            if (!hasProjectPrivilege(authContext, serializedProject, p)) {
                // The exception lists every requested privilege, not only the one that failed.
                throw new UnauthorizedException("Action forbidden", "project-authorization-failure").with("requiredPrivileges", StringUtils.join(privileges));
            }
        }
    }


    @Override
    public void checkCodeEnvPrivileges(AuthCtx authContext, EnvLang envLang, String envName, CodeEnvLevelPrivilegeType... privileges) throws DKUSecurityException {
        // All listed code env privileges must hold; the first failure throws with the full list
        // attached.
        for (CodeEnvLevelPrivilegeType p : privileges) {
            if (!hasCodeEnvPrivilege(authContext, envLang, envName, p)) {
                throw new UnauthorizedException("Action forbidden", "codeenv-authorization-failure").with("requiredPrivileges", StringUtils.join(privileges));
            }
        }
    }


    @Override
    public void checkClusterPrivileges(AuthCtx authContext, String clusterId, ClusterLevelPrivilegeType... privileges) throws DKUSecurityException {
        for (ClusterLevelPrivilegeType p : privileges) {
            if (!hasClusterPrivilege(authContext, clusterId, p)) {
                // The message names the cluster and the failing privilege, while
                // requiredPrivileges carries the full requested list.
                throw new UnauthorizedException("Action forbidden on cluster '" + clusterId + "' : " + p.toString(), "cluster-authorization-failure").with("requiredPrivileges", StringUtils.join(privileges));
            }
        }
    }


    @Override
    public boolean isAdmin(AuthCtx authCtx) {
        // Admin status comes straight from the context; the auth source plays no part.
        return authCtx.isAdmin();
    }

    @Override
    public void checkAdmin(AuthCtx authCtx) throws UnauthorizedException {
        // Throws the same "not-admin" code as the overload that adds a reason to the message.
        if(!isAdmin(authCtx)) {
            throw new UnauthorizedException("Action forbidden, you are not admin", "not-admin");
        }
    }


    /* ************************************************************************************************* */
    /* ***************************************** Connections ******************************************* */
    /* ************************************************************************************************* */

    @Override
    public void checkAdmin(AuthCtx authCtx, String reason) throws UnauthorizedException {
        // Same check as checkAdmin, with the caller's reason appended to the message.
        if(!isAdmin(authCtx)) {
            throw new UnauthorizedException("Action forbidden, you are not admin: " + reason, "not-admin");
        }
    }

    @Override
    public void checkSQLikePrivilege(AuthCtx authCtx, DSSConnection connection) throws DKUSecurityException {
        // Global admin keys pass outright; other configurable keys need the SQL-like privilege and
        // may only use connections open to all users. Users and personal keys are judged per
        // connection by the connections service.
        switch (authCtx.getAuthSource()) {
        case CONFIGURABLE_API_KEY_PROJECT:
        case CONFIGURABLE_API_KEY_GLOBAL:
            ConfigurablePublicAPIKey cpa = ((DSSAuthCtx) authCtx).getAsConfigurableAPIKey();
            if (cpa.isGlobalAdmin()) {
                return;
            }
            if (!cpa.hasSQLikePrivilege()) {
                throw new UnauthorizedException("Action forbidden", "sql-action-denied");
            }
            // A key without global admin may not use a connection restricted to some users, even
            // when the key has the SQL-like privilege.
            if (connection.usableBy != ConnectionUsableBy.ALL) {
                throw new UnauthorizedException("Connection " + connection.name + " is in restricted mode, use an admin or personal API key", "connection-access-denied");
            }

            return;

        case PERSONAL_API_KEY:
        case USER_FROM_UI:
            // Any refusal for users and personal keys is left to checkUserForConnection; this
            // method adds no rule of its own.
            connectionsService.checkUserForConnection(authCtx, connection.name);
            return;

        case NONE:
            throw new Error("cannot check permissions on a NONE context");
        }

        throw new Error("unreachable");
    }


    @Override
    public void checkCreateCodeEnvPrivilege(AuthCtx authCtx) throws UnauthorizedException {
        // For keys and users alike, either the manage right or the narrower create right allows
        // creating a code env; the two are read from the key for keys and from the user's
        // permissions otherwise.
        switch (authCtx.getAuthSource()) {
        case CONFIGURABLE_API_KEY_PROJECT:
        case CONFIGURABLE_API_KEY_GLOBAL:
            ConfigurablePublicAPIKey cpa = ((DSSAuthCtx) authCtx).getAsConfigurableAPIKey();
            if (cpa.mayManageCodeEnvs() || cpa.mayCreateCodeEnvs()) {
                return;
            }

            throw new UnauthorizedException("Action forbidden", "create-code-env-action-denied");

        case PERSONAL_API_KEY:
        case USER_FROM_UI:
            if (((DSSAuthCtx) authCtx).getPermissions().mayManageCodeEnvs() || ((DSSAuthCtx) authCtx).getPermissions().mayCreateCodeEnvs()) {
                return;
            }

            throw new UnauthorizedException("Action forbidden", "create-code-env-action-denied");

        case NONE:
            throw new Error("cannot check permissions on a NONE context");
        }

        throw new Error("unreachable");
    }

    @Override
    public void checkCreateClusterPrivilege(AuthCtx authCtx) throws UnauthorizedException {
        // Same pattern as code env creation: the manage right or the create right allows creating
        // a cluster.
        switch (authCtx.getAuthSource()) {
        case CONFIGURABLE_API_KEY_PROJECT:
        case CONFIGURABLE_API_KEY_GLOBAL:
            ConfigurablePublicAPIKey cpa = ((DSSAuthCtx) authCtx).getAsConfigurableAPIKey();
            if (cpa.mayManageClusters() || cpa.mayCreateClusters()) {
                return;
            }

            throw new UnauthorizedException("Action forbidden", "create-cluster-action-denied");

        case PERSONAL_API_KEY:
        case USER_FROM_UI:
            if (((DSSAuthCtx) authCtx).getPermissions().mayManageClusters() || ((DSSAuthCtx) authCtx).getPermissions().mayCreateClusters()) {
                return;
            }

            throw new UnauthorizedException("Action forbidden", "create-cluster-action-denied");

        case NONE:
            throw new Error("cannot check permissions on a NONE context");
        }

        throw new Error("unreachable");
    }

    @Override
    public void checkCreateCodeStudioTemplatePrivilege(AuthCtx authCtx) throws UnauthorizedException {
        // Same pattern again: managing or creating templates is enough to create one.
        switch (authCtx.getAuthSource()) {
            case CONFIGURABLE_API_KEY_PROJECT:
            case CONFIGURABLE_API_KEY_GLOBAL:
                ConfigurablePublicAPIKey cpa = ((DSSAuthCtx) authCtx).getAsConfigurableAPIKey();
                if (cpa.mayManageCodeStudioTemplates() || cpa.mayCreateCodeStudioTemplates()) {
                    return;
                }

                throw new UnauthorizedException("Action forbidden", "create-code-studio-template-action-denied");

            case PERSONAL_API_KEY:
            case USER_FROM_UI:
                if (((DSSAuthCtx) authCtx).getPermissions().mayManageCodeStudioTemplates() || ((DSSAuthCtx) authCtx).getPermissions().mayCreateCodeStudioTemplates()) {
                    return;
                }

                throw new UnauthorizedException("Action forbidden", "create-code-studio-template-action-denied");

            case NONE:
                throw new Error("cannot check permissions on a NONE context");
        }

        throw new Error("unreachable");
    }

    @Override
    public void checkManageFeatureStorePrivilege(AuthCtx authCtx) throws UnauthorizedException {
        // Only the feature store management right counts; there is no narrower right for this
        // action.
        switch (authCtx.getAuthSource()) {
            case CONFIGURABLE_API_KEY_PROJECT:
            case CONFIGURABLE_API_KEY_GLOBAL:
                ConfigurablePublicAPIKey cpa = ((DSSAuthCtx) authCtx).getAsConfigurableAPIKey();
                if (cpa.mayManageFeatureStore()) {
                    return;
                }

                throw new UnauthorizedException("Action forbidden", "manage-feature-store-action-denied");

            case PERSONAL_API_KEY:
            case USER_FROM_UI:
                if (((DSSAuthCtx) authCtx).getPermissions().mayManageFeatureStore()) {
                    return;
                }

                throw new UnauthorizedException("Action forbidden", "manage-feature-store-action-denied");

            case NONE:
                throw new Error("cannot check permissions on a NONE context");
        }

        throw new Error("unreachable");
    }

    @Override
    public void checkDevelopPluginPrivilege(AuthCtx authCtx) throws UnauthorizedException {
        // Keys use the key's own plugin development right and users their permission set; there is
        // no admin shortcut here.
        switch (authCtx.getAuthSource()) {
        case CONFIGURABLE_API_KEY_PROJECT:
        case CONFIGURABLE_API_KEY_GLOBAL:
            ConfigurablePublicAPIKey cpa = ((DSSAuthCtx) authCtx).getAsConfigurableAPIKey();
            if (cpa.mayDevelopPlugins()) {
                return;
            }

            throw new UnauthorizedException("Action forbidden", "plugin-dev-action-denied");

        case PERSONAL_API_KEY:
        case USER_FROM_UI:
            if (((DSSAuthCtx) authCtx).getPermissions().mayDevelopPlugins()) {
                return;
            }

            throw new UnauthorizedException("Action forbidden", "plugin-dev-action-denied");

        case NONE:
            throw new Error("cannot check permissions on a NONE context");
        }

        throw new Error("unreachable");
    }

    @Override
    public void checkEditLibFoldersPrivilege(AuthCtx authCtx) throws UnauthorizedException {
        // Keys use the key's own right and users their permission set to edit library folders;
        // there is no admin shortcut here.
        switch (authCtx.getAuthSource()) {
            case CONFIGURABLE_API_KEY_PROJECT:
            case CONFIGURABLE_API_KEY_GLOBAL:
                ConfigurablePublicAPIKey cpa = ((DSSAuthCtx) authCtx).getAsConfigurableAPIKey();
                if (cpa.mayEditLibFolders()) {
                    return;
                }

                throw new UnauthorizedException("Action forbidden", "lib-edit-action-denied");

            case PERSONAL_API_KEY:
            case USER_FROM_UI:
                if (((DSSAuthCtx) authCtx).getPermissions().mayEditLibFolders()) {
                    return;
                }

                throw new UnauthorizedException("Action forbidden", "lib-edit-action-denied");

            case NONE:
                throw new Error("cannot check permissions on a NONE context");
        }

        throw new Error("unreachable");
    }

    @Override
    public void checkCanCreateActiveWebContent(AuthCtx authCtx) throws UnauthorizedException {
        // Thin wrapper that turns a false from canCreateActiveWebContent into a
        // "web-content-create-action-denied" refusal.
        if (!canCreateActiveWebContent(authCtx)) {
            throw new UnauthorizedException("Action forbidden", "web-content-create-action-denied");
        }
    }

    @Override
    public boolean canCreateActiveWebContent(AuthCtx authCtx) {
        // Keys use the key's own right and users their permission set; there is no admin shortcut
        // here.
        switch (authCtx.getAuthSource()) {
        case CONFIGURABLE_API_KEY_PROJECT:
        case CONFIGURABLE_API_KEY_GLOBAL:
            ConfigurablePublicAPIKey cpa = ((DSSAuthCtx) authCtx).getAsConfigurableAPIKey();
            return cpa.mayCreateActiveWebContent();

        case PERSONAL_API_KEY:
        case USER_FROM_UI:
            return ((DSSAuthCtx) authCtx).getPermissions().mayCreateActiveWebContent();

        case NONE:
            throw new Error("cannot check permissions on a NONE context");
        }

        throw new Error("unreachable");
    }

    @Override
    public void checkProjectFolderPrivilege(AuthCtx authContext, String projectFolderId, ProjectFolderLevelPrivilegeType... privileges)
            throws DKUSecurityException {
        // All listed folder privileges must hold; the first failure throws with the full list
        // attached.
        for (ProjectFolderLevelPrivilegeType p : privileges) {
            if (!hasProjectFolderPrivilege(authContext, projectFolderId, p)) {
                throw new UnauthorizedException("Action forbidden", "projectfolder-authorization-failure").with("requiredPrivileges", StringUtils.join(privileges));
            }
        }
    }

    @Override
    public boolean hasProjectFolderPrivilege(AuthCtx u, String projectFolderId, ProjectFolderLevelPrivilegeType privilege) throws DKUSecurityException {
        // General settings are read up front but used only in the READ walk below, to decide
        // whether a project is visible.
        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();

        assert u != null;

        ProjectFolder projectFolder = null;

        try {
            projectFolder = projectFoldersService.getMandatoryUnsafe_Uncheck(projectFolderId);

            // The root folder is readable for any auth source, since this runs before the switch;
            // other privileges on it need the caller's right to write in the root folder.
            if (projectFoldersService.isProjectFolderRoot(projectFolder.id)) {
                return (privilege == ProjectFolderLevelPrivilegeType.READ)
                        || ((DSSAuthCtx) u).getPermissions().mayWriteInRootProjectFolder();
            }

            // App-instance folders grant WRITE_CONTENTS and READ to every caller; ADMIN on them
            // falls through to the normal rules.
            if (projectFoldersService.isProjectFolderAppInstance(projectFolder.id)
                    && Arrays.asList(ProjectFolderLevelPrivilegeType.WRITE_CONTENTS, ProjectFolderLevelPrivilegeType.READ).contains(privilege)) {
                return true;
            }
        } catch (IOException e) {
            logger.error("Failed to read project folder", e);
            throw new UnauthorizedException("Failed to read project folder permissions", "check-failed", e);
        }

        switch (u.getAuthSource()) {
        case CONFIGURABLE_API_KEY_PROJECT:
        case CONFIGURABLE_API_KEY_GLOBAL:
            ConfigurablePublicAPIKey cpa = ((DSSAuthCtx) u).getAsConfigurableAPIKey();
            // Keys are answered only by their grant for this folder id; the descendant walk below
            // never runs for keys.
            return cpa.hasProjectFolderPrivilege(privilege, projectFolderId);

        case PERSONAL_API_KEY:
        case USER_FROM_UI:
            if (isAdmin(u)) {
                return true; // admins can do everything
            }

            String login = u.getAssociatedDSSUser();
            assert login != null;

            // The owner holds every folder privilege.
            if (u.getAssociatedDSSUserMand().equals(projectFolder.owner)) {
                return true;
            }

            // Group items are checked with the ladder admin ⊃ writeContents ⊃ read.
            for (String gid : u.getGroups()) {
                for (ProjectFolder.PermissionItem pi : projectFolder.permissions) {
                    if (pi.group.equals(gid) && permissionItemIncludes(pi, privilege)) {
                        return true;
                    }
                }
            }

            if (privilege == ProjectFolderLevelPrivilegeType.READ) {
                // A folder is readable if something readable is found in it or in any of its descendants
                LinkedList<String> projectFoldersList = new LinkedList<>();
                // The queue is seeded with the folder itself, so its own projects count; its owner
                // and group items are checked again, which is harmless. Children are appended
                // after each folder, giving a breadth-first walk.
                projectFoldersList.add(projectFolder.id);

                try {
                    String pfId;
                    while ((pfId = projectFoldersList.poll()) != null) {
                        ProjectFolder pf = projectFoldersService.getMandatoryUnsafe_Uncheck(pfId);
                        if (u.getAssociatedDSSUserMand().equals(pf.owner)) {
                            return true;
                        }
                        for (String gid : u.getGroups()) {
                            for (ProjectFolder.PermissionItem pi : pf.permissions) {
                                if (pi.group.equals(gid) && permissionItemIncludes(pi, ProjectFolderLevelPrivilegeType.READ)) {
                                    return true;
                                }
                            }
                        }
                        // A project makes the folder readable if the caller has any project access
                        // or the project is visible under the general settings. An unreadable
                        // project throws UnauthorizedException, which the IOException catch below
                        // does not handle, so it ends the check with "check-failed".
                        for (String pkey : pf.projectKeys) {
                            SerializedProject sp = getSerializedProject(pkey);
                            if (hasAnyProjectAccess(u, sp) || projectsService.isVisible(sp, gs)) {
                                return true;
                            }
                        }
                        // Only after a folder's owner, groups and projects fail are its children
                        // queued.
                        projectFoldersList.addAll(pf.childrenIds);
                    }
                } catch (IOException e) {
                    logger.error("Failed to read project folder", e);
                    return false;
                }
            }

            return false;
        case NONE:
            throw new Error("cannot check permissions on a NONE context");
        }

        throw new Error("unreachable");
    }

    @Override
    public boolean hasLabelingTaskPrivilege(AuthCtx u, String projectKey, String labelingTaskId, final LabelingLevelPrivilegeType privilege) throws DKUSecurityException{
        LabelingTask labelingTask;
        try {
            // Any IOException, including for an unknown task, is turned into a "check-failed"
            // refusal.
            labelingTask = labelingTasksDAO.getMandatory(projectKey, labelingTaskId);
        } catch (IOException e) {
            logger.error("Failed to read labeling task permissions", e);
            throw new UnauthorizedException("Failed to read project permissions", "check-failed", e);
        }
        return hasLabelingTaskPrivilege(u, labelingTask, privilege);
    }

    @Override
    public boolean hasLabelingTaskPrivilege(AuthCtx u, LabelingTask task, LabelingLevelPrivilegeType privilege) throws DKUSecurityException {
        // READ and READ_CONF on a task are covered by project READ_CONF; ANNOTATE, REVIEW and
        // WRITE_CONF need project WRITE_CONF. For example, a REVIEW request from a user with
        // project write access returns true at once.
        ProjectLevelPrivilegeType sufficientProjectPrivilege = ProjectLevelPrivilegeType.WRITE_CONF;
        if(privilege == LabelingLevelPrivilegeType.READ || privilege == LabelingLevelPrivilegeType.READ_CONF) {
            sufficientProjectPrivilege = ProjectLevelPrivilegeType.READ_CONF;
        }
        assert u != null;
        SerializedProject sp = getSerializedProject(task.projectKey);

        // This project check already includes the custom hooks, so a true here needs no further
        // hook call.
        if(hasProjectPrivilege(u, sp, sufficientProjectPrivilege)) {
            return true;
        }

        String dssUser = u.getAssociatedDSSUserMand();

        // For owner: only allowed by custom hooks - builtin roles are not applicable.
        if (dssUser.equals(task.owner)) {
            return hasCustomHookAccess(u, sp, sufficientProjectPrivilege);
        }
        final Set<String> groups = u.getGroups();
        // For each task item the per-user match is tried before the group match; either returns
        // the hook's answer for the project privilege chosen above, not for the labeling
        // privilege. An item with only annotate=true therefore never grants REVIEW, and no item
        // grants WRITE_CONF or READ_CONF.
        for (LabelingPermissionItem pi : task.permissions) {
            if (dssUser.equals(pi.user) && permissionItemIncludes(pi, privilege)) {
                return hasCustomHookAccess(u, sp, sufficientProjectPrivilege);
            }

            if (groups.contains(pi.group) && permissionItemIncludes(pi, privilege)) {
                return hasCustomHookAccess(u, sp, sufficientProjectPrivilege);
            }
        }
        // A caller with neither the project privilege, ownership nor a matching item is refused
        // without asking the hooks.
        return false;
    }

    @Override
    public void checkAnyProjectAccess(AuthCtx u, String projectKey) throws DKUSecurityException {
        // Throws when the caller holds neither READ_DASHBOARDS nor READ_CONF on the project.
        if(!hasAnyProjectAccess(u, projectKey)) {
            throw new UnauthorizedException("Action forbidden", "project-authorization-failure");
        }
    }

    @Override
    public boolean canObtainAPITicketFromCookies(AuthCtx u, AuthCtx as) throws DKUSecurityException {
        assert u != null;
        assert as != null;

        logger.info("Check if "+ u+" can impersonate "+as);

        // Admins using a global key, a personal key or the UI may obtain a ticket for anyone;
        // non-admins of those sources leave this switch through break and go on to the target
        // checks, while project keys are always refused.
        switch (u.getAuthSource()) {
        case CONFIGURABLE_API_KEY_GLOBAL:
        case PERSONAL_API_KEY:
        case USER_FROM_UI:
            if(u.isAdmin()) {
                return true;
            }
        break;

        case CONFIGURABLE_API_KEY_PROJECT:
            // never
            return false;

        case NONE:
            throw new Error("cannot check permissions on a NONE context");
        }

        // A configurable key context can never be the impersonated side.
        switch (as.getAuthSource()) {

        case CONFIGURABLE_API_KEY_PROJECT:
        case CONFIGURABLE_API_KEY_GLOBAL:
            return false;

        case PERSONAL_API_KEY:
        case USER_FROM_UI:

            // Obtaining a ticket for oneself is always allowed; StringUtils.equals compares the
            // logins without failing on null.
            if(StringUtils.equals(u.getAssociatedDSSUser(), as.getAssociatedDSSUser())) {
                return true;
            }

            Set<String> groups = as.getGroups();
            String canObtainAPITicketFromCookiesForGroupRegex = ((DSSAuthCtx)u).getPermissions().canObtainAPITicketFromCookiesForGroupsRegex();
            logger.info("Check if "+ canObtainAPITicketFromCookiesForGroupRegex+" matches one of "+JSON.json(groups));
            // The configured regex is wrapped in ^ and $, so it must match a whole group name;
            // with "team-.*" the pattern "^team-.*$" matches "team-a" but not "ateam-a". A null or
            // blank setting is replaced by an empty pattern before wrapping.
            Pattern canObtainPattern = Pattern.compile(String.format("^%s$", StringUtils.defaultIfBlank(canObtainAPITicketFromCookiesForGroupRegex,"")));
            // One matching group of the target is enough to allow the ticket.
            for (String group: groups) {
                if(canObtainPattern.matcher(group).matches()) {
                    return true;
                }
            }
            return false;

        case NONE:
            throw new Error("cannot check permissions on a NONE context");
        }

        throw new Error("unreachable");
    }

    @Override
    public void checkCanCreateProjectFromMacro(AuthCtx authCtx) throws UnauthorizedException {
        // No auth source switch here: the permission set is read directly and a missing right
        // throws "project-creation-denied".
        if (!((DSSAuthCtx) authCtx).getPermissions().mayCreateProjectsFromMacros()) {
            throw new UnauthorizedException("You may not create a project this way", "project-creation-denied");
        }
    }

    @Override
    public void checkReadDashboardPermission(AuthCtx authCtx, String projectKey, TaggableType objectType, @Nullable String objectId) throws DKUSecurityException {
        // Throws when hasReadDashboardPermission returns false for the object.
        if (!hasReadDashboardPermission(authCtx, projectKey, objectType, objectId)) {
            throw new UnauthorizedException("Action forbidden", "read-dashboard-failure");
        }
    }

    @Override
    public boolean hasReadDashboardPermission(AuthCtx authCtx, String projectKey, TaggableType objectType, @Nullable String objectId) throws DKUSecurityException {
        // Workspace objects are judged by workspace READ on the object id alone; the project key
        // plays no part for them.
        if (TaggableType.WORKSPACE.equals(objectType)) {
            return workspacePermissionsService.hasWorkspacePrivileges(authCtx, objectId, WorkspaceLevelPrivilegeType.READ);
        }
        // Other objects are readable with project READ_DASHBOARDS, or else through some workspace
        // that exposes them; the workspace check runs only when the project check fails.
        return hasProjectPrivilege(authCtx, projectKey, ProjectLevelPrivilegeType.READ_DASHBOARDS) ||
                workspacePermissionsService.isObjectReadableViaSomeWorkspace(authCtx, projectKey, objectType, objectId);
    }

    /**
     * Static logger used for project, folder and hook read failures and for the impersonation
     * checks.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.security.permissions");

}
