/*
 * Returns the stored definition of the agent that an Agent Review tests, as a JSON object. The
 * request record trims the review id. getLifecycleActivities resolves that id into a markdown link
 * for a transient "reading" activity, and getWt1Event reports only a hash of the id. Inside one
 * read transaction, execute checks READ_CONF on the current project and loads the review. It then
 * resolves the review's agent reference, which may point to another project, checks access to that
 * saved model, loads it, and picks either the version the review pins or the model's active
 * version. The chosen version is serialized after the transaction has closed.
 */
package com.daltetra.dip.server.cobuild.tools.agentreview;

import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agentreview.AgentReviewCRUDService;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.JsonObjectResult;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildMarkdown;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGetAgentDefinitionAgentReviewTool extends CobuildTool<CobuildGetAgentDefinitionAgentReviewTool.Request, JsonObjectResult> {

    public static final String TOOL_NAME = "get_agent_definition_agent_review";

    public static record Request(
        @JsonSchemaDoc("Agent Review ID in the current project.")
        @NotBlank String agentReviewId) {

        /**
         * StringUtils.trim keeps null as null and strips surrounding spaces, so an id sent as "
         * rev1 " is looked up as "rev1".
         */
        public Request {
            agentReviewId = StringUtils.trim(agentReviewId);
        }

        @Override
        public @NotBlank String agentReviewId() {
            return agentReviewId;
        }
    }
    
    public static final CobuildToolMeta<Request, JsonObjectResult> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return """
                Return the full configuration of the agent used in an Agent Review.
                Use this get information about the agent used and its purpose.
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
        public Set<CobuildPermissionCategory> getCategories() {
            return Set.of(CobuildPermissionCategory.AIML);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // Even though this tool only reads, it needs the agent-review capability and not just
            // the right to read content.
            return List.of(profile -> profile.mayReviewAgent);
        }

        @Override
        public CobuildTool<Request, JsonObjectResult> buildHandler() {
            return new CobuildGetAgentDefinitionAgentReviewTool();
        }
    };

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private AgentReviewCRUDService agentReviewCRUDService;

    @Autowired
    private SavedModelsDAO savedModelsDAO;

    @Override
    public Optional<LifecycleActivities<JsonObjectResult>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The id is resolved against the current project before execute loads anything, so the
        // activity can show a link right away.
        var agentReviewRef = AnyLoc.resolveSmart(context.projectKey(), request.agentReviewId());
        // The link target is the "AGENT_REVIEW:" prefix followed by the resolved full name, and
        // the link text is the bare id.
        String agentReviewLink = CobuildMarkdown.markdownLink(agentReviewRef.getId(), "AGENT_REVIEW:%s".formatted(agentReviewRef.getFullName()));
        return createTransientLifecycle(translate(context,
            "COBUILD.ACTIVITY.GET_AGENT_DEFINITION_AGENT_REVIEW.STARTED",
            "**Reading** Agent definition of the Agent Review %s".formatted(agentReviewLink),
            "agentReviewLinkMarkdown", agentReviewLink
        ));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, JsonObjectResult result) {
        var params = new JsonObject();
        // Only a hash of the review id goes into the tracking event, never the id itself.
        params.addProperty("agentReviewh", CobuildToolUtils.dkuHashCode(request.agentReviewId()));
        return new CobuildWt1Event("cobuild-agent-review-read-agent-definition", params);
    }

    @Override
    public JsonObjectResult execute(ToolExecutionContext context, Request request) throws Exception {
        
        // Declared outside the try block so that the value chosen inside the transaction can be
        // serialized after the transaction closes.
        SavedModel.SavedModelInlineVersion inlineVersion;
        
        // The try-with-resources closes the read transaction when the block ends, including when
        // any of the checks or lookups below throws.
        try (var ignored = transactionService.beginRead()) {
            
            // The project privilege is checked again here, inside the transaction, before the
            // review is read.
            projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            
            final AgentReview agentReview = agentReviewCRUDService.getMandatory(
                context.projectKey(),
                request.agentReviewId()
            );
            
            // The review's agent reference is resolved with the current project as the default, so
            // agentProjectKey can name a different project from the one the review lives in.
            final AnyLoc agentLoc = AnyLoc.resolveSmart(context.projectKey(), agentReview.agentSmartId);
            final String agentProjectKey = agentLoc.getProjectKey();
            // Access to the agent's saved model is checked separately from the review, passing
            // both the agent location and the current project.
            projectsService.failIfNoSavedModelReadUseAccess(context.authCtx(), agentLoc, context.projectKey());

            final SavedModel savedModel = savedModelsDAO.getMandatory(agentProjectKey, agentLoc.getId());
            final String agentVersion;
            // A review with no pinned version follows the model's active version. For example, if
            // agentVersion is null and the active version is "v3", then "v3" is read.
            if (agentReview.agentVersion == null) {
                agentVersion = savedModel.getActiveVersion();
            } else {
                agentVersion = agentReview.agentVersion;
            }

            // The version is cast to the inline kind. If the version is not found, a validation
            // error names the version, the agent reference and the current project.
            inlineVersion = (SavedModel.SavedModelInlineVersion)
                savedModel.getVersion(agentVersion)
                    .orElseThrow(() -> new CobuildToolValidationException("Failed to find version %s of agent %s in project %s " .formatted(agentVersion, agentReview.agentSmartId, context.projectKey())));
        }

        // JSON.toJsonObject turns the whole inline version object into the tool's JSON result.
        return new JsonObjectResult(JSON.toJsonObject(inlineVersion));
    }
}
