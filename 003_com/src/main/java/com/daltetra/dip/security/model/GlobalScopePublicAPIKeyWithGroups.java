/*
 * Global-scope API key that lists group names; the base class's JSON adapter reads into this class
 * whenever a non-null groups member is present. Every privilege check declared by
 * ConfigurablePublicAPIKey is overridden to throw IllegalStateException, so privilege questions
 * for such a key must never be dispatched through these methods. The constructors and the getter
 * keep the groups read-only, while base fields are copied through the parent copy constructor.
 */
package com.daltetra.dip.security.model;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.util.DatasetLocUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GlobalScopePublicAPIKeyWithGroups extends AbstractGlobalScopePublicAPIKey {

    /**
     * Starts as a mutable empty list for the no-argument constructor; the other constructors
     * replace it with a read-only list.
     */
    private List<String> groups = new ArrayList<>();

    public GlobalScopePublicAPIKeyWithGroups() {

    }

    public GlobalScopePublicAPIKeyWithGroups(List<String> groups) {
        // A null argument becomes an empty immutable list. Otherwise the caller's list is wrapped
        // in a read-only view rather than copied, so later changes the caller makes to that list
        // still show here.
        this.groups = groups == null ? Collections.emptyList() : Collections.unmodifiableList(groups);
    }

    public GlobalScopePublicAPIKeyWithGroups(GlobalScopePublicAPIKeyWithGroups globalScopePublicAPIKey) {
        super(globalScopePublicAPIKey);
        // The parent copies the base fields and deep-copies the JSON properties, but the groups
        // are wrapped in a view over the source's list rather than copied element by element.
        this.groups = Collections.unmodifiableList(globalScopePublicAPIKey.groups);
    }

    public GlobalScopePublicAPIKeyWithGroups(GlobalScopePublicAPIKeyWithGroups globalScopePublicAPIKey, List<String> groups) {
        super(globalScopePublicAPIKey);
        // Keeps the source's base fields but takes the given groups, with the same null handling
        // as the list constructor.
        this.groups = groups == null ? Collections.emptyList() : Collections.unmodifiableList(groups);
    }

    @Override
    public GlobalScopePublicAPIKeyWithGroups deepCopy() {
        // Delegates to the copy constructor, so the copy shares its backing groups list with this
        // key.
        return new GlobalScopePublicAPIKeyWithGroups(this);
    }

    public List<String> getGroups() {
        // Wrapped again on each call, so callers cannot modify the groups through the returned
        // list, even when the field is still the mutable default.
        return Collections.unmodifiableList(groups);
    }

    @Override
    public boolean hasDirectDatasetPrivilege(Privileges.DatasetLevelPrivilegeType privilegeType, DatasetLocUtils.DatasetLoc loc) {
        // Because this throws, the inherited hasEffectiveDatasetPrivilege also throws for this
        // class, before its project check is reached.
        throw new IllegalStateException("Should never be called");
    }

    @Override
    public boolean hasSQLikePrivilege() {
        // Like every check in this class, it throws whatever the arguments are instead of
        // answering false.
        throw new IllegalStateException("Should never be called");
    }

    @Override
    public boolean hasProjectPrivilege(Privileges.ProjectLevelPrivilegeType requiredProjectPrivilege, String projectKey) {
        throw new IllegalStateException("Should never be called");
    }

    @Override
    public boolean mayDevelopPlugins() {
        throw new IllegalStateException("Should never be called");
    }

    @Override
    public boolean mayEditLibFolders() {
        throw new IllegalStateException("Should never be called");
    }

    @Override
    public boolean mayCreateSecrets() {
        throw new IllegalStateException("Should never be called");
    }

    @Override
    public boolean mayCreateCodeEnvs() {
        throw new IllegalStateException("Should never be called");
    }

    @Override
    public boolean mayManageCodeEnvs() {
        throw new IllegalStateException("Should never be called");
    }

    @Override
    public boolean mayCreateClusters() {
        throw new IllegalStateException("Should never be called");
    }

    @Override
    public boolean mayManageClusters() {
        throw new IllegalStateException("Should never be called");
    }

    @Override
    public boolean mayCreateCodeStudioTemplates() {
        throw new IllegalStateException("Should never be called");
    }

    @Override
    public boolean mayManageCodeStudioTemplates() {
        throw new IllegalStateException("Should never be called");
    }

    @Override
    public boolean mayCreateActiveWebContent() {
        throw new IllegalStateException("Should never be called");
    }

    @Override
    public boolean hasCodeEnvPrivilege(Privileges.CodeEnvLevelPrivilegeType requiredCodeEnvPrivilege, CodeEnvModel.EnvLang envLang, String envName) {
        throw new IllegalStateException("Should never be called");
    }

    @Override
    public boolean hasClusterPrivilege(Privileges.ClusterLevelPrivilegeType requiredClusterPrivilege, String clusterId) {
        throw new IllegalStateException("Should never be called");
    }

    @Override
    public boolean hasCodeStudioTemplatePrivilege(Privileges.CodeStudioTemplatePrivilegeType requiredCodeStudioTemplatePrivilege, String codeStudioTemplateId) {
        throw new IllegalStateException("Should never be called");
    }

    @Override
    public boolean hasPluginPrivilege(Privileges.PluginLevelPrivilegeType requiredPluginPrivilege, boolean isDev, String pluginId) {
        throw new IllegalStateException("Should never be called");
    }

    @Override
    public boolean hasPluginPresetPrivilege(Privileges.PluginPresetLevelPrivilegeType requiredPluginPresetPrivilege, boolean isDev, String elementType) {
        // The third argument is named elementType here and pluginId in the base declaration;
        // overriding matches by position, so it receives whatever callers pass as pluginId.
        throw new IllegalStateException("Should never be called");
    }

    @Override
    public boolean hasProjectFolderPrivilege(Privileges.ProjectFolderLevelPrivilegeType requiredProjectFolderPrivilege, String projectFolderId) {
        throw new IllegalStateException("Should never be called");
    }

    @Override
    public boolean hasPluginParameterSetPrivilege(Privileges.PluginParameterSetLevelPrivilegeType requiredPluginParameterSetPrivilege, boolean isDev, String elementType) {
        throw new IllegalStateException("Should never be called");
    }

    @Override
    public boolean mayManageFeatureStore() {
        // Every check throws with the same message, so the message alone does not tell which check
        // was called; the stack trace does.
        throw new IllegalStateException("Should never be called");
    }
}
