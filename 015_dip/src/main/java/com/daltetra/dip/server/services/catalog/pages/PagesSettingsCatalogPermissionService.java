/*
 * Turns a user's rights into a flat map of named boolean flags, which the pages search then uses
 * as permission values to filter what it may show. The flags fall into three groups: global ones
 * copied from the user's group permissions, project ones that are added only when a non-blank
 * project key loads to a project, and application configuration ones taken from the Govern
 * settings and a feature flag. The Govern reference is read once at the start and used by both
 * later groups. canAccessProjectSettings works from flags already in the map, so it gives a true
 * result only when it is called after those flags have been put.
 */
package com.daltetra.dip.server.services.catalog.pages;

import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.gh.GovernIntegrationService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PagesSettingsCatalogPermissionService {
    /**
     * Checks each project-level privilege against the loaded project.
     */
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private ProjectsDAO projectsDAO;
    /**
     * Opens the read transaction around the project lookup.
     */
    @Autowired
    private TransactionService transactionService;
    /**
     * Supplies the Govern node reference that decides every Govern flag.
     */
    @Autowired
    private GovernIntegrationService governIntegrationService;

    protected static final DKULogger logger = DKULogger.getLogger(PagesSettingsCatalogPermissionService.class.getSimpleName());

    /**
     * Get boolean flags to reflect what user is allowed to access in the query scope
     * @param dssAuthCtx authentication context of the user
     * @param projectKey key of the active project, may be blank
     * @throws DKUSecurityException
     */
    public Map<String, Boolean> getPermissionParams(DSSAuthCtx dssAuthCtx, String projectKey) throws DKUSecurityException {
        // Keys that are never put mean "not allowed" to canAccessProjectSettings, which reads the
        // map with a default of false.
        Map<String, Boolean> permissionParams = new HashMap<>();

        UsersDAO.GroupPermissions permissions = dssAuthCtx.getPermissions();
        // This stays null when reading the settings fails or returns nothing, and governEnabled
        // then stays false.
        GeneralSettingsDAO.NodeRef governRef = null;
        boolean governEnabled = false;
        try {
            governRef = governIntegrationService.getGovernRefAutoTXN();
            if (governRef != null) {
                governEnabled = governRef.enabled;
            }
        } catch (IOException e) {
            // The IOException is swallowed, so a failed read simply turns every Govern flag off.
            logger.warnV("Can not read general settings." );
        }

        /* A -- Global permissions */
        permissionParams.put("user.isAdmin", permissions.isAdmin());
        // Each global flag is copied directly from the group permissions and does not depend on
        // the project.
        permissionParams.put("user.mayCreateProjects", permissions.mayCreateProjects());
        permissionParams.put("user.mayCreateFromMacros", permissions.mayCreateProjectsFromMacros());
        permissionParams.put("user.mayCreateFromTemplates", permissions.mayCreateProjectsFromTemplates());
        permissionParams.put("user.mayCreateFromDaltetraApps", permissions.mayCreateProjectsFromDaltetraApps());
        permissionParams.put("user.mayCreateWorkspaces", permissions.mayCreateWorkspaces());
        permissionParams.put("user.mayShareToWorkspaces", permissions.mayShareToWorkspaces());
        permissionParams.put("user.mayCreateCodeEnvs", permissions.mayCreateCodeEnvs());
        permissionParams.put("user.mayDevelopPlugins", permissions.mayDevelopPlugins());
        permissionParams.put("user.mayCreateClusters", permissions.mayCreateClusters());
        permissionParams.put("user.mayManageCodeEnvs", permissions.mayManageCodeEnvs());
        permissionParams.put("user.mayManageUDM", permissions.mayManageUDM());
        permissionParams.put("user.mayCreateAuthenticatedConnections", permissions.mayCreateAuthenticatedConnections());
        permissionParams.put("user.mayEditLibFolders", permissions.mayEditLibFolders());
        permissionParams.put("user.mayWriteUnsafeCode", permissions.mayWriteUnsafeCode());
        permissionParams.put("user.mayCreatePublishedAPIServices", permissions.mayCreatePublishedAPIServices());
        permissionParams.put("user.mayCreatePublishedProjects", permissions.mayCreatePublishedProjects());
        permissionParams.put("user.mayWriteInRootProjectFolder", permissions.mayWriteInRootProjectFolder());
        permissionParams.put("user.mayWriteSafeCode", permissions.mayWriteSafeCode());
        permissionParams.put("user.mayViewIndexedHiveConnections", permissions.mayViewIndexedHiveConnections());
        permissionParams.put("user.mayMoveProjects", permissions.mayMoveProjects());
        permissionParams.put("user.mayManageClusters", permissions.mayManageClusters());
        permissionParams.put("user.mayCreateCodeStudioTemplates", permissions.mayCreateCodeStudioTemplates());
        permissionParams.put("user.mayManageCodeStudioTemplates", permissions.mayManageCodeStudioTemplates());
        permissionParams.put("user.mayCreateActiveWebContent", permissions.mayCreateActiveWebContent());

        /* B -- Project level permissions (only if active project != null) */
        if(StringUtils.isNotBlank(projectKey)) {
            // The read transaction is held for both the lookup and the privilege checks, and
            // try-with-resources closes it when the block ends.
            try (Transaction tx = transactionService.beginRead()) {
                SerializedProject project;
                try {
                    // A failed read is treated like an unknown key: project is null and the whole
                    // project group is skipped.
                    project = projectsDAO.getOrNullUnsafe(projectKey);
                } catch (IOException e) {
                    project = null;
                    logger.warnV("Project with key '%s' cannot be found", projectKey);
                }
                if(project != null) {
                    permissionParams.put("project.isAdmin", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.ADMIN));
                    permissionParams.put("project.readProjectContent", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.READ_CONF));
                    permissionParams.put("project.writeProjectContent", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.WRITE_CONF));
                    permissionParams.put("project.exportDatasetsData", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.EXPORT_DATASETS_DATA));
                    permissionParams.put("project.shareToWorkspaces", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.SHARE_TO_WORKSPACES));
                    permissionParams.put("project.readDashboards", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS));
                    permissionParams.put("project.writeDashboards", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS));
                    // This flag is put only for projects on the LEGACY permissions version; for
                    // any other version the key is absent, not false.
                    if(project.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY) {
                        permissionParams.put("project.moderateDashboards", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.MODERATE_DASHBOARDS));
                    }
                    permissionParams.put("project.runScenarios", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.RUN_SCENARIOS));
                    permissionParams.put("project.manageDashboardAuthorizations", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.MANAGE_DASHBOARD_AUTHORIZATIONS));
                    permissionParams.put("project.manageExposedElements", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.MANAGE_EXPOSED_ELEMENTS));
                    if(project.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY) {
                        // Like moderateDashboards, this key exists only for LEGACY projects, so
                        // for other versions only the two other flags can open project settings.
                        permissionParams.put("project.manageAdditionalDashboardUsers", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.MANAGE_ADDITIONAL_DASHBOARD_USERS));
                    }
                    permissionParams.put("project.executeApp", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.EXECUTE_APP));
                    // This reads the three flags put just above from the map, so it must stay
                    // after them; if moved earlier, it would find them missing and give false.
                    permissionParams.put("project.canAccessProjectSecurity", canAccessProjectSettings(permissionParams));
                    // Both Govern being enabled and project admin are needed; if the Govern read
                    // failed, this is false even for a project admin.
                    permissionParams.put("project.canAccessGovernSettings", governEnabled && permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.ADMIN));
                }
            }
        }

        /* C -- Application Configuration settings */
        // Govern settings are only shown to admins
        permissionParams.put("appConfig.canAccessGovernSettings", governEnabled && permissions.isAdmin());
        // governRef.nodeUrl is reached only when governEnabled is true, which only happens when
        // governRef was non-null, so the short-circuit keeps it from being null here.
        permissionParams.put("appConfig.canAccessGovernNode", governEnabled && governRef.nodeUrl != null);
        // The story settings need both the "story" feature flag and global admin.
        permissionParams.put("appConfig.canAccessStorySettings", FeatureFlags.isEnabled("story") && permissions.isAdmin());

        return permissionParams;
    }

    /**
     * Whether user can access Project settings (i.e. click on the "Settings" button)
     * NB: it does not mean that the menu will be displayed
     * @param permissionParams permissions of the user
     */
    public static boolean canAccessProjectSettings(Map<String, Boolean> permissionParams) {
        // A null map gives false, and missing keys count as false. For example, when only
        // "project.manageExposedElements" is true, the result is true.
        return permissionParams != null && (
                    permissionParams.getOrDefault("project.manageDashboardAuthorizations", false)
                || permissionParams.getOrDefault("project.manageExposedElements", false)
                || permissionParams.getOrDefault("project.manageAdditionalDashboardUsers", false)
            );
    }
}
