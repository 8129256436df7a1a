/*
 * Defines the permission contract for an API key whose key string and impersonated user can be
 * set, with subclasses answering each privilege question through the abstract checks. One concrete
 * rule lives here: hasEffectiveDatasetPrivilege combines a dataset-level check with the
 * project-level privilege that the dataset privilege type maps to. Copy construction carries the
 * impersonation user along with whatever the parent copies.
 */
package com.daltetra.dip.security.model;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.util.DatasetLocUtils;

public abstract  class ConfigurablePublicAPIKey extends PublicAPIKey {

    public String dssUserForImpersonation;
    
    public ConfigurablePublicAPIKey() {
        
    }
    public ConfigurablePublicAPIKey(String key) {
        // Assigns the inherited key field directly instead of passing it through a parent
        // constructor.
        this.key = key;
    }
    
    public ConfigurablePublicAPIKey(ConfigurablePublicAPIKey key) {
        super(key);
        this.dssUserForImpersonation = key.dssUserForImpersonation;
    }
    
    public void setKey(String key) {
        this.key = key;
    }
    
    public abstract boolean hasDirectDatasetPrivilege(Privileges.DatasetLevelPrivilegeType privilegeType, DatasetLocUtils.DatasetLoc loc);
    
    /**
     * Grants when either check passes, and short-circuits: a true direct dataset check means the
     * project check is never made. Otherwise the privilege type supplies its required project
     * privilege and the location supplies the project key. A key holding that project privilege on
     * the dataset's project is therefore granted without any dataset-level grant.
     */
    public boolean hasEffectiveDatasetPrivilege(Privileges.DatasetLevelPrivilegeType privilegeType, DatasetLocUtils.DatasetLoc loc) {
        return hasDirectDatasetPrivilege(privilegeType, loc)
                || hasProjectPrivilege(privilegeType.requiredProjectPrivilege, loc.getProjectKey());
    }

    public abstract boolean hasSQLikePrivilege();

    public abstract boolean hasProjectPrivilege(Privileges.ProjectLevelPrivilegeType requiredProjectPrivilege, String projectKey);

    public abstract boolean mayDevelopPlugins();

    public abstract boolean mayEditLibFolders();

    public abstract boolean mayCreateSecrets();

    public abstract boolean mayCreateCodeEnvs();

    public abstract boolean mayManageCodeEnvs();

    public abstract boolean mayCreateClusters();

    public abstract boolean mayManageClusters();

    public abstract boolean mayCreateCodeStudioTemplates();

    public abstract boolean mayManageCodeStudioTemplates();

    public abstract boolean mayCreateActiveWebContent();

    public abstract boolean hasCodeEnvPrivilege(Privileges.CodeEnvLevelPrivilegeType requiredCodeEnvPrivilege, CodeEnvModel.EnvLang envLang, String envName);

    public abstract boolean hasClusterPrivilege(Privileges.ClusterLevelPrivilegeType requiredClusterPrivilege, String clusterId);

    public abstract boolean hasCodeStudioTemplatePrivilege(Privileges.CodeStudioTemplatePrivilegeType requiredCodeStudioTemplatePrivilege, String codeStudioTemplateId);

    public abstract boolean hasPluginPrivilege(Privileges.PluginLevelPrivilegeType requiredPluginPrivilege, boolean isDev, String pluginId);
    
    public abstract boolean hasPluginPresetPrivilege(Privileges.PluginPresetLevelPrivilegeType requiredPluginPresetPrivilege, boolean isDev, String pluginId);

    public abstract boolean hasProjectFolderPrivilege(Privileges.ProjectFolderLevelPrivilegeType requiredProjectFolderPrivilege,  String projectFolderId);

    public abstract boolean hasPluginParameterSetPrivilege(Privileges.PluginParameterSetLevelPrivilegeType requiredPluginParameterSetPrivilege, boolean isDev, String pluginId);

    public abstract boolean mayManageFeatureStore();

    /**
     * Defaults to false; a subclass must override it to report admin rights.
     */
    public boolean isGlobalAdmin() {
        return false;
    }

    @Override
    public String getKey() {
        // Returns the inherited key field as set by the constructors or by setKey.
        return key;
    }
}
