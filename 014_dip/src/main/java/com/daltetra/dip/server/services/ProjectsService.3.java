package com.daltetra.dip.server.services;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.code.ProjectLibrariesEditionService;
import com.daltetra.dip.coremodel.Checklist;
import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.ForbiddenObjectException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.IWorkspacePermissionsService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ActionType;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.DKULogger;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
public class ProjectsService implements IProjectsService {
	/**
	 * A dataset-style location that also records which kind of taggable object it points to.
	 */
	public static class AnyLocWithType extends DatasetLoc {
		public final TaggableType type;

		public AnyLocWithType(String projectKey, String id, TaggableType type) {
			super(projectKey, id);
			this.type = type;
		}
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.projects");

	/**
	 * Injected by Spring. ProjectsDAO does the actual reading of exposed objects.
	 */
	@Autowired private UsersService usersService;
	@Autowired private LicenseEnforcementService limitsEnforcementService;

	@Autowired private PubSubService pubSub;
	@Autowired private FlowGraphService flowGraphService;

	@Autowired private GeneralSettingsService generalSettingsService;

	@Autowired private IPermissionsService permissionsService;
	@Autowired private IWorkspacePermissionsService workspacePermissionsService;
	@Autowired private DashboardsService dashboardsService;
	@Autowired private CustomFieldsService customFieldsService;

	@Autowired private ProjectsDAO projectsDAO;
	@Autowired private CustomPolicyHooksRegistry customPolicyHooksRegistry;
	@Autowired private ProjectFoldersService projectFoldersService;
	@Autowired private ProjectLibrariesEditionService projectLibrariesEditionService;

	/**
	 * Markdown characters are escaped after HTML escaping, as numeric references. The entities
	 * from the first pass use only '&', letters, '#' and ';', none of which is in the set, so they
	 * are not escaped again. Example: "a_b<c" becomes "a&#95;b&lt;c". A null input throws a
	 * NullPointerException at the capacity hint.
	 */
	public static String escapeForMarkdown(String input) {
		final String CHARS_TO_ESCAPE = "*_[`.:/";
		StringBuilder out = new StringBuilder(input.length() * 2);
		for (char c : StringEscapeUtils.escapeHtml(input).toCharArray()) {
			if (CHARS_TO_ESCAPE.indexOf(c) >= 0) {
				out.append("&#").append((int) c).append(';');
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	public static String generateDefaultDescription(String objectKind, String displayName, String userDisplayName) {
		return generateDefaultDescription("The %s *%s*  was created by %s on %s", objectKind, displayName, userDisplayName);
	}

	/**
	 * The template gets four string arguments in this order: kind, escaped display name, escaped
	 * user name, date. Only the two names are escaped, so objectKind is inserted as given.
	 */
	public static String generateDefaultDescription(String customTemplate, String objectKind, String displayName, String userDisplayName) {
		return String.format(
				customTemplate,
				objectKind,
				escapeForMarkdown(displayName),
				escapeForMarkdown(userDisplayName),
				getDateForShortDesc());
	}

	@Override
	public SerializedProject create(String projectKey, String name, String projectFolderId) throws Exception {
		// Quota is enforced before anything is written, so a refused creation leaves no project
		// file behind.
		limitsEnforcementService.checkUsersOverQuota("create project");

		RWTransactionRef t = TransactionContext.retrieveWrite();
		AuthCtx user = t.getUser();

		RelFile projectFile = getProjectFile(projectKey);
		// Refuses to overwrite an existing project under the same key.
		if (t.exists(projectFile)) throw new IOException("Project " + projectKey + " already exists");

		SerializedProject sp = new SerializedProject();
		sp.permissionsVersion = SerializedProject.PermissionsVersion.V2;
		sp.name = name;
		sp.projectKey = projectKey;
		sp.owner = user.getIdentifier();
		sp.settings.flowDisplaySettings.showFlowZoneDescriptions = true; // enable displaying flow zone descriptions on first creation

		sp.creationTag = new VersionTag(user.getIdentifier());
		customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(sp);
		// Falls back to the raw identifier when the caller has no associated user.
		String userDisplayName = user.getAssociatedDSSUser() != null ? usersService.getPublicUser(user.getAssociatedDSSUser()).displayName : user.getIdentifier();
		sp.shortDesc = generateDefaultDescription("project", sp.name, userDisplayName);

		// Create checklist
		Checklist chklist = new Checklist();
		chklist.title = "Your new project's Todo";
		chklist.items.add(new Checklist.ChecklistItem("Create the project", user.getIdentifier()).withDone(true));
		chklist.items.add(new Checklist.ChecklistItem("Set a project image (click on the color next to the project title)", user.getIdentifier()));
		chklist.items.add(new Checklist.ChecklistItem("Import your [first dataset](projects/" + projectKey + "/datasets/)", user.getIdentifier()));
		chklist.items.add(new Checklist.ChecklistItem("Organize your work by replacing this with a real todo", user.getIdentifier()));
		sp.checklists.checklists.add(chklist);

		GeneralSettingsDAO.ProjectStatus defaultProjectStatus = generalSettingsService.getDefaultProjectStatus();
		if (defaultProjectStatus != null) {
			sp.projectStatus = defaultProjectStatus.name;
		}

		// Hooks see the finished object before it is written. The null argument means there is no
		// previous version.
		customPolicyHooksRegistry.onPreObjectSave(user, null, sp);

		t.writeObject(projectFile, sp);

		flowGraphService.invalidateCache();
		// The event is published only once the transaction commits, so listeners never see a
		// project that was rolled back.
		pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(TaggableType.PROJECT, projectKey, projectKey, t.getUser(), ActionType.PROJECT_CREATE));

		dashboardsService.createDefaultDashboardForProject(sp);

		// Runs after the project file is written in this transaction, so the folder can reference
		// the new key.
		projectFoldersService.addProject_Check(user, projectFolderId, sp.projectKey);

		this.projectLibrariesEditionService.generateProjectLibrariesContent(t, sp.projectKey);
		return sp;
	}

	/**
	 * @return All projects that this project exposes *anything* to.
	 */
	@Override
	public Set<String> getExpositionTargetProjects(String projectKey) throws IOException {
		Set<String> ret = new HashSet<>();
		// Throws if the project does not exist. Null or nameless entries are logged and skipped.
		// Targets are not checked for existence here, unlike getObjectExpositionTargetProjects.
		SerializedProject sp = getMandatoryUnsafe(projectKey);
		for (ExposedObject dp : sp.exposedObjects.objects) {
			if (dp == null || StringUtils.isBlank(dp.localName)) {
				logger.warn("Invalid shared object in " + projectKey);
				continue;
			}
			for (ExposedObject.Rule r : dp.rules) {
				if (r.targetProject != null) ret.add(r.targetProject);
			}
		}
		return ret;
	}

	@Override
	public Set<String> getObjectExpositionTargetProjects(String projectKey, String objectLocalName) throws IOException {
		Set<String> ret = new HashSet<>();
		SerializedProject sp = getMandatoryUnsafe(projectKey);
		for (ExposedObject dp : sp.exposedObjects.objects) {
			if (dp == null || StringUtils.isBlank(dp.localName)) {
				logger.warn("Invalid shared object in " + projectKey);
				continue;
			}
			if (!dp.localName.equals(objectLocalName)) {
				continue;
			}
			for (ExposedObject.Rule r : dp.rules) {
				// Rules pointing to projects that no longer exist are left out of the result.
				if (r.targetProject != null && projectExists(r.targetProject)) {
					ret.add(r.targetProject);
				}
			}
		}
		return ret;
	}

	@Override
	public List<? extends DatasetLoc> getExposedDatasets(String projectKey) throws IOException {
		return projectsDAO.getExposedObjects(projectKey, TaggableType.DATASET);
	}

	@Override
	public List<? extends DatasetLoc> getExposedSavedModels(String projectKey) throws IOException {
		return projectsDAO.getExposedObjects(projectKey, TaggableType.SAVED_MODEL);
	}

	@Override
	public List<? extends DatasetLoc> getExposedModelEvaluationStores(String projectKey) throws IOException {
		return getExposedObjects(projectKey, TaggableType.MODEL_EVALUATION_STORE);
	}

	@Override
	public List<? extends DatasetLoc> getExposedRetrievableKnowledges(String projectKey) throws IOException {
		return getExposedObjects(projectKey, TaggableType.RETRIEVABLE_KNOWLEDGE);
	}

	@Override
	public List<? extends DatasetLoc> getExposedManagedFolders(String projectKey) throws IOException {
		return getExposedObjects(projectKey, TaggableType.MANAGED_FOLDER);
	}

	@Override
	public List<? extends DatasetLoc> getExposedStreamingEndpoints(String projectKey) throws IOException {
		return getExposedObjects(projectKey, TaggableType.STREAMING_ENDPOINT);
	}

	@Override
	public List<AnyLocWithType> getAllExposedObjects(String projectKey) throws IOException {
		// A null type returns exposed objects of every type.
		return projectsDAO.getExposedObjects(projectKey, null);
	}

	private List<AnyLocWithType> getExposedObjects(String projectKey, TaggableType type) throws IOException {
		return projectsDAO.getExposedObjects(projectKey, type);
	}

	@Override
	public boolean disableAutomaticTriggers(String projectKey) throws IOException {
		// Fails closed: an unreadable project, or one with no settings, is reported as having
		// triggers disabled.
		SerializedProject sp = getOrNullUnsafe(projectKey);
		if (sp == null) {
			logger.error("Failed to read params.json file for project " + projectKey);
			return true;
		}

		return sp.settings == null || sp.settings.disableAutomaticTriggers;
	}

	public void failIfNoDatasetReadUseAccess(AuthCtx user, AnyLoc loc, String contextProjectKey) throws IOException, DKUSecurityException {
		failIfNoTaggableObjectReadUseAccess(user, TaggableType.DATASET, loc, contextProjectKey);
	}

	public void failIfNoSavedModelReadUseAccess(AuthCtx user, AnyLoc loc, String contextProjectKey) throws IOException, DKUSecurityException {
		failIfNoTaggableObjectReadUseAccess(user, TaggableType.SAVED_MODEL, loc, contextProjectKey);
	}

	public void failIfNoModelEvaluationStoreReadUseAccess(AuthCtx user, AnyLoc loc, String contextProjectKey) throws IOException, DKUSecurityException {
		failIfNoTaggableObjectReadUseAccess(user, TaggableType.MODEL_EVALUATION_STORE, loc, contextProjectKey);
	}

	public void failIfNoRetrievableKnowledgeReadUseAccess(AuthCtx user, AnyLoc loc, String contextProjectKey) throws IOException, DKUSecurityException {
		failIfNoTaggableObjectReadUseAccess(user, TaggableType.RETRIEVABLE_KNOWLEDGE, loc, contextProjectKey);
	}

	public void failIfNoManagedFolderReadUseAccess(AuthCtx user, AnyLoc loc, String contextProjectKey) throws IOException, DKUSecurityException {
		failIfNoTaggableObjectReadUseAccess(user, TaggableType.MANAGED_FOLDER, loc, contextProjectKey);
	}

	public void failIfNoAgentToolReadUseAccess(AuthCtx user, AnyLoc loc, String contextProjectKey) throws IOException, DKUSecurityException {
		failIfNoTaggableObjectReadUseAccess(user, TaggableType.AGENT_TOOL, loc, contextProjectKey);
	}

	/**
	 * Never throws for permission failures: a DKUSecurityException is logged and treated as no
	 * access.
	 */
	public boolean hasTaggableObjectReadUseAccess(AuthCtx user, TaggableType tt, AnyLoc loc, String contextProjectKey) throws IOException {
		try {
			// If the object is accessed from its own project we just need to check basic permission
			if (loc.getProjectKey().equals(contextProjectKey)) {
				return permissionsService.hasProjectPrivilege(user, contextProjectKey, ProjectLevelPrivilegeType.READ_CONF);
			}

			// When the object is accessed externally, we require explicit exposition
			return hasExposedObjectAccess(tt, user, loc, contextProjectKey);
		} catch (DKUSecurityException e) {
			logger.warnV(e, "Permissions for %s in project %s could not be validated.", loc.toString(), contextProjectKey);
			return false;
		}
	}

	/**
	 * Same checks as hasTaggableObjectReadUseAccess, but a failure throws instead of returning
	 * false.
	 */
	public void failIfNoTaggableObjectReadUseAccess(AuthCtx user, TaggableType tt, AnyLoc loc, String contextProjectKey) throws IOException, DKUSecurityException {
		// If the object is accessed from its own project we just need to check basic permission
		if(loc.getProjectKey().equals(contextProjectKey)) {
			checkPerm(user, contextProjectKey, ProjectLevelPrivilegeType.READ_CONF);
			return;
		}

		// When the object is accessed externally, we require explicit exposition
		if(!hasExposedObjectAccess(tt, user, loc, contextProjectKey)) {
			// Used when the object lives in another project and is not, or is no longer, exposed
			// to the context project.
			throw new ForbiddenObjectException(StringUtils.capitalize(tt.toHumanReadableString()) + " " +loc.getId() + " from project " + loc.getProjectKey() + " is no longer shared with this project. Please have it shared again or remove it from this project.");
		}
	}
	
	/**
	 * Same flow, but the exposition check cannot filter by type, so the message leaves the type
	 * out.
	 */
	public void failIfNoTaggableTypeReadUseAccessWithUnknownType(AuthCtx user, AnyLoc loc, String contextProjectKey) throws IOException, DKUSecurityException {
		// If the object is accessed from its own project we just need to check basic permission
		if(loc.getProjectKey().equals(contextProjectKey)) {
			checkPerm(user, contextProjectKey, ProjectLevelPrivilegeType.READ_CONF);
			return;
		}

		// When the object is accessed externally, we require explicit exposition
		if(!hasExposedObjectAccessWithUnknownType(user, loc, contextProjectKey)) {
			throw new ForbiddenObjectException(loc.getId() + " from project " + loc.getProjectKey() + " is no longer shared with this project. Please have it shared again or remove it from this project.");
		}
	}

	public void failIfNoReadAccess(AuthCtx user, TaggableObjectRef taggableObjectRef, String contextProjectKey) throws IOException, DKUSecurityException {
		failIfNoTaggableObjectReadUseAccess(user, taggableObjectRef.type, taggableObjectRef.getLoc(), contextProjectKey);
	}

	public void checkDatasetReadAccessRegardlessOfContext(AuthCtx authCtx, AnyLoc loc) throws DKUSecurityException, IOException {
		if (!hasDatasetReadAccessRegardlessOfContext(authCtx, loc)) {
			// Thrown as java.lang.SecurityException, not as a DKUSecurityException.
			throw new SecurityException("You don't have permission to access dataset " + loc + " (context-less)");
		}
	}

	public boolean hasDatasetReadAccessRegardlessOfContext(AuthCtx authCtx, AnyLoc loc) throws DKUSecurityException, IOException {
		return hasReadAccessThroughProjectOrSharingMechanism(authCtx, TaggableType.DATASET, loc);
	}

	boolean hasReadAccessThroughProjectOrSharingMechanism(AuthCtx authCtx, ITaggingService.TaggableType objectType, AnyLoc loc) throws DKUSecurityException, IOException {
		// Direct project READ_CONF wins before params are read. The source project must exist past
		// this point, since getMandatoryUnsafe is used.
		if (permissionsService.hasProjectPrivilege(authCtx, loc.getProjectKey(), ProjectLevelPrivilegeType.READ_CONF)) {
			return true;
		}
		// exposed?
		SerializedProject sp = getMandatoryUnsafe(loc.getProjectKey());
		for (ExposedObject dp : sp.exposedObjects.objects) {
			if (dp == null || StringUtils.isBlank(dp.localName)) {
				logger.warn("Invalid shared object in " + loc.getProjectKey());
				continue;
			}
			// Only the first entry matching both type and local name decides. The false return
			// after its rules means later duplicate entries are never checked.
			if (dp.type != objectType || !dp.localName.equals(loc.getId())) {
				continue;
			}
			for (ExposedObject.Rule rule : dp.rules) {
				// A blank target exposes to no project, so it cannot grant access.
				if (StringUtils.isBlank(rule.targetProject)) {
					continue;
				}
				try {
					if (permissionsService.hasProjectPrivilege(authCtx, rule.targetProject, ProjectLevelPrivilegeType.READ_CONF)) {
						logger.info("Permission on " + loc + " granted through rule exposing to " + rule.targetProject);
						return true;
					}
				} catch (DKUSecurityException e) {
					logger.warnV(e, "Permissions for %s exposed in project %s could not be validated.", loc.toString(), rule.targetProject);
				}
			}
			return false;
		}
		return false;

	}

	public boolean hasAnyReadPermissionRegardlessOfContext(AuthCtx authCtx, String projectKey, ITaggingService.TaggableType objectType, String objectId) throws DKUSecurityException, IOException {
		// Dashboard authorization is checked first. Project or sharing access is only looked up
		// when that fails.
		return  hasDashboardReadPermission(authCtx, SmartObjectRef.localRef(objectType, objectId), projectKey)
				|| hasReadAccessThroughProjectOrSharingMechanism(authCtx, objectType, new AnyLoc(projectKey, objectId));
	}

	public boolean hasPermissionRegardlessOfContext(AuthCtx authCtx, String projectKey, ITaggingService.TaggableType objectType, String objectId, SerializedProject.ReaderAuthorization.Mode mode) throws DKUSecurityException, IOException {
		boolean hasAccessThroughProjectOrSharing = false;
		SmartObjectRef objectRef = SmartObjectRef.localRef(objectType, objectId);
		SerializedProject sourceProject = getOrNullUnsafe(objectRef.getProjectKey(projectKey));
		// An unknown source project denies access outright, before any dashboard authorization is
		// checked.
		if (sourceProject == null) {
			return false;
		}
		// DISCOVER is checked like READ. The switch has no default, so any other mode leaves this
		// false and relies on the dashboard checks below.
		switch (mode) {
			case DISCOVER:
			case READ:
				hasAccessThroughProjectOrSharing = hasReadAccessThroughProjectOrSharingMechanism(authCtx, objectType, new AnyLoc(projectKey, objectId));
				break;
			case WRITE:
				hasAccessThroughProjectOrSharing = permissionsService.hasProjectPrivilege(authCtx, sourceProject, ProjectLevelPrivilegeType.WRITE_CONF);
				break;
			case RUN:
				hasAccessThroughProjectOrSharing = permissionsService.hasProjectPrivilege(authCtx, sourceProject, ProjectLevelPrivilegeType.RUN_SCENARIOS);
				break;
		}
		// Checks stop at the first source that grants access.
		return  hasAccessThroughProjectOrSharing
				|| isObjectAccessibleViaSomeDashboardAuth(authCtx, projectKey, objectType, objectId, mode)
				|| hasDashboardPermission(authCtx, objectRef, projectKey, mode);
	}

	public boolean hasPermissionRegardlessOfContext(AuthCtx authCtx, TaggableObjectRef object, SerializedProject.ReaderAuthorization.Mode mode) throws DKUSecurityException, IOException {
		return hasPermissionRegardlessOfContext(authCtx, object.projectKey, object.type, object.id, mode);
	}

	/**
	 * Always throws. The method name and the message carry no return value.
	 */
	private void failBecauseOfPermissionRegardlessOfContext(String projectKey, ITaggingService.TaggableType objectType, String objectId, SerializedProject.ReaderAuthorization.Mode mode) throws UnauthorizedException {
		throw new UnauthorizedException(
				"You do not have permission to " + mode
						+ " object {projectKey:" + projectKey
						+ ", type:" + objectType
						+ ", id:" + objectId + "}", "object-access-denied");
	}

	public void checkPermissionRegardlessOfContext(AuthCtx authCtx, String projectKey, ITaggingService.TaggableType objectType, String objectId, SerializedProject.ReaderAuthorization.Mode mode) throws IOException, DKUSecurityException {
		if (!hasPermissionRegardlessOfContext(authCtx, projectKey, objectType, objectId, mode)) {
			failBecauseOfPermissionRegardlessOfContext(projectKey, objectType, objectId, mode);
		}
	}

	public enum ObjectVisibility {
		NONE,
		READ,
		DISCOVER
	}

	public ObjectVisibility getDataCollectionObjectVisibility(AuthCtx authCtx, String projectKey, ITaggingService.TaggableType type, String id) throws IOException, DKUSecurityException {
		// Both flags false: every source is consulted, including workspaces.
		return getDataCollectionObjectVisibility(authCtx, projectKey, type, id, false, false);
	}

	/**
	 * Checks run from strongest to weakest source. A missing project gives NONE before any
	 * permission lookup.
	 */
	public ObjectVisibility getDataCollectionObjectVisibility(AuthCtx authCtx, String projectKey, ITaggingService.TaggableType type, String id, boolean stopIfAnyVisibility, boolean ignoreAccessThroughWorkspace) throws DKUSecurityException, IOException {
		// First, check that the project exists
		SerializedProject project = getOrNullUnsafe(projectKey);
		if (project == null) {
			return ObjectVisibility.NONE;
		}
		// Project privilege or sharing gives full READ, so dashboard and workspace authorizations
		// are not consulted.
		boolean hasAccessThroughProjectOrSharing = hasReadAccessThroughProjectOrSharingMechanism(authCtx, type, new AnyLoc(projectKey, id));
		if (hasAccessThroughProjectOrSharing) {
			return ObjectVisibility.READ;
		}
		ObjectVisibility visibilityFromDashboardAuth = getVisibilityFromDashboardAuthorizations(authCtx, project, type, id, stopIfAnyVisibility);
		// A dashboard READ result is final. With stopIfAnyVisibility, a DISCOVER result also
		// returns here, before the workspace lookup runs.
		if (visibilityFromDashboardAuth == ObjectVisibility.READ || (stopIfAnyVisibility && visibilityFromDashboardAuth != ObjectVisibility.NONE)) {
			return visibilityFromDashboardAuth;
		}
		// Workspace access can only raise the result to READ. If it does not apply, the dashboard
		// result (NONE or DISCOVER) is returned unchanged.
		if (!ignoreAccessThroughWorkspace && workspacePermissionsService.isObjectReadableViaSomeWorkspace(authCtx, projectKey, type, id)) {
			return ObjectVisibility.READ;
		}
		return visibilityFromDashboardAuth;
	}

}
