/*
 * A Cobuild tool that edits one existing test of an Agent Review in the current project, changing
 * only the fields the request supplies. META describes the tool (privileges, licensed-profile
 * capability, availability tied to the sample-values admin setting) and builds a new handler.
 * execute loads the review in a read transaction and checks that the test belongs to it. It then
 * asks the user a blocking yes/cancel question, re-checks write permission, reloads the test,
 * copies the non-null request fields onto it and saves it through AgentReviewService. The
 * lifecycle, telemetry and updated-object hooks report the outcome from the Result that execute
 * returns.
 */
package com.daltetra.dip.server.cobuild.tools.agentreview;

import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agentreview.AgentReviewCRUDService;
import com.daltetra.dip.agentreview.AgentReviewHitlValidationPolicy;
import com.daltetra.dip.agentreview.AgentReviewService;
import com.daltetra.dip.agentreview.AgentReviewTest;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildAskQuestionToUserService;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildPermissionDeniedException;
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
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildUpdateTestAgentReviewTool
    extends CobuildTool<CobuildUpdateTestAgentReviewTool.Request, CobuildUpdateTestAgentReviewTool.Result> {

    public static final String TOOL_NAME = "update_test_agent_review";

    /**
     * Cap passed to StringUtils.abbreviate for test queries shown in activity messages and in the
     * confirmation title; for example, a 60-character query is shown as its first 37 characters
     * followed by "...".
     */
    private static final int MAX_QUERY_DISPLAY_LENGTH = 40;

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return """
                Update an existing test in an Agent Review in the current project.
                Only the fields provided in the request are modified.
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
            // Lets only users whose licensed profile has mayReviewAgent set use the tool.
            return List.<Predicate<LimitsStatusComputer.LicensedProfile>>of(profile -> profile.mayReviewAgent);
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
            // Hides the tool while sample-value sharing is disabled; execute checks the same
            // setting again before doing any work.
            return CobuildAdminSettingsUtils.isSendSampleValuesEnabled();
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildUpdateTestAgentReviewTool();
        }
    };

    public record Request(
        @JsonSchemaDoc("Agent Review ID in the current project.")
        @NotBlank
        String agentReviewId,
        @JsonSchemaDoc("Test ID of the existing test to update in the specified Agent Review.")
        @NotBlank
        String testId,
        @JsonSchemaDoc("Optional new test query (the query sent to the agent). Omit to leave the current test query unchanged.")
        @Nullable
        String query,
        @JsonSchemaDoc("Optional new reference answer. Omit to leave the current reference answer unchanged; use an empty string to clear it.")
        @Nullable
        String referenceAnswer,
        @JsonSchemaDoc("Optional new expectations. Omit to leave the current expectations unchanged; use an empty string to clear them.")
        @Nullable
        String expectations,
        @JsonSchemaDoc("Optional HITL validation policy. Valid values are ACCEPT and REJECT. Omit to leave the current policy unchanged.")
        @Nullable
        String hitlValidationPolicy
    ) {
        /**
         * Normalizes the input before validation runs. query and hitlValidationPolicy use
         * trimToNull, so a blank value becomes null and means "leave unchanged". referenceAnswer
         * and expectations use trim, so "  " becomes "" and clears the field, while null stays
         * null and leaves it unchanged.
         */
        public Request {
            agentReviewId = StringUtils.trim(agentReviewId);
            testId = StringUtils.trim(testId);
            query = StringUtils.trimToNull(query);
            referenceAnswer = StringUtils.trim(referenceAnswer);
            expectations = StringUtils.trim(expectations);
            hitlValidationPolicy = StringUtils.trimToNull(hitlValidationPolicy);
        }

        /**
         * Bean validation rejects a request in which all four optional fields are null after
         * normalization; for example, a request whose only field is query "   " fails, because
         * that query trims to null. JsonIgnore keeps this derived flag out of the JSON form of the
         * request.
         */
        @JsonIgnore
        @AssertTrue(message = "At least one test field must be provided for the update.")
        public boolean isTestUpdateProvided() {
            return query != null
                || referenceAnswer != null
                || expectations != null
                || hitlValidationPolicy != null;
        }

        @Override
        @NotBlank
        public String agentReviewId() {
            // Explicit accessor so that the validation annotation applies to it
            return agentReviewId;
        }

        @Override
        @NotBlank
        public String testId() {
            return testId;
        }
    }

    /**
     * updatedTest is the object returned by the service's updateTest call, not the request. The
     * annotation marks the whole result as holding customer data.
     */
    @ContainsCustomerData
    public record Result(
        String agentReviewId,
        String agentReviewLinkMarkdown,
        AgentReviewTest updatedTest
    ) {}

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private AgentReviewCRUDService agentReviewCRUDService;

    @Autowired
    private AgentReviewService agentReviewService;

    @Autowired
    private CobuildAskQuestionToUserService askQuestionToUserService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context,
                                                                        Request request) {
        // The review has not been loaded yet at this point, so the start message uses the raw
        // review ID as the link text. The completion message uses the result's link, which is
        // labelled with the review name.
        String agentReviewLink = CobuildMarkdown.markdownLink(request.agentReviewId(),
            "AGENT_REVIEW:%s.%s".formatted(context.projectKey(), request.agentReviewId()));

        return createDescriptionLifecycle(
            translate(
                context,
                "COBUILD.ACTIVITY.UPDATE_TEST_AGENT_REVIEW.STARTED",
                "**Updating** a test from Agent Review %s".formatted(agentReviewLink),
                "agentReviewLinkMarkdown",
                agentReviewLink
            ),
            result -> translate(
                context,
                "COBUILD.ACTIVITY.UPDATE_TEST_AGENT_REVIEW.COMPLETED",
                "**Updated** the test %s from Agent Review %s"
                    .formatted(StringUtils.abbreviate(result.updatedTest().query, MAX_QUERY_DISPLAY_LENGTH),
                               result.agentReviewLinkMarkdown()),
                "updatedTestQuery",
                StringUtils.abbreviate(result.updatedTest().query, MAX_QUERY_DISPLAY_LENGTH),
                "agentReviewLinkMarkdown",
                result.agentReviewLinkMarkdown()
            )
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        var params = new JsonObject();
        // Telemetry carries only a hash of the review ID, never the ID itself or any test content.
        params.addProperty("agentReviewh", CobuildToolUtils.dkuHashCode(request.agentReviewId()));
        return new CobuildWt1Event("cobuild-agent-review-test-update", params);
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context,
                                                               Result result) {
        // The change is reported against the Agent Review as a taggable object, since a test on
        // its own is not one of the taggable types used here.
        return List.of(CobuildTaggableObjectChange.updated(new TaggableObjectsService.TaggableObjectRef(
            context.projectKey(),
            ITaggingService.TaggableType.AGENT_REVIEW,
            result.agentReviewId()
        )));
    }

    /**
     * @return whether the End User accepted to update the test.
     */
    private boolean askForUpdatePermission(ToolExecutionContext context,
                                           String testQuery,
                                           String agentReviewName) throws Exception {
        String title = translate(
            context,
            "COBUILD.AGENT_REVIEW.TESTS.UPDATE_CONFIRMATION",
            "Updating test '%s' from Agent Review '%s'?".formatted(testQuery, agentReviewName),
            "testQuery", testQuery,
            "agentReview", agentReviewName
        );
        String yesUpdate = translate(
            context,
            "COBUILD.AGENT_REVIEW.TESTS.UPDATE_CONFIRMATION.ANSWER.UPDATE",
            "Yes, Update"
        );
        String cancel = translate(
            context,
            "COBUILD.AGENT_REVIEW.TESTS.UPDATE_CONFIRMATION.ANSWER.CANCEL",
            "Cancel"
        );
        // Blocks until the user answers. The two choices are the translated labels, which are
        // compared again below.
        CobuildAskQuestionToUserService.QuestionResponse response = askQuestionToUserService.askBlocking(context,
            new CobuildAskQuestionToUserService.QuestionRequest(
                title,
                List.of(yesUpdate, cancel),
                false,
                false,
                false
            ));
        // A rejected question, or an answer list that is null or empty, counts as a refusal.
        if (response.rejected() || response.answers() == null || response.answers().isEmpty()) {
            return false;
        }
        // Only the first answer is checked, and it must equal the translated "Yes, Update" label
        // exactly; any other text, including "Cancel", returns false.
        String answer = response.answers().get(0);
        return yesUpdate.equals(answer);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Checked again here because isAvailable is evaluated separately from execution, so the
        // tool can still be invoked while sharing is disabled.
        if (!CobuildAdminSettingsUtils.isSendSampleValuesEnabled()) {
            throw new CobuildToolValidationException(
                "Sample values sharing is disabled by your administrator."
            );
        }
        AgentReview agentReview;
        // try-with-resources closes the read transaction as soon as the review is fetched.
        try (var ignored = transactionService.beginRead()) {
            agentReview = agentReviewCRUDService.getMandatory(context.projectKey(), request.agentReviewId());
        }
        // Built once from the loaded review's name and ID, then reused in the Result.
        String agentReviewLinkMarkdown = CobuildMarkdown.markdownLink(
            agentReview.name,
            "AGENT_REVIEW:%s.%s".formatted(context.projectKey(), agentReview.id)
        );

        // getTest looks a test up by project and test ID only, so the next check is what confirms
        // that the test belongs to the requested review.
        AgentReviewTest existingTest = agentReviewService.getTest(context.projectKey(), request.testId);
        checkTestExistsInAgentReview(request, existingTest, agentReview);

        // The confirmation shows the abbreviated current query and the review name, so the user
        // sees which test is about to change.
        if (askForUpdatePermission(context, StringUtils.abbreviate(existingTest.query, MAX_QUERY_DISPLAY_LENGTH), agentReview.name)) {
            // Re-check write permission and reload the test after the user confirmation
            try (var ignored = transactionService.beginRead()) {
                agentReviewService.checkAgentReviewWritePermission(context.authCtx(), context.projectKey());
            }

            // Reloaded after the user answers so the edits are applied to the test's current
            // state. The ownership check is repeated because the test may have changed while the
            // question was pending.
            existingTest = agentReviewService.getTest(context.projectKey(), request.testId);
            checkTestExistsInAgentReview(request, existingTest, agentReview);

            // Each null field is skipped. An empty referenceAnswer or expectations value is copied
            // as "", which clears that field.
            if (request.query() != null) {
                existingTest.query = request.query();
            }
            if (request.referenceAnswer() != null) {
                existingTest.referenceAnswer = request.referenceAnswer();
            }
            if (request.expectations() != null) {
                existingTest.expectations = request.expectations();
            }
            if (request.hitlValidationPolicy() != null) {
                existingTest.hitlValidationPolicy = getHitlValidationPolicy(request.hitlValidationPolicy());
            }
            // The save runs with the caller's auth context. Whatever the service returns becomes
            // the reported updated test.
            AgentReviewTest updatedTest = agentReviewService.updateTest(context.authCtx(), existingTest);
            return new Result(
                request.agentReviewId(),
                agentReviewLinkMarkdown,
                updatedTest
            );
        }
        // Reached only when the user declines; nothing has been written at this point.
        throw new CobuildPermissionDeniedException("The user chose not to continue. No test was updated.");
    }

    /**
     * Package-private. It throws a validation error when the test is missing or linked to a
     * different review, and returns normally otherwise.
     */
    void checkTestExistsInAgentReview(Request request,
                                      @Nullable AgentReviewTest test,
                                      AgentReview agentReview) {
        if (test == null) {
            throw new CobuildToolValidationException(
                "Test with ID %s does not exist in Agent review %s".formatted(request.testId(), agentReview.name)
            );
        }
        // Rejects a test ID that exists in the project but belongs to another Agent Review.
        if (!agentReview.id.equals(test.agentReviewId)) {
            throw new CobuildToolValidationException(
                "Test with ID %s does not belong to Agent review %s".formatted(request.testId(), agentReview.name)
            );
        }
    }

    /**
     * Called only with a non-null value. Enum.valueOf is case-sensitive, so "ACCEPT" parses but
     * "accept" does not.
     */
    private AgentReviewHitlValidationPolicy getHitlValidationPolicy(String hitlValidationPolicy) {
        try {
            return AgentReviewHitlValidationPolicy.valueOf(hitlValidationPolicy);
        } catch (IllegalArgumentException e) {
            // Turns the enum's IllegalArgumentException into a validation error that lists the
            // accepted values.
            throw new CobuildToolValidationException(
                "Invalid HITL validation policy '%s'. Valid values are ACCEPT and REJECT."
                    .formatted(hitlValidationPolicy)
            );
        }
    }
}
