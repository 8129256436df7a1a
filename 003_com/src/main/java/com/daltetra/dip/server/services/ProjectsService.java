/*
 * Serves projects to the rest of the server. It lists them by scanning the global projects folder
 * for subfolders that hold a params.json, then builds per-user views (UIProject,
 * HomepageProjectItem, VisibleProjectSummary) that carry privilege flags, image data and activity.
 * It decides whether a user may read, write, run or discover an object, combining project
 * privileges, exposed-object rules, dashboard reader authorizations, data collections and
 * workspaces. It also creates, saves and deletes projects. Most methods use the transaction
 * already bound to the thread through TransactionContext. Saving runs policy hooks before the DAO
 * write and publishes change events only after the transaction. Deletion checks deletability in a
 * read transaction, clears dependent resources outside any transaction, then removes the project
 * inside a write transaction.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ApplicationConfigurator.DSSNodeType;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.DSSMetrics.TimeCtx;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.activity.GitCommitsAnalyzer;
import com.daltetra.dip.activity.IDSSUsageStatsInternalDB.TimeSeries;
import com.daltetra.dip.activity.ProjectActivitySummaryBuilder;
import com.daltetra.dip.activity.ProjectActivitySummaryBuilder.ProjectActivitySummary;
import com.daltetra.dip.code.ProjectLibrariesEditionService;
import com.daltetra.dip.codestudio.runtime.CodeStudioRuntimeManager;
import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.Checklist;
import com.daltetra.dip.coremodel.Checklist.ChecklistItem;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.ExposedObject.Rule;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.ObjectCompleteMetadata;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedProject.PermissionsVersion;
import com.daltetra.dip.coremodel.SerializedProject.ProjectAppType;
import com.daltetra.dip.coremodel.SerializedProject.ProjectType;
import com.daltetra.dip.coremodel.SerializedProject.ReaderAuthorization;
import com.daltetra.dip.coremodel.SerializedProject.ReaderAuthorization.Mode;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SerializedRecipe.InputRole;
import com.daltetra.dip.coremodel.SerializedRecipe.OutputRole;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeInput;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeOutput;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.dao.GeneralSettingsDAO.ProjectStatus;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.dashboards.DashboardsDAO;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.ProjectFlowGraph;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.dataflow.streaming.ContinuousActivitiesManager;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.discussions.DiscussionsService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.ForbiddenObjectException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.experimenttracking.ExperimentTrackingService;
import com.daltetra.dip.git.IProjectCommitModeService.ProjectCommitMode;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.labeling.LabelingTask.LabelingTaskInput;
import com.daltetra.dip.labeling.LabelingTask.LabelingTaskOutput;
import com.daltetra.dip.labeling.LabelingTasksCRUDService;
import com.daltetra.dip.labeling.LabelingTasksDAO;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.metrics.ChecksSet;
import com.daltetra.dip.metrics.ProbesSet;
import com.daltetra.dip.projects.ProjectCodes;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.projects.importexport.AutomationBundlesService;
import com.daltetra.dip.projects.importexport.DesignBundlesService;
import com.daltetra.dip.projects.importexport.model.ActiveBundleState;
import com.daltetra.dip.recipes.fromapp.AppRecipeMeta;
import com.daltetra.dip.reports.ReportsService;
import com.daltetra.dip.requestcenter.RequestsService;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IDataCollectionPermissionsService;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.IWorkspacePermissionsService;
import com.daltetra.dip.security.Privileges.LabelingLevelPrivilegeType;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.notifications.backend.ProjectPermissionsChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ProjectEditSubtype;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.ScenarioReportsService.ScenarioDays;
import com.daltetra.dip.server.services.TaggableObjectDiffService.TaggableObjectsDiff;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionOptions;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionResult;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TaggingService.TagsFile;
import com.daltetra.dip.server.services.UserSettingsService.UserSettings;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicenseLimitException;
import com.daltetra.dip.timelines.TimelineItem;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.exceptions.TransactionContextError;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.DirectoryFilter;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction.TransactionGitCommitPolicy;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.webapps.backend.WebAppBackendRestartThread;
import com.daltetra.dip.wikis.ArticlesCacheService;
import com.daltetra.dip.wikis.WikisService;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton whose only instance fields are injected collaborators plus static constants.
 * Every method works on state passed in or read through the transaction layer, never on fields of
 * its own.
 */
@Service
public class ProjectsService implements IProjectsService {
    /**
     * Root folder scanned by every listing method. Each subfolder containing ./params.json counts
     * as one project, and the subfolder's leaf name is used as its project key.
     */
    private static final RelFile projectsFolder = RelFile.global("projects");
    @Autowired private UIAuthService authService;
    @Autowired private TimelinesService timelineService;
    @Autowired private UsersService usersService;
    @Autowired private UserSettingsService userSettingsService;
    /**
     * Used twice: create(String, String, String) calls its user-quota check before touching
     * storage, and saveInternal calls its permission-change check after writing
     * permission-affecting edits.
     */
    @Autowired private LicenseEnforcementService limitsEnforcementService;
    @Autowired private PubSubService pubSub;
    @Autowired private FlowGraphService flowGraphService;
    @Autowired private AutomationBundlesService automationBundlesService;
    @Autowired private DesignBundlesService designBundlesService;
    @Autowired private ITaggingService taggingService;
    @Autowired private GeneralSettingsService generalSettingsService;
    /**
     * Compares the stored and the new project in saveInternal. Its diff decides whether a
     * collaborative-metadata event is published after the transaction.
     */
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
    @Autowired private ReportsService reportsService;
    @Autowired private WikisService wikisService;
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

    @Autowired private ScenarioReportsService scenarioReportsService;
    @Autowired private CustomPolicyHooksRegistry customPolicyHooksRegistry;
    @Autowired private ProjectFoldersService projectFoldersService;
    @Autowired private ProjectLibrariesEditionService projectLibrariesEditionService;
    @Autowired private ContinuousActivitiesManager continuousActivitiesManager;
    @Autowired private TransactionService transactionService;
    @Autowired private DiscussionsService discussionsService;
    @Autowired private ExperimentTrackingService experimentTrackingService;
    @Autowired private LabelingTasksCRUDService labelingTasksCRUDService;
    @Autowired private RequestsService requestsService;
    @Autowired private WorkspacesService workspacesService;
    @Autowired private IDataCollectionPermissionsService dataCollectionPermissionsService;


    /**
     * Image attributes computed by getProjectImageInfo. summarize and VisibleProjectSummary copy
     * some of these fields into their own objects.
     */
    public static class ProjectImageInfo {
        public long objectImgHash;
        public boolean isProjectImg;
        public String defaultImgColor;
        public String imgColor;
        public Integer imgPattern;
        public Boolean showInitials;
    }

    /**
     * A dataset-style location (project key plus object name) that also remembers the taggable
     * type, so getAllExposedObjects can return objects of mixed types in one list.
     */
    public static class AnyLocWithType extends DatasetLocUtils.DatasetLoc {

		public final TaggableType type;

        public AnyLocWithType(String projectKey, String name, TaggableType type) {
            super(projectKey, name);
            this.type = type;
        }
    }

	/**
	 * The regex must match the whole key: one or more ASCII letters, digits or underscores. For
	 * example "SALES_2" passes, while "sales-2" and the empty string fail. A null key throws
	 * NullPointerException from matches.
	 */
	public static boolean isValidProjectKey(String projectKey) {
		return projectKey.matches("^[A-Za-z0-9_]+$");
	}

	/**
	 * Uses the read transaction already bound to the thread and never parses params.json. A
	 * project with a corrupt params.json is therefore still listed here, unlike in listKeys.
	 */
	public List<String> listProjectKeys() throws IOException {
		try (final TimeCtx c = DSSMetrics.timeCtx("services.projects.listKeys")) {
            TransactionRef t = TransactionContext.retrieveRead();
            List<String> ret = new ArrayList<String>();
            for (RelFile projectFolder : t.listFiles(projectsFolder, DirectoryFilter.containingFile("./params.json"))) {
                String projectKey = projectFolder.getLeafName();
                ret.add(projectKey);
            }
            return ret;
        }
	}

	/**
	 * Existence is decided by the DAO, not by the folder scan used by the listing methods.
	 */
	public boolean projectExists(String projectKey) throws TransactionContextError, IOException {
	    return projectsDAO.projectExists(projectKey);
	}

    /**
     * Joins the current read transaction or opens one, and closes it only if it opened it. A key
     * is kept only if its params.json deserializes. Unreadable projects are logged and skipped
     * rather than failing the whole listing.
     */
    public List<String> listKeys() throws IOException {
		try (Transaction t = transactionService.retrieveOrBeginRead() /* we swallow the exception for listing */) {
            try (final TimeCtx c = DSSMetrics.timeCtx("services.projects.listNames")) {
                List<String> ret = new ArrayList<String>();
                for (RelFile projectFolder : t.listFiles(projectsFolder, DirectoryFilter.containingFile("./params.json"))) {
                    String projectKey = projectFolder.getLeafName();
                    try {
                        // The parsed object is discarded. The read serves only to prove the file
                        // is valid before the key is added.
                        t.readObjectUnsafe(getProjectFile(projectKey), SerializedProject.class);
                        ret.add(projectKey);
                    } catch (Exception e) {
                        logger.error("Failed to read params.json file for project " + projectKey, e);
                    }

                }
                return ret;
            }
        }
	}

	/**
	 * Returns the union of tags over all readable projects, with duplicates merged by the set. A
	 * project whose file cannot be read, or whose tags list is null, throws inside the try; that
	 * project is logged and skipped.
	 */
	public Set<String> listTags() throws IOException {
        try (final TimeCtx c = DSSMetrics.timeCtx("services.projects.listNames")) {
            TransactionRef t = TransactionContext.retrieveRead();
            Set<String> ret = new HashSet<>();
            for (RelFile projectFolder : t.listFiles(projectsFolder, DirectoryFilter.containingFile("./params.json"))) {
                // Filter folder to which we have access
                String projectKey = projectFolder.getLeafName();
                try {
                    SerializedProject sp = t.readObject(getProjectFile(projectKey),SerializedProject.class);
                    for (String tag : sp.tags) {
                        ret.add(tag);
                    }
                } catch (Exception e) {
                    logger.error("Failed to read params.json file for project " + projectKey, e);
                }
            }
            return ret;
        }
    }

    /**
     * Any project that fails to read is logged and left out, so the result can be shorter than
     * listProjectKeys for the same folder.
     */
    public List<SerializedProject> listAll() throws IOException {
        try (final TimeCtx c = DSSMetrics.timeCtx("services.projects.listAll")) {
            TransactionRef t = TransactionContext.retrieveRead();
            List<SerializedProject> ret = new ArrayList<SerializedProject>();
            for (RelFile projectFolder : t.listFiles(projectsFolder, DirectoryFilter.containingFile("./params.json"))) {
                String projectKey = projectFolder.getLeafName();
                try {
                    SerializedProject sp = t.readObject(getProjectFile(projectKey), SerializedProject.class);
                    // Overwrites whatever key the file stores with the folder name, so a returned
                    // project's key always matches the directory it was read from.
                    sp.projectKey = projectKey;
                    ret.add(sp);
                } catch (Exception e) {
                    logger.error("Failed to read params.json file for project " + projectKey, e);
                }
            }
            return ret;
        }
    }

    /**
     * Same scan as listAll but without timing and with the unsafe read. The user listings,
     * getExposedObjects and upstream collection in collectRelatedProjects all iterate over this
     * list.
     */
    public List<SerializedProject> listAllUnsafe() throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        List<SerializedProject> ret = new ArrayList<SerializedProject>();
        for (RelFile projectFolder : t.listFiles(projectsFolder, DirectoryFilter.containingFile("./params.json"))) {
            String projectKey = projectFolder.getLeafName();
            try {
                SerializedProject sp = t
                        .readObjectUnsafe(getProjectFile(projectKey), SerializedProject.class);
                sp.projectKey = projectKey;
                ret.add(sp);
            } catch (Exception e) {
                logger.error("Failed to read params.json file for project " + projectKey, e);
            }

        }
        return ret;
    }

    /**
     * Wraps summarizeProject's result in a homepage item. Object counts are computed only for
     * users with real project access outside light mode. onlyLimitedVisibility is set to the
     * opposite of anyProjectAccess, and enrichHomepageProjectItem_NT tests that flag to skip
     * enrichment.
     */
    private HomepageProjectItem summarizeExtended(SerializedProject sp, AuthCtx u, boolean lightMode, boolean withTagsFile, boolean anyProjectAccess)
            throws Exception {
        UIProject ps = summarizeProject(u, sp);
        HomepageProjectItem hpi = new HomepageProjectItem(ps);
        if (withTagsFile) {
            hpi.tagsFile = taggingService.listTagsUnsafe(ps.projectKey);
        }
        hpi.isAppAsRecipe = AppRecipeMeta.isAppAsRecipeTemplate(sp.projectKey, hpi.projectAppType);

        if (anyProjectAccess && !lightMode) {
            hpi.projectSummaryStatus = getProjectObjectsCounts(ps);
        }

        hpi.onlyLimitedVisibility = !anyProjectAccess;
        return hpi;
    }


    /**
     * Builds the UIProject from the stored project and copies in the privilege flags computed by
     * summarizeProject. It then adds image data, the active bundle state for bundle containers,
     * and the owner's display name.
     */
    private UIProject summarize(
            SerializedProject sp,
            boolean isProjectAdmin,
            boolean canReadProjectContent,
            boolean canWriteProjectContent,
            boolean canPublishToDataCollections,
            boolean canShareToWorkspaces,
            boolean canReadDashboards,
            boolean canWriteDashboards,
            boolean canModerateDashboards,
            boolean canManageDashboardAuthorizations,
            boolean canManageExposedElements,
            boolean canExportDatasetsData,
            boolean canRunScenarios,
            boolean canManageAdditionalDashboardUsers,
            boolean canExecuteApp) throws IOException {
        UIProject ps = new UIProject(sp);
        ps.isProjectAdmin = isProjectAdmin;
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
        // Reported true only for projects on LEGACY permissions. For any other permissions version
        // the flag is false here, even when summarizeProject derived it from admin rights.
        ps.canManageAdditionalDashboardUsers = canManageAdditionalDashboardUsers && ps.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY;


        // An image failure is only logged. The image hash and flags keep their defaults, and
        // imgPattern keeps the value the UIProject constructor copied from the stored project.
        try {
            ProjectImageInfo projectImageInfo = getProjectImageInfo(sp);
            ps.objectImgHash = projectImageInfo.objectImgHash;
            ps.isProjectImg = projectImageInfo.isProjectImg;
            ps.defaultImgColor = projectImageInfo.defaultImgColor;
            ps.imgPattern = projectImageInfo.imgPattern;

        } catch (Exception e) {
            logger.error("Failed to get project image hash", e);
        }
        // Only bundle containers read projects/<key>/active-bundle.json. If the file is missing or
        // unreadable, a warning is logged and activeBundleState stays null.
        if (ps.projectType == ProjectType.BUNDLE_CONTAINER) {
            try {
                TransactionRef t = TransactionContext.retrieveRead();
                RelFile rf = new RelFile("projects", sp.projectKey, "active-bundle.json");
                if (t.isFile(rf)) {
                    ps.activeBundleState = t.readObjectUnsafe(rf, ActiveBundleState.class);
                } else {
                    logger.warn("Bundle state not found for project " + sp.projectKey + " rf" + rf);
                }
            } catch (Exception e) {
                logger.warn("Failed to read bundle state for project " + sp.projectKey, e);
            }
        }
        ps.ownerDisplayName = getOwnerDisplayName(ps.ownerLogin);
        return ps;
    }


    /**
     * Returns null when the login is null or no internal user matches it, so callers must accept a
     * missing display name.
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

    /**
     * A stored-image hash of 0 means no image was uploaded. In that case isProjectImg is false and
     * a generated hash replaces the 0. The pattern falls back to one generated from the project
     * key only when the project stores none. imgColor and showInitials are copied as stored, even
     * when null.
     */
    public ProjectImageInfo getProjectImageInfo(SerializedProject sp) throws IOException {
        ProjectImageInfo projectImageInfo = new ProjectImageInfo();
        projectImageInfo.objectImgHash = imageService.getOriginalImgHash(sp.projectKey, "PROJECT", null);
        projectImageInfo.isProjectImg = projectImageInfo.objectImgHash != 0l;
        if (!projectImageInfo.isProjectImg) {
            projectImageInfo.objectImgHash = imageService.generateNewImgHash(sp.projectKey, "PROJECT", null);
        }
        projectImageInfo.defaultImgColor = imageService.generateProjectColorAsHex(sp.projectKey);
        projectImageInfo.imgColor = sp.imgColor;
        projectImageInfo.imgPattern = sp.imgPattern != null ? sp.imgPattern : imageService.generateProjectPattern(sp.projectKey);

        projectImageInfo.showInitials = sp.showInitials;
        return projectImageInfo;
    }


    /**
     * Adds commit data on every node type except API, and scenario-report days on every node type
     * except DESIGN, the latter only outside light mode. Any failure is logged and swallowed, so
     * an item may be returned only partly enriched. A missing map entry passes a null scenario
     * list on.
     */
    @Override
    public void enrichHomepageProjectItem_NT(HomepageProjectItem hpi, AuthCtx u, boolean lightMode, Map<String, List<Scenario>> scenariosMap) {
        if (hpi.onlyLimitedVisibility) {
            return;
        }
        try {
            if (ApplicationConfigurator.getNodeType() != DSSNodeType.API) {
                enrichWithCommits_NT(hpi, u, lightMode);
            }
            if (ApplicationConfigurator.getNodeType() != DSSNodeType.DESIGN && !lightMode) {
                ennrichWithScenariosReports_NT(hpi, scenariosMap.get(hpi.projectKey));
            }
        } catch (Exception e) {
            logger.error("Failed to get users contributors" + hpi.projectKey, e);
        }

    }


    /**
     * Contributor logins come from the timeline service. They are resolved to public users inside
     * a fresh read transaction, which is closed before the commit lookups.
     */
    private void enrichWithCommits_NT(HomepageProjectItem hpi, AuthCtx u, boolean lightMode) throws Exception {
        List<String> contributors = timelineService.getContributors(hpi.projectKey);

        try (Transaction ignored = transactionService.beginRead()) {
            //list contributor names
            for (String contributor : contributors) {
                hpi.contributors.add(usersService.getPublicUser(contributor));
            }
        }

        //latest commit on the project, and latest one by this user
        Pair<TimelineItem, TimelineItem> lastCommitInfo = timelineService.getLatestForProjectAndLatestForProjectAndUser(hpi.projectKey, u.getIdentifier());
        if (lastCommitInfo.first != null) {
            hpi.lastCommitTime = lastCommitInfo.first.time;
        }
        if (lastCommitInfo.second != null) {
            hpi.lastCommitTimeForUser = lastCommitInfo.second.time;
        }

        if (!lightMode) {
            // The full activity summary is built with arguments 3 and 8 and totalCommitsOnly set,
            // and only its totalCommits series is kept. It is skipped in light mode because it is
            // the costlier step.
            hpi.totalCommits = getProjectActivitySummary(hpi.projectKey, 3, 8, true).totalCommits;
        }
    }

    /**
     * The report window runs from two weeks before now up to now. The scenario list may be null
     * when the caller's map had no entry for this project.
     */
    private void ennrichWithScenariosReports_NT(HomepageProjectItem hpi, List<Scenario> scenarios) throws Exception {
        //scenario report days
        DateTime now = DateTime.now();
        //limit to 2 weeks
        DateTime twoWeeksAgo = DateTime.now().minusWeeks(2);
        ScenarioDays scenarioDays = scenarioReportsService.getDayReport_NT(twoWeeksAgo, now, scenarios);
        hpi.scenariosDays = scenarioDays;
    }

    /**
     * Same as the two-argument overload with limited-visibility projects excluded, so only
     * projects the user can actually access are returned.
     */
    public List<UIProject> listAccessibleUnsafe(AuthCtx u) throws Exception {
        return listAccessibleUnsafe(u, false);
    }

    /**
     * A project is kept when the user has any access to it. Without access it is kept only if
     * includeLimitedVisibility is set and isVisible resolves to true. General settings are read
     * once, before the loop, and reused for every project.
     */
    public List<UIProject> listAccessibleUnsafe(AuthCtx u, boolean includeLimitedVisibility) throws Exception {
        GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        List<UIProject> ret = new ArrayList<UIProject>();
        for (SerializedProject sp : listAllUnsafe()) {
            if (!permissionsService.hasAnyProjectAccess(u, sp.projectKey)) {
                if (!includeLimitedVisibility || !isVisible(sp, generalSettings)) {
                    continue;
                }
            }
            ret.add(summarizeProject(u, sp));
        }
        return ret;
    }

    /**
     * Keeps only projects where the user holds the given privilege. There is no limited-visibility
     * fallback in this overload.
     */
    public List<UIProject> listAccessibleUnsafe(AuthCtx u, ProjectLevelPrivilegeType requiredPrivilege) throws Exception {
        List<UIProject> ret = new ArrayList<UIProject>();
        for (SerializedProject sp : listAllUnsafe()) {
            if (permissionsService.hasProjectPrivilege(u, sp.projectKey, requiredPrivilege)) {
                UIProject summarize = summarizeProject(u, sp);
                ret.add(summarize);
            }
        }
        return ret;
    }


    public List<HomepageProjectItem> listAccessibleUnsafeExtended(AuthCtx u, boolean lightMode, boolean withTagsFile) throws Exception {
        return listAccessibleUnsafeExtended(u, lightMode, withTagsFile, false);
    }

    /**
     * On top of the access and visibility filter, app-instance projects are dropped when the
     * user's settings turn showAppInstances off. Those settings are loaded once, before the loop.
     */
    public List<HomepageProjectItem> listAccessibleUnsafeExtended(AuthCtx u, boolean lightMode, boolean withTagsFile, boolean includeLimitedVisibility) throws Exception {
        List<HomepageProjectItem> ret = new ArrayList<>();
        UserSettings userSettings = userSettingsService.getForUser(u.getIdentifier());
        for (SerializedProject sp : listAllUnsafe()) {
            HomepageProjectItem project = internalGetProjectItemWithPermissionChecksFromProject(u, sp, lightMode, withTagsFile, includeLimitedVisibility);
            if (project == null) {
                continue;
            }
            if (project.projectAppType == ProjectAppType.APP_INSTANCE && !userSettings.showAppInstances) {
                continue;
            }
            ret.add(project);
        }
        return ret;
    }

    @Override
    public HomepageProjectItem getProjectItemWithPermissionChecksFromProject(AuthCtx authCtx, SerializedProject project, boolean lightMode, boolean withTagsFile) throws Exception {
        return internalGetProjectItemWithPermissionChecksFromProject(authCtx, project, lightMode, withTagsFile, false);
    }

    /**
     * Each key is loaded with getMandatoryUnsafe. Keys for which the permission and visibility
     * filter yields null are left out, so the result can be shorter than the input.
     */
    public List<HomepageProjectItem> getProjectItemsWithPermissionChecksFromProjectKeys(AuthCtx authCtx, Iterable<String> projectKeys, boolean lightMode, boolean withTagsFile,
                                                                                        boolean includeLimitedVisibility) throws Exception {
        List<HomepageProjectItem> ret = new ArrayList<>();
        for (String pkey : projectKeys) {
            HomepageProjectItem project = internalGetProjectItemWithPermissionChecksFromProject(authCtx, getMandatoryUnsafe(pkey), lightMode, withTagsFile, includeLimitedVisibility);
            if (project != null) {
                ret.add(project);
            }
        }
        return ret;
    }

    /**
     * Three outcomes. With access, a full item is returned. Without access, null is returned
     * unless limited visibility is allowed and the project resolves as visible. In that case a
     * limited item is returned, with onlyLimitedVisibility set and no object counts.
     */
    private HomepageProjectItem internalGetProjectItemWithPermissionChecksFromProject(AuthCtx authCtx, SerializedProject project, boolean lightMode, boolean withTagsFile, boolean allowLimitedVisibility)
            throws Exception {
        boolean anyProjectAccess = permissionsService.hasAnyProjectAccess(authCtx, project.projectKey);
        if (!anyProjectAccess) {
            if (!allowLimitedVisibility) {
                return null;
            }
            GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            if (!isVisible(project, generalSettings)) {
                return null;
            }
        }
        return summarizeExtended(project, authCtx, lightMode, withTagsFile, anyProjectAccess);

    }

    /**
     * Requires READ_CONF rather than any access. Because anyProjectAccess is passed as true,
     * object counts are computed unless lightMode is set.
     */
    public HomepageProjectItem getProjectItemWithReadPermissionCheckFromProject(AuthCtx authCtx, SerializedProject project, boolean lightMode, boolean withTagsFile) throws Exception {
        if (permissionsService.hasProjectPrivilege(authCtx, project, ProjectLevelPrivilegeType.READ_CONF)) {
            return summarizeExtended(project, authCtx, lightMode, withTagsFile, true);
        }
        return null;
    }

    /**
     * Reloads the stored project to count checklist items, with totalTasks counting every item and
     * checkedTasks only those marked done. Object totals come from a per-type map. Every type
     * looked up must be present in that map, because unboxing a missing entry's null into an int
     * field throws NullPointerException.
     */
    public ProjectObjectsCounts getProjectObjectsCounts(UIProject project) throws Exception {
        ProjectObjectsCounts status = new ProjectObjectsCounts();
        String projectKey = project.projectKey;

        status.totalTasks = 0;
        status.checkedTasks = 0;
        SerializedProject sp = getMandatoryUnsafe(projectKey);
        for (Checklist cl : sp.checklists.checklists) {
            for (ChecklistItem i : cl.items) {
                status.totalTasks++;
                if (i.done) {
                    status.checkedTasks++;
                }
            }
        }

        Map<TaggableType, Integer> counts = accessibleObjectsService.countAccessibleObjects(projectKey);

        status.datasets = counts.get(TaggableType.DATASET);
        status.recipes = counts.get(TaggableType.RECIPE);
        status.flowLabelingTasks = counts.get(TaggableType.LABELING_TASK);
        status.analyses = counts.get(TaggableType.ANALYSIS);
        status.flowModels = counts.get(TaggableType.SAVED_MODEL);
        status.flowEvaluationStores = counts.get(TaggableType.MODEL_EVALUATION_STORE);
        status.flowStreamingEndpoints = counts.get(TaggableType.STREAMING_ENDPOINT);
        status.jupyterNotebooks = counts.get(TaggableType.JUPYTER_NOTEBOOK);
        status.sqlNotebooks = counts.get(TaggableType.SQL_NOTEBOOK);
        status.searchNotebooks = counts.get(TaggableType.SEARCH_NOTEBOOK);
        status.wikiArticles = counts.get(TaggableType.ARTICLE);

        status.codeStudios = counts.get(TaggableType.CODE_STUDIO);


        // Example: three scenarios of which one is active give totalScenarios 3 and
        // activeScenarios 1, since activeScenarios starts at the int default 0.
        List<Scenario> scenarios = scenariosService.listUnsafe(projectKey);
        status.totalScenarios = scenarios.size();
        for (Scenario s : scenarios) {
            if (s.active) {
                status.activeScenarios++;
            }
        }

        status.dashboards = dashboardsDAO.countListed(projectKey);
        return status;
    }

    /**
     * Generic object metadata extended with the project's short description, used by getMetadata
     * and setMetadata.
     */
    public static class ProjectCompleteMetadata extends ObjectCompleteMetadata {
        String shortDesc;
    }

    /**
     * Tags go through a HashSet, so duplicates are merged and order is lost. Checklists, custom
     * metadata and custom fields are assigned by reference, so later changes to pcm also affect
     * sp.
     */
    public static ProjectCompleteMetadata getMetadata(SerializedProject sp) {
        ProjectCompleteMetadata pcm = new ProjectCompleteMetadata();
        pcm.checklists = sp.checklists;
        pcm.label = sp.name;
        pcm.description = sp.description;
        pcm.shortDesc = sp.shortDesc;
        pcm.tags = Sets.newHashSet(sp.tags);
        pcm.custom = sp.customMeta;
        pcm.customFields = sp.customFields;
        return pcm;
    }


    /**
     * Converts the metadata back into the project. Tags come back as a list in the set's iteration
     * order, so a round trip of ["b", "a", "b"] yields a two-element list whose order is
     * unspecified.
     */
    public static void setMetadata(SerializedProject sp, ProjectCompleteMetadata pcm) {
        sp.checklists = pcm.checklists;
        sp.name = pcm.label;
        sp.description = pcm.description;
        sp.tags = Lists.newArrayList(pcm.tags);
        sp.customMeta = pcm.custom;
        sp.customFields = pcm.customFields;
        sp.shortDesc = pcm.shortDesc;
    }

	public SerializedProject getOrNull(String projectKey) throws IOException {
		return projectsDAO.getOrNull(projectKey);
	}

	public SerializedProject getOrNullUnsafe(String projectKey) throws IOException {
		return projectsDAO.getOrNullUnsafe(projectKey);
	}

	public SerializedProject getMandatory(String projectKey) throws IOException {
		return projectsDAO.getMandatory(projectKey);
	}

    @Override
    public SerializedProject getMandatoryUnsafe(String projectKey) throws IOException {
		return this.projectsDAO.getMandatoryUnsafe(projectKey);
	}


	/**
	 * Joins the thread's read transaction or opens one just for this read. The transaction service
	 * is looked up through SpringUtils instead of the injected field.
	 */
	public SerializedProject getMandatoryUnsafe_AutoTXN(String projectKey) throws IOException {
        try (Transaction t = SpringUtils.getBean(TransactionService.class).retrieveOrBeginRead()){
        	return projectsDAO.getMandatoryUnsafe(projectKey);
        }
	}

    /**
     * Summary for users who may only see that a project exists. It carries identity, status, tags
     * and image data but no privilege flags. When image info is supplied, its pattern overrides
     * the pattern stored on the project.
     */
    public static class VisibleProjectSummary {
        public final String projectKey;
        public final String ownerLogin;
        public final String name;
        public final String projectStatus;
        public final List<String> tags;
        @Nullable
        public final String shortDesc;
        public final String imgColor;
        public final Boolean showInitials;
        @Nullable
        public final String ownerDisplayName;
        public long objectImgHash;
        public boolean isProjectImg;

        public @Nullable Integer imgPattern;
        public @Nullable String defaultImgColor;

        public VisibleProjectSummary(SerializedProject sp, @Nullable ProjectImageInfo projectImageInfo, @Nullable String displayName) {
            this.projectKey = sp.projectKey;
            this.name = sp.name;
            this.ownerLogin = sp.owner;
            this.tags = sp.tags;
            this.shortDesc = sp.shortDesc;
            this.projectStatus = sp.projectStatus;
            this.imgColor = sp.imgColor;
            this.showInitials = sp.showInitials;
            this.imgPattern = sp.imgPattern;
            this.ownerDisplayName = displayName;
            if (projectImageInfo != null) {
                this.objectImgHash = projectImageInfo.objectImgHash;
                this.isProjectImg = projectImageInfo.isProjectImg;
                this.defaultImgColor = projectImageInfo.defaultImgColor;
                this.imgPattern = projectImageInfo.imgPattern;
            }

        }
    }


	/**
	 * No permission check is made here; u is only asserted non-null, and assertions may be
	 * disabled. A missing project gives null. An image failure still returns a summary, with the
	 * image fields left at their defaults.
	 */
	public VisibleProjectSummary getVisibleProjectSummary(AuthCtx u, String projectKey) throws IOException {
		assert u!= null;
		SerializedProject sp = getOrNullUnsafe(projectKey);
		if (sp == null) {
			return null;
		}
        ProjectImageInfo projectImageInfo = null;
        try {
            projectImageInfo = getProjectImageInfo(sp);
        } catch (Exception e) {
            logger.error("Failed to get project image hash", e);
        }

        String ownerDisplayName = getOwnerDisplayName(sp.owner);

        return new VisibleProjectSummary(sp, projectImageInfo, ownerDisplayName);
	}

    /**
     * Turns getSummaryOrNull's null into NotFoundException, so callers get either a summary or an
     * exception.
     */
    public UIProject getSummary(AuthCtx u, String projectKey) throws Exception {
        UIProject summary = getSummaryOrNull(u, projectKey);
        if (summary == null) {
            throw new NotFoundException("Project does not exist: " + projectKey);
        }
        return summary;
    }

    public UIProject getSummaryOrNull(AuthCtx u, String projectKey) throws Exception {
	    assert u != null;
	    SerializedProject sp = getOrNullUnsafe(projectKey);
	    if (sp == null) {
	    	return null;
	    }
	    return summarizeProject(u, sp);
	}


    /**
     * LEGACY projects check dedicated privileges for moderating dashboards and managing additional
     * dashboard users. Other projects derive the first from WRITE_DASHBOARDS and the second from
     * ADMIN. Each remaining flag is one privilege query, passed positionally, so argument order
     * must match summarize's parameters.
     */
    private UIProject summarizeProject(AuthCtx u, SerializedProject sp) throws DKUSecurityException, IOException {
        boolean isProjectAdmin = permissionsService.hasProjectPrivilege(u, sp, ProjectLevelPrivilegeType.ADMIN);
        boolean canWriteDashboards = permissionsService.hasProjectPrivilege(u, sp, ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
        boolean canModerateDashboards = sp.permissionsVersion == PermissionsVersion.LEGACY ? permissionsService.hasProjectPrivilege(u, sp, ProjectLevelPrivilegeType.MODERATE_DASHBOARDS)
                : canWriteDashboards;
        boolean canManageAdditionalDashboardUsers = sp.permissionsVersion == PermissionsVersion.LEGACY ? permissionsService.hasProjectPrivilege(u, sp, ProjectLevelPrivilegeType.MANAGE_ADDITIONAL_DASHBOARD_USERS)
                : isProjectAdmin;

        return summarize(
                sp,
                isProjectAdmin,
                permissionsService.hasProjectPrivilege(u, sp, ProjectLevelPrivilegeType.READ_CONF),
                permissionsService.hasProjectPrivilege(u, sp, ProjectLevelPrivilegeType.WRITE_CONF),
                permissionsService.hasProjectPrivilege(u, sp, ProjectLevelPrivilegeType.PUBLISH_TO_DATA_COLLECTIONS),
                permissionsService.hasProjectPrivilege(u, sp, ProjectLevelPrivilegeType.SHARE_TO_WORKSPACES),
                permissionsService.hasProjectPrivilege(u, sp, ProjectLevelPrivilegeType.READ_DASHBOARDS),
                canWriteDashboards,
                canModerateDashboards,
                permissionsService.hasProjectPrivilege(u, sp, ProjectLevelPrivilegeType.MANAGE_DASHBOARD_AUTHORIZATIONS),
                permissionsService.hasProjectPrivilege(u, sp, ProjectLevelPrivilegeType.MANAGE_EXPOSED_ELEMENTS),
                permissionsService.hasProjectPrivilege(u, sp, ProjectLevelPrivilegeType.EXPORT_DATASETS_DATA),
                permissionsService.hasProjectPrivilege(u, sp, ProjectLevelPrivilegeType.RUN_SCENARIOS),
                canManageAdditionalDashboardUsers,
                permissionsService.hasProjectPrivilege(u, sp, ProjectLevelPrivilegeType.EXECUTE_APP));
    }


    /**
     * @param n
     *            the day (1 for 1st or 31 for 31st)
     * @return the suffix
     */
    public static String getDayOfMonthSuffix(final int n) {
        // 11, 12 and 13 are tested before the last digit, so 11 gives "th" rather than "st".
        // Traced: 1 gives "st", 2 gives "nd", 3 gives "rd", 21 gives "st", 22 gives "nd", 23 gives
        // "rd", and 4, 20 and 30 give "th".
        if (n >= 11 && n <= 13) {
            return "th";
        }
        switch (n % 10) {
        case 1:
            return "st";
        case 2:
            return "nd";
        case 3:
            return "rd";
        default:
            return "th";
        }
    }

    /**
     * The suffix is embedded as a quoted literal in the pattern, and English symbols force English
     * month abbreviations. Because dd zero-pads, the 3rd day of a month renders its day as "03rd".
     * The JVM default time zone and calendar decide the day.
     */
    public static String getDateForShortDesc() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd'" + getDayOfMonthSuffix(cal.get(Calendar.DAY_OF_MONTH))
                + "' yyyy");
        sdf.setDateFormatSymbols(DateFormatSymbols.getInstance(Locale.ENGLISH));
        return sdf.format(cal.getTime());
    }

	/**
	 * Requires a write transaction bound to the thread, and checks the user quota before anything
	 * else. The project gets V2 permissions, the transaction user as owner and creation tag,
	 * default custom fields, a generated short description, a starter checklist, and the default
	 * status if one is configured. It is written directly, without going through saveInternal.
	 */
	public SerializedProject create(String projectKey, String name, String projectFolderId) throws Exception {
		limitsEnforcementService.checkUsersOverQuota("create project");
		final RWTransactionRef t = TransactionContext.retrieveWrite();
		AuthCtx user = t.getUser();
		RelFile projectFile = getProjectFile(projectKey);
		// Existence is tested on the params.json path inside the current transaction. A clash
		// fails with IOException before any write.
		if (t.exists(projectFile)) {
			throw new IOException("Project " + projectKey + " already exists");
		}

		SerializedProject sp = new SerializedProject();
		sp.permissionsVersion = PermissionsVersion.V2;
		sp.name = name;
		sp.projectKey = projectKey;
		sp.owner = user.getIdentifier();
        sp.creationTag = new VersionTag(user.getIdentifier());
        customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(sp);
		
		if (user.getAssociatedDSSUser() != null) {
		    // Asterisks are stripped from the name because the name is wrapped in a pair of
		    // asterisks in the description. Without a linked internal user, the raw identifier
		    // replaces the display name.
		    sp.shortDesc = "The project *" + sp.name.replace("*", "")
		            + "* was created by " + usersService.getPublicUser(user.getAssociatedDSSUser()).displayName
		            + " on " + getDateForShortDesc();
		} else {
            sp.shortDesc = "The project *" + sp.name.replace("*", "")
                    + "* was created by " + user.getIdentifier()
                    + " on " + getDateForShortDesc();
		}
		

		Checklist chklist = new Checklist();
		chklist.title = "Your new project's Todo";
		// The first checklist item is created already done. The other three, including a link
		// built from the project key, start undone.
		chklist.items.add(new ChecklistItem("Create the project", user.getIdentifier()).withDone(true));
        chklist.items.add(new ChecklistItem("Set a project image (click on the color next to the project title)", user.getIdentifier()));
		chklist.items.add(new ChecklistItem("Import your [first dataset](projects/" + projectKey
					+ "/datasets/new/)", user.getIdentifier()));
        chklist.items.add(new ChecklistItem("Organize your work by replacing this with a real todo", user.getIdentifier()));
		sp.checklists.checklists.add(chklist);
        
		ProjectStatus defaultProjectStatus = generalSettingsService.getDefaultProjectStatus();
		if (defaultProjectStatus != null) {
			sp.projectStatus = defaultProjectStatus.name;
		}
		
		// Custom policy hooks see the new project with a null previous version and may reject it
		// before anything is written.
		customPolicyHooksRegistry.onPreObjectSave(user, null, sp);		

		// After the write, the flow graph cache is invalidated so graphs include the new project.
		// The creation event is published only after the transaction, and then the default
		// dashboard, folder placement and project libraries are set up in that order.
		t.writeObject(projectFile, sp);
		flowGraphService.invalidateCache();
		pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.PROJECT, projectKey, projectKey, t.getUser(), TaggableObjectChangedEvent.ActionType.PROJECT_CREATE));

		dashboardsService.createDefaultDashboardForProject(sp);

		projectFoldersService.addProject_Check(user, projectFolderId, sp.projectKey);

        projectLibrariesEditionService.generateProjectLibrariesContent(t, sp.projectKey);
		
		return sp;
	}

	/**
	 * Downstream targets named by this project's own exposure rules. Entries that are null or have
	 * a blank local name are skipped with a warning, and rules without a target project are
	 * ignored.
	 */
	public Set<String> getExpositionTargetProjects(String projectKey) throws IOException {
		Set<String> ret = new HashSet<>();
		SerializedProject sp = getMandatoryUnsafe(projectKey);
		for (ExposedObject dp : sp.exposedObjects.objects) {
			if (dp == null || StringUtils.isBlank(dp.localName)) {
				logger.warn("Invalid shared object in " + projectKey);
				continue;
			}
			for (Rule r : dp.rules) {
				if (r.targetProject != null) {
					ret.add(r.targetProject);
				}
			}
		}
		return ret;
	}

	/**
	 * This and the following typed wrappers filter getExposedObjects by one taggable type,
	 * returning objects exposed to projectKey from any project.
	 */
	public List<? extends DatasetLoc> getExposedDatasets(String projectKey) throws IOException {
		return getExposedObjects(projectKey, TaggableType.DATASET);
	}

	public List<? extends DatasetLoc> getExposedSavedModels(String projectKey) throws IOException {
		return getExposedObjects(projectKey, TaggableType.SAVED_MODEL);
	}

	public List<? extends DatasetLoc> getExposedModelEvaluationStores(String projectKey) throws IOException {
		return getExposedObjects(projectKey, TaggableType.MODEL_EVALUATION_STORE);
	}

	public List<? extends DatasetLoc> getExposedManagedFolders(String projectKey) throws IOException {
		return getExposedObjects(projectKey, TaggableType.MANAGED_FOLDER);
	}

    public List<? extends DatasetLoc> getExposedStreamingEndpoints(String projectKey) throws IOException {
        return getExposedObjects(projectKey, TaggableType.STREAMING_ENDPOINT);
    }

	/**
	 * A null type disables the type filter, so exposed objects of every type are returned.
	 */
	public List<AnyLocWithType> getAllExposedObjects(String projectKey) throws IOException {
	    return getExposedObjects(projectKey, null);
    }

	/**
	 * Works opposite to getExposedObjectAccess-style checks on one project: it scans every project
	 * and keeps each exposed object whose rules let projectKey access it. Entries that are null or
	 * have a blank name are skipped with a warning.
	 */
	private List<AnyLocWithType> getExposedObjects(String projectKey, TaggableType type) throws IOException {
        List<AnyLocWithType> ret = new ArrayList<AnyLocWithType>();
		for (SerializedProject sp : listAllUnsafe()) {
			for (ExposedObject dp : sp.exposedObjects.objects) {
				if (dp == null || StringUtils.isBlank(dp.localName)) {
					logger.warn("Invalid shared object in " + projectKey);
					continue;
				}
				if (type != null && dp.type != type) {
					continue;
				}
				if (dp.canAccess(projectKey)) {
					ret.add(new AnyLocWithType(sp.projectKey, dp.localName, dp.type));
				}
			}
		}
		return ret;
	}

	/**
	 * A missing project or missing settings count as triggers disabled (true). Only a readable
	 * project with settings whose flag is off yields false.
	 */
	public boolean disableAutomaticTriggers(String projectKey) throws IOException {
		SerializedProject sp = getOrNullUnsafe(projectKey);
		if (sp == null) {
			logger.error("Failed to read params.json file for project " + projectKey);
			return true;
		}

		if (sp.settings != null && !sp.settings.disableAutomaticTriggers) {
		    return false;
		}

		return true;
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

    public void failIfNoManagedFolderReadUseAccess(AuthCtx user, AnyLoc loc, String contextProjectKey) throws IOException, DKUSecurityException {
        failIfNoTaggableObjectReadUseAccess(user, TaggableType.MANAGED_FOLDER, loc, contextProjectKey);
    }

    /**
     * An object in the context project needs READ_CONF there. A foreign object needs READ_CONF on
     * the context project plus an exposure rule granting that project access, and otherwise fails
     * with a message saying the object is no longer shared.
     */
    public void failIfNoTaggableObjectReadUseAccess(AuthCtx user, TaggableType tt, AnyLoc loc, String contextProjectKey)
            throws IOException, DKUSecurityException {
        if (loc.getProjectKey().equals(contextProjectKey)) {
            checkPerm(user, contextProjectKey, ProjectLevelPrivilegeType.READ_CONF);
        } else {
            // If objects are shared through another project and we have access to both projects, we can access the dataset.
            if (!hasExposedObjectAccess(tt, user, loc, contextProjectKey)) {
                throw new ForbiddenObjectException(StringUtils.capitalize(tt.toHumanReadableString()) + " " + loc.getId() + " from project "
                        + loc.getProjectKey() + " is no longer shared with this project. Please have it shared again or remove it from this project.");
            }
        }
    }

    /**
     * Same check as failIfNoTaggableObjectReadUseAccess, but the exposure lookup matches by object
     * name alone. An object of a different type with the same name can therefore satisfy it.
     */
    public void failIfNoTaggableTypeReadUseAccessWithUnknownType(AuthCtx user, AnyLoc loc, String contextProjectKey) throws IOException, DKUSecurityException {
        if (loc.getProjectKey().equals(contextProjectKey)) {
            checkPerm(user, contextProjectKey, ProjectLevelPrivilegeType.READ_CONF);
        } else {
            // If objects are shared through another project and we have access to both projects, we can access the dataset.
            if (!hasExposedObjectAccessWithUnknownType(user, loc, contextProjectKey)) {
                throw new ForbiddenObjectException(loc.getId() + " from project "
                        + loc.getProjectKey() + " is no longer shared with this project. Please have it shared again or remove it from this project.");
            }
        }
    }

	public void failIfNoReadAccess(AuthCtx user, TaggableObjectRef taggableObjectRef, String contextProjectKey) throws IOException, DKUSecurityException {
        failIfNoTaggableObjectReadUseAccess(user, taggableObjectRef.type, taggableObjectRef.getLoc(), contextProjectKey);
    }

    /**
     * Throws java.lang.SecurityException, which is unchecked, rather than one of the DKU security
     * exceptions used elsewhere in this class.
     */
    public void checkDatasetReadAccessRegardlessOfContext(AuthCtx authCtx, AnyLoc loc) throws DKUSecurityException, IOException {
        if (!hasDatasetReadAccessRegardlessOfContext(authCtx, loc)) {
            throw new SecurityException("You don't have permission to access dataset " + loc + " (context-less)");
        }
    }

    public boolean hasDatasetReadAccessRegardlessOfContext(AuthCtx authCtx, AnyLoc loc) throws DKUSecurityException, IOException {
        return hasReadAccessThroughProjectOrSharingMechanism(authCtx, TaggableType.DATASET, loc);
    }

    /**
     * READ_CONF on the owning project grants access at once. Otherwise the first exposed object
     * matching type and id decides: access is granted if the user has READ_CONF on any non-blank
     * rule target. Example: exposed to B and C, user reads only C; B fails, C passes, access is
     * granted. A target whose check throws is logged and skipped.
     */
    private boolean hasReadAccessThroughProjectOrSharingMechanism(AuthCtx authCtx, TaggableType objectType, AnyLoc loc) throws DKUSecurityException, IOException {
        if (permissionsService.hasProjectPrivilege(authCtx, loc.getProjectKey(), ProjectLevelPrivilegeType.READ_CONF))
            return true;
        SerializedProject sp = getMandatoryUnsafe(loc.getProjectKey());
        for (ExposedObject dp : sp.exposedObjects.objects) {
            if (dp == null || StringUtils.isBlank(dp.localName)) {
                logger.warn("Invalid shared object in " + loc.getProjectKey());
                continue;
            }
            if (dp.type == objectType && dp.localName.equals(loc.getId())) {
                for (Rule rule : dp.rules) {
                    if (StringUtils.isBlank(rule.targetProject)) {
                        continue;
                    }
                    try {
                        if (permissionsService.hasProjectPrivilege(authCtx, rule.targetProject, ProjectLevelPrivilegeType.READ_CONF)) {
                            logger.info("Permission on " + loc + " granted through rule exposing to " + rule.targetProject);
                            return true;
                        }
                    } catch (DKUSecurityException e1) {
                        logger.warnV(e1, "Permissions for %s exposed in project %s could not be validated.", loc.toString(), rule.targetProject);
                        continue;
                    }
                }
                // Object type match but not the permission to the other project
                return false;
            }
        }
        // Not exposed
        return false;
    }

    /**
     * Check if the user can discover the object withing the context project. This combine dashboard objects visibility and quick shares
     */
    public boolean hasAnyReadPermissionRegardlessOfContext(AuthCtx authCtx, String projectKey, TaggableType objectType, String objectId) throws DKUSecurityException, IOException {
        // Access through the context project's dashboard settings is tried first. The owning
        // project's privileges and sharing rules are consulted only when that fails.
        return hasDashboardReadPermission(authCtx, SmartObjectRef.fromSmartName(objectType, objectId), projectKey)
                || hasReadAccessThroughProjectOrSharingMechanism(authCtx, objectType, AnyLoc.resolveSmart(projectKey, objectId));
    }

    /**
     * The object's owning project is resolved from its smart name relative to projectKey, and a
     * missing project yields false. READ and DISCOVER use sharing plus dashboard access in the
     * requested mode. WRITE needs WRITE_CONF and RUN needs RUN_SCENARIOS on the owning project,
     * each with a dashboard fallback.
     */
    public boolean hasPermissionRegardlessOfContext(AuthCtx authCtx, String projectKey, TaggableType objectType, String objectId, ReaderAuthorization.Mode mode) throws DKUSecurityException, IOException {
        SmartObjectRef objectRef = SmartObjectRef.fromSmartName(objectType, objectId);

        SerializedProject sourceProject = getOrNullUnsafe(objectRef.getProjectKey(projectKey));

        if (sourceProject == null) {
            return false;
        }

        switch (mode) {
            case READ:
                return hasReadAccessThroughProjectOrSharingMechanism(authCtx, objectType, AnyLoc.resolveSmart(projectKey, objectId))
                        || hasDashboardPermission(authCtx, objectRef, projectKey, Mode.READ);
            case WRITE:
                return permissionsService.hasProjectPrivilege(authCtx, sourceProject, ProjectLevelPrivilegeType.WRITE_CONF) || hasDashboardPermission(authCtx, objectRef, projectKey, Mode.WRITE);
            case RUN:
                return permissionsService.hasProjectPrivilege(authCtx, sourceProject, ProjectLevelPrivilegeType.RUN_SCENARIOS) || hasDashboardPermission(authCtx, objectRef, projectKey, Mode.RUN);
            case DISCOVER:
                return hasReadAccessThroughProjectOrSharingMechanism(authCtx, objectType, AnyLoc.resolveSmart(projectKey, objectId)) || hasDashboardPermission(authCtx, objectRef, projectKey, Mode.DISCOVER);
            default:
                throw new IllegalStateException("Unknown permission mode " + mode);
        }
    }

    public boolean hasPermissionRegardlessOfContext(AuthCtx authCtx, TaggableObjectRef object, ReaderAuthorization.Mode mode) throws DKUSecurityException, IOException {
        return hasPermissionRegardlessOfContext(authCtx, object.projectKey, object.type, object.id, mode);
    }

    /**
     * Always throws, with error code "object-access-denied" and a message naming the mode,
     * project, type and id.
     */
    private void failBecauseOfPermissionRegardlessOfContext(String projectKey, TaggableType type, String id, ReaderAuthorization.Mode mode) throws UnauthorizedException {
        throw new UnauthorizedException("You do not have permission to " + mode + " object {projectKey:" + projectKey + ", type:" + type + ", id:" + id + "}", "object-access-denied");
    }

    public void checkPermissionRegardlessOfContext(AuthCtx authCtx, String projectKey, TaggableType objectType, String objectId, ReaderAuthorization.Mode mode) throws IOException, DKUSecurityException {
        boolean hasPermission = hasPermissionRegardlessOfContext(authCtx, projectKey, objectType, objectId, mode);
        if (!hasPermission) {
            failBecauseOfPermissionRegardlessOfContext(projectKey, objectType, objectId, mode);
        }
    }

    public void checkPermissionRegardlessOfContext(AuthCtx authCtx, TaggableObjectRef ref, ReaderAuthorization.Mode mode) throws IOException, DKUSecurityException {
        checkPermissionRegardlessOfContext(authCtx, ref.projectKey, ref.type, ref.id, mode);
    }

    public enum ObjectVisibility {
        NONE,  // Neither read nor discovery is possible
        READ,  // Read is possible
        DISCOVER // Only discovery is possible
    }

    /**
     * READ is tested first, so a user who can both read and discover gets READ. DISCOVER is
     * reported only when READ is refused.
     */
    public ObjectVisibility getObjectVisibility(AuthCtx authCtx, String projectKey, TaggableType type, String id) throws DKUSecurityException, IOException {
        if (hasPermissionRegardlessOfContext(authCtx, projectKey, type, id, Mode.READ)) {
            return ObjectVisibility.READ;
        } else if (hasPermissionRegardlessOfContext(authCtx, projectKey, type, id, Mode.DISCOVER)) {
            return ObjectVisibility.DISCOVER;
        } else {
            return ObjectVisibility.NONE;
        }
    }


    /**
     * The user needs READ_CONF on the consuming project. The owning project must then have an
     * exposed object of the same type and name whose rules admit that project. Matching continues
     * past a non-admitting entry, and a missing owning project yields false.
     */
    public boolean hasExposedObjectAccess(TaggableType type, AuthCtx u, AnyLoc loc, String projectKey) throws IOException, DKUSecurityException {
        if (!permissionsService.hasProjectPrivilege(u, projectKey, ProjectLevelPrivilegeType.READ_CONF))
            return false;
        SerializedProject sp = getOrNullUnsafe(loc.getProjectKey());
        if (sp != null) {
            for (ExposedObject exposedObject : sp.exposedObjects.objects) {
                logger.info("Check a rule " + JSON.json(exposedObject) + " for " + loc.getId() + " from " + projectKey);
                if (exposedObject.type != type || !exposedObject.localName.equals(loc.getId()))
                    continue;
                if (exposedObject.canAccess(projectKey))
                    return true;
            }
        }
        return false;
    }

    public boolean hasExposedObjectAccessWithUnknownType(AuthCtx u, AnyLoc loc, String contextProjectKey) throws IOException, DKUSecurityException {
        if (!permissionsService.hasProjectPrivilege(u, contextProjectKey, ProjectLevelPrivilegeType.READ_CONF))
            return false;
        SerializedProject sp = getOrNullUnsafe(loc.getProjectKey());
        if (sp != null) {
            for (ExposedObject dp : sp.exposedObjects.objects) {
                logger.info("Check a rule " + JSON.json(dp) + " for " + loc.getId() + " from " + contextProjectKey);
                if (!dp.localName.equals(loc.getId()))
                    continue;
                if (dp.canAccess(contextProjectKey))
                    return true;
            }
        }
        return false;
    }

    /**
     * Local references, and references into the context project itself, are always available. A
     * foreign reference is available only if its owning project exists and exposes an object of
     * the same type and id to the context project.
     */
    public boolean isObjectAvailableInProject(SmartObjectRef objectRef, String contextProjectKey) throws IOException {

        // Compute which share rule to apply
        if (objectRef.isForeign() && !contextProjectKey.equals(objectRef.projectKey)) {
            SerializedProject sp = getOrNullUnsafe(objectRef.projectKey);

            if (sp != null) {
                for (ExposedObject dp : sp.exposedObjects.objects) {
                    if (dp.type == objectRef.objectType && dp.localName.equals(objectRef.objectId)
                            && dp.canAccess(contextProjectKey)) {
                        return true;
                    }
                }
            }

            return false;
        }

        return true;
    }

    public boolean hasDashboardReadPermission(AuthCtx authCtx, SmartObjectRef objectRef, String contextProjectKey) throws IOException, DKUSecurityException {
        return hasDashboardReadPermission(authCtx, objectRef, getMandatoryUnsafe(contextProjectKey));
    }

    public boolean hasDashboardReadPermission(AuthCtx authCtx, SmartObjectRef objectRef, SerializedProject contextProject) throws IOException, DKUSecurityException {
        return hasDashboardPermission(authCtx, objectRef, contextProject, Mode.READ);
    }

    public boolean hasDashboardPermission(AuthCtx user, SmartObjectRef objectRef, String contextProjectKey, Mode mode) throws IOException, DKUSecurityException {
        return hasDashboardPermission(user, objectRef, getMandatoryUnsafe(contextProjectKey), mode);
    }

    /**
     * Checks run in this order. READ_CONF holders get read or discover wherever the object is
     * available, and need WRITE_CONF as well for other modes; without it they fall through.
     * Dashboards in read modes use the dashboard permission service. Users without READ_DASHBOARDS
     * use reader authorizations plus data collections, or workspaces. Then insights and labeling
     * tasks are handled, project-level authorizations follow, and a final
     * data-collection-or-workspace test closes.
     */
    public boolean hasDashboardPermission(AuthCtx user, SmartObjectRef objectRef, SerializedProject contextProject, Mode mode) throws IOException,
            DKUSecurityException {
        boolean isReadOrDiscover = mode == Mode.READ || mode == Mode.DISCOVER;

        // Project readers get read/discover access to objects available in the project; other modes also need WRITE_CONF
        if (permissionsService.hasProjectPrivilege(user, contextProject.projectKey, ProjectLevelPrivilegeType.READ_CONF)) {
            if (isReadOrDiscover) {
                return isObjectAvailableInProject(objectRef, contextProject.projectKey);
            }
            if (permissionsService.hasProjectPrivilege(user, contextProject.projectKey, ProjectLevelPrivilegeType.WRITE_CONF)) {
                return isObjectAvailableInProject(objectRef, contextProject.projectKey);
            }
        }

        if (objectRef.objectType == TaggableType.DASHBOARD && isReadOrDiscover) {
            return permissionsService.hasReadDashboardPermission(user, contextProject.projectKey, objectRef.objectType, objectRef.objectId);
        }

        // Non default dashboard may be ruled out
        if (!permissionsService.hasProjectPrivilege(user, contextProject.projectKey, ProjectLevelPrivilegeType.READ_DASHBOARDS)) {
            // Test a readable data collection as well for the input case
            boolean ioa = isObjectReaderAuthorized(objectRef, contextProject, mode);
            // Both values are computed before the return, so the data collection lookup runs even
            // when the reader authorization already failed.
            TaggableObjectRef ref = objectRef.toTaggableObjectRef(contextProject.projectKey);
            boolean inDc = dataCollectionPermissionsService.isObjectContainedInAnyReadableDataCollection(user, ref);
            // For users without READ_DASHBOARDS, the reader authorizations only count when the
            // object is also in a data collection they can read. The workspace path here is
            // limited to read/discover.
            return ioa && inDc
                    || isReadOrDiscover && workspacePermissionsService.isObjectReadableViaSomeWorkspace(user, objectRef.getProjectKey(contextProject.projectKey), objectRef.objectType, objectRef.objectId);
        }

        if (objectRef.objectType == TaggableType.DASHBOARD && isReadOrDiscover) {
            return true;
        }

        if (objectRef.objectType == TaggableType.INSIGHT && isReadOrDiscover) {
            return true;
        }

        if (objectRef.objectType == TaggableType.LABELING_TASK && isReadOrDiscover) {
            // dont go through dashboard permission conf for labeling tasks though
            return permissionsService.hasLabelingTaskPrivilege(user, contextProject.projectKey, objectRef.objectId, LabelingLevelPrivilegeType.READ);
        }


        // With allAuthorized, read modes succeed whenever the object is available in the project.
        // Other modes, or an unavailable object, go on to the per-object authorizations or the
        // final test. Example: a local dataset authorized for READ is available, so READ is
        // granted.
        if (contextProject.dashboardAuthorizations.allAuthorized && isReadOrDiscover) {
            if (isObjectAvailableInProject(objectRef, contextProject.projectKey))
                return true;
        } else {
            // Check only authorizations at root level. More finely they now apply to the whole scope of dashboard
            logger.info("Checking reader authorizations");
            for (ReaderAuthorization auth : contextProject.dashboardAuthorizations.authorizations) {
                logger.info(" " + auth.objectRef + " vs " + objectRef);
                if (auth.can(mode) && auth.objectRef.equals(objectRef)) {
                    // Now test also the availability in the project (i.e. the existence of a mirror on a shared dataset)
                    if (isObjectAvailableInProject(objectRef, contextProject.projectKey))
                        return true;
                }
            }
        }

        // isObjectReaderAuthorized is true for every object when allAuthorized is set, so here the
        // data collection test usually decides. The workspace path is limited to read and
        // discover.
        return isObjectReaderAuthorized(objectRef, contextProject, mode)
                && dataCollectionPermissionsService.isObjectContainedInAnyReadableDataCollection(user, objectRef.toTaggableObjectRef(contextProject.projectKey))
                ||
                isReadOrDiscover && workspacePermissionsService.isObjectReadableViaSomeWorkspace(user, objectRef.getProjectKey(contextProject.projectKey), objectRef.objectType, objectRef.objectId);
    }


    /**
     * Resolves the user from the request with the standard mandatory-user lookup and then applies
     * the AuthCtx overload.
     */
    public void failIfNoDashboardPermission(HttpServletRequest req, SmartObjectRef objectRef, String contextProjectKey, Mode mode) throws IOException, DKUSecurityException {
        failIfNoDashboardPermission(authService.getMandatoryUser(req), objectRef, contextProjectKey, mode);
    }

    public void failIfNoDashboardPermission(AuthCtx authCtx, SmartObjectRef objectRef, String contextProjectKey, Mode mode) throws IOException, DKUSecurityException {
        // Fails with error code "dashboard-use-denied", the same code the read-only variant uses.
        if (!hasDashboardPermission(authCtx, objectRef, contextProjectKey, mode))
            throw new UnauthorizedException("You do not have permission to use for dashboard " + objectRef + " within " + contextProjectKey, "dashboard-use-denied");
    }

    public void failIfNoDashboardReadPermission(AuthCtx authCtx, SmartObjectRef objectRef, String contextProjectKey) throws IOException, DKUSecurityException {
        if (!hasDashboardReadPermission(authCtx, objectRef, contextProjectKey))
            throw new UnauthorizedException("You do not have permission to read-use for dashboard " + objectRef + " within " + contextProjectKey, "dashboard-use-denied");
    }

    public void failIfNoDashboardReadPermission(HttpServletRequest req, SmartObjectRef objectRef, String contextProjectKey) throws IOException, DKUSecurityException {
        failIfNoDashboardReadPermission(authService.getMandatoryUser(req), objectRef, contextProjectKey);
    }


    /**
     * Unlike hasDashboardPermission, this ignores availability in the project and data
     * collections. READ_CONF gives read and discover, and together with WRITE_CONF gives every
     * mode. A user with no access is refused. Any access at all grants dashboards, insights follow
     * their own read check, and everything else follows the project's reader authorizations.
     */
    public boolean hasObjectLocalPermission(AuthCtx user, SmartObjectRef objectRef, SerializedProject contextProject, Mode mode)
            throws DKUSecurityException, IOException {
        if (permissionsService.hasProjectPrivilege(user, contextProject.projectKey, ProjectLevelPrivilegeType.READ_CONF)) {
            if (mode == Mode.READ || mode == Mode.DISCOVER || permissionsService.hasProjectPrivilege(user, contextProject.projectKey, ProjectLevelPrivilegeType.WRITE_CONF)) {
                return true;
            }
        }

        if (!permissionsService.hasAnyProjectAccess(user, contextProject.projectKey)) {
            return false;
        }

        if (objectRef.objectType == TaggableType.DASHBOARD) {
            return true;
        }

        if (objectRef.objectType == TaggableType.INSIGHT) {
            Insight insight = insightsService.getMandatoryUnsafe(objectRef.getProjectKey(contextProject.projectKey), objectRef.objectId);
            return insightsService.hasInsightReadPermission(user, insight);
        }

        return isObjectReaderAuthorized(objectRef, contextProject, mode);
    }

    /**
     * allAuthorized grants every object in every mode. Otherwise an authorization must both allow
     * the mode and reference an equal object ref; only root-level entries are checked.
     */
    public static boolean isObjectReaderAuthorized(SmartObjectRef objectRef, SerializedProject contextProject, Mode mode) {
        if (contextProject.dashboardAuthorizations.allAuthorized) {
            return true;
        } else {
            // Check only authorizations at root level. More finely they now apply to the whole scope of dashboard
            for (ReaderAuthorization auth : contextProject.dashboardAuthorizations.authorizations) {
                if (auth.can(mode) && auth.objectRef.equals(objectRef)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The global visibility mode resolves the project's local limitedVisibilityEnabled flag.
     * sp.settings must be non-null.
     */
    public boolean isVisible(SerializedProject sp, GeneralSettings generalSettings) {
        return generalSettings.projectVisibility.visibilityMode.resolveLocalSetting(sp.settings.limitedVisibilityEnabled);
    }

    /**
     * A failed project read becomes UnauthorizedException with code "check-failed", so callers
     * treat an unreadable project as access refused.
     */
    public boolean isVisible(String projectKey) throws UnauthorizedException {
        GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        SerializedProject sp;
        try {
            sp = getMandatoryUnsafe(projectKey);
        } catch (IOException e) {
            logger.error("Failed to read project permissions", e);
            throw new UnauthorizedException("Failed to read project permissions", "check-failed", e);
        }
        return isVisible(sp, gs);
    }

    /**
     * Returns true if and only if access request is enabled after resolving the automatic mode if needed
     */
    public boolean isAccessRequestsEnabled(SerializedProject sp, GeneralSettings generalSettings) {
        return generalSettings.projectVisibility.accessRequestsMode.resolveLocalSetting(sp.settings.accessRequestsEnabled);
    }

    /**
     * Returns true if and only if a user that cannot access the project can request the access to shared objects of the project
     */
    public boolean isObjectSharingRequestEnabled(SerializedProject sp) throws IOException {
        return isObjectSharingRequestEnabled(sp, ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN());
    }

    public static boolean isObjectSharingRequestEnabled(SerializedProject sp, GeneralSettings generalSettings) {
        return generalSettings.objectSharingRequestsMode.resolveLocalSetting(sp.settings.sharingRequestsEnabled);
    }

    // This method is to be called to see if the in-web app / insight provided
    // json object can be displayed to the current user taking into account
    // the permission of the relative project.
    public boolean hasCustomProjectAccess(AuthCtx authCtx, JsonObject searchResponse) throws DKUSecurityException {
        // A response without a project key field, or with a blank key, is let through unchecked.
        // Otherwise READ_DASHBOARDS access is checked inside a newly opened read transaction.
        if(!searchResponse.has("projectKey")){
            return true;
        }
        String projectKey = searchResponse.get("projectKey").getAsString();

        // If the element doesn't belong to a project (e.g. Analysis), just ignore it
        if (StringUtils.isBlank(projectKey)) {
            return true;
        }
        try (Transaction t = transactionService.beginRead()) {
            return permissionsService.hasCustomProjectAccess(authCtx, projectKey, ProjectLevelPrivilegeType.READ_DASHBOARDS);
        }
    }

    //Search result post treatment for particular datasources
    // 1) Modify the projectSearchResponse for project not under "read_dashboard" permissions
    public void searchResultPostTreatment(AuthCtx authCtx, JsonObject projectSearchResponse) throws DKUSecurityException, IOException{
        // The response must contain projectKey. It is edited in place: without READ_DASHBOARDS,
        // every property outside the listed names is removed through Gson's live key set. Then
        // onlyLimitedVisibility and isAccessRequestsEnabled are added.
        String projectKey = projectSearchResponse.get("projectKey").getAsString();
        try (Transaction t = transactionService.beginRead()) {
            if (!permissionsService.hasProjectPrivilege(authCtx, projectKey, ProjectLevelPrivilegeType.READ_DASHBOARDS)) {
                // If not authorized to read dashboards, discard information except limited ones.
                projectSearchResponse.keySet()
                        .retainAll(Lists.newArrayList("type", "projectKey", "id", "name", "projectName", "description",
                                "shortDesc", "createdOn", "createdBy", "tag", "owner"));

                projectSearchResponse.addProperty("onlyLimitedVisibility", true);
                projectSearchResponse.addProperty("isAccessRequestsEnabled",
                        Boolean.valueOf(isAccessRequestsEnabled(getMandatory(projectKey), ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN())));
            }
        }
    }

	/**
	 * Check user has permission to read-dashboard objects in the project corresponding to the current contextual project key.
	 */
    public void checkReadDashboardPerm(HttpServletRequest req, String projectKey, @Nullable TaggableType objectType, @Nullable String objectId) throws IOException,
            DKUSecurityException {
        checkReadDashboardPerm(authService.getMandatoryUser(req), projectKey, objectType, objectId);
    }

	/**
	 * Check user has permission to read-dashboard objects in the project corresponding to the current contextual project key.
	 */
    public void checkReadDashboardPerm(AuthCtx authCtx, String projectKey, @Nullable TaggableType objectType, @Nullable String objectId)
            throws DKUSecurityException {
        permissionsService.checkReadDashboardPermission(authCtx, projectKey, objectType, objectId);
    }

	/**
	 * Check user has the given privileges in the project corresponding to the current contextual project key.
	 */
	public void checkPerm(HttpServletRequest req, String projectKey, ProjectLevelPrivilegeType... privileges) throws DKUSecurityException, IOException {
		// Uses the request lookup that includes the XSRF check. checkPermNoXSRF below is the
		// variant that skips it.
		AuthCtx u = authService.getMandatoryUser(req);
		permissionsService.checkProjectPrivileges(u, projectKey, privileges);
	}

    public void checkPermNoXSRF(HttpServletRequest req, String projectKey, ProjectLevelPrivilegeType... privileges) throws IOException, DKUSecurityException {
        AuthCtx u = authService.getMandatoryUserNoXSRF(req);
        permissionsService.checkProjectPrivileges(u, projectKey, privileges);
    }

	/**
	 * Check user has the given privileges in the project corresponding to the current contextual project key.
	 */
	public void checkPerm(AuthCtx authCtx, String projectKey, ProjectLevelPrivilegeType... privileges) throws DKUSecurityException {
		permissionsService.checkProjectPrivileges(authCtx, projectKey, privileges);
	}

	/**
	 * Check user has the given privileges in the project corresponding to the current contextual project key,
	 * and may create active web content.
	 */
	public void checkPermAndCanCreateWebContent(AuthCtx authCtx, String projectKey, ProjectLevelPrivilegeType... privileges) throws DKUSecurityException {
		// The project privilege check runs first, so a user lacking a privilege is refused before
		// the web-content check runs.
		permissionsService.checkProjectPrivileges(authCtx, projectKey, privileges);
		permissionsService.checkCanCreateActiveWebContent(authCtx);
	}


    /**
     * Saves as PERMISSIONS_ONLY, which makes saveInternal collect upstream projects, run the
     * permission-change limit check and publish a permissions event. When impersonation is enabled
     * and any dataset has type "HDFS", an info message about resyncing ACLs is added. The scan
     * stops at the first such dataset.
     */
    public InfoMessages setPermissions(SerializedProject project) throws IOException, LicenseLimitException, CodedException {
        InfoMessages ret = new InfoMessages();
        save(project, TaggableObjectChangedEvent.ProjectEditSubtype.PERMISSIONS_ONLY);

        if(!impersonationResolverService.isEnabled()) return ret;

        boolean hasHDFS = false;
        for(SerializedDataset sd: datasetsDAO.listUnsafe(project.projectKey)) {
            if("HDFS".equals(sd.type)) {
                hasHDFS = true;
                break;
            }
        }
        if(hasHDFS) {
            ret.withInfo(UserCodes.INFO_USER_PROJECT_HDFS_ACL_RESYNC_REQUIRED, "Project contains HDFS datasets. After a permission change, you should resync ACLs (Settings > ACLs resync)");
        }

        return ret;
    }

    /**
     * Returns a new set with the targets of this project's rules when downstream is set, and the
     * projects exposing anything to this project when upstream is set.
     */
    public Set<String> collectRelatedProjects(SerializedProject project, boolean downstream, boolean upstream) throws IOException {
        Set<String> ret = new HashSet<>();
        collectRelatedProjects(project, downstream, upstream, ret);
        return ret;
    }

    private void collectRelatedProjects(SerializedProject project, boolean downstream, boolean upstream, Set<String> into) throws IOException {
        // At least one direction must be requested; with both false the method would collect
        // nothing.
        assert upstream || downstream;

        logger.debugV("Project save: collecting related projects of %s (up: %s, down: %s)", project.projectKey, upstream, downstream);
        if (downstream) {
            for (ExposedObject eo : project.exposedObjects.objects) {
                if (eo == null || eo.rules == null) continue;
                for (ExposedObject.Rule rule : eo.rules) {
                    into.add(rule.targetProject);
                }
            }
        }
        if (upstream) {
            // Upstream needs a scan of every project. Finding one rule that targets this project
            // is enough to add the owner, so the rest of that object's rules are skipped.
            for (SerializedProject sp : listAllUnsafe()) {
                for(ExposedObject eo : sp.exposedObjects.objects) {
                    if (eo == null || eo.rules == null) continue;
                    for (ExposedObject.Rule rule : eo.rules) {
                        if (rule == null || rule.targetProject == null) continue;
                        if (rule.targetProject.equals(project.projectKey)) {
                            into.add(sp.projectKey);
                            break;
                        }
                    }
                }
            }
        }
        logger.debug("Related projects of " + project.projectKey + ": " + JSON.json(into));
    }

    /**
     * Fails through ErrorContext if the key already exists, then saves through saveInternal so
     * hooks, events and tagging run. It then adds the project to the given folder and generates
     * its libraries. Returns the same instance that was passed in.
     */
    public SerializedProject create(SerializedProject project, TaggableObjectChangedEvent.ProjectEditSubtype projectEditSubtype, String projectFolderId)
            throws Exception {
        final RWTransactionRef t = TransactionContext.retrieveWrite();
        AuthCtx authCtx = t.getUser();
        ErrorContext.check(!projectExists(project.projectKey), "Project " + project.projectKey + " already exists");
        SerializedProject ret = saveInternal(project, projectEditSubtype);

        projectFoldersService.addProject_Check(authCtx, projectFolderId, ret.projectKey);

        projectLibrariesEditionService.generateProjectLibrariesContent(t, ret.projectKey);

        return project;
    }

    public SerializedProject save(SerializedProject project, TaggableObjectChangedEvent.ProjectEditSubtype projectEditSubtype)
            throws IOException, LicenseLimitException, CodedException {
        // The mirror of create: save refuses a project key that does not exist yet.
        ErrorContext.check(projectExists(project.projectKey), "Project " + project.projectKey + " does not exist");
        return saveInternal(project, projectEditSubtype);
    }

    /**
     * Requires a write transaction bound to the thread. The previous version is read before
     * anything is written, because the related-project collection, policy hooks, version tag
     * handling and metadata diff all compare it with the new version.
     */
    private SerializedProject saveInternal(SerializedProject project, TaggableObjectChangedEvent.ProjectEditSubtype projectEditSubtype)
            throws IOException, LicenseLimitException, CodedException {
        SerializedProject preExisting = getOrNull(project.projectKey);

        final RWTransactionRef t = TransactionContext.retrieveWrite();

        taggableObjectsService.handleCreationVersionTagOnObjectUpdateNullAllowed(project, preExisting);

        // Collect related projects and store them
        boolean collectDownstream = false;
        boolean collectUpstream = false;
        // Maps the kind of edit to the sharing directions affected. UNKNOWN collects both,
        // PERMISSIONS_ONLY collects upstream, the three exposure-related kinds collect downstream,
        // and every other kind collects nothing.
        switch (projectEditSubtype) {
            case UNKNOWN:
                collectDownstream = true;
                collectUpstream = true;
                break;
            case PERMISSIONS_ONLY:
                collectUpstream = true;
                break;
            case EXPOSED_ONLY:
            case QUICK_SHARE_ONLY:
            case LOCAL_SETTINGS_AND_EXPOSED_ONLY:
                collectDownstream = true;
                break;
            default:
                break;
        }
        Set<String> relatedProjects = null;
        if (collectDownstream || collectUpstream) {
            // Projects from the old and new versions go into one set, so projects that gained or
            // lost sharing are both notified. Example: exposed to B before and to C after gives
            // {B, C}.
            relatedProjects = collectRelatedProjects(project, collectDownstream, collectUpstream);
            if (preExisting != null) {
                collectRelatedProjects(preExisting, collectDownstream, collectUpstream, relatedProjects);
            }
        }

        // Default settings are filled in before hooks and the DAO see the project, so stored
        // projects always have settings.
        if (project.settings == null) {
            project.settings = new SerializedProject.ProjectSettings();
        }

        // The shared-items hook runs only when exposed objects differ from the previous version,
        // or when a new project is created with a non-empty list. A new project whose exposed
        // objects are null skips it.
        final boolean afterEONull = project.exposedObjects == null;

        if (preExisting != null) {
            final boolean beforeEONull = preExisting.exposedObjects == null;
            boolean exposedObjectsEquals = (beforeEONull && afterEONull) || (!beforeEONull && preExisting.exposedObjects.equals(project.exposedObjects));
            if (!exposedObjectsEquals) {
                customPolicyHooksRegistry.onPreSharedItemsSave(t.getUser(), preExisting, project);
            } 
        } else if (!afterEONull && !project.exposedObjects.objects.isEmpty()) {
            customPolicyHooksRegistry.onPreSharedItemsSave(t.getUser(), null, project);
        }

        customPolicyHooksRegistry.onPreObjectSave(t.getUser(), preExisting, project);

        projectsDAO.save(project);

        // Runs after the DAO write and inside the same transaction. The permissions event itself
        // is queued until the transaction ends.
        if (projectEditSubtype == ProjectEditSubtype.PERMISSIONS_ONLY || projectEditSubtype == ProjectEditSubtype.UNKNOWN) {
            limitsEnforcementService.checkPermissionChangeIsValid();
            pubSub.publishAfterTransaction(new ProjectPermissionsChangedEvent(project.projectKey, project.name));
        }

        // The previous version may be null for a new project. Metadata change events are
        // suppressed for duplications and git-driven saves even when the metadata changed.
        TaggableObjectsDiff diff = this.colaborativeMetadataDiffService.diff(preExisting, project, t.getUser().getIdentifier());
        if (diff.metadataChanged() && projectEditSubtype != TaggableObjectChangedEvent.ProjectEditSubtype.DUPLICATION
                 && projectEditSubtype != TaggableObjectChangedEvent.ProjectEditSubtype.GIT) {
            this.colaborativeMetadataDiffService.publishAfterTransaction(diff);
        }

        // The edit event is skipped for summary-only, duplication and git saves, and for app
        // instances. When sharing directions were collected, it carries the before-and-after
        // related projects.
        if (projectEditSubtype != TaggableObjectChangedEvent.ProjectEditSubtype.SUMMARY_ONLY
                && projectEditSubtype != TaggableObjectChangedEvent.ProjectEditSubtype.DUPLICATION
                && projectEditSubtype != TaggableObjectChangedEvent.ProjectEditSubtype.GIT
                && project.projectAppType != ProjectAppType.APP_INSTANCE) {
            TaggableObjectChangedEvent toce = new TaggableObjectChangedEvent(ITaggingService.TaggableType.PROJECT, project.projectKey, project.projectKey, t
                    .getUser(), TaggableObjectChangedEvent.ActionType.PROJECT_EDIT);
            toce.withProjectEditSubtype(projectEditSubtype);
            if (relatedProjects != null) {
                logger.info("Emitting TOCE with related projects: " + StringUtils.join(relatedProjects, ","));
                toce.relatedProjectsBeforeAndAfter = relatedProjects;
            }
            pubSub.publishAfterTransaction(toce);
        }

        taggingService.onObjectSaved(project.projectKey, project.tags);
        return project;
    }


    /**
     * For every other project, any recipe input or output, or labeling task input or output, that
     * resolves into this project adds a fatal message that blocks deletion. The datasets, output
     * folders and labeling tasks to clear later are recorded only when no message was raised.
     */
    public DeletionResult checkProjectDeletability(String projectKey, boolean withDatasetsAndFolders) throws Exception {
        DeletionResult deletion = new DeletionResult();

        for (String otherProjectKey : listProjectKeys()) {
            if (StringUtils.equals(otherProjectKey, projectKey))
                continue;
            // Check recipes usage
            for (SerializedRecipe srec : recipesDAO.listUnsafe(otherProjectKey)) {
                List<String> deps = new ArrayList<String>();
                for (InputRole irole : srec.getInputsUnsafe().values()) {
                    for (RecipeInput ri : irole.items)  {
                        deps.add(ri.ref);
                    }
                }
                for (OutputRole orole : srec.getOutputsUnsafe().values()) {
                    for (RecipeOutput ro : orole.items)  {
                        deps.add(ro.ref);
                    }
                }
                for (String dep : deps) {
                    if (dep == null) continue;
                    // Refs resolve relative to the project that owns the recipe. Example: a recipe
                    // in A with "ds" resolves to A.ds, while "P.ds" resolves to project P and
                    // blocks deleting P.
                    DatasetLoc loc = DatasetLocUtils.resolveSmart(otherProjectKey, dep);
                    if (StringUtils.equals(loc.getProjectKey(), projectKey)) {
                        deletion.withFatalV(ProjectCodes.ERR_PROJECT_CANNOT_DELETE, "Recipe \"" + srec.projectKey+"."+srec.name + "\" references the dataset \"" + loc.getFullName() + "\"");
                    }
                }
            }

            for (LabelingTask task : labelingTasksDAO.listUnsafe(otherProjectKey)) {
                for (LabelingTaskInput input : task.getFlatInputs()) {
                    if (StringUtils.equals(input.getLoc(otherProjectKey).getProjectKey(), projectKey)) {
                        deletion.withFatalV(ProjectCodes.ERR_PROJECT_CANNOT_DELETE, "Labeling task \"" + task.projectKey+"."+task.name + "\" references the computable \"" + input.getLoc(otherProjectKey).getFullName() + "\"");
                    }
                }
                for (LabelingTaskOutput output : task.getFlatOutputs()) {
                    if (StringUtils.equals(output.getLoc(otherProjectKey).getProjectKey(), projectKey)) {
                        deletion.withFatalV(ProjectCodes.ERR_PROJECT_CANNOT_DELETE, "Labeling task \"" + task.projectKey+"."+task.name + "\" references the computable \"" + output.getLoc(otherProjectKey).getFullName() + "\"");
                    }
                }
            }
        }

        if (withDatasetsAndFolders && !deletion.anyMessage) {
            // These lists are what the clear steps of projectDeletionAttempt act on. They stay
            // null when folders and datasets were not requested or deletion is blocked.
            deletion.delayedClearManagedDatasets = datasetAccessService.list(projectKey);
            deletion.delayedClearOutputManagedFolders = getOutputManagedFolders(projectKey);
        }

        if (!deletion.anyMessage) {
            deletion.delayedClearLabelingTasks = labelingTasksDAO.list(projectKey);
        }

        return deletion;
    }


    /**
     * retrieve project managed folders that are outpuf of a recipe
     *
     * @param projectKey the project to retrieve its output managed folders
     * @return a list of output managed folders
     */
    private List<ManagedFolder> getOutputManagedFolders(String projectKey) throws IOException {
        // Keeps only folders that have at least one predecessor in the project's flow graph,
        // meaning some recipe writes them. Folders absent from the graph are excluded.
        ProjectFlowGraph projectGraph = flowGraphService.getProjectGraph(projectKey, true);
        return managedFolderDAO.list(projectKey).stream().filter(folder -> isOutputOfRecipe(folder, projectGraph)).collect(Collectors.toList());
    }

    private boolean isOutputOfRecipe(ManagedFolder folder, ProjectFlowGraph projectGraph) {
        FlowManagedFolder flowManagedFolder = projectGraph.getFolder(folder.projectKey, folder.id);
        return flowManagedFolder != null && !flowManagedFolder.getPredecessors().isEmpty();
    }

    /**
     * Does nothing when deletion was blocked. Each dataset's metastore table is always dropped,
     * while its data is dropped only when clearManagedDatasets is set. Messages from each clearing
     * are merged in, and the loop continues over all datasets regardless.
     */
    private void clearProjectDatasets_NT(AuthCtx authCtx, DeletionResult deletion, boolean clearManagedDatasets) throws Exception {
        if (!deletion.anyMessage) {
            if (deletion.delayedClearManagedDatasets != null) {
                for (Dataset dataset : deletion.delayedClearManagedDatasets) {
                    DeletionOptions options = new DeletionOptions();
                    options.dropMetastoreTable = true;
                    options.dropData = clearManagedDatasets;
                    deletion.mergeFrom(datasetDeletionService.clearDatasetForDeletion_NT(authCtx, dataset, options));
                }
            }
        }
    }

    /**
     * Clears each recorded labeling task and drops its metadata table. Does nothing when deletion
     * was blocked or no tasks were recorded.
     */
    private void clearLabelingTasks_NT(DeletionResult deletion) throws Exception {
        if (!deletion.anyMessage) {
            if (deletion.delayedClearLabelingTasks != null) {
                for (LabelingTask labelingTask : deletion.delayedClearLabelingTasks) {
                    labelingTasksCRUDService.clearLabelingTaskForDeletion(labelingTask);
                    labelingTasksCRUDService.dropMetadataTable(labelingTask);
                }
            }
        }
    }

    /**
     * Needs both the caller's flag and an unblocked deletion with recorded folders. Only folders
     * found to be recipe outputs are cleared.
     */
    private void clearProjectManagedFolders_NT(AuthCtx authCtx, DeletionResult deletion, boolean clearOutputManagedFolders) throws Exception {
        if (clearOutputManagedFolders) {
            if (!deletion.anyMessage) {
                if (deletion.delayedClearOutputManagedFolders != null) {
                    for (ManagedFolder folder : deletion.delayedClearOutputManagedFolders){
                        managedFoldersService.clear(authCtx, folder);
                    }
                }
            }
        }

    }

    /**
     * Active notebook sessions of the project are unloaded before their output files are removed.
     * Failing to delete the outputs folder is only logged.
     */
    private void unloadAndDeleteProjectNotebooks(String projectKey) throws IOException {
        for (JupyterService.ActiveSession activeSession : jupyterService.listActiveSessions()) {
            if (activeSession.projectKey.equals(projectKey)) {
                jupyterService.unloadSession(activeSession.sessionId);
            }
        }

        try {
            File outputsDir = jupyterService.getNotebooksWithOutputsDir(projectKey);
            DKUFileUtils.forceDelete(outputsDir);
        } catch (IOException e) {
            logger.warn("Failed to delete notebook with output cells files" + projectKey, e);
        }
    }

    public InfoMessages projectDeletionAttempt(AuthCtx authCtx, String projectKey, boolean clearManagedDatasets, boolean clearOutputManagedFolders,
            boolean clearJobAndScenarioLogs) throws Exception {
        return projectDeletionAttempt(authCtx, projectKey, clearManagedDatasets, clearOutputManagedFolders, clearJobAndScenarioLogs, false);
    }

    /**
     * The ADMIN check and the deletability scan run in a read transaction that is closed before
     * cleanup begins. A blocked deletion returns its messages with success left unset. Request,
     * discussion and experiment cleanups only log failures, but an exception from the earlier
     * clear steps escapes before the project itself is deleted.
     */
    public InfoMessages projectDeletionAttempt(AuthCtx authCtx, String projectKey, boolean clearManagedDatasets, boolean clearOutputManagedFolders,
            boolean clearJobAndScenarioLogs, boolean isAppTestInstance) throws Exception {
        DeletionResult dr;
        try (Transaction t = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.ADMIN);
            dr = checkProjectDeletability(projectKey, true);
        }

        if (!dr.anyMessage) {

            // Clear project objects
            clearProjectDatasets_NT(authCtx, dr, clearManagedDatasets);
            clearLabelingTasks_NT(dr);
            clearProjectManagedFolders_NT(authCtx, dr, clearOutputManagedFolders);
            unloadAndDeleteProjectNotebooks(projectKey);
            clearProjectRelatedFiles_NT(projectKey, clearJobAndScenarioLogs);
            scenarioReportsService.invalidateCachedReportsForProject(projectKey);


            try {
                requestsService.deleteRequestsForProject(projectKey);
            } catch (CodedSQLException e) {
                logger.warn("Failed to delete related access requests for project " + projectKey, e);
            }

            try {
                requestsService.rejectRequestsForTargetProject_NT(projectKey);
            } catch (CodedSQLException e) {
                logger.warn("Failed to close share requests targeting project " + projectKey, e);
            }

            try {
                discussionsService.deleteDiscussionsForProject(projectKey);
            } catch (Exception e) {
                logger.warn("Failed to delete discussions for project " + projectKey, e);
            }

            try {
                experimentTrackingService.cleanProject(projectKey);
            } catch (Exception e) {
                logger.warn("Failed to delete info on experiments for project " + projectKey, e);
            }

            // Delete the actual project in a write transaction
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                deleteProject(authCtx, projectKey);
                if (isAppTestInstance) {
                    t.commit("Delete the test project " + projectKey, 60 * 1000, TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
                } else {
                    t.commit("Deleted project " + projectKey);
                }
            }

            dr.success = true;
        }

        return dr;
    }


    /**
     * The deletion context is closed by try-with-resources even if the internal deletion throws. A
     * write transaction must be bound to the thread.
     */
    public void deleteProject(AuthCtx authCtx, String projectKey) throws Exception {
        try (TaggableObjectChangedEvent.ProjectBeingDeletedContext ctx = new TaggableObjectChangedEvent.ProjectBeingDeletedContext(projectKey)) {
            deleteProjectInternal(authCtx, projectKey);
        }
    }

    /**
     * Related projects are collected while the project's configuration still exists, so the
     * deletion event can name them. A missing project makes collection throw; that is caught, and
     * deletion proceeds with an empty set. Each dataset is deleted separately, and a failure is
     * logged without stopping the rest.
     */
    private void deleteProjectInternal(AuthCtx authCtx, String projectKey) throws Exception {
        Set<String> relatedProjects = new HashSet<>();
        try {
            SerializedProject serializedProject = getOrNullUnsafe(projectKey);
            relatedProjects = collectRelatedProjects(serializedProject, true, true);
        } catch (Exception e) {
            logger.warn("Failed to collect related projects for " + projectKey + ". Proceed with project deletion.", e);
        }
        // Delete all datasets
        for (Dataset dataset : datasetAccessService.list(projectKey)) {
            try {
                datasetDeletionService.performDeletion(dataset, null, authCtx, true);
                datasetSaveService.delete(projectKey, dataset.getName(), false);
            } catch (Exception e) {
                logger.warn("Failed to delete dataset '" + dataset.getName() + "'. Proceed with project deletion.", e);
            }
        }

        // Stop backends within
        WebAppBackendRestartThread.stopAll(projectKey, authCtx);

        // Delete project folder
        RWTransactionRef t = TransactionContext.retrieveWrite();
        // Backends are stopped before this directory removal. The web app, code studio and
        // continuous activity cleanup, cache invalidation, the deletion event queued for after the
        // transaction, and the app, folder and workspace notifications follow it.
        t.deleteDirectory(projectDirectory(projectKey));

        // Delete associated objects
        webAppsService.deleteForProject(projectKey);
        codeStudioRuntimeManager.stopAll(t.getUser(), projectKey);
        continuousActivitiesManager.deleteForProject(projectKey);

        flowGraphService.invalidateCache();
        articlesCacheService.invalidateCacheForProject(projectKey);
        TaggableObjectChangedEvent event = new TaggableObjectChangedEvent(ITaggingService.TaggableType.PROJECT, projectKey, projectKey, t.getUser(),
                TaggableObjectChangedEvent.ActionType.PROJECT_DELETE);
        event.relatedProjectsBeforeAndAfter = relatedProjects;
        pubSub.publishAfterTransaction(event);

        AppsService.handleProjectDeleted(projectKey);
        projectFoldersService.deleteForProject_Uncheck(projectKey);
        workspacesService.notifyProjectDeleted(authCtx, projectKey);
    }

    /**
     * Bundles are removed for the node's role, with automation and design nodes using different
     * services. Reports and wikis are deleted without a guard, so their exceptions propagate.
     * Every later folder removal is guarded separately so one failure does not stop the others.
     * Job and scenario logs are removed only when requested.
     */
    public void clearProjectRelatedFiles_NT(String projectKey, boolean clearJobAndScenarioLogs) {
        try {
            if (ApplicationConfigurator.isAutomation()) {
                automationBundlesService.deleteAllForProject(projectKey);
            } else {
                designBundlesService.deleteAllForProject(projectKey);
            }
        } catch (Exception e) {
            logger.warn("Failed to clear bundles", e);
        }

        reportsService.deleteForProject(projectKey);
        wikisService.deleteForProject(projectKey);

        try {
            File savedModelsFolder = ApplicationConfigurator.getFile(new String[]{"saved_models", projectKey});
            if (savedModelsFolder.exists() && savedModelsFolder.isDirectory()) {
                DKUFileUtils.forceDelete(savedModelsFolder);
            }
        } catch (Exception e) {
            logger.warn("Failed to clear saved models", e);
        }

        try {
            File modelEvaluationStoresFolder = ApplicationConfigurator.getFile(new String[]{"model_evaluation_stores", projectKey});
            if (modelEvaluationStoresFolder.exists() && modelEvaluationStoresFolder.isDirectory()) {
                DKUFileUtils.forceDelete(modelEvaluationStoresFolder);
            }
        } catch (Exception e) {
            logger.warn("Failed to clear model evaluation stores", e);
        }

        try {
            File analysisDataFolder = ApplicationConfigurator.getFile(new String[]{"analysis-data", projectKey});
            if (analysisDataFolder.exists() && analysisDataFolder.isDirectory()) {
                DKUFileUtils.forceDelete(analysisDataFolder);
            }
        } catch (Exception e) {
            logger.warn("Failed to clear analysis data and models", e);
        }

        try {
            File projectLibFolder = ApplicationConfigurator.getFile(new String[]{"lib", "projects", projectKey});
            if (projectLibFolder.exists() && projectLibFolder.isDirectory()) {
                DKUFileUtils.forceDelete(projectLibFolder);
            }
        } catch (Exception e) {
            logger.warn("Failed to clear project libs", e);
        }

        try {
            File codeStudioLibFolder = ApplicationConfigurator.getFile(new String[]{"lib", "code_studio", projectKey});
            if (codeStudioLibFolder.exists() && codeStudioLibFolder.isDirectory()) {
                DKUFileUtils.forceDelete(codeStudioLibFolder);
            }
        } catch (Exception e) {
            logger.warn("Failed to clear Code Studio resources data", e);
        }

        try {
            // Unlike the other folders, the tmp folder is deleted without an existence check; any
            // failure is only logged.
            DKUFileUtils.forceDelete(ApplicationConfigurator.getFile("tmp/" + projectKey));
        } catch (Exception e) {
            logger.warn("Failed to delete files in tmp/", e);
        }

        if (clearJobAndScenarioLogs) {
            try {
                File jobsLogFolder = FlowJobUtils.jobsFolder(projectKey);
                if (jobsLogFolder.exists() && jobsLogFolder.isDirectory()) {
                    DKUFileUtils.forceDelete(jobsLogFolder);
                }
            } catch (Exception e) {
                logger.warn("Failed to clear job logs", e);
            }

            try {
                File scenariosLogFolder = ApplicationConfigurator.getFile(new String[]{"scenarios", projectKey});
                if (scenariosLogFolder.exists() && scenariosLogFolder.isDirectory()) {
                    DKUFileUtils.forceDelete(scenariosLogFolder);
                }
            } catch (Exception e) {
                logger.warn("Failed to clear scenario logs", e);
            }
        }
    }

    /**
     * Refreshes the git-based commit analysis before building the summary.
     * getProjectActivitySummary below builds from whatever analysis is already stored.
     */
    public ProjectActivitySummary updateAndGetProjectActivitySummary(String projectKey, int timeSpan, int nbSpans, boolean totalCommitsOnly) throws Exception {
        updateProjectAnalyis(projectKey);

        ProjectActivitySummaryBuilder builder = new ProjectActivitySummaryBuilder(projectKey, timeSpan, nbSpans);
        return builder.build(totalCommitsOnly);
    }

    public ProjectActivitySummary getProjectActivitySummary(String projectKey, int timeSpan, int nbSpans, boolean totalCommitsOnly) throws Exception {
        ProjectActivitySummaryBuilder builder = new ProjectActivitySummaryBuilder(projectKey, timeSpan, nbSpans);
        return builder.build(totalCommitsOnly);
    }


    /**
     * The analyzer is created with new and passed to SpringUtils autowire before it is used.
     */
    private void updateProjectAnalyis(String projectKey) throws Exception {
        GitCommitsAnalyzer gca = new GitCommitsAnalyzer();
        SpringUtils.getInstance().autowire(gca);
        gca.updateProjectAnalysis(projectKey);
    }

    /**
     * A null or empty list is a no-op. A project whose status name matches any listed status has
     * its status cleared and is saved at most once, as SUMMARY_ONLY so no edit event is published.
     * Needs both a read and a write transaction bound to the thread.
     */
    public void removeStatusesFromAllProjects(List<ProjectStatus> statusesToDelete) throws Exception {
        if (statusesToDelete == null || statusesToDelete.isEmpty()) return;
        for (SerializedProject proj : listAll()) {
            if (!StringUtils.isBlank(proj.projectStatus)) {
                for (ProjectStatus status : statusesToDelete) {
                    if (proj.projectStatus.equals(status.name)) {
                        proj.projectStatus = null;
                        this.save(proj, TaggableObjectChangedEvent.ProjectEditSubtype.SUMMARY_ONLY);
                        break;
                    }
                }
            }
        }
    }



	/**
	 * A null or blank key fails with IllegalArgumentException, so deletion can never target the
	 * whole projects folder.
	 */
	public RelFile projectDirectory(String projectKey) {
		Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
		return new RelFile("projects", projectKey);
	}

	private RelFile getProjectFile(String projectKey) {
	    return projectsDAO.getProjectFile(projectKey);
    }

	/**
	 * Plain counter record, with every field starting at the int default 0.
	 */
	@SuppressWarnings("unused")
	public static class ProjectSummaryStatus {
		public int importedDatasets;
		public int managedDatasets;
		public int datasets;
		public int flowModels;
		public int flowStreamingEndpoints;
		public int recipes;
		public int analyses;
		public int sqlNotebooks;
		public int searchNotebooks;
		public int jupyterNotebooks;
		public int dashboards;
		public int activeScenarios;
		public int totalScenarios;
		public int totalTasks;
		public int checkedTasks;
	}


    /**
     * Per-user view of a project. Final fields are fixed from the stored project at construction,
     * while the privilege flags and image fields stay mutable so summarize can fill them in
     * afterwards.
     */
    public static class UIProject extends TaggableObject {
        public final String projectKey;
        public final String ownerLogin;
		public final ProjectType projectType;
        public final ProjectAppType projectAppType;
        public boolean hasSetupSection;
        public final PermissionsVersion permissionsVersion;
		public String generatingAppId;
		public String generatingAppVersion;
		public AppManifest appManifest;
		
		public final boolean tutorialProject;
        public final String tutorialId;
		public final boolean disableAutomaticTriggers;
        public final ProjectCommitMode commitMode;
        
		public final String name;
        public final String projectStatus;
        public final String imgColor;
        public final Boolean showInitials;
        public boolean isProjectAdmin;
        public boolean canReadProjectContent;
        public boolean canWriteProjectContent;
		public boolean canModerateDashboards;
		public boolean canWriteDashboards;
		public boolean canManageDashboardAuthorizations;
        public boolean canManageExposedElements;
        public boolean canManageAdditionalDashboardUsers;
		public boolean canExportDatasetsData;
		public boolean canReadDashboards;
        public boolean canRunScenarios;
        public boolean canExecuteApp;
        public boolean canShareToWorkspaces;
        public boolean canPublishToDataCollections;
        public boolean sharingRequestsEnabled;
        public String ownerDisplayName;

		// When adding a field here, do dont forget to add it to the Homepage Constructor
		
		public long objectImgHash;
		public boolean isProjectImg;
		public String defaultImgColor;
        public Integer imgPattern;
		
		public List<PublicUser> contributors = new ArrayList<>();
        
		public ActiveBundleState activeBundleState;
		
		public ProbesSet metrics;
        public ChecksSet metricsChecks;
        
        public boolean sparkPipelinesEnabled;
        public boolean sqlPipelinesEnabled;

        public UIProject(SerializedProject sp) {
        	this.projectKey = sp.projectKey;
            this.name = sp.name;
            this.ownerLogin = sp.owner;
            this.projectType = sp.projectType;
            this.permissionsVersion = sp.permissionsVersion;
			this.projectAppType = sp.projectAppType;
			this.hasSetupSection = sp.hasSetupSection;
			// The generating app id and version are kept only for app instances; for other project
			// types they stay null.
			if (projectAppType == ProjectAppType.APP_INSTANCE) {
				generatingAppId = sp.generatingAppId;
				generatingAppVersion = sp.generatingAppVersion;				
			}
            this.projectStatus = sp.projectStatus;
            this.imgColor = sp.imgColor;
            this.imgPattern = sp.imgPattern;
            this.showInitials = sp.showInitials;
            this.description = sp.description;
            this.shortDesc = sp.shortDesc;
            this.tags = sp.tags;
            this.checklists = sp.checklists;
			// Resolved against the global general settings on every construction, so each summary
			// reads those settings once.
			this.sharingRequestsEnabled = isObjectSharingRequestEnabled(sp, ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN());
			this.tutorialProject = sp.tutorialProject;
            this.tutorialId = sp.tutorialId;
			// The stored project's settings, and their flowBuildSettings, must be non-null here.
			this.disableAutomaticTriggers = sp.settings.disableAutomaticTriggers;
            this.commitMode = sp.settings.gitCommitMode;
            this.metrics = sp.metrics;
            this.metricsChecks = sp.metricsChecks;
            this.sparkPipelinesEnabled = sp.settings.flowBuildSettings.mergeSparkPipelines;
            this.sqlPipelinesEnabled = sp.settings.flowBuildSettings.mergeSqlPipelines;
            this.customFields = sp.customFields;
            
            this.creationTag = sp.creationTag;
            // Projects that were never versioned report their creation tag as version tag.
            this.versionTag = sp.versionTag == null ? sp.creationTag : sp.versionTag;
        }
        
        // When adding a field here, do dont forget to add it to the UIProject Constructor
        public UIProject(UIProject ps) {
        	this.projectKey = ps.projectKey;
            this.ownerLogin = ps.ownerLogin;
            this.ownerDisplayName = ps.ownerDisplayName;
            this.isProjectAdmin = ps.isProjectAdmin;

            this.canReadProjectContent = ps.canReadProjectContent;

            this.canWriteProjectContent = ps.canWriteProjectContent;
            this.canModerateDashboards = ps.canModerateDashboards;
			this.canManageDashboardAuthorizations = ps.canManageDashboardAuthorizations;
			this.canManageExposedElements = ps.canManageExposedElements;
			this.canWriteDashboards = ps.canWriteDashboards;
            this.canExportDatasetsData = ps.canExportDatasetsData;
			this.canReadDashboards = ps.canReadDashboards;
            this.canRunScenarios = ps.canRunScenarios;
            this.canExecuteApp = ps.canExecuteApp;
            this.projectType = ps.projectType;
            this.permissionsVersion = ps.permissionsVersion;
			this.projectAppType = ps.projectAppType;
			this.generatingAppId = ps.generatingAppId;
			this.generatingAppVersion = ps.generatingAppVersion;
			this.appManifest = ps.appManifest;
			this.activeBundleState = ps.activeBundleState;
			this.tutorialProject = ps.tutorialProject;
            this.tutorialId = ps.tutorialId;
			this.objectImgHash = ps.objectImgHash;
			this.contributors = ps.contributors;
            this.name = ps.name;
            this.description = ps.description;
            this.shortDesc = ps.shortDesc;
            this.checklists = ps.checklists;
            this.tags = ps.tags;
            this.projectStatus = ps.projectStatus;
            this.imgColor = ps.imgColor;
            this.imgPattern = ps.imgPattern;
            this.showInitials = ps.showInitials;
            this.commitMode = ps.commitMode;
            this.disableAutomaticTriggers = ps.disableAutomaticTriggers;
            this.metrics = ps.metrics;
            this.metricsChecks = ps.metricsChecks;
            this.customFields = ps.customFields;
            this.creationTag = ps.creationTag;
            this.versionTag = ps.versionTag;
        }
    	
        @Override
		public TaggableType getTaggableType() {
			return ITaggingService.TaggableType.PROJECT;
		}
        
        @Override
		public String getProjectKey() {
			return projectKey;
		}

        @Override
        public String getId() {
            return projectKey;
        }

        @Override
        public String getDisplayName() {
            return name;
        }

		@Override
		public void setProjectKey(String projectKey) {
			// Key and id both come from the final projectKey field, so both setters refuse any
			// change by throwing Error.
			throw new Error("cannot set project key");
		}

        @Override
        public void setId(String id) {
            throw new Error("Cannot set id");
        }
    }

    /**
     * Snapshot taken from a UIProject at construction, plus fields filled later by
     * summarizeExtended and the enrichment methods. contributors is the same list instance as the
     * UIProject's, so enrichWithCommits_NT adds to both.
     */
    public static class HomepageProjectItem {
		public boolean onlyLimitedVisibility;
		public ScenarioDays scenariosDays;
		public final String projectKey;
		final String ownerLogin;
		final String ownerDisplayName;
		final ProjectType projectType;
		final ProjectAppType projectAppType;
		boolean isAppAsRecipe = false;
		final long objectImgHash;
		final List<PublicUser> contributors;

		final String name;
		final String description;
		final String shortDesc;
		final List<String> tags;
		final String projectStatus;
		final String imgColor;
		final Integer imgPattern;
		final Boolean showInitials;
		final ActiveBundleState activeBundleState;
		final boolean isAdmin;

		TagsFile tagsFile;
		ProjectObjectsCounts projectSummaryStatus;
		TimeSeries totalCommits;
		Long lastCommitTime;
		Long lastCommitTimeForUser;


		public HomepageProjectItem(UIProject ps) {
			this.projectKey = ps.projectKey;
			this.ownerLogin = ps.ownerLogin;
			this.ownerDisplayName = ps.ownerDisplayName;
			this.projectType = ps.projectType;
			this.projectAppType = ps.projectAppType;

			this.objectImgHash = ps.objectImgHash;
			this.contributors = ps.contributors;

			this.name = ps.name;
			this.description = ps.description;
			this.shortDesc = ps.shortDesc;
			this.tags = ps.tags;
			this.projectStatus = ps.projectStatus;

			this.imgColor = ps.imgColor;
            this.imgPattern = ps.imgPattern;
            this.showInitials = ps.showInitials;
			this.activeBundleState = ps.activeBundleState;
			this.isAdmin = ps.isProjectAdmin;
		}
    }

    /**
     * Filled by getProjectObjectsCounts. The counters keep the int default 0 unless that method
     * sets them.
     */
    public static class ProjectObjectsCounts {
		public int importedDatasets;
		public int managedDatasets;
		public int datasets;
		public int analyses;
		public int flowModels;
		public int flowEvaluationStores;
		public int flowStreamingEndpoints;
		public int recipes;
		public int flowLabelingTasks;
		public int sqlNotebooks;
		public int searchNotebooks;
		public int jupyterNotebooks;
		public int activeScenarios;
		public int totalScenarios;
		public int dashboards;
		public int totalTasks;
		public int checkedTasks;
        public int wikiArticles;
        public int codeStudios;
	}




    /**
     * Static, so it is initialized when the class loads regardless of its position after the
     * methods that use it.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.projects");

}
