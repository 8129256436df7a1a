/*
 * Answers permission questions for an API key from two sources: a global permission set and
 * per-object permission items stored in maps keyed by object id, with code envs keyed first by
 * language and then by name. Most has...Privilege checks follow one pattern. They reject a null
 * id, return true when the global admin flag (or the matching manage or develop flag) is set, and
 * otherwise look up the item and ask PermissionsService.permissionItemIncludes whether it covers
 * the requested privilege. Dataset checks use only the list of unscoped dataset groups, and
 * connection checks use only a set of names. The copy constructor calls deepCopy on every stored
 * item and on the global permissions.
 */
package com.daltetra.dip.security.model;

import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.coremodel.ProjectFolder;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.plugins.model.ParameterSetSettings;
import com.daltetra.dip.plugins.model.PluginSettings;
import com.daltetra.dip.plugins.presets.PluginPreset;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.util.DatasetLocUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;

/** API key holding global permission settings along with per-object permission items. */
public class LegacyGlobalScopePublicAPIKey extends AbstractGlobalScopePublicAPIKey {

    /**
     * Grants every privilege in the privileges list on every dataset in the datasets list, so one
     * entry with two datasets and one privilege grants that privilege on both datasets.
     */
    static class UnscopedDatasetPrivilege {
        List<String> datasets = new ArrayList<>();
        List<Privileges.DatasetLevelPrivilegeType> privileges = new ArrayList<>();

        public UnscopedDatasetPrivilege() {
            super();
        }

        /**
         * Builds new lists from the source's lists, so adding to or removing from the copy's lists
         * leaves the source's lists unchanged.
         */
        public UnscopedDatasetPrivilege(UnscopedDatasetPrivilege privilege) {
            super();
            datasets = new ArrayList<>(privilege.datasets);
            privileges = new ArrayList<>(privilege.privileges);
        }

        public UnscopedDatasetPrivilege deepCopy() {
            return new UnscopedDatasetPrivilege(this);
        }
    }

    /**
     * A project folder id that is absent from this map has no per-object grant, so only the admin
     * flag can allow access to it.
     */
    private Map<String, ProjectFolder.PermissionItem> projectFolders = new HashMap<String, ProjectFolder.PermissionItem>();
    private Map<String, SerializedProject.PermissionItem> projects = new HashMap<String, SerializedProject.PermissionItem>();
    /**
     * A lookup needs both levels to hold the key: the language in the outer map and then the env
     * name in that language's inner map.
     */
    private Map<CodeEnvModel.EnvLang, Map<String, CodeEnvModel.PermissionItem>> codeEnvs = new HashMap<CodeEnvModel.EnvLang, Map<String, CodeEnvModel.PermissionItem>>();
    private Map<String, Cluster.PermissionItem> clusters = new HashMap<String, Cluster.PermissionItem>();
    /**
     * Holds container configuration ids; membership in this set is the entire grant.
     */
    private Set<String> usableContainerConfs = new HashSet<String>();
    private Map<String, com.daltetra.dip.codestudio.template.CodeStudioTemplate.PermissionItem> codeStudioTemplates = new HashMap<String, CodeStudioTemplate.PermissionItem>();
    private Map<String, PluginSettings.PermissionItem> plugins = new HashMap<>();
    private Map<String, PluginPreset.PermissionItem> pluginPresets = new HashMap<>();
    private Map<String, ParameterSetSettings.PermissionItem> pluginParameterSets = new HashMap<>();
    /**
     * Holds connection names for canUseConnection, which reads only this set and ignores the admin
     * flag.
     */
    private Set<String> freelyUsableConnections = new HashSet<>();

    /**
     * Its admin flag short-circuits most checks to true, and its may... flags answer the creation
     * and management questions.
     */
    private UsersDAO.GroupPermissions globalPermissions = new UsersDAO.GroupPermissions();

    /**
     * Grants the SQL-like privilege on its own; the admin flag also grants it.
     */
    private boolean execSQLLike;

    private List<UnscopedDatasetPrivilege> unscopedDatasets = new ArrayList<>();

    public LegacyGlobalScopePublicAPIKey() {
        super();
    }

    /**
     * Calls super first, as Java requires, so the inherited state is copied before this class's
     * fields are filled; the maps start empty from their initializers and are populated entry by
     * entry.
     */
    public LegacyGlobalScopePublicAPIKey(LegacyGlobalScopePublicAPIKey globalScopePublicAPIKey) {
        super(globalScopePublicAPIKey);
        this.globalPermissions = globalScopePublicAPIKey.globalPermissions.deepCopy();
        this.execSQLLike = globalScopePublicAPIKey.execSQLLike;
        globalScopePublicAPIKey.projectFolders.entrySet().stream().forEach(e -> this.projectFolders.put(e.getKey(), e.getValue().deepCopy()));
        globalScopePublicAPIKey.projects.entrySet().stream().forEach(e -> this.projects.put(e.getKey(), e.getValue().deepCopy()));
        // Code env values are themselves maps, so the helper below copies each inner map instead
        // of calling deepCopy on a single item.
        globalScopePublicAPIKey.codeEnvs.entrySet().stream().forEach(e -> this.codeEnvs.put(e.getKey(), deepCopy(e.getValue())));
        globalScopePublicAPIKey.clusters.entrySet().stream().forEach(e -> this.clusters.put(e.getKey(), e.getValue().deepCopy()));
        globalScopePublicAPIKey.codeStudioTemplates.entrySet().stream().forEach(e -> this.codeStudioTemplates.put(e.getKey(), e.getValue().deepCopy()));
        globalScopePublicAPIKey.plugins.entrySet().stream().forEach(e -> this.plugins.put(e.getKey(), e.getValue().deepCopy()));
        globalScopePublicAPIKey.pluginPresets.entrySet().stream().forEach(e -> this.pluginPresets.put(e.getKey(), e.getValue().deepCopy()));
        globalScopePublicAPIKey.pluginParameterSets.entrySet().stream().forEach(e -> this.pluginParameterSets.put(e.getKey(), e.getValue().deepCopy()));
        globalScopePublicAPIKey.unscopedDatasets.forEach(d -> this.unscopedDatasets.add(d.deepCopy()));
        this.usableContainerConfs.addAll(globalScopePublicAPIKey.usableContainerConfs);
        this.freelyUsableConnections.addAll(globalScopePublicAPIKey.freelyUsableConnections);
    }

    /**
     * Returns a new HashMap with the same keys, holding the result of deepCopy for each inner
     * item.
     */
    private Map<String, CodeEnvModel.PermissionItem> deepCopy(Map<String, CodeEnvModel.PermissionItem> map) {
        Map<String, CodeEnvModel.PermissionItem> copy = new HashMap<>();
        map.entrySet().stream().forEach(e -> copy.put(e.getKey(), e.getValue().deepCopy()));
        return copy;
    }

    @Override
    public LegacyGlobalScopePublicAPIKey deepCopy() {
        return new LegacyGlobalScopePublicAPIKey(this);
    }

    public UsersDAO.GroupPermissions getGlobalPermissions() {
        return globalPermissions;
    }

    /**
     * Stores the given object as is, so later changes made to that object are reflected in this
     * key's answers.
     */
    public void setGlobalPermissions(UsersDAO.GroupPermissions globalPermissions) {
        this.globalPermissions = globalPermissions;
    }

    @Override
    public boolean hasDirectDatasetPrivilege(Privileges.DatasetLevelPrivilegeType privilegeType, DatasetLocUtils.DatasetLoc loc) {
        for (UnscopedDatasetPrivilege udp : unscopedDatasets) {
            for (String dataset : udp.datasets) {
                if (loc.getFullName().equals(dataset)) {
                    if (udp.privileges.contains(privilegeType)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean hasProjectPrivilege(Privileges.ProjectLevelPrivilegeType privilegeType, String projectKey) {
        // A null key fails Validate.notNull with IllegalArgumentException before any grant is
        // checked, even for admins.
        Validate.notNull(projectKey);
        return globalPermissions.isAdmin() ||
                (projects != null
                        && projects.containsKey(projectKey)
                        && PermissionsService.permissionItemIncludes(projects.get(projectKey), privilegeType));
    }

    @Override
    public boolean hasProjectFolderPrivilege(Privileges.ProjectFolderLevelPrivilegeType privilegeType, String projectFolderId) {
        Validate.notNull(projectFolderId);
        return globalPermissions.isAdmin() ||
                (projectFolders != null
                        && projectFolders.containsKey(projectFolderId)
                        && PermissionsService.permissionItemIncludes(projectFolders.get(projectFolderId), privilegeType));
    }

    @Override
    public boolean isGlobalAdmin() {
        return globalPermissions.isAdmin();
    }

    @Override
    public boolean hasSQLikePrivilege() {
        // The execSQLLike flag or the admin flag is enough on its own.
        return globalPermissions.isAdmin() || execSQLLike;
    }

    @Override
    public boolean mayCreateCodeEnvs() {
        // Passes the question straight to the global permissions with no admin shortcut, unlike
        // mayManageFeatureStore at the end of this class.
        return globalPermissions.mayCreateCodeEnvs();
    }

    @Override
    public boolean mayCreateClusters() {
        return globalPermissions.mayCreateClusters();
    }

    @Override
    public boolean mayCreateCodeStudioTemplates() {
        return globalPermissions.mayCreateCodeStudioTemplates();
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
    public boolean mayCreateSecrets() {
        return globalPermissions.mayCreateSecrets();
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
    public boolean mayManageCodeStudioTemplates() {
        return globalPermissions.mayManageCodeStudioTemplates();
    }

    @Override
    public boolean mayCreateActiveWebContent() {
        return globalPermissions.mayCreateActiveWebContent();
    }

    @Override
    public boolean hasCodeEnvPrivilege(Privileges.CodeEnvLevelPrivilegeType privilegeType, CodeEnvModel.EnvLang envLang, String envName) {
        Validate.notNull(envLang);
        Validate.notNull(envName);
        // Admin or mayManageCodeEnvs grants every privilege on every code env, including envs not
        // listed in the map.
        if(globalPermissions.isAdmin() || globalPermissions.mayManageCodeEnvs()) return true;
        return codeEnvs.containsKey(envLang) && codeEnvs.get(envLang).containsKey(envName) && PermissionsService.permissionItemIncludes(codeEnvs.get(envLang).get(envName), privilegeType);
    }

    /**
     * Replaces any item already stored for clusterId.
     */
    public void addClusterPrivileges(String clusterId, Cluster.PermissionItem item) {
        this.clusters.put(clusterId, item);
    }

    @Override
    public boolean hasClusterPrivilege(Privileges.ClusterLevelPrivilegeType privilegeType, String clusterId) {
        Validate.notNull(clusterId);
        if(globalPermissions.isAdmin() || globalPermissions.mayManageClusters()) return true;
        return clusters.containsKey(clusterId) && PermissionsService.permissionItemIncludes(clusters.get(clusterId), privilegeType);
    }

    /** Used to tell if this API key has the same cluster privileges as the given set. */
    public boolean hasSameClusterPrivilegesAs(Map<String, Cluster.PermissionItem> clusterPermissionItems) {
        // The key sets must match exactly, so {c1} compared with {c1, c2} returns false without
        // comparing any items. Only when the ids match is each item compared with
        // hasSamePrivilegesAs.
        if(!clusters.keySet().equals(clusterPermissionItems.keySet())) {
            return false;
        }
        return clusters.keySet().stream().allMatch(clusterId -> clusters.get(clusterId).hasSamePrivilegesAs(clusterPermissionItems.get(clusterId)));
    }

    public void addContainerConfPrivilege(String containerConfId) {
        this.usableContainerConfs.add(containerConfId);
    }

    /**
     * Either the admin flag or explicit membership in the set grants use.
     */
    public boolean hasContainerConfPrivilege(String containerConfId) {
        Validate.notNull(containerConfId);
        return globalPermissions.isAdmin() || usableContainerConfs.contains(containerConfId);
    }

    /** Used to tell if this API key has the same container conf privileges as the given set. */
    public boolean hasSameContainerConfPrivilegesAs(Set<String> containerConfs) {
        return usableContainerConfs.equals(containerConfs);
    }

    public void addUsableConnection(String connectionName) {
        this.freelyUsableConnections.add(connectionName);
    }

    /**
     * Matching is exact string membership, and no global flag is consulted.
     */
    public boolean canUseConnection(String connectionName) {
        return this.freelyUsableConnections.contains(connectionName);
    }

    /** Used to tell if this API key has the same usable connection privileges. */
    public boolean hasSameFreelyUsableConnectionsAs(Set<String> freelyUsableConnections) {
        return this.freelyUsableConnections.equals(freelyUsableConnections);
    }

    @Override
    public boolean hasCodeStudioTemplatePrivilege(Privileges.CodeStudioTemplatePrivilegeType privilegeType, String codeStudioTemplateId) {
        Validate.notNull(codeStudioTemplateId);
        if(globalPermissions.isAdmin() || globalPermissions.mayManageCodeStudioTemplates()) return true;
        return codeStudioTemplates.containsKey(codeStudioTemplateId) && PermissionsService.permissionItemIncludes(codeStudioTemplates.get(codeStudioTemplateId), privilegeType);
    }

    @Override
    public boolean hasPluginPrivilege(Privileges.PluginLevelPrivilegeType privilegeType, boolean isDev, String pluginId) {
        Validate.notNull(pluginId);
        if(globalPermissions.isAdmin()) return true;
        if(isDev && globalPermissions.mayDevelopPlugins()) return true;
        return plugins.containsKey(pluginId) && PermissionsService.permissionItemIncludes(plugins.get(pluginId), privilegeType);
    }

    @Override
    public boolean hasPluginPresetPrivilege(Privileges.PluginPresetLevelPrivilegeType privilegeType, boolean isDev, String elementType) {
        Validate.notNull(elementType);
        if(globalPermissions.isAdmin()) return true;
        // As with plugins, the develop flag grants only dev-mode requests; otherwise the item
        // stored for the element type decides.
        if(isDev && globalPermissions.mayDevelopPlugins()) return true;
        return pluginPresets.containsKey(elementType)
                && PermissionsService.permissionItemIncludes(pluginPresets.get(elementType), privilegeType);
    }

    @Override
    public boolean hasPluginParameterSetPrivilege(Privileges.PluginParameterSetLevelPrivilegeType privilegeType, boolean isDev, String elementType) {
        Validate.notNull(elementType);
        if(globalPermissions.isAdmin()) return true;
        // Uses the same rule as presets: admin, then the develop flag for dev requests, then the
        // stored item for elementType.
        if(isDev && globalPermissions.mayDevelopPlugins()) return true;
        return pluginParameterSets.containsKey(elementType)
                && PermissionsService.permissionItemIncludes(pluginParameterSets.get(elementType), privilegeType);
    }

    @Override
    public boolean mayManageFeatureStore() {
        // Either admin or the feature-store flag grants this.
        return globalPermissions.isAdmin() || globalPermissions.mayManageFeatureStore();
    }
}
