/*
 * Lists the tests of one Agent Review in the caller's project for the tool runtime. META describes
 * the tool and its required READ_CONF privilege and profile capability, and offers the tool only
 * while the admin setting for sending sample values is on. buildHandler creates the handler whose
 * execute does the work. execute checks that setting again, then, in one read transaction, checks
 * permission, loads the review, counts its tests and reads up to MAX_RETURNED_TESTS of them in
 * creation order. The lifecycle activity is built from the request, and the telemetry event from
 * the request and the result's count.
 */
package com.daltetra.dip.server.cobuild.tools.agentreview;

import com.daltetra.dip.agentreview.AgentReviewCRUDService;
import com.daltetra.dip.agentreview.AgentReviewService;
import com.daltetra.dip.agentreview.AgentReviewTest;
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
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildListAgentReviewTestsTool extends CobuildTool<CobuildListAgentReviewTestsTool.Request, CobuildListAgentReviewTestsTool.Result> {
    public static final String TOOL_NAME = "list_agent_review_tests";
    /**
     * Cap on the tests returned by one call; the same constant is formatted into the tool
     * description, so the text and the behaviour stay in step.
     */
    private static final int MAX_RETURNED_TESTS = 5000;

    public record Request(
        @JsonSchemaDoc("Agent Review ID in the current project.")
        @NotBlank
        String agentReviewId
    ) {
        /**
         * Trims surrounding whitespace from the ID; StringUtils.trim keeps null as null, so a
         * missing ID stays missing instead of failing here.
         */
        public Request {
            agentReviewId = StringUtils.trim(agentReviewId);
        }
    }

    /**
     * count is the size of tests and totalCount is the number from countTests; when totalCount is
     * greater than count, the list was cut at MAX_RETURNED_TESTS.
     */
    @ContainsCustomerData
    public record Result(
        boolean success,
        String agentReviewId,
        int count,
        int totalCount,
        List<AgentReviewTest> tests
    ) {
    }

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return """
                Lists the tests of an existing Agent Review in the current project.
                Returns up to %d tests of the Agent Review, ordered by oldest creation first.
                The count field is the number of returned tests. The totalCount field is the total number of tests in the Agent Review.
                When totalCount is greater than count, the returned tests are truncated and do not cover the full Agent Review.
                """.formatted(MAX_RETURNED_TESTS);
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayReadProjectContent);
        }

        @Override
        public Set<CobuildPermissionCategory> getCategories() {
            return Set.of(CobuildPermissionCategory.AIML);
        }

        // Hides the tool while sending sample values is disabled; execute repeats the same check
        // on each call.
        @Override
        public boolean isAvailable(DSSAuthCtx authCtx) {
            return CobuildAdminSettingsUtils.isSendSampleValuesEnabled();
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildListAgentReviewTestsTool();
        }
    };

    @Autowired
    private AgentReviewCRUDService agentReviewCRUDService;

    @Autowired
    private AgentReviewService agentReviewService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private TransactionService transactionService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The link target is an "AGENT_REVIEW:project.id" reference, e.g. project KEY and ID abc
        // give AGENT_REVIEW:KEY.abc; it goes to translate as the agentReviewLinkMarkdown
        // parameter, while the fallback text shows the plain ID.
        var agentReviewLinkMarkdown = CobuildMarkdown.markdownLink(
            request.agentReviewId(),
            "AGENT_REVIEW:%s.%s".formatted(context.projectKey(), request.agentReviewId())
        );
        return createTransientLifecycle(
            translate(
                context,
                "COBUILD.ACTIVITY.LIST_AGENT_REVIEW_TESTS.STARTED",
                "**Listing** tests of Agent Review %s".formatted(request.agentReviewId()),
                "agentReviewLinkMarkdown",
                agentReviewLinkMarkdown
            )
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        var params = new JsonObject();
        // The ID is recorded only as its dkuHashCode value under the key agentReviewh, next to the
        // returned count.
        params.addProperty("agentReviewh", CobuildToolUtils.dkuHashCode(request.agentReviewId()));
        params.addProperty("count", result.count());
        return new CobuildWt1Event("cobuild-agent-review-test-list", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Mirrors the isAvailable condition, so execution also stops with a validation error when
        // sample value sharing is off.
        if (!CobuildAdminSettingsUtils.isSendSampleValuesEnabled()) {
            throw new CobuildToolValidationException("Sample values sharing is disabled by your administrator.");
        }
        int totalCount;
        List<AgentReviewTest> tests;
        // The permission check, the review lookup, the count and the listing share one read
        // transaction, so totalCount and the listed tests are read in the same transaction.
        try (var ignored = transactionService.beginRead()) {
            projectsService.checkPerm(
                context.authCtx(),
                context.projectKey(),
                Privileges.ProjectLevelPrivilegeType.READ_CONF
            );

            // The returned review is discarded; only the call's own checks on the project and ID
            // matter here.
            agentReviewCRUDService.getMandatory(context.projectKey(), request.agentReviewId());
            totalCount = agentReviewService.countTests(context.projectKey(), request.agentReviewId());
            // Sorts by creationTimestamp and breaks ties by id, so equal timestamps still give a
            // fixed order. It then keeps the first MAX_RETURNED_TESTS and blocks until the list is
            // collected. For example, with 6000 tests, 5000 are returned and totalCount stays
            // 6000.
            tests = agentReviewService.streamTests(context.projectKey(), request.agentReviewId(), null)
                .sort(Comparator.comparingLong((AgentReviewTest test) -> test.creationTimestamp).thenComparing(test -> test.id))
                .take(MAX_RETURNED_TESTS)
                .collectList()
                .block();
        }
        // Treats a null from block() as no tests, so Result always holds a list and count becomes
        // 0.
        if (tests == null) tests = List.of();
        return new Result(true, request.agentReviewId(), tests.size(), totalCount, tests);
    }

}
