/*
 * Lists the runs of one Agent Review in the current project, as a cobuild tool. The Request trims
 * the review ID, and META declares the name, description, READ_CONF privilege, agent-review
 * profile capability and handler. execute checks read permission and loads the review inside a
 * read transaction, then asks the service for its runs after the transaction is closed. The
 * lifecycle shows only a start message, and the event carries a hash of the requested ID.
 */
package com.daltetra.dip.server.cobuild.tools.agentreview;

import com.daltetra.dip.agentreview.AgentReviewCRUDService;
import com.daltetra.dip.agentreview.AgentReviewRun;
import com.daltetra.dip.agentreview.AgentReviewService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildMarkdown;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildListAgentReviewRunsTool
        extends CobuildTool<CobuildListAgentReviewRunsTool.Request, CobuildListAgentReviewRunsTool.Result> {

    public static final String TOOL_NAME = "list_agent_review_runs";

    public record Request(
            @JsonSchemaDoc("Agent Review ID in the current project.") @NotBlank String agentReviewId) {

        public Request {
            agentReviewId = StringUtils.trim(agentReviewId);
        }
    }

    /**
     * runs is the list exactly as returned by listRuns, with no filtering or reordering here.
     */
    public record Result(
            String agentReviewId,
            List<AgentReviewRun> runs) {
    }

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            // Text given to the calling model as tool instructions.
            return """
                    Lists all runs of an Agent Review in the current project, newest first.
                    You can use this as a way to find specific run IDs.
                    Returns raw run metadata without results or summaries.
                    """;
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
            return List.of(profile -> profile.mayReviewAgent);
        }

        @Override
        public Set<CobuildPermissionCategory> getCategories() {
            return Set.of(CobuildPermissionCategory.AIML);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildListAgentReviewRunsTool();
        }
    };

    /**
     * Injected services; execute uses all four of them.
     */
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
        // The ID is resolved as a possibly project-qualified reference, and the link target uses
        // the full name, while execute passes the ID with the current project key.
        AnyLoc agentReviewRef = AnyLoc.resolveSmart(context.projectKey(), request.agentReviewId());
        String agentReviewLink = CobuildMarkdown.markdownLink(agentReviewRef.getId(),
                "AGENT_REVIEW:%s".formatted(agentReviewRef.getFullName()));
        // Transient lifecycle with only a start message; no completion text is built from the
        // Result.
        return createTransientLifecycle(
                translate(context, "COBUILD.ACTIVITY.LIST_AGENT_REVIEW_RUNS.STARTED",
                        "**Listing** runs of Agent Review %s".formatted(agentReviewLink),
                        "agentReviewLinkMarkdown", agentReviewLink));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // Hashes the trimmed ID from the request; the raw ID is not sent in the event.
        params.addProperty("agentReviewh", CobuildToolUtils.dkuHashCode(request.agentReviewId()));
        return new CobuildWt1Event("cobuild-agent-review-run-list", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // The privilege is checked explicitly here, inside the same read transaction as the load.
        try (Transaction ignored = transactionService.beginRead()) {
            projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // Called for its existence check only; the loaded review is discarded.
            agentReviewCRUDService.getMandatory(context.projectKey(), request.agentReviewId());
        }

        // The runs are listed after the read transaction has closed.
        return new Result(request.agentReviewId(), agentReviewService.listRuns(context.projectKey(), request.agentReviewId()));
    }
}
