/*
 * Creates a new Agent Review for an existing saved Agent, exposed as a Cobuild tool and optionally
 * pinned to one Agent version. The META descriptor declares the name, schema, WRITE_CONF privilege
 * and mayWriteProjectContent capability, and builds a new handler for each call. execute first
 * resolves the agent reference. Then, in one write transaction, it checks project and model
 * access, confirms the saved model is an Agent holding any requested version, upserts the review
 * and commits. The Result is built from the stored review and drives the completion message, the
 * created-object notice and the event parameters.
 */
package com.daltetra.dip.server.cobuild.tools.agentreview;

import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agentreview.AgentReviewCRUDService;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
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
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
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

public class CobuildCreateAgentReviewTool extends CobuildTool<CobuildCreateAgentReviewTool.Request, CobuildCreateAgentReviewTool.Result> {
    public static final String TOOL_NAME = "create_agent_review";

    public record Request(
            @JsonSchemaDoc("Name of the Agent Review to create in the current project.")
            @NotBlank String name,
            @JsonSchemaDoc("Saved Agent smart ID. You can use the local ID for a local Agent but the PROJECT_KEY.AGENT_ID format is required for a foreign Agent shared to the current project.")
            @NotBlank String agentId,
            @JsonSchemaDoc("Optional Agent version ID to pin. If omitted, the review uses the Agent's active version when each run starts.")
            @Nullable String agentVersionId) {

        public Request {
            name = StringUtils.trim(name);
            agentId = StringUtils.trim(agentId);
            // Blank agentVersionId becomes null here, and null is what selects the active-version
            // mode; name and agentId are only trimmed, so whitespace-only values become empty
            // strings left for @NotBlank.
            agentVersionId = StringUtils.trimToNull(agentVersionId);
        }
    }

    public record Result(
            boolean success,
            String agentReviewId,
            String agentReviewLinkMarkdown,
            String name,
            String agentSmartId,
            @Nullable String agentVersionId) {
    }

    /**
     * buildHandler returns a new CobuildCreateAgentReviewTool each time, so the autowired services
     * are the only state a handler holds.
     */
    public static CobuildTool.CobuildToolMeta<Request, Result> META = new CobuildTool.CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Creates an Agent Review in the current project for an existing Agent. "
                    + "The review is created with the Reference and Expectations traits enabled and no tests. "
                    + "Omit agentVersionId to use the active Agent version or supply it to pin a specific agent version. "
                    + "This tool does not run the review. "
                    + "Returns an agentReviewLinkMarkdown, a link that directly targets the created agent review. ";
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
            return List.of((LimitsStatusComputer.LicensedProfile profile) -> profile.mayWriteProjectContent);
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
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildCreateAgentReviewTool();
        }
    };

    @Autowired
    private AgentReviewCRUDService agentReviewCRUDService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private SavedModelsCRUDService savedModelsCRUDService;
    @Autowired
    private TransactionService transactionService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The start message can show only the requested name because no review exists yet; the
        // completed message uses the link from the Result.
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.CREATE_AGENT_REVIEW.STARTED",
                        "**Creating** Agent Review %s".formatted(request.name()), "name", request.name()),
                result -> translate(context, "COBUILD.ACTIVITY.CREATE_AGENT_REVIEW.COMPLETED",
                        "**Created** Agent Review %s".formatted(result.agentReviewLinkMarkdown()), "agentReviewLinkMarkdown", result.agentReviewLinkMarkdown())
        );
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        // Reported as created, matching execute, which always builds a new AgentReview object
        // instead of loading one.
        return List.of(CobuildTaggableObjectChange.created(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.AGENT_REVIEW, result.agentReviewId())));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        params.addProperty("agentReviewh", CobuildToolUtils.dkuHashCode(result.agentReviewId()));
        return new CobuildWt1Event("cobuild-agent-review-create", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Resolved before the transaction opens; with the PROJECT_KEY.AGENT_ID form the location
        // can point to another project, and the model lookup below uses that location's own
        // project key.
        AnyLoc agentLoc = resolveSmartItem(context, request.agentId());
        // The review stores the agent by getSmartName relative to the current project, and keeps
        // agentVersionId null when no version is pinned.
        AgentReview agentReviewToCreate = new AgentReview(context.projectKey(), request.name(), agentLoc.getSmartName(context.projectKey()), request.agentVersionId());
        AgentReview createdAgentReview;
        // All checks and the upsert run in one write transaction opened as the logged-in user; any
        // thrown validation leaves the block before commit, so a rejected request commits nothing.
        try (RWTransaction transaction = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // Access to the saved model is checked against its own location, separately from the
            // WRITE_CONF check on the current project.
            projectsService.failIfNoSavedModelReadUseAccess(context.authCtx(), agentLoc, context.projectKey());
            SavedModel savedModel = savedModelsCRUDService.getMandatory(agentLoc.getProjectKey(), agentLoc.getId());
            // A model with no savedModelType is rejected like a non-agent type, which also keeps
            // isAgent from being called on null.
            if (savedModel.savedModelType == null || !savedModel.savedModelType.isAgent()) {
                throw new CobuildToolValidationException("Saved model '%s' is not an Agent.".formatted(request.agentId()));
            }
            // The version is checked only when one is pinned; for example, 'v2' on a model whose
            // getVersion('v2') is empty fails with a message naming both IDs.
            if (request.agentVersionId() != null && savedModel.getVersion(request.agentVersionId()).isEmpty()) {
                throw new CobuildToolValidationException("Agent '%s' does not contain version '%s'.".formatted(request.agentId(), request.agentVersionId()));
            }

            createdAgentReview = agentReviewCRUDService.upsertAgentReview(context.authCtx(), agentReviewToCreate, true);
            // The commit message records the new review as projectKey.id, the same pair used as
            // the target of the Result link.
            transaction.commit("created agent review %s.%s".formatted(context.projectKey(), createdAgentReview.id));
        }

        // Fields come from the stored review, not the request, so agentSmartId is the smart name
        // computed at construction rather than the raw agentId text.
        return new Result(
                true,
                createdAgentReview.id,
                CobuildMarkdown.markdownLink(createdAgentReview.name, "AGENT_REVIEW:%s.%s".formatted(context.projectKey(), createdAgentReview.id)),
                createdAgentReview.name,
                createdAgentReview.agentSmartId,
                createdAgentReview.agentVersion);
    }
}
