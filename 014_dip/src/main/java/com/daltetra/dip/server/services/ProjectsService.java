/*
 * Creates, saves and deletes project configurations, decides what a user may see or do on projects
 * and on objects shared between projects, and builds the project summaries used by listings,
 * search results and the homepage. Saves go through saveInternal, which normalises permissions,
 * runs custom policy hooks, writes through projectsDAO and queues change events for after the
 * transaction. Deletion is staged: rights and blocking references are checked, data and runtime
 * resources are cleared, side files are removed, and then the configuration is deleted in one
 * write transaction. Many methods take the current transaction from TransactionContext, so callers
 * must open one first.
 */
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
import com.daltetra.dip.coremodel.Checklist;
import com.daltetra.dip.coremodel.SerializedProject.ProjectAppType;
import com.daltetra.dip.coremodel.SerializedProject.ProjectType;
import com.daltetra.dip.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.UserSettingsService.UserSettings;
import com.daltetra.dip.webapps.WebApp;
import java.net.URISyntaxException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import org.eclipse.jgit.api.errors.GitAPIException;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.exceptions.ForbiddenObjectException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ActionType;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import com.daltetra.dip.coremodel.SerializedProject.ProjectDashboardAuthorizations;
import com.daltetra.dip.coremodel.SerializedProject.ReaderAuthorization;
import com.daltetra.dip.coremodel.SerializedProject.ReaderAuthorization.Mode;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.security.Privileges.LabelingLevelPrivilegeType;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.notifications.emails.AbstractInviteEmailSendService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelib.com.google.common.collect.Multimap;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import java.util.Collection;
import java.util.HashMap;
import java.util.Objects;
import java.util.stream.Collectors;
import org.jspecify.annotations.Nullable;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedProject.ProjectSettings;
import com.daltetra.dip.dataflow.ProjectFlowGraph;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.exceptions.DKUSecurityRuntimeException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.llm.logging.LLMInteractionLoggingWriteAsUserUpdater;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.projects.ProjectCodes;
import com.daltetra.dip.server.notifications.backend.ProjectPermissionsChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ProjectEditSubtype;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import java.io.File;
import java.util.stream.Stream;
import org.apache.commons.lang.BooleanUtils;
import com.daltetra.dip.code.AutomationNodeManagedEnvUtils;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.google.common.base.Preconditions;
import com.google.gson.reflect.TypeToken;
import com.daltetra.dip.activity.GitCommitsAnalyzer;
import com.daltetra.dip.activity.IDSSUsageStatsInternalDB;
import com.daltetra.dip.activity.ProjectActivitySummaryBuilder;
import com.daltetra.dip.badges.TypeBadge;
import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.ObjectCompleteMetadata;
import com.daltetra.dip.git.IProjectCommitModeService;
import com.daltetra.dip.metrics.ChecksSet;
import com.daltetra.dip.metrics.ProbesSet;
import com.daltetra.dip.security.model.PublicUser;
import com.google.common.collect.Sets;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;

/**
 * Project listing, summaries and per-project object counts, with the permission checks applied for
 * a given user.
 *
 * When several IProjectsService beans exist, Spring injects this one wherever the type alone is
 * requested.
 */
@Primary
@Service
public class ProjectsService implements IProjectsService {
	/**
	 * Logger for the "dku.projects" category; the deletion and cleanup steps log the failures they
	 * catch here as warnings, so this is where to look when a deletion left something behind.
	 */
	private static final DKULogger logger = DKULogger.getLogger("dku.projects");

    /**
     * Removes the project's directory under "ai-assistants" in a write transaction of its own,
     * opened as the logged-in user and separate from the one that later deletes the configuration.
     * A commit is made only when that directory exists, so a project without such files adds no
     * commit. A blank key fails the precondition with IllegalArgumentException after the
     * transaction was opened, and try-with-resources still closes it.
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
     * Synchronous deletion with isAppTestInstance false, so the final commit uses the plain
     * "Deleted project" message. The returned value is the DeletionResult itself: its messages
     * explain a refusal, and its success flag is true only when the configuration was deleted and
     * committed.
     */
    public InfoMessage.InfoMessages projectDeletionAttempt(AuthCtx authCtx, String projectKey, boolean clearManagedDatasets, boolean clearOutputManagedFolders, boolean clearManagedKnowledgeBanks, boolean clearJobAndScenarioLogs) throws Exception {
        return this.projectDeletionAttempt(authCtx, projectKey, clearManagedDatasets, clearOutputManagedFolders, clearManagedKnowledgeBanks, clearJobAndScenarioLogs, false);
    }

    /**
     * Runs the same deletion inside a future thread built with the caller's authCtx, and returns
     * the FutureResponse from futureService.runFuture instead of the messages. The anonymous
     * SimpleFutureThread declares itself non-abortable and labels its payload with the project
     * key. Its compute opens a progress state of 4.0 units, which the deletion advances one unit
     * at a time. As in the six-argument form, isAppTestInstance is fixed to false.
     */
    public FutureResponse<InfoMessage.InfoMessages> projectDeletionAttempt_NonAbortable(AuthCtx authCtx, String projectKey, boolean clearManagedDatasets, boolean clearOutputManagedFolders, boolean clearManagedKnowledgeBanks, boolean clearJobAndScenarioLogs) throws Exception {
        SimpleFutureThread<InfoMessage.InfoMessages> ft = new SimpleFutureThread<InfoMessage.InfoMessages>(authCtx) {
            @Override
            public boolean abortable() {
                // Returning false marks this future as one that cannot be aborted once it is
                // running.
                return false;
            }

            @Override
            public FuturePayload getPayload() {
                // The payload names the kind of action and carries a readable label with the
                // project key.
                return FuturePayload.newSimple("delete_project", "Delete project " + projectKey);
            }

            @Override
            protected InfoMessage.InfoMessages compute() throws Exception {
                // Four units, because the deletion calls FutureProgress.incrementState(1) four
                // times: after the checks, after the per-object data clearing, after the service
                // and file cleanups, and after the final commit. Try-with-resources closes the
                // state whether the deletion returns or throws.
                try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Delete project", 4.0, FutureProgressState.StateUnit.NONE)) {
                    return ProjectsService.this.projectDeletionAttempt(authCtx, projectKey, clearManagedDatasets, clearOutputManagedFolders, clearManagedKnowledgeBanks, clearJobAndScenarioLogs, false);
                }
            }
        };
        // The anonymous TypeToken subclass keeps the full generic type
        // FutureResponse<InfoMessages> at runtime, which a plain class literal cannot express.
        return futureService.runFuture(ft, 0, new TypeToken<FutureResponse<InfoMessage.InfoMessages>>(){});
    }

    /**
     * Stages in order: ADMIN and deletability checks in a read transaction; a stop if the result
     * holds any message; clearing of datasets, labeling tasks, knowledge banks, agent reviews,
     * output folders, notebooks and assistant files; cleanup in other services; removal of side
     * files; and the configuration removal, committed in one write transaction. A refused deletion
     * returns with success false and nothing touched. An exception from a step without its own try
     * ends the method with earlier steps done and the configuration still in place.
     */
    public InfoMessage.InfoMessages projectDeletionAttempt(AuthCtx authCtx, String projectKey, boolean clearManagedDatasets, boolean clearOutputManagedFolders, boolean clearManagedKnowledgeBanks, boolean clearJobAndScenarioLogs, boolean isAppTestInstance) throws Exception {
        TaggableObjectsDeletionService.DeletionResult dr;
        try (Transaction t = transactionService.beginRead();
             FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Check if deletion is possible")) {
            // A missing ADMIN privilege throws DKUSecurityException here, before any data or file
            // is touched; try-with-resources closes the read transaction.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.ADMIN});
            // Passing true asks for the managed datasets, output managed folders and managed
            // knowledge banks to be stored in the result, ready for the clearing steps below; they
            // are stored only when no blocking message was found.
            dr = checkProjectDeletability(projectKey, true);
        }
        FutureProgress.incrementState(1);
        // Any message in the result blocks the deletion, not only fatal ones; every stage below is
        // then skipped and the result returns with success left false.
        if (! dr.anyMessage) {
            // Test-harness switch: when set, the deletion fails right after the checks, before any
            // data has been cleared.
            boolean throwSomething = DKUApp.getParams().getBoolParam("test.harness.projectDeletion.throwException", false);
            if (throwSomething) throw new RuntimeException("Test: fail the deletion");
            // Datasets are cleared first, and each dataset's result is merged into dr. The later
            // clear helpers test dr.anyMessage again on entry. If merging sets it, labeling tasks,
            // knowledge banks, agent reviews and folders are not cleared, while the rest of the
            // deletion still runs.
            clearProjectDatasets_NT(authCtx, dr, clearManagedDatasets);
            // Add some throttling artificially for unit test purpose
            long throttle = DKUApp.getParams().getLongParam("test.harness.projectDeletion.throttleMS", 0);
            if (throttle > 0) DKUtils.unsafeSleep(throttle);

            // The helpers work on the lists that checkProjectDeletability stored in dr, so they
            // act on the objects as they were when the check ran, not on a fresh listing.
            clearLabelingTasks_NT(dr);
            clearProjectManagedKnowledgeBanks_NT(authCtx, dr, clearManagedKnowledgeBanks);
            clearAgentReview_NT(dr);
            clearProjectManagedFolders_NT(authCtx, dr, clearOutputManagedFolders);
            // Active Jupyter sessions of the project are unloaded before the notebook output files
            // are deleted; an I/O failure while listing the sessions propagates and stops the
            // deletion here.
            unloadAndDeleteProjectNotebooks(projectKey);
            deleteAiAssistantsProjectFiles(authCtx, projectKey);
            // Second progress unit: the per-object data has been cleared.
            FutureProgress.incrementState(1);
            scenarioReportsService.invalidateCachedReportsForProject(projectKey);
            // Each of the following cleanups sits in its own try, so one failing service is only
            // logged and does not stop the deletion. Several of them catch only CodedSQLException,
            // so any other exception from those calls still propagates and ends the deletion
            // before the configuration is removed.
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
            // Code studios are stopped with the caller's authCtx and 1000L*30, that is 30000, as
            // the last argument; any Exception is caught and logged, as for webapps.
            try { codeStudioRuntimeManager.stopAll(authCtx, projectKey, 1000L*30); }
            catch (Exception e) { logger.warn("Failed to stop code studios for project " + projectKey, e); }
            try { continuousActivitiesManager.stopAll_NT(projectKey); }
            catch (Exception e) { logger.warn("Failed to stop continuous activities for project " + projectKey, e); }
            // Bundles, reports, wiki, standards results and the per-project folders are removed
            // here; job and scenario logs go only when clearJobAndScenarioLogs is true.
            clearProjectRelatedFiles_NT(projectKey, clearJobAndScenarioLogs);
            FutureProgress.incrementState(1);

            // deleteProject finds this write transaction through TransactionContext.retrieveWrite,
            // so it must run inside this block. The directory removal and the events queued with
            // publishAfterTransaction belong to this transaction and take effect with its commit.
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                deleteProject(authCtx, projectKey);
                // App test instances commit with a different message and extra commit arguments;
                // other deletions use the plain one-argument commit.
                if (isAppTestInstance) {
                    t.commit("Delete the test project " + projectKey, 60000, MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
                } else {
                    t.commit("Deleted project " + projectKey);
                }
            }
            FutureProgress.incrementState(1);
            // success is set only here, after the commit returned, so a caller can tell a
            // completed deletion from a refused or interrupted one.
            dr.success = true;
        }
        return dr;
    }

    /**
     * Removes the project's configuration and registrations inside the current write transaction,
     * which the caller must have opened; it checks neither permissions nor deletability. The
     * ProjectBeingDeletedContext opened for the key stays open for the whole removal and is closed
     * by try-with-resources even when the removal throws.
     */
    public void deleteProject(AuthCtx authCtx, String projectKey) throws Exception {
        try (TaggableObjectChangedEvent.ProjectBeingDeletedContext ctx = new TaggableObjectChangedEvent.ProjectBeingDeletedContext(projectKey)) {
            deleteProjectInternal(authCtx, projectKey);
        }
    }

    /**
     * Steps in order: collect related projects while the configuration still exists, unregister
     * each dataset, remove this project from upstream exposure rules, read the active bundle id,
     * delete the project directory, drop webapps and continuous activities, invalidate caches,
     * queue a PROJECT_DELETE event, notify apps, folders and workspaces, and on an automation node
     * register a post-commit code env cleanup. Failures in the first three steps are logged and
     * skipped; later failures propagate.
     */
    private void deleteProjectInternal(AuthCtx authCtx, String projectKey) throws Exception {
        // Collect related projects before the project is deleted
        Set<String> relatedProjectsUpstream = new HashSet<>();
        Set<String> relatedProjects = new HashSet<>();
        try {
            SerializedProject serializedProject = getOrNullUnsafe(projectKey); // non-checking getter
            // relatedProjectsUpstream keeps only upstream projects, relatedProjects also gets the downstream ones
            relatedProjects = collectRelatedProjects(serializedProject, false, true);
            relatedProjectsUpstream = new HashSet<>(relatedProjects);
            // Worked example: if project A exposes something to this project P and P exposes
            // something to B, the first call gives {A}, the copy keeps {A} for the unsharing
            // below, and this call adds B, so the event gets {A, B}. Any exception here, a missing
            // configuration included, is logged and the sets stay as they were at that moment.
            collectRelatedProjects(serializedProject, true, false, relatedProjects);
        } catch (Exception e) {
            logger.warn("Failed to collect related projects for " + projectKey + ". Proceed with project deletion.", e);
        }
        // Unregister datasets
        for (Dataset dataset : datasetAccessService.list(projectKey)) {
            try {
                // Each dataset goes through the deletion service and then has its saved definition
                // removed; a failure on one dataset is logged and the loop moves on to the next.
                datasetDeletionService.performDeletion(dataset, null, authCtx, true);
                datasetSaveService.delete(projectKey, dataset.getName(), false);
            } catch (Exception e) {
                logger.warn("Failed to delete dataset '" + dataset.getName() + "'. Proceed with project deletion.", e);
            }
        }

        // Unregister from upstream projects
        try {
            // One try wraps the whole loop, so the first failing upstream project stops the
            // unsharing for the projects not yet processed. The project's own key is skipped.
            for (String upstreamProjectKey : relatedProjectsUpstream) {
                if (upstreamProjectKey.equals(projectKey)) {
                    continue;
                }
                // Each upstream project is reloaded with getMandatory, loses every exposure rule
                // that targets this project, and is saved as EXPOSED_ONLY, which makes
                // saveInternal collect its downstream projects for its own change event.
                SerializedProject writableSp = getMandatory(upstreamProjectKey);
                writableSp.exposedObjects.removeAllExpositionToTarget(projectKey);
                save(writableSp, TaggableObjectChangedEvent.ProjectEditSubtype.EXPOSED_ONLY);
            }
        } catch (Exception e) {
            logger.warn("Failed to unshare from upstream projects. Proceed with project deletion.", e);
        }

        // The active bundle id is read before the project directory is deleted and is handed to
        // the post-commit cleanup. It is null when CommonBundleUtils rejects the key with
        // IllegalArgumentException, and then no code env cleanup is registered.
        final String bundleId = getActiveBundleNoThrow(projectKey);

        RWTransactionRef t = TransactionContext.retrieveWrite();
        // The removal is recorded in the current write transaction and takes effect with its
        // commit; projectDirectory throws IllegalArgumentException for a blank key.
        t.deleteDirectory(projectDirectory(projectKey));

        // Shut down the project's webapps
        webAppsService.deleteForProject(projectKey);

        // Shutdown continuous activities
        continuousActivitiesManager.deleteForProject(projectKey);

        // Called without a project key, unlike the per-project invalidation in saveInternal.
        flowGraphService.invalidateCache();
        articlesCacheService.invalidateCacheForProject(projectKey);
        // The event carries the related-project set gathered at the start of this method, and
        // publishAfterTransaction holds it until the transaction ends.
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
            // The lambda captures authCtx, the key and the bundle id read earlier; it runs only
            // after the transaction commits, and logs its own failures instead of throwing.
            t.onPostCommit(() -> cleanupAutomationNodeCodeEnv(authCtx, projectKey, bundleId));
        }
    }

    /**
     * Of the code envs listed for the project and bundle, only those with deployment mode
     * AUTOMATION_VERSIONED are touched: their Jupyter support is removed and then the bundle is
     * unlinked. The two calls have separate try blocks, so a caught failure in the Jupyter removal
     * still lets the unlink run, and a caught failure on one env does not stop the others. A
     * failure to list the envs is logged and nothing is cleaned.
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
     * Returns the active bundle id, or null when CommonBundleUtils throws
     * IllegalArgumentException; an IOException is left to the caller.
     */
    private static String getActiveBundleNoThrow(String projectKey) throws IOException {
        try {
            return CommonBundleUtils.getActiveBundleId(projectKey);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Removes the side data stored per project key. Each folder deletion has its own try, so a
     * failure is logged and the next folder is still tried. The reports, wiki and standards calls
     * are not wrapped, so an unchecked exception from one of them ends the method before the
     * folders below are touched.
     */
    public void clearProjectRelatedFiles_NT(String projectKey, boolean clearJobAndScenarioLogs) {
        try {
            // The node type decides which bundle service is asked to delete the project's bundles;
            // any failure is logged.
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
            // Each folder path comes from ApplicationConfigurator.getFile, with the project key as
            // the last segment. A folder is deleted only when the path is an existing directory,
            // so a plain file or a missing path is left alone.
            File savedModelsFolder = ApplicationConfigurator.getFile("saved_models", projectKey);

            if (savedModelsFolder.exists() && savedModelsFolder.isDirectory()){
                DKUFileUtils.forceDelete(savedModelsFolder);
            }
        } catch (Exception e) {
            logger.warn("Failed to clear saved models", e);
        }
        try {
            File promptStudiosFolder = ApplicationConfigurator.getFile("prompt-studios", projectKey);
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
            // Here the path is passed as a single "tmp/KEY" segment instead of separate segments.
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

        // Job and scenario logs are removed only on request; otherwise they stay on disk under the
        // project key.
        if (clearJobAndScenarioLogs) {
            // Delete job logs
            try {
                // The job log folder comes from FlowJobUtils.jobsFolder instead of getFile, but
                // the existence and directory check is the same.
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

    /**
     * Shared save path for create, save and setPermissions. It reads the stored version, lets
     * tagging handle the update, collects related projects as the edit subtype asks, fills null
     * settings and tags, and sets the write-as-user of interaction logging. Except for UPGRADE, it
     * then normalises permissions and runs custom policy hooks before the DAO save. After the save
     * it runs whatever license check, diff publication, change event and tag indexing the subtype
     * allows. It needs a write transaction from TransactionContext and returns the object it
     * received.
     */
    private SerializedProject saveInternal(SerializedProject project,
            ProjectEditSubtype projectEditSubtype, boolean skipLicenseCheck) throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException {
        // The stored version is read before anything is written. It is null for a new project, and
        // it serves for the exposure comparison, the logging-selection comparison, the metadata
        // diff and the related-project set.
        final SerializedProject preExisting = getOrNull(project.projectKey);
        RWTransactionRef t = TransactionContext.retrieveWrite();

        taggableObjectsService.handleUpdate(project, preExisting);

        Set<String> relatedProjects = null;

        boolean collectDownstream = false;
        boolean collectUpstream = false;
        // Which related projects to gather: UNKNOWN gathers both directions, PERMISSIONS_ONLY
        // gathers upstream only, and the three exposure-related subtypes gather downstream only.
        // Every other subtype gathers none, which leaves relatedProjects null, so the event below
        // carries no related projects.
        switch (projectEditSubtype) {
        case UNKNOWN: collectDownstream = collectUpstream = true; break;
        case PERMISSIONS_ONLY: collectUpstream = true; break;
        case EXPOSED_ONLY:
        case QUICK_SHARE_ONLY:
        case LOCAL_SETTINGS_AND_EXPOSED_ONLY: collectDownstream = true; break;
        default: break;
        }

        if (collectDownstream || collectUpstream) {
            relatedProjects = collectRelatedProjects(project, collectDownstream, collectUpstream);
            // Gathering from the stored version as well keeps projects that are no longer related.
            // Example: if the project exposed to B before and exposes to C now, an EXPOSED_ONLY
            // save yields {B, C}, so B still appears in the event.
            if (preExisting != null) {
                collectRelatedProjects(preExisting, collectDownstream, collectUpstream, relatedProjects);
            }
        }

        // Defaults for settings and tags are set on the incoming object before the code below
        // reads them.
        if (project.settings == null) {
            project.settings = new ProjectSettings();
        }
        if (project.tags == null) {
            project.tags = new ArrayList<>();
        }

        SavedModel.LLMInteractionLoggingSelection preExistingAgentInteractionLoggingSelection = preExisting != null ?
                preExisting.settings.agentInteractionLoggingSelection :
                null;
        // For a new project the selection is compared with null, for which equals returns false
        // under the Object contract. The flag is then true, and the new project's flow graph cache
        // entry is invalidated after the save.
        boolean agentInteractionLoggingSelectionChanged = !project.settings.agentInteractionLoggingSelection.equals(preExistingAgentInteractionLoggingSelection);

        // fix write-as-user to match the writing user, to remove ambiguity
        updateWriteAsUserInInteractionLoggingSettings(t.getUser(), project.settings, preExisting != null ? preExisting.settings : null);

        // UPGRADE saves skip pending-email conversion, invitation-status copying, permission
        // squashing and every custom policy hook, and further down the license check, diff, events
        // and tag indexing. Apart from the defaults and the write-as-user update above, the object
        // is stored as given.
        if (projectEditSubtype != ProjectEditSubtype.UPGRADE) {
            // Pending-email entries are first turned into user entries where exactly one user
            // matches, and invitation statuses are then copied from the stored version. Squashing
            // comes last, so converted entries can merge with existing entries for the same user.
            convertPendingUserEmailPermissionsIfMatchingUser(project);
            resolveInvitationEmailStatuses(project);
            try {
                // If squashing fails, the failure is logged and the permission list stays as
                // received.
                project.permissions = squashPermissions(project.permissions);
            } catch (Exception e) {
                // if anything goes wrong, don't change the permissions
                logger.warnV(e, "Failed to squash permissions for project %s", project.projectKey);
            }

            // The shared-items hook runs only when the exposed objects changed. Both null counts
            // as unchanged, one null and one not counts as changed, and otherwise equals decides.
            // A new project triggers the hook only when it has at least one exposed object.
            boolean afterEONull = project.exposedObjects == null;
            if (preExisting != null) {
                boolean beforeEONull = preExisting.exposedObjects == null;
                boolean exposedObjectsEquals =
                    (beforeEONull && afterEONull) ||
                    (!beforeEONull && preExisting.exposedObjects.equals(project.exposedObjects));

                if (!exposedObjectsEquals) {
                    customPolicyHooksRegistry.onPreSharedItemsSave(t.getUser(), preExisting, project);
                }
            } else if (!afterEONull && !project.exposedObjects.objects.isEmpty()) {
                customPolicyHooksRegistry.onPreSharedItemsSave(t.getUser(), null, project);
            }

            // The general pre-save hook runs for each non-UPGRADE save, with null as the previous
            // state for a new project.
            customPolicyHooksRegistry.onPreObjectSave(t.getUser(), preExisting, project);
        }
        // The DAO write happens for every subtype, UPGRADE included.
        projectsDAO.save(project);
        if (agentInteractionLoggingSelectionChanged) {
            // Only this project's flow graph cache entry is dropped, and only when the logging
            // selection changed.
            flowGraphService.invalidateCache(project.projectKey);
        }

        if (projectEditSubtype != ProjectEditSubtype.UPGRADE) {
            // License validation and the permissions-changed event happen only for
            // PERMISSIONS_ONLY and UNKNOWN saves, and skipLicenseCheck skips both together. The
            // check runs after the DAO write but in the same transaction. A LicenseLimitException
            // skips everything below and leaves commit or rollback to the caller's transaction
            // handling.
            if (!skipLicenseCheck && (projectEditSubtype == ProjectEditSubtype.PERMISSIONS_ONLY || projectEditSubtype == ProjectEditSubtype.UNKNOWN)) {
                limitsEnforcementService.checkPermissionChangeIsValid();
                pubSub.publishAfterTransaction(new ProjectPermissionsChangedEvent(project.projectKey, project.name));
            }

            // The diff compares the stored and new metadata on behalf of the writing user; for a
            // new project preExisting is passed as null.
            TaggableObjectDiffService.TaggableObjectsDiff diff = colaborativeMetadataDiffService.diff(preExisting, project, t.getUser().getIdentifier());

            // Metadata-change notifications are published after the transaction, except for
            // duplications and git imports.
            if (diff.metadataChanged() && projectEditSubtype != ProjectEditSubtype.DUPLICATION && projectEditSubtype != ProjectEditSubtype.GIT) {
                colaborativeMetadataDiffService.publishAfterTransaction(diff);
            }

            // We create an event unless it's a summary-only edit, a duplication, a git import
            // or a temporary app instance.
            if (projectEditSubtype != ProjectEditSubtype.SUMMARY_ONLY
                    && projectEditSubtype != ProjectEditSubtype.DUPLICATION
                    && projectEditSubtype != ProjectEditSubtype.GIT
                    && BooleanUtils.isNotTrue(project.isTemporaryAppInstance)) {
                TaggableObjectChangedEvent toce = new TaggableObjectChangedEvent(
                        TaggableType.PROJECT, project.projectKey, project.projectKey,
                        t.getUser(), ActionType.PROJECT_EDIT);
                toce.withProjectEditSubtype(projectEditSubtype);
                if (preExisting != null) {
                    toce.libDocumentationChanged = preExisting.settings.autogeneratedDocumentationEnabled != project.settings.autogeneratedDocumentationEnabled;
                }
                // relatedProjects is non-null only for the subtypes that gathered them in the
                // switch above.
                if (relatedProjects != null) {
                    logger.info("Emitting TOCE with related projects: " + StringUtils.join(relatedProjects, ","));
                    toce.relatedProjectsBeforeAndAfter = relatedProjects;
                }
                pubSub.publishAfterTransaction(toce);
            }

            // Tags are handed to the tagging service after each non-UPGRADE save, summary-only
            // edits included.
            taggingService.onObjectSaved(project.projectKey, project.tags);
        }

        return project;
    }

    /** Updates `writeAsUser` field stored in settings to the actually used value, to avoid ambiguity */
    private void updateWriteAsUserInInteractionLoggingSettings(AuthCtx authCtx, ProjectSettings currentSettings, @Nullable ProjectSettings previousSettings) throws DKUSecurityRuntimeException {
        SavedModel.LLMInteractionLoggingSettings currentLoggingSettings = currentSettings.agentInteractionLoggingSelection.getExplicitSettings();
        if (currentLoggingSettings == null) {
            // we only update configuration if settings are explicitly present
            return;
        }

        SavedModel.LLMInteractionLoggingSettings previousLoggingSettings;
        // Previous settings are null for a new project, and also when the previous selection holds
        // no explicit settings; both cases reach the updater as null.
        if (previousSettings == null) {
            previousLoggingSettings = null;
        } else {
            previousLoggingSettings = previousSettings.agentInteractionLoggingSelection.getExplicitSettings();
        }

        try {
            LLMInteractionLoggingWriteAsUserUpdater.updateWriteAsUser(authCtx, currentLoggingSettings, previousLoggingSettings);
        } catch (DKUSecurityException e) {
            // The checked DKUSecurityException is rethrown as the unchecked
            // DKUSecurityRuntimeException, which keeps the original as its cause.
            throw new DKUSecurityRuntimeException("Failed to update 'write-as-user' field in LLMInteractionLoggingSettings", e);
        }
    }

    /**
     * Pairs one input or output ref string with the recipe or labeling task that holds it, so the
     * deletability message can name the owner.
     */
    private record OwnedDep(TaggableObjectsService.TaggableObject owner, String dep) {
    }

    /**
     * Decides whether a project may be deleted. A fatal message is added for each recipe or
     * labeling task of another existing project whose input or output references an object that
     * this project exposes to that project. Without messages, the result also carries the lists
     * the deletion clears later: managed datasets, output managed folders and managed knowledge
     * banks when withDatasetsAndFolders is true, and labeling tasks and agent reviews in either
     * case. A missing project has no exposed objects, so nothing blocks it.
     */
    public TaggableObjectsDeletionService.DeletionResult checkProjectDeletability(String projectKey, boolean withDatasetsAndFolders) throws Exception {
        TaggableObjectsDeletionService.DeletionResult deletion = new TaggableObjectsDeletionService.DeletionResult();

        SerializedProject project = getOrNullUnsafe(projectKey);
        Map<String, Set<SmartObjectRef>> exposedObjectsByTargetProject = project == null
                ? Map.of()
                : project.exposedObjects.getByTargetProject();
        // The keys are read once into a set, so each target's existence is checked without another
        // listing.
        Set<String> existingProjectKeys = new HashSet<>(listProjectKeys());

        Map<AnyLoc, TaggableType> resolvedObjectTypesByLoc = new HashMap<>();
        Set<AnyLoc> unresolvedObjectTypesLocs = new HashSet<>();

        // Objects of other projects that reference objects shared by this project prevent its deletion.
        for (Map.Entry<String, Set<SmartObjectRef>> entry : exposedObjectsByTargetProject.entrySet()) {
            String targetProjectKey = entry.getKey();
            // Exposures to the project itself and to projects that no longer exist are skipped.
            if (StringUtils.equals(targetProjectKey, projectKey) || !existingProjectKeys.contains(targetProjectKey)) {
                continue;
            }

            Set<SmartObjectRef> exposedObjects = entry.getValue();
            // Only ids are collected here. The type of each referenced object is checked further
            // down, because the exposed set is matched by type and id together.
            Set<String> exposedObjectsIds = exposedObjects.stream().map(ref -> ref.objectId).collect(Collectors.toSet());
            // One stream of (owner, ref) pairs built from every recipe and labeling task of the
            // target project, covering flattened inputs and outputs, with null refs dropped.
            Stream.concat(
                recipesDAO.listUnsafe(targetProjectKey).stream().flatMap(recipe -> Stream.concat(
                    recipe.getFlatInputs().stream().map(ri -> ri.ref),
                    recipe.getFlatOutputs().stream().map(ro -> ro.ref)
                ).filter(Objects::nonNull).map(dep -> new OwnedDep(recipe, dep))),
                labelingTasksDAO.listUnsafe(targetProjectKey).stream().flatMap(task -> Stream.concat(
                    task.getFlatInputs().stream().map(input -> input.ref),
                    task.getFlatOutputs().stream().map(output -> output.ref)
                ).filter(Objects::nonNull).map(dep -> new OwnedDep(task, dep)))
            ).forEach(ownedDep -> {
                String dep = ownedDep.dep();
                TaggableObjectsService.TaggableObject owner = ownedDep.owner();
                // Refs are resolved relative to the target project, so a ref to one of this
                // project's objects resolves to a location whose project key is this project.
                AnyLoc loc = AnyLoc.resolveSmart(targetProjectKey, dep);
                // Skipped: refs into other projects, ids that this project does not expose to the
                // target, and locations whose type lookup already failed once.
                if (!StringUtils.equals(loc.getProjectKey(), projectKey) || !exposedObjectsIds.contains(loc.getId()) || unresolvedObjectTypesLocs.contains(loc)) {
                    return;
                }

                try {
                    TaggableType objectType = resolvedObjectTypesByLoc.get(loc);
                    // The object type is looked up once per location through
                    // computableFromRefService and cached, so many recipes reading the same shared
                    // object cost one lookup.
                    if (objectType == null) {
                        objectType = computableFromRefService.getUnsafe(targetProjectKey, dep).getType().toTaggableType();
                        resolvedObjectTypesByLoc.put(loc, objectType);
                    }
                    SmartObjectRef objectRef = SmartObjectRef.localRef(objectType, loc.getId());
                    // The ref must match an exposed entry by both type and id; an object whose id
                    // is exposed but under another type does not block.
                    if (exposedObjects.contains(objectRef)) {
                        // The message names the owner's type, its project key and display name,
                        // and the referenced object's type and full name, so each blocking
                        // reference can be traced to one recipe or task.
                        deletion.withFatalV(ProjectCodes.ERR_PROJECT_CANNOT_DELETE, "%s \"%s.%s\" references the %s \"%s\"",
                            StringUtils.capitalize(owner.getTaggableType().toHumanReadableString()), owner.getProjectKey(), owner.getDisplayName(),
                            objectRef.objectType.toHumanReadableString(), loc.getFullName());
                    }
                } catch (IOException | IllegalArgumentException e) {
                    unresolvedObjectTypesLocs.add(loc);
                    logger.warn("Failed to inspect shared object ref \"" + dep + "\" from project " + targetProjectKey + " while checking deletability of project " + projectKey, e);
                }
            });
        }

        // The clearing lists are filled only when nothing blocks, so a refused deletion carries no
        // objects to clear.
        if (withDatasetsAndFolders && !deletion.anyMessage) {
            deletion.delayedClearManagedDatasets = datasetAccessService.list(projectKey);
            deletion.delayedClearOutputManagedFolders = getOutputManagedFolders(projectKey);
            deletion.delayedClearManagedKnowledgeBanks = getManagedKnowledgeBanks(projectKey);
        }
        if (!deletion.anyMessage) {
            // Labeling tasks and agent reviews are listed even when withDatasetsAndFolders is
            // false.
            deletion.delayedClearLabelingTasks = labelingTasksDAO.list(projectKey);
            deletion.delayedClearAgentReviews = agentReviewsDAO.list(projectKey);
        }
        return deletion;
    }

    /**
     * Output managed folders are the managed folders of the project that have at least one
     * predecessor in the project flow graph, which is requested with true as its second argument.
     */
    private List<ManagedFolder> getOutputManagedFolders(String projectKey) throws IOException {
        ProjectFlowGraph projectGraph = flowGraphService.getProjectGraph(projectKey, true);
        return managedFolderDAO.list(projectKey).stream().filter(folder -> isOutputOfRecipe(folder, projectGraph)).collect(Collectors.toList());
    }

    private List<RetrievableKnowledge> getManagedKnowledgeBanks(String projectKey) throws IOException {
        return retrievableKnowledgeDAO.list(projectKey).stream().filter(kb -> kb.managed).toList();
    }

    /**
     * A folder absent from the graph does not count as an output, and neither does one with no
     * predecessors.
     */
    private boolean isOutputOfRecipe(ManagedFolder folder, ProjectFlowGraph projectGraph) {
        FlowManagedFolder flowManagedFolder = projectGraph.getFolder(folder.projectKey, folder.id);
        return flowManagedFolder != null && !flowManagedFolder.getPredecessors().isEmpty();
    }

    /**
     * Clears each listed dataset through clearDatasetForDeletion_NT, inside a progress state sized
     * to the list and advanced by one per dataset. clearManagedDatasets sets both the
     * metastore-drop and data-drop options, so with false the datasets are still processed but
     * with both drops off. Each result is merged into the deletion result, and the loop goes on
     * whatever that result contains.
     */
    private void clearProjectDatasets_NT(AuthCtx authCtx, TaggableObjectsDeletionService.DeletionResult deletion, boolean clearManagedDatasets) throws Exception {
        if (!deletion.anyMessage && deletion.delayedClearManagedDatasets != null) {
            try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Delete dataset data", deletion.delayedClearManagedDatasets.size(), FutureProgressState.StateUnit.NONE)) {
                for (Dataset dataset : deletion.delayedClearManagedDatasets) {
                    TaggableObjectsDeletionService.DeletionOptions options = new TaggableObjectsDeletionService.DeletionOptions();
                    options.dropMetastoreTable = clearManagedDatasets;
                    options.dropData = clearManagedDatasets;
                    TaggableObjectsDeletionService.PreDeletionContext preDeletionContext = new TaggableObjectsDeletionService.PreDeletionContext();
                    // The context tells the deletion service that the whole project is being
                    // removed, and marks no dataset as the last item with data quality status from
                    // this project.
                    preDeletionContext.inProjectDeletion = true;
                    preDeletionContext.lastItemWithDQStatusFromThisProject = false;

                    TaggableObjectsDeletionService.DeletionResult datasetDeletion = datasetDeletionService.clearDatasetForDeletion_NT(
                            authCtx,
                            dataset,
                            options,
                            preDeletionContext
                    );
                    deletion.mergeFrom(datasetDeletion);
                    // A test-harness parameter can add a sleep after each dataset; its default of
                    // 0 means no sleep.
                    long throttle = DKUApp.getParams().getLongParam("test.harness.datasetDeletion.throttleMS", 0L);
                    if (throttle > 0) {
                        DKUtils.unsafeSleep(throttle);
                    }
                    FutureProgress.incrementState(1.0);
                }
            }
        }
    }

    /**
     * For each listed labeling task, its data is cleared for deletion and then its metadata table
     * is dropped, with one progress unit per task.
     */
    private void clearLabelingTasks_NT(TaggableObjectsDeletionService.DeletionResult deletion) throws Exception {
        if (!deletion.anyMessage && deletion.delayedClearLabelingTasks != null) {
            try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Delete labeling tasks data", deletion.delayedClearLabelingTasks.size(), FutureProgressState.StateUnit.NONE)) {
                for (LabelingTask labelingTask : deletion.delayedClearLabelingTasks) {
                    labelingTasksCRUDService.clearLabelingTaskForDeletion(labelingTask);
                    labelingTasksCRUDService.dropMetadataTable(labelingTask);
                    FutureProgress.incrementState(1.0);
                }
            }
        }
    }

    /**
     * Skipped entirely unless clearManagedKnowledgeBanks is true. Otherwise each listed managed
     * knowledge bank is deleted with the caller's rights and its messages are merged, with one
     * progress unit per bank.
     */
    private void clearProjectManagedKnowledgeBanks_NT(AuthCtx authCtx, TaggableObjectsDeletionService.DeletionResult deletion, boolean clearManagedKnowledgeBanks) throws Exception {
        if (!clearManagedKnowledgeBanks) return;
        if (!deletion.anyMessage && deletion.delayedClearManagedKnowledgeBanks != null) {
            try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Delete knowledge banks data", deletion.delayedClearManagedKnowledgeBanks.size(), FutureProgressState.StateUnit.NONE)) {
                for (RetrievableKnowledge kb : deletion.delayedClearManagedKnowledgeBanks) {
                    InfoMessages kbDeletion = kbDataService.delete(authCtx, kb);
                    deletion.mergeFrom(kbDeletion);
                    FutureProgress.incrementState(1.0);
                }
            }
        }
    }

    /**
     * Unlike the other clear steps, this one opens no progress state and merges no messages; each
     * listed agent review is cleared by project key and id.
     */
    private void clearAgentReview_NT(TaggableObjectsDeletionService.DeletionResult deletion) throws Exception {
        if (!deletion.anyMessage && deletion.delayedClearAgentReviews != null) {
            for (AgentReview agentReview : deletion.delayedClearAgentReviews) {
                agentReviewCRUDService.clearAgentReviewForDeletion(agentReview.projectKey, agentReview.id);
            }
        }
    }

    /**
     * Skipped unless clearOutputManagedFolders is true. Otherwise only the output managed folders
     * listed by the check are cleared, not every managed folder of the project.
     */
    private void clearProjectManagedFolders_NT(AuthCtx authCtx, TaggableObjectsDeletionService.DeletionResult deletion, boolean clearOutputManagedFolders) throws Exception {
        if (!clearOutputManagedFolders) return;
        if (!deletion.anyMessage && deletion.delayedClearOutputManagedFolders != null) {
            try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Delete managed folders data", deletion.delayedClearOutputManagedFolders.size(), FutureProgressState.StateUnit.NONE)) {
                for (ManagedFolder folder : deletion.delayedClearOutputManagedFolders) {
                    InfoMessages folderDeletion = managedFoldersService.clear(authCtx, folder);
                    deletion.mergeFrom(folderDeletion);
                    FutureProgress.incrementState(1.0);
                }
            }
        }
    }

    /**
     * Every active Jupyter session whose project key equals the deleted key is unloaded, and
     * sessions of other projects are left untouched. Then the folder of notebooks with outputs is
     * force-deleted if it exists; a failure there is logged.
     */
    private void unloadAndDeleteProjectNotebooks(String projectKey) throws IOException {
        for (JupyterUtils.ActiveSession activeSession : jupyterService.listActiveSessions()) {
            if (activeSession.projectKey.equals(projectKey)) {
                jupyterService.unloadSession(activeSession.sessionId);
            }
        }

        try {
            File outputsDir = jupyterService.getNotebooksWithOutputsDir(projectKey);
            if (outputsDir.exists()) {
                DKUFileUtils.forceDelete(outputsDir);
            }
        } catch (Exception e) {
            logger.warn("Failed to delete notebook with output cells files" + projectKey, e);
        }
    }

    /**
     * Trims and enriches one project entry of a search response in place. Without READ_DASHBOARDS,
     * the entry is cut down to a fixed list of keys, marked as limited, and told whether access
     * requests are enabled. Missing projects and app instances then return without image data;
     * other projects gain a color, a custom-image flag and, when the project asks for them,
     * initials. Image failures are only logged.
     */
    public void searchResultPostTreatment(AuthCtx authCtx, JsonObject projectSearchResponse) throws DKUSecurityException, IOException {
        String projectKey = projectSearchResponse.get("projectKey").getAsString();
        try (Transaction t = transactionService.beginRead()) {
            if (!permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS)) {
                // retainAll on the key set removes from the JSON object every property that is not
                // in this list.
                projectSearchResponse.keySet().retainAll(Lists.newArrayList("type", "projectKey", "id",
                    "name", "projectName", "description", "shortDesc",
                    "createdOn", "createdBy",
                    "tag", "owner"));
                projectSearchResponse.addProperty("onlyLimitedVisibility", true);
                // getMandatory is used here, so a missing project throws before the null check
                // below is reached.
                projectSearchResponse.addProperty("isAccessRequestsEnabled", isAccessRequestsEnabled(getMandatory(projectKey),
                    ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN()));
            }

            SerializedProject project = getOrNullUnsafe(projectKey);
            if (project == null || project.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE) {
                return;  // skip missing or app instance projects
            }
            try {
                ProjectImageInfo imageInfo = getProjectImageInfo(project);
                // The stored image color wins, and the generated default color is used when none
                // is set.
                projectSearchResponse.addProperty("color",
                    imageInfo.imgColor != null ? imageInfo.imgColor : imageInfo.defaultImgColor);
                projectSearchResponse.addProperty("hasCustomTotemImage", imageInfo.isProjectImg);
                // Initials are added only when showInitials is exactly TRUE; null counts as false.
                if (Boolean.TRUE.equals(imageInfo.showInitials)) {
                    projectSearchResponse.addProperty("initialsToDisplay", imageService.getProjectInitials(project.name));
                }
            } catch (Exception e) {
                logger.warn("Failed to enrich project search result image information for project: " + projectKey, e);
                // only logged, so that the search result is still returned
            }

        }
    }

    /**
     * Resolves the user from the request and delegates to the AuthCtx overload; objectType and
     * objectId may be null.
     */
    public void checkReadDashboardPerm(HttpServletRequest req, String projectKey, ITaggingService.@Nullable TaggableType objectType, @Nullable String objectId)
        throws IOException, DKUSecurityException {
        checkReadDashboardPerm(authService.getMandatoryUser(req), projectKey, objectType, objectId);
    }

    /**
     * Delegates to the permissions service; objectType and objectId may be null, as the
     * annotations allow.
     */
    public void checkReadDashboardPerm(AuthCtx authCtx, String projectKey, ITaggingService.@Nullable TaggableType objectType, @Nullable String objectId)
        throws DKUSecurityException {
        permissionsService.checkReadDashboardPermission(authCtx, projectKey, objectType, objectId);
    }

    /**
     * Resolves the user with getMandatoryUser and then checks the listed privileges;
     * checkPermNoXSRF below differs only in resolving the user with getMandatoryUserNoXSRF.
     */
    public void checkPerm(HttpServletRequest req, String projectKey, Privileges.ProjectLevelPrivilegeType... privileges) throws DKUSecurityException, IOException {
        AuthCtx u = authService.getMandatoryUser(req);
        permissionsService.checkProjectPrivileges(u, projectKey, privileges);
    }

    public void checkPermNoXSRF(HttpServletRequest req, String projectKey, Privileges.ProjectLevelPrivilegeType... privileges) throws IOException, DKUSecurityException {
        AuthCtx u = authService.getMandatoryUserNoXSRF(req);
        permissionsService.checkProjectPrivileges(u, projectKey, privileges);
    }

    /**
     * AuthCtx form of the check: it throws DKUSecurityException when the check fails and returns
     * nothing otherwise.
     */
    @Override
	public void checkPerm(AuthCtx authCtx, String projectKey, Privileges.ProjectLevelPrivilegeType... privileges) throws DKUSecurityException  {
        permissionsService.checkProjectPrivileges(authCtx, projectKey, privileges);
	}

    /**
     * Boolean form: it returns the answer instead of throwing when the privilege is missing,
     * though it can still throw DKUSecurityException.
     */
    public boolean hasPerm(AuthCtx authCtx, String projectKey, Privileges.ProjectLevelPrivilegeType privilege) throws DKUSecurityException {
        return permissionsService.hasProjectPrivilege(authCtx, projectKey, privilege);
    }

    /**
     * Checks the project privileges first and then the separate right to create active web
     * content, so both must pass.
     */
    public void checkPermAndCanCreateWebContent(AuthCtx authCtx, String projectKey, Privileges.ProjectLevelPrivilegeType... privileges) throws DKUSecurityException {
        permissionsService.checkProjectPrivileges(authCtx, projectKey, privileges);
        permissionsService.checkCanCreateActiveWebContent(authCtx);
    }

    /**
     * Decides whether user may replace the permission list of projectBefore with newPermissions.
     * ADMIN on the project allows any change. Otherwise EDIT_PERMISSIONS is required, and each
     * added, changed or removed entry is then checked, so that the user can only grant or revoke
     * the privileges they hold.
     */
    public void checkNonAdminCanSavePermissions(AuthCtx user, SerializedProject projectBefore, List<SerializedProject.PermissionItem> newPermissions) throws IOException, DKUSecurityException {
        if (permissionsService.hasProjectPrivilege(user, projectBefore, Privileges.ProjectLevelPrivilegeType.ADMIN)) {
            return;
        }
        if (!permissionsService.hasProjectPrivilege(user, projectBefore, Privileges.ProjectLevelPrivilegeType.EDIT_PERMISSIONS)) {
            // The exception carries the missing privilege's name under "requiredPrivileges".
            throw new UnauthorizedException("Action forbidden", "project-authorization-failure").with("requiredPrivileges", Privileges.ProjectLevelPrivilegeType.EDIT_PERMISSIONS.toString());
        }
        checkCanSaveNewPermissions(user, projectBefore, newPermissions);
    }

    /**
     * Pairs each new entry with an old entry for the same user, group or pending email, and checks
     * the change from old to new. Old entries left without a pair count as deleted and are checked
     * as a change to nothing. Null new entries are ignored.
     */
    private void checkCanSaveNewPermissions(
        AuthCtx user,
        SerializedProject projectBefore,
        List<SerializedProject.PermissionItem> newPermissions
    ) throws DKUSecurityException {
        // Every old entry starts as a deletion candidate; each one that gets paired below is taken
        // out again.
        Set<SerializedProject.PermissionItem> deletedPermissions = new HashSet<>(projectBefore.permissions);
        for (SerializedProject.PermissionItem newPermission : newPermissions) {
            if (newPermission == null) continue;
            // Pairing rule: same non-blank user, same non-blank group, or same non-blank pending
            // email ignoring case, with the first matching old entry winning. Example: a new entry
            // for group g1 pairs with the old g1 entry even when the list also holds user entries.
            SerializedProject.PermissionItem existingPermission = projectBefore.permissions.stream().filter(oldPerm -> oldPerm != null && ((StringUtils.isNotBlank(newPermission.user) && Objects.equals(oldPerm.user, newPermission.user)) || (StringUtils.isNotBlank(newPermission.group) && Objects.equals(oldPerm.group, newPermission.group)) || (StringUtils.isNotBlank(newPermission.pendingUserEmail) && StringUtils.equalsIgnoreCase(newPermission.pendingUserEmail, oldPerm.pendingUserEmail)))).findFirst().orElse(null);
            if (existingPermission != null) {
                deletedPermissions.remove(existingPermission);
            }
            checkCanSaveOrDeletePermission(user, projectBefore, existingPermission, newPermission);
        }
        // What remains are old entries with no counterpart, so all their privileges count as
        // removed.
        for (SerializedProject.PermissionItem deletedPermission : deletedPermissions) {
            checkCanSaveOrDeletePermission(user, projectBefore, deletedPermission, null);
        }
    }

    /**
     * For one entry change, the user must hold each privilege whose presence differs between old
     * and new. When EDIT_PERMISSIONS itself is added or removed, the user must also hold each
     * privilege the old entry had. Example: old entry READ_CONF, WRITE_CONF and EDIT_PERMISSIONS,
     * new entry READ_CONF and WRITE_CONF: EDIT_PERMISSIONS changes, so the user needs all three.
     * The first missing privilege throws.
     */
    private void checkCanSaveOrDeletePermission(
        AuthCtx user,
        SerializedProject projectBefore,
        SerializedProject.@Nullable PermissionItem existingPermission,
        SerializedProject.@Nullable PermissionItem newPermission
    ) throws DKUSecurityException {
        boolean modifiesEditPermissions = PermissionsService.permissionItemIncludes(existingPermission, Privileges.ProjectLevelPrivilegeType.EDIT_PERMISSIONS) != PermissionsService.permissionItemIncludes(newPermission, Privileges.ProjectLevelPrivilegeType.EDIT_PERMISSIONS);

        for (Privileges.ProjectLevelPrivilegeType privilege : Privileges.ProjectLevelPrivilegeType.values()) {
            boolean includesPermissionBefore = PermissionsService.permissionItemIncludes(existingPermission, privilege);
            boolean includesPermissionAfter = PermissionsService.permissionItemIncludes(newPermission, privilege);
            boolean needsPermission =
                (modifiesEditPermissions && includesPermissionBefore) || includesPermissionBefore != includesPermissionAfter;
            if (needsPermission && !permissionsService.hasProjectPrivilege(user, projectBefore, privilege)) {
                // Two messages: one for the EDIT_PERMISSIONS case on an entry that already had the
                // privilege, and one naming the single privilege that was added or removed.
                String errorMessage = (modifiesEditPermissions && includesPermissionBefore)
                    ? "You cannot add or remove EDIT_PERMISSIONS right of a user with more rights than yourself"
                    : String.format("You cannot add or remove the %s right since you do not have that right yourself", privilege);
                throw new DKUSecurityException(errorMessage);
            }
        }
    }

    /**
     * Saves with the license check enabled.
     */
    public InfoMessage.InfoMessages setPermissions(SerializedProject project) throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException {
        return setPermissions(project, false);
    }

    /**
     * Requires an existing project and saves it as PERMISSIONS_ONLY. When impersonation is enabled
     * and the project has a dataset of type "HDFS", it returns an info message that suggests an
     * ACL resync; otherwise the returned messages are empty.
     */
    public InfoMessage.InfoMessages setPermissions(SerializedProject project, boolean skipLicenseCheck) throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException {
        ErrorContext.check(projectExists(project.projectKey), "Project " + project.projectKey + " does not exist");
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        saveInternal(project, TaggableObjectChangedEvent.ProjectEditSubtype.PERMISSIONS_ONLY, skipLicenseCheck);

        if (impersonationResolverService.isEnabled()) {
            boolean hasHDFS = false;
            // The scan stops at the first HDFS dataset, since one is enough for the message.
            for (SerializedDataset sd : datasetsDAO.listUnsafe(project.projectKey)) {
                if ("HDFS".equals(sd.type)) {
                    hasHDFS = true;
                    break;
                }
            }
            if (hasHDFS) {
                ret.withInfo(UserCodes.INFO_USER_PROJECT_HDFS_ACL_RESYNC_REQUIRED,
                    "Project contains HDFS datasets. After a permission change, you should resync ACLs (Settings > ACLs resync)");
            }
            return ret;
        } else {
            return ret;
        }
    }

    /**
     * Grants dashboard read access to each email and user in the lists by editing sp.permissions
     * in place, without saving. An existing entry that matches the pending email or login and
     * lacks read access gets readDashboards set and its invitation status set to SENT. When no
     * entry matches, a new one is appended with the same two fields. Returns whether anything was
     * changed.
     */
    public boolean configurePermissionsForDashboardShare(SerializedProject sp, List<String> emails, List<String> users) {
        boolean permissionsModified = false;
        for (String invitedEmail : emails) {
            boolean emailAlreadyPresent = false;
            for (SerializedProject.PermissionItem permissionItem : sp.permissions) {
                if (permissionItem == null) continue;
                // Emails are compared with equals here, so case matters, unlike the pairing in
                // squashPermissions.
                if (invitedEmail.equals(permissionItem.pendingUserEmail)) {
                    emailAlreadyPresent = true;
                    // Entries that already had readDashboards are left as they were, invitation
                    // status included.
                    if (!permissionItem.readDashboards) {
                        permissionItem.readDashboards = true;
                        permissionItem.invitationEmailStatus = AbstractInviteEmailSendService.InvitationEmailStatus.SENT;
                        permissionsModified = true;
                    }
                }
            }
            if (!emailAlreadyPresent) {
                SerializedProject.PermissionItem newPermission = new SerializedProject.PermissionItem();
                newPermission.pendingUserEmail = invitedEmail;
                newPermission.readDashboards = true;
                newPermission.invitationEmailStatus = AbstractInviteEmailSendService.InvitationEmailStatus.SENT;
                sp.permissions.add(newPermission);
                permissionsModified = true;
            }
        }
        for (String invitedUser : users) {
            boolean userAlreadyPresent = false;
            for (SerializedProject.PermissionItem permissionItem : sp.permissions) {
                if (permissionItem == null) continue;
                if (invitedUser.equals(permissionItem.user)) {
                    userAlreadyPresent = true;
                    if (!permissionItem.readDashboards) {
                        permissionItem.readDashboards = true;
                        permissionItem.invitationEmailStatus = AbstractInviteEmailSendService.InvitationEmailStatus.SENT;
                        permissionsModified = true;
                    }
                }
            }
            if (!userAlreadyPresent) {
                SerializedProject.PermissionItem newPermission = new SerializedProject.PermissionItem();
                newPermission.user = invitedUser;
                newPermission.readDashboards = true;
                newPermission.invitationEmailStatus = AbstractInviteEmailSendService.InvitationEmailStatus.SENT;
                sp.permissions.add(newPermission);
                permissionsModified = true;
            }
        }
        return permissionsModified;
    }

    /**
     * Merges entries that refer to the same user, group or pending email (emails compared ignoring
     * case). The first entry is kept and later ones are folded into it with addPermissionsFrom.
     * Null entries are dropped, and a null list returns null. Example: [user u1 with READ_CONF,
     * group g1, user u1 with WRITE_CONF] becomes two entries, the first u1 entry with the second
     * one's privileges added, and g1. The kept entry objects are reused, not copied.
     */
    @VisibleForTesting
    public static List<SerializedProject.PermissionItem> squashPermissions(List<SerializedProject.PermissionItem> permissions) {
        if (permissions == null) return null;
        List<SerializedProject.PermissionItem> squashedPermissions = new ArrayList<>();
        for (SerializedProject.PermissionItem permission : permissions) {
            if (permission == null) continue;
            // Matching uses only the non-blank fields of the incoming entry, so two entries with
            // blank users are not paired through their user field.
            SerializedProject.PermissionItem existingPermission =
                squashedPermissions.stream()
                    .filter(item ->
                        (StringUtils.isNotBlank(permission.user) && Objects.equals(item.user, permission.user)) ||
                            (StringUtils.isNotBlank(permission.group) && Objects.equals(item.group, permission.group)) ||
                            (StringUtils.isNotBlank(permission.pendingUserEmail) && StringUtils.equalsIgnoreCase(permission.pendingUserEmail, item.pendingUserEmail))
                    )
                    .findFirst()
                    .orElse(null);
            if (existingPermission == null) {
                squashedPermissions.add(permission);
            } else {
                existingPermission.addPermissionsFrom(permission);
            }
        }
        return squashedPermissions;
    }

    /**
     * Turns pending-email entries into user entries when exactly one known user has that email, so
     * an entry granted by email becomes a user entry once an account carries that email. Nothing
     * happens when permissions by email are disabled in general settings or no entry has a pending
     * email. Zero matches leave the entry pending; several leave it pending with a warning. An
     * exception is logged, and entries not yet processed stay unchanged.
     */
    public void convertPendingUserEmailPermissionsIfMatchingUser(SerializedProject project) {
        if (project == null || project.permissions == null) return;
        try {
            List<SerializedProject.PermissionItem> pendingEmailPermissions = project.permissions.stream().filter(permission -> permission != null && StringUtils.isNotBlank(permission.pendingUserEmail)).collect(Collectors.toList());
            if (pendingEmailPermissions.isEmpty()) return;

            GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            if (!GeneralSettingsService.arePermissionsByEmailEnabled(generalSettings)) return;

            // The map is built from every user, and it is queried below with the email lower-cased
            // under Locale.ROOT, so the lookup does not depend on the server locale and one email
            // can yield several logins.
            Multimap<String, String> loginsByEmails = UsersService.buildLoginsByEmailMap(usersService.listUsersUnsafe());
            for (SerializedProject.PermissionItem permission : pendingEmailPermissions) {
                Collection<String> matchingUserLogins = loginsByEmails.get(permission.pendingUserEmail.toLowerCase(Locale.ROOT));
                if (matchingUserLogins.size() == 1) {
                    String login = matchingUserLogins.iterator().next();
                    PermissionsService.convertPendingPermissionItem(permission, login);
                } else if (matchingUserLogins.size() > 1) {
                    logger.warnV(
                        "Multiple users (%s) found for email %s, not converting permission %s in project %s.",
                        String.join(", ", matchingUserLogins),
                        permission.pendingUserEmail,
                        JSON.log(permission),
                        project.projectKey
                    );
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to convert pendingUserEmail permission for project " + project.projectKey, e);
        }
    }

    /**
     * Copies invitation email statuses from the stored version onto incoming pending-email entries
     * whose status is neither SENT nor FAILED; when no status is stored for the email, the
     * incoming one stays. Statuses are matched by lower-cased email. Nothing happens for a new
     * project, and a failure is logged without its exception.
     */
    void resolveInvitationEmailStatuses(SerializedProject sp) {
        try {
            @Nullable SerializedProject existingProject = getOrNullUnsafe(sp.projectKey);
            if (existingProject == null) return;

            Map<String, AbstractInviteEmailSendService.InvitationEmailStatus> statusesByEmail = new HashMap<>();
            // If the stored list holds two entries with the same email, the later entry's status
            // wins in the map.
            existingProject.permissions.stream()
                .filter(permission -> permission != null && permission.pendingUserEmail != null && permission.invitationEmailStatus != null)
                .forEach(permission -> statusesByEmail.put(permission.pendingUserEmail.toLowerCase(Locale.ROOT), permission.invitationEmailStatus));
            for (SerializedProject.PermissionItem permission : sp.permissions) {
                if (permission != null && permission.pendingUserEmail != null && !AbstractInviteEmailSendService.InvitationEmailStatus.SENT.equals(permission.invitationEmailStatus) && !AbstractInviteEmailSendService.InvitationEmailStatus.FAILED.equals(permission.invitationEmailStatus)) {
                    String normalizedEmail = permission.pendingUserEmail.toLowerCase(Locale.ROOT);
                    permission.invitationEmailStatus = statusesByEmail.getOrDefault(normalizedEmail, permission.invitationEmailStatus);
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to check for existing email permission statuses in project " + sp.projectKey);
        }
    }

    /**
     * Public form: returns a new set holding the related projects of the given project in the
     * chosen directions.
     */
    @Override
    public Set<String> collectRelatedProjects(SerializedProject project, boolean downstream, boolean upstream) throws IOException {
        Set<String> ret = new HashSet<>();
        collectRelatedProjects(project, downstream, upstream, ret);
        return ret;
    }

    /**
     * downstream adds each target project of this project's exposure rules. upstream scans all
     * projects and adds each one that has at least one rule targeting this project. At least one
     * direction must be chosen, which the assert checks only when assertions are enabled. Results
     * are added to into, so callers can accumulate over several calls.
     */
    private void collectRelatedProjects(SerializedProject project, boolean downstream, boolean upstream, Set<String> into) throws IOException {
        assert upstream || downstream;
        logger.debugV("Project save: collecting related projects of %s (up: %s, down: %s)", project.projectKey, upstream, downstream);
        if (downstream) {
            for (ExposedObject eo : project.exposedObjects.objects) {
                if (eo == null || eo.rules == null) continue;
                for (ExposedObject.Rule rule : eo.rules) {
                    if (rule == null) continue;
                    into.add(rule.targetProject);
                }
            }
        }

        if (upstream) {
            for (SerializedProject sp : listAllUnsafe()) {
                for (ExposedObject eo : sp.exposedObjects.objects) {
                    if (eo == null || eo.rules == null) continue;
                    for (ExposedObject.Rule rule : eo.rules) {
                        if (rule != null && rule.targetProject != null && rule.targetProject.equals(project.projectKey)) {
                            into.add(sp.projectKey);
                            // break leaves only the rule loop of the current exposed object; the
                            // set absorbs the duplicates that later objects of the same project
                            // add.
                            break;
                        }
                    }
                }
            }
        }

        logger.debug("Related projects of " + project.projectKey + ": " + JSON.log(into));
    }

    /**
     * Creates a project from a prepared configuration, with the given edit subtype. It fails
     * through ErrorContext when the key is already taken, saves through saveInternal with the
     * license check on, adds the project to the given folder, and generates its library content in
     * the current write transaction. Returns the same object it received.
     */
    public SerializedProject create(SerializedProject project, TaggableObjectChangedEvent.ProjectEditSubtype projectEditSubtype, String projectFolderId) throws Exception {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        AuthCtx authCtx = t.getUser();

        ErrorContext.check(!projectExists(project.projectKey), "Project " + project.projectKey + " already exists");
        SerializedProject ret = saveInternal(project, projectEditSubtype, false);

        projectFoldersService.addProject_Check(authCtx, projectFolderId, ret.projectKey);
        projectLibrariesEditionService.generateProjectLibrariesContent(t, ret.projectKey);

        return project;
    }

    /**
     * Saves an existing project. ErrorContext.check fails for an unknown key, so this method
     * cannot create a project.
     */
    @Override
    public SerializedProject save(SerializedProject project, TaggableObjectChangedEvent.ProjectEditSubtype projectEditSubtype) throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException {
        ErrorContext.check(projectExists(project.projectKey), "Project " + project.projectKey + " does not exist");
        return saveInternal(project, projectEditSubtype, false);
    }

    /**
     * Gets the visibility that a user holds on an object from the
     * dashboard authorization.
     * Note that the visibility is derived in the following order:
     *
     * If the object is visually authorized in the source project's dashboard authorization,
     * returns this visibility.
     *
     * Else
     *
     * If the object is visually authorized in any of the destination projects to which
     * the object is exposed, returns this visibility.
     *
     * Else
     *
     * Returns NONE.
     *
     * This overload allows to specify that any visibility other than "NONE" should prevent
     * visibility from being computed on other projects, in order to optimize cases when we are only
     * interested in knowing whether the visibility is not "NONE".
     *
     * @param authCtx         Auth context
     * @param project         Source project of the object for which to get visibility
     * @param type            Type of an object for which to get visibility
     * @param id              ID of an object for which to get visibility
     * @param stopIfAnyVisibility Whether to stop visibility resolution and return
     * immediately when the visibility is not "None"
     * @return ObjectVisibility representing the visibility that the user holds
     * on an object
     */
    private ObjectVisibility getVisibilityFromDashboardAuthorizations(
            AuthCtx authCtx,
            SerializedProject project,
            TaggableType type,
            String id,
            boolean stopIfAnyVisibility
    ) throws IOException, DKUSecurityException {
        // The object is looked up as a local ref of the source project.
        final SmartObjectRef objectRef = SmartObjectRef.localRef(type, id);

        final ObjectVisibility visibilityFromSourceDashboardAuth =
                project.dashboardAuthorizations.getObjectVisibility(objectRef);

        // READ from the source project ends the search. When stopIfAnyVisibility is set, DISCOVER
        // ends it too; otherwise the exposures are still checked, in case one of them grants READ.
        if (visibilityFromSourceDashboardAuth == ObjectVisibility.READ || (stopIfAnyVisibility && visibilityFromSourceDashboardAuth != ObjectVisibility.NONE)) {
            return visibilityFromSourceDashboardAuth;
        }

        // Check for visibility from foreign dashboards
        final ObjectVisibility visibilityFromForeignDashboardAuth =
                getVisibilityFromForeignDashboardAuthorizations(authCtx, project, type, id, stopIfAnyVisibility);

        // A foreign READ outranks a local DISCOVER. For the remaining cases, a local or a foreign
        // DISCOVER gives DISCOVER, and NONE on both sides gives NONE.
        if (visibilityFromForeignDashboardAuth == ObjectVisibility.READ) {
            return ObjectVisibility.READ;
        }

        // At that point, local NONE / DISCOVER, foreign NONE / DISCOVER cases remain

        if (visibilityFromSourceDashboardAuth == ObjectVisibility.DISCOVER
                || visibilityFromForeignDashboardAuth == ObjectVisibility.DISCOVER) {
            return ObjectVisibility.DISCOVER;
        }

         return ObjectVisibility.NONE;
    }

    /**
     * Gets the visibility that a user holds on an object from foreign dashboard authorizations.
     * Note that the visibility is resolved by checking the dashboard authorizations of the
     * projects the object is exposed to.
     *
     * @param authCtx         Auth context
     * @param project         Source project of the object for which to get visibility
     * @param type            Type of an object for which to get visibility
     * @param id              ID of an object for which to get visibility
     * @param stopIfAnyVisibility Whether to stop visibility resolution and return
     * immediately when the visibility is not "None"
     * @return ObjectVisibility representing the visibility that the user holds
     * on an object
     */
    private ObjectVisibility getVisibilityFromForeignDashboardAuthorizations(
            AuthCtx authCtx,
            SerializedProject project,
            TaggableType type,
            String id,
            boolean stopIfAnyVisibility) throws IOException, DKUSecurityException {
        // Visits each project the object is exposed to, skipping targets that do not exist or
        // where the user lacks READ_DASHBOARDS. READ from any target returns at once. DISCOVER is
        // remembered and returned when no target gives READ, or returned at the first DISCOVER
        // when stopIfAnyVisibility is set.
        ObjectVisibility visibility = ObjectVisibility.NONE;
        for (String targetProjectKey: project.exposedObjects.getProjectsExposedTo(type, id)) {
            final SerializedProject targetProject = this.getOrNullUnsafe(targetProjectKey);
            if (targetProject == null|| !permissionsService.hasProjectPrivilege(
                    authCtx, targetProject, ProjectLevelPrivilegeType.READ_DASHBOARDS)) {
                continue;
            }

            // The ref is built as seen from the target project, because the target's
            // authorizations refer to the foreign object and not to a local ref.
            SmartObjectRef refFromTarget = SmartObjectRef.fromResolved(type, project.projectKey, id, targetProjectKey);

            final ObjectVisibility targetProjectVisibility = targetProject.dashboardAuthorizations.getObjectVisibility(refFromTarget);
            if (targetProjectVisibility == ObjectVisibility.READ || (stopIfAnyVisibility && targetProjectVisibility != ObjectVisibility.NONE)) {
                return targetProjectVisibility;
            }
            if (targetProjectVisibility == ObjectVisibility.DISCOVER) {
                visibility = ObjectVisibility.DISCOVER;
            }
        }
        return visibility;
    }

    /**
     * Gets a user visibility on a given object of a project, through project access, sharing,
     * dashboard authorizations, workspaces, data collections and exposure to other projects.
     *
     * @param authCtx The auth context
     * @param project The source project of the object, from where it's accessed
     * @param type    Type of the object to check visibility from
     * @param id      ID of an object to check visibility from
     * @return Highest level of visibility on the given object
     * @throws DKUSecurityException
     * @throws IOException
     */
    public ObjectVisibility getObjectVisibility(
            AuthCtx authCtx,
            SerializedProject project,
            TaggableType type,
            String id
    ) throws DKUSecurityException, IOException {
        // Checks run in this order, and the first one that grants access decides: READ_CONF or an
        // exposure rule; READ_DASHBOARDS with a READ authorization; a workspace; a READ
        // authorization with a readable data collection; foreign dashboard authorizations; and
        // last, a DISCOVER authorization with READ_DASHBOARDS or a readable data collection. A
        // null project gives NONE.
        if (project == null) {
            return ObjectVisibility.NONE;
        }

        if( hasReadAccessThroughProjectOrSharingMechanism(
                authCtx,
                type,
                AnyLoc.resolveSmart(project.projectKey, id)
        ) ) {
            return ObjectVisibility.READ;
        }

        final SmartObjectRef objectRef = SmartObjectRef.localRef(type, id);
        final boolean hasReadDashboardPermission = permissionsService.hasProjectPrivilege(authCtx, project.projectKey, ProjectLevelPrivilegeType.READ_DASHBOARDS);

        final boolean isReaderAuthorized = project.dashboardAuthorizations.hasObjectAuthorization(objectRef, ReaderAuthorization.Mode.READ);
        // A READ authorization alone is not enough: it grants READ here only with READ_DASHBOARDS
        // on the project, or further down through a readable data collection.
        if (hasReadDashboardPermission && isReaderAuthorized) {
            return ObjectVisibility.READ;
        }

        // User access through workspaces
        if (workspacePermissionsService.isObjectReadableViaSomeWorkspace(authCtx, project.projectKey, type, id)) {
            return ObjectVisibility.READ;
        }

        final boolean isObjectInAnyReadableDataCollection =  dataCollectionPermissionsService.isObjectContainedInAnyReadableDataCollection(authCtx, project.projectKey, type, id);

        if (isReaderAuthorized && isObjectInAnyReadableDataCollection) {
            return ObjectVisibility.READ;
        }

        // Check for visibility of the object through objects' exposure
        final ObjectVisibility visibilityFromForeignDashboardAuth =
                getVisibilityFromForeignDashboardAuthorizations(authCtx, project, type, id, false);

        // Foreign visibility can be READ or DISCOVER, and either is returned as it is, before the
        // local DISCOVER rule is considered.
        if (visibilityFromForeignDashboardAuth != ObjectVisibility.NONE) {
            return visibilityFromForeignDashboardAuth;
        }

        // If the user has DISCOVER privilege AND (READ_DASHBOARD OR is in readable data collection)
        final boolean isDiscoverAuthorized = project.dashboardAuthorizations.hasObjectAuthorization(objectRef, ReaderAuthorization.Mode.DISCOVER);

        // Example: with none of the earlier checks passing, a DISCOVER authorization plus
        // READ_DASHBOARDS gives DISCOVER; without READ_DASHBOARDS and without a readable data
        // collection, the result is NONE.
        if (isDiscoverAuthorized && (hasReadDashboardPermission || isObjectInAnyReadableDataCollection)) {
            return ObjectVisibility.DISCOVER;
        }
        return ObjectVisibility.NONE;
    }

    /**
     * True only when the object's project exists, its dashboard authorizations grant the object
     * the given mode, and the object lies in at least one data collection the user can read. The
     * mode is checked against the authorization, while the collection test is always about
     * reading.
     */
    public boolean hasPermissionViaSomeDataCollection(
            final AuthCtx user, final String objectProjectKey, final TaggableType objectType, final String objectId,
            final Mode mode
    ) throws IOException, DKUSecurityException {
        // get the project to which object belongs
        final SerializedProject sourceProject = projectsDAO.getOrNullUnsafe(objectProjectKey);
        final SmartObjectRef objectRef = SmartObjectRef.localRef(objectType, objectId);

        return (
                sourceProject != null &&
                        // object a) has readers authorization mode b) is a part of the data collection, which c) can be READ by the user
                        sourceProject.dashboardAuthorizations.hasObjectAuthorization(objectRef, mode) &&
                        dataCollectionPermissionsService.isObjectContainedInAnyReadableDataCollection(user, sourceProject.projectKey, objectType, objectId));
    }

    /**
     * READ_CONF on the context project is required first. Then an exposure entry in the object's
     * source project must match the type and local name and allow the context project. A missing
     * source project gives false.
     */
    @Override
    public boolean hasExposedObjectAccess(TaggableType type, AuthCtx u, AnyLoc loc, String projectKey) throws IOException, DKUSecurityException {
        if(!permissionsService.hasProjectPrivilege(u, projectKey, ProjectLevelPrivilegeType.READ_CONF))
            return false;
        SerializedProject sp = getOrNullUnsafe(loc.getProjectKey());
        if (sp != null) {
            for (ExposedObject exposedObject: sp.exposedObjects.objects) {
                logger.trace("Check a rule " + JSON.log(exposedObject) + " for " + loc.getId() + " from " + projectKey);
                if (exposedObject.type == type && exposedObject.localName.equals(loc.getId()) && exposedObject.canAccess(projectKey)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same as hasExposedObjectAccess but without the type: any exposure entry with the same local
     * name that allows the context project grants access.
     */
    @Override
    public boolean hasExposedObjectAccessWithUnknownType(AuthCtx u, AnyLoc loc, String contextProjectKey) throws IOException, DKUSecurityException {
        if(!permissionsService.hasProjectPrivilege(u, contextProjectKey, ProjectLevelPrivilegeType.READ_CONF))
            return false;
        SerializedProject sp = getOrNullUnsafe(loc.getProjectKey());
        if (sp != null) {
            for (ExposedObject dp: sp.exposedObjects.objects) {
                logger.trace("Check a rule " + JSON.log(dp) + " for " + loc.getId() + " from " + contextProjectKey);
                if (dp.localName.equals(loc.getId()) && dp.canAccess(contextProjectKey)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Local refs, and foreign refs that point into the context project itself, count as available.
     * Another foreign ref is available only when its source project exposes an entry of the same
     * type and name to the context project; a missing source project gives false.
     */
    @Override
    public boolean isObjectAvailableInProject(SmartObjectRef objectRef, String contextProjectKey) throws IOException {
        // objectRef that is not foreign will be available even if not exposed explicitly.
        if(objectRef.isForeign() && !contextProjectKey.equals(objectRef.projectKey)) {
            SerializedProject sp = getOrNullUnsafe(objectRef.projectKey);
            if (sp != null) {
                for (ExposedObject dp: sp.exposedObjects.objects) {
                    if (dp.type == objectRef.objectType && dp.localName.equals(objectRef.objectId) &&
                            dp.canAccess(contextProjectKey)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }


    /**
     * Throwing form of the same exposure test, taking a type and a location instead of a ref;
     * objects of the context project itself pass at once.
     */
    @Override
    public void failIfLocNotAvailableInProject(TaggableType type, AnyLoc loc, String contextProjectKey) throws ForbiddenObjectException, IOException {
        if (loc.getProjectKey().equals(contextProjectKey)) {
            return;
        }
        SerializedProject sp = getOrNullUnsafe(loc.getProjectKey());
        if (sp != null) {
            for (ExposedObject exposedObject: sp.exposedObjects.objects) {
                if (exposedObject.type == type && exposedObject.localName.equals(loc.getId()) && exposedObject.canAccess(contextProjectKey)) {
                    return;
                }
            }
        }
        throw new ForbiddenObjectException(loc.getId() + " from project " + loc.getProjectKey() + " is no longer shared with this project. " +
            "Please have it shared again or remove it from this project.");
    }

    /**
     * Checks if a user has a right to read the object,
     * either through a source dashboard authorization,
     * or through some Data Collection.
     *
     * @param authCtx           The auth context
     * @param objectRef         The reference to the object that we want to check read permission for
     * @param contextProjectKey The key of the project through which we request to access the object
     * @return True if the user has a read permission on a given object, false otherwise.
     * @throws IOException
     * @throws DKUSecurityException
     */
    public boolean hasDashboardReadPermission(AuthCtx authCtx, SmartObjectRef objectRef, String contextProjectKey)
            throws IOException, DKUSecurityException {
        // getMandatoryUnsafe throws when the context project does not exist.
        return hasDashboardReadPermission(authCtx, objectRef, this.getMandatoryUnsafe(contextProjectKey));
    }

    /**
     * Checks if a user has a right to read the object,
     * either through a source dashboard authorization,
     * or through some Data Collection.
     *
     * @param authCtx        The auth context
     * @param objectRef      The reference to the object that we want to check read permission for
     * @param contextProject The project through which we request to access the object
     * @return True if the user has a read permission on a given object, false otherwise.
     * @throws IOException
     * @throws DKUSecurityException
     */
    public boolean hasDashboardReadPermission(AuthCtx authCtx, SmartObjectRef objectRef, SerializedProject contextProject)
            throws IOException, DKUSecurityException {
        // READ-mode form of hasDashboardPermission.
        return hasDashboardPermission(authCtx, objectRef, contextProject, ReaderAuthorization.Mode.READ);
    }

    public boolean hasDashboardPermission(
            AuthCtx user,
            SmartObjectRef objectRef,
            String contextProjectKey,
            Mode mode
    ) throws IOException, DKUSecurityException {
        return hasDashboardPermission(user, objectRef, this.getMandatoryUnsafe(contextProjectKey), mode);
    }

    /**
     * Grants in order: an object available in the context project, with READ_CONF for read modes
     * or WRITE_CONF for any mode. Then, with READ_DASHBOARDS: dashboards and insights for read
     * modes, labeling tasks through the labeling privilege, and objects authorized in the context
     * project's dashboard authorizations. Last, for read modes only, a data collection or a
     * workspace. Other modes that pass none of the first checks return false.
     */
    public boolean hasDashboardPermission(
            AuthCtx user,
            SmartObjectRef objectRef,
            SerializedProject contextProject,
            Mode mode
    ) throws IOException, DKUSecurityException {
        boolean isReadOrDiscover = mode == ReaderAuthorization.Mode.READ || mode == ReaderAuthorization.Mode.DISCOVER;
        final boolean isObjectAvailableInProject = isObjectAvailableInProject(objectRef, contextProject.projectKey);

        // && binds tighter than ||, so the test reads as availability AND ((read mode AND
        // READ_CONF) OR WRITE_CONF); WRITE_CONF therefore grants every mode on an available
        // object.
        if (isObjectAvailableInProject
                && (isReadOrDiscover && permissionsService.hasProjectPrivilege(user, contextProject.projectKey, ProjectLevelPrivilegeType.READ_CONF)
                    ||  permissionsService.hasProjectPrivilege(user, contextProject.projectKey, ProjectLevelPrivilegeType.WRITE_CONF)
                )
        ) {
            return true;
        }

        final boolean hasReadDashboardPermission =
                permissionsService.hasProjectPrivilege(user, contextProject.projectKey, ProjectLevelPrivilegeType.READ_DASHBOARDS);
        if (hasReadDashboardPermission) {

            final boolean isDashboardOrInsight = objectRef.objectType == TaggableType.DASHBOARD || objectRef.objectType == TaggableType.INSIGHT;

            if (isReadOrDiscover && isDashboardOrInsight) {
                return true;
            }

            // For labeling tasks, the labeling privilege alone decides once READ_DASHBOARDS is
            // held; the data collection and workspace checks below are not reached.
            if (objectRef.objectType == TaggableType.LABELING_TASK && isReadOrDiscover) {
                return permissionsService.hasLabelingTaskPrivilege(user, contextProject.projectKey, objectRef.objectId, LabelingLevelPrivilegeType.READ);
            }

            // If the object is available through the context project, check its dashboard authorization
            if (isObjectAvailableInProject
                    && contextProject.dashboardAuthorizations.hasObjectAuthorization(objectRef, mode)) {
                return true;
            }
        }

        // The object's own project, resolved against the context project key, is the one the data
        // collection and workspace checks ask about.
        String objectProjectKey = objectRef.getProjectKey(contextProject.projectKey);
        // permission via some data collection or some workspace
        return isReadOrDiscover && (
                hasPermissionViaSomeDataCollection(user, objectProjectKey, objectRef.objectType, objectRef.objectId, mode) ||
                workspacePermissionsService.isObjectReadableViaSomeWorkspace(user, objectProjectKey, objectRef.objectType, objectRef.objectId)
        );
    }


    /**
     * Looks for a dashboard authorization that grants the mode: first in the object's source
     * project, with READ_DASHBOARDS there, then in each project the object is exposed to, with
     * READ_DASHBOARDS in that project. A missing source project gives false.
     */
    public boolean isObjectAccessibleViaSomeDashboardAuth(AuthCtx user, String projectKey, TaggableType type, String id, Mode mode) throws IOException, DKUSecurityException {
        SerializedProject sourceProject = getOrNullUnsafe(projectKey);
        if (sourceProject == null) {
            return false;
        }
        // Check for dashboard authorization inside the object's source project

        if (permissionsService.hasProjectPrivilege(user, sourceProject, ProjectLevelPrivilegeType.READ_DASHBOARDS)
                && sourceProject.dashboardAuthorizations.hasObjectAuthorization(SmartObjectRef.localRef(type, id), mode)) {
            return true;
        }
        // Only READ, DISCOVER and RUN access can be granted from the foreign projects
        // the object is exposed to
        if (mode == ReaderAuthorization.Mode.READ || mode == ReaderAuthorization.Mode.DISCOVER || mode == ReaderAuthorization.Mode.RUN) {
            for (String targetProjectKey: sourceProject.exposedObjects.getProjectsExposedTo(type, id)) {
                SmartObjectRef refFromTarget = SmartObjectRef.fromResolved(type, projectKey, id, targetProjectKey);
                SerializedProject targetProject = this.getOrNullUnsafe(targetProjectKey);
                if (targetProject != null && permissionsService.hasProjectPrivilege(user, targetProject, ProjectLevelPrivilegeType.READ_DASHBOARDS)
                        && targetProject.dashboardAuthorizations.hasObjectAuthorization(refFromTarget, mode)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check for permission to use/see an object in a dashboard, and throw an
     * UnauthorizedException if it is missing.
     * @param req
     * @param objectRef
     * @param contextProjectKey
     * @param mode
     * @throws IOException
     * @throws DKUSecurityException
     */
    public void failIfNoDashboardPermission(
            HttpServletRequest req,
            SmartObjectRef objectRef,
            String contextProjectKey,
            ReaderAuthorization.Mode mode
    ) throws IOException, DKUSecurityException {
        // Resolves the user from the request; the AuthCtx form throws UnauthorizedException with
        // code "dashboard-use-denied" when hasDashboardPermission is false.
        failIfNoDashboardPermission(authService.getMandatoryUser(req), objectRef, contextProjectKey, mode);
    }

    public void failIfNoDashboardPermission(
            AuthCtx authCtx,
            SmartObjectRef objectRef,
            String contextProjectKey,
            ReaderAuthorization.Mode mode
    ) throws IOException, DKUSecurityException {
        if(!hasDashboardPermission(authCtx, objectRef, contextProjectKey, mode)) {
            throw new UnauthorizedException("You do not have permission to use for dashboard " + objectRef + " within " + contextProjectKey, "dashboard-use-denied");
        }
    }

    /**
     * READ-only throwing form, with the same error code as the mode form.
     */
    public void failIfNoDashboardReadPermission(AuthCtx authCtx, SmartObjectRef objectRef, String contextProjectKey)
            throws IOException, DKUSecurityException {
        if(!hasDashboardReadPermission(authCtx, objectRef, contextProjectKey)) {
            throw new UnauthorizedException("You do not have permission to read-use for dashboard " + objectRef + " within " + contextProjectKey, "dashboard-use-denied");
        }
    }

    public void failIfNoDashboardReadPermission(HttpServletRequest req, SmartObjectRef objectRef, String contextProjectKey) throws IOException, DKUSecurityException {
        failIfNoDashboardReadPermission(authService.getMandatoryUser(req), objectRef, contextProjectKey);
    }

    /**
     * Permission on an object as seen inside the context project, without exposure or data
     * collection checks. READ_CONF allows read and discover, and WRITE_CONF on top allows any
     * mode. A user without any project access gets false. With some access, dashboards are
     * allowed, insights follow the insight's own read permission, and other objects need a
     * dashboard authorization for the mode.
     */
    public boolean hasObjectLocalPermission(
            AuthCtx user,
            SmartObjectRef objectRef,
            SerializedProject contextProject,
            ReaderAuthorization.Mode mode
    ) throws DKUSecurityException, IOException {

        // Users with READ_CONF permission on the current project can read objects inside it,
        // and can use them in any mode if they also have WRITE_CONF
        if (permissionsService.hasProjectPrivilege(user, contextProject.projectKey, ProjectLevelPrivilegeType.READ_CONF)) {
            if (mode == ReaderAuthorization.Mode.READ || mode == ReaderAuthorization.Mode.DISCOVER) {
                return true;
            }
            // A READ_CONF holder without WRITE_CONF who asks for WRITE or RUN falls through to the
            // checks below.
            if (permissionsService.hasProjectPrivilege(user, contextProject.projectKey, ProjectLevelPrivilegeType.WRITE_CONF)) {
                return true;
            }
        }
        // No project permission: no authorization
        if (!permissionsService.hasAnyProjectAccess(user, contextProject.projectKey)) {
            return false;
        }

        if (objectRef.objectType == TaggableType.DASHBOARD) {
            return true;
        }
        // The insight is loaded from the ref's project resolved against the context project;
        // getMandatoryUnsafe throws when the insight does not exist.
        if (objectRef.objectType == TaggableType.INSIGHT) {
            Insight insight = this.insightsService.getMandatoryUnsafe(objectRef.getProjectKey(contextProject.projectKey), objectRef.objectId);
            return insightsService.hasInsightReadPermission(user, insight);
        }

        return contextProject.dashboardAuthorizations.hasObjectAuthorization(objectRef, mode);
    }

    /**
     * Returns a copy of the dashboard authorizations whose entries carry refs enriched by
     * taggableObjectsReadService. Entries that fail to enrich are logged and left out of the copy.
     */
    @Override
    public SerializedProject.ProjectDashboardAuthorizations getDashboardAuthorizationsWithNames(SerializedProject sp) throws Exception {
        ProjectDashboardAuthorizations ret = (ProjectDashboardAuthorizations) JSON.deepCopy(sp.dashboardAuthorizations);

        ret.authorizations = new ArrayList<>();
        // Enrich information about the object
        for (ReaderAuthorization readerAuth: sp.dashboardAuthorizations.authorizations) {
            try {
                // The enriched ref is written into the entry of sp itself, and that same entry
                // object is added to the copy, so sp's authorizations change too.
                readerAuth.objectRef = this.taggableObjectsReadService.enrichSmartObjectRef(readerAuth.objectRef, sp.projectKey);
                ret.authorizations.add(readerAuth);
            } catch (Exception e) {
                logger.error("Failed to enrich object ref", e);
            }
        }
        return ret;
    }

    /**
     * Visibility combines the global visibility mode with the project's limitedVisibilityEnabled
     * flag through resolveLocalSetting.
     */
    @Override
    public boolean isVisible(SerializedProject sp, GeneralSettings generalSettings) {
        return generalSettings.projectVisibility.visibilityMode.resolveLocalSetting(sp.settings.limitedVisibilityEnabled);
    }

    @Override
    public boolean isVisible(String projectKey, GeneralSettings generalSettings) throws UnauthorizedException {
        return isVisible(getMandatoryUnsafe_NoTag_RethrowException(projectKey), generalSettings);
    }

    /**
     * Reads the project without the tag step and turns an IOException into an
     * UnauthorizedException with code "check-failed", so a project that cannot be read fails the
     * check instead of passing it.
     */
    public SerializedProject getMandatoryUnsafe_NoTag_RethrowException(String projectKey) throws UnauthorizedException {
        try {
            SerializedProject sp = projectsDAO.getMandatoryUnsafe_NoTag(projectKey);
            return sp;
        } catch (IOException e) {
            logger.error("Failed to read project permissions", e);
            throw new UnauthorizedException("Failed to read project permissions", "check-failed");
        }
    }

    /**
     * Same resolution as isVisible, using the access requests mode and the project's
     * accessRequestsEnabled flag.
     */
    @Override
    public boolean isAccessRequestsEnabled(SerializedProject sp, GeneralSettings generalSettings) {
        return generalSettings.projectVisibility.accessRequestsMode.resolveLocalSetting(sp.settings.accessRequestsEnabled);
    }

    @Override
    public boolean isObjectSharingRequestEnabled(SerializedProject sp) throws IOException {
        GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        return isObjectSharingRequestEnabled(sp, generalSettings);
    }

    /**
     * Static, and also called from UIProject's constructor; it combines the global sharing
     * requests mode with the project's sharingRequestsEnabled flag.
     */
    public static boolean isObjectSharingRequestEnabled(SerializedProject sp, GeneralSettings generalSettings) {
        return generalSettings.objectSharingRequestsMode.resolveLocalSetting(sp.settings.sharingRequestsEnabled);
    }


    /**
     * Results without a project key, or with a blank one, are not bound to a project and pass.
     * Otherwise the check runs in its own read transaction, with READ_DASHBOARDS as the privilege.
     */
    @Override
    public boolean hasCustomProjectAccess(AuthCtx authCtx, JsonObject searchResponse) throws DKUSecurityException {
        if (!searchResponse.has("projectKey")) {
            return true;
        }
        String projectKey = searchResponse.get("projectKey").getAsString();
        if (StringUtils.isBlank(projectKey)) {
            return true;
        }
        try (Transaction t = transactionService.beginRead()) {
            return permissionsService.hasCustomProjectAccess(authCtx, projectKey, ProjectLevelPrivilegeType.READ_DASHBOARDS);
        }
    }

    /**
     * Lists summaries of the projects the user has any access to, plus, when
     * includeLimitedVisibility is true, those visible under limited visibility. General settings
     * are read once for the whole listing.
     */
    public List<UIProject> listAccessibleUnsafe(AuthCtx u, boolean includeLimitedVisibility) throws Exception {
        GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        List<UIProject> ret = new ArrayList<>();
        for (SerializedProject sp : listAllUnsafe()) {
            if (permissionsService.hasAnyProjectAccess(u, sp.projectKey) || (includeLimitedVisibility && isVisible(sp, generalSettings))) {
                ret.add(summarizeProject(u, sp, false, false, generalSettings));
            }
        }
        return ret;
    }

    /**
     * Lists summaries of the projects where the user holds requiredPrivilege; limited visibility
     * plays no part.
     */
    public List<UIProject> listAccessibleUnsafe(AuthCtx u, ProjectLevelPrivilegeType requiredPrivilege) throws Exception {
        GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        List<UIProject> ret = new ArrayList<>();
        for (SerializedProject sp : listAllUnsafe()) {
            if (permissionsService.hasProjectPrivilege(u, sp.projectKey, requiredPrivilege)) {
                UIProject summarize = summarizeProject(u, sp, false, false, generalSettings);
                ret.add(summarize);
            }
        }
        return ret;
    }

    /**
     * Stops at the first project where the user holds the privilege. The checked
     * DKUSecurityException cannot leave the lambda, so it is wrapped in a RuntimeException, which
     * ends the stream and reaches the caller with the original as its cause.
     */
    public boolean anyAccessibleUnsafe(AuthCtx u, ProjectLevelPrivilegeType requiredPrivilege) throws Exception {
        return projectsDAO.streamAllUnsafe().anyMatch(sp -> {
            try {
                return permissionsService.hasProjectPrivilege(u, sp.projectKey, requiredPrivilege);
            } catch (DKUSecurityException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Builds homepage items for the projects the user may see. App instances are dropped unless
     * the user's settings show them, and BUSINESS_APP projects are dropped in every case.
     * lightMode and withTagsFile control how much each item carries.
     */
    public List<HomepageProjectItem> listAccessibleUnsafeExtended(AuthCtx u, boolean lightMode, boolean withTagsFile, boolean includeLimitedVisibility) throws Exception {
        GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        List<HomepageProjectItem> ret = new ArrayList<>();
        UserSettings userSettings = userSettingsService.getForUser(u.getIdentifier());
        for (SerializedProject sp : listAllUnsafe()) {
            HomepageProjectItem project = internalGetProjectItemWithPermissionChecksFromProject(u, sp, lightMode, withTagsFile, includeLimitedVisibility, false, generalSettings);
            // Items rejected by the permission check come back null and are skipped.
            if (project != null && (project.projectAppType != ProjectAppType.APP_INSTANCE || userSettings.showAppInstances) && project.projectType != ProjectType.BUSINESS_APP  ) {
                ret.add(project);
            }
        }
        return ret;
    }

    /**
     * Interface form: limited visibility is not allowed here, so a user without any project access
     * gets null.
     */
    @Override
    public HomepageProjectItem getProjectItemWithPermissionChecksFromProject(AuthCtx authCtx, SerializedProject project,
                                                                             boolean lightMode, boolean withTagsFile, boolean includeCanExportGitRepository, GeneralSettings generalSettings) throws Exception {
        return internalGetProjectItemWithPermissionChecksFromProject(authCtx, project, lightMode, withTagsFile, false, includeCanExportGitRepository, generalSettings);
    }

    /**
     * getMandatoryUnsafe throws for an unknown key, which ends the whole listing; items the user
     * may not see are left out.
     */
    public List<HomepageProjectItem> getProjectItemsWithPermissionChecksFromProjectKeys(AuthCtx authCtx, Iterable<String> projectKeys,
                                                                                        boolean lightMode, boolean withTagsFile, boolean includeLimitedVisibility, GeneralSettings generalSettings) throws Exception {
        List<HomepageProjectItem> ret = new ArrayList<>();
        for (String pkey: projectKeys) {
            HomepageProjectItem project = internalGetProjectItemWithPermissionChecksFromProject(authCtx, getMandatoryUnsafe(pkey), lightMode, withTagsFile, includeLimitedVisibility, false, generalSettings);
            if (project != null) ret.add(project);
        }
        return ret;
    }

    /**
     * Returns null when the user has no project access and limited visibility is either not
     * allowed or not on for this project. Otherwise it returns the extended summary, told whether
     * the user has real access.
     */
    private HomepageProjectItem internalGetProjectItemWithPermissionChecksFromProject(AuthCtx authCtx, SerializedProject project,
                                                                                      boolean lightMode, boolean withTagsFile, boolean allowLimitedVisibility, boolean includeCanExportGitRepository, GeneralSettings generalSettings) throws Exception {
        boolean anyProjectAccess = permissionsService.hasAnyProjectAccess(authCtx, project.projectKey);
        if (!anyProjectAccess && (!allowLimitedVisibility || !isVisible(project, generalSettings))) {
            return null;
        } else {
            return summarizeExtended(project, authCtx, lightMode, withTagsFile, anyProjectAccess, includeCanExportGitRepository, generalSettings);
        }
    }

    /**
     * READ_CONF is required, and the summary is then built as if the user had full project access.
     */
    public HomepageProjectItem getProjectItemWithReadPermissionCheckFromProject(AuthCtx authCtx, SerializedProject project,
                                                                                boolean lightMode, boolean withTagsFile, boolean includeCanExportGitRepository, GeneralSettings generalSettings) throws Exception {
        if (permissionsService.hasProjectPrivilege(authCtx, project, ProjectLevelPrivilegeType.READ_CONF)) {
            return summarizeExtended(project, authCtx, lightMode, withTagsFile, true, includeCanExportGitRepository, generalSettings);
        } else {
            return null;
        }
    }

    /**
     * Fills the object counts shown for a project: checklist tasks done and total, per-type counts
     * from the accessible objects service, prompt studios, webapps and agent hubs, tabular and
     * GenAI evaluation stores, scenarios, saved models split by handling type, and listed
     * dashboards.
     */
    public ProjectObjectsCounts getProjectObjectsCounts(UIProject project) throws Exception {
        ProjectObjectsCounts status = new ProjectObjectsCounts();

        String projectKey = project.projectKey;

        status.totalTasks = 0;
        status.checkedTasks = 0;
        SerializedProject sp = getMandatoryUnsafe(projectKey);
        // Every item of every checklist counts toward totalTasks, and done items also count toward
        // checkedTasks. Example: two checklists with 3 and 1 items, 2 of them done, give
        // totalTasks 4 and checkedTasks 2.
        for (Checklist cl : sp.checklists.checklists) {
            for (Checklist.ChecklistItem i : cl.items) {
                status.totalTasks++;
                if (i.done) {
                    status.checkedTasks++;
                }
            }
        }

        // Types absent from the map count as 0 through getOrDefault.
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

        // Prompt studios come from the DAO's approximateCount, not from the counts map.
        status.promptStudios = promptStudiosDAO.approximateCount(projectKey);
        status.agentReviews = counts.getOrDefault(TaggableType.AGENT_REVIEW, 0);

        List<WebApp> webApps = webAppsService.listUnsafe_noCode(projectKey);
        status.webApps = webApps.size();
        // agentHubs counts what filterAgentHubs returns from the same webapp list used for
        // webApps.
        status.agentHubs = webAppsService.filterAgentHubs(webApps).size();
        status.modelEvaluationStores = modelEvaluationStoresCRUDService.listTabular(projectKey).size();
        status.genAiEvaluationStores = modelEvaluationStoresCRUDService.listGenAi(projectKey).size();

        List<Scenario> scenarios = scenariosService.listUnsafe(projectKey);
        status.totalScenarios = scenarios.size();

        // activeScenarios starts at the field default of 0 and grows by one per active scenario.
        for (Scenario s : scenarios) {
            if (s.active) {
                status.activeScenarios++;
            }
        }

        // Saved models without a type or handling type are not counted. INTERNAL and
        // EXTERNAL_MLFLOW count as ML models, LLM_GENERIC as fine-tuned LLMs, and the agent and
        // retrieval-augmented types as agents; any other type is ignored.
        for (SavedModel sm : savedModelsDAO.listUnsafe(projectKey)) {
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

    /**
     * Opens or reuses a read transaction through retrieveOrBeginRead, so this getter can be called
     * from code that has no transaction open.
     */
    public SerializedProject getMandatoryUnsafe_AutoTXN(String projectKey) throws IOException {
        try (Transaction t = SpringUtils.<TransactionService>getBean(TransactionService.class).retrieveOrBeginRead()) {
            return projectsDAO.getMandatoryUnsafe(projectKey);
        }
    }

    /**
     * Light summary of an existing project; null when the project is missing. A failure to get
     * image info is logged, and the summary is then built without image data.
     */
    public VisibleProjectSummary getVisibleProjectSummary(AuthCtx u, String projectKey) throws IOException {
        assert u != null;
        SerializedProject sp = getOrNullUnsafe(projectKey);
        if (sp == null) return null;

        ProjectImageInfo projectImageInfo = null;
        try {
            projectImageInfo = getProjectImageInfo(sp);
        } catch (Exception e) {
            logger.error("Failed to get project image hash", e);
        }
        String ownerDisplayName = getOwnerDisplayName(sp.owner);

        VisibleProjectSummary ret = new VisibleProjectSummary(sp, projectImageInfo, ownerDisplayName);
        return ret;
    }

    /**
     * Throws NotFoundException when the project is missing; otherwise returns the summary with the
     * requested extras.
     */
    public UIProject getSummary(AuthCtx u, String projectKey, boolean includeLocation, boolean includeCanExportGitRepository, GeneralSettings generalSettings) throws Exception {
        UIProject summary = getSummaryOrNull(u, projectKey, includeLocation, includeCanExportGitRepository, generalSettings);
        if (summary == null) throw new NotFoundException("Project does not exist: " + projectKey);
        return summary;
    }

    public UIProject getSummaryOrNull(AuthCtx u, String projectKey, boolean includeLocation, boolean includeCanExportGitRepository, GeneralSettings generalSettings) throws Exception {
        assert u != null;
        SerializedProject sp = getOrNullUnsafe(projectKey);
        if (sp == null) return null;
        return summarizeProject(u, sp, includeLocation, includeCanExportGitRepository, generalSettings);
    }

    /**
     * Smaller summary for business app instances. Only the admin, write and share-to-workspaces
     * rights are computed, plus image data, the business app fields and the owner's display name;
     * the other boolean right flags keep their default false.
     */
    public UIProject summarizeBusinessAppInstance(AuthCtx u, SerializedProject sp, GeneralSettings generalSettings) throws DKUSecurityException, IOException {
        UIProject ps = new UIProject(sp, generalSettings);
        ps.isProjectAdmin = permissionsService.hasProjectPrivilege(u, sp, ProjectLevelPrivilegeType.ADMIN);
        ps.canWriteProjectContent = permissionsService.hasProjectPrivilege(u, sp, ProjectLevelPrivilegeType.WRITE_CONF);
        ps.canShareToWorkspaces = permissionsService.hasProjectPrivilege(u, sp, ProjectLevelPrivilegeType.SHARE_TO_WORKSPACES);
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
        ps.ownerDisplayName = getOwnerDisplayName(ps.ownerLogin);
        return ps;
    }

    /**
     * Computes the user's rights on the project, one privilege at a time through the permissions
     * service, and hands them to summarize.
     */
    private UIProject summarizeProject(AuthCtx u, SerializedProject sp, boolean includeLocation, boolean includeCanExportGitRepository, GeneralSettings generalSettings) throws DKUSecurityException, IOException, GitAPIException, URISyntaxException {
        boolean isProjectAdmin = permissionsService.hasProjectPrivilege(u, sp, ProjectLevelPrivilegeType.ADMIN);
        boolean canEditPermissions = permissionsService.hasProjectPrivilege(u, sp, ProjectLevelPrivilegeType.EDIT_PERMISSIONS);
        boolean canWriteDashboards = permissionsService.hasProjectPrivilege(u, sp, ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
        // On LEGACY permission versions, moderation and additional dashboard users are privileges
        // of their own; on other versions they follow WRITE_DASHBOARDS and ADMIN. summarize then
        // keeps canManageAdditionalDashboardUsers only for LEGACY projects, so on other versions
        // it is false.
        boolean canModerateDashboards = sp.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY ? permissionsService.hasProjectPrivilege(u, sp, ProjectLevelPrivilegeType.MODERATE_DASHBOARDS) : canWriteDashboards;
        boolean canManageAdditionalDashboardUsers = sp.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY ? permissionsService.hasProjectPrivilege(u, sp, ProjectLevelPrivilegeType.MANAGE_ADDITIONAL_DASHBOARD_USERS) : isProjectAdmin;
        // null when not requested. Otherwise admins may export, and other users only when the
        // project has no remote with authentication.
        Boolean canExportGitRepository = includeCanExportGitRepository ? isProjectAdmin || !projectsJGitService.hasRemoteWithAuth(sp.projectKey) : null;

        List<ProjectFolder> projectLocation = null;
        if (includeLocation) {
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
     * English ordinal suffix for a day of the month: 11, 12 and 13 take "th", and otherwise the
     * last digit decides, with 1 giving "st", 2 "nd", 3 "rd" and others "th". Examples: 1 gives
     * "st", 12 "th", 22 "nd", 31 "st".
     */
    public static String getDayOfMonthSuffix(final int n) {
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

    /**
     * Formats the current date as abbreviated month, two-digit day with its ordinal suffix, and
     * four-digit year, in English whatever the server locale.
     */
    public static String getDateForShortDesc() {
        Calendar cal = Calendar.getInstance();
        // The suffix sits between single quotes, so SimpleDateFormat prints it literally instead
        // of reading its letters as pattern letters.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd'" + getDayOfMonthSuffix(cal.get(Calendar.DAY_OF_MONTH)) + "' yyyy");
        sdf.setDateFormatSymbols(DateFormatSymbols.getInstance(Locale.ENGLISH));
        String date = sdf.format(cal.getTime());
        return date;
    }

	/**
	 * Root of the project directories, listed by listTags.
	 */
	private static final RelFile projectsFolder = RelFile.global("projects");

	/**
	 * Collaborators injected by Spring; more are declared further down in the class.
	 */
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
	/**
	 * Storage for project configurations; the getters, listings, existence checks and saveInternal
	 * delegate to it.
	 */
	@Autowired private ProjectsDAO projectsDAO;
	@Autowired private LabelingTasksDAO labelingTasksDAO;
	@Autowired private AgentReviewsDAO agentReviewsDAO;
	@Autowired private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
	@Autowired private KnowledgeBankDataService kbDataService;
    @Autowired private ScenarioReportsService scenarioReportsService;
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

	/**
	 * Builds a Markdown short description from the default template: the object kind, the display
	 * name in asterisks for italics, the creator's display name, and the current date from
	 * getDateForShortDesc.
	 */
	public static String generateDefaultDescription(String objectKind, String displayName, String userDisplayName) {
		return generateDefaultDescription("The %s *%s*  was created by %s on %s", objectKind, displayName, userDisplayName);
	}

	/**
	 * Both names pass through escapeForMarkdown before formatting, so underscores or brackets in a
	 * name cannot change the surrounding Markdown. The template takes four %s slots in this order:
	 * kind, display name, user name, date.
	 */
	public static String generateDefaultDescription(String customTemplate, String objectKind, String displayName, String userDisplayName) {
		return String.format(
				customTemplate,
				objectKind,
				escapeForMarkdown(displayName),
				escapeForMarkdown(userDisplayName),
				getDateForShortDesc());
	}

	/**
	 * Creates a new empty project with defaults in the current write transaction: user quota
	 * check, refusal if the project file exists, V2 permissions, creator as owner, default custom
	 * fields, a generated short description, a starter checklist and the default status. Then come
	 * the pre-save hook, the write, a cache invalidation, a PROJECT_CREATE event, a default
	 * dashboard, folder placement and library generation. The file is written directly, not
	 * through saveInternal.
	 */
	@Override
	public SerializedProject create(String projectKey, String name, String projectFolderId) throws Exception {
		limitsEnforcementService.checkUsersOverQuota("create project");

		RWTransactionRef t = TransactionContext.retrieveWrite();
		AuthCtx user = t.getUser();

		RelFile projectFile = getProjectFile(projectKey);
		// The existence test looks at the project file within the transaction; an existing
		// configuration makes the creation fail with an IOException.
		if (t.exists(projectFile)) throw new IOException("Project " + projectKey + " already exists");

		SerializedProject sp = new SerializedProject();
		sp.permissionsVersion = SerializedProject.PermissionsVersion.V2;
		sp.name = name;
		sp.projectKey = projectKey;
		sp.owner = user.getIdentifier();
		sp.settings.flowDisplaySettings.showFlowZoneDescriptions = true; // enable displaying flow zone descriptions on first creation

		// The creation tag records the creating user's identifier.
		sp.creationTag = new VersionTag(user.getIdentifier());
		customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(sp);
		// The display name comes from the associated DSS user when there is one; otherwise the
		// auth identifier is used.
		String userDisplayName = user.getAssociatedDSSUser() != null ? usersService.getPublicUser(user.getAssociatedDSSUser()).displayName : user.getIdentifier();
		sp.shortDesc = generateDefaultDescription("project", sp.name, userDisplayName);

		// Create checklist
		Checklist chklist = new Checklist();
		chklist.title = "Your new project's Todo";
		// The first checklist item is created already done, and the third links to the new
		// project's datasets page with a relative link.
		chklist.items.add(new Checklist.ChecklistItem("Create the project", user.getIdentifier()).withDone(true));
		chklist.items.add(new Checklist.ChecklistItem("Set a project image (click on the color next to the project title)", user.getIdentifier()));
		chklist.items.add(new Checklist.ChecklistItem("Import your [first dataset](projects/" + projectKey + "/datasets/)", user.getIdentifier()));
		chklist.items.add(new Checklist.ChecklistItem("Organize your work by replacing this with a real todo", user.getIdentifier()));
		sp.checklists.checklists.add(chklist);

		GeneralSettingsDAO.ProjectStatus defaultProjectStatus = generalSettingsService.getDefaultProjectStatus();
		// The default status is applied only when general settings define one.
		if (defaultProjectStatus != null) {
			sp.projectStatus = defaultProjectStatus.name;
		}

		// The pre-save hook gets null as the previous state, as for any new project.
		customPolicyHooksRegistry.onPreObjectSave(user, null, sp);

		t.writeObject(projectFile, sp);

		// The whole flow graph cache is invalidated, as in deletion.
		flowGraphService.invalidateCache();
		pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(TaggableType.PROJECT, projectKey, projectKey, t.getUser(), ActionType.PROJECT_CREATE));

		// The default dashboard is created after the project file is written, within the same
		// transaction.
		dashboardsService.createDefaultDashboardForProject(sp);

		projectFoldersService.addProject_Check(user, projectFolderId, sp.projectKey);

		this.projectLibrariesEditionService.generateProjectLibrariesContent(t, sp.projectKey);
		return sp;
	}

	/**
	 * @return All projects that this project exposes *anything* to.
	 */
	@Override
	public Set<String> getExpositionTargetProjects(String projectKey) throws IOException {
		// Union of the target projects of all exposure rules, with null targets skipped. Entries
		// that are null or have a blank local name are logged and ignored. Unlike
		// getObjectExpositionTargetProjects, targets are not checked for existence.
		Set<String> ret = new HashSet<>();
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
		// Limited to exposure entries whose local name equals objectLocalName. The type is not
		// compared, and only targets that still exist are returned.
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
				if (r.targetProject != null && projectExists(r.targetProject)) {
					ret.add(r.targetProject);
				}
			}
		}
		return ret;
	}

	@Override
	public List<? extends DatasetLoc> getExposedDatasets(String projectKey) throws IOException {
		// The exposed-object getters all delegate to projectsDAO.getExposedObjects with the type
		// to filter on; getAllExposedObjects passes null instead of a type.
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
		return projectsDAO.getExposedObjects(projectKey, null);
	}

	private List<AnyLocWithType> getExposedObjects(String projectKey, TaggableType type) throws IOException {
		return projectsDAO.getExposedObjects(projectKey, type);
	}

	@Override
	public boolean disableAutomaticTriggers(String projectKey) throws IOException {
		// A missing project counts as having automatic triggers disabled, and so do missing
		// settings; otherwise the project's flag decides.
		SerializedProject sp = getOrNullUnsafe(projectKey);
		if (sp == null) {
			logger.error("Failed to read params.json file for project " + projectKey);
			return true;
		}

		return sp.settings == null || sp.settings.disableAutomaticTriggers;
	}

	/**
	 * These wrappers fix the object type and delegate to failIfNoTaggableObjectReadUseAccess.
	 */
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
	 * Non-throwing form. An object in its own project needs READ_CONF; one used from another
	 * project needs an exposure entry of that type plus READ_CONF on the context project. A
	 * DKUSecurityException is logged and counts as no access.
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
	 * Throwing form of the same rule. In the object's own project, a missing READ_CONF throws from
	 * checkPerm. From another project, a missing exposure throws ForbiddenObjectException with a
	 * message asking for the object to be shared again.
	 */
	public void failIfNoTaggableObjectReadUseAccess(AuthCtx user, TaggableType tt, AnyLoc loc, String contextProjectKey) throws IOException, DKUSecurityException {
		// If the object is accessed from its own project we just need to check basic permission
		if(loc.getProjectKey().equals(contextProjectKey)) {
			checkPerm(user, contextProjectKey, ProjectLevelPrivilegeType.READ_CONF);
			return;
		}

		// When the object is accessed externally, we require explicit exposition
		if(!hasExposedObjectAccess(tt, user, loc, contextProjectKey)) {
			throw new ForbiddenObjectException(StringUtils.capitalize(tt.toHumanReadableString()) + " " +loc.getId() + " from project " + loc.getProjectKey() + " is no longer shared with this project. Please have it shared again or remove it from this project.");
		}
	}
	
	/**
	 * Same as above without the type: any exposure entry with a matching local name will do.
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

	/**
	 * Takes the type and location from the tagged-object ref.
	 */
	public void failIfNoReadAccess(AuthCtx user, TaggableObjectRef taggableObjectRef, String contextProjectKey) throws IOException, DKUSecurityException {
		failIfNoTaggableObjectReadUseAccess(user, taggableObjectRef.type, taggableObjectRef.getLoc(), contextProjectKey);
	}

	/**
	 * When the context-free dataset check fails, this throws java.lang.SecurityException, an
	 * unchecked JDK type, not DKUSecurityException.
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
	 * Context-free read check: READ_CONF on the object's own project, or READ_CONF on a project
	 * the object is exposed to. getMandatoryUnsafe throws when the source project does not exist.
	 * Entries that are null or have a blank local name are logged and skipped.
	 */
	boolean hasReadAccessThroughProjectOrSharingMechanism(AuthCtx authCtx, ITaggingService.TaggableType objectType, AnyLoc loc) throws DKUSecurityException, IOException {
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
			// Entries of another type or with another name are skipped.
			if (dp.type != objectType || !dp.localName.equals(loc.getId())) {
				continue;
			}
			for (ExposedObject.Rule rule : dp.rules) {
				// Rules with a blank target are skipped; a security error on one target is logged
				// and the next target is tried.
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
			// The first entry matching type and name decides: when none of its rules gives access,
			// the method returns false without looking at later entries.
			return false;
		}
		return false;

	}

	/**
	 * Either a dashboard read permission through the given project or the context-free read check.
	 * The first call uses getMandatoryUnsafe, which throws when the project does not exist.
	 */
	public boolean hasAnyReadPermissionRegardlessOfContext(AuthCtx authCtx, String projectKey, ITaggingService.TaggableType objectType, String objectId) throws DKUSecurityException, IOException {
		return  hasDashboardReadPermission(authCtx, SmartObjectRef.localRef(objectType, objectId), projectKey)
				|| hasReadAccessThroughProjectOrSharingMechanism(authCtx, objectType, new AnyLoc(projectKey, objectId));
	}

	/**
	 * Context-free permission for a mode: a project right chosen by mode (the read check for READ
	 * and DISCOVER, WRITE_CONF for WRITE, RUN_SCENARIOS for RUN), or a dashboard authorization in
	 * the source or an exposure target, or hasDashboardPermission through the given project. A
	 * missing source project gives false.
	 */
	public boolean hasPermissionRegardlessOfContext(AuthCtx authCtx, String projectKey, ITaggingService.TaggableType objectType, String objectId, SerializedProject.ReaderAuthorization.Mode mode) throws DKUSecurityException, IOException {
		boolean hasAccessThroughProjectOrSharing = false;
		SmartObjectRef objectRef = SmartObjectRef.localRef(objectType, objectId);
		// objectRef is a local ref, so its project key is resolved against projectKey.
		SerializedProject sourceProject = getOrNullUnsafe(objectRef.getProjectKey(projectKey));
		if (sourceProject == null) {
			return false;
		}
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
		// The checks are joined with ||, so each later check runs only when the earlier ones did
		// not grant access.
		return  hasAccessThroughProjectOrSharing
				|| isObjectAccessibleViaSomeDashboardAuth(authCtx, projectKey, objectType, objectId, mode)
				|| hasDashboardPermission(authCtx, objectRef, projectKey, mode);
	}

	public boolean hasPermissionRegardlessOfContext(AuthCtx authCtx, TaggableObjectRef object, SerializedProject.ReaderAuthorization.Mode mode) throws DKUSecurityException, IOException {
		return hasPermissionRegardlessOfContext(authCtx, object.projectKey, object.type, object.id, mode);
	}

	/**
	 * Always throws; the message names the mode, project, type and id, and the code is
	 * "object-access-denied".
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

	/**
	 * Declaration order is NONE, READ, DISCOVER, so ordinal does not rank visibility: READ is the
	 * strongest level and DISCOVER lies between. The methods in this class compare values with ==
	 * and never use ordinal or compareTo.
	 */
	public enum ObjectVisibility {
		NONE,
		READ,
		DISCOVER
	}

	/**
	 * Default form: no early stop, and workspaces are considered.
	 */
	public ObjectVisibility getDataCollectionObjectVisibility(AuthCtx authCtx, String projectKey, ITaggingService.TaggableType type, String id) throws IOException, DKUSecurityException {
		return getDataCollectionObjectVisibility(authCtx, projectKey, type, id, false, false);
	}

	/**
	 * Cascade used for data collections. A missing project gives NONE and a project or sharing
	 * read gives READ. Dashboard authorizations come next, then workspaces, which can only raise
	 * the result to READ. With stopIfAnyVisibility, a DISCOVER from dashboards returns at once;
	 * ignoreAccessThroughWorkspace leaves workspaces out.
	 */
	public ObjectVisibility getDataCollectionObjectVisibility(AuthCtx authCtx, String projectKey, ITaggingService.TaggableType type, String id, boolean stopIfAnyVisibility, boolean ignoreAccessThroughWorkspace) throws DKUSecurityException, IOException {
		// First, check that the project exists
		SerializedProject project = getOrNullUnsafe(projectKey);
		if (project == null) {
			return ObjectVisibility.NONE;
		}
		boolean hasAccessThroughProjectOrSharing = hasReadAccessThroughProjectOrSharingMechanism(authCtx, type, new AnyLoc(projectKey, id));
		if (hasAccessThroughProjectOrSharing) {
			return ObjectVisibility.READ;
		}
		ObjectVisibility visibilityFromDashboardAuth = getVisibilityFromDashboardAuthorizations(authCtx, project, type, id, stopIfAnyVisibility);
		if (visibilityFromDashboardAuth == ObjectVisibility.READ || (stopIfAnyVisibility && visibilityFromDashboardAuth != ObjectVisibility.NONE)) {
			return visibilityFromDashboardAuth;
		}
		if (!ignoreAccessThroughWorkspace && workspacePermissionsService.isObjectReadableViaSomeWorkspace(authCtx, projectKey, type, id)) {
			return ObjectVisibility.READ;
		}
		// At this point the result is NONE or DISCOVER from the dashboard check.
		return visibilityFromDashboardAuth;
	}
	/**
	 * Further injected collaborators, used by the deletion, homepage, summary and visibility code
	 * of this class.
	 */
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

        public UIProject(SerializedProject sp, GeneralSettingsDAO.GeneralSettings generalSettings) {
            projectKey = sp.projectKey;
            name = sp.name;
            ownerLogin = sp.owner;
            projectType = sp.projectType;
            permissionsVersion = sp.permissionsVersion;
            projectAppType = sp.projectAppType;
            hasSetupSection = sp.hasSetupSection;

            // The app instance origin fields are copied only for APP_INSTANCE projects and stay
            // null for others.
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

            // Uses the general settings passed in, so a listing builds many summaries from one
            // read of the settings.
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
            // A project saved without a version tag reports its creation tag as version.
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
         * Copy constructor that assigns fields one by one; lists and other objects are shared with
         * the source, not copied. A field not assigned here keeps its declared default in the
         * copy, so a new field needs its own line here to survive copying.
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
            // Both setters throw Error, because the key is final and also serves as id.
            throw new Error("cannot set project key");
        }

        @Override
        public void setId(String id) {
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

        public HomepageProjectItem(UIProject ps) {
            this.projectKey = ps.projectKey;
            this.ownerLogin = ps.ownerLogin;
            this.ownerDisplayName = ps.ownerDisplayName;
            this.projectType = ps.projectType;
            this.projectAppType = ps.projectAppType;
            this.objectImgHash = ps.objectImgHash;
            // The contributors list is the UIProject's own list, so contributors added to the item
            // also appear there.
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
	 * A project-and-name location tagged with its taggable type, as returned by the exposed-object
	 * getters.
	 */
	public static class AnyLocWithType extends DatasetLocUtils.DatasetLoc {
		public final ITaggingService.TaggableType type;
		public AnyLocWithType(String projectKey, String name, ITaggingService.TaggableType type) {
			super(projectKey, name);
			this.type = type;
		}
	}

	/**
	 * True only for one or more ASCII letters, digits or underscores. Examples: "SALES_2" passes,
	 * while "sales-2", "my key" and the empty string fail. A null key throws NullPointerException.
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

		// Each existing directory name under the projects folder, read in a read transaction of
		// its own, is registered as already taken; transmogrify then derives from the candidate a
		// key that is not among them.
		StringTransmogrifier st = new StringTransmogrifier();

		// get the list of the projects (needs to read the file system (directly))
		try(Transaction t = transactionService.beginRead()) {
	        for(String s : projectsDAO.listDirectoriesInsideProjectsFolder()) {
	        	st.addAlreadyTransmogrified(s);
	        }
		}
        return st.transmogrify(candidateProjectKey);
	}

	/**
	 * Delegates to projectsDAO; save, setPermissions, create and the exposure helpers rely on it.
	 */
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
			TransactionRef t = TransactionContext.retrieveRead();
			Set<String> ret = new HashSet<>();
			// Only folders holding a params.json are read. A project whose file cannot be read is
			// logged and skipped, so its tags are missing from the result; duplicates collapse in
			// the set.
			for (RelFile projectFolder : t.listFiles(projectsFolder, DirectoryFilter.containingFile("./params.json"))) {
				String projectKey = projectFolder.getLeafName();
				try {
					SerializedProject sp = t.readObjectUnsafe(getProjectFile(projectKey), SerializedProject.class);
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
		// Builds the UIProject without location, then the homepage item. Tags are added only when
		// requested, and object counts only with real project access outside light mode.
		UIProject ps = summarizeProject(u, sp, false, includeCanExportGitRepository, generalSettings);

		HomepageProjectItem hpi = new HomepageProjectItem(ps);
		if (withTagsFile) {
			hpi.tagsFile = taggingService.listTagsUnsafe(ps.projectKey);
		}


		// Fill up what the summarized version could not
		hpi.isAppAsRecipe = AppRecipeMeta.isAppAsRecipeTemplate(sp.projectKey, hpi.projectAppType);

		if (anyProjectAccess && !lightMode) {
			hpi.projectSummaryStatus = getProjectObjectsCounts(ps);
		}

		// onlyLimitedVisibility is the inverse of real access, and enrichHomepageProjectItem_NT
		// returns early for such items.
		hpi.onlyLimitedVisibility = !anyProjectAccess;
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
		// Builds the UIProject from the configuration and the precomputed rights. It then adds
		// data read from other services: image data; business app fields or the active bundle
		// state, depending on the project type; the owner's display name; and the type badges.
		// Failures for images, bundle state and badges are logged and leave those fields at their
		// defaults.
		UIProject ps = new UIProject(sp, generalSettings);

		if (projectLocation != null) {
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
		// Kept only for LEGACY permission versions; any other version gets false, whatever was
		// passed.
		ps.canManageAdditionalDashboardUsers = canManageAdditionalDashboardUsers && ps.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY;
		ps.canExportGitRepository = canExportGitRepository;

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
			try {
				TransactionRef t = TransactionContext.retrieveRead();
				// For bundle container projects the active bundle state is read from
				// "active-bundle.json" inside the project directory; a missing file is logged and
				// leaves the field null.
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

		try {
			ps.typeBadges = projectTypeBadgesService.listBadgesUnsafe(ps.projectKey);
		} catch(Exception e) {
			logger.warn("Failed to read the Type Badges for project " + sp.projectKey,  e);
		}

		return ps;
	}

	/**
	 * Display name of an internal user, or null for a null login or an unknown user.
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
	 * Image data of a project: the hash and whether the project has its own image, the default and
	 * stored colors, the pattern, and the initials flag.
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
     * Refreshes the git commit analysis of the project first and then builds the activity summary;
     * getProjectActivitySummary builds it from what is already stored.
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
     * The analyzer is created with new and autowired by hand, so its injected fields are set
     * before use.
     */
    private void updateProjectAnalyis(String projectKey) throws Exception{
        GitCommitsAnalyzer gca = new GitCommitsAnalyzer();
        SpringUtils.getInstance().autowire(gca);
        gca.updateProjectAnalysis(projectKey);
    }

    /**
     * For each project whose status is among the removed ones, the status is cleared and the
     * project saved as SUMMARY_ONLY, a subtype that saveInternal does not turn into a change
     * event. A null or empty list does nothing, and each matching project is saved once.
     */
    public void removeStatusesFromAllProjects(List<GeneralSettingsDAO.ProjectStatus> statusesToDelete) throws Exception {
        if (statusesToDelete != null && !statusesToDelete.isEmpty()) {
            for (SerializedProject proj : listAll()) {
                if (!StringUtils.isBlank(proj.projectStatus)) {
                    for (GeneralSettingsDAO.ProjectStatus status : statusesToDelete) {
                        if (proj.projectStatus.equals(status.name)) {
                            proj.projectStatus = null;
                            save(proj, TaggableObjectChangedEvent.ProjectEditSubtype.SUMMARY_ONLY);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Project metadata in the common metadata shape, with the short description added.
     */
    public static class ProjectCompleteMetadata extends ObjectCompleteMetadata {
        String shortDesc;
    }

    public static ProjectCompleteMetadata getMetadata(SerializedProject sp) {
        ProjectCompleteMetadata pcm = new ProjectCompleteMetadata();
        pcm.checklists = sp.checklists;
        pcm.label = sp.name;
        pcm.description = sp.description;
        pcm.shortDesc = sp.shortDesc;
        // Tags become a HashSet, so order and duplicates are lost; setMetadata turns them back
        // into a list in the set's order.
        pcm.tags = Sets.newHashSet(sp.tags);
        pcm.custom = sp.customMeta;
        pcm.customFields = sp.customFields;
        return pcm;
    }

    /**
     * Overwrites each metadata field of sp with the value from pcm, null values included.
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
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        return new RelFile(new String[]{"projects", projectKey});
    }

    /**
     * The path of the project configuration file comes from the DAO; create and listTags use it.
     */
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
         * imgPattern is first taken from the configuration and then overwritten by the image info
         * when one is given, which supplies a generated pattern for projects without one.
         */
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
	 * A stored image hash of 0 means the project has no image of its own, and a new hash is
	 * generated in its place. The image service derives the default color and pattern from the
	 * project key, and a stored pattern takes precedence over the generated one.
	 */
	public ProjectImageInfo getProjectImageInfo(SerializedProject sp) throws IOException {
		ProjectImageInfo projectImageInfo = new ProjectImageInfo();
		projectImageInfo.objectImgHash = imageService.getOriginalImgHash(sp.projectKey, "PROJECT", null);
		projectImageInfo.isProjectImg = projectImageInfo.objectImgHash != 0;
		if(! projectImageInfo.isProjectImg) {
			// If the image is not there, generate a new hash
			projectImageInfo.objectImgHash = imageService.generateNewImgHash(sp.projectKey, "PROJECT", null);
		}
		projectImageInfo.defaultImgColor = imageService.generateProjectColorAsHex(sp.projectKey);
		projectImageInfo.imgColor = sp.imgColor;
		projectImageInfo.imgPattern = sp.imgPattern != null ? sp.imgPattern : imageService.generateProjectPattern(sp.projectKey);
		projectImageInfo.showInitials = sp.showInitials;
		return projectImageInfo;
	}

	@Override
	public void enrichHomepageProjectItem_NT(HomepageProjectItem hpi, AuthCtx u ,boolean lightMode, boolean withGitInfo, Map<String, List<Scenario>> scenariosMap) {
		if (hpi.onlyLimitedVisibility) {
			return;
		}
		try {

			if (ApplicationConfigurator.getNodeType() != ApplicationConfigurator.DSSNodeType.API) {
				enrichWithCommitsAndGitInfo_NT(hpi, u, lightMode, withGitInfo);
			}

			if (ApplicationConfigurator.getNodeType() != ApplicationConfigurator.DSSNodeType.DESIGN && !lightMode) {
				// scenariosMap.get gives null for a project absent from the map, and that null is
				// passed on to the report service.
				ennrichWithScenariosReports_NT(hpi, scenariosMap.get(hpi.projectKey));
			}

		} catch(Exception e) {
			logger.error("Failed to get users contributors" + hpi.projectKey, e);
		}
	}

	/**
	 * Contributors come from the timeline; their public user records and the git info are read in
	 * one read transaction. Git info is taken from the DAO when it is stored, and otherwise built
	 * from the current branch when one is found. The latest commit times for the project and for
	 * the user follow, and total commits are added only outside light mode.
	 */
	private void enrichWithCommitsAndGitInfo_NT(HomepageProjectItem hpi, AuthCtx u, boolean lightMode, boolean withGitInfo) throws Exception {

		// get all the projects contributors
		List<String> contributors = timelineService.getContributors(hpi.projectKey);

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

		Pair<TimelineItem, TimelineItem> lastCommitInfo = timelineService.getLatestForProjectAndLatestForProjectAndUser(hpi.projectKey, u.getIdentifier());
		if(lastCommitInfo.first != null) {
			hpi.lastCommitTime = lastCommitInfo.first.time;
		}
		if(lastCommitInfo.second != null) {
			hpi.lastCommitTimeForUser = lastCommitInfo.second.time;
		}

		if (!lightMode) {
			// totalCommits comes from an activity summary built with arguments 3 and 8 and
			// totalCommitsOnly true, without refreshing the analysis first.
			hpi.totalCommits = getProjectActivitySummary(hpi.projectKey, 3, 8, true).totalCommits;
		}

	}

	/**
	 * The report covers the window from two weeks before now up to now, with false as the last
	 * argument.
	 */
	private void ennrichWithScenariosReports_NT(HomepageProjectItem hpi, List<Scenario> scenarios) throws Exception {
		DateTime now = DateTime.now();
		DateTime twoWeeksAgo = DateTime.now().minusWeeks(2);
		ScenarioReportsService.ScenarioDays scenarioDays = scenarioReportsService.getDayReport_NT(twoWeeksAgo, now, scenarios, false);
		hpi.scenariosDays = scenarioDays;
	}

	//------------------------------------------
	// /Homepage
	//------------------------------------------

	// Access should have been checked beforehand.
	public List<UIProject> listAccessibleUnsafe(AuthCtx u) throws Exception {
		// Passes false, so projects seen only through limited visibility are left out.
		return listAccessibleUnsafe(u, false);
	}
    /**
     * Counts filled by getProjectObjectsCounts and carried in
     * HomepageProjectItem.projectSummaryStatus; fields it does not set stay 0.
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

    /**
     * Same as the five-argument getSummary, with no location, no git export flag, and general
     * settings read inside.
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
        // General settings are read on each call here, unlike the listing methods, which read them
        // once.
        return summarizeProject(u, sp, false, false, ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN());
    }

    /**
     * Five-argument form, for callers that make no separate knowledge bank choice; it ends in the
     * synchronous deletion with isAppTestInstance false.
     */
    public InfoMessages projectDeletionAttempt(AuthCtx authCtx, String projectKey, boolean clearManagedDatasets, boolean clearOutputManagedFolders,
            boolean clearJobAndScenarioLogs) throws Exception {
        // the managed knowledge banks go with the managed datasets
        return projectDeletionAttempt(authCtx, projectKey, clearManagedDatasets, clearOutputManagedFolders, clearManagedDatasets, clearJobAndScenarioLogs);
    }
}
