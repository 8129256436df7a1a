/*
 * Deletes chosen tests from one Agent Review in the current project, but only after the user
 * confirms. execute loads the review in a short read transaction and fetches the requested tests.
 * It rejects the request if any ID was not found, then asks a blocking yes/cancel question. On a
 * yes it rechecks write permission in a second read transaction before calling deleteTests. META
 * declares the tool name, the request type, the WRITE_CONF privilege and the mayReviewAgent
 * profile requirement, and builds a new handler per call. The lifecycle messages and the telemetry
 * event are derived from the request and the Result.
 */
package com.daltetra.dip.server.cobuild.tools.agentreview;

import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agentreview.AgentReviewCRUDService;
import com.daltetra.dip.agentreview.AgentReviewService;
import com.daltetra.dip.agentreview.AgentReviewTest;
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
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildMarkdown;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildDeleteTestAgentReviewTool extends CobuildTool<CobuildDeleteTestAgentReviewTool.Request, CobuildDeleteTestAgentReviewTool.Result> {

    public static final String TOOL_NAME = "delete_test_agent_review";
    /**
     * The limit passed to StringUtils.abbreviate includes the trailing "...", so a longer query is
     * cut to its first 37 characters plus the ellipsis.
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
            Deletes tests from an existing Agent Review in the current project.
            Use this when the target agentReviewId and test IDs are known.
            Only tests that belong to the specified Agent Review can be deleted.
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
            return List.of(profile -> profile.mayReviewAgent);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            // The request is ignored, so every call maps to the same "edit_project" group,
            // including when it is null.
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public Set<CobuildPermissionCategory> getCategories() {
            return Set.of(CobuildPermissionCategory.AIML);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildDeleteTestAgentReviewTool();
        }
    };

    public record Request(
            @NotBlank @JsonSchemaDoc("Agent Review ID in the current project.") String agentReviewId,
            @NotEmpty @JsonSchemaDoc("Test IDs to delete in the specified Agent Review.") List<@NotBlank String> testIds) {
        
        /**
         * The compact constructor trims the IDs before they are stored. A null agentReviewId stays
         * null, but a null testIds list throws NullPointerException on stream(). Duplicates are
         * kept, and the trimmed list is unmodifiable.
         */
        public Request {
            agentReviewId = StringUtils.trim(agentReviewId);
            testIds = testIds.stream().map(StringUtils::trim).toList();
        }
    }

    /**
     * countDeletedTests is the number of tests found and passed to deleteTests, not the number of
     * IDs requested.
     */
    public record Result(String agentReviewId, String agentReviewLinkMarkdown, int countDeletedTests) {}

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private AgentReviewCRUDService agentReviewCRUDService;

    @Autowired
    private AgentReviewService agentReviewService;

    @Autowired
    private CobuildAskQuestionToUserService askQuestionToUserService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The link text here is the raw ID, while execute uses the review name. For project P and
        // ID abc, the target is "AGENT_REVIEW:P.abc".
        String agentReviewLink = CobuildMarkdown.markdownLink(request.agentReviewId(), "AGENT_REVIEW:%s.%s".formatted(context.projectKey(), request.agentReviewId()));
        // The started message counts the requested IDs and the completed one counts
        // result.countDeletedTests. Each translate call gets a key, an English fallback and named
        // parameters.
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.DELETE_TEST_AGENT_REVIEW.STARTED", "**Deleting** %s test(s) from Agent Review %s".formatted(request.testIds().size(), agentReviewLink),
                        "countTestIds", request.testIds().size(), "agentReviewLinkMarkdown", agentReviewLink),
                result -> translate(context, "COBUILD.ACTIVITY.DELETE_TEST_AGENT_REVIEW.COMPLETED", "**Deleted** %s test(s) from Agent Review %s".formatted(result.countDeletedTests(), result.agentReviewLinkMarkdown()),
                        "countDeletedTests", result.countDeletedTests(), "agentReviewLinkMarkdown", result.agentReviewLinkMarkdown()));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // The event carries only a hash of the review ID, under the property "agentReviewh", never
        // the ID itself.
        params.addProperty("agentReviewh", CobuildToolUtils.dkuHashCode(request.agentReviewId()));
        return new CobuildWt1Event("cobuild-agent-review-delete-test", params);
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        return List.of(CobuildTaggableObjectChange.updated(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.AGENT_REVIEW, result.agentReviewId())));
    }

    private boolean askForDeletePermission(ToolExecutionContext context, String agentReviewName, List<AgentReviewTest> testsToDelete) throws Exception {
        // get(0) needs a non-empty list. execute calls this only after every requested ID was
        // found, so the list holds at least one test as long as the request has one.
        AgentReviewTest testToDelete = testsToDelete.get(0);
        String abbreviatedTestQuery = StringUtils.abbreviate(testToDelete.query, MAX_QUERY_DISPLAY_LENGTH);
        // The title differs for a single test and for several. For one test it quotes the
        // abbreviated query; for three it reads "Delete 3 tests from Agent Review 'X'?". The
        // testQuery parameter is passed in both cases.
        String title = translate(context,
                testsToDelete.size() == 1
                        ? "COBUILD.AGENT_REVIEW.TESTS.DELETE_CONFIRMATION.TITLE.SINGLE" : "COBUILD.AGENT_REVIEW.TESTS.DELETE_CONFIRMATION.TITLE.MULTIPLE",
                testsToDelete.size() == 1
                        ? "Delete test '%s' from Agent Review '%s'?".formatted(abbreviatedTestQuery, agentReviewName)
                        : "Delete %s tests from Agent Review '%s'?".formatted(testsToDelete.size(), agentReviewName),
                "count", testsToDelete.size(), "testQuery", abbreviatedTestQuery, "agentReview", agentReviewName);

        String yesDelete = translate(context, "COBUILD.AGENT_REVIEW.TESTS.DELETE_CONFIRMATION.ANSWER.DELETE", "Yes, Delete");
        String cancel = translate(context, "COBUILD.AGENT_REVIEW.TESTS.DELETE_CONFIRMATION.ANSWER.CANCEL", "Cancel");

        // This blocks until the user answers, so it runs outside any transaction in execute.
        var response = askQuestionToUserService.askBlocking(context,
                new CobuildAskQuestionToUserService.QuestionRequest(title, List.of(yesDelete, cancel), false, false, false));
        
        // A rejected question, or a null or empty answer list, counts as a refusal.
        if (response.rejected() || response.answers() == null || response.answers().isEmpty()) {
            return false;
        }
        var answer = response.answers().get(0);
        // Only an exact match with the translated "Yes, Delete" label allows the deletion;
        // "Cancel" or any other text refuses.
        return yesDelete.equals(answer);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        AgentReview agentReview;
        // The read transaction covers only the lookup and closes before the user is asked
        // anything.
        try (Transaction ignored = transactionService.beginRead()) {
            agentReview = agentReviewCRUDService.getMandatory(context.projectKey(), request.agentReviewId());
        }
        String agentReviewLinkMarkdown = CobuildMarkdown.markdownLink(agentReview.name, "AGENT_REVIEW:%s.%s".formatted(context.projectKey(), agentReview.id));
        // block() waits for the reactive stream to finish, so this call is synchronous. Tests are
        // looked up within the given review, which is what restricts deletion to tests of that
        // review.
        List<AgentReviewTest> testsToDelete = agentReviewService.streamTests(context.projectKey(), request.agentReviewId(), request.testIds()).collectList().block();
        // Deletion uses these found IDs, not the request's IDs.
        List<String> testIdsToDelete = testsToDelete.stream().map(test -> test.id).toList(); 
        // Each requested ID is checked against the found IDs. A duplicated request ID is not
        // reported missing as long as it was found once.
        List<String> missingTestIds = request.testIds().stream().filter(testId -> !testIdsToDelete.contains(testId)).toList();
        if (!missingTestIds.isEmpty()) {
            // This fails before the user is asked anything, so a bad ID deletes nothing, even if
            // other IDs were valid.
            throw new CobuildToolValidationException("Tests with IDs %s do not exist in Agent review %s".formatted(missingTestIds, agentReview.name));
        }
        boolean eventuallyAllowed = askForDeletePermission(context, agentReview.name, testsToDelete);

        if (eventuallyAllowed) {
            // Write permission is checked again after the possibly long wait for the answer. The
            // check runs inside a read transaction, while deleteTests runs after it closes.
            try (Transaction ignored = transactionService.beginRead()) {
                agentReviewService.checkAgentReviewWritePermission(context.authCtx(), context.projectKey());
            }
            // deleteTests receives only the project key and the test IDs, so the limit to the
            // chosen review comes solely from the streamTests lookup above.
            agentReviewService.deleteTests(context.projectKey(), testIdsToDelete);
            return new Result(request.agentReviewId(), agentReviewLinkMarkdown, testIdsToDelete.size());
        } else {
            // A refusal is reported to the caller as a permission-denied exception rather than as
            // an empty Result.
            throw new CobuildPermissionDeniedException("The user chose not to continue. No tests were deleted.");
        }
    }
}
