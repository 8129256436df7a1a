package com.daltetra.dip.server.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.agentreview.AgentReviewCRUDService;
import com.daltetra.dip.agentreview.AgentReviewsDAO;
import com.daltetra.dip.badges.ProjectTypeBadgesService;
import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.ProjectLibrariesEditionService;
import com.daltetra.dip.codestudio.runtime.CodeStudioRuntimeManager;
import com.daltetra.dip.coremodel.ProjectFolder;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.dao.impl.FilesBasedGitInfoDAO;
import com.daltetra.dip.dashboards.DashboardsDAO;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.streaming.ContinuousActivitiesManager;
import com.daltetra.dip.discussions.DiscussionsService;
import com.daltetra.dip.experimenttracking.ExperimentTrackingService;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.git.GitInfo;
import com.daltetra.dip.labeling.LabelingTasksCRUDService;
import com.daltetra.dip.labeling.LabelingTasksDAO;
import com.daltetra.dip.llm.promptstudio.FilesBasedPromptStudiosDAO;
import com.daltetra.dip.llm.retrieval.KnowledgeBankDataService;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.projects.importexport.AutomationBundlesService;
import com.daltetra.dip.projects.importexport.DesignBundlesService;
import com.daltetra.dip.projects.importexport.model.ActiveBundleState;
import com.daltetra.dip.projectstandards.ProjectStandardsService;
import com.daltetra.dip.recipes.fromapp.AppRecipeMeta;
import com.daltetra.dip.reports.ReportsService;
import com.daltetra.dip.requestcenter.RequestsService;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IDataCollectionPermissionsService;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.IWorkspacePermissionsService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.timelines.TimelineItem;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.exceptions.TransactionContextError;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.DirectoryFilter;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.wikis.ArticlesCacheService;
import com.daltetra.dip.wikis.WikisService;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.j2ts.annotations.UIModel;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Primary
@Service
public class ProjectsService implements IProjectsService {
	private static final DKULogger logger = DKULogger.getLogger("dku.projects");

	private static final RelFile projectsFolder = RelFile.global("projects");

	@Autowired private UIAuthService authService;
	@Autowired private TimelinesService timelineService;
	@Autowired private UsersService usersService;
	@Autowired private UserSettingsService userSettingsService;
	@Autowired private LicenseEnforcementService limitsEnforcementService;
	@Autowired private PubSubService pubSub;
	@Autowired private FlowGraphService flowGraphService;
	@Autowired private AutomationBundlesService automationBundlesService;
	@Autowired private DesignBundlesService designBundlesService;
	@Autowired private ITaggingService taggingService;
	@Autowired private GeneralSettingsService generalSettingsService;
	@Autowired private TaggableObjectDiffService colaborativeMetadataDiffService;
	@Autowired private ImpersonationResolverService impersonationResolverService;
	@Autowired private IPermissionsService permissionsService;
	@Autowired private IWorkspacePermissionsService workspacePermissionsService;
	@Autowired private ImageService imageService;
	@Autowired private WebAppsService webAppsService;
	@Autowired private CodeStudioRuntimeManager codeStudioRuntimeManager;
	@Autowired private DatasetAccessService datasetAccessService;
	@Autowired private DatasetDeletionService datasetDeletionService;
	@Autowired private DatasetSaveService datasetSaveService;
	@Autowired private InsightsService insightsService;
	@Autowired private DashboardsService dashboardsService;
	@Autowired private ScenariosService scenariosService;
	@Autowired private SavedModelsDAO savedModelsDAO;
	@Autowired private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;
	@Autowired private ReportsService reportsService;
	@Autowired private WikisService wikisService;
	@Autowired private ProjectStandardsService projectStandardsService;
	@Autowired private JupyterService jupyterService;
	@Autowired private ArticlesCacheService articlesCacheService;
	@Autowired private AccessibleObjectsService accessibleObjectsService;
	@Autowired private CustomFieldsService customFieldsService;
	@Autowired private ManagedFoldersService managedFoldersService;
	@Autowired private TaggableObjectsService taggableObjectsService;
	@Autowired private DatasetsDAO datasetsDAO;
	@Autowired private RecipesDAO recipesDAO;
	@Autowired private DashboardsDAO dashboardsDAO;
	@Autowired private ManagedFolderDAO managedFolderDAO;
	@Autowired private ProjectsDAO projectsDAO;
	@Autowired private LabelingTasksDAO labelingTasksDAO;
	@Autowired private AgentReviewsDAO agentReviewsDAO;
	@Autowired private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
	@Autowired private KnowledgeBankDataService kbDataService;
    @Autowired private ScenarioReportsService scenarioReportsService;
	@Autowired private CustomPolicyHooksRegistry customPolicyHooksRegistry;
	@Autowired private ProjectFoldersService projectFoldersService;
	@Autowired private ProjectLibrariesEditionService projectLibrariesEditionService;
	@Autowired private ContinuousActivitiesManager continuousActivitiesManager;
	@Autowired private TransactionService transactionService;
	@Autowired private DiscussionsService discussionsService;
	@Autowired private ExperimentTrackingService experimentTrackingService;
	@Autowired private LabelingTasksCRUDService labelingTasksCRUDService;
	@Autowired private AgentReviewCRUDService agentReviewCRUDService;
	@Autowired private RequestsService requestsService;
	@Autowired private WorkspacesService workspacesService;
	@Autowired private IDataCollectionPermissionsService dataCollectionPermissionsService;
	@Autowired private TaggableObjectsReadService taggableObjectsReadService;
	@Autowired private ReadWriteJobsInternalDB jobsDatabaseService;
	@Autowired private FilesBasedGitInfoDAO gitInfoDAO;
	@Autowired private ProjectsJGitService projectsJGitService;
	@Autowired private ProjectTypeBadgesService projectTypeBadgesService;
	@Autowired private FutureService futureService;
	@Autowired private FilesBasedPromptStudiosDAO promptStudiosDAO;
	@Autowired private NodesService nodesService;
	@Autowired private AutomationNodeCodeEnvsService automationNodeCodeEnvsService;
	@Autowired private ComputableFromRefService computableFromRefService;

	@UIModel
	public static class UIProjectFolder {
		public String id;
		public String name;
		public String parentId;

		/**
		 * The folder must not be null. Only the id, name and parent id are carried over.
		 */
		public static UIProjectFolder fromFolder(ProjectFolder folder) {
			UIProjectFolder result = new UIProjectFolder();
			result.id = folder.id;
			result.name = folder.name;
			result.parentId = folder.parentId;
			return result;
		}
	}

	/**
	 * A dataset-style location (project key and name) that also records which kind of taggable
	 * object it points to.
	 */
	public static class AnyLocWithType extends DatasetLocUtils.DatasetLoc {
		public final ITaggingService.TaggableType type;
		public AnyLocWithType(String projectKey, String name, ITaggingService.TaggableType type) {
			super(projectKey, name);
			this.type = type;
		}
	}

	/**
	 * The whole key must be ASCII letters, digits or underscores, with at least one character:
	 * "MY_PROJ1" passes, while "my-proj" and "" fail. A null key throws instead of returning
	 * false.
	 */
	public static boolean isValidProjectKey(String projectKey ) {
		return projectKey.matches("^[A-Za-z0-9_]+$");
	}

	@Override
	public List<String> listProjectKeys() throws IOException {
		return projectsDAO.listProjectKeys();
	}

	// return a free projectKey derived from candidateProjectKey, avoiding the existing project directories
	@Override
	public String getAvailableProjectKey(String candidateProjectKey) throws IOException {

		StringTransmogrifier st = new StringTransmogrifier();

		// get the list of the projects (needs to read the file system (directly))
		try(Transaction t = transactionService.beginRead()) {
	        // Every directory under the projects folder counts as taken, read straight from the
	        // file system inside a read transaction. The candidate is then changed until it
	        // differs from all of them.
	        for(String s : projectsDAO.listDirectoriesInsideProjectsFolder()) {
	        	st.addAlreadyTransmogrified(s);
	        }
		}
        // This runs after the transaction has closed, so a directory created in between is not
        // seen by this call.
        return st.transmogrify(candidateProjectKey);
	}

	public boolean projectExists(String projectKey) throws TransactionContextError, IOException{
		return projectsDAO.projectExists(projectKey);
	}

	@Override
	public List<String> listKeys() throws IOException {
		return projectsDAO.listValidProjectKeys();
	}

	// Lists the tags of all projects, reading their params.json directly from the file system
	public Set<String> listTags() throws IOException {
		try(DSSMetrics.TimeCtx c = DSSMetrics.timeCtx("services.projects.listNames")) {
			// This needs a read transaction already bound to the current context. Unlike
			// getAvailableProjectKey, it opens none itself.
			TransactionRef t = TransactionContext.retrieveRead();
			Set<String> ret = new HashSet<>();
			// Only project folders that contain a params.json are read. One unreadable or
			// malformed project is logged and skipped, so it cannot fail the whole listing.
			for (RelFile projectFolder : t.listFiles(projectsFolder, DirectoryFilter.containingFile("./params.json"))) {
				String projectKey = projectFolder.getLeafName();
				try {
					SerializedProject sp = t.readObjectUnsafe(getProjectFile(projectKey), SerializedProject.class);
					// A project whose tags are null fails here and is logged like an unreadable
					// file.
					ret.addAll(sp.tags);
				} catch(Exception e) {
					logger.error("Failed to read params.json file for project " + projectKey, e);
				}
			}
			return ret;
		}
	}

	public List<SerializedProject> listAll() throws IOException {
		return projectsDAO.listAll();
	}

	public List<SerializedProject> listAllUnsafe() throws IOException {
		return projectsDAO.listAllUnsafe();
	}

	//------------------------------------------
	// Homepage
	//------------------------------------------

	private HomepageProjectItem summarizeExtended(SerializedProject sp, AuthCtx u, boolean lightMode, boolean withTagsFile, boolean anyProjectAccess, boolean includeCanExportGitRepository, GeneralSettingsDAO.GeneralSettings generalSettings) throws Exception {
		// The summary is built before the homepage item, and the item is then filled with what
		// summarizeProject leaves out.
		UIProject ps = summarizeProject(u, sp, false, includeCanExportGitRepository, generalSettings);

		HomepageProjectItem hpi = new HomepageProjectItem(ps);
		if (withTagsFile) {
			hpi.tagsFile = taggingService.listTagsUnsafe(ps.projectKey);
		}


		// Fill up what the summarized version could not
		hpi.isAppAsRecipe = AppRecipeMeta.isAppAsRecipeTemplate(sp.projectKey, hpi.projectAppType);

		// Object counts are the costly part, so they are computed only when the user has access to
		// the project and light mode is off.
		if (anyProjectAccess && !lightMode) {
			hpi.projectSummaryStatus = getProjectObjectsCounts(ps);
		}

		// Items marked with limited visibility are skipped entirely by
		// enrichHomepageProjectItem_NT.
		hpi.onlyLimitedVisibility = !anyProjectAccess;
		// This is computed even without project access, so a user who can only see the project can
		// still be offered an access request.
		hpi.canRequestAccess = isAccessRequestsEnabled(sp, generalSettings);

		return hpi;
	}

	// Compute UIProject details which require interaction with other services / DAO
	private UIProject summarize(SerializedProject sp,
								List<ProjectFolder> projectLocation,
								boolean isProjectAdmin,
								boolean canEditPermissions,
								boolean canReadProjectContent,
								boolean canWriteProjectContent,
								boolean canPublishToDataCollections,
								boolean canShareToWorkspaces,
								boolean canReadDashboards,
								boolean canWriteDashboards,
								// Overall dashboard moderation right
								boolean canModerateDashboards,
								boolean canManageDashboardAuthorizations,
								boolean canManageExposedElements,
								boolean canExportDatasetsData,
								boolean canRunScenarios,
								boolean canManageAdditionalDashboardUsers,
								boolean canExecuteApp,
								Boolean canExportGitRepository,
								GeneralSettingsDAO.GeneralSettings generalSettings) throws IOException {
		UIProject ps = new UIProject(sp, generalSettings);

		if (projectLocation != null) {
			// A null location leaves the field as UIProject set it, rather than clearing it.
			ps.projectLocation = projectLocation.stream().map(UIProjectFolder::fromFolder).toList();
		}

		ps.isProjectAdmin = isProjectAdmin;
		ps.canEditPermissions = canEditPermissions;
		ps.canExportDatasetsData = canExportDatasetsData;
		ps.canReadProjectContent = canReadProjectContent;
		ps.canWriteProjectContent = canWriteProjectContent;
		ps.canShareToWorkspaces = canShareToWorkspaces;
		ps.canPublishToDataCollections = canPublishToDataCollections;
		ps.canReadDashboards = canReadDashboards;
		ps.canWriteDashboards = canWriteDashboards;
		ps.canModerateDashboards = canModerateDashboards;
		ps.canExecuteApp = canExecuteApp;
		ps.canRunScenarios = canRunScenarios;
		ps.canManageDashboardAuthorizations = canManageDashboardAuthorizations;
		ps.canManageExposedElements = canManageExposedElements;
		// This right is only granted on projects using the LEGACY permissions version, whatever
		// the caller passed.
		ps.canManageAdditionalDashboardUsers = canManageAdditionalDashboardUsers && ps.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY;
		ps.canExportGitRepository = canExportGitRepository;

		// A failure while resolving the image is only logged. The summary is still returned, with
		// the image fields left at their defaults.
		try {
			ProjectImageInfo projectImageInfo = getProjectImageInfo(sp);
			ps.objectImgHash = projectImageInfo.objectImgHash;
			ps.isProjectImg = projectImageInfo.isProjectImg;
			ps.defaultImgColor = projectImageInfo.defaultImgColor;
			ps.imgPattern = projectImageInfo.imgPattern;
		} catch(Exception e) {
			logger.error("Failed to get project image hash", e);
		}

		if (ps.projectType == SerializedProject.ProjectType.BUSINESS_APP) {
			ps.businessAppId = sp.businessAppId;
			ps.businessAppVersion = sp.businessAppVersion;
			ps.businessAppWebAppId = sp.businessAppWebAppId;
		} else if (ps.projectType == SerializedProject.ProjectType.BUNDLE_CONTAINER) {
			// The active bundle state only applies to bundle containers. A missing or unreadable
			// file leaves it null and logs a warning instead of failing the summary.
			try {
				TransactionRef t = TransactionContext.retrieveRead();
				RelFile rf = new RelFile(new String[] {"projects", sp.projectKey, "active-bundle.json"});
				if (t.isFile(rf)) {
					ps.activeBundleState = t.readObjectUnsafe(rf, ActiveBundleState.class);
				} else {
					logger.warn("Bundle state not found for project " + sp.projectKey + " rf" + rf);
				}
			} catch(Exception e) {
				logger.warn("Failed to read bundle state for project " + sp.projectKey,  e);
			}
		}

		// put the names of the project owner instead of the ID
		ps.ownerDisplayName = getOwnerDisplayName(ps.ownerLogin);

		// Badge read errors are also swallowed, so the summary never fails because of badges.
		try {
			ps.typeBadges = projectTypeBadgesService.listBadgesUnsafe(ps.projectKey);
		} catch(Exception e) {
			logger.warn("Failed to read the Type Badges for project " + sp.projectKey,  e);
		}

		return ps;
	}

	/**
	 * Returns null when there is no owner login or no matching internal user.
	 */
	private String getOwnerDisplayName(String ownerLogin) throws IOException {
		if (ownerLogin != null) {
			UsersDAO.User ud = usersService.getInternalUserOrNullUnsafe(ownerLogin);
			if (ud != null) {
				return ud.displayName;
			}
		}
		return null;
	}

	public static class ProjectImageInfo {
		public long objectImgHash;
		public boolean isProjectImg;
		public String defaultImgColor;
		public String imgColor;
		public Integer imgPattern;
		public Boolean showInitials;
	}

	public ProjectImageInfo getProjectImageInfo(SerializedProject sp) throws IOException {
		ProjectImageInfo projectImageInfo = new ProjectImageInfo();
		projectImageInfo.objectImgHash = imageService.getOriginalImgHash(sp.projectKey, "PROJECT", null);
		// A stored hash of 0 means the project has no uploaded image. In that case a generated
		// hash is used and isProjectImg stays false.
		projectImageInfo.isProjectImg = projectImageInfo.objectImgHash != 0;
		if(! projectImageInfo.isProjectImg) {
			// If the image is not there, generate a new hash
			projectImageInfo.objectImgHash = imageService.generateNewImgHash(sp.projectKey, "PROJECT", null);
		}
		projectImageInfo.defaultImgColor = imageService.generateProjectColorAsHex(sp.projectKey);
		projectImageInfo.imgColor = sp.imgColor;
		// An explicit pattern on the project wins; otherwise one is derived from the project key.
		projectImageInfo.imgPattern = sp.imgPattern != null ? sp.imgPattern : imageService.generateProjectPattern(sp.projectKey);
		projectImageInfo.showInitials = sp.showInitials;
		return projectImageInfo;
	}

	@Override
	public void enrichHomepageProjectItem_NT(HomepageProjectItem hpi, AuthCtx u ,boolean lightMode, boolean withGitInfo, Map<String, List<Scenario>> scenariosMap) {
		// Limited-visibility items carry no enrichment at all.
		if (hpi.onlyLimitedVisibility) {
			return;
		}
		try {

			// Git and commit info is not gathered on API nodes. Scenario reports are not gathered
			// on design nodes or in light mode.
			if (ApplicationConfigurator.getNodeType() != ApplicationConfigurator.DSSNodeType.API) {
				enrichWithCommitsAndGitInfo_NT(hpi, u, lightMode, withGitInfo);
			}

			if (ApplicationConfigurator.getNodeType() != ApplicationConfigurator.DSSNodeType.DESIGN && !lightMode) {
				// Projects missing from scenariosMap pass a null scenario list.
				ennrichWithScenariosReports_NT(hpi, scenariosMap.get(hpi.projectKey));
			}

		} catch(Exception e) {
			// Any failure is only logged. The item is returned with whatever was filled in before
			// the failure.
			logger.error("Failed to get users contributors" + hpi.projectKey, e);
		}
	}

	private void enrichWithCommitsAndGitInfo_NT(HomepageProjectItem hpi, AuthCtx u, boolean lightMode, boolean withGitInfo) throws Exception {

		// get all the projects contributors
		List<String> contributors = timelineService.getContributors(hpi.projectKey);

		// Contributor lookups and git info share one read transaction. Stored git info wins;
		// otherwise the current branch is read from the repository. If neither exists, gitInfo
		// stays unset.
		try (Transaction ignored = transactionService.beginRead()) {
			for(String contributor: contributors) {
				hpi.contributors.add(usersService.getPublicUser(contributor));
			}

			if (withGitInfo) {
				GitInfo gitInfo = gitInfoDAO.getOrNull(hpi.projectKey, true);
				if (gitInfo != null) {
					hpi.gitInfo = gitInfo;
				} else {
					String currentBranch = projectsJGitService.getCurrentBranchOrNull_NT(hpi.projectKey);
					if (currentBranch != null) {
						hpi.gitInfo = new GitInfo(hpi.projectKey, null, currentBranch);
					}
				}
			}
		}

		// The first element is the latest timeline item for the project, the second the latest one
		// for this user in the project. Either may be null when there is no such item.
		Pair<TimelineItem, TimelineItem> lastCommitInfo = timelineService.getLatestForProjectAndLatestForProjectAndUser(hpi.projectKey, u.getIdentifier());
		if(lastCommitInfo.first != null) {
			hpi.lastCommitTime = lastCommitInfo.first.time;
		}
		if(lastCommitInfo.second != null) {
			hpi.lastCommitTimeForUser = lastCommitInfo.second.time;
		}

		if (!lightMode) {
			// Only the commit total is kept from the activity summary, and only outside light
			// mode.
			hpi.totalCommits = getProjectActivitySummary(hpi.projectKey, 3, 8, true).totalCommits;
		}

	}

	private void ennrichWithScenariosReports_NT(HomepageProjectItem hpi, List<Scenario> scenarios) throws Exception {
		DateTime now = DateTime.now();
		// The report covers the two weeks ending now; with now on the 15th, the window starts on
		// the 1st. The two DateTime.now() calls can differ by a few milliseconds.
		DateTime twoWeeksAgo = DateTime.now().minusWeeks(2);
		ScenarioReportsService.ScenarioDays scenarioDays = scenarioReportsService.getDayReport_NT(twoWeeksAgo, now, scenarios, false);
		hpi.scenariosDays = scenarioDays;
	}

	//------------------------------------------
	// /Homepage
	//------------------------------------------

	// Access should have been checked beforehand.
	public List<UIProject> listAccessibleUnsafe(AuthCtx u) throws Exception {
		// No permission check is done here; callers must have checked access already.
		return listAccessibleUnsafe(u, false);
	}
}
