/*
 * Exposes HTTP endpoints for a project's git merge requests: listing branches, creating, listing,
 * reading, updating and deleting requests, resolving conflicted files, merging, refreshing the
 * merged branch, reading and saving files, and computing diffs. Every handler first opens a short
 * read transaction to check WRITE_CONF on projectKey, and closes it before doing the real work.
 * listAllBranches checks from the raw request; the others resolve the mandatory user and call
 * checkPerm. The work then goes to ProjectGitMergeRequestService, often inside a second read
 * transaction. Create, update, merge and refresh run as SimpleFutureThread tasks submitted to
 * FutureService, so the response is the future's JSON and progress shows through a per-task log
 * tail. Merge and refresh also require safe-code rights, plus READ_CONF on the source project when
 * the request is of PROJECT type.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.ProjectGitMergeRequestService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.git.GitCodes;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.git.MergeRequest;
import com.daltetra.dip.transactions.git.MergeRequestInfo;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionScope;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.utils.StringUtils;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST controller whose handlers write their results with writeJSON from the base class rather
 * than returning values.
 */
@RestController
public class MergeRequestGitController extends DIPInternalControllerBase {
    @Autowired
    private ProjectGitMergeRequestService projectGitMergeRequestService;

    @Autowired
    private FutureService futureService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private ProjectsService projectsService;

    /**
     * Used only by listAllBranches, to list the project's branches.
     */
    @Autowired
    private ProjectsJGitService projectsGitService;

    /**
     * Used only by merge, to check whether the user may push the unsafe code touched by the merge.
     */
    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private AuditTrailService auditTrailService;

    @AuditedCall({"msgType", "project-git-list-branches", "projectKey", "${projectKey}"})
    @RequestMapping("/api/git/merge-requests/list-branches")
    public void listAllBranches(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey)
        throws Exception
    {
        // The permission check resolves the user from the request itself. The transaction closes
        // before the branch listing runs, so the listing happens outside it.
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        writeJSON(resp, projectsGitService.listAvailableBranchesByType_NT(projectKey, false));
    }

    @AuditedCall({"msgType", "merge-request-create"})
    @RequestMapping(method = RequestMethod.POST, value = "/api/git/merge-requests")
    public void createMergeRequest(HttpServletRequest req,
            HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam MergeRequest request) throws Exception {
        AuthCtx authCtx;
        // authCtx is assigned exactly once inside this block, so it stays effectively final and
        // the anonymous future below can capture it.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            checkPerm(authCtx, projectKey);
            // The base project is forced to the projectKey that passed the WRITE_CONF check,
            // whatever value the client sent in the body.
            request.baseProject = projectKey;
            // For a PROJECT-type request, reading the source project needs READ_CONF on it. The
            // check runs only when nullIfBlank returns non-null for projectToMerge; other request
            // types skip it.
            if (request.type == MergeRequest.Type.PROJECT && StringUtils.nullIfBlank(request.projectToMerge) != null) {
                projectsService.checkPerm(authCtx, request.projectToMerge, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }
        }

        // The creation runs as an asynchronous future. Its response wrapper is serialized with the
        // given TypeToken, and the 0 argument is passed to runFuture unchanged.
        writeJSON(resp, futureService.runFuture(new SimpleFutureThread<Object>(authCtx) {
            // One builder per future. It is handed to the service so progress lines accumulate
            // there, and getLog returns its current tail.
            DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();

            @Override
            protected MergeRequestInfo compute() throws Exception {
                // On success an audit event records the new request's id, title, branches, source
                // project and branch type. Any exception emits a failure event and is rethrown, so
                // the future itself fails instead of returning a message.
                try {
                    MergeRequestInfo mergeRequest = projectGitMergeRequestService.createMergeRequest(authCtx, request, logTailBuilder);
                    auditTrailService.generic("merge-requests-create").with("projectKey", projectKey).
                        with("id", mergeRequest.mergeRequest.id).
                        with("title", mergeRequest.mergeRequest.title).
                            with("baseBranch", mergeRequest.mergeRequest.baseBranch).
                            with("branchToMerge", mergeRequest.mergeRequest.branchToMerge).
                            with("projectToMerge", mergeRequest.mergeRequest.projectToMerge).
                            with("branchToMergeType", mergeRequest.mergeRequest.branchToMergeType.toString()).emit();
                    return mergeRequest;
                } catch (Exception e) {
                    auditTrailService.failure("merge-requests-create", e).emit();
                    throw e;
                }
            }

            @Override
            public FuturePayload getPayload() {
                // Identifies the kind of task and gives it a human-readable label inside
                // FutureService.
                return FuturePayload.newSimple("create_merge_request", "Create merge request");
            }

            @Override
            public SmartLogTail getLog() {
                return logTailBuilder.get();
            }
        }, 0, new TypeToken<FutureResponse<Object>>(){}));
    }

    @AuditedCall({"msgType", "merge-request-list", "projectKey", "${projectKey}"})
    @RequestMapping(method = RequestMethod.GET, value = "/api/git/merge-requests")
    public void listMergeRequests(HttpServletRequest req,
                                  HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        // The user must hold WRITE_CONF on the project even for read-only listing; the same check
        // is used by every endpoint here.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            checkPerm(authCtx, projectKey);
        }

        resp.setStatus(HttpStatus.OK.value());
        // Only the values of the map returned by the service are sent, so the JSON is an array of
        // requests without their keys. The call runs after the permission transaction has closed.
        writeJSON(resp, projectGitMergeRequestService.getMergeRequests(projectKey).values());
    }

    @AuditedCall({"msgType", "merge-request-get", "projectKey", "${projectKey}", "requestId", "${requestId}"})
    @RequestMapping(method = RequestMethod.GET, value = "/api/git/merge-requests/{requestId}")
    public void getMergeRequest(HttpServletRequest req,
            HttpServletResponse resp, @RequestParam String projectKey,
            @PathVariable int requestId) throws Exception {
        // Authorization and data loading use separate read transactions; the first closes before
        // the service lookup starts.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            checkPerm(authCtx, projectKey);
        }

        MergeRequestInfo mergeRequest;
        try (Transaction t = transactionService.beginRead()) {
            mergeRequest = projectGitMergeRequestService.getMergeRequestInfo(projectKey, requestId);
        }
        resp.setStatus(HttpStatus.OK.value());
        writeJSON(resp, mergeRequest);
    }

    @AuditedCall({"msgType", "merge-request-get-info", "projectKey", "${projectKey}", "requestId", "${requestId}"})
    @RequestMapping(method = RequestMethod.GET, value = "/api/git/merge-requests/{requestId}/info")
    public void getMergeRequestInfo(HttpServletRequest req,
            HttpServletResponse resp, @RequestParam String projectKey,
            @PathVariable int requestId) throws Exception {
        // Returns the same service result as getMergeRequest, under the /info path.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            checkPerm(authCtx, projectKey);
        }

        // The status is set to 200 before serialization, inside the data transaction.
        try (Transaction t = transactionService.beginRead()) {
            resp.setStatus(HttpStatus.OK.value());
            writeJSON(resp, projectGitMergeRequestService.getMergeRequestInfo(projectKey, requestId));
        }
    }

    @AuditedCall({"msgType", "merge-request-delete", "projectKey", "${projectKey}", "requestId", "${requestId}"})
    @RequestMapping(method = RequestMethod.DELETE, value = "/api/git/merge-requests/{requestId}")
    public void deleteMergeRequest(HttpServletRequest req,
                                   HttpServletResponse resp, @RequestParam String projectKey,
                                   @PathVariable int requestId) throws Exception {
        AuthCtx authCtx;
        // Only the permission check runs in a transaction; the deletion call that follows runs
        // after it closes.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            checkPerm(authCtx, projectKey);
        }

        projectGitMergeRequestService.deleteMergeRequest(authCtx, projectKey, requestId);
        // Success answers 204 with no body. An exception thrown by the service propagates before
        // the status is set.
        resp.setStatus(HttpStatus.NO_CONTENT.value());
    }

    @AuditedCall({"msgType", "merge-request-update", "projectKey", "${projectKey}", "requestId", "${requestId}"})
    @RequestMapping(method = RequestMethod.PUT, value = "/api/git/merge-requests/{requestId}")
    public void updateMergeRequest(HttpServletRequest req,
                                   HttpServletResponse resp, @PathVariable int requestId,
                                   @RequestParam MergeRequest request, @RequestParam String projectKey) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            checkPerm(authCtx, projectKey);
        }

        // The id from the URL path overwrites any id in the body, so the path alone picks which
        // request is updated.
        request.id = requestId;

        writeJSON(resp, futureService.runFuture(new SimpleFutureThread<Object>(authCtx) {
            DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();

            @Override
            protected InfoMessage.InfoMessages compute() throws Exception {
                InfoMessage.InfoMessages infoMessages = new InfoMessage.InfoMessages();
                // Only CodedException becomes an error message carrying its code and chained
                // causes. Any other exception escapes compute and fails the future.
                try {
                    projectGitMergeRequestService.updateMergeRequest(authCtx, projectKey, request);
                    // On success the client receives INFO_GIT_MERGE_UPDATE_OK instead of the
                    // updated request.
                    infoMessages.withSuccess(GitCodes.INFO_GIT_MERGE_UPDATE_OK,"Merge request updated with success");
                } catch (CodedException e) {
                    infoMessages.withError(e.getCode(), ExceptionUtils.getMessageWithCauses(e));
                }
                return infoMessages;
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("update_merge_request", "Update merge request");
            }

            @Override
            public SmartLogTail getLog() {
                return logTailBuilder.get();
            }
        }, 0, new TypeToken<FutureResponse<Object>>() {
        }));
    }

    /**
     * resolutionStrategy defaults to MANUAL when the parameter is absent.
     */
    @AuditedCall({"msgType", "merge-request-mark-file-as-resolved", "projectKey", "${projectKey}", "requestId", "${requestId}"})
    @RequestMapping(method = RequestMethod.POST, value = "/api/git/merge-requests/{requestId}/action/markFileAsResolved")
    public void markFileAsResolved(HttpServletRequest req,
            HttpServletResponse resp, @PathVariable int requestId,
            @RequestParam String file, @RequestParam String projectKey, @RequestParam(defaultValue = "MANUAL") ResolutionStrategy resolutionStrategy) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            checkPerm(authCtx, projectKey);
        }

        // The stored request is loaded by id, and the whole object is passed to the service rather
        // than the id.
        MergeRequest mergeRequest = projectGitMergeRequestService.getMergeRequest(projectKey, requestId);

        projectGitMergeRequestService.markFileAsResolved(authCtx, projectKey, mergeRequest, file, resolutionStrategy);
        // Returns the freshly read request info, so the client sees the conflict state after the
        // resolution.
        writeJSON(resp, projectGitMergeRequestService.getMergeRequestInfo(projectKey, requestId));
    }

    /**
     * Shares its Java name with the single-file handler but is bound to a different path. Here
     * resolutionStrategy has no default and must be supplied.
     */
    @AuditedCall({"msgType", "merge-request-mark-all-files-as-resolved", "projectKey", "${projectKey}", "requestId",
            "${requestId}"})
    @RequestMapping(method = RequestMethod.POST, value = "/api/git/merge-requests/{requestId}/action/markAllFilesAsResolved")
    public void markFileAsResolved(HttpServletRequest req,
                                   HttpServletResponse resp, @PathVariable int requestId,
                                   @RequestParam String projectKey, @RequestParam ResolutionStrategy resolutionStrategy) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            checkPerm(authCtx, projectKey);
        }

        MergeRequest mergeRequest = projectGitMergeRequestService.getMergeRequest(projectKey, requestId);

        projectGitMergeRequestService.markAllFilesAsResolved(authCtx, projectKey, mergeRequest, resolutionStrategy);
        writeJSON(resp, projectGitMergeRequestService.getMergeRequestInfo(projectKey, requestId));
    }

    /**
     * Spring binds the resolutionStrategy request parameter to these constants by name, so only
     * these three values are accepted.
     */
    public enum ResolutionStrategy {
        MANUAL, MASTER, BRANCH
    }

    @AuditedCall({"msgType", "merge-request-merge", "projectKey", "${projectKey}", "requestId", "${requestId}"})
    @RequestMapping(method = RequestMethod.POST, value = "/api/git/merge-requests/{requestId}/action/merge")
    public void merge(HttpServletRequest req,
            HttpServletResponse resp, @PathVariable int requestId,
            @RequestParam String projectKey) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // Beyond WRITE_CONF, merging requires safe-code rights. Without them the call fails
            // with the code "safe-code-denied" before the request is even loaded.
            checkPerm(authCtx, projectKey);

            if (!authCtx.isSafeCodeAllowed()) {
                throw new UnauthorizedException("You need to be able to write code in order to merge", "safe-code-denied");
            }
        }

        MergeRequest mergeRequest;
        // The stored request is reloaded, and its own projectToMerge is checked, not client input.
        // Example: a PROJECT request whose source project is set needs READ_CONF there, or merging
        // stops here.
        try (Transaction t = transactionService.beginRead()) {
            mergeRequest = projectGitMergeRequestService.getMergeRequest(projectKey, requestId);
            if (mergeRequest.type == MergeRequest.Type.PROJECT && StringUtils.nullIfBlank(mergeRequest.projectToMerge) != null) {
                projectsService.checkPerm(authCtx, mergeRequest.projectToMerge, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }
        }

        // When there are no conflicts, check that the user may push the unsafe code touched by the merge
        MergeRequestInfo mergeRequestInfo = projectGitMergeRequestService.getMergeRequestInfo(mergeRequest);
        // A null status is treated like an empty conflict list, so the unsafe-code check runs in
        // both cases; with one or more conflicting files it is skipped.
        if (mergeRequestInfo.status == null || mergeRequestInfo.status.conflicting.isEmpty()) {
            // The transaction comes from the merge request's own provider, which may reuse an open
            // one. TransactionContext.with binds it for the diff; try-with-resources closes the
            // scope before the transaction.
            try (Transaction t = projectGitMergeRequestService.getTransactionProvider(mergeRequest).retrieveOrBeginRead();
                 TransactionScope ts = TransactionContext.with(t)) {
                GitModel.MultiCommitDiff modifiedFiles = projectGitMergeRequestService.diffNameOnly(mergeRequest);
                // Checks the files changed across the merge's commits against the user's rights on
                // the base project. A denial throws here, before any merge future is started.
                permissionsService.checkUnsafeCodePermission(authCtx, mergeRequest.baseProject, t, modifiedFiles);
            }
        }

        // The merge runs asynchronously. Its typed response carries InfoMessages, so the result is
        // a success or error message and not the merged data.
        writeJSON(resp, futureService.runFuture(new SimpleFutureThread<InfoMessage.InfoMessages>(authCtx) {
            DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();

            @Override
            protected InfoMessage.InfoMessages compute() throws Exception {
                InfoMessage.InfoMessages infoMessages = new InfoMessage.InfoMessages();
                try {
                    projectGitMergeRequestService.merge(authCtx, projectKey, mergeRequest, logTailBuilder);
                    projectGitMergeRequestService.getMergeRequestInfo(mergeRequest);
                    infoMessages.withSuccess(GitCodes.INFO_GIT_MERGE_OK, "Merge request '" + requestId + "' merged successfully.");
                } catch (CodedException e) {
                    infoMessages.withError(e.getCode(), ExceptionUtils.getMessageWithCauses(e));
                }
                return infoMessages;
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("merge_merge_request", "Merge merge request");
            }

            @Override
            public SmartLogTail getLog() {
                return logTailBuilder.get();
            }
        }, 0, new TypeToken<FutureResponse<InfoMessage.InfoMessages>>() {
        }));
    }

    @AuditedCall({"msgType", "merge-request-refresh-merged-branch", "projectKey", "${projectKey}", "requestId", "${requestId}"})
    @RequestMapping(method = RequestMethod.POST, value = "/api/git/merge-requests/{requestId}/action/refresh-merged-branch")
    public void refreshMergedBranch(HttpServletRequest req,
                         HttpServletResponse resp, @PathVariable int requestId,
                         @RequestParam String projectKey) throws Exception {

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // Same gating as merge: WRITE_CONF, then safe-code rights, then READ_CONF on the
            // source project. There is no unsafe-code diff check before refreshing.
            checkPerm(authCtx, projectKey);

            if (!authCtx.isSafeCodeAllowed()) {
                throw new UnauthorizedException("You need to be able to write code in order to refresh merged branch", "safe-code-denied");
            }
        }

        // Declared final so the anonymous future can capture the request loaded in the transaction
        // below.
        final MergeRequest mergeRequest;
        try (Transaction t = transactionService.beginRead()) {
            mergeRequest = projectGitMergeRequestService.getMergeRequest(projectKey, requestId);
            if (mergeRequest.type == MergeRequest.Type.PROJECT && StringUtils.nullIfBlank(mergeRequest.projectToMerge) != null) {
                projectsService.checkPerm(authCtx, mergeRequest.projectToMerge, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }
        }

        writeJSON(resp, futureService.runFuture(new SimpleFutureThread<InfoMessage.InfoMessages>(authCtx) {
            DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();

            @Override
            protected InfoMessage.InfoMessages compute() throws Exception {
                InfoMessage.InfoMessages infoMessages = new InfoMessage.InfoMessages();
                try {
                    projectGitMergeRequestService.refreshMergedBranch(authCtx, projectKey, mergeRequest, logTailBuilder);
                    // The success message names both the request id and its branchToMerge. For
                    // example, request 7 with branch feature-x reports that branch feature-x of
                    // request 7 was refreshed.
                    infoMessages.withSuccess(GitCodes.INFO_GIT_MERGE_REFRESH_MERGED_BRANCH_OK, "Merge request '" + requestId + "' merged branch '" + mergeRequest.branchToMerge + "' successfully refreshed.");
                } catch (CodedException e) {
                    infoMessages.withError(e.getCode(), ExceptionUtils.getMessageWithCauses(e));
                }
                return infoMessages;
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("refresh_merged_branch", "Refresh merged branch");
            }

            @Override
            public SmartLogTail getLog() {
                return logTailBuilder.get();
            }
        }, 0, new TypeToken<FutureResponse<InfoMessage.InfoMessages>>() {
        }));
    }

    @AuditedCall({"msgType", "merge-request-get-file", "projectKey", "${projectKey}", "requestId", "${requestId}"})
    @RequestMapping(method = RequestMethod.GET, value = "/api/git/merge-requests/{requestId}/file")
    public void getFile(HttpServletRequest req,
            HttpServletResponse resp, @RequestParam String projectKey,
            @PathVariable int requestId, @RequestParam String file) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            checkPerm(authCtx, projectKey);
        }

        // The status is set to 200 before the request and file are read, inside the same read
        // transaction as the lookup.
        try (Transaction t = transactionService.beginRead()) {
            resp.setStatus(HttpStatus.OK.value());
            MergeRequest mergeRequest = projectGitMergeRequestService.getMergeRequest(projectKey, requestId);
            // The named file, taken from the merge request's working state, is sent as JSON.
            writeJSON(resp, projectGitMergeRequestService.getFile(mergeRequest, file));
        }
    }

    @AuditedCall({"msgType", "merge-request-save-file", "projectKey", "${projectKey}", "requestId", "${requestId}"})
    @RequestMapping(method = RequestMethod.POST, value = "/api/git/merge-requests/{requestId}/file")
    public void saveFile(HttpServletRequest req,
                         HttpServletResponse resp, @RequestParam String projectKey,
                         @PathVariable int requestId, @RequestParam String file, @RequestParam String content) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            checkPerm(authCtx, projectKey);
        }

        try (Transaction t = transactionService.beginRead()) {
            MergeRequest mergeRequest = projectGitMergeRequestService.getMergeRequest(projectKey, requestId);
            // The service receives authCtx and the loaded request. On success the handler sends
            // 200 with no body.
            projectGitMergeRequestService.saveFile(authCtx, mergeRequest, file, content);
            resp.setStatus(HttpStatus.OK.value());
        }
    }

    /**
     * Returns the diff of a single commit within the request, identified by commitId.
     */
    @AuditedCall({"msgType", "merge-request-get-diff", "projectKey", "${projectKey}", "requestId", "${requestId}", "commitId", "${commitId}" })
    @RequestMapping("/api/git/merge-requests/{requestId}/get-commit-diff")
    public void getObjectLog(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @PathVariable int requestId, @RequestParam String commitId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            checkPerm(authCtx, projectKey);
        }
        try (Transaction t = transactionService.beginRead()) {
            writeJSON(resp,  projectGitMergeRequestService.getDiff(projectKey, requestId, commitId));
        }
    }

    /**
     * Returns the diff between two revisions of the request, from commitFrom to commitTo.
     */
    @AuditedCall({"msgType", "merge-request-get-diff", "projectKey", "${projectKey}", "requestId", "${requestId}", "commitFrom", "${commitFrom}", "commitTo", "${commitTo}" })
    @RequestMapping("/api/git/merge-requests/{requestId}/get-revisions-diff")
    public void getRevisionsDiff(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @PathVariable int requestId, @RequestParam String commitFrom, @RequestParam String commitTo) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            checkPerm(authCtx, projectKey);
        }
        try (Transaction t = transactionService.beginRead()) {
            writeJSON(resp,  projectGitMergeRequestService.getDiff(projectKey, requestId, commitFrom, commitTo));
        }
    }

    /**
     * Shared gate for the handlers: WRITE_CONF on the base project, which throws
     * DKUSecurityException when the privilege is missing. The READ_CONF checks on a source project
     * call projectsService directly instead.
     */
    public void checkPerm(AuthCtx authCtx, String projectKey) throws DKUSecurityException {
        projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
    }
}
