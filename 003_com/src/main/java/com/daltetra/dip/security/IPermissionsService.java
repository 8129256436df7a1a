/*
 * Declares the authorization queries used across the server, each taking an AuthCtx for the caller
 * plus whatever identifies the object concerned. Many object kinds come in pairs: a has-method
 * that answers with a boolean, and a check-method that returns nothing and declares an exception
 * instead. A caller therefore either branches on the answer or lets the refusal propagate. Several
 * lookups are overloaded to accept either an identifier or an object the caller already holds, and
 * global abilities such as admin status or creation rights take the AuthCtx alone. The interface
 * has no default methods or state, so implementations must supply every method.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.businessapps.BusinessAppsService;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.datasets.DatasetSelection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;

import java.io.IOException;
import java.sql.SQLException;

import org.jspecify.annotations.Nullable;

public interface IPermissionsService {
    /**
     * Tests a single dataset privilege level for the dataset located by datasetLoc.
     */
    public boolean hasDatasetPrivilege(AuthCtx authCtx, DatasetLocUtils.DatasetLoc datasetLoc, Privileges.DatasetLevelPrivilegeType privilegeType) throws DKUSecurityException;
    /**
     * Varargs counterpart that takes several privilege levels at once; since it returns nothing, a
     * refusal can only surface through the declared DKUSecurityException.
     */
    public void checkDatasetPrivileges(AuthCtx authCtx, DatasetLocUtils.DatasetLoc datasetLoc, Privileges.DatasetLevelPrivilegeType... privileges) throws DKUSecurityException;
    /**
     * Key-based form; the overload below takes a SerializedProject the caller has already loaded.
     */
    public boolean hasAnyProjectAccess(AuthCtx authCtx, String projectKey) throws DKUSecurityException;

    public boolean hasAnyProjectAccess(AuthCtx authCtx, SerializedProject project) throws DKUSecurityException;

    public boolean hasCustomProjectAccess(AuthCtx authCtx, String projectKey, Privileges.ProjectLevelPrivilegeType privilegeType)
            throws DKUSecurityException;

    /**
     * Same pairing as above: the project may be named by key or passed as a loaded
     * SerializedProject.
     */
    public boolean hasProjectPrivilege(AuthCtx authCtx, String projectKey, Privileges.ProjectLevelPrivilegeType privilegeType) throws DKUSecurityException;
    public boolean hasProjectPrivilege(AuthCtx authCtx, SerializedProject project, Privileges.ProjectLevelPrivilegeType privilegeType) throws DKUSecurityException;
    
    /**
     * Code environments are addressed by language and name together, so both must be supplied to
     * identify one.
     */
    public boolean hasAnyCodeEnvAccess(AuthCtx authCtx, CodeEnvModel.EnvLang envLang, String envName) throws DKUSecurityException;
    public boolean hasCodeEnvPrivilege(AuthCtx authCtx, CodeEnvModel.EnvLang envLang, String envName, Privileges.CodeEnvLevelPrivilegeType privilegeType) throws DKUSecurityException;
    
    public boolean hasAnyClusterAccess(AuthCtx authCtx, String clusterId) throws DKUSecurityException;
    public boolean hasClusterPrivilege(AuthCtx authCtx, String clusterId, Privileges.ClusterLevelPrivilegeType privilegeType) throws DKUSecurityException;

    /**
     * Code Studio templates are named by templateId here, while the second privilege overload
     * accepts the template object itself.
     */
    public boolean hasAnyCodeStudioTemplateAccess(AuthCtx authCtx, String templateId) throws DKUSecurityException;
    public boolean hasCodeStudioTemplatePrivilege(AuthCtx authCtx, String templateId, Privileges.CodeStudioTemplatePrivilegeType privilegeType) throws DKUSecurityException;
    public boolean hasCodeStudioTemplatePrivilege(AuthCtx authCtx, CodeStudioTemplate template, Privileges.CodeStudioTemplatePrivilegeType privilegeType) throws DKUSecurityException;
    
    public boolean hasProjectFolderPrivilege(AuthCtx authCtx, String folderId, Privileges.ProjectFolderLevelPrivilegeType privilegeType) throws DKUSecurityException;

    /**
     * Labeling tasks are passed either as a loaded LabelingTask or located by pk and taskId.
     */
    public boolean hasLabelingTaskPrivilege(AuthCtx authCtx, LabelingTask task, Privileges.LabelingLevelPrivilegeType privilegeType) throws DKUSecurityException;
    public boolean hasLabelingTaskPrivilege(AuthCtx authCtx, String pk, String taskId, Privileges.LabelingLevelPrivilegeType privilegeType) throws DKUSecurityException;
    
    /**
     * Void counterpart of hasAnyProjectAccess by key, reporting refusal through
     * DKUSecurityException.
     */
    void checkAnyProjectAccess(AuthCtx authCtx, String projectKey) throws DKUSecurityException;

    /**
     * Throws a DKUSecurityException if authCtx doesn't have the given privileges on the project
     * @param authCtx - context of the user
     */
    void checkProjectPrivileges(AuthCtx authCtx, String projectKey, Privileges.ProjectLevelPrivilegeType... privileges) throws DKUSecurityException;

    /**
     * Adds a warnOnNotFound flag; Java requires varargs to come last, so the flag sits between
     * projectKey and the privilege list.
     */
    public void checkProjectPrivileges(AuthCtx authCtx, String projectKey, boolean warnOnNotFound, Privileges.ProjectLevelPrivilegeType... privileges) throws DKUSecurityException;

    void checkCodeEnvPrivileges(AuthCtx authCtx, CodeEnvModel.EnvLang envLang, String envName, Privileges.CodeEnvLevelPrivilegeType... privileges) throws DKUSecurityException;
    void checkClusterPrivileges(AuthCtx authCtx, String clusterId, Privileges.ClusterLevelPrivilegeType... privileges) throws DKUSecurityException;

    /**
     * Unlike its neighbours this method declares plain Exception, so callers must handle any
     * checked exception, not only a security refusal.
     */
    boolean hasBusinessAppPrivileges(AuthCtx authCtx, String webappId, BusinessAppsService.BusinessAppPrivilegeType... privileges) throws Exception;
    boolean areBusinessAppUserRequirementsSatisfied(AuthCtx authCtx, String webappId) throws DKUSecurityException;

    void checkProjectFolderPrivilege(AuthCtx authCtx, String projectFolderState, Privileges.ProjectFolderLevelPrivilegeType... privileges) throws DKUSecurityException;
    
    /**
     * Plugin presets are identified by four strings together: pluginId, ownerId, componentType and
     * presetId.
     */
    public boolean hasAnyPluginPresetAccess(AuthCtx authCtx, String pluginId, String ownerId, String componentType, String presetId) throws DKUSecurityException;
    public boolean hasPluginPresetPrivilege(AuthCtx authCtx, String pluginId, String ownerId, String componentType, String presetId, Privileges.PluginPresetLevelPrivilegeType privilegeType) throws DKUSecurityException;

    public boolean hasPluginPrivilege(AuthCtx authCtx, String pluginId, Privileges.PluginLevelPrivilegeType privilegeType) throws DKUSecurityException;
    public void checkPluginPrivileges(AuthCtx authCtx, String pluginId, Privileges.PluginLevelPrivilegeType... privileges) throws DKUSecurityException;
    
    /**
     * Parameter sets are addressed by parameterSetId plus instanceName.
     */
    public boolean hasPluginParameterSetPrivilege(AuthCtx authCtx, String parameterSetId, String instanceName, Privileges.PluginParameterSetLevelPrivilegeType privilegeType) throws DKUSecurityException;
    public void checkPluginParameterSetPrivileges(AuthCtx authCtx, String parameterSetId, String instanceName, Privileges.PluginParameterSetLevelPrivilegeType... privileges) throws DKUSecurityException;
    
    /**
     * None of the boolean queries in this group declares a checked exception; only the check forms
     * throw UnauthorizedException, and the second checkAdmin takes a caller-supplied message.
     */
    public boolean isAdmin(AuthCtx authCtx);
    public void checkAdmin(AuthCtx authCtx) throws UnauthorizedException;
    void checkAdmin(AuthCtx authCtx, String message) throws UnauthorizedException;
    public boolean hasAdditionalCloudDataikerAdminPermission(AuthCtx authCtx);
    public void checkAdditionalCloudDataikerAdminPermission(AuthCtx authCtx) throws UnauthorizedException;
    public boolean isCloudDataikerAdmin(AuthCtx authCtx);

    /**
     * Decided per DSSConnection rather than per project or dataset.
     */
    public void checkSQLikePrivilege(AuthCtx authCtx, DSSConnection conn) throws DKUSecurityException;

    /**
     * The creation and development checks that follow take only the AuthCtx and declare
     * UnauthorizedException rather than DKUSecurityException.
     */
    public void checkCreateSecretPrivilege(AuthCtx authCtx) throws UnauthorizedException;
    void checkCreateCodeEnvPrivilege(AuthCtx authCtx) throws UnauthorizedException;

    public void checkCreateClusterPrivilege(AuthCtx authCtx) throws UnauthorizedException;

    public void checkCreateCodeStudioTemplatePrivilege(AuthCtx authCtx) throws UnauthorizedException;

    /* Developing a plugin */
    public void checkDevelopPluginPrivilege(AuthCtx authCtx) throws UnauthorizedException;

    public void checkEditLibFoldersPrivilege(AuthCtx authCtx) throws UnauthorizedException;

    public void checkCanCreateActiveWebContent(AuthCtx authCtx) throws UnauthorizedException;

    /**
     * Boolean twin of checkCanCreateActiveWebContent; declares no checked exception.
     */
    public boolean canCreateActiveWebContent(AuthCtx authCtx);

    // Allow or reject “obtain api ticket” request from the browser
    boolean canObtainAPITicketFromBrowserHeaders(AuthCtx authCtx, AuthCtx headersCtx) throws DKUSecurityException;

    public void checkCanCreateProjectFromMacro(AuthCtx authCtx) throws UnauthorizedException;

    void checkReadDashboardPermission(AuthCtx authCtx, String projectKey, ITaggingService.@Nullable TaggableType objectType, @Nullable String id) throws DKUSecurityException;
    boolean hasReadDashboardPermission(AuthCtx authCtx, String projectKey, ITaggingService.@Nullable TaggableType objectType, @Nullable String id) throws DKUSecurityException;

    // Feature Store
    public void checkManageFeatureStorePrivilege(AuthCtx authCtx) throws UnauthorizedException;

    /**
     * Scoped to one project by key, unlike the global checks above that take only the AuthCtx.
     */
    public void checkCanExportAndManageBundles(AuthCtx authCtx, String projectKey) throws DKUSecurityException;

    /**
     * Besides the security refusal, callers must handle IOException and SQLException; the check is
     * made against a Dataset together with a specific DatasetSelection.
     */
    public void checkUserDefinedCustomSqlFilters(AuthCtx authCtx, Dataset dataset, DatasetSelection selection)
        throws IOException, DKUSecurityException, SQLException;

    /**
     * Checks a whole MultiCommitDiff within the given transaction, recipes being checked as
     * recipes of projectKey. IOException is declared alongside the security refusal.
     */
    public void checkUnsafeCodePermission(AuthCtx authCtx, String projectKey, Transaction transaction, GitModel.MultiCommitDiff diff)
            throws DKUSecurityException, IOException;
}
