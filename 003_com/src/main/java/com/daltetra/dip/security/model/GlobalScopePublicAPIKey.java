/*
 * Represents an API key whose grants are not bound to one project and answers each privilege check
 * the base key type asks about. A check first looks at the shared globalPermissions: the admin
 * flag grants every kind of resource except datasets, and some category flags (manage code envs,
 * manage clusters, develop plugins when isDev is set) grant a whole kind of resource. Otherwise
 * the check looks up the resource's id in that kind's map and asks PermissionsService whether the
 * stored permission item includes the requested privilege. Dataset grants come only from the
 * unscopedDatasets entries. The maps start empty, and only projects and project folders have
 * methods here that add entries.
 */
package com.daltetra.dip.security.model;

import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.coremodel.ProjectFolder;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.plugins.model.ParameterSetSettings;
import com.daltetra.dip.plugins.model.PluginSettings;
import com.daltetra.dip.plugins.presets.PluginPreset;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.util.DatasetLocUtils;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;

public class GlobalScopePublicAPIKey extends ConfigurablePublicAPIKey {

    /**
     * Gives a concrete, non-generic type for a list of these keys.
     */
    public static class KeyList extends ArrayList<GlobalScopePublicAPIKey> {
        private static final long serialVersionUID = 1L;
    }

    /* Permissions */
    public boolean execSQLLike;

    /**
     * Each entry gives every privilege in its list to every dataset named in its list, so one
     * entry can cover several datasets at once; a dataset is granted a privilege if any single
     * entry holds both.
     */
    static class UnscopedDatasetPrivilege {
        List<String> datasets = new ArrayList<>();
        List<Privileges.DatasetLevelPrivilegeType> privileges = new ArrayList<>();
    }

    private Map<String, ProjectFolder.PermissionItem> projectFolders = new HashMap<>();
    private Map<String, SerializedProject.PermissionItem> projects = new HashMap<>();
    /**
     * Keyed first by language and then by environment name, so two environments with the same name
     * under different languages are separate entries.
     */
    private Map<CodeEnvModel.EnvLang, Map<String, CodeEnvModel.PermissionItem>> codeEnvs = new HashMap<>();
    private Map<String, Cluster.PermissionItem> clusters = new HashMap<>();
    private Map<String, PluginSettings.PermissionItem> plugins = new HashMap<>();
    private Map<String, PluginPreset.PermissionItem> pluginPresets = new HashMap<>();
    private Map<String, ParameterSetSettings.PermissionItem> pluginParameterSets = new HashMap<>();
    /**
     * Its admin flag short-circuits most checks below, and its category flags stand in for
     * per-resource entries where a method consults them.
     */
    public UsersDAO.GroupPermissions globalPermissions = new UsersDAO.GroupPermissions();
    private List<UnscopedDatasetPrivilege> unscopedDatasets = new ArrayList<>();

    public JsonObject adminProperties = new JsonObject();
    public JsonObject userProperties = new JsonObject();

    public GlobalScopePublicAPIKey() {
    }

    public GlobalScopePublicAPIKey(String key) {
        super(key);
    }

    @Override
    public boolean hasDirectDatasetPrivilege(Privileges.DatasetLevelPrivilegeType privilegeType, DatasetLocUtils.DatasetLoc loc) {
        // Matching is exact string equality on the location's full name, and the admin flag is not
        // consulted. Example: an entry with datasets ["n"] and privileges [P] grants P for a loc
        // whose full name is "n", but not a privilege Q unless another entry also lists "n" with
        // Q.
        for (UnscopedDatasetPrivilege udp : unscopedDatasets) {
            for (String dataset : udp.datasets) {
                if (loc.getFullName().equals(dataset) && udp.privileges.contains(privilegeType)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean hasProjectPrivilege(Privileges.ProjectLevelPrivilegeType privilegeType, String projectKey) {
        // Commons Lang Validate.notNull throws IllegalArgumentException on a null id, so a null
        // key is rejected rather than reported as not granted.
        Validate.notNull(projectKey);

        // && binds tighter than ||, so this reads as admin OR (map present AND key present AND
        // item includes the privilege); the containsKey test keeps a missing project from reaching
        // permissionItemIncludes with null.
        return globalPermissions.isAdmin() || projects != null && projects.containsKey(projectKey)
                && PermissionsService.permissionItemIncludes(projects.get(projectKey), privilegeType);
    }

    public void addProjectPrivileges(String projectKey, SerializedProject.PermissionItem item) {
        // Replaces any item already stored for this project key; items are not merged.
        projects.put(projectKey, item);
    }

    @Override
    public boolean hasProjectFolderPrivilege(Privileges.ProjectFolderLevelPrivilegeType privilegeType, String projectFolderId) {
        Validate.notNull(projectFolderId);

        return globalPermissions.isAdmin() || projectFolders != null && projectFolders.containsKey(projectFolderId)
                && PermissionsService.permissionItemIncludes(projectFolders.get(projectFolderId), privilegeType);
    }

    public void addProjectFolderPrivileges(String projectFolderId, ProjectFolder.PermissionItem item) {
        projectFolders.put(projectFolderId, item);
    }

    @Override
    public boolean isGlobalAdmin() {
        return globalPermissions.isAdmin();
    }

    @Override
    public boolean hasSQLikePrivilege() {
        // Allowed for a global admin even when execSQLLike is false.
        return isGlobalAdmin() || execSQLLike;
    }

    @Override
    public boolean mayCreateCodeEnvs() {
        return globalPermissions.mayCreateCodeEnvs();
    }

    @Override
    public boolean mayCreateClusters() {
        return globalPermissions.mayCreateClusters();
    }

    @Override
    public boolean mayDevelopPlugins() {
        return globalPermissions.mayDevelopPlugins();
    }

    @Override
    public boolean mayEditLibFolders() {
        return globalPermissions.mayEditLibFolders();
    }
    
    @Override
    public boolean mayManageCodeEnvs() {
        return globalPermissions.mayManageCodeEnvs();
    }

    @Override
    public boolean mayManageClusters() {
        return globalPermissions.mayManageClusters();
    }

    @Override
    public boolean mayCreateActiveWebContent() {
        return globalPermissions.mayCreateActiveWebContent();
    }

    @Override
    public boolean mayManageFeatureStore() {
        return globalPermissions.mayManageFeatureStore();
    }

    @Override
    public boolean mayCreateSecrets() {
        return globalPermissions.mayCreateSecrets();
    }

    @Override
    public boolean mayCreateCodeStudioTemplates() {
        return globalPermissions.mayCreateCodeStudioTemplates();
    }

    @Override
    public boolean mayManageCodeStudioTemplates() {
        return globalPermissions.mayManageCodeStudioTemplates();
    }

    /**
     * This key holds no per-template entries, so only admin or manage-code-studio-templates grants
     * a template privilege.
     */
    @Override
    public boolean hasCodeStudioTemplatePrivilege(Privileges.CodeStudioTemplatePrivilegeType privilegeType, String codeStudioTemplateId) {
        Validate.notNull(codeStudioTemplateId);
        return globalPermissions.isAdmin() || globalPermissions.mayManageCodeStudioTemplates();
    }

    @Override
    public boolean hasCodeEnvPrivilege(Privileges.CodeEnvLevelPrivilegeType privilegeType, CodeEnvModel.EnvLang envLang, String envName) {
        Validate.notNull(envLang);
        Validate.notNull(envName);

        // Manage-code-envs grants every privilege on every environment, regardless of the
        // per-environment entries.
        if (globalPermissions.isAdmin() || globalPermissions.mayManageCodeEnvs()) {
            return true;
        }
        // Both map levels are checked so a missing language or name yields false instead of a null
        // lookup.
        if (codeEnvs.containsKey(envLang) && codeEnvs.get(envLang).containsKey(envName)) {
            if (PermissionsService.permissionItemIncludes(codeEnvs.get(envLang).get(envName), privilegeType)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public boolean hasClusterPrivilege(Privileges.ClusterLevelPrivilegeType privilegeType, String clusterId) {
        Validate.notNull(clusterId);

        // Manage-clusters grants every privilege on every cluster, without reading the clusters
        // map.
        if (globalPermissions.isAdmin() || globalPermissions.mayManageClusters()) {
            return true;
        }
        if (clusters.containsKey(clusterId)) {
            if (PermissionsService.permissionItemIncludes(clusters.get(clusterId), privilegeType)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasPluginPrivilege(Privileges.PluginLevelPrivilegeType privilegeType, boolean isDev, String pluginId) {
        Validate.notNull(pluginId);

        if (globalPermissions.isAdmin()) {
            return true;
        }
        // Develop-plugins counts only when the caller passes isDev true. Example: isDev false,
        // develop-plugins true and no entry for pluginId gives false.
        if (isDev && globalPermissions.mayDevelopPlugins()) {
            return true;
        }
        if (plugins.containsKey(pluginId)) {
            if (PermissionsService.permissionItemIncludes(plugins.get(pluginId), privilegeType)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasPluginPresetPrivilege(Privileges.PluginPresetLevelPrivilegeType privilegeType, boolean isDev,
            String elementType) {
        Validate.notNull(elementType);

        if (globalPermissions.isAdmin()) {
            return true;
        }
        if (isDev && globalPermissions.mayDevelopPlugins()) {
            return true;
        }
        // Presets are looked up by element type, not by plugin id.
        if (pluginPresets.containsKey(elementType)) {
            if (PermissionsService.permissionItemIncludes(pluginPresets.get(elementType), privilegeType)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasPluginParameterSetPrivilege(Privileges.PluginParameterSetLevelPrivilegeType privilegeType, boolean isDev,
            String elementType) {
        Validate.notNull(elementType);

        if (globalPermissions.isAdmin()) {
            return true;
        }
        if (isDev && globalPermissions.mayDevelopPlugins()) {
            return true;
        }
        // Parameter sets are also keyed by element type, with the same admin and develop-plugins
        // shortcuts as presets.
        if (pluginParameterSets.containsKey(elementType)) {
            if (PermissionsService.permissionItemIncludes(pluginParameterSets.get(elementType), privilegeType)) {
                return true;
            }
        }
        return false;
    }
}
