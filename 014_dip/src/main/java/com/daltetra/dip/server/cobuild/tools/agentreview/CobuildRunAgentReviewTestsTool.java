/*
 * Runs all or some of the tests of an Agent Review, waits for the run to end, and reports how it
 * went. The request record trims the review id and treats a null or empty test list as "run all".
 * execute first works inside a read transaction: it checks write permission, loads the review, and
 * rejects a review that has no tests. After that transaction closes, execute starts the run. If
 * the run comes back RUNNING, execute finds its future job and blocks on the final response while
 * an abort hook for that job is registered. It then loads the run's history item and works out
 * success. The lifecycle messages, the updated-object list and the tracking event are all derived
 * from the Result that execute returns.
 */
package com.daltetra.dip.server.cobuild.tools.agentreview;

import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agentreview.AgentReviewCRUDService;
import com.daltetra.dip.agentreview.AgentReviewRun;
import com.daltetra.dip.agentreview.AgentReviewRunHistoryItem;
import com.daltetra.dip.agentreview.AgentReviewRunState;
import com.daltetra.dip.agentreview.AgentReviewService;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FutureHistoryService;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.runtime.CobuildAbortHooks;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildMarkdown;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.util.AnyLoc;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.util.UriUtils;

public class CobuildRunAgentReviewTestsTool extends CobuildTool<CobuildRunAgentReviewTestsTool.Request, CobuildRunAgentReviewTestsTool.Result> {

    @Autowired
    private AgentReviewCRUDService agentReviewCRUDService;

    @Autowired
    private AgentReviewService agentReviewService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private FutureHistoryService futureHistoryService;

    @Autowired
    private CobuildAbortHooks abortHooks;

    public static final String TOOL_NAME = "run_agent_review_tests";

    public static record Request(
        @JsonSchemaDoc("ID of the Agent Review in the current project whose tests should be run.")
        @NotBlank String agentReviewId,
        @JsonSchemaDoc("Optional IDs of tests to run. Omit or pass an empty list to run all tests in the Agent Review.")
        @Nullable List<@NotBlank String> testIds) {

        public Request {
            agentReviewId = StringUtils.trim(agentReviewId);
            // A null or empty list becomes null, which downstream means "all tests". Otherwise
            // each id is trimmed and duplicates are dropped after trimming, so ["a", " a ", "b"]
            // becomes ["a", "b"].
            testIds = (testIds == null || testIds.isEmpty()) ? null : testIds.stream().map(StringUtils::trim).distinct().toList();
        }

        @Override
        public @NotBlank String agentReviewId() {
            return agentReviewId;
        }
    }

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return """
                Runs tests from an Agent Review in the current project and waits for completion. \
                Omit testIds to run all tests, or provide a list of test IDs to run only that selection. \
                Test IDs that don't resolve to a valid test are skipped and don't fail the run. \
                Returns the run and a direct link to the run results.""";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            // WRITE_CONF is required because starting a run changes the review's state. Read
            // access alone is not enough.
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayReviewAgent);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            // The permission definition is the shared "edit_project" group, whatever the request
            // holds.
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public Set<CobuildPermissionCategory> getCategories() {
            return Set.of(CobuildPermissionCategory.AIML);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildRunAgentReviewTestsTool();
        }
    };

    public static record Result(
        boolean success,
        String agentReviewName,
        String agentReviewLinkMarkdown,
        AgentReviewRunHistoryItem runResult) {
    }

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The started message links to the review's general results page, built from the request
        // alone. The completion messages use the run-specific link from Result instead.
        final var agentReviewRef = AnyLoc.resolveSmart(context.projectKey(), request.agentReviewId());
        final var agentReviewLink = CobuildMarkdown.markdownLink(
            agentReviewRef.getId(),
            getAgentReviewResultsHref(agentReviewRef.getProjectKey(), agentReviewRef.getId()));
        // A null testIds value, which the record produces for both an omitted list and an empty
        // one, picks the "all tests" message.
        final var startedActivity = request.testIds() == null
            ? translate(context,
                "COBUILD.ACTIVITY.RUN_AGENT_REVIEW_TESTS_ALL.STARTED",
                "**Running all tests** in Agent Review %s".formatted(agentReviewLink),
                "agentReviewLinkMarkdown", agentReviewLink)
            : translate(context,
                "COBUILD.ACTIVITY.RUN_AGENT_REVIEW_TESTS_SELECTED.STARTED",
                "**Running selected tests** in Agent Review %s".formatted(agentReviewLink),
                "agentReviewLinkMarkdown", agentReviewLink);
        // ABORTED is checked first, so an aborted run, which also has success false, is reported
        // as aborted rather than as failed. Only a successful run reports its test count.
        return createDescriptionLifecycle(startedActivity, result -> {
            final var run = result.runResult().run;
            if (AgentReviewRunState.ABORTED.equals(run.status)) {
                return translate(context,
                    "COBUILD.ACTIVITY.RUN_AGENT_REVIEW_TESTS_ABORTED.COMPLETED",
                    "**Aborted** Agent Review run %s for %s".formatted(run.id, result.agentReviewLinkMarkdown()),
                    "runId", run.id,
                    "agentReviewLinkMarkdown", result.agentReviewLinkMarkdown());
            } else if (!result.success()) {
                return translate(context,
                    "COBUILD.ACTIVITY.RUN_AGENT_REVIEW_TESTS_FAILED.COMPLETED",
                    "**Failed to run tests** in Agent Review %s (run: %s)".formatted(result.agentReviewLinkMarkdown(), run.id),
                    "agentReviewLinkMarkdown", result.agentReviewLinkMarkdown(),
                    "runId", run.id);
            } else {
                return translate(context,
                    "COBUILD.ACTIVITY.RUN_AGENT_REVIEW_TESTS.COMPLETED",
                    "**Ran tests** in Agent Review %s (total: %d)".formatted(result.agentReviewLinkMarkdown(), result.runResult().nbTest),
                    "agentReviewLinkMarkdown", result.agentReviewLinkMarkdown(),
                    "total", result.runResult().nbTest);
            }
        });
    }

    /**
     * Reports the review that owns the run as updated, using the run's own project key and review
     * id.
     */
    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        final AgentReviewRun run = result.runResult().run;
        return List.of(CobuildTaggableObjectChange.updated(new TaggableObjectsService.TaggableObjectRef(
            run.projectKey,
            ITaggingService.TaggableType.AGENT_REVIEW,
            run.agentReviewId)));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        final var params = new JsonObject();
        params.addProperty("agentReviewh", CobuildToolUtils.dkuHashCode(request.agentReviewId()));
        params.addProperty("success", result.success());
        // nbTest comes from the history item, so it is the count for this run, not the count
        // checked before the run.
        params.addProperty("totalTests", result.runResult().nbTest);
        return new CobuildWt1Event("cobuild-agent-review-tests-run", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {

        AgentReview agentReview;

        // This read transaction closes before performRun_NT is called, so the run is started
        // outside of it.
        try (var ignored = transactionService.beginRead()) {

            agentReviewService.checkAgentReviewWritePermission(
                context.authCtx(),
                context.projectKey());

            // Retrieve the Agent Review.
            agentReview = agentReviewCRUDService.
                getMandatory(context.projectKey(), request.agentReviewId());

            // This counts every test in the review, not just the selected ones. A selection whose
            // ids match no test therefore still starts a run, which matches the description's rule
            // that unresolved ids are skipped.
            final int totalTests =
                agentReviewService.countTests(context.projectKey(), agentReview.id);
            // Only a review with zero tests is refused here, with an error that names the review.
            if (totalTests == 0) {
                throw new CobuildToolValidationException(
                    "Agent Review '%s' has no tests to run.".formatted(agentReview.name));
            }
        }

        // request.testIds() is passed through as is, so null asks for all tests.
        final AgentReviewRun startedRun =
            agentReviewService.performRun_NT(
                context.authCtx(),
                context.projectKey(),
                agentReview.id,
                request.testIds(),
                false,
                false,
                null,
                "Cobuild");

        // If the run does not come back as RUNNING, the returned run is taken as final and there
        // is no wait.
        AgentReviewRun finishedRun = startedRun;
        if (AgentReviewRunState.RUNNING.equals(startedRun.status)) {
            final String futureHistoryKey = startedRun.getFutureHistoryKey();
            final FutureHistoryService.FutureHistoryItem futureHistoryItem =
                futureHistoryService.getExactMatchOrNull(futureHistoryKey);

            // Without a job id there is nothing to attach an abort hook to, so the tool fails
            // instead of waiting with no way to abort.
            if (futureHistoryItem == null || StringUtils.isBlank(futureHistoryItem.jobId)) {
                throw new CobuildToolValidationException(
                    "Could not retrieve the future job for Agent Review run '%s'.".formatted(startedRun.id));
            }

            FutureResponse<AgentReviewRun> response;
            // The abort hook for this job stays pushed only during the wait, and the
            // try-with-resources closes it whether the wait returns or throws.
            try (FutureAborter.AutoCloseableAbortHook ignored =
                abortHooks.pushFutureJobHook(futureHistoryItem.jobId)) {
                response = futureHistoryService.waitForFinalResponse(futureHistoryKey);
            }
            // A null response, a response with no result, or a null result all lead to the same
            // validation error naming the run id.
            if (response == null || !response.hasResult || response.result == null) {
                throw new CobuildToolValidationException(
                    "Agent Review run '%s' did not return a result.".formatted(startedRun.id));
            }
            finishedRun = response.result;
        }

        // The history item is built from the finished run, and it supplies both the run that is
        // checked below and the test count.
        final AgentReviewRunHistoryItem history =
            agentReviewService.getRunHistoryItem_NT(context.authCtx(), finishedRun);
        final AgentReviewRun run = history.run;
        // Success needs both the FINISHED state and a blank error message. An ABORTED run, or a
        // FINISHED run with an error message, counts as a failure.
        final boolean success =
            AgentReviewRunState.FINISHED.equals(run.status) && StringUtils.isBlank(run.errorMessage);
        // The link in the result points at this run's results, using the run's project key and the
        // loaded review's id and name.
        return new Result(
            success,
            agentReview.name,
            CobuildMarkdown.markdownLink(
                agentReview.name,
                getAgentReviewRunResultsHref(run.projectKey, agentReview.id, run.id)),
            history);
    }

    /**
     * Each path segment is percent-encoded on its own, so a project key "MY PROJ" becomes
     * "MY%20PROJ" and a "/" inside an id cannot split the path.
     */
    private static String getAgentReviewResultsHref(String projectKey, String agentReviewId) {
        return "/projects/%s/agent-reviews/%s/results".formatted(
            UriUtils.encodePathSegment(projectKey, StandardCharsets.UTF_8),
            UriUtils.encodePathSegment(agentReviewId, StandardCharsets.UTF_8));
    }

    private static String getAgentReviewRunResultsHref(String projectKey, String agentReviewId, String runId) {
        // The run id is encoded with path-segment rules and added as the runId query parameter
        // after the review's results path.
        return "%s?runId=%s".formatted(
            getAgentReviewResultsHref(projectKey, agentReviewId),
            UriUtils.encodePathSegment(runId, StandardCharsets.UTF_8));
    }
}
