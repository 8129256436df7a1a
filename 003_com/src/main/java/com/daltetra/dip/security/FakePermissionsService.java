/*
 * Implements IPermissionsService as a grant-all policy: each has, is, can and are query returns
 * true, and each check method returns without throwing, whatever context, object and privilege are
 * passed. It keeps no state and reads no argument, so null or empty arguments give the same
 * outcome, including empty privilege arrays. Calls may also come in any order and from any thread.
 * The declared DKUSecurityException, UnauthorizedException and the other declared exceptions are
 * never raised here. Callers that branch on a denial therefore always take the granted path when
 * wired to this class.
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

public class FakePermissionsService implements IPermissionsService {

	/**
	 * The context, dataset location and privilege are not inspected, so a null location still
	 * yields true.
	 */
	@Override
	public boolean hasDatasetPrivilege(AuthCtx u, DatasetLocUtils.DatasetLoc dLoc, Privileges.DatasetLevelPrivilegeType privilege) {
		// everyone can do everything
		return true;
	}

	/**
	 * Returns normally for any number of privileges, including none, so the caller proceeds as if
	 * each one were held.
	 */
	@Override
	public void checkDatasetPrivileges(AuthCtx u, DatasetLocUtils.DatasetLoc dLoc, Privileges.DatasetLevelPrivilegeType... privileges)
			throws DKUSecurityException {
		// everyone can do everything
	}

	/**
	 * Both project-access overloads grant alike, whether given a key or a serialized project;
	 * neither looks the project up, so an unknown key also yields true.
	 */
	@Override
	public boolean hasAnyProjectAccess(AuthCtx u, String projectKey) throws DKUSecurityException {
		// everyone can do everything
		return true;
	}

	@Override
	public boolean hasAnyProjectAccess(AuthCtx authCtx, SerializedProject project) throws DKUSecurityException {
		// everyone can do everything
		return true;
	}

	@Override
	public boolean hasCustomProjectAccess(AuthCtx authCtx, String projectKey, Privileges.ProjectLevelPrivilegeType privilege) throws DKUSecurityException {
		// everyone can do everything
		return true;
	}

	/**
	 * The privilege is ignored, and the key-based and project-based overloads behave the same.
	 */
	@Override
	public boolean hasProjectPrivilege(AuthCtx u, String projectKey, Privileges.ProjectLevelPrivilegeType privilege)
			throws DKUSecurityException {
		// everyone can do everything
		return true;
	}

	@Override
	public boolean hasProjectPrivilege(AuthCtx u, SerializedProject project, Privileges.ProjectLevelPrivilegeType privilege)
			throws DKUSecurityException {
		// everyone can do everything
		return true;
	}

	/**
	 * Code environment queries ignore the language and name, so a missing environment still
	 * reports access and privilege.
	 */
	@Override
	public boolean hasAnyCodeEnvAccess(AuthCtx u, CodeEnvModel.EnvLang envLang, String envName) throws DKUSecurityException {
		// everyone can do everything
		return true;
	}

	@Override
	public boolean hasCodeEnvPrivilege(AuthCtx u, CodeEnvModel.EnvLang envLang, String envName, Privileges.CodeEnvLevelPrivilegeType privilege)
			throws DKUSecurityException {
		// everyone can do everything
		return true;
	}

	/**
	 * Cluster access and privileges are granted for any cluster id, null included.
	 */
	@Override
	public boolean hasAnyClusterAccess(AuthCtx authCtx, String clusterId) throws DKUSecurityException {
		return true;
	}

	@Override
	public boolean hasClusterPrivilege(AuthCtx authCtx, String clusterId, Privileges.ClusterLevelPrivilegeType privilege)
			throws DKUSecurityException {
		return true;
	}
	
	/**
	 * Code Studio template queries, by id or by template object, report access and privilege for
	 * any template.
	 */
	@Override
	public boolean hasAnyCodeStudioTemplateAccess(AuthCtx authCtx, String kuibkleTemplateId) throws DKUSecurityException {
		return true;
	}

	@Override
	public boolean hasCodeStudioTemplatePrivilege(AuthCtx authCtx, String kuibkleTemplateId,
			Privileges.CodeStudioTemplatePrivilegeType privilege) throws DKUSecurityException {
		return true;
	}
	
	@Override
	public boolean hasCodeStudioTemplatePrivilege(AuthCtx authCtx, CodeStudioTemplate kuibkleTemplate,
			Privileges.CodeStudioTemplatePrivilegeType privilege) throws DKUSecurityException {
		return true;
	}

	/**
	 * Project folder privileges are granted for any folder id.
	 */
	@Override
	public boolean hasProjectFolderPrivilege(AuthCtx authCtx, String projectFolderId,
			Privileges.ProjectFolderLevelPrivilegeType privilege) throws DKUSecurityException {
		return true;
	}

	/**
	 * Check counterparts of the queries above: each returns normally, so the guarded operation
	 * goes on.
	 */
	@Override
	public void checkAnyProjectAccess(AuthCtx authContext, String projectKey) throws DKUSecurityException {
		// everyone can do everything
	}

	@Override
	public void checkProjectPrivileges(AuthCtx authContext, String projectKey, Privileges.ProjectLevelPrivilegeType... privileges)
			throws DKUSecurityException {
		// everyone can do everything
	}

	@Override
	public void checkCodeEnvPrivileges(AuthCtx authContext, CodeEnvModel.EnvLang envLang, String envName,
			Privileges.CodeEnvLevelPrivilegeType... privileges) throws DKUSecurityException {
		// everyone can do everything
	}

	@Override
	public void checkClusterPrivileges(AuthCtx authContext, String clusterId, Privileges.ClusterLevelPrivilegeType... privileges)
			throws DKUSecurityException {
		// everyone can do everything
	}

	/**
	 * Declares the broad Exception but throws nothing, and returns true for any app id and
	 * privilege list.
	 */
	@Override
	public boolean hasBusinessAppPrivileges(AuthCtx authCtx, String businessAppId,
			BusinessAppsService.BusinessAppPrivilegeType... privileges) throws Exception {
		// everyone can do everything
		return true;
	}

	/**
	 * Reports the business app user requirements as met without reading any app settings.
	 */
	@Override
	public boolean areBusinessAppUserRequirementsSatisfied(AuthCtx authCtx, String businessAppId) throws DKUSecurityException {
		// everyone can do everything
		return true;
	}

	@Override
	public void checkProjectFolderPrivilege(AuthCtx authContext, String projectFolderId,
			Privileges.ProjectFolderLevelPrivilegeType... privileges) throws DKUSecurityException {
		// everyone can do everything
		
	}

	// ------------- implicit checks---------------------

	@Override
	public boolean isAdmin(AuthCtx authCtx) {
		// Every context counts as an administrator, so the admin checks below agree with this
		// answer.
		return true;
	}

	/**
	 * Both checkAdmin overloads return normally, and the reason string is ignored.
	 */
	@Override
	public void checkAdmin(AuthCtx authCtx) throws UnauthorizedException {
		// nothing
	}

	@Override
	public void checkAdmin(AuthCtx authCtx, String reason) throws UnauthorizedException {
		// nothing
	}

	/**
	 * The cloud admin query and its check both grant, in line with isAdmin.
	 */
	@Override
	public boolean hasAdditionalCloudDataikerAdminPermission(AuthCtx authCtx) {
		return true;
	}

	@Override
	public void checkAdditionalCloudDataikerAdminPermission(AuthCtx authCtx) throws UnauthorizedException {
		// nothing
	}

	@Override
	public boolean isCloudDataikerAdmin(AuthCtx authCtx) {
		return true;
	}

	/**
	 * The connection is not examined, so any connection passes this SQL privilege check.
	 */
	@Override
	public void checkSQLikePrivilege(AuthCtx authCtx, DSSConnection connection) throws DKUSecurityException {
		// nothing
	}

	/**
	 * The creation and development checks for secrets, code envs, clusters, templates, plugins and
	 * library folders all return normally.
	 */
	@Override
	public void checkCreateSecretPrivilege(AuthCtx authCtx) throws UnauthorizedException {
		// nothing
	}

	@Override
	public void checkCreateCodeEnvPrivilege(AuthCtx authCtx) throws UnauthorizedException {
		// nothing
	}

	@Override
	public void checkCreateClusterPrivilege(AuthCtx authCtx) throws UnauthorizedException {
		// nothing
	}

	@Override
	public void checkCreateCodeStudioTemplatePrivilege(AuthCtx authCtx) throws UnauthorizedException {
		// nothing
	}

	@Override
	public void checkDevelopPluginPrivilege(AuthCtx authCtx) throws UnauthorizedException {
		// nothing
	}

	@Override
	public void checkEditLibFoldersPrivilege(AuthCtx authCtx) throws UnauthorizedException {
		// nothing
	}

	/**
	 * Active web content is allowed both by this check and by canCreateActiveWebContent.
	 */
	@Override
	public void checkCanCreateActiveWebContent(AuthCtx authCtx) throws UnauthorizedException {
		// nothing
	}

	@Override
	public boolean canCreateActiveWebContent(AuthCtx authCtx) {
		return true;
	}

	/**
	 * Plugin preset queries grant for any plugin, project, preset name and parameter set id.
	 */
	@Override
	public boolean hasAnyPluginPresetAccess(AuthCtx u, String pluginId, String projectKey, String presetName, String parameterSetId) throws DKUSecurityException {
		// everyone can do everything
		return true;
	}

	@Override
	public boolean hasPluginPresetPrivilege(AuthCtx u, String pluginId, String projectKey, String presetName, String parameterSetId, Privileges.PluginPresetLevelPrivilegeType privilege) throws DKUSecurityException {
		// everyone can do everything
		return true;
	}

	@Override
	public boolean hasPluginPrivilege(AuthCtx u, String pluginId, Privileges.PluginLevelPrivilegeType privilege)
			throws DKUSecurityException {
		// everyone can do everything
		return true;
	}

	@Override
	public boolean hasPluginParameterSetPrivilege(AuthCtx u, String pluginId, String parameterSet, Privileges.PluginParameterSetLevelPrivilegeType privilege)
			throws DKUSecurityException {
		// everyone can do everything
		return true;
	}

	@Override
	public void checkPluginPrivileges(AuthCtx u, String pluginId, Privileges.PluginLevelPrivilegeType... privileges)
			throws DKUSecurityException {
		// everyone can do everything
	}

	/**
	 * Takes a plain array rather than varargs, yet returns normally like the varargs checks, even
	 * for a null array.
	 */
	@Override
	public void checkPluginParameterSetPrivileges(AuthCtx u, String pluginId, String parameterSet,
			Privileges.PluginParameterSetLevelPrivilegeType[] privileges) throws DKUSecurityException {
		// everyone can do everything
	}

	/**
	 * Any context may obtain an API ticket from browser headers on behalf of any other context
	 * passed as the second argument.
	 */
	@Override
	public boolean canObtainAPITicketFromBrowserHeaders(AuthCtx u, AuthCtx as) throws UnauthorizedException {
		// everyone can do everything
		return true;
	}
	
	@Override
	public void checkCanCreateProjectFromMacro(AuthCtx authCtx) throws UnauthorizedException {
		// nothing
	}

	/**
	 * Dashboard read checks ignore the object type and the nullable object id, so a null id also
	 * passes.
	 */
	@Override
	public void checkReadDashboardPermission(AuthCtx authContext, String projectKey, ITaggingService.TaggableType objectType,
			@Nullable String objectId) throws DKUSecurityException {
		// nothing
	}

	/**
	 * The query form of the dashboard read check returns true even when objectId is null.
	 */
	@Override
	public boolean hasReadDashboardPermission(AuthCtx authContext, String projectKey, ITaggingService.TaggableType objectType,
			@Nullable String objectId) throws DKUSecurityException {
		return true;
	}

	/**
	 * Feature store management and bundle export checks return normally for any context and
	 * project.
	 */
	@Override
	public void checkManageFeatureStorePrivilege(AuthCtx authCtx) throws UnauthorizedException {
		// nothing
	}

	@Override
	public void checkCanExportAndManageBundles(AuthCtx authCtx, String projectKey) throws DKUSecurityException {
		// nothing
	}

	/**
	 * Labeling task privileges are granted whether the task is given as an object or as a project
	 * key with a task id.
	 */
	@Override
	public boolean hasLabelingTaskPrivilege(AuthCtx u, LabelingTask lt, Privileges.LabelingLevelPrivilegeType privilege)
			throws DKUSecurityException {
		return true;
	}

	@Override
	public boolean hasLabelingTaskPrivilege(AuthCtx u, String projectKey, String labelingTaskId,
			Privileges.LabelingLevelPrivilegeType privilege) throws DKUSecurityException {
		return true;
	}

	/**
	 * The licensing flag is ignored, so this overload grants like the one without it.
	 */
	@Override
	public void checkProjectPrivileges(AuthCtx authContext, String projectKey, boolean withLicensingCheck,
			Privileges.ProjectLevelPrivilegeType... privileges) throws DKUSecurityException {
		// nothing
	}

	/**
	 * The dataset and selection are not read, so no custom SQL filter is rejected and none of the
	 * declared IO or SQL exceptions arise.
	 */
	@Override
	public void checkUserDefinedCustomSqlFilters(AuthCtx authCtx, Dataset dataset, DatasetSelection datasetSelection)
			throws IOException, DKUSecurityException, SQLException {
		// nothing
	}

	/**
	 * The transaction and commit diff are not read, so every change passes this code permission
	 * check.
	 */
	@Override
	public void checkUnsafeCodePermission(AuthCtx authCtx, String projectKey, Transaction t, GitModel.MultiCommitDiff multiCommitDiff) {
		// nothing
	}
}
