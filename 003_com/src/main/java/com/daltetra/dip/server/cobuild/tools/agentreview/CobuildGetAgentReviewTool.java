/*
 * Exposes a read-only tool that returns the full stored configuration of one Agent Review in the
 * current project. META tells the host the tool's name, its description text and request type, and
 * the READ_CONF privilege and licence capability it needs. It also makes the tool available only
 * while the admin allows sending sample values, and buildHandler makes a new handler. execute
 * rechecks that setting, then checks the permission and loads the review inside a single read
 * transaction, returning it unchanged. The lifecycle method builds a display message linking to
 * the review, and the telemetry event carries a hash of its ID.
 */
package com.daltetra.dip.server.cobuild.tools.agentreview;

import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agentreview.AgentReviewCRUDService;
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

public class CobuildGetAgentReviewTool extends CobuildTool<CobuildGetAgentReviewTool.Request, CobuildGetAgentReviewTool.Result> {
    /**
     * Name under which the tool is called, returned by META.toolName.
     */
    public static final String TOOL_NAME = "get_agent_review";
    public record Request(
            @JsonSchemaDoc("Agent Review ID in the current project.")
            @NotBlank String agentReviewId
    ) {
        public Request {
            agentReviewId = StringUtils.trim(agentReviewId);
        }
    }
    /**
     * Flagged as customer data because the whole AgentReview object is returned as loaded.
     */
    @ContainsCustomerData
    public record Result(
            AgentReview agentReview
    ) {
    }

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            // The fields named here (agentSmartId, agentVersion, traits) must exist on the
            // serialized AgentReview for this advice to hold.
            return """
                    Return the full configuration of an Agent Review.
                    Use this to resolve the agentSmartId, pinned agentVersion, traits, and other review settings from an agentReviewId.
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
            return List.of(userProfile -> userProfile.mayReviewAgent);
        }

        @Override
        public Set<CobuildPermissionCategory> getCategories() {
            return Set.of(CobuildPermissionCategory.AIML);
        }

        @Override
        public boolean isAvailable(DSSAuthCtx authCtx) {
            // The tool is offered only while the admin setting for sharing sample values is on.
            return CobuildAdminSettingsUtils.isSendSampleValuesEnabled();
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            // Creates a new instance each time; its @Autowired services must be injected before
            // execute runs.
            return new CobuildGetAgentReviewTool();
        }
    };

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private AgentReviewCRUDService agentReviewCRUDService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The link text is the review's ID and its target is AGENT_REVIEW:<full name>, resolved
        // against the current project.
        var agentReviewRef = AnyLoc.resolveSmart(context.projectKey(), request.agentReviewId());
        var agentReviewLink = CobuildMarkdown.markdownLink(agentReviewRef.getId(), "AGENT_REVIEW:%s".formatted(agentReviewRef.getFullName()));
        return createTransientLifecycle(translate(context, "COBUILD.ACTIVITY.GET_AGENT_REVIEW.STARTED",
                "**Reading** Agent Review %s".formatted(agentReviewLink),
                "agentReviewLinkMarkdown", agentReviewLink));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // Telemetry carries a hash of the review ID, never the raw ID.
        params.addProperty("agentReviewh", CobuildToolUtils.dkuHashCode(request.agentReviewId()));
        return new CobuildWt1Event("cobuild-agent-review-read", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Repeated here so the setting is enforced at execution time, not only when the tool is
        // listed.
        if (!CobuildAdminSettingsUtils.isSendSampleValuesEnabled()) {
            throw new CobuildToolValidationException("Sample values sharing is disabled by your administrator.");
        }
        // The result is built inside the read transaction, which closes when the return leaves the
        // block; a lookup failure propagates without a result.
        try(var ignored = transactionService.beginRead()) {
            projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            AgentReview agentReview = agentReviewCRUDService.getMandatory(context.projectKey(), request.agentReviewId());
            return new Result(agentReview);
        }
    }
}
