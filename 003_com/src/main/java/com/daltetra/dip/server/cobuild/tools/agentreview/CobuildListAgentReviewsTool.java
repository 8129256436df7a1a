/*
 * Lists every Agent Review of the caller's project as compact list items for the tool runtime; the
 * tool takes no input. META declares the READ_CONF privilege and the mayReviewAgent profile
 * capability. execute checks READ_CONF itself again inside a read transaction before listing. Each
 * review is converted to an AgentReviewListItem inside the transaction, and agent names are added
 * to those items afterwards, outside it. No telemetry data is built for this tool.
 */
package com.daltetra.dip.server.cobuild.tools.agentreview;

import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agentreview.AgentReviewCRUDService;
import com.daltetra.dip.agentreview.AgentReviewService;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.NoInput;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildListAgentReviewsTool extends CobuildTool<NoInput, CobuildListAgentReviewsTool.Result> {
    public static final String TOOL_NAME = "list_agent_reviews";


    /**
     * Holds only summary items; the full configuration of one review comes from the separate
     * get_agent_review tool named in the description.
     */
    public record Result(
        List<AgentReview.AgentReviewListItem> agentReviews
    ) {
    }

    public static final CobuildToolMeta<NoInput, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return """
                List Agent Review summaries in the current project.
                Returns compact list items for selection. Use get_agent_review to read one review's full configuration by ID.
                """;
        }

        @Override
        public Class<NoInput> requestClass() {
            return NoInput.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayReviewAgent);
        }

        @Override
        public Set<CobuildPermissionCategory> getCategories() {
            return Set.of(CobuildPermissionCategory.AIML);
        }

        @Override
        public CobuildTool<NoInput, Result> buildHandler() {
            return new CobuildListAgentReviewsTool();
        }
    };

    @Autowired
    private AgentReviewCRUDService agentReviewCRUDService;

    @Autowired
    private AgentReviewService agentReviewService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private IPermissionsService permissionsService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, NoInput request) {
        // The started message uses the project key both in the fallback text and as the project
        // parameter of the translation.
        return createTransientLifecycle(translate(
            context,
            "COBUILD.ACTIVITY.LIST_AGENT_REVIEWS.STARTED",
            "**Reading** agent reviews from project %s".formatted(context.projectKey()),
            "project",
            context.projectKey()
        ));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, NoInput request, Result result) {
        // Returns NO_EVENT instead of building parameters, so no event data is derived from the
        // request or the result.
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, NoInput request) throws Exception {
        List<AgentReview.AgentReviewListItem> agentReviews;
        try (var ignored = transactionService.beginRead()) {
            // Checks the privilege through IPermissionsService inside the transaction, before
            // anything is read.
            permissionsService.checkProjectPrivileges(
                context.authCtx(),
                context.projectKey(),
                Privileges.ProjectLevelPrivilegeType.READ_CONF
            );
            // The items are built while the transaction is still open; toList returns an
            // unmodifiable list, and its items are then handed to the enrichment step below.
            agentReviews = agentReviewCRUDService.list(context.projectKey())
                .stream()
                .map(AgentReview.AgentReviewListItem::new)
                .toList();
        }
        // Runs after the read transaction has closed and adds agent names to the items already
        // built; the same list object is then returned in Result.
        agentReviewService.enrichAgentReviewsWithAgentNames(context.projectKey(), agentReviews);
        return new Result(agentReviews);
    }

}
