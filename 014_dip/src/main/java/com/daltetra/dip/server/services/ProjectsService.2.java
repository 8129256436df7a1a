package com.daltetra.dip.server.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.Checklist;
import com.daltetra.dip.coremodel.ProjectFolder;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedProject.ProjectAppType;
import com.daltetra.dip.coremodel.SerializedProject.ProjectType;
import com.daltetra.dip.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dashboards.DashboardsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.promptstudio.FilesBasedPromptStudiosDAO;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.UserSettingsService.UserSettings;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsService;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * Project listing, summaries and per-project object counts, with the permission checks applied for
 * a given user.
 */
@Service
@Primary
public class ProjectsService implements IProjectsService {
    /**
     * Per-project object counts for display. Every field starts at 0, and fields not filled by the
     * count method stay 0.
     */
    public static class ProjectObjectsCounts {
        public int importedDatasets;
        public int managedDatasets;
        public int datasets;
        public int managedFolders;
        public int analyses;
        public int flowModels;
        public int modelEvaluationStores;
        public int genAiEvaluationStores;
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
        public int flowZones;
        public int retrievableKnowledge;
        public int agentSkills;
        public int webApps;
        public int agentHubs;
        public int promptStudios;
        public int agentReviews;
        public int mlSavedModels;
        public int llmFineTunedModels;
        public int agents;
    }
    
    @Autowired private UserSettingsService userSettingsService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private WebAppsService webAppsService;
    @Autowired private ScenariosService scenariosService;
    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;
    @Autowired private AccessibleObjectsService accessibleObjectsService;
    @Autowired private DashboardsDAO dashboardsDAO;
    @Autowired private ProjectsDAO projectsDAO;
    @Autowired private ProjectFoldersService projectFoldersService;
    @Autowired private ProjectsJGitService projectsJGitService;
    @Autowired private FilesBasedPromptStudiosDAO promptStudiosDAO;
    
    /**
     * Image data for a project. The Integer and Boolean fields can be null.
     */
    public static class ProjectImageInfo {
        public long objectImgHash;
        public boolean isProjectImg;
        public String defaultImgColor;
        public String imgColor;
        public Integer imgPattern;
        public Boolean showInitials;
    }
    
    private static final DKULogger logger = DKULogger.getLogger("dku.projects");

    public List<UIProject> listAccessibleUnsafe(AuthCtx u, boolean includeLimitedVisibility) throws Exception {
        // General settings are read once and shared by every project summarized in the loop.
        GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        List<UIProject> ret = new ArrayList<>();
        for (SerializedProject sp : listAllUnsafe()) {
            // A project is included with any project access, or when limited visibility is
            // requested and the project is visible.
            if (permissionsService.hasAnyProjectAccess(u, sp.projectKey) || (includeLimitedVisibility && isVisible(sp, generalSettings))) {
                ret.add(summarizeProject(u, sp, false, false, generalSettings));
            }
        }
        return ret;
    }

    public List<UIProject> listAccessibleUnsafe(AuthCtx u, ProjectLevelPrivilegeType requiredPrivilege) throws Exception {
        GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        List<UIProject> ret = new ArrayList<>();
        for (SerializedProject sp : listAllUnsafe()) {
            // Only projects where the user holds the given privilege are included. Limited
            // visibility is not considered.
            if (permissionsService.hasProjectPrivilege(u, sp.projectKey, requiredPrivilege)) {
                UIProject summarize = summarizeProject(u, sp, false, false, generalSettings);
                ret.add(summarize);
            }
        }
        return ret;
    }

    public boolean anyAccessibleUnsafe(AuthCtx u, ProjectLevelPrivilegeType requiredPrivilege) throws Exception {
        // anyMatch stops at the first project the user holds the privilege on. An empty project
        // list returns false.
        return projectsDAO.streamAllUnsafe().anyMatch(sp -> {
            try {
                return permissionsService.hasProjectPrivilege(u, sp.projectKey, requiredPrivilege);
            } catch (DKUSecurityException e) {
                // A checked DKUSecurityException cannot leave the lambda, so callers receive it
                // wrapped as the cause of a RuntimeException.
                throw new RuntimeException(e);
            }
        });
    }

    public List<HomepageProjectItem> listAccessibleUnsafeExtended(AuthCtx u, boolean lightMode, boolean withTagsFile, boolean includeLimitedVisibility) throws Exception {
        GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        List<HomepageProjectItem> ret = new ArrayList<>();
        UserSettings userSettings = userSettingsService.getForUser(u.getIdentifier());
        for (SerializedProject sp : listAllUnsafe()) {
            HomepageProjectItem project = internalGetProjectItemWithPermissionChecksFromProject(u, sp, lightMode, withTagsFile, includeLimitedVisibility, false, generalSettings);
            // A null item means the user has neither access nor limited visibility. App instances
            // are listed only if the user's settings enable them, and business app projects are
            // always excluded.
            if (project != null && (project.projectAppType != ProjectAppType.APP_INSTANCE || userSettings.showAppInstances) && project.projectType != ProjectType.BUSINESS_APP  ) {
                ret.add(project);
            }
        }
        return ret;
    }

    @Override
    public HomepageProjectItem getProjectItemWithPermissionChecksFromProject(AuthCtx authCtx, SerializedProject project,
                                                                             boolean lightMode, boolean withTagsFile, boolean includeCanExportGitRepository, GeneralSettings generalSettings) throws Exception {
        // This public entry point never allows limited visibility. Projects the user has no access
        // to always give null.
        return internalGetProjectItemWithPermissionChecksFromProject(authCtx, project, lightMode, withTagsFile, false, includeCanExportGitRepository, generalSettings);
    }

    public List<HomepageProjectItem> getProjectItemsWithPermissionChecksFromProjectKeys(AuthCtx authCtx, Iterable<String> projectKeys,
                                                                                        boolean lightMode, boolean withTagsFile, boolean includeLimitedVisibility, GeneralSettings generalSettings) throws Exception {
        List<HomepageProjectItem> ret = new ArrayList<>();
        for (String pkey: projectKeys) {
            // Keys the user cannot see are dropped, so the result can be shorter than the input.
            HomepageProjectItem project = internalGetProjectItemWithPermissionChecksFromProject(authCtx, getMandatoryUnsafe(pkey), lightMode, withTagsFile, includeLimitedVisibility, false, generalSettings);
            if (project != null) ret.add(project);
        }
        return ret;
    }

    private HomepageProjectItem internalGetProjectItemWithPermissionChecksFromProject(AuthCtx authCtx, SerializedProject project,
                                                                                      boolean lightMode, boolean withTagsFile, boolean allowLimitedVisibility, boolean includeCanExportGitRepository, GeneralSettings generalSettings) throws Exception {
        boolean anyProjectAccess = permissionsService.hasAnyProjectAccess(authCtx, project.projectKey);
        // Full access always yields an item. Without it, an item is returned only when limited
        // visibility is allowed and the project is visible. The access flag is passed on so the
        // summary reflects which case applies.
        if (!anyProjectAccess && (!allowLimitedVisibility || !isVisible(project, generalSettings))) {
            return null;
        } else {
            return summarizeExtended(project, authCtx, lightMode, withTagsFile, anyProjectAccess, includeCanExportGitRepository, generalSettings);
        }
    }

    public HomepageProjectItem getProjectItemWithReadPermissionCheckFromProject(AuthCtx authCtx, SerializedProject project,
                                                                                boolean lightMode, boolean withTagsFile, boolean includeCanExportGitRepository, GeneralSettings generalSettings) throws Exception {
        if (permissionsService.hasProjectPrivilege(authCtx, project, ProjectLevelPrivilegeType.READ_CONF)) {
            // READ_CONF is required here, and the summary is built with the access flag set to
            // true.
            return summarizeExtended(project, authCtx, lightMode, withTagsFile, true, includeCanExportGitRepository, generalSettings);
        } else {
            return null;
        }
    }

    public ProjectObjectsCounts getProjectObjectsCounts(UIProject project) throws Exception {
        ProjectObjectsCounts status = new ProjectObjectsCounts();

        String projectKey = project.projectKey;

        status.totalTasks = 0;
        status.checkedTasks = 0;
        SerializedProject sp = getMandatoryUnsafe(projectKey);
        // Every item of every checklist counts toward totalTasks, and done items also count toward
        // checkedTasks.
        for (Checklist cl : sp.checklists.checklists) {
            for (Checklist.ChecklistItem i : cl.items) {
                status.totalTasks++;
                if (i.done) {
                    status.checkedTasks++;
                }
            }
        }

        // Types absent from the map count as 0.
        Map<TaggableType, Integer> counts = accessibleObjectsService.countAccessibleObjects(projectKey);
        status.datasets = counts.getOrDefault(TaggableType.DATASET, 0);
        status.managedFolders = counts.getOrDefault(TaggableType.MANAGED_FOLDER, 0);
        status.recipes = counts.getOrDefault(TaggableType.RECIPE, 0);
        status.flowLabelingTasks = counts.getOrDefault(TaggableType.LABELING_TASK, 0);
        status.analyses = counts.getOrDefault(TaggableType.ANALYSIS, 0);
        status.flowModels = counts.getOrDefault(TaggableType.SAVED_MODEL, 0);
        status.flowStreamingEndpoints = counts.getOrDefault(TaggableType.STREAMING_ENDPOINT, 0);

        status.jupyterNotebooks = counts.getOrDefault(TaggableType.JUPYTER_NOTEBOOK, 0);
        status.sqlNotebooks = counts.getOrDefault(TaggableType.SQL_NOTEBOOK, 0);
        status.searchNotebooks = counts.getOrDefault(TaggableType.SEARCH_NOTEBOOK, 0);
        status.wikiArticles = counts.getOrDefault(TaggableType.ARTICLE, 0);
        status.codeStudios = counts.getOrDefault(TaggableType.CODE_STUDIO, 0);
        status.flowZones = counts.getOrDefault(TaggableType.FLOW_ZONE, 0);
        status.retrievableKnowledge = counts.getOrDefault(TaggableType.RETRIEVABLE_KNOWLEDGE, 0);
        status.agentSkills = counts.getOrDefault(TaggableType.AGENT_SKILL, 0);

        // Prompt studios come from the DAO's approximate count rather than from the
        // accessible-objects map.
        status.promptStudios = promptStudiosDAO.approximateCount(projectKey);
        status.agentReviews = counts.getOrDefault(TaggableType.AGENT_REVIEW, 0);

        // Web apps are listed once, and the same list is filtered for the agent hub subset.
        List<WebApp> webApps = webAppsService.listUnsafe_noCode(projectKey);
        status.webApps = webApps.size();
        status.agentHubs = webAppsService.filterAgentHubs(webApps).size();
        status.modelEvaluationStores = modelEvaluationStoresCRUDService.listTabular(projectKey).size();
        status.genAiEvaluationStores = modelEvaluationStoresCRUDService.listGenAi(projectKey).size();

        List<Scenario> scenarios = scenariosService.listUnsafe(projectKey);
        status.totalScenarios = scenarios.size();

        // activeScenarios starts at the field default of 0 and counts only scenarios flagged
        // active.
        for (Scenario s : scenarios) {
            if (s.active) {
                status.activeScenarios++;
            }
        }

        for (SavedModel sm : savedModelsDAO.listUnsafe(projectKey)) {
            // Models with a null type or null handling type are skipped. Handling types not listed
            // fall into no counter. So the three model counters can sum to less than the number of
            // saved models.
            if (sm.savedModelType != null && sm.savedModelType.savedModelHandlingType != null) {
                switch (sm.savedModelType.savedModelHandlingType) {
                    case INTERNAL:
                    case EXTERNAL_MLFLOW:
                        status.mlSavedModels++;
                        break;
                    case LLM_GENERIC:
                        status.llmFineTunedModels++;
                        break;
                    case PLUGIN_AGENT:
                    case PYTHON_AGENT:
                    case TOOLS_USING_AGENT:
                    case STRUCTURED_AGENT:
                    case EXTERNAL_AGENT:
                    case RETRIEVAL_AUGMENTED_LLM:
                        status.agents++;
                        break;
                    default:
                        break;
                }
            }
        }
        status.dashboards = dashboardsDAO.countListed(projectKey);
        return status;
    }

    public SerializedProject getOrNull(String projectKey) throws IOException {
        return projectsDAO.getOrNull(projectKey);
    }

    @Override
    public SerializedProject getOrNullUnsafe(String projectKey) throws IOException {
        return projectsDAO.getOrNullUnsafe(projectKey);
    }

    @Override
    public SerializedProject getMandatory(String projectKey) throws IOException {
        return projectsDAO.getMandatory(projectKey);
    }

    @Override
    public SerializedProject getMandatoryUnsafe(String projectKey) throws IOException {
        return projectsDAO.getMandatoryUnsafe(projectKey);
    }

    public SerializedProject getMandatoryUnsafe_AutoTXN(String projectKey) throws IOException {
        // The transaction is closed when this returns, including when the lookup throws.
        try (Transaction t = SpringUtils.<TransactionService>getBean(TransactionService.class).retrieveOrBeginRead()) {
            return projectsDAO.getMandatoryUnsafe(projectKey);
        }
    }

    public VisibleProjectSummary getVisibleProjectSummary(AuthCtx u, String projectKey) throws IOException {
        // This check runs only when assertions are enabled.
        assert u != null;
        SerializedProject sp = getOrNullUnsafe(projectKey);
        if (sp == null) return null;

        ProjectImageInfo projectImageInfo = null;
        // A failure to build image info is logged, and the summary is still returned with null
        // image info.
        try {
            projectImageInfo = getProjectImageInfo(sp);
        } catch (Exception e) {
            logger.error("Failed to get project image hash", e);
        }
        String ownerDisplayName = getOwnerDisplayName(sp.owner);

        VisibleProjectSummary ret = new VisibleProjectSummary(sp, projectImageInfo, ownerDisplayName);
        return ret;
    }

    public UIProject getSummary(AuthCtx u, String projectKey, boolean includeLocation, boolean includeCanExportGitRepository, GeneralSettings generalSettings) throws Exception {
        UIProject summary = getSummaryOrNull(u, projectKey, includeLocation, includeCanExportGitRepository, generalSettings);
        // A missing project is reported as NotFoundException instead of null.
        if (summary == null) throw new NotFoundException("Project does not exist: " + projectKey);
        return summary;
    }

    public UIProject getSummaryOrNull(AuthCtx u, String projectKey, boolean includeLocation, boolean includeCanExportGitRepository, GeneralSettings generalSettings) throws Exception {
        assert u != null;
        SerializedProject sp = getOrNullUnsafe(projectKey);
        // An unknown project key yields null.
        if (sp == null) return null;
        return summarizeProject(u, sp, includeLocation, includeCanExportGitRepository, generalSettings);
    }

    public UIProject summarizeBusinessAppInstance(AuthCtx u, SerializedProject sp, GeneralSettings generalSettings) throws DKUSecurityException, IOException {
        UIProject ps = new UIProject(sp, generalSettings);
        ps.isProjectAdmin = permissionsService.hasProjectPrivilege(u, sp, ProjectLevelPrivilegeType.ADMIN);
        ps.canWriteProjectContent = permissionsService.hasProjectPrivilege(u, sp, ProjectLevelPrivilegeType.WRITE_CONF);
        ps.canShareToWorkspaces = permissionsService.hasProjectPrivilege(u, sp, ProjectLevelPrivilegeType.SHARE_TO_WORKSPACES);
        // If image info fails, the image fields keep their defaults and the summary is still
        // returned.
        try {
            ProjectImageInfo projectImageInfo = getProjectImageInfo(sp);
            ps.objectImgHash = projectImageInfo.objectImgHash;
            ps.isProjectImg = projectImageInfo.isProjectImg;
            ps.defaultImgColor = projectImageInfo.defaultImgColor;
            ps.imgPattern = projectImageInfo.imgPattern;
        } catch (Exception e) {
            logger.error("Failed to get project image hash", e);
        }
        ps.businessAppId = sp.businessAppId;
        ps.businessAppVersion = sp.businessAppVersion;
        ps.businessAppWebAppId = sp.businessAppWebAppId;
        // The owner name is resolved from the login the UIProject constructor copied from the
        // project.
        ps.ownerDisplayName = getOwnerDisplayName(ps.ownerLogin);
        return ps;
    }

    private UIProject summarizeProject(AuthCtx u, SerializedProject sp, boolean includeLocation, boolean includeCanExportGitRepository, GeneralSettings generalSettings) throws DKUSecurityException, IOException, GitAPIException, URISyntaxException {
        boolean isProjectAdmin = permissionsService.hasProjectPrivilege(u, sp, ProjectLevelPrivilegeType.ADMIN);
        boolean canEditPermissions = permissionsService.hasProjectPrivilege(u, sp, ProjectLevelPrivilegeType.EDIT_PERMISSIONS);
        boolean canWriteDashboards = permissionsService.hasProjectPrivilege(u, sp, ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
        // Under LEGACY permissions, moderating dashboards is its own privilege. Otherwise it
        // follows WRITE_DASHBOARDS.
        boolean canModerateDashboards = sp.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY ? permissionsService.hasProjectPrivilege(u, sp, ProjectLevelPrivilegeType.MODERATE_DASHBOARDS) : canWriteDashboards;
        // Under LEGACY permissions, this is a separate privilege. Otherwise only project admins
        // get it.
        boolean canManageAdditionalDashboardUsers = sp.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY ? permissionsService.hasProjectPrivilege(u, sp, ProjectLevelPrivilegeType.MANAGE_ADDITIONAL_DASHBOARD_USERS) : isProjectAdmin;
        // This stays null when not requested. Admins may always export; others may only when the
        // project has no remote with authentication. Short-circuiting skips the git lookup for
        // admins.
        Boolean canExportGitRepository = includeCanExportGitRepository ? isProjectAdmin || !projectsJGitService.hasRemoteWithAuth(sp.projectKey) : null;

        List<ProjectFolder> projectLocation = null;
        if (includeLocation) {
            // Folder lookup runs only on request, and the location stays null otherwise.
            projectLocation = projectFoldersService.getProjectLocation_Uncheck(sp.projectKey);
        }

        return summarize(sp, projectLocation, isProjectAdmin, canEditPermissions,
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
                permissionsService.hasProjectPrivilege(u, sp, ProjectLevelPrivilegeType.EXECUTE_APP),
                canExportGitRepository, generalSettings);
    }

    /**
     * Returns the English ordinal suffix for a day of the month, from 1 to 31.
     */
    public static String getDayOfMonthSuffix(final int n) {
        // 11, 12 and 13 end in 1 to 3 but take "th", so this test must come before the n % 10
        // switch. 11 gives "th", while 21 gives "st".
        if (n >= 11 && n <= 13) {
            return "th";
        }
        switch (n % 10) {
            case 1:  return "st";
            case 2:  return "nd";
            case 3:  return "rd";
            default: return "th";
        }
    }

    public static String getDateForShortDesc() {
        Calendar cal = Calendar.getInstance();
        // The ordinal suffix goes into the pattern as a quoted literal. It is computed from the
        // same Calendar instance that is formatted, so the day and its suffix always match. Day 22
        // gives "22nd" and day 12 gives "12th".
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd'" + getDayOfMonthSuffix(cal.get(Calendar.DAY_OF_MONTH)) + "' yyyy");
        // This replaces the default-locale symbols so the month abbreviation is English, matching
        // the English suffix whatever the JVM locale is.
        sdf.setDateFormatSymbols(DateFormatSymbols.getInstance(Locale.ENGLISH));
        String date = sdf.format(cal.getTime());
        return date;
    }
}
