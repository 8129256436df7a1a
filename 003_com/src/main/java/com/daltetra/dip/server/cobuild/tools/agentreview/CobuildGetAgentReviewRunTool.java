/*
 * Exposes a read-only tool that returns one Agent Review run together with the traits it used and
 * its per-test results. META describes the tool to its host: its name, the description text, the
 * request type, the READ_CONF privilege and licence capability it needs, and that it is offered
 * only while the admin sample-values setting is on; buildHandler creates the handler. On execute,
 * the handler re-checks that setting, then checks the permission and looks up the review inside a
 * read transaction. It then loads the run, its traits and its results through AgentReviewService
 * outside that transaction. The lifecycle method builds a display message linking to the review,
 * and the telemetry event carries only a hash of the review ID.
 */
package com.daltetra.dip.server.cobuild.tools.agentreview;

import com.daltetra.dip.agentreview.AgentReviewCRUDService;
import com.daltetra.dip.agentreview.AgentReviewResult;
import com.daltetra.dip.agentreview.AgentReviewRun;
import com.daltetra.dip.agentreview.AgentReviewService;
import com.daltetra.dip.agentreview.AgentReviewTrait;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.ContainsCustomerData;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildAdminSettingsUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildMarkdown;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.util.AnyLoc;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/** Returns the run info, traits and detailed results of one Agent Review run */
public class CobuildGetAgentReviewRunTool extends CobuildTool<CobuildGetAgentReviewRunTool.Request, CobuildGetAgentReviewRunTool.Result> {
    /**
     * Name under which the tool is called, returned by META.toolName.
     */
    public static final String TOOL_NAME = "get_agent_review_run";
    public record Request(
            @JsonSchemaDoc("Agent Review ID in the current project.")
            @NotBlank String agentReviewId,
            @JsonSchemaDoc("Run ID of the specified Agent Review.")
            @NotBlank String runId
    ) {
        public Request {
            agentReviewId = StringUtils.trim(agentReviewId);
            runId = StringUtils.trim(runId);
        }
    }
    /**
     * Flagged as customer data since the run, its traits and its results are returned as loaded,
     * without filtering.
     */
    @ContainsCustomerData
    public record Result(
            AgentReviewRun run,
            List<AgentReviewTrait> traits,
            List<AgentReviewResult> results
    ) {
    }

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            // The field names in this text must match the serialized AgentReviewRun,
            // AgentReviewTrait and AgentReviewResult shapes, so renaming those fields means
            // editing this text too.
            return """
                    Returns the results for one Agent Review run. A review run represents the execution of a number of tests and their results, including the status of traits for each of those tests.
                    `run` contains generic info on the run itself, including the number of times each test had to be executed, represented by `nbExecutions`.
                    `traits` contains the traits that were used to compute the review, as they were at the time of the run. The `traits[].description` are particularly important.
                    `results` contains the detailed results for each test of the run. The actual results (LLM answers and trait results) for each execution of the tests are stored in `results.executionResults`. There should be as many entries in `results.executionResults` as `run.nbExecutions`.
                    `traits[].id` maps to the keys of `results.traitStatusPerTraitId`, `result.aiStatusPerTraitId`, `result.traitStatusJustificationPerTraitId` (for the overall trait results for the run) and of `result.executionResults[].traitOutcomePerTraitId` (for the trait results for each individual test execution).
                    """;
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            // Declared for the host's gating; execute checks the same privilege again itself.
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(userProfile -> userProfile.mayReviewAgent);
        }

        @Override
        public Set<CobuildPermissionCategory> getCategories() {
            return Set.of(CobuildPermissionCategory.AIML);
        }

        @Override
        public boolean isAvailable(DSSAuthCtx authCtx) {
            // Hides the tool when the admin setting for sending sample values is off; execute
            // repeats this check.
            return CobuildAdminSettingsUtils.isSendSampleValuesEnabled();
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            // Creates a fresh handler each time; this constructor does not fill its @Autowired
            // fields, so they must be injected before execute runs.
            return new CobuildGetAgentReviewRunTool();
        }
    };

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private AgentReviewCRUDService agentReviewCRUDService;
    @Autowired
    private AgentReviewService agentReviewService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // Resolves the review ID against the current project; the link shows its ID as text and
        // targets AGENT_REVIEW:<full name>.
        var agentReviewRef = AnyLoc.resolveSmart(context.projectKey(), request.agentReviewId());
        var agentReviewLink = CobuildMarkdown.markdownLink(agentReviewRef.getId(), "AGENT_REVIEW:%s".formatted(agentReviewRef.getFullName()));
        // Passes the English text as the fallback and the link and run ID as named parameters for
        // the translated message.
        return createTransientLifecycle(translate(context, "COBUILD.ACTIVITY.GET_AGENT_REVIEW_RUN.STARTED",
                "**Reading** results for Agent Review %s run %s".formatted(agentReviewLink, request.runId()),
                "agentReviewLinkMarkdown", agentReviewLink,
                "runId", request.runId()));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // Sends only a hash of the review ID, not the ID itself, and no run ID.
        params.addProperty("agentReviewh", CobuildToolUtils.dkuHashCode(request.agentReviewId()));
        return new CobuildWt1Event("cobuild-agent-review-run-read", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Checked again at run time so a call is refused even if it reaches here after the setting
        // is switched off.
        if (!CobuildAdminSettingsUtils.isSendSampleValuesEnabled()) {
            throw new CobuildToolValidationException("Sample values sharing is disabled by your administrator.");
        }
        // The permission check and the review lookup share one read transaction. The returned
        // review is unused, so only a failure from getMandatory matters, and such a failure stops
        // the method before any run data is read.
        try(var ignored = transactionService.beginRead()) {
            projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            agentReviewCRUDService.getMandatory(context.projectKey(), request.agentReviewId());
        }
        // Run, traits and results are read after the transaction closes, in three separate calls.
        AgentReviewRun run = agentReviewService.getRun(context.projectKey(), request.agentReviewId(), request.runId());
        if (run == null) {
            // For example, a missing run produces "Cannot find run r1 of agent review P.ar1." for
            // project P and review ar1.
            throw new IllegalArgumentException("Cannot find run %s of agent review %s.%s".formatted(request.runId(), context.projectKey(), request.agentReviewId()));
        }
        List<AgentReviewTrait> traits = agentReviewService.listTraitsForRun(context.projectKey(), request.agentReviewId(), request.runId());
        // Blocks until the stream ends and gathers every result into one in-memory list; a run
        // with no results yields an empty list.
        List<AgentReviewResult> results = agentReviewService.streamResults(context.projectKey(), request.agentReviewId(), request.runId()).collectList().block();
        return new Result(run, traits, results);
    }
}
