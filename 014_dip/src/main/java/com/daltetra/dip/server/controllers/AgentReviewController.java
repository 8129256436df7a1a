/*
 * Serves the agent review HTTP API under /api/agent-reviews, covering review definitions, tests,
 * runs and their logs, results, human reviews, trait overrides and the current user's privileges.
 * Nearly every handler follows the same shape: open a read transaction, resolve the mandatory user
 * from the request, check a project privilege or the agent-review write permission, sometimes
 * confirm that the review exists, then close the transaction and hand the real work to
 * AgentReviewService. Only save opens a write transaction and commits it. Audit events come either
 * from @AuditedCall templates filled from request parameters or, on @AuditInline handlers, from
 * explicit auditTrailService calls. Long operations return a FutureResponse, and large collections
 * are streamed as JSON arrays straight onto the servlet response.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agentreview.AgentReviewCRUDService;
import com.daltetra.dip.agentreview.AgentReviewCreateTestsFromDatasetRequest;
import com.daltetra.dip.agentreview.AgentReviewCreateTestsFromDatasetResult;
import com.daltetra.dip.agentreview.AgentReviewExportTestsToDatasetRequest;
import com.daltetra.dip.agentreview.AgentReviewExportTestsToDatasetResult;
import com.daltetra.dip.agentreview.AgentReviewHumanReview;
import com.daltetra.dip.agentreview.AgentReviewPrivileges;
import com.daltetra.dip.agentreview.AgentReviewRawExecutionResult;
import com.daltetra.dip.agentreview.AgentReviewResult;
import com.daltetra.dip.agentreview.AgentReviewResultOverview;
import com.daltetra.dip.agentreview.AgentReviewRun;
import com.daltetra.dip.agentreview.AgentReviewRunHistoryItem;
import com.daltetra.dip.agentreview.AgentReviewService;
import com.daltetra.dip.agentreview.AgentReviewTest;
import com.daltetra.dip.agentreview.AgentReviewTestMode;
import com.daltetra.dip.agentreview.AgentReviewTrait;
import com.daltetra.dip.agentreview.AgentReviewTraitOverride;
import com.daltetra.dip.agentreview.ExpectationsResult;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.common.collect.Lists;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Spring controller whose collaborators are all injected through the constructor into final
 * fields. The controller keeps no mutable state of its own, so one instance can serve concurrent
 * requests while every per-request value stays in local variables.
 */
@Controller
public class AgentReviewController extends DIPInternalControllerBase {

    private final TransactionService transactionService;
    private final PermissionsService permissionsService;
    private final UIAuthService authService;
    private final ProjectsService projectsService;
    /**
     * Holds the agent review domain operations: tests, runs, results, logs, overrides and human
     * reviews, plus the write-permission check that most mutating endpoints use instead of a plain
     * project privilege check.
     */
    private final AgentReviewService agentReviewService;
    /**
     * Covers the review definitions themselves: upsert on save, listing for the heads endpoint,
     * and getMandatory, which several handlers call with the result discarded so that only the
     * lookup's outcome matters.
     */
    private final AgentReviewCRUDService agentReviewCRUDService;
    private final AuditTrailService auditTrailService;
    private final TaggableObjectsService taggableObjectsService;
    private final InterestsService interestsService;
    private final NavigatorService navigatorService;
    /**
     * Used only by getPrivileges, to find the licensed profile whose flags narrow what a user
     * holding WRITE_CONF may do.
     */
    private final LicenseEnforcementService licenseEnforcementService;

    /**
     * Constructor injection; every argument is stored unchanged and none is used during
     * construction.
     */
    public AgentReviewController(TransactionService transactionService, PermissionsService permissionsService, UIAuthService authService,
                                 ProjectsService projectsService, AgentReviewService agentReviewService, AgentReviewCRUDService agentReviewCRUDService,
                                 AuditTrailService auditTrailService, TaggableObjectsService taggableObjectsService,
                                 InterestsService interestsService,
                                 NavigatorService navigatorService, LicenseEnforcementService licenseEnforcementService) {
        this.transactionService = transactionService;
        this.permissionsService = permissionsService;
        this.authService = authService;
        this.projectsService = projectsService;
        this.agentReviewService = agentReviewService;
        this.agentReviewCRUDService = agentReviewCRUDService;
        this.auditTrailService = auditTrailService;
        this.taggableObjectsService = taggableObjectsService;
        this.interestsService = interestsService;
        this.navigatorService = navigatorService;
        this.licenseEnforcementService = licenseEnforcementService;
    }

    // ------------------ Reviews

    @AuditInline
    @RequestMapping(value = "/api/agent-reviews/reviews/save", method = RequestMethod.POST)
    public @ResponseBody AgentReview save(HttpServletRequest req,
                                          @RequestParam AgentReview agentReview,
                                          @RequestParam(required = false) String commitMessage,
                                          @RequestParam(required = false) String saveInfo) throws Exception {
        // saveInfo is optional. Its parsed summaryOnly flag is the first thing the commit branch
        // below tests, so it takes precedence over any commitMessage.
        var si = TaggableObjectsService.TaggableObjectSaveInfo.parse(saveInfo);
        AgentReview savedAgentReview;
        // The permission check, the upsert, the commit and the success audit all run inside this
        // single write transaction, which try-with-resources closes whether or not commit was
        // reached.
        try(var t  = transactionService.beginWriteForUI(req)) {
            // The project is taken from the submitted review body rather than from a separate
            // parameter, so WRITE_CONF is checked on the project the body names.
            permissionsService.checkProjectPrivileges(t.getUser(), agentReview.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The saved copy returned here, not the request body, is what the method returns and
            // what feeds the default commit message and the success audit.
            savedAgentReview = agentReviewCRUDService.upsertAgentReview(t.getUser(), agentReview, true);
            // Three commit paths, tried in order. A summary-only save gets a fixed message plus
            // the 60_000L argument and the IF_NOT_ALL_EXPLICIT git policy. Otherwise a non-blank
            // commitMessage is used as given. Otherwise a message is generated: project P, name R
            // and id abc give "Saved agent review P.R (id: abc)".
            if (si.summaryOnly) {
                // This message is built from the request body's fields, unlike the default message
                // below, which reads the saved copy.
                t.commit("Updated summary for agent review " + agentReview.projectKey + "." + agentReview.name +
                                " (id: " + agentReview.id + ")", 60_000L,
                        MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
            } else if(StringUtils.isNotBlank(commitMessage)) {
                // StringUtils.isNotBlank rejects null, empty and whitespace-only messages, so a
                // commitMessage of "   " falls through to the generated message.
                t.commit(commitMessage);
            } else {
                t.commit("Saved agent review " + savedAgentReview.projectKey + "." + savedAgentReview.name +
                        " (id: " + savedAgentReview.id + ")");
            }
            // The success event is emitted only after commit returns. Because it sits inside the
            // try, an exception thrown while emitting it would also reach the failure branch
            // below.
            auditTrailService.generic("agentreview-review-save").with("projectKey", savedAgentReview.projectKey)
                    .with("agentReviewId", savedAgentReview.id).emit();
        } catch (Exception e) {
            // The failure event reads projectKey and id from the request body, because
            // savedAgentReview is not yet assigned when the failure happens during the permission
            // check or the upsert.
            auditTrailService.failure("agentreview-review-save", e).with("projectKey", agentReview.projectKey)
                    .with("agentReviewId", agentReview.id).emit();
            // The original exception is rethrown after auditing, so the caller still receives the
            // error unchanged.
            throw e;
        }
        return savedAgentReview;
    }

    @AuditedCall({"msgType", "agentreview-review-copy", "projectKey", "${projectKey}", "agentReviewId", "${agentReviewId}", "name", "${name}",
            "newAgentReviewName", "${newAgentReviewName}", "includeResults", "${includeResults}"})
    @RequestMapping(value = "/api/agent-reviews/reviews/copy", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<AgentReview> copy(final HttpServletRequest req,
                           @RequestParam(required = false) String projectKey, @RequestParam(required = false) String agentReviewId,
                           @RequestParam(required = false) AgentReview agentReview, @RequestParam(required = false) String name,
                           @RequestParam(required = false) String newAgentReviewName, @RequestParam boolean includeResults,
                           @RequestParam(required = false) String commitMessage)
            throws Exception {
        // The source project comes from the explicit projectKey parameter when it is non-blank,
        // otherwise from the optional agentReview body, otherwise null. For example, a blank
        // projectKey with agentReview.projectKey "P" resolves to "P".
        String finalProjectKey = StringUtils.isNotBlank(projectKey) ? projectKey : (agentReview != null ? agentReview.projectKey : null);
        // The source id is resolved the same way: an explicit agentReviewId first, then the body's
        // id, then null.
        String finalAgentReviewId = StringUtils.isNotBlank(agentReviewId) ? agentReviewId : (agentReview != null ? agentReview.id : null);
        // name wins over newAgentReviewName. When both are blank, finalName stays blank and the
        // check below rejects the request.
        String finalName = StringUtils.isNotBlank(name) ? name : newAgentReviewName;
        // Validation happens before any transaction opens, so a request with no usable source
        // reference never touches authentication or storage.
        if(StringUtils.isBlank(finalProjectKey) || StringUtils.isBlank(finalAgentReviewId)) {
            throw new IllegalArgumentException("Missing source agent review reference");
        }
        if(StringUtils.isBlank(finalName)) {
            throw new IllegalArgumentException("Missing target agent review name");
        }
        AuthCtx authCtx;
        // A short read transaction is enough here: it resolves the user, checks write permission
        // on the source project and confirms the source review can be fetched. The returned review
        // itself is not kept.
        try(var t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            agentReviewService.checkAgentReviewWritePermission(authCtx, finalProjectKey);
            agentReviewCRUDService.getMandatory(finalProjectKey, finalAgentReviewId);
        }
        // The copy starts after the transaction has closed and is returned as a FutureResponse.
        // The target lives in the same resolved project, and includeResults and commitMessage pass
        // through unchanged.
        return agentReviewService.copyAgentReview(authCtx, finalProjectKey, finalAgentReviewId, finalName, includeResults, commitMessage);
    }

    @AuditedCall({"msgType", "agentreview-review-list-heads", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/agent-reviews/reviews/list-heads", method = RequestMethod.GET)
    @ResponseBody
    public List<AgentReview.AgentReviewListItem> listAgentReviewHeads(final HttpServletRequest req, @RequestParam String projectKey)
            throws IOException, DKUSecurityException {
        // Items are collected into this mutable list because the two enrichment calls below work
        // on it in place; their return values are not used.
        var heads = new ArrayList<AgentReview.AgentReviewListItem>();
        AuthCtx authCtx;
        List<AgentReview> agentReviews;

        try(var t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // Gated by READ_DASHBOARDS and checked through the raw request, whereas most other
            // read endpoints check READ_CONF on the resolved AuthCtx.
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);

            // Loaded inside the transaction. The project-level check above is the only gate this
            // method applies before listing.
            agentReviews = agentReviewCRUDService.listUnsafe(projectKey);
        }

        // Each list item is built outside the transaction and given edition information taken from
        // the review's tags. A project with no reviews yields an empty list.
        for (var agentReview : agentReviews) {
            var item = new AgentReview.AgentReviewListItem(agentReview);
            taggableObjectsService.setEditionInfoFromTags(agentReview, item);
            heads.add(item);
        }

        // Enrichment runs once over the complete list rather than per item, first with agent names
        // and then with the user's interests.
        agentReviewService.enrichAgentReviewsWithAgentNames(projectKey, heads);
        // Interests are looked up for the associated user of the authenticated context, so the
        // same project can produce different flags for different users.
        interestsService.enrichListItems(authCtx.getAssociatedDSSUser(), projectKey, heads);

        return heads;
    }

    @AuditedCall({"msgType", "agentreview-review-get","projectKey","${projectKey}","agentReviewId","${agentReviewId}"})
    @RequestMapping(value = "/api/agent-reviews/reviews/get", method = RequestMethod.GET)
    public @ResponseBody AgentReview getAgentReview(final HttpServletRequest req,
                                                               @RequestParam String projectKey,
                                                               @RequestParam String agentReviewId)
            throws DKUSecurityException, IOException, CodedException {
        // Unlike most handlers here, the lookup and the return both stay inside the read
        // transaction, because getMandatory is the whole of the work.
        try (final var ignored = transactionService.beginRead()) {
            final AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            return agentReviewCRUDService.getMandatory(projectKey, agentReviewId);
        }
    }

    @AuditedCall({"msgType", "agentreview-review-get-full-info","projectKey","${projectKey}","agentReviewId","${id}"})
    @RequestMapping(value = "/api/agent-reviews/reviews/get-full-info", method = RequestMethod.GET)
    public @ResponseBody NavigatorService.AgentReviewFullInfo getFullInfo(
            final HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String id) throws Exception {
        AuthCtx u;
        NavigatorService.AgentReviewFullInfo info;
        try(var t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);

            // The id is resolved against projectKey into a location, and the taggable-object
            // access check below works from that location rather than from the raw id.
            AnyLoc loc = AnyLoc.resolveSmart(projectKey, id);
            // Access is checked on the AGENT_REVIEW object itself through the read/use check,
            // rather than through a project-level privilege as on the other read endpoints.
            projectsService.failIfNoTaggableObjectReadUseAccess(u,
                    ITaggingService.TaggableType.AGENT_REVIEW,
                    loc,
                    projectKey
            );
            // The base full info is fetched while the transaction is open. The two calls after the
            // block run once it has closed.
            info = navigatorService.getAgentReviewFullInfo(projectKey, id);
        }
        // addInfo_NT adds user-dependent information to info, and the next line then replaces
        // info.overview with the overview computed by AgentReviewService.
        navigatorService.addInfo_NT(info, u);
        info.overview = agentReviewService.getOverview_NT(projectKey, id);
        return info;
    }

    // ------------------ Tests

    @AuditedCall({"msgType", "agentreview-test-create", "projectKey", "${projectKey}", "agentReviewId", "${agentReviewId}"})
    @RequestMapping(value = "/api/agent-reviews/tests/create", method = RequestMethod.POST)
    public @ResponseBody List<AgentReviewTest> createTests(final HttpServletRequest req, @RequestParam List<AgentReviewTest> tests)
            throws SQLException, IOException, CodedException, DKUSecurityException {

        // Distinct project keys and review ids across the batch are collected into sets, and only
        // a batch with exactly one of each goes on. Two tests in review A and one in review B give
        // an id set of size 2 and are rejected below. An empty list gives sets of size 0 and is
        // rejected as well.
        var projectKeys = tests.stream().map(test -> test.projectKey).collect(Collectors.toSet());
        var agentReviewIds = tests.stream().map(test -> test.agentReviewId).collect(Collectors.toSet());
        if (projectKeys.size() == 1 && agentReviewIds.size() == 1) {
            var projectKey = projectKeys.iterator().next();
            var agentReviewId = agentReviewIds.iterator().next();
            AuthCtx authCtx;
            // The checks run once for the whole batch. That is valid only because the sizes above
            // guarantee every test targets the same project and review.
            try (var t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
                agentReviewService.checkAgentReviewWritePermission(authCtx, projectKey);
                agentReviewCRUDService.getMandatory(projectKey, agentReviewId);
            }
            // Creation happens after the read transaction has closed, and the tests are passed
            // through exactly as received.
            return agentReviewService.createTests(authCtx, tests);
        }
        throw new IllegalStateException("Not all tests share the same projectKey or agentReviewId");
    }

	@AuditedCall({"msgType", "agentreview-test-create-from-dataset", "projectKey", "${projectKey}", "agentReviewId", "${agentReviewId}", "fullDatasetName",
            "${fullDatasetName}"})
    @RequestMapping(value = "/api/agent-reviews/tests/createFromDataset", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<AgentReviewCreateTestsFromDatasetResult> createTestsFromDataset(final HttpServletRequest req,
			@RequestParam String projectKey, @RequestParam String agentReviewId, @RequestParam String fullDatasetName,
            @RequestParam AgentReviewCreateTestsFromDatasetRequest request)
            throws Exception {

        // The dataset name is resolved relative to projectKey before any transaction opens. The
        // resolved location feeds both the access check and the service call.
        DatasetLocUtils.DatasetLoc datasetLoc = DatasetLocUtils.resolveSmart(projectKey, fullDatasetName);
        AuthCtx authCtx;
        try (var t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            agentReviewService.checkAgentReviewWritePermission(authCtx, projectKey);
            agentReviewCRUDService.getMandatory(projectKey, agentReviewId);
            // the dataset may live in another project than the agent review
            projectsService.checkDatasetReadAccessRegardlessOfContext(authCtx, datasetLoc);
        }
        // The import runs asynchronously and the caller gets a FutureResponse. The request body
        // carries any further import options untouched.
        return agentReviewService.createTestsFromDataset(authCtx, projectKey, agentReviewId, datasetLoc, request);
    }

    @AuditedCall({"msgType", "agentreview-test-export-to-dataset", "projectKey", "${projectKey}", "agentReviewId", "${agentReviewId}", "fullDatasetName",
            "${fullDatasetName}"})
    @RequestMapping(value = "/api/agent-reviews/tests/exportToDataset", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<AgentReviewExportTestsToDatasetResult> exportTestsToDataset(final HttpServletRequest req,
                                                                                     @RequestParam String projectKey, @RequestParam String agentReviewId, @RequestParam String fullDatasetName,
                                                                                     @RequestParam AgentReviewExportTestsToDatasetRequest request)
            throws Exception {

        // Resolved the same way as for import, but only the service call below uses the resolved
        // location.
        DatasetLocUtils.DatasetLoc datasetLoc = DatasetLocUtils.resolveSmart(projectKey, fullDatasetName);
        AuthCtx authCtx;
        try (var t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // Write access to the review is checked here as WRITE_CONF on the project directly,
            // not through checkAgentReviewWritePermission as most other mutating handlers do.
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            agentReviewCRUDService.getMandatory(projectKey, agentReviewId);
            // A separate WRITE-mode check on the target dataset, evaluated regardless of context
            // and identified by the raw fullDatasetName within projectKey. Refusal is reported as
            // a DKUSecurityException naming the dataset.
            if (!projectsService.hasPermissionRegardlessOfContext(authCtx, projectKey, ITaggingService.TaggableType.DATASET, fullDatasetName, SerializedProject.ReaderAuthorization.Mode.WRITE)) {
                throw new DKUSecurityException("Not allowed to write to dataset " + fullDatasetName);
            }
        }
        // The export is started as a future after the transaction closes, writing to the location
        // resolved above.
        return agentReviewService.exportTestsToDataset(authCtx, projectKey, agentReviewId, datasetLoc, request);
    }

    @AuditedCall({"msgType", "agentreview-test-list", "projectKey", "${projectKey}", "agentReviewId", "${agentReviewId}"})
    @RequestMapping(value = "/api/agent-reviews/tests/list", method = RequestMethod.GET)
    public void listTests(final HttpServletRequest req, final HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String agentReviewId,
                          @RequestParam(required = false) List<String> testIds)
            throws DKUSecurityException, IOException {
        // Only the permission check needs the transaction. Streaming starts after it has closed,
        // so a long stream does not keep the transaction open.
        try (final var ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        // testIds is optional and passed through as received. The inherited streamJSONArray helper
        // writes the array onto resp, which is why the method returns void.
        streamJSONArray(resp, agentReviewService.streamTests(projectKey, agentReviewId, testIds));
    }

    @AuditedCall({"msgType", "agentreview-test-overview-list", "projectKey", "${projectKey}", "agentReviewId", "${agentReviewId}"})
    @RequestMapping(value = "/api/agent-reviews/tests/list-overview", method = RequestMethod.GET)
    public void listTestOverviews(final HttpServletRequest req, final HttpServletResponse resp, @RequestParam String projectKey,
                                  @RequestParam String agentReviewId)
            throws DKUSecurityException, IOException, SQLException {
        // Same shape as listTests: READ_CONF inside a short read transaction, then streaming
        // outside it.
        try (final var ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        // Overviews are streamed for every test of the review. No id filter is accepted on this
        // endpoint.
        streamJSONArray(resp, agentReviewService.streamTestOverviews(projectKey, agentReviewId));
    }

    @AuditInline
    @RequestMapping(value = "/api/agent-reviews/tests/update", method = RequestMethod.POST)
    public @ResponseBody AgentReviewTest updateTest(final HttpServletRequest req, @RequestParam AgentReviewTest test)
            throws DKUSecurityException, SQLException, IOException {
        AuthCtx authCtx;
        // The project is taken from the test body, so write permission is checked on the project
        // that the submitted test names.
        try (final var ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            agentReviewService.checkAgentReviewWritePermission(authCtx, test.projectKey);
        }
        // The audit event is emitted before updateTest runs, so it records the attempt whatever
        // the outcome of the update.
        auditTrailService.generic("agentreview-test-update").with("projectKey", test.projectKey).with("testId", test.id).emit();
        return agentReviewService.updateTest(authCtx, test);
    }

    @AuditedCall({"msgType", "agentreview-test-delete", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/agent-reviews/tests/delete", method = RequestMethod.POST)
    public @ResponseBody void deleteTests(final HttpServletRequest req, @RequestParam String projectKey,
            @RequestParam List<String> testIds)
            throws DKUSecurityException, SQLException, IOException {
        // Permission is checked on projectKey alone. The test ids are handed to the service
        // without any agent review id.
        try (final var ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            agentReviewService.checkAgentReviewWritePermission(authCtx, projectKey);
        }
        // The void return with @ResponseBody means a successful delete produces no body.
        agentReviewService.deleteTests(projectKey, testIds);
    }

    // ------------------ Runs

    @AuditedCall({"msgType", "agentreview-run-list", "projectKey", "${projectKey}", "agentReviewId", "${agentReviewId}"})
    @RequestMapping(value = "/api/agent-reviews/runs/list", method = RequestMethod.GET)
    public @ResponseBody List<AgentReviewRun> listRuns(final HttpServletRequest req, @RequestParam String projectKey,
                                       @RequestParam String agentReviewId)
            throws DKUSecurityException, SQLException, IOException {
        // READ_CONF is enough to list every run of the review.
        try (final var ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        return agentReviewService.listRuns(projectKey, agentReviewId);
    }

    @AuditedCall({"msgType", "agentreview-run-history-table", "projectKey", "${projectKey}", "agentReviewId",
            "${agentReviewId}"})
    @RequestMapping(value = "/api/agent-reviews/runs/history/table", method = RequestMethod.GET)
    public @ResponseBody List<AgentReviewRunHistoryItem> listRunHistory(final HttpServletRequest req, @RequestParam String projectKey,
                                                                        @RequestParam String agentReviewId)
            throws DKUSecurityException, SQLException, IOException {
        AuthCtx authCtx;
        // authCtx is kept outside the block because, unlike listRuns, the history service call
        // takes the user context as well.
        try (final var ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        return agentReviewService.listRunHistory_NT(authCtx, projectKey, agentReviewId);
    }

    @AuditedCall({"msgType", "agentreview-run-history-heatmap", "projectKey", "${projectKey}", "agentReviewId",
            "${agentReviewId}"})
    @RequestMapping(value = "/api/agent-reviews/runs/history/heatmap", method = RequestMethod.GET)
    public void streamHeatmap(final HttpServletRequest req, final HttpServletResponse resp, @RequestParam String projectKey,
                              @RequestParam String agentReviewId, @RequestParam long nbRuns)
            throws DKUSecurityException, SQLException, IOException {
        // Checked before authentication, so a zero or negative count fails with
        // IllegalArgumentException even for an unauthenticated request.
        if(nbRuns <= 0) {
            throw new IllegalArgumentException("The number of runs for the heatmap must be greater than zero.");
        }
        try (final var ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        // The heatmap is streamed as a JSON array covering the last nbRuns runs as the service
        // selects them.
        streamJSONArray(resp, agentReviewService.streamHeatmap(projectKey, agentReviewId, nbRuns));
    }

    @AuditedCall({"msgType", "agentreview-runs-recent-history", "projectKey", "${projectKey}", "agentReviewId", "${agentReviewId}", "nbRuns", "${nbRuns}"})
    @RequestMapping(value = "/api/agent-reviews/runs/recent-history", method = RequestMethod.GET)
    public @ResponseBody List<AgentReviewRunHistoryItem> listRunsRecentHistory(final HttpServletRequest req, @RequestParam String projectKey,
                                                         @RequestParam String agentReviewId, @RequestParam long nbRuns,
                                                         @RequestParam(defaultValue = "true") boolean excludeRunning)
            throws DKUSecurityException, SQLException, IOException {
        // The same positive-count rule as the heatmap: nbRuns of 0 or less is rejected before any
        // transaction.
        if(nbRuns <= 0) {
            throw new IllegalArgumentException("The number of runs for the heatmap must be greater than zero.");
        }
        try (final var ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        // Guava's Lists.reverse returns a reversed view of the service's list, so the client
        // receives the runs in the opposite order: a service result of [r3, r2, r1] reaches the
        // client as [r1, r2, r3]. excludeRunning defaults to true when the parameter is absent.
        return Lists.reverse(agentReviewService.listRunsRecentHistory_NT(projectKey, agentReviewId, nbRuns, excludeRunning));
    }

    @AuditedCall({"msgType", "agentreview-run-rename", "projectKey", "${projectKey}", "agentReviewId", "${agentReviewId}", "runId", "${runId}", "newName", "${newName}"})
    @RequestMapping(value = "/api/agent-reviews/runs/rename", method = RequestMethod.POST)
    public @ResponseBody AgentReviewRun renameRun(final HttpServletRequest req, @RequestParam String projectKey,
                                       @RequestParam String agentReviewId, @RequestParam String runId, @RequestParam String newName)
            throws DKUSecurityException, SQLException, IOException {
        // Renaming is treated as a write, so it needs the agent-review write permission and not
        // just READ_CONF.
        try (final var ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            agentReviewService.checkAgentReviewWritePermission(authCtx, projectKey);
        }
        // The rename runs after the transaction closes, and the updated run is returned to the
        // client.
        return agentReviewService.renameRun(projectKey, agentReviewId, runId, newName);
    }

    @AuditedCall({"msgType", "agentreview-run-delete", "projectKey", "${projectKey}", "agentReviewId", "${agentReviewId}"})
    @RequestMapping(value = "/api/agent-reviews/runs/delete", method = RequestMethod.POST)
    public @ResponseBody void deleteRuns(final HttpServletRequest req, @RequestParam String projectKey,
                         @RequestParam String agentReviewId, @RequestParam List<String> runIds)
            throws DKUSecurityException, SQLException, IOException {
        // Write permission on the project is the only check here before the listed runs are
        // deleted.
        try (final var ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            agentReviewService.checkAgentReviewWritePermission(authCtx, projectKey);
        }
        agentReviewService.deleteRuns(projectKey, agentReviewId, runIds);
    }

    @AuditedCall({"msgType", "agentreview-run-perform", "projectKey", "${projectKey}", "agentReviewId", "${agentReviewId}"})
    @RequestMapping(value = "/api/agent-reviews/runs/perform", method = RequestMethod.POST)
    public @ResponseBody AgentReviewRun performRun(final HttpServletRequest req, @RequestParam String projectKey,
                                @RequestParam String agentReviewId, @RequestParam List<String> testIds)
            throws Exception {
        AuthCtx authCtx;
        // The read transaction covers only authentication and the write check. The run itself
        // starts after it has closed.
        try (final var t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            agentReviewService.checkAgentReviewWritePermission(authCtx, projectKey);
        }
        // This endpoint exposes only the project, review and test ids. The two flags and the two
        // trailing arguments are always passed as false, false, null, null.
        return agentReviewService.performRun_NT(authCtx, projectKey, agentReviewId, testIds, false, false, null, null);
    }

    @AuditedCall({"msgType", "agentreview-quick-run-perform", "projectKey", "${projectKey}", "agentReviewId", "${agentReviewId}"})
    @RequestMapping(value = "/api/agent-reviews/runs/quick-perform", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<AgentReviewRawExecutionResult> performQuickRun(final HttpServletRequest req,
                                                                         @RequestParam String projectKey,
                                                                         @RequestParam AgentReviewTest test) throws Exception {
        AuthCtx authCtx;
        // Same permission gate as a full run, though a quick run takes one test body rather than a
        // list of stored test ids.
        try (final var t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            agentReviewService.checkAgentReviewWritePermission(authCtx, projectKey);
        }
        // The single test is executed and its raw result comes back through a FutureResponse
        // rather than as a stored run.
        return agentReviewService.performQuickRun_NT(authCtx, projectKey, test);
    }

    @AuditedCall({"msgType", "agentreview-run-abort", "projectKey", "${projectKey}", "agentReviewId", "${agentReviewId}", "runId", "${runId}"})
    @RequestMapping(value = "/api/agent-reviews/runs/abort", method = RequestMethod.POST)
    public @ResponseBody AgentReviewRun abortRun(final HttpServletRequest req, @RequestParam String projectKey,
            @RequestParam String agentReviewId, @RequestParam String runId)
            throws Exception {
        AuthCtx authCtx;
        // Aborting needs the same write permission as starting a run on the project.
        try (final var ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            agentReviewService.checkAgentReviewWritePermission(authCtx, projectKey);
        }
        // authCtx is passed along with the run coordinates, and the run as it stands after the
        // abort is returned.
        return agentReviewService.abortRun(authCtx, projectKey, agentReviewId, runId);
    }

    @AuditedCall({"msgType", "agentreview-quick-run-abort", "futureHistoryKey", "${futureHistoryKey}"})
    @RequestMapping(value = "/api/agent-reviews/runs/quick-abort", method = RequestMethod.POST)
    public @ResponseBody void abortQuickRun(final HttpServletRequest req, @RequestParam String futureHistoryKey)
            throws Exception {
        AuthCtx authCtx;
        // Only an authenticated user is resolved here; no project privilege is checked in this
        // handler. The abort is keyed solely by futureHistoryKey, together with the user context.
        try (final var ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        agentReviewService.abortQuickRun(authCtx, futureHistoryKey);
    }

    @AuditedCall({"msgType", "agentreview-rerun", "projectKey", "${projectKey}", "agentReviewId", "${agentReviewId}"})
    @RequestMapping(value = "/api/agent-reviews/runs/rerun", method = RequestMethod.POST)
    public @ResponseBody AgentReviewRun rerun(final HttpServletRequest req, @RequestParam String projectKey,
                                @RequestParam String agentReviewId, @RequestParam String runId)
            throws Exception {
        AuthCtx authCtx;
        // Same write gate as performRun, because a rerun starts new work.
        try (final var t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            agentReviewService.checkAgentReviewWritePermission(authCtx, projectKey);
        }
        // Reruns the existing run identified by runId. The two flags and the final argument are
        // always passed as false, false and null from this endpoint.
        return agentReviewService.rerun_NT(authCtx, projectKey, agentReviewId, false, false, runId, null);
    }

    @AuditedCall({"msgType", "agentreview-run-list-logs", "projectKey", "${projectKey}", "agentReviewId",
            "${agentReviewId}", "runId", "${runId}"})
    @RequestMapping(value = "/api/agent-reviews/runs/list-logs", method = RequestMethod.GET)
    public @ResponseBody List<LogsService.LogDesc> listRunLogs(final HttpServletRequest req, final HttpServletResponse resp,
                                            @RequestParam String projectKey, @RequestParam String agentReviewId,
                                            @RequestParam String runId)
            throws Exception {
        // Listing log descriptors needs only READ_CONF. resp is accepted but not used by this
        // handler.
        try (final var t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        return agentReviewService.listLogs(projectKey, agentReviewId, runId);
    }

    @AuditedCall({"msgType", "agentreview-run-get-log", "projectKey", "${projectKey}", "agentReviewId", "${agentReviewId}",
            "runId", "${runId}", "logFileName", "${logFileName}"})
    @RequestMapping(value = "/api/agent-reviews/runs/get-log", method = RequestMethod.GET)
    public @ResponseBody SmartLogTail getRunLogs(final HttpServletRequest req, final HttpServletResponse resp,
                                   @RequestParam String projectKey, @RequestParam String agentReviewId,
                                   @RequestParam String runId, @RequestParam String logFileName)
            throws Exception {
        // READ_CONF is enough. The service returns a SmartLogTail for the named log file, which is
        // serialized as the response body.
        try (final var t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        return agentReviewService.getLog(projectKey, agentReviewId, runId, logFileName);
    }

    @AuditedCall({"msgType", "agentreview-run-stream-log", "projectKey", "${projectKey}", "agentReviewId",
            "${agentReviewId}","runId","${runId}","logFileName","${logFileName}"})
    @RequestMapping("/api/agent-reviews/runs/stream-log")
    public void streamLog(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,@RequestParam String agentReviewId,
            @RequestParam String runId,@RequestParam String logFileName) throws Exception {
        try (final var t = transactionService.beginRead()) {
            // Uses the NoXSRF variant of user resolution, as getAllLogsZip does. Both handlers
            // write raw bytes to the response output stream instead of returning a serialized
            // body.
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        // The log is copied into the servlet output stream after the transaction has closed.
        agentReviewService.streamLog(resp.getOutputStream(), projectKey, agentReviewId, runId,logFileName);
    }

    @AuditedCall({"msgType", "agentreview-run-get-logs-zip", "projectKey", "${projectKey}", "agentReviewId",
            "${agentReviewId}","runId","${runId}"})
    @RequestMapping(value = "/api/agent-reviews/runs/all-logs-zip", method = RequestMethod.GET)
    public void getAllLogsZip(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                              @RequestParam String agentReviewId, @RequestParam String runId) throws Exception {
        try (final var t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        // The download name joins the three identifiers: project P, review rev1 and run run7 give
        // "P-rev1-run7-logs.zip".
        var dlName = String.format("%s-%s-%s-logs.zip", projectKey, agentReviewId, runId);
        var cd = String.format("attachment; filename=\"%s\"", dlName);
        // The header has to be set before the service writes to the output stream, because servlet
        // headers can no longer change once the response body has been committed.
        resp.setHeader("Content-Disposition", cd);
        agentReviewService.getAllLogsZip(resp.getOutputStream(), projectKey, agentReviewId, runId);
    }

    @AuditedCall({"msgType", "agentreview-run-get-previous-finished-run", "projectKey", "${projectKey}", "agentReviewId",
            "${agentReviewId}" , "runId", "${runId}"})
    @RequestMapping(value = "/api/agent-reviews/runs/get-previous-finished-run", method = RequestMethod.GET)
    public @ResponseBody @Nullable AgentReviewRunHistoryItem getPreviousFinishedRun(final HttpServletRequest req,
                                                                                    @RequestParam String projectKey,
                                                                                    @RequestParam String agentReviewId,
                                                                                    @RequestParam String runId)
            throws DKUSecurityException, IOException, SQLException, ExecutionException {
        AuthCtx authCtx;
        // authCtx is kept because the service call after the block needs it.
        try (final var ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        // The result may be null, as the @Nullable return type declares.
        return agentReviewService.getPreviousRunHistoryItem_NT(authCtx, projectKey, agentReviewId, runId);
    }

    // ------------------ Results

    @AuditedCall({"msgType", "agentreview-result-list", "projectKey", "${projectKey}", "agentReviewId", "${agentReviewId}", "runId", "${runId}"})
    @RequestMapping(value = "/api/agent-reviews/results/list", method = RequestMethod.GET)
    public void listResults(final HttpServletRequest req, final HttpServletResponse resp, @RequestParam String projectKey,
                            @RequestParam String agentReviewId, @RequestParam String runId)
            throws DKUSecurityException, SQLException, IOException {
        // Results for one run are streamed as a JSON array after the permission check, in the same
        // way as tests and overviews.
        try (final var ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        streamJSONArray(resp, agentReviewService.streamResults(projectKey, agentReviewId, runId));
    }

    @AuditedCall({"msgType", "agentreview-run-list", "projectKey", "${projectKey}", "testId", "${testId}"})
    @RequestMapping(value = "/api/agent-reviews/results/overview-history", method = RequestMethod.GET)
    public @ResponseBody List<AgentReviewResultOverview> listTestResultOverviewHistory(final HttpServletRequest req, @RequestParam String projectKey,
                                                                               @RequestParam String testId)
            throws DKUSecurityException, SQLException, IOException {
        AuthCtx authCtx;
        try (final var ignored = transactionService.beginRead()) {
            // Only projectKey and testId identify the history. No review or run id is taken.
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        // The user context is passed through along with the project and test.
        return agentReviewService.listTestResultOverviewHistory_NT(authCtx, projectKey, testId);
    }

    @AuditedCall({"msgType", "agentreview-run-list", "projectKey", "${projectKey}", "testId", "${testId}"})
    @RequestMapping(value = "/api/agent-reviews/results/full-history", method = RequestMethod.GET)
    public @ResponseBody List<AgentReviewResult> listTestFullResultHistory(final HttpServletRequest req, @RequestParam String projectKey,
                                                              @RequestParam String testId)
            throws DKUSecurityException, SQLException, IOException {
        // Same READ_CONF gate as the overview history, but this returns the full result objects
        // for the test.
        try (final var ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        return agentReviewService.listTestFullResultHistory(projectKey, testId);
    }

    @AuditedCall({"msgType", "agentreview-list-traits-definition", "projectKey", "${projectKey}", "agentReviewId", "${agentReviewId}", "runId", "${runId}"})
    @RequestMapping(value = "/api/agent-reviews/traits/list", method = RequestMethod.GET)
    public @ResponseBody List<AgentReviewTrait> listTraitDefinitions(final HttpServletRequest req, @RequestParam String projectKey,
                                                         @RequestParam String agentReviewId, @RequestParam String runId)
            throws DKUSecurityException, SQLException, IOException {
        // Trait definitions are listed for one specific run, so the three identifiers are all
        // required.
        try (final var ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        return agentReviewService.listTraitsForRun(projectKey, agentReviewId, runId);
    }

    @AuditInline
    @RequestMapping(value = "/api/agent-reviews/human-reviews/upsert", method = RequestMethod.POST)
    public @ResponseBody AgentReviewResult upsertHumanReview(final HttpServletRequest req, @RequestParam AgentReviewHumanReview humanReview)
            throws IOException, DKUSecurityException, SQLException {
        AuthCtx user;
        try(var t = transactionService.beginRead()) {
            // The project is taken from the human review body, and the write permission is checked
            // on that project.
            user = authService.getMandatoryUser(req);
            agentReviewService.checkAgentReviewWritePermission(user, humanReview.projectKey);
        }
        // A null id selects creation and any other id selects update. Each branch emits its own
        // audit event before the write, and only the update event carries the human review id.
        if(humanReview.id == null) {
            auditTrailService.generic("agentreview-human-reviews-create").with("projectKey", humanReview.projectKey)
                    .with("resultId", humanReview.resultId).emit();
            var created = agentReviewService.createHumanReview(user, humanReview, false);
            // Rather than the human review itself, the client receives the full result re-read by
            // the project and result id of the created review, so the response reflects the result
            // after the change.
            return agentReviewService.getResult(created.projectKey, created.resultId);
        } else {
            auditTrailService.generic("agentreview-human-reviews-update").with("projectKey", humanReview.projectKey)
                    .with("resultId", humanReview.resultId).with("humanReviewId", humanReview.id).emit();
            var updated = agentReviewService.updateHumanReview(user, humanReview, false);
            // The update path re-reads the result the same way, using the ids of the review
            // returned by the update.
            return agentReviewService.getResult(updated.projectKey, updated.resultId);
        }
    }

    @AuditedCall({"msgType", "agentreview-human-reviews-delete", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/agent-reviews/human-reviews/delete", method = RequestMethod.POST)
    public @ResponseBody AgentReviewResult deleteHumanReview(final HttpServletRequest req, @RequestParam String projectKey,
                                              @RequestParam String humanReviewId)
            throws DKUSecurityException, SQLException, IOException {
        AuthCtx user;
        try(var t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            // Deleting a human review needs only the project and the review id, and the service
            // returns the affected result.
            agentReviewService.checkAgentReviewWritePermission(user, projectKey);
        }
        return agentReviewService.deleteHumanReview(user, projectKey, humanReviewId);
    }

    @AuditedCall({"msgType", "agentreview-trait-override-list", "projectKey", "${projectKey}", "resultId", "${resultId}"})
    @RequestMapping(value = "/api/agent-reviews/trait-overrides/list", method = RequestMethod.GET)
    public @ResponseBody List<AgentReviewTraitOverride> listTraitOverrides(final HttpServletRequest req, @RequestParam String projectKey, @RequestParam String resultId)
            throws DKUSecurityException, SQLException, IOException {
        try (final var ignored = transactionService.beginRead()) {
            // READ_CONF is enough to list the overrides attached to one result.
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        return agentReviewService.listTraitOverrides(projectKey, resultId);
    }

    @AuditInline
    @RequestMapping(value = "/api/agent-reviews/trait-overrides/upsert", method = RequestMethod.POST)
    public @ResponseBody AgentReviewResult upsertTraitOverride(final HttpServletRequest req,
                                                               @RequestParam AgentReviewTraitOverride traitOverride)
            throws SQLException, DKUSecurityException, IOException {
        AuthCtx user;
        try(var t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            // The project comes from the override body, the same way as in upsertHumanReview.
            agentReviewService.checkAgentReviewWritePermission(user, traitOverride.projectKey);
        }
        // As with human reviews, a null id means create and any other id means update. The create
        // event records resultId and traitId, while the update event records only the override id.
        if(traitOverride.id == null) {
            auditTrailService.generic("agentreview-trait-override-create").with("projectKey", traitOverride.projectKey)
                    .with("resultId", traitOverride.resultId).with("traitId", traitOverride.traitId).emit();
            var created = agentReviewService.createTraitOverride(user, traitOverride, false);
            // The response is the refreshed result re-read by project and result id, not the
            // override that was written.
            return agentReviewService.getResult(created.projectKey, created.resultId);
        } else {
            auditTrailService.generic("agentreview-trait-override-update").with("projectKey", traitOverride.projectKey)
                    .with("traitOverrideId", traitOverride.id).emit();
            var updated = agentReviewService.updateTraitOverride(user, traitOverride, false);
            return agentReviewService.getResult(updated.projectKey, updated.resultId);
        }
    }

    @AuditedCall({"msgType", "agentreview-trait-override-delete", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/agent-reviews/trait-overrides/delete", method = RequestMethod.POST)
    public @ResponseBody AgentReviewResult deleteTraitOverride(final HttpServletRequest req,
                                            @RequestParam String projectKey, @RequestParam String traitOverrideId)
            throws DKUSecurityException, SQLException, IOException {
        AuthCtx user;
        try(var t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            // Write permission on the project gates deletion. The service returns the result the
            // override belonged to.
            agentReviewService.checkAgentReviewWritePermission(user, projectKey);
        }
        return agentReviewService.deleteTraitOverride(user, projectKey, traitOverrideId);
    }

    @AuditedCall({"msgType", "agentreview-test-extract-expectations", "projectKey", "${projectKey}", "agentReviewId", "${agentReviewId}"})
    @RequestMapping(value = "/api/agent-reviews/tests/extract-expectations", method = RequestMethod.POST)
    public @ResponseBody ExpectationsResult extractExpectations(final HttpServletRequest req,
                                                                @RequestParam String projectKey,
                                                                @RequestParam String agentReviewId,
                                                                @RequestParam AgentReviewTestMode mode,
                                                                @RequestParam String query,
                                                                @RequestParam String answer,
                                                                @RequestParam String trajectory)
            throws Exception {
        AuthCtx authCtx;
        try(var t = transactionService.beginRead()) {
            // Extraction is gated by write permission rather than READ_CONF, even though nothing
            // is stored by this handler itself.
            authCtx = authService.getMandatoryUser(req);
            agentReviewService.checkAgentReviewWritePermission(authCtx, projectKey);
        }
        // query, answer and trajectory are passed through as strings, and the service's return
        // value is wrapped in an ExpectationsResult for the response.
        return new ExpectationsResult(agentReviewService.extractExpectationsFromAnswerAndTrajectory(authCtx, projectKey, agentReviewId, mode, query, answer, trajectory));
    }

    // ------------------ Misc

    @AuditedCall({"msgType", "agentreview-get-user-privileges", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/agent-reviews/get-user-privileges", method = RequestMethod.GET)
    public @ResponseBody AgentReviewPrivileges getPrivileges(final HttpServletRequest req,
                                              @RequestParam String projectKey) throws DKUSecurityException, IOException {
        try (var ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // The licensed profile is looked up from the user's profile name, with a fallback when
            // no profile matches that name. Its flags narrow the two WRITE_CONF-based privileges
            // below.
            LimitsStatusComputer.LicensedProfile profile = licenseEnforcementService.getUserProfileByNameOrFallback(authCtx.getUserProfile());
            // These checks return booleans and throw nothing, so the handler reports what the user
            // may do without failing for a user who has no access.
            boolean canReadConf = permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // A user needs both WRITE_CONF and a profile with mayReviewAgent to perform actions.
            // WRITE_CONF with mayReviewAgent false yields false here.
            boolean canPerformActions = permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF) && profile.mayReviewAgent;
            // Writing configuration needs WRITE_CONF plus mayWriteProjectContent. A user with
            // WRITE_CONF, mayReviewAgent false and mayWriteProjectContent true therefore gets
            // canPerformActions false and canWriteConf true, while canReadConf depends on
            // READ_CONF alone.
            boolean canWriteConf = permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF) && profile.mayWriteProjectContent;
            AgentReviewPrivileges privileges = new AgentReviewPrivileges(canReadConf, canPerformActions, canWriteConf);
            return privileges;
        }
    }

}
