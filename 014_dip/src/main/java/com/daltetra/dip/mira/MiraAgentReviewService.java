/*
 * Configures and runs agent reviews for agents that belong to an infra. The two validation methods
 * run inside a caller's write transaction and check schedule and review-link settings before an
 * agent or infra is saved. createAndLink_NT creates a review and links it to an agent in short
 * transactions of its own, and it can create an external agent first. The listing methods gather
 * review names and recent run history, and they record failures for each review instead of
 * throwing. runManual_NT and runScheduled_NT register an operation and start an
 * AgentReviewsThread, which runs the linked reviews one after another, waits for each run, writes
 * a report and then finishes and completes the operation.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agentreview.AgentReviewCRUDService;
import com.daltetra.dip.agentreview.AgentReviewRun;
import com.daltetra.dip.agentreview.AgentReviewRunHistoryItem;
import com.daltetra.dip.agentreview.AgentReviewRunState;
import com.daltetra.dip.agentreview.AgentReviewService;
import com.daltetra.dip.agentreview.AgentReviewsDAO;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureHistoryService;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryTrigger;
import com.daltetra.dip.mira.history.AgentHistoryAppendService;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.operations.DamAgentReviewsOperation;
import com.daltetra.dip.mira.operations.DamAgentReviewsResult;
import com.daltetra.dip.mira.operations.DamOperation;
import com.daltetra.dip.mira.operations.DamOperationStartResponse;
import com.daltetra.dip.mira.operations.DamOperationStatus;
import com.daltetra.dip.mira.operations.DamOperationTriggerType;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraAgentReviewService {
    @Autowired private TransactionService transactionService;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraPermissionsService permissionsService;
    @Autowired private ProjectsService projectsService;
    @Autowired private UsersDAO usersDAO;
    @Autowired private SavedModelsCRUDService savedModelsService;
    @Autowired private MiraExternalAgentService externalAgentService;
    @Autowired private AgentReviewCRUDService reviewsCRUDService;
    @Autowired private AgentReviewsDAO agentReviewsDAO;
    @Autowired private AgentReviewService reviewService;
    @Autowired private FutureHistoryService futureHistoryService;
    @Autowired private AgentHistoryAppendService historyService;
    @Autowired private MiraLogsService logsService;
    @Autowired private MiraOperationsRegistry operationsRegistry;
    @Autowired private MiraOperationArtifactsService operationArtifactsService;
    /**
     * Holds the names of infras with a scheduled run in progress. runScheduled_NT adds the name
     * before doing any work and removes it in its outer finally, so a second call for the same
     * infra returns at once. The ConcurrentHashMap key set makes add and remove atomic across
     * threads.
     */
    private final Set<String> runningInfras = ConcurrentHashMap.newKeySet();

    /**
     * Needs an attached write transaction, which retrieveWrite obtains. The schedule mode must be
     * HOURS or CRON whether or not scheduling is enabled. Platform support is required only when
     * scheduled reviews are enabled, so a disabled schedule on an unsupported platform still
     * passes.
     */
    public void validateSchedule_T(AbstractMiraInfra infra) throws Exception {
        TransactionContext.retrieveWrite();
        Preconditions.checkArgument(infra.periodicAgentReviewsScheduleMode == AbstractMiraInfra.PeriodicInfraScheduleMode.HOURS
                        || infra.periodicAgentReviewsScheduleMode == AbstractMiraInfra.PeriodicInfraScheduleMode.CRON,
                "Agent review schedule mode must be HOURS or CRON");
        if (infra.scheduledAgentReviewsEnabled) {
            Preconditions.checkArgument(infra.supportsAgentReviews(), "Agent Review is not available for this platform");
        }
    }

    /**
     * Runs inside the caller's write transaction and normalises the submitted agent before it is
     * saved. Review links are checked only when they differ from the previous ones, and only newly
     * added links need project access and an existing review.
     */
    public void validateConfiguration_T(AuthCtx authCtx, KnownAgent previous, KnownAgent submitted) throws Exception {
        TransactionContext.retrieveWrite();
        // The external agent id map is always carried over from the stored agent, so a submitted
        // value for it is ignored.
        submitted.agentReviewExternalAgentIds = previous.agentReviewExternalAgentIds;
        var previousRunAsUserLogin = StringUtils.trimToNull(previous.agentReviewRunAsUserLogin);
        // trimToNull makes a blank login mean "not set", so "" and "  " compare equal to null
        // below.
        submitted.agentReviewRunAsUserLogin = StringUtils.trimToNull(submitted.agentReviewRunAsUserLogin);
        // A non-admin may clear the run-as user or set it to their own login, but not to anyone
        // else. The check runs only when the value actually changes, so an existing foreign login
        // set by an admin can be kept by anyone.
        if (!Objects.equals(previousRunAsUserLogin, submitted.agentReviewRunAsUserLogin)
                && submitted.agentReviewRunAsUserLogin != null && !authCtx.isAdmin()
                && !Objects.equals(authCtx.getAssociatedDSSUser(), submitted.agentReviewRunAsUserLogin)) {
            throw new UnauthorizedException("Only an instance administrator may set the Agent Review execution user to another user",
                    "agent-management-agent-review-run-as-user-forbidden");
        }
        if (submitted.agentReviewRunAsUserLogin != null) {
            // The returned user is discarded; the call only makes the save fail when the login is
            // unknown.
            usersDAO.getMandatoryUnsafe(submitted.agentReviewRunAsUserLogin);
        }
        Preconditions.checkNotNull(submitted.agentReviews, "Agent reviews are required");
        // The comparison is positional, so reordering the same references counts as a change and
        // leads to the checks below.
        var reviewsUnchanged = sameAgentReviewReferences(previous.agentReviews, submitted.agentReviews);
        // An agent on an unsupported platform may still be saved if its links are unchanged and
        // scheduling is not being switched on. Without this early return, such stored
        // configurations could not be edited.
        if (reviewsUnchanged && !previous.supportsExternalAgent()
                && (!submitted.scheduledAgentReviewsEnabled || previous.scheduledAgentReviewsEnabled)) {
            return;
        }
        // Enabling the schedule, or keeping any link, requires platform support. Clearing every
        // link with scheduling off does not.
        if (submitted.scheduledAgentReviewsEnabled || !submitted.agentReviews.isEmpty()) {
            Preconditions.checkArgument(submitted.supportsExternalAgent(), "Agent Review is not available for this platform");
        }
        if (reviewsUnchanged) {
            return;
        }
        var selected = new HashSet<String>();
        for (var selection : submitted.agentReviews) {
            Preconditions.checkArgument(selection != null && StringUtils.isNotBlank(selection.projectKey)
                    && StringUtils.isNotBlank(selection.agentReviewId), "Project and agent review are required");
            // The "project.id" key rejects the same link listed twice. For example, two entries
            // for A.r1 fail here on the second add.
            Preconditions.checkArgument(selected.add(selection.projectKey + "." + selection.agentReviewId), "Duplicate agent review");
            // Stored references are dereferenced directly, so their projectKey and agentReviewId
            // are expected to be non-null.
            var alreadySelected = previous.agentReviews.stream().anyMatch(item ->
                    item.projectKey.equals(selection.projectKey)
                            && item.agentReviewId.equals(selection.agentReviewId));
            // Only links absent from the previous list are checked. For example, previous [A.r1]
            // and submitted [A.r1, B.r2] check only B.r2: READ_CONF on project B, then the review
            // lookup.
            if (!alreadySelected) {
                projectsService.checkPerm(authCtx, selection.projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                agentReviewsDAO.getMandatoryUnsafe(selection.projectKey, selection.agentReviewId);
            }
        }
    }

    /**
     * Compares two reference lists element by element, in order. Identical list objects are equal,
     * and a null list equals only itself. Two elements match if they are the same object, or if
     * both are non-null with equal projectKey and agentReviewId. For example, [A.r1, B.r2] against
     * [B.r2, A.r1] returns false.
     */
    static boolean sameAgentReviewReferences(List<KnownAgent.AgentReviewReference> previous,
            List<KnownAgent.AgentReviewReference> submitted) {
        if (previous == submitted) {
            return true;
        }
        if (previous == null || submitted == null || previous.size() != submitted.size()) {
            return false;
        }
        for (int i = 0; i < previous.size(); i++) {
            var before = previous.get(i);
            var after = submitted.get(i);
            if (before != after && (before == null || after == null
                    || !Objects.equals(before.projectKey, after.projectKey)
                    || !Objects.equals(before.agentReviewId, after.agentReviewId))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Works in up to three transaction phases. A read phase checks permissions and picks the
     * agent's name. Then, when no agentSmartId is given, it creates an external agent and records
     * its id in a write of its own. A final write re-checks everything, validates the target saved
     * model, creates the review and appends the link. If a failure comes after an external agent
     * was created here, the error is wrapped so the caller knows that agent was kept.
     */
    public AgentReview createAndLink_NT(AuthCtx authCtx, String infraName, String agentId,
            String projectKey, String name, String agentSmartId, String agentVersion)
            throws Exception {
        // Needs no attached transaction, because it opens and commits its own and calls
        // createExternalAgent_NT between them.
        TransactionContext.assertNoAttachedTransaction();
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey) && StringUtils.isNotBlank(name),
                "Project and review name are required");
        // externalAgentId becomes the review target. createdExternalAgentId is set only when this
        // call created the agent, and only the catch block reads it.
        String externalAgentId = null;
        String createdExternalAgentId = null;
        try {
            String agentName;
            try (var ignored = transactionService.beginRead()) {
                var infra = infrasDAO.getMandatoryUnsafe(infraName);
                var agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
                permissionsService.checkAgentWrite(authCtx, infra, agent);
                Preconditions.checkArgument(agent.supportsExternalAgent(), "Agent Review is not available for this platform");
                reviewService.checkAgentReviewWritePermission(authCtx, projectKey);
                // The display name falls back to the agent id when blank, and it names the
                // external agent if one is created.
                agentName = StringUtils.defaultIfBlank(agent.displayName, agent.id);
            }
            if (StringUtils.isBlank(agentSmartId)) {
                // Created outside any transaction, so nothing here can roll it back if a later
                // step fails.
                var externalAgent = externalAgentService.createExternalAgent_NT(authCtx, infraName, agentId, projectKey, agentName);
                externalAgentId = externalAgent.id;
                createdExternalAgentId = externalAgent.id;
                // The external agent id is committed on its own, so the project-to-external-agent
                // mapping survives even if the review creation below fails.
                try (var t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                    var infra = infrasDAO.getMandatoryUnsafe(infraName);
                    var agent = (KnownAgent) agentsDAO.getMandatory(infraName, agentId);
                    permissionsService.checkAgentWrite(authCtx, infra, agent);
                    // Re-read before the mutation as the "before" state for the history diff,
                    // while the agent read above is the object that gets modified and saved.
                    var previous = agentsDAO.getMandatoryUnsafe(infraName, agentId);
                    agent.agentReviewExternalAgentIds.put(projectKey, externalAgentId);
                    agentsDAO.save(agent);
                    var historyBatch = new AgentHistoryAppendService.Batch(AgentHistoryTrigger.EXPLICIT_REQUEST, authCtx.getIdentifier(), null);
                    historyBatch.add(previous, agent);
                    // History is appended only after the commit succeeds, so a rolled-back change
                    // leaves no history entry.
                    t.onPostCommit(() -> historyService.append(historyBatch));
                    t.commit("Record external agent for agent reviews " + infraName + "/" + agentId);
                }
            }
            // Permissions, platform support and review write access are checked again, because the
            // agent or the user's rights may have changed since the first read.
            try (var t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                var infra = infrasDAO.getMandatoryUnsafe(infraName);
                var agent = (KnownAgent) agentsDAO.getMandatory(infraName, agentId);
                permissionsService.checkAgentWrite(authCtx, infra, agent);
                Preconditions.checkArgument(agent.supportsExternalAgent(), "Agent Review is not available for this platform");
                reviewService.checkAgentReviewWritePermission(authCtx, projectKey);
                // An explicit agentSmartId wins; otherwise the external agent created above is
                // used.
                var targetId = StringUtils.isBlank(agentSmartId) ? externalAgentId : agentSmartId;
                // The smart id is resolved relative to projectKey and may point into another
                // project. The resolved project key, not projectKey, is used for the saved model
                // lookup.
                var target = AnyLoc.resolveSmart(projectKey, targetId).resolved();
                projectsService.failIfNoSavedModelReadUseAccess(authCtx, target, projectKey);
                var savedModel = savedModelsService.getMandatoryUnsafe(target.getProjectKey(), target.getId());
                Preconditions.checkArgument(savedModel.savedModelType.isAgent(), "The selected saved model is not an agent");
                // A blank agentVersion is allowed and is stored as null; a non-blank one must
                // exist on the saved model.
                Preconditions.checkArgument(StringUtils.isBlank(agentVersion) || savedModel.getVersion(agentVersion).isPresent(),
                        "Unknown agent version");
                var review = new AgentReview();
                review.projectKey = projectKey;
                review.name = name.trim();
                review.agentSmartId = targetId;
                review.agentVersion = StringUtils.trimToNull(agentVersion);
                review = reviewsCRUDService.upsertAgentReview(authCtx, review, true);
                var previous = agentsDAO.getMandatoryUnsafe(infraName, agentId);
                var selection = new KnownAgent.AgentReviewReference();
                selection.projectKey = projectKey;
                selection.agentReviewId = review.id;
                agent.agentReviews.add(selection);
                // Called with the pre-change agent, the mutated agent and the infra, before the
                // save below.
                MiraAgentsService.markManagedAfterMonitoringConfiguration(previous, agent, infra);
                agentsDAO.save(agent);
                var historyBatch = new AgentHistoryAppendService.Batch(AgentHistoryTrigger.EXPLICIT_REQUEST, authCtx.getIdentifier(), null);
                historyBatch.add(previous, agent);
                t.onPostCommit(() -> historyService.append(historyBatch));
                t.commit("Create and link agent review " + projectKey + "." + review.id);
                return review;
            }
        } catch (Exception e) {
            if (createdExternalAgentId != null) {
                throw new IllegalStateException("Review creation failed. External agent " + projectKey + "." + createdExternalAgentId
                        + " was created and retained. Select this existing agent when retrying.", e);
            }
            throw e;
        }
    }

    /**
     * A link enriched for display. name is the review name. error is set instead of throwing when
     * loading fails. runs holds up to five history items, and previousFinishedRun is the run
     * before the last FINISHED one in runs.
     */
    @UIModel
    public static class LinkedReview extends KnownAgent.AgentReviewReference {
        @UINullable public String name;
        @UINullable public String error;
        public List<AgentReviewRunHistoryItem> runs = new ArrayList<>();
        @UINullable public AgentReviewRunHistoryItem previousFinishedRun;
    }

    /**
     * Value equality on the record lets it serve as a map key and for removing duplicates.
     */
    public record ReviewId(String projectKey, String agentReviewId) {}

    /**
     * Returns names keyed by reference, in first-seen order through LinkedHashMap, reading all of
     * them in one read transaction. An empty input returns at once without opening a transaction.
     * Duplicates are looked up once, and a blank name falls back to the review id. For example,
     * [A.r1, A.r1, B.r2] with B unreadable gives {A.r1 → its name}.
     */
    public Map<ReviewId, String> getReviewNames_NT(AuthCtx authCtx,
            Collection<KnownAgent.AgentReviewReference> references) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        var names = new LinkedHashMap<ReviewId, String>();
        if (references.isEmpty()) {
            return names;
        }
        var seen = new HashSet<ReviewId>();
        try (var ignored = transactionService.beginRead()) {
            for (var reference : references) {
                var id = new ReviewId(reference.projectKey, reference.agentReviewId);
                // Duplicates are skipped before any permission check or lookup, so each review
                // costs one read at most.
                if (!seen.add(id)) {
                    continue;
                }
                try {
                    projectsService.checkPerm(authCtx, id.projectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
                    names.put(id, StringUtils.defaultIfBlank(
                            agentReviewsDAO.getMandatoryUnsafe(id.projectKey(), id.agentReviewId()).name,
                            id.agentReviewId()));
                } catch (Exception e) {
                    // Reviews that are deleted or not readable are left out of the result.
                }
            }
        }
        return names;
    }

    /**
     * Reads the agent's link list under a read permission check in a short transaction, then loads
     * each review's details outside it.
     */
    public List<LinkedReview> listLinkedReviews_NT(AuthCtx authCtx, String infraName, String agentId, boolean includeRuns) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        List<KnownAgent.AgentReviewReference> selections;
        try (var ignored = transactionService.beginRead()) {
            var infra = infrasDAO.getMandatoryUnsafe(infraName);
            var agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            permissionsService.checkAgentRead(authCtx, infra, agent);
            selections = agent.agentReviews;
        }
        return loadReviewHistories_NT(authCtx, infraName, agentId, selections, includeRuns);
    }

    /**
     * Always includes runs. The single element always exists, because loadReviewHistories_NT adds
     * one entry per selection even when loading fails. infraName and agentId are used here only in
     * the warning log.
     */
    public LinkedReview getAlertReview_NT(AuthCtx authCtx, String infraName, String agentId,
            KnownAgent.AgentReviewReference reference) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        return loadReviewHistories_NT(authCtx, infraName, agentId, List.of(reference), true).get(0);
    }

    /**
     * Builds one LinkedReview per selection, in the same order. Each entry is added before its
     * data is loaded, so a failure still leaves it in the list with error set and whatever runs
     * were already added. The name is read under READ_CONF in its own read transaction, and run
     * history is fetched outside any transaction.
     */
    private List<LinkedReview> loadReviewHistories_NT(AuthCtx authCtx, String infraName, String agentId,
            List<KnownAgent.AgentReviewReference> selections, boolean includeRuns) throws Exception {
        var histories = new ArrayList<LinkedReview>();
        for (var selection : selections) {
            var history = new LinkedReview();
            history.projectKey = selection.projectKey;
            history.agentReviewId = selection.agentReviewId;
            histories.add(history);
            try {
                try (var ignored = transactionService.beginRead()) {
                    projectsService.checkPerm(authCtx, selection.projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                    history.name = agentReviewsDAO.getMandatoryUnsafe(selection.projectKey, selection.agentReviewId).name;
                }
                if (includeRuns) {
                    // Asks for at most five items from the recent run history, and each is
                    // expanded into a full history item for this user.
                    for (var item : reviewService.listRunsRecentHistory_NT(selection.projectKey, selection.agentReviewId, 5, false)) {
                        history.runs.add(reviewService.getRunHistoryItem_NT(authCtx, item.run));
                    }
                    // Scans from the end of runs, so the FINISHED run nearest the end of the list
                    // is the one whose predecessor is loaded. When no run is FINISHED,
                    // previousFinishedRun stays null.
                    for (int index = history.runs.size() - 1; index >= 0; index--) {
                        var run = history.runs.get(index).run;
                        if (run.status == AgentReviewRunState.FINISHED) {
                            history.previousFinishedRun = reviewService.getPreviousRunHistoryItem_NT(
                                    authCtx, selection.projectKey, selection.agentReviewId, run.id);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // A single generic message covers a missing review, a permission failure and any
                // error while loading runs. The cause goes only to the log.
                history.error = "This agent review could not be loaded. It may have been deleted or you may not have access.";
                logger.warnV(e, "Unable to load agent review %s.%s for %s/%s",
                        selection.projectKey, selection.agentReviewId, infraName, agentId);
            }
        }
        return histories;
    }

    /**
     * Opens no transaction and uses whatever the caller has attached. Each name is reset to null
     * first and filled only after the READ_CONF check passes. So a name already in the report is
     * replaced by null for a user who cannot read that project, and other operation types are left
     * untouched.
     */
    public void resolveReviewNames_T(AuthCtx authCtx, DamOperation operation) {
        if (operation instanceof DamAgentReviewsOperation reviewsOperation && reviewsOperation.report != null) {
            for (var reviewResult : reviewsOperation.report.reviews) {
                reviewResult.name = null;
                try {
                    projectsService.checkPerm(authCtx, reviewResult.projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                    var review = agentReviewsDAO.getMandatoryUnsafe(reviewResult.projectKey, reviewResult.agentReviewId);
                    reviewResult.name = review == null ? null : StringUtils.trimToNull(review.name);
                } catch (Exception e) {
                    // The name stays null when the linked review is deleted or not readable.
                }
            }
        }
    }

    /**
     * Needs write access on the agent, platform support and at least one linked review. It
     * snapshots the link list, registers a MANUAL operation and starts the thread as a local
     * future, then returns without waiting. The thread re-checks each link against the current
     * agent before running it.
     */
    public DamOperationStartResponse<DamAgentReviewsResult> runManual_NT(AuthCtx authCtx, String infraName, String agentId)
            throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        List<KnownAgent.AgentReviewReference> selections;
        try (var ignored = transactionService.beginRead()) {
            var infra = infrasDAO.getMandatoryUnsafe(infraName);
            var agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            permissionsService.checkAgentWrite(authCtx, infra, agent);
            Preconditions.checkArgument(agent.supportsExternalAgent(), "Agent Review is not available for this platform");
            Preconditions.checkArgument(!agent.agentReviews.isEmpty(), "No agent reviews are configured");
            selections = agent.agentReviews;
        }
        var operation = operationsRegistry.createRunningAgentReviewsOperation(authCtx, infraName, agentId, DamOperationTriggerType.MANUAL);
        var thread = new AgentReviewsThread(authCtx, operation, selections);
        try {
            var response = new DamOperationStartResponse<DamAgentReviewsResult>();
            response.operation = operation;
            response.futureResponse = futureHistoryService.startLocalFuture(operation.futureHistoryKey, thread);
            return response;
        } catch (Exception e) {
            thread.abort();
            operationsRegistry.failOperation(operation, e.getMessage());
            if (thread.getState() == Thread.State.NEW || !thread.isAlive()) {
                operationsRegistry.completeOperation(operation);
            }
            throw e;
        }
    }

    /**
     * Runs the scheduled reviews of every eligible agent of one infra, one agent at a time, and
     * returns early if a run for this infra is already in progress. The first pass collects
     * candidates under the YOLO isolation level. Then each agent is re-read under a normal read
     * just before its run, so changes made since then are respected.
     */
    public void runScheduled_NT(String infraName) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        if (!runningInfras.add(infraName)) {
            return;
        }
        try (var ignoredLogs = logsService.appendCurrentThreadLogs(infraName)) {
            // TreeMap keeps agents sorted by id, which fixes the order in which they are run.
            Map<String, List<KnownAgent.AgentReviewReference>> selectionsByAgent = new TreeMap<>();
            try (var ignored = transactionService.beginRead(IsolationLevel.YOLO)) {
                var infra = infrasDAO.getMandatoryUnsafe(infraName);
                if (!infra.scheduledAgentReviewsEnabled || !infra.supportsAgentReviews()) {
                    return;
                }
                for (var agent : agentsDAO.listForInfraUnsafe(infraName)) {
                    if (agent.state == KnownAgent.State.MANAGED && agent.scheduledAgentReviewsEnabled
                            && agent.supportsExternalAgent() && !agent.agentReviews.isEmpty()) {
                        selectionsByAgent.put(agent.id, agent.agentReviews);
                    }
                }
            }
            for (var entry : selectionsByAgent.entrySet()) {
                String agentId = entry.getKey();
                DSSAuthCtx runAs;
                AgentReviewsThread thread = null;
                try {
                    try (var ignored = transactionService.beginRead()) {
                        var infra = infrasDAO.getOrNullUnsafe(infraName);
                        if (infra == null || !infra.scheduledAgentReviewsEnabled) {
                            // return, not continue: once the infra disappears or its schedule is
                            // disabled, no remaining agent runs. The outer finally still clears
                            // runningInfras.
                            return;
                        }
                        var agent = agentsDAO.getOrNullUnsafe(infraName, agentId);
                        if (agent == null || agent.state != KnownAgent.State.MANAGED
                                || !agent.scheduledAgentReviewsEnabled || !agent.supportsExternalAgent()
                                || agent.agentReviews.isEmpty()) {
                            continue;
                        }
                        // The agent's run-as login wins, then the infra's, and with neither the
                        // run uses the internal admin context.
                        var runAsUserLogin = StringUtils.defaultIfBlank(agent.agentReviewRunAsUserLogin, infra.runAsUserLogin);
                        runAs = StringUtils.isBlank(runAsUserLogin)
                                ? DSSAuthCtx.internalAdminAuth()
                                : DSSAuthCtx.forUserLogin(usersDAO.getMandatoryUnsafe(runAsUserLogin));
                    }
                    var operation = operationsRegistry.createRunningAgentReviewsOperation(
                            runAs, infraName, agentId, DamOperationTriggerType.AUTOMATIC);
                    // The thread receives the link list from the first pass. Links removed since
                    // then are skipped by the thread's per-review check.
                    thread = new AgentReviewsThread(runAs, operation, entry.getValue());
                    futureHistoryService.startLocalFuture(operation.futureHistoryKey, thread);
                    // Joining makes agents run sequentially, so at most one review operation per
                    // scheduled infra run is active at a time.
                    thread.join();
                } catch (InterruptedException e) {
                    if (thread != null) {
                        thread.abort();
                    }
                    Thread.currentThread().interrupt();
                    throw e;
                } catch (Exception e) {
                    if (thread != null) {
                        thread.abort();
                        operationsRegistry.failOperation(thread.operation, e.getMessage());
                    }
                    logger.warnV(e, "Unable to execute agent reviews for %s/%s; continuing with the next agent",
                            infraName, agentId);
                } finally {
                    // Waits for the thread even when a failure happened, so the next agent never
                    // starts while this one is still running. Joining a thread that never started
                    // returns at once.
                    if (thread != null) {
                        Uninterruptibles.joinUninterruptibly(thread);
                        operationsRegistry.completeOperation(thread.operation);
                    }
                }
            }
        } finally {
            runningInfras.remove(infraName);
        }
    }

    /**
     * Runs one operation's linked reviews in order, inside the future history framework. Each
     * review gets a fresh eligibility and permission check, then its run is started and awaited
     * before the next one. A review failure becomes a warning. An interrupt aborts the pending run
     * and stops the rest. The report is always written and the operation always completed.
     */
    class AgentReviewsThread extends FutureHistoryService.HistoryFutureThread<DamAgentReviewsResult> {
        private final DamAgentReviewsOperation operation;
        private final List<KnownAgent.AgentReviewReference> selections;

        AgentReviewsThread(AuthCtx owner, DamAgentReviewsOperation operation,
                List<KnownAgent.AgentReviewReference> selections) {
            super(owner);
            this.operation = operation;
            this.selections = selections;
        }

        @Override
        public DamAgentReviewsResult compute() throws Exception {
            try {
                TransactionContext.assertNoAttachedTransaction();
                var report = new DamAgentReviewsResult();
                report.operationStatus = DamOperationStatus.FINISHED;
                // AUTOMATIC runs are stopped when scheduling is turned off mid-way, and they run
                // as the configured user instead of the owner.
                boolean scheduled = operation.triggerType == DamOperationTriggerType.AUTOMATIC;
                // Holds the future key of a run that has been started but not yet awaited. It is
                // non-null only between start and final response, so the interrupt handler knows
                // which run to abort.
                String pendingRunKey = null;
                try (var ignoredLogs = logsService.appendCurrentThreadLogs(operation.infraName, operation.agentId);
                        var ignoredReviewsProgress = FutureProgress.pushAutoCloseableState(
                                "Running agent reviews", selections.size(), FutureProgressState.StateUnit.NONE)) {
                    for (int reviewIndex = 0; reviewIndex < selections.size(); reviewIndex++) {
                        var selection = selections.get(reviewIndex);
                        // Abort and interrupt are checked only before each review starts.
                        if (isAborted() || Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException("Agent reviews interrupted");
                        }
                        var reviewResult = new DamAgentReviewsResult.ReviewResult();
                        reviewResult.projectKey = selection.projectKey;
                        reviewResult.agentReviewId = selection.agentReviewId;
                        var qualifiedReviewId = selection.projectKey + "." + selection.agentReviewId;
                        var reviewName = getReviewName(selection);
                        var reviewProgressLabel = StringUtils.isBlank(reviewName)
                                ? qualifiedReviewId
                                : reviewName + " [" + qualifiedReviewId + "]";
                        try (var ignoredReviewProgress = FutureProgress.pushAutoCloseableState(
                                "Running agent review %s (%d/%d)".formatted(
                                        reviewProgressLabel, reviewIndex + 1, selections.size()),
                                -1, FutureProgressState.StateUnit.NONE)) {
                            String createdBy = null;
                            DSSAuthCtx runAs;
                            try (var ignored = transactionService.beginRead()) {
                                var infra = infrasDAO.getOrNullUnsafe(operation.infraName);
                                if (infra == null || (scheduled && !infra.scheduledAgentReviewsEnabled)) {
                                    // break leaves the whole loop, not just this review. Remaining
                                    // reviews are neither run nor reported, and the status stays
                                    // FINISHED. For example, disabling the infra schedule after
                                    // review 2 of 4 gives a report with two reviews.
                                    break;
                                }
                                var agent = agentsDAO.getOrNullUnsafe(operation.infraName, operation.agentId);
                                if (agent == null || !agent.supportsExternalAgent()
                                        || (scheduled && (agent.state != KnownAgent.State.MANAGED
                                        || !agent.scheduledAgentReviewsEnabled))) {
                                    break;
                                }
                                if (agent.agentReviews.stream().noneMatch(item ->
                                        item.projectKey.equals(selection.projectKey)
                                                && item.agentReviewId.equals(selection.agentReviewId))) {
                                    // A review unlinked since the operation started is skipped
                                    // silently and left out of the report.
                                    continue;
                                }
                                // Added before the permission checks, so a permission failure
                                // still shows up as a review entry with errorMessage.
                                report.reviews.add(reviewResult);
                                var runAsUserLogin = StringUtils.defaultIfBlank(
                                        agent.agentReviewRunAsUserLogin, infra.runAsUserLogin);
                                // Scheduled runs resolve the user again from the current agent and
                                // infra, as runScheduled_NT does. Manual runs use the owner who
                                // started them.
                                runAs = scheduled
                                        ? StringUtils.isBlank(runAsUserLogin)
                                                ? DSSAuthCtx.internalAdminAuth()
                                                : DSSAuthCtx.forUserLogin(usersDAO.getMandatoryUnsafe(runAsUserLogin))
                                        : owner;
                                // createdBy is "Agent Management" only for scheduled runs that
                                // fall back to the internal admin; otherwise null is passed.
                                if (scheduled && StringUtils.isBlank(runAsUserLogin)) {
                                    createdBy = "Agent Management";
                                }
                                // Scheduled runs need only read access on the agent, manual runs
                                // need write access, and both need review write permission in the
                                // review's project.
                                if (scheduled) {
                                    permissionsService.checkAgentRead(runAs, infra, agent);
                                } else {
                                    permissionsService.checkAgentWrite(runAs, infra, agent);
                                }
                                reviewService.checkAgentReviewWritePermission(runAs, selection.projectKey);
                            }
                            // Started outside any transaction, after the read transaction above
                            // has closed.
                            var run = reviewService.performRun_NT(runAs, selection.projectKey,
                                    selection.agentReviewId, null, false, false, null, createdBy);
                            reviewResult.runId = run.id;
                            pendingRunKey = run.getFutureHistoryKey();
                            logger.infoV("Started agent review %s.%s run %s for %s/%s in Agent Management operation %s",
                                    selection.projectKey, selection.agentReviewId, run.id,
                                    operation.infraName, operation.agentId, operation.operationId);
                            FutureResponse<AgentReviewRun> response = futureHistoryService
                                    .waitForFinalResponse(pendingRunKey);
                            pendingRunKey = null;
                            // The status is taken only from a final response that carries a
                            // result. Otherwise it stays null, fails the FINISHED check below and
                            // becomes a warning.
                            if (response != null && response.hasResult && response.result != null) {
                                reviewResult.status = response.result.status;
                            }
                            if (reviewResult.status != AgentReviewRunState.FINISHED) {
                                throw new IllegalStateException("Agent review run did not finish successfully");
                            }
                        } catch (InterruptedException e) {
                            reviewResult.status = AgentReviewRunState.ABORTED;
                            throw e;
                        } catch (Exception e) {
                            reviewResult.errorMessage = e.getMessage();
                            report.warnings.add(qualifiedReviewId + ": " + e.getMessage());
                            report.operationStatus = DamOperationStatus.FINISHED_WITH_WARNINGS;
                            logger.warnV(e, "Agent review %s.%s run %s failed for %s/%s; continuing with the next review",
                                    selection.projectKey, selection.agentReviewId, reviewResult.runId,
                                    operation.infraName, operation.agentId);
                        }
                    }
                } catch (InterruptedException e) {
                    report.operationStatus = DamOperationStatus.ABORTED;
                    report.errorMessage = "Agent reviews interrupted";
                    report.registerLocalizedMessage(report.errorMessage,
                            "MIRA.OPERATION.AGENT_REVIEWS_INTERRUPTED", report.errorMessage, Map.of());
                    // Only a run that was started but not awaited is aborted, and only if it
                    // exists, has not finished and has a job id. Waiting for its final response
                    // lets it end before the operation is closed, and errors there are only
                    // logged.
                    if (pendingRunKey != null) {
                        var item = futureHistoryService.getExactMatchOrNull(pendingRunKey);
                        if (item != null && !item.finished() && StringUtils.isNotBlank(item.jobId)) {
                            try {
                                futureHistoryService.abort(pendingRunKey, getOwner());
                                futureHistoryService.waitForFinalResponse(pendingRunKey);
                            } catch (Exception abortError) {
                                logger.warnV(abortError, "Unable to wait for interrupted agent review %s",
                                        pendingRunKey);
                            }
                        }
                    }
                    // Restores the interrupt flag that the caught InterruptedException cleared.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    report.operationStatus = DamOperationStatus.FAILED;
                    report.errorMessage = e.getMessage();
                    logger.warnV(e, "Agent reviews failed for %s/%s", operation.infraName, operation.agentId);
                } finally {
                    // Runs on every path, so a report artifact is attempted even after a failure
                    // or an interrupt. If writing or finishing fails, the operation is marked
                    // failed with the cause.
                    try {
                        var reportPath = operationArtifactsService.writeAgentReviewsResult(operation, report);
                        operationsRegistry.finishAgentReviewsOperation(operation, report, reportPath);
                    } catch (Exception e) {
                        operationsRegistry.failOperation(operation, "Unable to save agent reviews report: " + e.getMessage());
                        logger.warnV(e, "Unable to save Agent Management operation %s", operation.operationId);
                    }
                }
                // Copies the status and error back from the operation, so the returned report
                // matches what the registry recorded, including a failed save.
                report.operationStatus = operation.status;
                report.errorMessage = operation.errorMessage;
                return report;
            } finally {
                operationsRegistry.completeOperation(operation);
            }
        }

        /**
         * Used only for the progress label. Returns null when the name is blank or the review
         * cannot be read, and the caller then shows the qualified id alone.
         */
        private String getReviewName(KnownAgent.AgentReviewReference selection) {
            try (var ignored = transactionService.beginRead()) {
                var review = agentReviewsDAO.getMandatoryUnsafe(selection.projectKey, selection.agentReviewId);
                return review == null ? null : StringUtils.trimToNull(review.name);
            } catch (Exception e) {
                // The qualified review id is used as progress label if the linked review cannot be read.
                return null;
            }
        }

        @Override
        public FuturePayload getPayload() {
            return FuturePayload.newSimple("mira_agent_reviews", "Run agent reviews for " + operation.agentId)
                    .withExtra("infraName", operation.infraName)
                    .withExtra("agentId", operation.agentId)
                    .withExtra("operationId", operation.operationId);
        }
    }

    /**
     * Shared by the service and its inner thread class.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.agent-review");
}
