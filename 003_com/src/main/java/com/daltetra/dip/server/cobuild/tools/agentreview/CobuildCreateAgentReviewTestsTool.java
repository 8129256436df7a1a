/*
 * Adds new tests to an Agent Review that already exists in the current project, exposed as a
 * Cobuild tool. The META descriptor declares the tool name, request schema, WRITE_CONF privilege,
 * mayReviewAgent capability and sample-values availability gate, and builds a new handler for each
 * call. execute checks write permission and loads the review inside a read transaction. It then
 * turns every TestDefinition into an AgentReviewTest bound to that review and passes the whole
 * list to createTests in one call. The returned Result feeds the completion message, the
 * updated-object notice and the event parameters.
 */
package com.daltetra.dip.server.cobuild.tools.agentreview;

import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agentreview.AgentReviewCRUDService;
import com.daltetra.dip.agentreview.AgentReviewHitlValidationPolicy;
import com.daltetra.dip.agentreview.AgentReviewService;
import com.daltetra.dip.agentreview.AgentReviewTest;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.ContainsCustomerData;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildAdminSettingsUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildMarkdown;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.google.gson.JsonObject;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildCreateAgentReviewTestsTool extends CobuildTool<CobuildCreateAgentReviewTestsTool.Request, CobuildCreateAgentReviewTestsTool.Result> {
    public static final String TOOL_NAME = "create_agent_review_tests";

    /**
     * Static descriptor that is read before any handler exists; buildHandler returns a new
     * CobuildCreateAgentReviewTestsTool each time, so handlers share no request state.
     */
    public static final CobuildTool.CobuildToolMeta<Request, Result> META = new CobuildTool.CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return """
                    Creates tests in an existing Agent Review in the current project.
                    Each test includes a query and can optionally include a reference answer and/or expectations.
                    Use this after creating an Agent Review or when the target Agent Review already exists.
                    Do not use this tool to enrich or update existing tests; use the test-expectations generation tool for that.
                    Returns the created test IDs and agentReviewLinkMarkdown.
                    In final replies, use this agentReviewLinkMarkdown verbatim to direct the user to the review. Do not invent or modify the link.
                    """;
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
            // A user qualifies only if their licensed profile sets mayReviewAgent, unlike the
            // create-review tool below, which asks for mayWriteProjectContent.
            return List.of((LimitsStatusComputer.LicensedProfile profile) -> profile.mayReviewAgent);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public Set<CobuildPermissionCategory> getCategories() {
            return Set.of(CobuildPermissionCategory.AIML);
        }

        @Override
        public boolean isAvailable(DSSAuthCtx authCtx) {
            return CobuildAdminSettingsUtils.isSendSampleValuesEnabled();
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildCreateAgentReviewTestsTool();
        }
    };

    /**
     * One test to create; the compact constructor normalises the optional fields so later code
     * sees either real text or null.
     */
    public record TestDefinition(
            @JsonSchemaDoc("Query to send to the Agent for this test.")
            @NotBlank String query,
            @JsonSchemaDoc("Optional reference answer to the query.")
            @Nullable String referenceAnswer,
            @JsonSchemaDoc("Optional expectations on the answer and the tool used by the agent.")
            @Nullable String expectations,
            @JsonSchemaDoc("Optional HITL validation policy. Valid values are ACCEPT and REJECT. Omit to use the global policy in Agent Review Settings.")
            @Nullable String hitlValidationPolicy) {

        public TestDefinition {
            // query is trimmed but never turned into null, so a whitespace-only query becomes an
            // empty string left for @NotBlank to reject.
            query = StringUtils.trim(query);
            // trimToNull maps empty or whitespace-only text to null; for example a policy of '   '
            // becomes null and later inherits the review's policy, while ' REJECT ' becomes
            // 'REJECT'.
            referenceAnswer = StringUtils.trimToNull(referenceAnswer);
            expectations = StringUtils.trimToNull(expectations);
            hitlValidationPolicy = StringUtils.trimToNull(hitlValidationPolicy);
        }
    }

    public record Request(
            @JsonSchemaDoc("Agent Review ID in the current project where the tests must be created.")
            @NotBlank String agentReviewId,
            @JsonSchemaDoc("Tests to create. Each test must define a query and can optionally define a reference answer and/or expectations.")
            @NotEmpty List<@Valid TestDefinition> tests) {

        public Request {
            agentReviewId = StringUtils.trim(agentReviewId);
        }
    }

    /**
     * Marked as carrying customer data because tests echoes back the created tests with their
     * user-supplied queries, answers and expectations.
     */
    @ContainsCustomerData
    public record Result(boolean success, String agentReviewId, String agentReviewLinkMarkdown,
                         List<AgentReviewTest> tests) {
    }

    @Autowired
    private AgentReviewCRUDService agentReviewCRUDService;
    @Autowired
    private AgentReviewService agentReviewService;
    @Autowired
    private TransactionService transactionService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The ID is resolved against the current project so the start message can link it without
        // loading the review; that link text is the resolved ID, whereas the completed message
        // uses the name-based link built in execute.
        AnyLoc agentReviewRef = AnyLoc.resolveSmart(context.projectKey(), request.agentReviewId());
        String agentReviewLink = CobuildMarkdown.markdownLink(agentReviewRef.getId(), "AGENT_REVIEW:%s".formatted(agentReviewRef.getFullName()));
        int count = request.tests().size();
        // Singular or plural text is chosen by count; with 3 tests the fallback reads
        // '**Creating** 3 Agent Review tests in' plus the link, and count and link also go to
        // translate as named parameters.
        String creatingMessage = count == 1
                ? "**Creating** 1 Agent Review test in %s".formatted(agentReviewLink)
                : "**Creating** %d Agent Review tests in %s".formatted(count, agentReviewLink);
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.CREATE_AGENT_REVIEW_TESTS.STARTED", creatingMessage, "count", count, "agentReviewLinkMarkdown", agentReviewLink),
                result -> translate(context, "COBUILD.ACTIVITY.CREATE_AGENT_REVIEW_TESTS.COMPLETED",
                        result.tests().size() == 1
                                ? "**Created** 1 Agent Review test in %s".formatted(result.agentReviewLinkMarkdown())
                                : "**Created** %d Agent Review tests in %s".formatted(result.tests().size(), result.agentReviewLinkMarkdown()),
                        "count", result.tests().size(), "agentReviewLinkMarkdown", result.agentReviewLinkMarkdown())
        );
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        // Reported as updated rather than created, because the review already existed and only
        // gained tests.
        return List.of(CobuildTaggableObjectChange.updated(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.AGENT_REVIEW, result.agentReviewId())));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // The event carries CobuildToolUtils.dkuHashCode of the review ID under the key
        // agentReviewh, not the raw ID.
        params.addProperty("agentReviewh", CobuildToolUtils.dkuHashCode(result.agentReviewId()));
        return new CobuildWt1Event("cobuild-agent-review-test-create", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // The setting is checked again at run time, independently of isAvailable, so execution is
        // refused whenever sample-value sharing is disabled.
        if (!CobuildAdminSettingsUtils.isSendSampleValuesEnabled()) {
            throw new CobuildToolValidationException("Sample values sharing is disabled by your administrator.");
        }
        AgentReview agentReview;
        // The permission check and the review lookup share one read transaction, which closes
        // before the tests are built; createTests runs outside it with the caller's authCtx.
        try (Transaction ignored = transactionService.beginRead()) {
            agentReviewService.checkAgentReviewWritePermission(context.authCtx(), context.projectKey());
            agentReview = agentReviewCRUDService.getMandatory(context.projectKey(), request.agentReviewId());
        }

        // Each test is bound to the loaded review's id rather than the raw request text. Because
        // toList collects eagerly, an invalid policy in any definition throws before createTests
        // runs, so no test in the batch is created.
        List<AgentReviewTest> testsToCreate = request.tests().stream()
                .map(testDefinition -> {
                    AgentReviewTest test = new AgentReviewTest();
                    test.projectKey = context.projectKey();
                    test.agentReviewId = agentReview.id;
                    test.query = testDefinition.query();
                    test.referenceAnswer = testDefinition.referenceAnswer();
                    test.expectations = testDefinition.expectations();
                    test.hitlValidationPolicy = getHitlValidationPolicy(testDefinition, agentReview);
                    return test;
                })
                .toList();

        List<AgentReviewTest> createdTests = agentReviewService.createTests(context.authCtx(), testsToCreate);
        return new Result(
                true,
                agentReview.id,
                CobuildMarkdown.markdownLink(agentReview.name, "AGENT_REVIEW:%s.%s".formatted(context.projectKey(), agentReview.id)),
                createdTests);
    }

    /**
     * A null policy falls back to the review's own hitlValidationPolicy; any other text must match
     * an enum constant name exactly.
     */
    private AgentReviewHitlValidationPolicy getHitlValidationPolicy(TestDefinition testDefinition, AgentReview agentReview) {
        String hitlValidationPolicy = testDefinition.hitlValidationPolicy();
        if (hitlValidationPolicy == null) {
            return agentReview.hitlValidationPolicy;
        }
        try {
            // Enum.valueOf is case-sensitive, so 'accept' fails while 'ACCEPT' succeeds; the
            // IllegalArgumentException becomes a CobuildToolValidationException that quotes the
            // bad value.
            return AgentReviewHitlValidationPolicy.valueOf(hitlValidationPolicy);
        } catch (IllegalArgumentException e) {
            throw new CobuildToolValidationException("Invalid HITL validation policy '%s'. Valid values are ACCEPT and REJECT.".formatted(hitlValidationPolicy));
        }
    }
}
