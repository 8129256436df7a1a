/*
 * Decides whether an authentication context may act on projects, datasets, code environments,
 * clusters, templates, plugins, presets, parameter sets, business applications, project folders
 * and labeling tasks, and whether it holds instance-wide capabilities. Most decisions switch on
 * the context's auth source. UI users and personal keys are matched by admin status, ownership,
 * and user and group permission items; group-bearing global keys are matched by groups alone;
 * configurable keys are matched by the grants stored on the key. The has methods return booleans,
 * while the check methods throw UnauthorizedException, usually by testing every requested
 * privilege in turn. Project grants found in stored items still pass through the custom policy
 * hooks, and the static permissionItemIncludes overloads and makeEffective define which stored
 * flags imply which privilege. A last routine scans files changed by a merge for shaker scripts
 * and recipes and checks that the caller may save them.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.businessapps.BusinessAppUserRequirements;
import com.daltetra.dip.businessapps.BusinessAppsDAO;
import com.daltetra.dip.businessapps.BusinessAppsDAO.ReadOption;
import com.daltetra.dip.businessapps.BusinessAppsService.BusinessAppPrivilegeType;
import com.daltetra.dip.businessapps.model.BusinessApp;
import com.daltetra.dip.businessapps.model.BusinessAppSettings;
import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClustersService;
import com.daltetra.dip.code.AutomationNodeCodeEnvsAccessService;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.PermissionAndContainerConfBearingDesc;
import com.daltetra.dip.code.DesignNodeCodeEnvsAccessService;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.DSSConnection.ConnectionUsableBy;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.ProjectFolder;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedProject.PermissionItem;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.CodeStudioTemplatesDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.dao.UsersDAO.GroupPermissions;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetSelection;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig;
import com.daltetra.dip.exceptions.CodedException;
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
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.security.PermissionsWatcher.ProjectPermissionChange;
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
import com.daltetra.dip.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.dip.security.model.ConfigurablePublicAPIKey;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.shaker.ShakerUtils;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.git.GitModel.MultiCommitDiff;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Apart from the logger, one constant and injected collaborators, the class has no fields, so
 * calls share no per-request state held here.
 */
@Service
public class PermissionsService implements IPermissionsService {

	private static final DKULogger logger = DKULogger.getLogger("dku.security.permissions");

	/**
	 * Pseudo group name. Folder permission items whose group equals this value apply to every
	 * caller, because userHasPrivilegeDirectlyOnFolder adds it to each caller's group set.
	 */
	public static final String ALL_USERS_GROUP = "$$ALL_USERS$$";

	@Autowired
	private ConnectionsService connectionsService;

	@Autowired
	private AutomationNodeCodeEnvsAccessService automationNodeCodeEnvsService;

	@Autowired
	private DesignNodeCodeEnvsAccessService designNodeCodeEnvsService;

	@Autowired
	private ClustersService clusterService;

	/**
	 * Used for the license checks in checkProjectPrivileges and for resolving a user's profile in
	 * the business app requirement checks.
	 */
	@Autowired
	private LicenseEnforcementService licenseEnforcementService;

	@Autowired
	private ProjectFoldersService projectFoldersService;

	@Autowired
	private IPluginsRegistryService pluginsRegistryService;

	@Autowired
	private PluginParameterSetsService pluginParameterSetsService;

	@Autowired
	private BusinessAppsDAO businessAppsDAO;

	/**
	 * Only the dashboard read checks near the end of the class consult it.
	 */
	@Autowired
	private IWorkspacePermissionsService workspacePermissionsService;

	@Autowired
	private CodeStudioTemplatesDAO codeStudioTemplatesDAO;

	@Autowired
	private LabelingTasksDAO labelingTasksDAO;

	@Autowired
	private ProjectsService projectsService;

	/**
	 * Consulted on every built-in project grant path except the admin shortcuts. It can veto a
	 * grant but is never asked when no built-in grant was found.
	 */
	@Autowired
	private CustomPolicyHooksRegistry customPolicyHooksRegistry;
	
	@Autowired
	private RecipeSaveService recipeSaveService;

	/* dataset-related */
	@Override
	public boolean hasDatasetPrivilege(AuthCtx u, DatasetLoc loc, DatasetLevelPrivilegeType privilegeType)
			throws DKUSecurityException {
		// Users and group-bearing global keys get a dataset privilege exactly when they hold the
		// project privilege named by requiredProjectPrivilege, through the break and the final
		// hasProjectPrivilege call. Configurable keys are decided inside the switch. The key must
		// grant the privilege on this dataset; a global admin key then passes outright, and any
		// other key still needs the custom policy hook to accept the project privilege. The cast
		// runs for every source, so u must be a DSSAuthCtx.
		DSSAuthCtx du = (DSSAuthCtx) u;
		switch (u.getAuthSource()) {
		case PERSONAL_API_KEY:
		case USER_FROM_UI:
			String login = u.getAssociatedDSSUser();
			assert (login != null);
			break;
		case GLOBAL_API_KEY_WITH_GROUPS:
			break;
		case CONFIGURABLE_API_KEY_GLOBAL:
		case CONFIGURABLE_API_KEY_PROJECT:
			ConfigurablePublicAPIKey cpa = du.getAsConfigurableAPIKey();
			if (cpa.hasEffectiveDatasetPrivilege(privilegeType, loc)) {
				if (cpa.isGlobalAdmin())
					return true;

				// The project is loaded only after the key's own dataset grant has passed, so keys
				// without the grant never trigger a project read.
				SerializedProject sp = projectsService.getMandatoryUnsafe_NoTag_RethrowException(loc.getProjectKey());
				return hasCustomHookAccess(u, sp, privilegeType.requiredProjectPrivilege);
			} else {
				return false;
			}
		case NONE:
			throw new Error("cannot check permissions on a NONE context");
		default:
			throw new Error("unreachable");
		}
		return hasProjectPrivilege(u, loc.getProjectKey(),
				privilegeType.requiredProjectPrivilege);
	}

	/**
	 * All listed privileges must hold. The first missing one throws dataset-action-denied, and an
	 * empty list passes without any lookup.
	 */
	@Override
	public void checkDatasetPrivileges(AuthCtx u, DatasetLoc loc, DatasetLevelPrivilegeType ... privileges)
			throws DKUSecurityException {
		for(DatasetLevelPrivilegeType p : privileges)
			if(!hasDatasetPrivilege(u, loc, p))
				throw new UnauthorizedException("Action on dataset forbidden", "dataset-action-denied");
	}

	/**
	 * Expands a project permission item in place so that every flag implied by another is also
	 * set. Blocks run in a fixed order that lets later blocks see flags set by earlier ones:
	 * writeProjectContent sets moderateDashboards, which the later moderate block turns into
	 * writeDashboards. Example: an item with only shareToWorkspaces ends with readProjectContent,
	 * readDashboards, manageDashboardAuthorizations and executeApp also true, while
	 * writeDashboards stays false. Flags are only ever turned on and one pass reaches closure, so
	 * a second call changes nothing.
	 */
	public static void makeEffective(PermissionItem item) {
		if (item.admin) {
			item.editPermissions = true;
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
		}
		if (item.editPermissions) {
			item.readDashboards = true;
		}
		if (item.writeProjectContent) {
			item.readProjectContent = true;
			item.readDashboards = true;
			item.writeDashboards = true;
			item.moderateDashboards = true;
			item.runScenarios = true;
			item.executeApp = true;
		}
		if (item.shareToWorkspaces || item.publishToDataCollections) {
			item.readProjectContent = true;
			item.readDashboards = true;
			item.manageDashboardAuthorizations = true;
			item.executeApp = true;
		}
		if (item.moderateDashboards) {
			item.readDashboards = true;
			item.writeDashboards = true;
		}
		if (item.readProjectContent) {
			item.readDashboards = true;
			item.executeApp = true;
		}
		if (item.writeDashboards) {
			item.readDashboards = true;
		}
	}

	/* project related */
	public static boolean permissionItemIncludes(PermissionItem item, ProjectLevelPrivilegeType privilege) {
		// Reads the stored flags without needing makeEffective, by OR-ing every flag that
		// makeEffective would propagate into the requested level, so both views agree. A null item
		// yields false, which lets the permission-change helpers pass a missing before or after
		// side. Example: an item with only publishToDataCollections gives true for READ_CONF,
		// READ_DASHBOARDS, EXECUTE_APP and MANAGE_DASHBOARD_AUTHORIZATIONS, and false for
		// WRITE_CONF. ADMIN comes only from the admin flag itself.
		if (item == null)
			return false;

		switch (privilege) {
		case ADMIN:
			return item.admin;
		case EDIT_PERMISSIONS:
			return item.admin || item.editPermissions;
		case MANAGE_DASHBOARD_AUTHORIZATIONS:
			return item.admin || item.manageDashboardAuthorizations || item.shareToWorkspaces || item.publishToDataCollections;
		case MANAGE_EXPOSED_ELEMENTS:
			return item.admin || item.manageExposedElements;
		case MANAGE_ADDITIONAL_DASHBOARD_USERS:
			return item.admin || item.manageAdditionalDashboardUsers;
		case MODERATE_DASHBOARDS:
			return item.admin || item.writeProjectContent || item.moderateDashboards;
		case READ_CONF:
			return item.admin || item.writeProjectContent || item.readProjectContent ||
				   item.shareToWorkspaces || item.publishToDataCollections;
		case PUBLISH_TO_DATA_COLLECTIONS:
			return item.admin || item.publishToDataCollections;
		case SHARE_TO_WORKSPACES:
			return item.admin || item.shareToWorkspaces;
		case READ_DASHBOARDS:
			return item.admin || item.editPermissions || item.writeProjectContent || item.readProjectContent
					|| item.moderateDashboards || item.writeDashboards || item.readDashboards || item.shareToWorkspaces || item.publishToDataCollections;
		case RUN_SCENARIOS:
			return item.admin || item.writeProjectContent || item.runScenarios;
		case WRITE_CONF:
			return item.admin || item.writeProjectContent;
		case WRITE_DASHBOARDS:
			return item.admin || item.writeProjectContent || item.moderateDashboards || item.writeDashboards;
		case EXPORT_DATASETS_DATA:
			return item.admin || item.exportDatasetsData;
		case EXECUTE_APP:
			return item.admin
					|| item.writeProjectContent
					|| item.executeApp
					|| item.readProjectContent
					|| item.publishToDataCollections
					|| item.shareToWorkspaces;
		default:
			// A privilege constant without a case raises an Error instead of quietly denying.
			throw new Error("forbidden");
		}
	}

	/**
	 * Three nested levels: manageUsers implies update, which implies use. The item must be
	 * non-null, since its flags are read directly.
	 */
	public static boolean permissionItemIncludes(CodeEnvModel.PermissionItem item, CodeEnvLevelPrivilegeType privilege) {
		switch (privilege) {
		case MANAGE_USERS:
			return item.manageUsers;
		case UPDATE:
			return item.update || item.manageUsers;
		case USE:
			return item.use || item.update || item.manageUsers;
		default:
			throw new Error("forbidden");
		}
	}

	/**
	 * Same three-level ladder as for code env items.
	 */
	public static boolean permissionItemIncludes(Cluster.PermissionItem item, ClusterLevelPrivilegeType privilege) {
		switch (privilege) {
		case MANAGE_USERS:
			return item.manageUsers;
		case UPDATE:
			return item.update || item.manageUsers;
		case USE:
			return item.use || item.update || item.manageUsers;
		default:
			throw new Error("forbidden");
		}
	}

	/**
	 * update implies use. There is no user-management level for templates.
	 */
	public static boolean permissionItemIncludes(CodeStudioTemplate.PermissionItem item, CodeStudioTemplatePrivilegeType privilege) {
		switch (privilege) {
			case UPDATE:
				return item.update;
			case USE:
				return item.use || item.update;
			default:
				throw new Error("forbidden");
		}
	}

	/**
	 * admin implies writeContents, which implies read.
	 */
	public static boolean permissionItemIncludes(ProjectFolder.PermissionItem item, ProjectFolderLevelPrivilegeType privilege) {
		switch (privilege) {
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
	 * admin implies the right to view components.
	 */
	public static boolean permissionItemIncludes(PluginSettings.PermissionItem item, PluginLevelPrivilegeType privilege) {
		switch (privilege) {
			case ADMIN:
				return item.admin;
			case COMPONENTS_VIEWER:
				return item.admin || item.canViewComponents;
			default:
				throw new Error("forbidden");
		}
	}

	/**
	 * create implies use. Any other privilege value reaches the throw after the switch.
	 */
	public static boolean permissionItemIncludes(BusinessAppSettings.PermissionItem item, BusinessAppPrivilegeType privilege) {
		switch (privilege) {
			case USE:
				return item.use || item.create;
			case CREATE:
				return item.create;
		}
		throw new IncompatibleClassChangeError();
	}

	/**
	 * Only USE exists, and it is read straight from the flag with no other level implying it.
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
	 * The two privileges map to independent flags with no implication between them. A set
	 * definable inline is not thereby overridable at project level.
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
	 * Task items never grant the configuration privileges; hasLabelingTaskPrivilege can obtain
	 * those only from the project or from ownership. A review flag also covers annotating and
	 * reading.
	 */
	private static boolean permissionItemIncludes(LabelingPermissionItem item, LabelingLevelPrivilegeType privilege) {
		switch (privilege) {
			case WRITE_CONF:
			case READ_CONF:
				return false;
			case REVIEW:
				return item.review;
			case ANNOTATE:
			case READ:
				return item.review || item.annotate;
			default:
				throw new Error("forbidden");
		}
	}

	/**
	 * True only when a principal gains an item where it had none. A change that only alters flags
	 * on an existing item gives false.
	 */
	public static boolean permissionChangeAddsGrant(ProjectPermissionChange change) {
		return change.before == null && change.after != null;
	}

	/**
	 * Treats a missing side as holding nothing. Example: before has readProjectContent only and
	 * after has writeProjectContent. Asked for WRITE_CONF this gives true; asked for READ_CONF it
	 * gives false, because both sides include it.
	 */
	public static boolean permissionChangeAddsGrant(ProjectPermissionChange change, ProjectLevelPrivilegeType privilege) {
		return !permissionItemIncludes(change.before, privilege) && permissionItemIncludes(change.after, privilege);
	}

	/**
	 * True only when an existing item disappears entirely.
	 */
	public static boolean permissionChangeRemovesGrant(ProjectPermissionChange change) {
		return change.before != null && change.after == null;
	}

	/**
	 * Mirror of the privilege-aware grant check, so an item deleted while it held the privilege
	 * counts as a removal.
	 */
	public static boolean permissionChangeRemovesGrant(ProjectPermissionChange change, ProjectLevelPrivilegeType privilege) {
		return permissionItemIncludes(change.before, privilege) && !permissionItemIncludes(change.after, privilege);
	}

	/**
	 * Binds an invitation item to a real user. The item must still carry a pending email, which is
	 * cleared together with the invitation status so that the item is matched by user from now on.
	 */
	public static void convertPendingPermissionItem(PermissionItem item, String user) {
		assert (item.pendingUserEmail != null);
		item.user = user;
		item.pendingUserEmail = null;
		item.invitationEmailStatus = null;
	}

	@Override
	public boolean hasAnyProjectAccess(AuthCtx u, String projectKey) throws DKUSecurityException {
		// Either level counts as access. Each call reloads the project by key and makes its own
		// custom hook decision, so the hook may accept one level and refuse the other.
		return hasProjectPrivilege(u, projectKey, ProjectLevelPrivilegeType.READ_DASHBOARDS)
				|| hasProjectPrivilege(u, projectKey, ProjectLevelPrivilegeType.READ_CONF);
	}

	@Override
	public boolean hasAnyProjectAccess(AuthCtx u, SerializedProject serializedProject) throws DKUSecurityException {
		// Same rule on a project already in hand, avoiding the two reloads of the key overload.
		return hasProjectPrivilege(u, serializedProject, ProjectLevelPrivilegeType.READ_DASHBOARDS)
			|| hasProjectPrivilege(u, serializedProject, ProjectLevelPrivilegeType.READ_CONF);
	}

	@Override
	public boolean hasCustomProjectAccess(AuthCtx u, String projectKey, ProjectLevelPrivilegeType privilege) throws DKUSecurityException {
		// Asks only the custom policy hooks and skips every built-in grant. A hook that throws
		// yields false.
		return hasCustomHookAccess(u, projectsService.getMandatoryUnsafe_NoTag_RethrowException(projectKey), privilege);
	}

	@Override
	public boolean hasProjectPrivilege(AuthCtx u, String projectKey, ProjectLevelPrivilegeType privilege) throws DKUSecurityException {
		assert (u != null);
		// Resolves the key to the stored project, then applies the full grant rules of the project
		// overload.
		return hasProjectPrivilege(u, projectsService.getMandatoryUnsafe_NoTag_RethrowException(projectKey), privilege);
	}

	@Override
	public boolean hasProjectPrivilege(AuthCtx u, SerializedProject sp, ProjectLevelPrivilegeType privilege) throws DKUSecurityException {
		// For users the grant sources are tried in this order: instance admin, which bypasses the
		// hook; ownership; a personal item; a group item; then additional dashboard users, for
		// READ_DASHBOARDS only. Every built-in grant except the admin shortcut is then subject to
		// hasCustomHookAccess. Group-bearing global keys have no owner or user identity and are
		// matched by groups alone. Configurable keys must first hold the privilege on this project
		// key.
		assert u != null;
		switch (u.getAuthSource()) {
		case CONFIGURABLE_API_KEY_GLOBAL:
		case CONFIGURABLE_API_KEY_PROJECT:
			ConfigurablePublicAPIKey cpa = ((DSSAuthCtx) u).getAsConfigurableAPIKey();
			// A global admin key skips the hook. Any other key that holds the grant falls through
			// to the hook.
			if (cpa.hasProjectPrivilege(privilege, sp.projectKey)) {
				if (cpa.isGlobalAdmin())
					return true;
			} else {
				return false;
			}
			return hasCustomHookAccess(u, sp, privilege);

		case PERSONAL_API_KEY:
		case USER_FROM_UI:
			if (isAdmin(u))
				return true; // simplification

			String login = u.getAssociatedDSSUser();
			assert (login != null);
			String dssUser = u.getAssociatedDSSUserMand();

			// The owner gets every project privilege, limited only by the hook.
			if (dssUser.equals(sp.owner))
				return hasCustomHookAccess(u, sp, privilege);

			// Group items carry a null user, which never equals the login, so only personal items
			// can match here.
			for (PermissionItem pi : sp.permissions)
				if (pi != null && dssUser.equals(pi.user) && permissionItemIncludes(pi, privilege))
					return hasCustomHookAccess(u, sp, privilege);

			for (String gid : u.getGroups())
				for (PermissionItem pi : sp.permissions)
					if (pi != null && gid.equals(pi.group) && permissionItemIncludes(pi, privilege))
						return hasCustomHookAccess(u, sp, privilege);

			// Additional dashboard users are listed by login and can only ever read dashboards. No
			// other privilege looks at this list.
			if(privilege == ProjectLevelPrivilegeType.READ_DASHBOARDS) {
				for (SerializedProject.AdditionalDashboardUser adu: sp.additionalDashboardUsers.users) {
					if (dssUser.equals(adu.login)) {
						return hasCustomHookAccess(u, sp, privilege);
					}
				}
			}

			return false;

		case GLOBAL_API_KEY_WITH_GROUPS:
			if (isAdmin(u))
				return true; // simplification

			for (String gid : u.getGroups())
				for (PermissionItem pi : sp.permissions)
					if (pi != null && gid.equals(pi.group) && permissionItemIncludes(pi, privilege))
						return hasCustomHookAccess(u, sp, privilege);

			return false;

		case NONE:
			throw new Error("cannot check permissions on a NONE context");
		default:
			throw new Error("unreachable");
		}
	}

	/**
	 * Any exception from the hooks registry is logged and turned into false, so a failing hook
	 * blocks access instead of failing the request.
	 */
	private boolean hasCustomHookAccess(AuthCtx u, SerializedProject sp, ProjectLevelPrivilegeType projectLevelPrivilegeType) {
		try {
			return customPolicyHooksRegistry.hasProjectPermissions(u, sp, projectLevelPrivilegeType);
		} catch (Exception e) {
			logger.error("Failed to read custom project permissions", e);
			return false;
		}
	}

	/* code env related */
	@Override
	public boolean hasAnyCodeEnvAccess(AuthCtx u, EnvLang envLang, String envName) throws DKUSecurityException {
		// USE is the lowest code env level, so any grant on the env satisfies it.
		return hasCodeEnvPrivilege(u, envLang, envName, CodeEnvLevelPrivilegeType.USE);
	}

	@Override
	public boolean hasCodeEnvPrivilege(AuthCtx u, EnvLang envLang, String envName, CodeEnvLevelPrivilegeType privilege)
			throws DKUSecurityException {
		assert (u != null);
		// The global manage-code-envs right passes before the env is read, for every auth source.
		// An unknown env therefore raises UnauthorizedException only for callers without that
		// right. usableByAll grants USE but never UPDATE or MANAGE_USERS. Users and personal keys
		// pass as owner for any privilege. Configurable keys are judged by the key alone and never
		// reach the group items. Users and group-bearing keys otherwise need a group item whose
		// level includes the privilege.
		if (((DSSAuthCtx) u).getPermissions().mayManageCodeEnvs())
			return true;

		PermissionAndContainerConfBearingDesc desc = this.getCodeEnvForPermissionCheck(envLang, envName);
		if(privilege == CodeEnvLevelPrivilegeType.USE && desc.usableByAll) {
			return true;
		}

		switch (u.getAuthSource()) {
		case PERSONAL_API_KEY:
		case USER_FROM_UI:
			if (u.getAssociatedDSSUserMand().equals(desc.owner))
				return true;
			break;
		case GLOBAL_API_KEY_WITH_GROUPS:
			break;
		case CONFIGURABLE_API_KEY_GLOBAL:
		case CONFIGURABLE_API_KEY_PROJECT:
			ConfigurablePublicAPIKey cpa = ((DSSAuthCtx) u).getAsConfigurableAPIKey();
			return cpa.mayManageCodeEnvs()
					|| cpa.hasCodeEnvPrivilege(privilege, envLang, envName);
		case NONE:
			throw new Error("cannot check permissions on a NONE context");
		default:
			throw new Error("unreachable");
		}

		for (String gid : u.getGroups())
			for (CodeEnvModel.PermissionItem pi : desc.permissions)
				if (pi.group.equals(gid) && permissionItemIncludes(pi, privilege))
					return true;

		return false;
	}
	/**
	 * The node type picks the source: automation nodes read the env root definition, design nodes
	 * the env descriptor. Any exception, including the one raised for a null result, is wrapped as
	 * UnauthorizedException with code check-failed. The Error for another node type is not an
	 * Exception and escapes the catch.
	 */
	private PermissionAndContainerConfBearingDesc getCodeEnvForPermissionCheck(EnvLang envLang, String envName) throws DKUSecurityException {
		try {
			PermissionAndContainerConfBearingDesc desc;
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

			if (desc == null)
				throw new Exception("Code env not found : " + envName);
			return desc;
		} catch (Exception e) {
			throw new UnauthorizedException("Failed to read code env permissions", "check-failed", e);
		}
	}

	/* cluster related */
	@Override
	public boolean hasAnyClusterAccess(AuthCtx u, String clusterId) throws DKUSecurityException {
		return hasClusterPrivilege(u, clusterId, ClusterLevelPrivilegeType.USE);
	}

	@Override
	public boolean hasClusterPrivilege(AuthCtx u, String clusterId, ClusterLevelPrivilegeType privilege) throws DKUSecurityException {
		// Unlike the code env check, the cluster is loaded before the manage-clusters shortcut, so
		// an unresolvable cluster id fails with check-failed even for cluster managers. The rest
		// follows hasCodeEnvPrivilege: usableByAll gives USE, the owner gets every level,
		// configurable keys use their own grants, and other callers need a group item.
		Cluster c;
		assert (u != null);
		try {
			c = this.clusterService.getMandatoryUnsafe(clusterId);
		} catch (Exception e) {
			throw new UnauthorizedException("Failed to read cluster permissions", "check-failed", e);
		}

		if (((DSSAuthCtx) u).getPermissions().mayManageClusters())
			return true;

		if(privilege == ClusterLevelPrivilegeType.USE && c.usableByAll) {
			return true;
		}

		switch (u.getAuthSource()) {
		case PERSONAL_API_KEY:
		case USER_FROM_UI:
			if (u.getAssociatedDSSUserMand().equals(c.owner))
				return true;
			break;
		case GLOBAL_API_KEY_WITH_GROUPS:
			break;
		case CONFIGURABLE_API_KEY_GLOBAL:
		case CONFIGURABLE_API_KEY_PROJECT:
			ConfigurablePublicAPIKey cpa = ((DSSAuthCtx) u).getAsConfigurableAPIKey();
			return cpa.mayManageClusters()
					|| cpa.hasClusterPrivilege(privilege, clusterId);
		case NONE:
			throw new Error("cannot check permissions on a NONE context");
		default:
			throw new Error("unreachable");
		}

		for (String gid : u.getGroups())
			for (Cluster.PermissionItem pi : c.permissions)
				if (pi.group.equals(gid) && permissionItemIncludes(pi, privilege))
					return true;

		return false;
	}

	/* Code Studio Template related */
	@Override
	public boolean hasAnyCodeStudioTemplateAccess(AuthCtx u, String codeStudioTemplateId) throws DKUSecurityException {
		return hasCodeStudioTemplatePrivilege(u, codeStudioTemplateId, CodeStudioTemplatePrivilegeType.USE);
	}

	@Override
	public boolean hasCodeStudioTemplatePrivilege(AuthCtx u, String codeStudioTemplateId, CodeStudioTemplatePrivilegeType privilege) throws DKUSecurityException {
		CodeStudioTemplate t;
		try {
			// The manage-templates shortcut is tested before the lookup, so managers get true even
			// for an id that does not resolve. Other callers get check-failed when the load fails.
			if (((DSSAuthCtx) u).getPermissions().mayManageCodeStudioTemplates()) {
				return true;
			}
			t = this.codeStudioTemplatesDAO.getMandatoryUnsafe(codeStudioTemplateId);
		} catch (Exception e) {
			throw new UnauthorizedException("Failed to read Code Studio template permissions", "check-failed", e);
		}
		return hasCodeStudioTemplatePrivilege(u, t, privilege);
	}

	@Override
	public boolean hasCodeStudioTemplatePrivilege(AuthCtx u, CodeStudioTemplate t, CodeStudioTemplatePrivilegeType privilege) throws DKUSecurityException {
		assert (u != null);
		// The shortcut is repeated because this overload is also called directly with a loaded
		// template. The template's default permission then applies to every auth source,
		// configurable keys included. defaultPermission must be non-null.
		if (((DSSAuthCtx) u).getPermissions().mayManageCodeStudioTemplates()) {
			return true;
		}
		if (permissionItemIncludes(t.defaultPermission, privilege)) {
			return true;
		}

		switch (u.getAuthSource()) {
		case PERSONAL_API_KEY:
		case USER_FROM_UI:
			if (u.getAssociatedDSSUserMand().equals(t.owner))
				return true;
			break;
		case GLOBAL_API_KEY_WITH_GROUPS:
			break;
		case CONFIGURABLE_API_KEY_GLOBAL:
		case CONFIGURABLE_API_KEY_PROJECT:
			ConfigurablePublicAPIKey cpa = ((DSSAuthCtx) u).getAsConfigurableAPIKey();
			return cpa.mayManageCodeStudioTemplates()
					|| cpa.hasCodeStudioTemplatePrivilege(privilege, t.id);
		case NONE:
			throw new Error("cannot check permissions on a NONE context");
		default:
			throw new Error("unreachable");
		}

		for (String gid : u.getGroups())
			for (CodeStudioTemplate.PermissionItem pi : t.permissions)
				if (pi.group.equals(gid) && permissionItemIncludes(pi, privilege))
					return true;

		return false;
	}
	/* plugin preset related */
	@Override
	public boolean hasAnyPluginPresetAccess(AuthCtx u, String pluginId, String projectKey, String presetName, String parameterSetId) throws DKUSecurityException {
		return hasPluginPresetPrivilege(u, pluginId, projectKey, presetName, parameterSetId, PluginPresetLevelPrivilegeType.USE);
	}

	@Override
	public boolean hasPluginPresetPrivilege(AuthCtx u, String pluginId, String projectKey, String presetName, String parameterSetId, PluginPresetLevelPrivilegeType privilege) throws DKUSecurityException {
		// Presets are resolved project first. With a non-blank projectKey, the project's plugin
		// settings are searched, and only a miss falls back to the plugin-wide presets;
		// isProjectLevel records that the project list matched. A missing preset or an unknown
		// preset type throws NotFoundException inside the try, so callers see it as
		// UnauthorizedException with code check-failed. Plugin ADMIN is also tested inside the
		// try, so a grant there returns early for every source and its failures are wrapped the
		// same way.
		DSSAuthCtx du = (DSSAuthCtx) u;
		assert (u != null);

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

			if (preset == null) {
				throw new NotFoundException("Preset " + presetName + " not found in plugin " + pluginId);
			}

			LoadedParameterSet parameterSetDesc = pluginParameterSetsService.getOrNull(preset.type);
			if (parameterSetDesc == null)  {
				throw new NotFoundException("Preset " + presetName + " is of unknown type " + preset.type);
			}

			if (hasPluginPrivilege(u, pluginId, PluginLevelPrivilegeType.ADMIN)) {
				return true;
			}
		} catch (Exception e) {
			throw new UnauthorizedException("Failed to read preset permissions", "check-failed", e);
		}

		switch (u.getAuthSource()) {
			case PERSONAL_API_KEY:
			case USER_FROM_UI:
			case GLOBAL_API_KEY_WITH_GROUPS:
				// Grants for users and group-bearing keys, in order: instance admin; developer
				// rights on a dev-installed plugin; project admin for a project-level preset; the
				// preset's default permission; ownership; then group items. When no login is
				// associated, the owner test is skipped.
				if (isAdmin(u)) return true; // simplification

				if (isDev &&  du.getPermissions().mayDevelopPlugins()) return true;

				if (isProjectLevel && hasProjectPrivilege(u, projectKey, ProjectLevelPrivilegeType.ADMIN)) {
					return true;
				}

				if (permissionItemIncludes(preset.defaultPermission, privilege)) {
					return true;
				}

				String login = u.getAssociatedDSSUser();
				if (login != null && login.equals(preset.owner)) return true;

				for (String gid : u.getGroups())
					for (PluginPreset.PermissionItem pi : preset.permissions)
						if (pi.group.equals(gid) && permissionItemIncludes(pi, privilege))
							return true;

				return false;
			// Configurable keys get the default permission, then the key's own grant keyed by
			// preset type and dev status. Owner and group items play no part for them.
			case CONFIGURABLE_API_KEY_GLOBAL:
			case CONFIGURABLE_API_KEY_PROJECT:
				if (permissionItemIncludes(preset.defaultPermission, privilege)) {
					return true;
				}
				ConfigurablePublicAPIKey cpa = du.getAsConfigurableAPIKey();
				return cpa.hasPluginPresetPrivilege(privilege, isDev, preset.type);

			case NONE:
				throw new Error("cannot check permissions on a NONE context");
			default:
				throw new Error("unreachable");
		}
	}


	/* plugin related */
	@Override
	public void checkPluginPrivileges(AuthCtx u, String pluginId, PluginLevelPrivilegeType ... privileges) throws DKUSecurityException {
		// Each listed privilege must hold. The first miss throws plugin-action-denied.
		for(PluginLevelPrivilegeType p : privileges) {
			if (!hasPluginPrivilege(u, pluginId, p)) {
				throw new UnauthorizedException("Action on plugin forbidden", "plugin-action-denied");
			}
		}
	}

	@Override
	public boolean hasPluginPrivilege(AuthCtx u, String pluginId, PluginLevelPrivilegeType privilege) throws DKUSecurityException {
		// Both reads happen before any grant test, so an unreadable plugin fails with check-failed
		// even for admins. For users and group keys the order is admin, dev rights on a
		// dev-installed plugin, default permission, then group items. Configurable keys skip the
		// default permission and are judged only by their own grant.
		DSSAuthCtx du = (DSSAuthCtx) u;
		assert (u != null);

		boolean isDev;
		PluginSettings pluginSettings;
		try {
			isDev = pluginsRegistryService.isPluginInstalledAsDev(pluginId);
			pluginSettings = pluginsRegistryService.getSettings(pluginId);
		} catch (Exception e) {
			throw new UnauthorizedException("Failed to read plugin permissions", "check-failed", e);
		}

		switch (u.getAuthSource()) {
			case PERSONAL_API_KEY:
			case USER_FROM_UI:
			case GLOBAL_API_KEY_WITH_GROUPS:
				if (isAdmin(u)) return true; // simplification

				if (isDev && du.getPermissions().mayDevelopPlugins()) return true;

				if (permissionItemIncludes(pluginSettings.defaultPermission, privilege)) {
					return true;
				}

				for (String gid : u.getGroups())
					for (PluginSettings.PermissionItem pi : pluginSettings.permissions)
						if (pi.group.equals(gid) && permissionItemIncludes(pi, privilege))
							return true;

				return false;
			case CONFIGURABLE_API_KEY_GLOBAL:
			case CONFIGURABLE_API_KEY_PROJECT:
				ConfigurablePublicAPIKey cpa = du.getAsConfigurableAPIKey();
				return cpa.hasPluginPrivilege(privilege, isDev, pluginId);

			case NONE:
				throw new Error("cannot check permissions on a NONE context");
			default:
				throw new Error("unreachable");
		}
	}

	/* plugin parameter set settings related */
	@Override
	public void checkPluginParameterSetPrivileges(AuthCtx u, String pluginId, String parameterSetName, PluginParameterSetLevelPrivilegeType ... privileges) throws DKUSecurityException {
		// Uses the same message and error code as checkPluginPrivileges, so callers cannot tell
		// which of the two refused.
		for(PluginParameterSetLevelPrivilegeType p : privileges) {
			if (!hasPluginParameterSetPrivilege(u, pluginId, parameterSetName, p)) {
				throw new UnauthorizedException("Action on plugin forbidden", "plugin-action-denied");
			}
		}
	}

	@Override
	public boolean hasPluginParameterSetPrivilege(AuthCtx u, String pluginId, String parameterSetName, PluginParameterSetLevelPrivilegeType privilege) throws DKUSecurityException {
		// The settings list is scanned without a break, so if two entries share the name the last
		// one wins. A parameter set without stored settings uses a fresh ParameterSetSettings and
		// its default permission. Users and group-bearing keys are judged only by default and
		// group items, with no admin, owner or dev shortcut. isDev matters only for configurable
		// keys, which use their own grant on the type built from plugin id and set name.
		assert (u != null);

		ParameterSetSettings parameterSetSettings = null;
		boolean isDev;

		try {
			isDev = pluginsRegistryService.isPluginInstalledAsDev(pluginId);
			PluginSettings pluginSettings = pluginsRegistryService.getSettings(pluginId);
			for (ParameterSetSettings p : pluginSettings.parameterSets) {
				if (StringUtils.equals(parameterSetName, p.name)) {
					parameterSetSettings = p;
				}
			}
			if (parameterSetSettings == null) {
				// Parameter sets without stored settings get default settings
				parameterSetSettings = new ParameterSetSettings();
			}
		} catch (Exception e) {
			throw new UnauthorizedException("Failed to read preset permissions", "check-failed", e);
		}

		switch (u.getAuthSource()) {
			case PERSONAL_API_KEY:
			case USER_FROM_UI:
			case GLOBAL_API_KEY_WITH_GROUPS:
				if (permissionItemIncludes(parameterSetSettings.defaultPermission, privilege)) {
					return true;
				}

				for (String gid : u.getGroups())
					for (ParameterSetSettings.PermissionItem pi : parameterSetSettings.permissions)
						if (pi.group.equals(gid) && permissionItemIncludes(pi, privilege))
							return true;

				return false;
			case CONFIGURABLE_API_KEY_GLOBAL:
			case CONFIGURABLE_API_KEY_PROJECT:
				ConfigurablePublicAPIKey cpa = ((DSSAuthCtx) u).getAsConfigurableAPIKey();
				return cpa.hasPluginParameterSetPrivilege(privilege, isDev,
						pluginParameterSetsService.makeType(pluginId, parameterSetName));

			case NONE:
				throw new Error("cannot check permissions on a NONE context");
			default:
				throw new Error("unreachable");
		}
	}

	@Override
	public void checkProjectPrivileges(AuthCtx authContext, String projectKey, ProjectLevelPrivilegeType ... privileges)
		throws DKUSecurityException {
		// Licensing checks stay on in this overload.
		checkProjectPrivileges(authContext, projectKey, true, privileges);
	}
	@Override
	public void checkProjectPrivileges(AuthCtx authContext, String projectKey, boolean withLicensingCheck, ProjectLevelPrivilegeType ... privileges)
		throws DKUSecurityException {
		// The project is loaded once for all privileges. With licensing on, WRITE_CONF triggers
		// the write-content license check except on app instances and BUSINESS_APP or
		// AGENT_HUB_QUICK_AGENT_SUPPORT projects, while WRITE_DASHBOARDS and
		// MANAGE_DASHBOARD_AUTHORIZATIONS always trigger the dashboards check. The license check
		// runs before each permission test, so a license refusal is reported first. Example:
		// WRITE_CONF then READ_CONF on an ordinary project runs the license check, tests
		// WRITE_CONF, then tests READ_CONF.
		SerializedProject serializedProject = projectsService.getMandatoryUnsafe_NoTag_RethrowException(projectKey);
		for(ProjectLevelPrivilegeType p : privileges) {
			if (withLicensingCheck) {
				boolean isProjectWhereWriteProjectContentProfileRestrictionMustBeEnforced = !SerializedProject.ProjectAppType.APP_INSTANCE.equals(serializedProject.projectAppType)
					&& !SerializedProject.ProjectType.BUSINESS_APP.equals(serializedProject.projectType)
					&& !SerializedProject.ProjectType.AGENT_HUB_QUICK_AGENT_SUPPORT.equals(serializedProject.projectType);
				if (p == ProjectLevelPrivilegeType.WRITE_CONF && isProjectWhereWriteProjectContentProfileRestrictionMustBeEnforced) {
					licenseEnforcementService.checkWriteProjectContentAllowed(authContext);
				} else if (p == ProjectLevelPrivilegeType.WRITE_DASHBOARDS
						|| p == ProjectLevelPrivilegeType.MANAGE_DASHBOARD_AUTHORIZATIONS) {
					licenseEnforcementService.checkWriteDashboardsAllowed(authContext);
				}
			}
			if (!hasProjectPrivilege(authContext, serializedProject, p)) {
				// The details list every requested privilege, not just the one that failed.
				throw new UnauthorizedException("Action forbidden", "project-authorization-failure")
					.with("requiredPrivileges", StringUtils.join(privileges));
			}
		}
	}

	@Override
	public void checkCodeEnvPrivileges(AuthCtx authContext, EnvLang envLang, String envName, CodeEnvLevelPrivilegeType ... privileges)
		throws DKUSecurityException {
		// The first missing privilege throws, with all requested privileges in the details.
		for(CodeEnvLevelPrivilegeType p : privileges) {
			if (!hasCodeEnvPrivilege(authContext, envLang, envName, p)) {
				throw new UnauthorizedException("Action forbidden", "codeenv-authorization-failure")
					.with("requiredPrivileges", StringUtils.join(privileges));
			}
		}
	}

	@Override
	public void checkClusterPrivileges(AuthCtx authContext, String clusterId, ClusterLevelPrivilegeType ... privileges)
		throws DKUSecurityException {
		for(ClusterLevelPrivilegeType p : privileges) {
				// The message names the cluster and the failing privilege, and the details list
				// all requested ones.
				if(!hasClusterPrivilege(authContext, clusterId, p)) {
				throw new UnauthorizedException("Action forbidden on cluster '" + clusterId + "' : " + p.toString(), "cluster-authorization-failure")
				.with("requiredPrivileges", StringUtils.join(privileges));
			}
		}
	}

	public void checkBusinessAppPrivileges(AuthCtx authCtx, String businessAppId, BusinessAppPrivilegeType... privileges)
		throws DKUSecurityException {
		// A load failure becomes check-failed before any rule is evaluated.
		BusinessApp businessApp = getBusinessApp_rethrowUnauthorizedOnFailure(businessAppId);
		checkBusinessAppPrivileges(authCtx, businessApp, privileges);
	}

	public void checkBusinessAppPrivileges(AuthCtx authCtx, BusinessApp installedBusinessApp,
			BusinessAppPrivilegeType... privileges) throws DKUSecurityException {
		// User requirements are checked before any privilege, so a user who fails them gets the
		// requirements error even when permissions would allow the action. Each privilege must
		// then be granted.
		if (installedBusinessApp == null) {
			throw new UnauthorizedException("Failed to read Business Application permissions", "check-failed");
		}

		if (!areBusinessAppUserRequirementsSatisfied(authCtx, installedBusinessApp)) {
			throw new UnauthorizedException("You cannot access Business Application '" + installedBusinessApp.desc.id + "' because its access requirements are not met.",
					"business-app-user-requirements-not-satisfied");
		}

		for(BusinessAppPrivilegeType p : privileges) {
			if (!isBusinessAppPrivilegeGrantedByPermissions(authCtx, installedBusinessApp.settings, p)) {
				throw new UnauthorizedException("Action forbidden on Business Application '" + installedBusinessApp.desc.id +"' : " + p.toString(), "business-app-authorization-failure")
						.with("requiredPrivileges", StringUtils.join(privileges));
			}
		}
	}

	@Override
	public boolean hasBusinessAppPrivileges(AuthCtx authCtx, String businessAppId,
			BusinessAppPrivilegeType ... privileges) throws Exception {
		// Only the load can throw here. Requirement or privilege failures return false.
		BusinessApp businessApp = getBusinessApp_rethrowUnauthorizedOnFailure(businessAppId);
		return hasBusinessAppPrivileges(authCtx, businessApp, privileges);
	}

	public boolean hasBusinessAppPrivileges(AuthCtx authCtx, BusinessApp businessApp, BusinessAppPrivilegeType ... privileges) {
		// businessApp must be non-null. An empty privilege list returns true once the requirements
		// hold.
		if (!areBusinessAppUserRequirementsSatisfied(authCtx, businessApp)) {
			return false;
		}

		for(BusinessAppPrivilegeType p : privileges) {
			if (!isBusinessAppPrivilegeGrantedByPermissions(authCtx, businessApp.settings, p)) {
				return false;
			}
		}

		return true;
	}

	public boolean hasBusinessAppPrivilege(AuthCtx authCtx, BusinessApp businessApp, BusinessAppPrivilegeType privilege) {
		// Single-privilege form of the varargs check.
		return hasBusinessAppPrivileges(authCtx, businessApp, privilege);
	}

	@Override
	public boolean areBusinessAppUserRequirementsSatisfied(AuthCtx authCtx, String businessAppId) throws DKUSecurityException {
		// Loads the app, failing with check-failed, then evaluates only the user requirements.
		BusinessApp businessApp = getBusinessApp_rethrowUnauthorizedOnFailure(businessAppId);
		return areBusinessAppUserRequirementsSatisfied(authCtx, businessApp);
	}

	private boolean areBusinessAppUserRequirementsSatisfied(AuthCtx authCtx, BusinessApp businessApp) {
		// An app with no requirements, or with null or empty capabilities, passes for everyone.
		// Requirements bind only UI users and personal keys, checked against the profile the
		// license service resolves from the context's profile name. Every API key kind passes.
		if (businessApp.desc.userRequirements == null || businessApp.desc.userRequirements.capabilities == null
				|| businessApp.desc.userRequirements.capabilities.isEmpty()) {
			return true;
		}

		switch (authCtx.getAuthSource()) {
		case CONFIGURABLE_API_KEY_GLOBAL:
		case CONFIGURABLE_API_KEY_PROJECT:
		case GLOBAL_API_KEY_WITH_GROUPS:
			return true;
		case PERSONAL_API_KEY:
		case USER_FROM_UI:
			return BusinessAppUserRequirements.areSatisfied(businessApp.desc.userRequirements,
					licenseEnforcementService.getUserProfileByNameOrFallback(authCtx.getUserProfile()));
		case NONE:
			throw new Error("cannot check permissions on a NONE context");
		default:
			throw new IncompatibleClassChangeError();
		}
	}

	private boolean isBusinessAppPrivilegeGrantedByPermissions(AuthCtx u, BusinessAppSettings businessAppSettings, BusinessAppPrivilegeType privilege) {
		// Instance admins pass, then the app's default permission if one is set. Configurable keys
		// are refused beyond that. Users and group keys then need a group item from
		// getGroupsIfRelevant that includes the privilege. Example: an item with use false and
		// create true on group g grants both USE and CREATE to a member of g.
		if (u.isAdmin()) {
			return true;
		}

		if (businessAppSettings.defaultPermission != null && permissionItemIncludes(businessAppSettings.defaultPermission, privilege)) {
			return true;
		}

		switch (u.getAuthSource()) {
			case CONFIGURABLE_API_KEY_GLOBAL:
			case CONFIGURABLE_API_KEY_PROJECT:
				return false;

			case PERSONAL_API_KEY:
			case USER_FROM_UI:
			case GLOBAL_API_KEY_WITH_GROUPS:
				for (String gid : u.getGroupsIfRelevant()) {
					for (BusinessAppSettings.PermissionItem pi : businessAppSettings.permissions) {
						if (pi.group.equals(gid) && permissionItemIncludes(pi, privilege)) {
							return true;
						}
					}
				}
				return false;

			case NONE:
				throw new Error("cannot check permissions on a NONE context");
			default:
				throw new IncompatibleClassChangeError();
		}
	}

	private BusinessApp getBusinessApp_rethrowUnauthorizedOnFailure(String businessAppId) throws UnauthorizedException {
		try {
			// Reads the descriptor and the settings, which the requirement and permission checks
			// respectively need.
			BusinessApp app = businessAppsDAO.getMandatory(businessAppId, ReadOption.READ_DESCRIPTOR, ReadOption.READ_SETTINGS);
			return app;
		} catch (IOException | CodedException e) {
			logger.error("Failed to read Business Application permissions", e);
			throw new UnauthorizedException("Failed to read Business Application permissions", "check-failed", e);
		}

	}

	@Override
	public boolean isAdmin(AuthCtx authCtx) {
		// Admin status is whatever the context reports; no permission items are consulted.
		return authCtx.isAdmin();
	}

	@Override
	public void checkAdmin(AuthCtx authCtx) throws UnauthorizedException {
		if (!isAdmin(authCtx)) {
			throw new UnauthorizedException("Action forbidden, you are not admin", "not-admin");
		}
	}

	@Override
	public void checkAdmin(AuthCtx authCtx, String reason) throws UnauthorizedException {
		if (!isAdmin(authCtx)) {
			// The reason is appended to the message; the error code stays not-admin.
			throw new UnauthorizedException("Action forbidden, you are not admin: " + reason, "not-admin");
		}
	}

	private boolean isManagedKeyOrDataikerAdmin(DSSAuthCtx dAuthCtx) {
		// Serves group-bearing global keys. It returns true when the key is a managed key or the
		// group permissions carry dataikerAdmin true; a null flag counts as false. The cast
		// requires the key view of the context to be a global-scope key.
		AbstractGlobalScopePublicAPIKey publicAPIKey = (AbstractGlobalScopePublicAPIKey) dAuthCtx.getAsConfigurableAPIKey();
		GroupPermissions gp = dAuthCtx.getPermissions();
		return publicAPIKey.managedKey || (gp.dataikerAdmin != null && gp.dataikerAdmin);
	}

	@Override
	public boolean hasAdditionalCloudDataikerAdminPermission(AuthCtx authCtx) {
		// A non-admin never qualifies. Outside Daltetra Cloud, admin is enough. On Cloud, a global
		// configurable key must be a managed key, users need the dataikerAdmin flag, where null
		// counts as false, and group-bearing keys need either.
		if (!isAdmin(authCtx))
			return false;
		if (!DKUApp.isDaltetraCloud())
			return true;
		DSSAuthCtx dAuthCtx = (DSSAuthCtx) authCtx;
		switch (authCtx.getAuthSource()) {
		case CONFIGURABLE_API_KEY_GLOBAL:
			AbstractGlobalScopePublicAPIKey publicAPIKey = (AbstractGlobalScopePublicAPIKey) dAuthCtx.getAsConfigurableAPIKey();
			// A global configurable key is decided by managedKey alone, whatever its groups.
			return publicAPIKey.managedKey;
		case CONFIGURABLE_API_KEY_PROJECT:
			// A project-scoped key that reaches this point raises AssertionError instead of
			// returning false.
			throw new AssertionError("impossible");
		case PERSONAL_API_KEY:
		case USER_FROM_UI:
			GroupPermissions gp = dAuthCtx.getPermissions();
			return gp.dataikerAdmin != null && gp.dataikerAdmin;
		case GLOBAL_API_KEY_WITH_GROUPS:
			return isManagedKeyOrDataikerAdmin(dAuthCtx);
		}
		// NONE has no case in this switch and ends at this AssertionError.
		throw new AssertionError("impossible");
	}

	@Override
	public void checkAdditionalCloudDataikerAdminPermission(AuthCtx authCtx) throws UnauthorizedException {
		// Throwing twin of hasAdditionalCloudDataikerAdminPermission with the same decisions.
		// Non-admins get not-admin, global keys without managedKey get not-super-admin, and other
		// refusals get not-dataiker-admin. When the cloud check is false, admin alone is enough.
		checkAdmin(authCtx);
		if (!DKUApp.isDaltetraCloud()) {
			return;
		}
		DSSAuthCtx dAuthCtx = (DSSAuthCtx) authCtx;
		switch (authCtx.getAuthSource()) {
		case CONFIGURABLE_API_KEY_GLOBAL:
			AbstractGlobalScopePublicAPIKey publicAPIKey = (AbstractGlobalScopePublicAPIKey) dAuthCtx.getAsConfigurableAPIKey();
			if (!publicAPIKey.managedKey) {
				throw new UnauthorizedException("Action forbidden", "not-super-admin");
			}
			return;
		case CONFIGURABLE_API_KEY_PROJECT:
			throw new AssertionError("impossible");
		case PERSONAL_API_KEY:
		case USER_FROM_UI:
			GroupPermissions gp = dAuthCtx.getPermissions();
			if (gp.dataikerAdmin != null && gp.dataikerAdmin) {
				return;
			}
			throw new UnauthorizedException("Action forbidden", "not-dataiker-admin");
		case GLOBAL_API_KEY_WITH_GROUPS:
			if (!isManagedKeyOrDataikerAdmin(dAuthCtx)) {
				throw new UnauthorizedException("Action forbidden", "not-dataiker-admin");
			}
			return;
		default:
			// NONE lands here, as an AssertionError rather than the Error used elsewhere.
			throw new AssertionError("impossible");
		}
	}

	@Override
	public boolean isCloudDataikerAdmin(AuthCtx authCtx) {
		// False whenever the cloud check is false, even for admins.
		// hasAdditionalCloudDataikerAdminPermission returns true for admins in that case.
		return DKUApp.isDaltetraCloud() && hasAdditionalCloudDataikerAdminPermission(authCtx);
	}

	@Override
	public void checkSQLikePrivilege(AuthCtx authCtx, DSSConnection connection) throws DKUSecurityException {
		// Users and group-bearing keys are judged by the connections service for this connection
		// name. Among configurable keys, global admin keys pass. Others need the SQL-like
		// privilege first and then a connection usable by all. A key lacking the privilege
		// therefore sees sql-action-denied before any connection error. The method returns
		// normally when access is allowed.
		switch (authCtx.getAuthSource()) {
		case GLOBAL_API_KEY_WITH_GROUPS:
		case PERSONAL_API_KEY:
		case USER_FROM_UI:
			connectionsService.checkUserForConnection(authCtx, connection.name);
			break;
		case CONFIGURABLE_API_KEY_GLOBAL:
		case CONFIGURABLE_API_KEY_PROJECT:
			ConfigurablePublicAPIKey cpa = ((DSSAuthCtx) authCtx).getAsConfigurableAPIKey();
			if (cpa.isGlobalAdmin())
				return;
			if (!cpa.hasSQLikePrivilege()) {
				throw new UnauthorizedException("Action forbidden", "sql-action-denied");
			}
			if (connection.usableBy != ConnectionUsableBy.ALL) {
				throw new UnauthorizedException("Connection " + connection.name
						+ " is in restricted mode, use an admin or personal API key",
						"connection-access-denied");
			}
			break;
		case NONE:
			throw new Error("cannot check permissions on a NONE context");
		default:
			throw new Error("unreachable");
		}
	}

	@Override
	public void checkCreateSecretPrivilege(AuthCtx authCtx) throws UnauthorizedException {
		// Like the create and manage checks below: users and group-bearing keys read the group
		// permissions, configurable keys read the key, and NONE raises Error.
		switch (authCtx.getAuthSource()) {
		case PERSONAL_API_KEY:
		case USER_FROM_UI:
		case GLOBAL_API_KEY_WITH_GROUPS:
			if (!((DSSAuthCtx) authCtx).getPermissions().mayCreateSecrets()) {
				throw new UnauthorizedException("Action forbidden", "create-secret-action-denied");
			}
			break;
		case CONFIGURABLE_API_KEY_GLOBAL:
		case CONFIGURABLE_API_KEY_PROJECT:
			ConfigurablePublicAPIKey cpa = ((DSSAuthCtx) authCtx).getAsConfigurableAPIKey();
			if (!cpa.mayCreateSecrets()) {
				throw new UnauthorizedException("Action forbidden", "create-secret-action-denied");
			}
			break;
		case NONE:
			throw new Error("cannot check permissions on a NONE context");
		default:
			throw new Error("unreachable");
		}
	}

	@Override
	public void checkCreateCodeEnvPrivilege(AuthCtx authCtx) throws UnauthorizedException {
		switch (authCtx.getAuthSource()) {
		case PERSONAL_API_KEY:
		case USER_FROM_UI:
		case GLOBAL_API_KEY_WITH_GROUPS:
			// The manage right implies the create right, so either flag is enough.
			if (!((DSSAuthCtx) authCtx).getPermissions().mayManageCodeEnvs() && !((DSSAuthCtx) authCtx).getPermissions().mayCreateCodeEnvs()) {
				throw new UnauthorizedException("Action forbidden", "create-code-env-action-denied");
			}
			break;
		case CONFIGURABLE_API_KEY_GLOBAL:
		case CONFIGURABLE_API_KEY_PROJECT:
			ConfigurablePublicAPIKey cpa = ((DSSAuthCtx) authCtx).getAsConfigurableAPIKey();
			if (cpa.mayManageCodeEnvs() || cpa.mayCreateCodeEnvs()) {
				break;
			}
			throw new UnauthorizedException("Action forbidden", "create-code-env-action-denied");
		case NONE:
			throw new Error("cannot check permissions on a NONE context");
		default:
			throw new Error("unreachable");
		}
	}

	@Override
	public void checkCreateClusterPrivilege(AuthCtx authCtx) throws UnauthorizedException {
		switch (authCtx.getAuthSource()) {
		case PERSONAL_API_KEY:
		case USER_FROM_UI:
		case GLOBAL_API_KEY_WITH_GROUPS:
			// Either the manage or the create cluster flag is enough, for both kinds of context.
			if (!((DSSAuthCtx) authCtx).getPermissions().mayManageClusters() && !((DSSAuthCtx) authCtx).getPermissions().mayCreateClusters()) {
				throw new UnauthorizedException("Action forbidden", "create-cluster-action-denied");
			}
			break;
		case CONFIGURABLE_API_KEY_GLOBAL:
		case CONFIGURABLE_API_KEY_PROJECT:
			ConfigurablePublicAPIKey cpa = ((DSSAuthCtx) authCtx).getAsConfigurableAPIKey();
			if (cpa.mayManageClusters() || cpa.mayCreateClusters()) {
				break;
			}
			throw new UnauthorizedException("Action forbidden", "create-cluster-action-denied");
		case NONE:
			throw new Error("cannot check permissions on a NONE context");
		default:
			throw new Error("unreachable");
		}
	}

	@Override
	public void checkCreateCodeStudioTemplatePrivilege(AuthCtx authCtx) throws UnauthorizedException {
		switch (authCtx.getAuthSource()) {
			case PERSONAL_API_KEY:
			case USER_FROM_UI:
			case GLOBAL_API_KEY_WITH_GROUPS:
				// Either the manage or the create template flag is enough.
				if (!((DSSAuthCtx) authCtx).getPermissions().mayManageCodeStudioTemplates() && !((DSSAuthCtx) authCtx).getPermissions().mayCreateCodeStudioTemplates()) {
					throw new UnauthorizedException("Action forbidden", "create-code-studio-template-action-denied");
				}
				break;
			case CONFIGURABLE_API_KEY_GLOBAL:
			case CONFIGURABLE_API_KEY_PROJECT:
				ConfigurablePublicAPIKey cpa = ((DSSAuthCtx) authCtx).getAsConfigurableAPIKey();
				if (!cpa.mayManageCodeStudioTemplates() && !cpa.mayCreateCodeStudioTemplates()) {
					throw new UnauthorizedException("Action forbidden", "create-code-studio-template-action-denied");
				}
				break;
			case NONE:
				throw new Error("cannot check permissions on a NONE context");
			default:
				throw new Error("unreachable");
		}
	}

	@Override
	public void checkManageFeatureStorePrivilege(AuthCtx authCtx) throws UnauthorizedException {
		switch (authCtx.getAuthSource()) {
		case PERSONAL_API_KEY:
		case USER_FROM_UI:
		case GLOBAL_API_KEY_WITH_GROUPS:
			if (!((DSSAuthCtx) authCtx).getPermissions().mayManageFeatureStore()) {
				throw new UnauthorizedException("Action forbidden", "manage-feature-store-action-denied");
			}
			break;
		case CONFIGURABLE_API_KEY_GLOBAL:
		case CONFIGURABLE_API_KEY_PROJECT:
			ConfigurablePublicAPIKey cpa = ((DSSAuthCtx) authCtx).getAsConfigurableAPIKey();
			if (!cpa.mayManageFeatureStore()) {
				throw new UnauthorizedException("Action forbidden", "manage-feature-store-action-denied");
			}
			break;
		case NONE:
			throw new Error("cannot check permissions on a NONE context");
		default:
			throw new Error("unreachable");
		}
	}

	@Override
	public void checkCanExportAndManageBundles(AuthCtx authCtx, String projectKey) throws DKUSecurityException {
		// A general security setting raises the bar from WRITE_CONF to project ADMIN. Both go
		// through the licensing overload of checkProjectPrivileges, so WRITE_CONF also runs the
		// write-content license check on ordinary projects.
		GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
		if (gs.security.requireProjectAdminPermissionToExportAndBundleProjects) {
			checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.ADMIN);
		} else {
			checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
		}
	}

	@Override
	public void checkDevelopPluginPrivilege(AuthCtx authCtx) throws UnauthorizedException {
		switch (authCtx.getAuthSource()) {
		case PERSONAL_API_KEY:
		case USER_FROM_UI:
		case GLOBAL_API_KEY_WITH_GROUPS:
			if (!((DSSAuthCtx) authCtx).getPermissions().mayDevelopPlugins()) {
				throw new UnauthorizedException("Action forbidden", "plugin-dev-action-denied");
			}
			break;
		case CONFIGURABLE_API_KEY_GLOBAL:
		case CONFIGURABLE_API_KEY_PROJECT:
			ConfigurablePublicAPIKey cpa = ((DSSAuthCtx) authCtx).getAsConfigurableAPIKey();
			if (!cpa.mayDevelopPlugins()) {
				throw new UnauthorizedException("Action forbidden", "plugin-dev-action-denied");
			}
			break;
		case NONE:
			throw new Error("cannot check permissions on a NONE context");
		default:
			throw new Error("unreachable");
		}
	}

	@Override
	public void checkEditLibFoldersPrivilege(AuthCtx authCtx) throws UnauthorizedException {
		switch (authCtx.getAuthSource()) {
		case PERSONAL_API_KEY:
		case USER_FROM_UI:
		case GLOBAL_API_KEY_WITH_GROUPS:
			if (!((DSSAuthCtx) authCtx).getPermissions().mayEditLibFolders()) {
				throw new UnauthorizedException("Action forbidden", "lib-edit-action-denied");
			}
			break;
		case CONFIGURABLE_API_KEY_GLOBAL:
		case CONFIGURABLE_API_KEY_PROJECT:
			ConfigurablePublicAPIKey cpa = ((DSSAuthCtx) authCtx).getAsConfigurableAPIKey();
			if (!cpa.mayEditLibFolders()) {
				throw new UnauthorizedException("Action forbidden", "lib-edit-action-denied");
			}
			break;
		case NONE:
			throw new Error("cannot check permissions on a NONE context");
		default:
			throw new Error("unreachable");
		}
	}

	@Override
	public void checkCanCreateActiveWebContent(AuthCtx authCtx) throws UnauthorizedException {
		// Throwing form of canCreateActiveWebContent.
		if (!canCreateActiveWebContent(authCtx)) {
			throw new UnauthorizedException("Action forbidden", "web-content-create-action-denied");
		}
	}

	@Override
	public boolean canCreateActiveWebContent(AuthCtx authCtx) {
		switch (authCtx.getAuthSource()) {
		case PERSONAL_API_KEY:
		case USER_FROM_UI:
		case GLOBAL_API_KEY_WITH_GROUPS:
			return ((DSSAuthCtx) authCtx).getPermissions().mayCreateActiveWebContent();
		case CONFIGURABLE_API_KEY_GLOBAL:
		case CONFIGURABLE_API_KEY_PROJECT:
			ConfigurablePublicAPIKey cpa = ((DSSAuthCtx) authCtx).getAsConfigurableAPIKey();
			return cpa.mayCreateActiveWebContent();
		case NONE:
			throw new Error("cannot check permissions on a NONE context");
		default:
			throw new Error("unreachable");
		}
	}

	@Override
	public void checkProjectFolderPrivilege(AuthCtx authContext, String projectFolderId, ProjectFolderLevelPrivilegeType ... privileges)
		throws DKUSecurityException {
		// Each privilege must hold. The first miss throws with all requested privileges listed.
		for(ProjectFolderLevelPrivilegeType p : privileges) {
			if (!hasProjectFolderPrivilege(authContext, projectFolderId, p)) {
				throw new UnauthorizedException("Action forbidden", "projectfolder-authorization-failure")
					.with("requiredPrivileges", StringUtils.join(privileges));
			}
		}
	}

	@Override
	public boolean hasProjectFolderPrivilege(AuthCtx u, String projectFolderId, ProjectFolderLevelPrivilegeType privilege)
		throws DKUSecurityException {
		// Special folders are handled first, for every auth source. The root folder grants READ to
		// all, and other privileges only with the write-in-root right. An app-instance folder
		// grants READ and WRITE_CONTENTS to everyone, while ADMIN there falls through to the
		// normal checks. An IOException reading the folder becomes check-failed. Configurable keys
		// are then judged by their own grant on this folder id.
		GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
		assert (u != null);
		ProjectFolder projectFolder = null;
		try {
			projectFolder = projectFoldersService.getMandatoryUnsafe_Uncheck(projectFolderId);
			if (projectFoldersService.isProjectFolderRoot(projectFolder.id))
				return privilege == ProjectFolderLevelPrivilegeType.READ || ((DSSAuthCtx) u).getPermissions().mayWriteInRootProjectFolder();
			if(projectFoldersService.isProjectFolderAppInstance(projectFolder.id)) {
				if (Arrays.asList(ProjectFolderLevelPrivilegeType.WRITE_CONTENTS, ProjectFolderLevelPrivilegeType.READ).contains(privilege)) {
					return true;
				}
			}
		} catch (IOException e) {
			logger.error("Failed to read project folder", e);
			throw new UnauthorizedException("Failed to read project folder permissions", "check-failed", e);
		}

		switch (u.getAuthSource()) {
			case CONFIGURABLE_API_KEY_GLOBAL:
			case CONFIGURABLE_API_KEY_PROJECT:
				ConfigurablePublicAPIKey cpa = ((DSSAuthCtx) u).getAsConfigurableAPIKey();
				return cpa.hasProjectFolderPrivilege(privilege, projectFolderId);

			case PERSONAL_API_KEY:
			case USER_FROM_UI:
			case GLOBAL_API_KEY_WITH_GROUPS:
				// For users and group keys the order is admin, owner, then a direct group item,
				// including the all-users group, before the READ descent below.
				if (isAdmin(u))
					return true; // simplification

				String login = u.getAssociatedDSSUser();
				if (login != null && login.equals(projectFolder.owner))
					return true;

				if (userHasPrivilegeDirectlyOnFolder(u, privilege, projectFolder)) {
					return true;
				}

				// Check that some accessible item (folder/project) is somewhere down there
				if (privilege == ProjectFolderLevelPrivilegeType.READ) {
					// READ is also granted when something below this folder is reachable. A
					// breadth-first walk passes on a subfolder owned by the login, a subfolder
					// with a direct READ item, or any contained project with dashboard or config
					// access or visible under the general settings. Example: folder A with no
					// grant whose child B holds a project the user can read yields true. The walk
					// first revisits this folder, so its own projects are tested first. An
					// IOException during the walk gives false rather than an exception.
					LinkedList<String> projectFoldersList = new LinkedList<String>();
					projectFoldersList.add(projectFolder.id);
					try{
						String pfId;
						while((pfId = projectFoldersList.poll()) != null) {
							ProjectFolder pf = this.projectFoldersService.getMandatoryUnsafe_Uncheck(pfId);

							if (login != null && login.equals(pf.owner))
								return true;

							if (userHasPrivilegeDirectlyOnFolder(u, ProjectFolderLevelPrivilegeType.READ, pf)) {
								return true;
							}

							for (String pkey : pf.projectKeys) {
								SerializedProject sp = projectsService.getMandatoryUnsafe_NoTag_RethrowException(pkey);
								if (hasAnyProjectAccess(u, sp)) {
									return true;
								} else if (projectsService.isVisible(sp, gs)) {
									return true;
								}
							}
							// Children are queued after the folder's projects are tested, so the
							// whole subtree is visited when nothing matches.
							projectFoldersList.addAll(pf.childrenIds);
						}
						return false;
					} catch (IOException e) {
						logger.error("Failed to read project folder", e);
						return false;
					}
				} else {
					return false;
				}
			case NONE:
				throw new Error("cannot check permissions on a NONE context");
			default:
				throw new Error("unreachable");
		}

	}

	private static boolean userHasPrivilegeDirectlyOnFolder(AuthCtx u, ProjectFolderLevelPrivilegeType privilege, ProjectFolder projectFolder) throws DKUSecurityException {
		// Only group items count: the caller's groups plus the all-users pseudo group. Copying
		// into a new set leaves the context's own group set unmodified.
		Set<String> usersGroups = new HashSet<>(u.getGroups());
		usersGroups.add(ALL_USERS_GROUP);
		return projectFolder.permissions.stream()
			.anyMatch(pi -> permissionItemIncludes(pi, privilege) && usersGroups.contains(pi.group));
	}

	@Override
	public boolean hasLabelingTaskPrivilege(AuthCtx u, String projectKey, String labelingTaskId, LabelingLevelPrivilegeType privilege) throws DKUSecurityException {
		LabelingTask labelingTask;
		try {
			// An IO failure loading the task becomes check-failed, with a project-permissions
			// message.
			labelingTask = labelingTasksDAO.getMandatory(projectKey, labelingTaskId);
		} catch (IOException e) {
			logger.error("Failed to read labeling task permissions", e);
			throw new UnauthorizedException("Failed to read project permissions", "check-failed", e);
		}
		return hasLabelingTaskPrivilege(u, labelingTask, privilege);
	}

	@Override
	public boolean hasLabelingTaskPrivilege(AuthCtx u, LabelingTask task, LabelingLevelPrivilegeType privilege) throws DKUSecurityException {
		// Project rights decide first: READ and READ_CONF need project READ_CONF, any other
		// privilege needs project WRITE_CONF, and holding that passes outright. Otherwise the task
		// owner passes for any privilege, and an item passes for REVIEW, ANNOTATE or READ; each is
		// still subject to the custom hook on the required project privilege. Example: an
		// annotator asking READ with no project access passes only if the hook accepts READ_CONF.
		ProjectLevelPrivilegeType sufficientProjectPrivilege = ProjectLevelPrivilegeType.WRITE_CONF;
		if (privilege == LabelingLevelPrivilegeType.READ
				|| privilege == LabelingLevelPrivilegeType.READ_CONF) {
			/* Reading only needs read access to the project */
			sufficientProjectPrivilege = ProjectLevelPrivilegeType.READ_CONF;
		}

		assert (u != null);
		SerializedProject sp = projectsService.getMandatoryUnsafe_NoTag_RethrowException(task.projectKey);
		if(hasProjectPrivilege(u, sp, sufficientProjectPrivilege)) {
			return true;
		}

		String dssUser = u.getAssociatedDSSUserMand();

		if (dssUser.equals(task.owner))
			return hasCustomHookAccess(u, sp, sufficientProjectPrivilege);

		Set<String> groups = u.getGroups();

		// Each entry is tested both as a personal item and as a group item. The first match
		// decides, through the hook.
		for (LabelingTask.LabelingPermissionItem pi : task.permissions) {
			if (dssUser.equals(pi.user) && permissionItemIncludes(pi, privilege))
				return hasCustomHookAccess(u, sp, sufficientProjectPrivilege);
			if (groups.contains(pi.group) && permissionItemIncludes(pi, privilege))
				return hasCustomHookAccess(u, sp, sufficientProjectPrivilege);
		}

		return false;
	}

	@Override
	public void checkAnyProjectAccess(AuthCtx u, String projectKey) throws DKUSecurityException {
		// Throwing form of hasAnyProjectAccess, with code project-authorization-failure.
		if(!hasAnyProjectAccess(u, projectKey)) {
			throw new UnauthorizedException("Action forbidden", "project-authorization-failure");
		}
	}

    @Override
    public boolean canObtainAPITicketFromBrowserHeaders(AuthCtx u, AuthCtx as) throws DKUSecurityException {
        // Decides whether u may obtain an API ticket for the context as. Global configurable keys
        // pass only if they are admin, and project keys never pass. Users and personal keys pass
        // when both contexts name the same user, and any admin passes afterwards. Finally the
        // regex from u's group permissions must match one of as's group names entirely.
        assert u != null;
        assert as != null;
        logger.info("Check if " + u + " can obtain API ticket from headers for " + as);
        switch (u.getAuthSource()) {
            case CONFIGURABLE_API_KEY_GLOBAL:
                return u.isAdmin();
            case CONFIGURABLE_API_KEY_PROJECT:
                return false;
            case PERSONAL_API_KEY:
            case USER_FROM_UI:
                if (StringUtils.equals(u.getAssociatedDSSUser(), as.getAssociatedDSSUser())) {
                    return true;
                }
                break;
            case GLOBAL_API_KEY_WITH_GROUPS:
                break;
            case NONE:
                throw new Error("cannot check permissions on a NONE context");
            default:
                throw new Error("unreachable");
        }

        if (u.isAdmin()) {
            return true;
        }

        Set<String> groups = as.getGroups();

        String canObtainAPITicketFromCookiesForGroupRegex = ((DSSAuthCtx) u).getPermissions().canObtainAPITicketFromCookiesForGroupsRegex();

        logger.info("Check if " + canObtainAPITicketFromCookiesForGroupRegex + " matches one of " + JSON.log(groups));
        // Example: regex data-.* becomes ^data-.*$, matching data-eng but not mydata-eng. A blank
        // regex becomes ^$, matching only an empty group name. The pattern is compiled on every
        // call, and an invalid regex raises PatternSyntaxException.
        Pattern canObtainPattern = Pattern.compile(String.format("^%s$", StringUtils.defaultIfBlank(canObtainAPITicketFromCookiesForGroupRegex, "")));
        for (String group: groups) {
            if (canObtainPattern.matcher(group).matches()) {
                return true;
            }
        }

        return false;
    }

	@Override
	public void checkCanCreateProjectFromMacro(AuthCtx authCtx) throws UnauthorizedException {
		// Reads the group permissions for every auth source; there is no switch on the source
		// here.
		if (!((DSSAuthCtx)authCtx).getPermissions().mayCreateProjectsFromMacros()) {
			throw new UnauthorizedException("You may not create a project this way", "project-creation-denied");
		}
	}

	@Override
	public void checkReadDashboardPermission(AuthCtx authCtx, String projectKey, TaggableType objectType, @Nullable String objectId)
			throws DKUSecurityException {
		// Throwing form of hasReadDashboardPermission, with code read-dashboard-failure.
		if (!hasReadDashboardPermission(authCtx, projectKey, objectType, objectId)) {
			throw new UnauthorizedException("Action forbidden", "read-dashboard-failure");
		}
	}

	@Override
	public boolean hasReadDashboardPermission(AuthCtx authCtx, String projectKey, TaggableType objectType, @Nullable String objectId)
																			throws DKUSecurityException {
		// Workspace objects are decided only by workspace READ on objectId; the project plays no
		// part. Other objects pass with project READ_DASHBOARDS, or else when the workspace
		// service finds the object readable through some workspace. objectId may be null.
		if (TaggableType.WORKSPACE.equals(objectType)) {
			return workspacePermissionsService.hasWorkspacePrivileges(authCtx, objectId, Privileges.WorkspaceLevelPrivilegeType.READ);
		}
		return hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS)
				|| workspacePermissionsService.isObjectReadableViaSomeWorkspace(authCtx, projectKey, objectType, objectId);
	}

	@Override
	public void checkUserDefinedCustomSqlFilters(AuthCtx authCtx, Dataset dataset, DatasetSelection selection) throws IOException, DKUSecurityException, SQLException {
		// Only filters that actually filter, written as raw SQL, on SQL datasets are gated; every
		// other case returns early.
		if(!FilterDescUtils.willFilter(selection.filter)) {
			logger.trace(() -> "The filter won't filter anything, skipping permission checks");
			return;
		}
		if (selection.filter.getExpressionLanguage() != FilterDesc.ExpressionLanguage.SQL) {
			logger.trace(() -> "The filter does not contain raw SQL expression, skipping permission checks");
			return;
		}
		if (!DatasetInspector.isSQL(dataset)) {
			logger.trace(() -> "The explored dataset is not SQL related, skipping permission checks");
			return;
		}
		AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLConfig.class);
		// The connection is looked up under the dataset's configured name. A caller allowed to use
		// it freely may run the filter.
		AbstractSQLConnection connection = SQLConnectionProvider.getDSSConnectionUnexpandedUnsafe(authCtx, config.connection);
		if (connection.isFreelyUsableBy(authCtx)) {
			logger.traceV("User is allowed to freely use connection '%s'", connection.name);
			return;
		}
		// The dku.selection.filter.alwaysAllowSQL property, false when absent, lifts the refusal
		// for everyone.
		boolean alwaysAllowSql = ApplicationConfigurator.getParams().getBoolParam("dku.selection.filter.alwaysAllowSQL", false);
		if (alwaysAllowSql) {
			logger.infoV("User is not allowed to freely use connection '%s', but checks are disabled by properties", connection.name);
			return;
		}
		throw new DKUSecurityException("You don't have the permission to execute SQL expression filters");
	}

	@Override
	public void checkUnsafeCodePermission(AuthCtx authCtx, String projectKey, Transaction t, MultiCommitDiff diff) throws DKUSecurityException, IOException {
		// Collects the changed .shaker and .json files that still exist in the transaction, so
		// deleted files are skipped. The new path is used unless it is blank, in which case the
		// old path is used.
		List<Pair<String, File>> filesWithPotentialCodeChanges =
				diff.diffEntries.stream()
				.map(diffEntry -> {
					String filePath = com.daltetra.dip.utils.StringUtils.nullIfBlank(diffEntry.newPath) != null ? diffEntry.newPath : diffEntry.oldPath;
					if ((filePath.endsWith(".shaker")) || (filePath.endsWith(".json"))) {
						// Diff paths use / separators, and the segments become a RelFile resolved
						// inside the transaction.
						RelFile relFile = new RelFile(filePath.split("/"));
						File resolvedFile = t.resolve(relFile);
						if (DKUFileUtils.exists(resolvedFile)) {
							return new Pair<>(filePath, resolvedFile);
						}
					}
					return null;
				})
				.filter(Objects::nonNull)
				.toList();

		for (Pair<String, File> modifiedFile : filesWithPotentialCodeChanges) {
			String path = modifiedFile.first;
			File file = modifiedFile.second;
			// A .shaker file is parsed whole as a shaker script. An authorization failure is
			// rethrown with the file name and the original error type.
			if (path.endsWith(".shaker")) {
				String fileContent = DKUFileUtils.readFileToStringUTF8(file);
				SerializedShakerScript ss = (SerializedShakerScript) JSON.parse(fileContent, SerializedShakerScript.class);
				try {
					ShakerUtils.checkScriptCodePermission(authCtx, ss);
				} catch (UnauthorizedException e) {
					throw new UnauthorizedException("Merging modification on file '" + file.getName() + "' not authorized. " + e.getMessage(), e.getType(), e);
				}
			} else if (path.endsWith(".json")) {
				// Try to read and check "script objects"
				// There's no predefined property, so a first pass "predicate" must filter out obvious cases to avoid unnecessary parsing/checking
				String fileContent = DKUFileUtils.readFileToStringUTF8(file);
				// The substring test is case sensitive, so a file whose only match is all capitals
				// is never parsed. Only top-level keys whose lowercased name ends in script, and
				// whose value is an object with a steps field, are tried as shaker scripts. Other
				// failures are swallowed. Example: key shakerScript holding {"steps": []} is
				// checked, while prepareScript holding a string is not.
				if (fileContent.contains("script") || fileContent.contains("Script")) {
					JsonElement jsonElement;
					try (FileReader reader = new FileReader(file)) {
						jsonElement = JsonParser.parseReader(reader);
					}
					if (jsonElement.isJsonObject()) {
						JsonObject jsonObj = jsonElement.getAsJsonObject();
						for (Map.Entry<String, JsonElement> entry : jsonObj.entrySet()) {
							String key = entry.getKey();
							if (key.toLowerCase().endsWith("script") && entry.getValue().isJsonObject()) {
								JsonObject scriptObj = entry.getValue().getAsJsonObject();
								if (scriptObj.entrySet().stream().anyMatch(field -> field.getKey().equals("steps"))) {
									try {
										SerializedShakerScript ss = (SerializedShakerScript) JSON.parse(JSON.json(entry.getValue()), SerializedShakerScript.class);
										ShakerUtils.checkScriptCodePermission(authCtx, ss);
									} catch (UnauthorizedException e) {
										throw new UnauthorizedException("Merging modification on file '" + file.getName() + "' not authorized. " + e.getMessage(), e.getType(), e);
									} catch (Exception e) {
										// Not a shaker script, ignore
									}
								}
							}
						}
					}
				}
				// Every JSON path containing recipes/ is also tried as a recipe, whether or not it
				// held script objects. Only recipes with a non-blank type known to the registry
				// are checked.
				if (path.contains("recipes/")) {
					// Check "recipe objects" with the recipe save service
					SerializedRecipe recipe;
					try {
						recipe = (SerializedRecipe) JSON.parse(fileContent, SerializedRecipe.class);
					} catch (JsonSyntaxException e) {
						// A recipe file with a syntax error is skipped, and the loop moves on to
						// the next file.
						continue;
					}

					if (recipe != null && !StringUtils.isBlank(recipe.type) && RecipeRegistry.hasMeta(recipe.type)) {
						// projectKey is overwritten with the merge target so that failIfNotAllowed
						// evaluates the recipe in this project.
						recipe.projectKey = projectKey;
						try {
							recipeSaveService.failIfNotAllowed(recipe, authCtx, null);
						} catch (DKUSecurityException e) {
							// Both exception kinds are rewrapped with the file name but keep their
							// class, so callers catching either one still see it.
							throw new DKUSecurityException("Merging modification on file '" + file.getName() + "' not authorized. " + e.getMessage(), e);
						} catch (SecurityException e) {
							throw new SecurityException("Merging modification on file '" + file.getName() + "' not authorized. " + e.getMessage(), e);
						}
					}
				}
			}
		}
	}
}
