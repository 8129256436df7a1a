package com.daltetra.dip.server.services;
import com.daltetra.dip.activity.GitCommitsAnalyzer;
import com.daltetra.dip.activity.IDSSUsageStatsInternalDB;
import com.daltetra.dip.activity.ProjectActivitySummaryBuilder;
import com.daltetra.dip.badges.TypeBadge;
import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.ObjectCompleteMetadata;
import com.daltetra.dip.coremodel.ProjectFolder;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.git.GitInfo;
import com.daltetra.dip.git.IProjectCommitModeService;
import com.daltetra.dip.metrics.ChecksSet;
import com.daltetra.dip.metrics.ProbesSet;
import com.daltetra.dip.projects.importexport.model.ActiveBundleState;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * When several IProjectsService beans exist, Spring injects this one wherever the type alone is
 * requested.
 */
@Primary
@Service
public class ProjectsService implements IProjectsService {

    @Autowired
    private ProjectsDAO projectsDAO;

    /**
     * Image details that VisibleProjectSummary takes in addition to the project's own image
     * settings. imgPattern here wins over the project's value.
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
     * This runs the git analysis refresh first and then builds the summary.
     * getProjectActivitySummary builds the same summary without the refresh step.
     */
    public ProjectActivitySummaryBuilder.ProjectActivitySummary updateAndGetProjectActivitySummary(String projectKey, int timeSpan, int nbSpans, boolean totalCommitsOnly) throws Exception {
        updateProjectAnalyis(projectKey);
        ProjectActivitySummaryBuilder builder = new ProjectActivitySummaryBuilder(projectKey, timeSpan, nbSpans);
        return builder.build(totalCommitsOnly);
    }

    public ProjectActivitySummaryBuilder.ProjectActivitySummary getProjectActivitySummary(String projectKey, int timeSpan, int nbSpans, boolean totalCommitsOnly) throws Exception {
        ProjectActivitySummaryBuilder builder = new ProjectActivitySummaryBuilder(projectKey, timeSpan, nbSpans);
        return builder.build(totalCommitsOnly);
    }

    /**
     * GitCommitsAnalyzer is created with new, so Spring does not inject it. autowire must run
     * before updateProjectAnalysis, or the analyzer's injected dependencies stay unset.
     */
    private void updateProjectAnalyis(String projectKey) throws Exception{
        GitCommitsAnalyzer gca = new GitCommitsAnalyzer();
        SpringUtils.getInstance().autowire(gca);
        gca.updateProjectAnalysis(projectKey);
    }

    /**
     * A null or empty list does nothing. Projects with a blank status are skipped. A status
     * matches only by exact, case-sensitive equality with status.name.
     */
    public void removeStatusesFromAllProjects(List<GeneralSettingsDAO.ProjectStatus> statusesToDelete) throws Exception {
        if (statusesToDelete != null && !statusesToDelete.isEmpty()) {
            for (SerializedProject proj : listAll()) {
                if (!StringUtils.isBlank(proj.projectStatus)) {
                    for (GeneralSettingsDAO.ProjectStatus status : statusesToDelete) {
                        if (proj.projectStatus.equals(status.name)) {
                            proj.projectStatus = null;
                            // Only the project summary changed, so the save is tagged
                            // SUMMARY_ONLY.
                            save(proj, TaggableObjectChangedEvent.ProjectEditSubtype.SUMMARY_ONLY);
                            // Stop after the first match, so each project is cleared and saved at
                            // most once even if the list holds duplicate names.
                            break;
                        }
                    }
                }
            }
        }
    }

    public static class ProjectCompleteMetadata extends ObjectCompleteMetadata {
        String shortDesc;
    }

    /**
     * Tags are copied into a new set. Checklists, custom metadata and custom fields are assigned
     * by reference, so changes made through pcm to those objects also change sp.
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
     * Tags come back as a list built from a HashSet. After a getMetadata/setMetadata round trip,
     * duplicate tags are gone and the original tag order is not kept.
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

    @Override
    public RelFile projectDirectory(String projectKey) {
        // A null, empty or whitespace-only key fails with IllegalArgumentException. Key "ABC"
        // gives the relative path projects/ABC.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        return new RelFile(new String[]{"projects", projectKey});
    }

    private RelFile getProjectFile(String projectKey) {
        return projectsDAO.getProjectFile(projectKey);
    }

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

    public static class VisibleProjectSummary {
        public final String projectKey;
        public final String ownerLogin;
        public final String name;
        public final String projectStatus;

        public final List<String> tags;

        public final @Nullable String shortDesc;

        public final String imgColor;
        public final Boolean showInitials;

        public final @Nullable String ownerDisplayName;

        public long objectImgHash;
        public boolean isProjectImg;
        public @Nullable Integer imgPattern;
        public @Nullable String defaultImgColor;

        /**
         * imgPattern is first taken from the project. When projectImageInfo is given, its
         * imgPattern replaces it, even if that value is null. Without projectImageInfo,
         * objectImgHash stays 0, isProjectImg stays false and defaultImgColor stays null.
         */
        public VisibleProjectSummary(SerializedProject sp, @Nullable ProjectImageInfo projectImageInfo, @Nullable String displayName) {
            this.projectKey = sp.projectKey;
            this.name = sp.name;
            this.ownerLogin = sp.owner;
            // The tag list is shared with sp, not copied.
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

    @UIModel
    public static class UIProjectFolder {
        public String id;
        public String name;
        public String parentId;

        public static UIProjectFolder fromFolder(ProjectFolder folder) {
            UIProjectFolder result = new UIProjectFolder();
            result.id = folder.id;
            result.name = folder.name;
            result.parentId = folder.parentId;
            return result;
        }
    }

    @UIModel
    public static class UIProject extends TaggableObjectsService.TaggableObject {
        public final String projectKey;

        public final String ownerLogin;
        public @Nullable List<UIProjectFolder> projectLocation;
        public final SerializedProject.ProjectType projectType;
        public final SerializedProject.ProjectAppType projectAppType;
        public boolean hasSetupSection;
        public final SerializedProject.PermissionsVersion permissionsVersion;

        // APP_INSTANCE
        public String generatingAppId;
        public String generatingAppVersion;
        public AppManifest appManifest;
        public String businessAppId;
        public String businessAppVersion;
        public String businessAppWebAppId;

        public final boolean tutorialProject;
        public final String tutorialId;

        public final boolean disableAutomaticTriggers;

        public final IProjectCommitModeService.ProjectCommitMode commitMode;
        public final String name;
        public final String projectStatus;
        public final String imgColor;
        public final Boolean showInitials;
        public boolean isProjectAdmin;
        public boolean canEditPermissions;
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
        public @Nullable Boolean canExportGitRepository;
        public boolean sharingRequestsEnabled;

        public String ownerDisplayName;
        public long objectImgHash;
        public boolean isProjectImg;
        public String defaultImgColor;
        public Integer imgPattern;
        /**
         * This starts as an empty list, so a project built from SerializedProject reports no
         * contributors until the list is filled in.
         */
        public List<PublicUser> contributors = new ArrayList<>();
        public ActiveBundleState activeBundleState;

        public ProbesSet metrics;
        public ChecksSet metricsChecks;

        public boolean sparkPipelinesEnabled;
        public boolean sqlPipelinesEnabled;
        public boolean cdePipelinesEnabled;
        public boolean zonesGraphForJobs;
        public boolean autogeneratedDocumentationEnabled;
        public boolean zonesManualPositioning;
        public boolean showFlowZoneDescriptions;

        public List<TypeBadge> typeBadges = new ArrayList<TypeBadge>();

        /**
         * sp.settings, its flowBuildSettings and its flowDisplaySettings are dereferenced without
         * checks, so all three must be non-null.
         */
        public UIProject(SerializedProject sp, GeneralSettingsDAO.GeneralSettings generalSettings) {
            projectKey = sp.projectKey;
            name = sp.name;
            ownerLogin = sp.owner;
            projectType = sp.projectType;
            permissionsVersion = sp.permissionsVersion;
            projectAppType = sp.projectAppType;
            hasSetupSection = sp.hasSetupSection;

            // Generating app id and version are filled only for app instances. For other project
            // types they stay null.
            if (projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE) {
                generatingAppId = sp.generatingAppId;
                generatingAppVersion = sp.generatingAppVersion;
            }

            projectStatus = sp.projectStatus;
            imgColor = sp.imgColor;
            imgPattern = sp.imgPattern;
            showInitials = sp.showInitials;

            description = sp.description;
            shortDesc = sp.shortDesc;

            tags = sp.tags;
            checklists = sp.checklists;

            // Whether sharing requests are enabled depends on both the project and the
            // instance-wide general settings.
            sharingRequestsEnabled = isObjectSharingRequestEnabled(sp, generalSettings);
            tutorialProject = sp.tutorialProject;
            tutorialId = sp.tutorialId;

            disableAutomaticTriggers = sp.settings.disableAutomaticTriggers;
            commitMode = sp.settings.gitCommitMode;

            metrics = sp.metrics;
            metricsChecks = sp.metricsChecks;

            sparkPipelinesEnabled = sp.settings.flowBuildSettings.mergeSparkPipelines;
            sqlPipelinesEnabled = sp.settings.flowBuildSettings.mergeSqlPipelines;
            cdePipelinesEnabled = sp.settings.flowBuildSettings.mergeCdePipelines;

            zonesGraphForJobs = sp.settings.flowDisplaySettings.zonesGraphForJobs;

            customFields = sp.customFields;

            this.creationTag = sp.creationTag;
            // A project with no version tag reports its creation tag as its version tag.
            this.versionTag = sp.versionTag == null ? sp.creationTag : sp.versionTag;
            this.autogeneratedDocumentationEnabled = sp.settings.autogeneratedDocumentationEnabled;
            this.zonesManualPositioning = sp.settings.flowDisplaySettings.zonesManualPositioning;
            this.showFlowZoneDescriptions = sp.settings.flowDisplaySettings.showFlowZoneDescriptions;
        }

        @Override
        public ITaggingService.TaggableType getTaggableType() {
            return ITaggingService.TaggableType.PROJECT;
        }

        /**
         * This is a shallow copy: contributors, tags, checklists, metrics and custom fields are
         * shared with ps. Fields not assigned here keep their defaults: false, null, or a new
         * empty list for typeBadges. These include hasSetupSection, canEditPermissions,
         * canShareToWorkspaces, canPublishToDataCollections, canManageAdditionalDashboardUsers,
         * sharingRequestsEnabled, the business app fields, isProjectImg, defaultImgColor and the
         * pipeline and zone graph flags.
         */
        public UIProject(UIProject ps) {
            projectKey = ps.projectKey;
            ownerLogin = ps.ownerLogin;
            ownerDisplayName = ps.ownerDisplayName;
            projectLocation = ps.projectLocation;

            isProjectAdmin = ps.isProjectAdmin;
            canReadProjectContent = ps.canReadProjectContent;
            canWriteProjectContent = ps.canWriteProjectContent;
            canModerateDashboards = ps.canModerateDashboards;
            canManageDashboardAuthorizations = ps.canManageDashboardAuthorizations;
            canManageExposedElements = ps.canManageExposedElements;
            canWriteDashboards = ps.canWriteDashboards;
            canExportDatasetsData = ps.canExportDatasetsData;
            canReadDashboards = ps.canReadDashboards;
            canRunScenarios = ps.canRunScenarios;
            canExecuteApp = ps.canExecuteApp;
            // canExportGitRepository is a nullable Boolean, so null (not decided) is carried over
            // as null, not turned into false.
            canExportGitRepository = ps.canExportGitRepository;

            projectType = ps.projectType;
            permissionsVersion = ps.permissionsVersion;
            projectAppType = ps.projectAppType;
            generatingAppId = ps.generatingAppId;
            generatingAppVersion = ps.generatingAppVersion;
            appManifest = ps.appManifest;
            activeBundleState = ps.activeBundleState;
            tutorialProject = ps.tutorialProject;
            tutorialId = ps.tutorialId;
            objectImgHash = ps.objectImgHash;
            contributors = ps.contributors;

            name = ps.name;
            description = ps.description;
            shortDesc = ps.shortDesc;

            checklists = ps.checklists;
            tags = ps.tags;

            projectStatus = ps.projectStatus;
            imgColor = ps.imgColor;
            imgPattern = ps.imgPattern;
            showInitials = ps.showInitials;
            commitMode = ps.commitMode;

            disableAutomaticTriggers = ps.disableAutomaticTriggers;

            metrics = ps.metrics;
            metricsChecks = ps.metricsChecks;
            customFields = ps.customFields;
            creationTag = ps.creationTag;
            versionTag = ps.versionTag;
            autogeneratedDocumentationEnabled = ps.autogeneratedDocumentationEnabled;
            zonesManualPositioning = ps.zonesManualPositioning;
            showFlowZoneDescriptions = ps.showFlowZoneDescriptions;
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
        public void setProjectKey(String p) {
            // projectKey is final, so it cannot be reassigned. An Error is thrown rather than an
            // Exception, so ordinary catch (Exception) blocks do not swallow it.
            throw new Error("cannot set project key");
        }

        @Override
        public void setId(String id) {
            // The id is the project key, which is final, so it cannot be set either.
            throw new Error("Cannot set id");
        }
    }

    @UIModel
    public static class HomepageProjectItem {
        public boolean onlyLimitedVisibility;
        public boolean canRequestAccess;
        public ScenarioReportsService.@Nullable ScenarioDays scenariosDays;

        public final String projectKey;

        final String ownerLogin;
        final String ownerDisplayName;
        final SerializedProject.ProjectType projectType;
        final SerializedProject.ProjectAppType projectAppType;
        /**
         * This is the only non-final field given an explicit initial value. It is not derived from
         * ps.
         */
        boolean isAppAsRecipe = false;
        final long objectImgHash;
        final List<PublicUser> contributors;
        public final String name;
        public final @Nullable String description;
        public final @Nullable String shortDesc;
        final List<String> tags;
        final @Nullable String projectStatus;
        final String imgColor;
        final Integer imgPattern;
        final Boolean showInitials;
        final ActiveBundleState activeBundleState;
        final boolean isAdmin;
        public final boolean canWriteProjectContent;
        final boolean canReadProjectContent;
        final boolean tutorialProject;
        public @Nullable String appInstanceVersion;

        TaggingService.@Nullable TagsFile tagsFile;
        @Nullable ProjectObjectsCounts projectSummaryStatus;
        IDSSUsageStatsInternalDB.@Nullable TimeSeries totalCommits;
        @Nullable Long lastCommitTime;
        @Nullable Long lastCommitTimeForUser;
        @Nullable GitInfo gitInfo;

        /**
         * Only display and access fields are copied from ps. isAdmin comes from isProjectAdmin.
         * The tag list and contributor list are shared with ps. tagsFile, projectSummaryStatus,
         * totalCommits, the commit times, gitInfo, scenariosDays and appInstanceVersion start as
         * null. isAppAsRecipe starts as false.
         */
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
            this.canWriteProjectContent = ps.canWriteProjectContent;
            this.canReadProjectContent = ps.canReadProjectContent;
            this.tutorialProject = ps.tutorialProject;
        }

    }

    /**
     * All counts start at 0, so a count that is never filled reads as zero, not as missing.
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

    // Note: logger name is different from current class name
    private static final DKULogger logger = DKULogger.getLogger("dku.projects");
}
