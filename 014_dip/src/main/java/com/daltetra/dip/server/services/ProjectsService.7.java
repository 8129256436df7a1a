package com.daltetra.dip.server.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.AutomationNodeManagedEnvUtils;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.codestudio.runtime.CodeStudioRuntimeManager;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.streaming.ContinuousActivitiesManager;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.discussions.DiscussionsService;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.experimenttracking.ExperimentTrackingService;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.projects.importexport.AutomationBundlesService;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.projects.importexport.DesignBundlesService;
import com.daltetra.dip.projectstandards.ProjectStandardsService;
import com.daltetra.dip.reports.ReportsService;
import com.daltetra.dip.requestcenter.RequestsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.wikis.ArticlesCacheService;
import com.daltetra.dip.wikis.WikisService;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.google.common.base.Preconditions;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Primary
@Service
public class ProjectsService implements IProjectsService {
    @Autowired private PubSubService pubSub;
    @Autowired private FlowGraphService flowGraphService;
    @Autowired private AutomationBundlesService automationBundlesService;
    @Autowired private DesignBundlesService designBundlesService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private WebAppsService webAppsService;
    @Autowired private CodeStudioRuntimeManager codeStudioRuntimeManager;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private DatasetDeletionService datasetDeletionService;
    @Autowired private DatasetSaveService datasetSaveService;
    @Autowired private ReportsService reportsService;
    @Autowired private WikisService wikisService;
    @Autowired private ProjectStandardsService projectStandardsService;
    @Autowired private ArticlesCacheService articlesCacheService;
    @Autowired private ScenarioReportsService scenarioReportsService;
    @Autowired private ProjectFoldersService projectFoldersService;
    @Autowired private ContinuousActivitiesManager continuousActivitiesManager;
    @Autowired private TransactionService transactionService;
    @Autowired private DiscussionsService discussionsService;
    @Autowired private ExperimentTrackingService experimentTrackingService;
    @Autowired private RequestsService requestsService;
    @Autowired private WorkspacesService workspacesService;
    @Autowired private ReadWriteJobsInternalDB jobsDatabaseService;
    @Autowired private FutureService futureService;
    @Autowired private NodesService nodesService;
    @Autowired private AutomationNodeCodeEnvsService automationNodeCodeEnvsService;

    private static final DKULogger logger = DKULogger.getLogger("dku.projects");

    /**
     * Opens its own write transaction and commits only when the directory exists. When there is
     * nothing to delete, the transaction closes without a commit. A blank project key throws
     * IllegalArgumentException, and try-with-resources still closes the transaction.
     */
    private void deleteAiAssistantsProjectFiles(AuthCtx authCtx, String projectKey) throws IOException {
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");

            RelFile aiDirectory = new RelFile("ai-assistants", projectKey);
            if (t.isDirectory(aiDirectory)) {
                logger.info("Deleting all AI assistants files for projectKey " + projectKey);
                t.deleteDirectory(aiDirectory);
                t.commit("Deleted files for project " + projectKey);
            }
        }
    }

    /**
     * Plain deletion: isAppTestInstance is false, so the commit uses the default policy.
     */
    public InfoMessage.InfoMessages projectDeletionAttempt(AuthCtx authCtx, String projectKey, boolean clearManagedDatasets, boolean clearOutputManagedFolders, boolean clearManagedKnowledgeBanks, boolean clearJobAndScenarioLogs) throws Exception {
        return this.projectDeletionAttempt(authCtx, projectKey, clearManagedDatasets, clearOutputManagedFolders, clearManagedKnowledgeBanks, clearJobAndScenarioLogs, false);
    }

    /**
     * Same deletion as projectDeletionAttempt with isAppTestInstance false, but run as a future
     * that cannot be aborted. Stopping halfway would leave a partly deleted project.
     */
    public FutureResponse<InfoMessage.InfoMessages> projectDeletionAttempt_NonAbortable(AuthCtx authCtx, String projectKey, boolean clearManagedDatasets, boolean clearOutputManagedFolders, boolean clearManagedKnowledgeBanks, boolean clearJobAndScenarioLogs) throws Exception {
        SimpleFutureThread<InfoMessage.InfoMessages> ft = new SimpleFutureThread<InfoMessage.InfoMessages>(authCtx) {
            @Override
            public boolean abortable() {
                return false;
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("delete_project", "Delete project " + projectKey);
            }

            @Override
            protected InfoMessage.InfoMessages compute() throws Exception {
                // A total of 4.0 matches the four incrementState(1) steps in
                // projectDeletionAttempt.
                try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Delete project", 4.0, FutureProgressState.StateUnit.NONE)) {
                    return ProjectsService.this.projectDeletionAttempt(authCtx, projectKey, clearManagedDatasets, clearOutputManagedFolders, clearManagedKnowledgeBanks, clearJobAndScenarioLogs, false);
                }
            }
        };
        return futureService.runFuture(ft, 0, new TypeToken<FutureResponse<InfoMessage.InfoMessages>>(){});
    }

    /**
     * Deletes a project only when the deletability check returns no messages; otherwise nothing is
     * removed and the check result comes back with success left unset. The caller needs the ADMIN
     * project privilege. The four incrementState(1) calls match the total of 4.0 pushed by
     * projectDeletionAttempt_NonAbortable.
     */
    public InfoMessage.InfoMessages projectDeletionAttempt(AuthCtx authCtx, String projectKey, boolean clearManagedDatasets, boolean clearOutputManagedFolders, boolean clearManagedKnowledgeBanks, boolean clearJobAndScenarioLogs, boolean isAppTestInstance) throws Exception {
        TaggableObjectsDeletionService.DeletionResult dr;
        try (Transaction t = transactionService.beginRead();
             FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Check if deletion is possible")) {
            // Privilege and deletability are checked under a read transaction that is closed
            // before any write starts.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.ADMIN});
            dr = checkProjectDeletability(projectKey, true);
        }
        FutureProgress.incrementState(1);
        if (! dr.anyMessage) {
            // Test-harness switch. When set, the deletion fails after the checks and before
            // anything is removed.
            boolean throwSomething = DKUApp.getParams().getBoolParam("test.harness.projectDeletion.throwException", false);
            if (throwSomething) throw new RuntimeException("Test: fail the deletion");
            clearProjectDatasets_NT(authCtx, dr, clearManagedDatasets);
            // Add some throttling artificially for unit test purpose
            long throttle = DKUApp.getParams().getLongParam("test.harness.projectDeletion.throttleMS", 0);
            if (throttle > 0) DKUtils.unsafeSleep(throttle);

            clearLabelingTasks_NT(dr);
            clearProjectManagedKnowledgeBanks_NT(authCtx, dr, clearManagedKnowledgeBanks);
            clearAgentReview_NT(dr);
            clearProjectManagedFolders_NT(authCtx, dr, clearOutputManagedFolders);
            unloadAndDeleteProjectNotebooks(projectKey);
            deleteAiAssistantsProjectFiles(authCtx, projectKey);
            FutureProgress.incrementState(1);
            scenarioReportsService.invalidateCachedReportsForProject(projectKey);
            // Each of these follow-up cleanups is best-effort: a failure is logged and deletion
            // continues. The first two and the Data Quality step catch only CodedSQLException, so
            // any other exception from them aborts the deletion before the project itself is
            // removed.
            try { requestsService.deleteRequestsForProject(projectKey); }
            catch (CodedSQLException e) { logger.warn("Failed to delete related access requests for project " + projectKey, e); }
            try { requestsService.rejectRequestsForTargetProject_NT(projectKey); }
            catch (CodedSQLException e) { logger.warn("Failed to close share requests targeting project " + projectKey, e); }
            try { discussionsService.deleteDiscussionsForProject(projectKey); }
            catch (Exception e) { logger.warn("Failed to delete discussions for project " + projectKey, e); }
            try { experimentTrackingService.cleanProject(projectKey); }
            catch (Exception e) { logger.warn("Failed to delete info on experiments for project " + projectKey, e); }
            try { jobsDatabaseService.clearDataQualityForProject(projectKey);}
            catch (CodedSQLException e) { logger.warn("Failed to clear Data Quality tables for project " + projectKey, e); }
            try { webAppsService.stopAll_NT(authCtx, projectKey); }
            catch (Exception e) { logger.warn("Failed to stop webapps for project " + projectKey, e); }
            try { codeStudioRuntimeManager.stopAll(authCtx, projectKey, 1000*30); }
            catch (Exception e) { logger.warn("Failed to stop code studios for project " + projectKey, e); }
            try { continuousActivitiesManager.stopAll_NT(projectKey); }
            catch (Exception e) { logger.warn("Failed to stop continuous activities for project " + projectKey, e); }
            // Runs outside any write transaction and before the project directory is deleted.
            // Removed files are not restored if the later commit fails.
            clearProjectRelatedFiles_NT(projectKey, clearJobAndScenarioLogs);
            FutureProgress.incrementState(1);

            // deleteProject must run inside this write transaction, because deleteProjectInternal
            // takes it from TransactionContext.retrieveWrite() to delete the project directory and
            // register post-commit work. Everything cleaned up earlier is already gone if this
            // commit fails.
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                deleteProject(authCtx, projectKey);
                if (isAppTestInstance) {
                    // App test instances commit with an explicit 60000 value and the
                    // IF_NOT_ALL_EXPLICIT git commit policy. Other deletions use the plain commit.
                    t.commit("Delete the test project " + projectKey, 60000, MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
                } else {
                    t.commit("Deleted project " + projectKey);
                }
            }
            FutureProgress.incrementState(1);
            // Set only after the commit returns, so a failed commit propagates as an exception
            // instead of reporting success.
            dr.success = true;
        }
        return dr;
    }

    /**
     * The caller must already hold a write transaction. The ProjectBeingDeletedContext stays open
     * for the whole internal deletion and is closed even on failure.
     */
    public void deleteProject(AuthCtx authCtx, String projectKey) throws Exception {
        try (TaggableObjectChangedEvent.ProjectBeingDeletedContext ctx = new TaggableObjectChangedEvent.ProjectBeingDeletedContext(projectKey)) {
            deleteProjectInternal(authCtx, projectKey);
        }
    }

    /**
     * The order matters: related projects, datasets and the active bundle id are read while the
     * project directory still exists, and only then is the directory deleted.
     */
    private void deleteProjectInternal(AuthCtx authCtx, String projectKey) throws Exception {
        // Collect related projects before the project is deleted
        Set<String> relatedProjectsUpstream = new HashSet<>();
        Set<String> relatedProjects = new HashSet<>();
        // relatedProjectsUpstream is copied before the downstream pass adds to relatedProjects, so
        // it holds upstream projects only. If the first call fails, both sets stay empty, which
        // means no upstream unsharing and an empty related set on the event. If only the second
        // call fails, relatedProjects keeps just the upstream ones.
        try {
            SerializedProject serializedProject = getOrNullUnsafe(projectKey); // non-checking getter
            // relatedProjectsUpstream keeps only upstream projects, relatedProjects also gets the downstream ones
            relatedProjects = collectRelatedProjects(serializedProject, false, true);
            relatedProjectsUpstream = new HashSet<>(relatedProjects);
            collectRelatedProjects(serializedProject, true, false, relatedProjects);
        } catch (Exception e) {
            logger.warn("Failed to collect related projects for " + projectKey + ". Proceed with project deletion.", e);
        }
        // Unregister datasets
        for (Dataset dataset : datasetAccessService.list(projectKey)) {
            try {
                datasetDeletionService.performDeletion(dataset, null, authCtx, true, false);
                datasetSaveService.delete(projectKey, dataset.getName(), false);
            } catch (Exception e) {
                logger.warn("Failed to delete dataset '" + dataset.getName() + "'. Proceed with project deletion.", e);
            }
        }

        // Unregister from upstream projects
        try {
            for (String upstreamProjectKey : relatedProjectsUpstream) {
                // The deleted project can appear in its own related set. It is skipped, since its
                // directory is about to go.
                if (upstreamProjectKey.equals(projectKey)) {
                    continue;
                }
                SerializedProject writableSp = getMandatory(upstreamProjectKey);
                // Drops every exposition from this upstream project to the deleted one. It is
                // saved as EXPOSED_ONLY so only the exposed-objects part counts as edited.
                writableSp.exposedObjects.removeAllExpositionToTarget(projectKey);
                save(writableSp, TaggableObjectChangedEvent.ProjectEditSubtype.EXPOSED_ONLY);
            }
        } catch (Exception e) {
            logger.warn("Failed to unshare from upstream projects. Proceed with project deletion.", e);
        }

        // Captured before the directory is deleted so that the post-commit code env cleanup still
        // knows which bundle was active. It is null when there is no resolvable active bundle.
        final String bundleId = getActiveBundleNoThrow(projectKey);

        // Throws unless a write transaction is bound to the current context.
        // projectDeletionAttempt opens one just before calling deleteProject.
        RWTransactionRef t = TransactionContext.retrieveWrite();
        t.deleteDirectory(projectDirectory(projectKey));

        // Shut down the project's webapps
        webAppsService.deleteForProject(projectKey);

        // Shutdown continuous activities
        continuousActivitiesManager.deleteForProject(projectKey);

        flowGraphService.invalidateCache();
        articlesCacheService.invalidateCacheForProject(projectKey);
        TaggableObjectChangedEvent event =
            new TaggableObjectChangedEvent(ITaggingService.TaggableType.PROJECT, projectKey,
                projectKey, t.getUser(),
                TaggableObjectChangedEvent.ActionType.PROJECT_DELETE);
        // store the list of related projects
        event.relatedProjectsBeforeAndAfter = relatedProjects;
        pubSub.publishAfterTransaction(event);

        // Notify apps of the project deletion
        AppsService.handleProjectDeleted(projectKey);

        projectFoldersService.deleteForProject_Uncheck(projectKey);

        workspacesService.notifyProjectDeleted(authCtx, projectKey);

        // On automation node, clean up the project's versioned code envs once the transaction has committed
        if (nodesService.isAutomationNode() && bundleId != null) {
            // Deferred to post-commit, so a rolled-back deletion leaves the versioned code envs in
            // place.
            t.onPostCommit(() -> cleanupAutomationNodeCodeEnv(authCtx, projectKey, bundleId));
        }
    }

    /**
     * Only AUTOMATION_VERSIONED envs are touched. For each env, removing Jupyter support and
     * unlinking the bundle are attempted independently, so a failed kernel removal still lets the
     * unlink run. An IOException while listing envs is logged and ends the cleanup.
     */
    private void cleanupAutomationNodeCodeEnv(AuthCtx authCtx, String projectKey, String bundleId) {
        try {
            List<CodeEnvModel.CodeEnvListItem> envs = automationNodeCodeEnvsService.listCodeEnvs(projectKey, bundleId);
            envs.stream()
                .filter(e -> e.deploymentMode == CodeEnvModel.CodeEnvDeploymentMode.AUTOMATION_VERSIONED)
                .forEach(e -> {
                    try {
                        AutomationNodeManagedEnvUtils.removeJupyterSupportForEnv(authCtx, e.envLang, e.envName, projectKey, bundleId);
                    } catch (Exception ex) {
                        logger.warn("Failed to remove Jupyter kernel for " + e.envLang + " " + e.envName, ex);
                    }
                    try {
                        AutomationNodeManagedEnvUtils.unlinkBundle(e.envLang, e.envName, projectKey, bundleId);
                    } catch (IOException ex) {
                        logger.warn("Failed to unlink code env " + e.envLang + " " + e.envName, ex);
                    }
                });
        } catch (IOException ex) {
            logger.warn("Failed to cleanup automation node code envs for project " + projectKey, ex);
        }
    }

    /**
     * Turns IllegalArgumentException from the bundle lookup into null. An IOException still
     * propagates and aborts the deletion.
     */
    private static String getActiveBundleNoThrow(String projectKey) throws IOException {
        try {
            return CommonBundleUtils.getActiveBundleId(projectKey);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Each folder is deleted in its own try, so one failure is logged and the others still run.
     * Folders that do not exist are skipped. The reports, wiki and standards deletions are not
     * wrapped, so an exception there propagates to the caller. Job and scenario logs are kept
     * unless clearJobAndScenarioLogs is true.
     */
    public void clearProjectRelatedFiles_NT(String projectKey, boolean clearJobAndScenarioLogs) {
        try {
            // Bundles are stored per node type, so only the store for the current node kind is
            // cleared.
            if (ApplicationConfigurator.isAutomation()) {
                automationBundlesService.deleteAllForProject(projectKey);
            } else {
                designBundlesService.deleteAllForProject(projectKey);
            }
        } catch (Exception e) {
            logger.warn("Failed to clear bundles", e);
        }

        // Delete output reports
        reportsService.deleteForProject(projectKey);

        // Delete wiki
        wikisService.deleteForProject(projectKey);

        // Delete last standards results
        projectStandardsService.deleteLastReport(projectKey);

        // Delete saved model caches
        try {
            File savedModelsFolder = ApplicationConfigurator.getFile("saved_models", projectKey);

            if (savedModelsFolder.exists() && savedModelsFolder.isDirectory()){
                DKUFileUtils.forceDelete(savedModelsFolder);
            }
        } catch (Exception e) {
            logger.warn("Failed to clear saved models", e);
        }
        try {
            File promptStudiosFolder = ApplicationConfigurator.getFile("prompt-studios", projectKey);
            // isDirectory() is false for a missing path, so this matches the exists() &&
            // isDirectory() checks used elsewhere.
            if (promptStudiosFolder.isDirectory()) {
                DKUFileUtils.forceDelete(promptStudiosFolder);
            }
        } catch (Exception e) {
            logger.warn("Failed to clear prompt studios", e);
        }
        try {
            File agentToolsFolder = ApplicationConfigurator.getFile("agent-tools", projectKey);
            if (agentToolsFolder.isDirectory()) {
                DKUFileUtils.forceDelete(agentToolsFolder);
            }
        } catch (Exception e) {
            logger.warn("Failed to clear agent tools", e);
        }
        try {
            File agentSkillsFolder = ApplicationConfigurator.getFile("agent-skills", projectKey);
            if (agentSkillsFolder.isDirectory()) {
                DKUFileUtils.forceDelete(agentSkillsFolder);
            }
        } catch (Exception e) {
            logger.warn("Failed to clear agent skills", e);
        }
        // Delete model evaluation store managed folders
        try {
            File modelEvaluationStoresFolder = ApplicationConfigurator.getFile("model_evaluation_stores", projectKey);

            if (modelEvaluationStoresFolder.exists() && modelEvaluationStoresFolder.isDirectory()){
                DKUFileUtils.forceDelete(modelEvaluationStoresFolder);
            }
        } catch (Exception e) {
            logger.warn("Failed to clear model evaluation stores", e);
        }

        // Delete analysis data and models
        try {
            File analysisDataFolder = ApplicationConfigurator.getFile("analysis-data", projectKey);
            if (analysisDataFolder.exists() && analysisDataFolder.isDirectory()) {
                DKUFileUtils.forceDelete(analysisDataFolder);
            }
        } catch (Exception e) {
            logger.warn("Failed to clear analysis data and models", e);
        }

        // Delete dataset resources
        try {
            File datasetResourcesFolder = ApplicationConfigurator.getFile("dataset_resources", projectKey);
            if (datasetResourcesFolder.exists() && datasetResourcesFolder.isDirectory()) {
                DKUFileUtils.forceDelete(datasetResourcesFolder);
            }
        } catch (Exception e) {
            logger.warn("Failed to clear dataset resources", e);
        }

        // Delete project libs
        try {
            File projectLibFolder = ApplicationConfigurator.getFile("lib", "projects", projectKey);
            if (projectLibFolder.exists() && projectLibFolder.isDirectory()) {
                DKUFileUtils.forceDelete(projectLibFolder);
            }
        } catch (Exception e) {
            logger.warn("Failed to clear project libs", e);
        }

        // Delete code studio resources data
        try {
            File codeStudioLibFolder = ApplicationConfigurator.getFile("lib", "code_studio", projectKey);
            if (codeStudioLibFolder.exists() && codeStudioLibFolder.isDirectory()) {
                DKUFileUtils.forceDelete(codeStudioLibFolder);
            }
        } catch (Exception e) {
            logger.warn("Failed to clear Code Studio resources data", e);
        }

        // Delete the project's folder in tmp/
        try {
            // Unlike the other lookups, the project key is joined into a single path string here.
            File tmpFolder = ApplicationConfigurator.getFile("tmp/"+ projectKey);
            if(tmpFolder.exists() && tmpFolder.isDirectory()) {
                DKUFileUtils.forceDelete(tmpFolder);
            }
        } catch (Exception e) {
            logger.warn("Failed to delete files in tmp/", e);
        }

        // Delete webapp runs folders for this project
        try {
            File webappRunsFolder = ApplicationConfigurator.getFile("webappruns", projectKey);
            if (webappRunsFolder.exists() && webappRunsFolder.isDirectory()) {
                DKUFileUtils.forceDelete(webappRunsFolder);
            }
        } catch (Exception e) {
            logger.warn("Failed to clear webapp runs", e);
        }

        // Delete code studio runs folders / backends for this project
        try {
            File csioRunsFolder = ApplicationConfigurator.getFile("code_studios", "exec", projectKey);
            if (csioRunsFolder.exists() && csioRunsFolder.isDirectory()) {
                DKUFileUtils.forceDelete(csioRunsFolder);
            }
        } catch (Exception e) {
            logger.warn("Failed to clear code studio runs", e);
        }

        // Logs are kept by default so job and scenario history can outlive the project.
        if (clearJobAndScenarioLogs) {
            // Delete job logs
            try {
                File jobsLogFolder = FlowJobUtils.jobsFolder(projectKey);

                if (jobsLogFolder.exists() && jobsLogFolder.isDirectory()) {
                    DKUFileUtils.forceDelete(jobsLogFolder);
                }
            } catch (Exception e) {
                logger.warn("Failed to clear job logs", e);
            }

            // Delete scenario logs
            try {
                File scenariosLogFolder = ApplicationConfigurator.getFile("scenarios", projectKey);

                if (scenariosLogFolder.exists() && scenariosLogFolder.isDirectory()) {
                    DKUFileUtils.forceDelete(scenariosLogFolder);
                }
            } catch (Exception e) {
                logger.warn("Failed to clear scenario logs", e);
            }
        }
    }
}
