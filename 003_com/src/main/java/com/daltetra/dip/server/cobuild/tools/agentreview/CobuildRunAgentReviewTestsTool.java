/*
 * Starts a run of an Agent Review's tests, either all of them or a chosen subset, and waits until
 * the run ends before returning. In a read transaction, execute checks write permission, loads the
 * review and refuses a review with zero tests. It then starts the run outside that transaction. A
 * run that is still RUNNING is awaited through its future job while an abort hook for that job is
 * registered, and the final run is turned into a history item. The result's success flag and link
 * feed the completion message, getUpdatedObjects marks the review as updated, and getWt1Event
 * reports the hashed ID, the success flag and the test total.
 */
package com.daltetra.dip.server.cobuild.tools.agentreview;

import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agentreview.AgentReviewCRUDService;
import com.daltetra.dip.agentreview.AgentReviewRun;
import com.daltetra.dip.agentreview.AgentReviewRunHistoryItem;
import com.daltetra.dip.agentreview.AgentReviewRunState;
import com.daltetra.dip.agentreview.AgentReviewService;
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

    /**
     * Used only while execute waits on the run's future job, with that job's ID pushed as a hook.
     */
    @Autowired
    private CobuildAbortHooks abortHooks;

    public static final String TOOL_NAME = "run_agent_review_tests";

    public record Request(
        @JsonSchemaDoc("ID of the Agent Review in the current project whose tests should be run.")
        @NotBlank String agentReviewId,
        @JsonSchemaDoc("Optional IDs of tests to run. Omit or pass an empty list to run all tests in the Agent Review.")
        @Nullable List<@NotBlank String> testIds
    ) {
        /**
         * Normalizes testIds so that null and an empty list both become null, which selects the
         * all-tests message below and is what execute passes on. A non-empty list is trimmed and
         * deduplicated after trimming, e.g. [" t1", "t1 ", "t2"] becomes ["t1", "t2"].
         */
        public Request {
            agentReviewId = org.apache.commons.lang3.StringUtils.trim(agentReviewId);
            testIds = testIds != null && !testIds.isEmpty() ? testIds.stream().map(org.apache.commons.lang3.StringUtils::trim).distinct().toList() : null;
        }
    }

    /**
     * agentReviewLinkMarkdown points to the results page of this particular run, and runResult
     * carries the run together with its test total nbTest.
     */
    public record Result(
        boolean success,
        String agentReviewName,
        String agentReviewLinkMarkdown,
        AgentReviewRunHistoryItem runResult
    ) {
    }

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Runs tests from an Agent Review in the current project and waits for completion. " +
                "Omit testIds to run all tests, or provide a list of test IDs to run only that selection. " +
                "Test IDs that don't resolve to a valid test are skipped and don't fail the run. " +
                "Returns the run and a direct link to the run results.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayReviewAgent);
        }

        // The request is ignored, so every call falls under the edit_project permission group.
        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup(
                "edit_project"
            );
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

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // Resolves the ID with AnyLoc.resolveSmart against the current project and links to the
        // review's results page for the resolved project and ID, without a run ID because no run
        // exists yet.
        var agentReviewRef = AnyLoc.resolveSmart(context.projectKey(), request.agentReviewId());
        var agentReviewLink = CobuildMarkdown.markdownLink(
            agentReviewRef.getId(),
            getAgentReviewResultsHref(agentReviewRef.getProjectKey(), agentReviewRef.getId())
        );
        // A null testIds, as the Request constructor leaves for an omitted or empty list, picks
        // the all-tests message; any non-empty list picks the selected-tests message.
        var startedActivity =
            request.testIds() == null
                ? translate(
                    context,
                    "COBUILD.ACTIVITY.RUN_AGENT_REVIEW_TESTS_ALL.STARTED",
                    "**Running all tests** in Agent Review %s".formatted(agentReviewLink),
                    "agentReviewLinkMarkdown",
                    agentReviewLink
                )
                : translate(
                    context,
                    "COBUILD.ACTIVITY.RUN_AGENT_REVIEW_TESTS_SELECTED.STARTED",
                    "**Running selected tests** in Agent Review %s".formatted(agentReviewLink),
                    "agentReviewLinkMarkdown",
                    agentReviewLink
                );
        return createDescriptionLifecycle(
            startedActivity,
            result -> {
                // The completion checks run in order. An ABORTED run is reported as aborted, even
                // though success is false for it because success requires FINISHED. Any other
                // failed run is reported as failed, and only a successful run reports the nbTest
                // total.
                var run = result.runResult().run;
                if (AgentReviewRunState.ABORTED.equals(run.status)) {
                    return translate(
                        context,
                        "COBUILD.ACTIVITY.RUN_AGENT_REVIEW_TESTS_ABORTED.COMPLETED",
                        "**Aborted** Agent Review run %s for %s".formatted(run.id, result.agentReviewLinkMarkdown()),
                        "runId",
                        run.id,
                        "agentReviewLinkMarkdown",
                        result.agentReviewLinkMarkdown()
                    );
                }
                if (!result.success()) {
                    return translate(
                        context,
                        "COBUILD.ACTIVITY.RUN_AGENT_REVIEW_TESTS_FAILED.COMPLETED",
                        "**Failed to run tests** in Agent Review %s (run: %s)".formatted(result.agentReviewLinkMarkdown(), run.id),
                        "agentReviewLinkMarkdown",
                        result.agentReviewLinkMarkdown(),
                        "runId",
                        run.id
                    );
                }
                return translate(
                    context,
                    "COBUILD.ACTIVITY.RUN_AGENT_REVIEW_TESTS.COMPLETED",
                    "**Ran tests** in Agent Review %s (total: %d)".formatted(result.agentReviewLinkMarkdown(), result.runResult().nbTest),
                    "agentReviewLinkMarkdown",
                    result.agentReviewLinkMarkdown(),
                    "total",
                    result.runResult().nbTest
                );
            }
        );
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        // Reports the review as updated using the project key and review ID stored on the run, not
        // those from the request.
        var run = result.runResult().run;
        return List.of(
            CobuildTaggableObjectChange.updated(
                new TaggableObjectsService.TaggableObjectRef(run.projectKey, ITaggingService.TaggableType.AGENT_REVIEW, run.agentReviewId)
            )
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        var params = new JsonObject();
        // Telemetry keeps only the dkuHashCode of the requested ID, alongside the success flag and
        // nbTest.
        params.addProperty("agentReviewh", CobuildToolUtils.dkuHashCode(request.agentReviewId()));
        params.addProperty("success", result.success());
        params.addProperty("totalTests", result.runResult().nbTest);
        return new CobuildWt1Event("cobuild-agent-review-tests-run", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        final AgentReview agentReview;
        // The permission, existence and zero-tests checks happen in a read transaction that closes
        // before the run starts, so performRun_NT is called outside any transaction opened here.
        try (var ignored = transactionService.beginRead()) {
            agentReviewService.checkAgentReviewWritePermission(context.authCtx(), context.projectKey());
            agentReview = agentReviewCRUDService.getMandatory(context.projectKey(), request.agentReviewId());
            // countTests covers every test of the review, not the requested selection, so the
            // requested test IDs are not checked at this point.
            if (agentReviewService.countTests(context.projectKey(), agentReview.id) == 0) {
                throw new CobuildToolValidationException(
                    "Agent Review '%s' has no tests to run.".formatted(agentReview.name)
                );
            }
        }
        // Starts the run with the normalized testIds and fixed trailing arguments false, false and
        // null; the status of the returned run decides whether it must be awaited.
        final AgentReviewRun startedRun = agentReviewService.performRun_NT(
            context.authCtx(),
            context.projectKey(),
            agentReview.id,
            request.testIds(),
            false,
            false,
            null
        );
        final AgentReviewRun finishedRun;
        // Only a RUNNING run is awaited; a run in any other status is taken as already final and
        // used directly.
        if (AgentReviewRunState.RUNNING.equals(startedRun.status)) {
            var futureHistoryKey = startedRun.getFutureHistoryKey();
            var futureHistoryItem = futureHistoryService.getExactMatchOrNull(futureHistoryKey);
            // Without a history item or a non-blank job ID there is no job to attach the abort
            // hook to or wait on, so the call fails with a validation error that names the run.
            if (futureHistoryItem == null || StringUtils.isBlank(futureHistoryItem.jobId)) {
                throw new CobuildToolValidationException(
                    "Could not retrieve the future job for Agent Review run '%s'.".formatted(startedRun.id)
                );
            }
            final FutureResponse<AgentReviewRun> response;
            // The hook is pushed only for the wait and is closed by try-with-resources once
            // waitForFinalResponse returns or throws, so it does not outlive this call.
            try (var ignored = abortHooks.pushFutureJobHook(futureHistoryItem.jobId)) {
                response = futureHistoryService.waitForFinalResponse(futureHistoryKey);
            }
            // A missing response, a response flagged as having no result, or a null result all
            // fail the call, so finishedRun is never null past this point.
            if (response == null || !response.hasResult || response.result == null) {
                throw new CobuildToolValidationException(
                    "Agent Review run '%s' did not return a result.".formatted(startedRun.id)
                );
            }
            finishedRun = response.result;
        } else {
            finishedRun = startedRun;
        }
        // Result returns the history item rather than the raw run; the history item's run is the
        // one checked for success and used in the link.
        var history = agentReviewService.getRunHistoryItem_NT(context.authCtx(), finishedRun);
        var run = history.run;
        // Success needs both FINISHED status and a blank error message, so a finished run that
        // carries an errorMessage still counts as failed.
        var success = AgentReviewRunState.FINISHED.equals(run.status) && StringUtils.isBlank(run.errorMessage);
        return new Result(
            success,
            agentReview.name,
            CobuildMarkdown.markdownLink(
                agentReview.name,
                getAgentReviewRunResultsHref(run.projectKey, agentReview.id, run.id)
            ),
            history
        );
    }

    /**
     * Percent-encodes each segment as UTF-8, e.g. project P and review ID "r 1" give
     * /projects/P/agent-reviews/r%201/results.
     */
    private static String getAgentReviewResultsHref(String projectKey, String agentReviewId) {
        return "/projects/%s/agent-reviews/%s/results".formatted(
            UriUtils.encodePathSegment(projectKey, java.nio.charset.StandardCharsets.UTF_8),
            UriUtils.encodePathSegment(agentReviewId, java.nio.charset.StandardCharsets.UTF_8)
        );
    }

    /**
     * Appends the run ID as the runId query value, encoded with the path-segment rules, e.g. run
     * 42 gives /projects/P/agent-reviews/r%201/results?runId=42.
     */
    private static String getAgentReviewRunResultsHref(String projectKey, String agentReviewId, String runId) {
        return "%s?runId=%s".formatted(
            getAgentReviewResultsHref(projectKey, agentReviewId),
            UriUtils.encodePathSegment(runId, java.nio.charset.StandardCharsets.UTF_8)
        );
    }
}
