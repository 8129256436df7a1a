/*
 * An API key scoped to a single project. It grants project-level privileges from a permission item
 * and dataset-level privileges from local lists, both limited to its own projectKey, and SQL-like
 * access when execSQLLike is set. Every other privilege check and every may* right it overrides
 * returns false. The copy constructor and deepCopy copy the privilege structures so a copy can be
 * edited without touching the source key.
 */
package com.daltetra.dip.security.model;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class ProjectScopePublicAPIKey extends ConfigurablePublicAPIKey {

    public static class KeyList extends ArrayList<ProjectScopePublicAPIKey> {
        private static final long serialVersionUID = 1L;
    }


    /**
     * Grants each listed privilege on each listed dataset. Datasets are named without a project
     * and are resolved against the owning key's projectKey.
     */
    public static class LocalDatasetPrivilege{
        public List<String> datasets = new ArrayList<String>();
        public List<Privileges.DatasetLevelPrivilegeType> privileges = new ArrayList<Privileges.DatasetLevelPrivilegeType>();

        public LocalDatasetPrivilege() {
        }

        /**
         * Builds new lists holding the same elements, so adding to or removing from a copy leaves
         * the source unchanged.
         */
        LocalDatasetPrivilege(LocalDatasetPrivilege localDatasetPrivilege) {
            this.datasets = new ArrayList<>(localDatasetPrivilege.datasets);
            this.privileges = new ArrayList<>(localDatasetPrivilege.privileges);
        }

        public LocalDatasetPrivilege deepCopy() {
            return new LocalDatasetPrivilege(this);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof LocalDatasetPrivilege)) return false;
            LocalDatasetPrivilege that = (LocalDatasetPrivilege) o;
            // List equality is order-sensitive, so the same datasets listed in another order make
            // two entries unequal.
            return Objects.equals(datasets, that.datasets) && Objects.equals(privileges, that.privileges);
        }

        @Override
        public int hashCode() {
            return Objects.hash(datasets, privileges);
        }
    }

    @JSON.FileTransient
    public String projectKey;
    /**
     * Private, but getLocalDatasetPrivileges returns this same list, and changes made through it
     * change the key.
     */
    private List<LocalDatasetPrivilege> localDatasets = new ArrayList<ProjectScopePublicAPIKey.LocalDatasetPrivilege>();

    public SerializedProject.PermissionItem projectPrivileges = new SerializedProject.PermissionItem();

    /**
     * Login of the user this API Key acts on behalf of
     */
    public String onBehalf;

    public boolean execSQLLike;

    public ProjectScopePublicAPIKey() {}

    public ProjectScopePublicAPIKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public ProjectScopePublicAPIKey(String projectKey, String key) {
        super(key);
        this.projectKey = projectKey;
    }

    /**
     * Project privileges and each dataset entry are deep-copied into the new key's own list; the
     * superclass copy constructor takes care of the inherited fields.
     */
    public ProjectScopePublicAPIKey(ProjectScopePublicAPIKey projectScopePublicAPIKey) {
        super(projectScopePublicAPIKey);
        this.projectKey = projectScopePublicAPIKey.projectKey;
        this.projectPrivileges = projectScopePublicAPIKey.projectPrivileges.deepCopy();
        projectScopePublicAPIKey.localDatasets.forEach(localDatasetPrivilege -> localDatasets.add(localDatasetPrivilege.deepCopy()));
        this.onBehalf = projectScopePublicAPIKey.onBehalf;
        this.execSQLLike = projectScopePublicAPIKey.execSQLLike;
    }

    @Override
    public ProjectScopePublicAPIKey deepCopy() {
        return new ProjectScopePublicAPIKey(this);
    }

    @Override
    public boolean hasDirectDatasetPrivilege(Privileges.DatasetLevelPrivilegeType privilegeType,
            DatasetLocUtils.DatasetLoc loc) {
        // Example: with projectKey "A" and an entry ([d1, d2], [P]), a check for P on A.d2 is
        // true, while one on B.d2 or for another privilege on A.d1 is false. An empty list always
        // gives false.
        for (LocalDatasetPrivilege udp : localDatasets) {
            for (String dataset : udp.datasets) {
                if (loc.getProjectKey().equals(projectKey) && loc.getName().equals(dataset) && udp.privileges.contains(privilegeType)) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<LocalDatasetPrivilege> getLocalDatasetPrivileges() {
        return localDatasets;
    }

    public UsersDAO.GroupPermissions getGlobalPermissions() {
        // Returns a new default GroupPermissions on every call, so nothing set on the result is
        // kept by the key.
        return new UsersDAO.GroupPermissions();
    }

    @Override
    public boolean hasProjectPrivilege(Privileges.ProjectLevelPrivilegeType requiredProjectPrivilege, String projectKey) {
        // A null, blank or different project key is refused before the permission item is
        // consulted.
        if (StringUtils.isBlank(projectKey) || !StringUtils.equals(projectKey, this.projectKey)) return false;
        return PermissionsService.permissionItemIncludes(projectPrivileges, requiredProjectPrivilege);
    }

    /**
     * Outside its project and datasets this key grants nothing. The code env, cluster, code
     * studio, plugin, preset, folder and parameter set checks all return false, as do the may*
     * methods below.
     */
    @Override
    public boolean hasCodeEnvPrivilege(Privileges.CodeEnvLevelPrivilegeType requiredCodeEnvPrivilege, CodeEnvModel.EnvLang envLang, String envName) {
        return false;
    }

    @Override
    public boolean hasClusterPrivilege(Privileges.ClusterLevelPrivilegeType requiredClusterPrivilege, String clusterId) {
        return false;
    }

    @Override
    public boolean hasCodeStudioTemplatePrivilege(Privileges.CodeStudioTemplatePrivilegeType requiredClusterPrivilege, String codeStudioTemplateId) {
        return false;
    }

    @Override
    public boolean hasPluginPrivilege(Privileges.PluginLevelPrivilegeType requiredPluginPrivilege, boolean isDev, String pluginId) {
        return false;
    }

    @Override
    public boolean hasPluginPresetPrivilege(Privileges.PluginPresetLevelPrivilegeType requiredPluginPresetPrivilege, boolean isDev, String elementType) {
        return false;
    }

    @Override
    public boolean hasProjectFolderPrivilege(Privileges.ProjectFolderLevelPrivilegeType privilegeType, String projectFolderId) {
        return false;
    }

    @Override
    public boolean hasPluginParameterSetPrivilege(Privileges.PluginParameterSetLevelPrivilegeType requiredPluginPresetPrivilege, boolean isDev, String elementType) {
        return false;
    }

    /**
     * The only grant outside project and dataset checks, taken straight from execSQLLike.
     */
    @Override public boolean hasSQLikePrivilege() { return execSQLLike; }

    @Override
    public boolean mayCreateCodeEnvs() {
        return false;
    }

    @Override
    public boolean mayCreateSecrets() {
        return false;
    }

    @Override
    public boolean mayCreateClusters() {
        return false;
    }

    @Override
    public boolean mayCreateCodeStudioTemplates() {
        return false;
    }

    @Override
    public boolean mayManageFeatureStore() {
        return false;
    }

    @Override
    public boolean mayDevelopPlugins() {
        return false;
    }

    @Override
    public boolean mayEditLibFolders() {
        return false;
    }

    @Override
    public boolean mayManageCodeEnvs() {
        return false;
    }

    @Override
    public boolean mayManageClusters() {
        return false;
    }

    @Override
    public boolean mayManageCodeStudioTemplates() {
        return false;
    }

    @Override
    public boolean mayCreateActiveWebContent() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProjectScopePublicAPIKey)) return false;
        ProjectScopePublicAPIKey that = (ProjectScopePublicAPIKey) o;
        // Compares the inherited identity and metadata fields plus this class's own fields;
        // hashCode below uses the same set, so equal keys hash alike.
        return createdOn == that.createdOn && Objects.equals(id, that.id) && Objects.equals(key, that.key) && Objects.equals(label, that.label) && Objects.equals(description, that.description) && Objects.equals(createdBy, that.createdBy) && this.execSQLLike == that.execSQLLike && Objects.equals(projectKey, that.projectKey) && Objects.equals(localDatasets, that.localDatasets) && Objects.equals(projectPrivileges, that.projectPrivileges) && Objects.equals(onBehalf, that.onBehalf);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, key, label, description, createdOn, createdBy, projectKey, execSQLLike, localDatasets, projectPrivileges, onBehalf);
    }
}
