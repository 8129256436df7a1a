/*
 * Exposes the create_agent_version_copy tool, which duplicates an existing version of an agent
 * stored as a saved model under a new version id in the current project. execute trims and
 * requires the agent id and source version id. Then, in a write transaction opened as the
 * logged-in user, it checks WRITE_CONF, loads the saved model, rejects types that are not agents
 * and calls SavedModelsAgentsService.duplicateVersion before committing. The Result drives the
 * completion message, the report of the saved model as updated and a usage event keyed by the
 * agent id.
 */
package com.daltetra.dip.server.cobuild.tools.agentic;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.savedmodels.SavedModelsAgentsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildCreateAgentVersionCopyTool extends CobuildTool<CobuildCreateAgentVersionCopyTool.Request, CobuildCreateAgentVersionCopyTool.Result> {
    public static final String TOOL_NAME = "create_agent_version_copy";

    /**
     * Static metadata with the WRITE_CONF privilege, mayWriteProjectContent capability and
     * edit_project permission group, and the permission group ignores the request.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Create a new agent version as a copy of an existing version.";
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
            return List.of(profile -> profile.mayWriteProjectContent);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildCreateAgentVersionCopyTool();
        }
    };

    /**
     * agentId and versionId are nullable in the schema, but execute rejects them when they are
     * null or blank after trimming. newVersionId must be non-blank and is passed to
     * duplicateVersion untrimmed.
     */
    public record Request(
            @Nullable @JsonSchemaDoc("Agent id in DSS") String agentId,
            @Nullable @JsonSchemaDoc("Source agent version id to copy") String versionId,
            @JsonSchemaDoc("Id for the new copied version") @NotBlank String newVersionId
    ) {
    }

    /**
     * newVersionId is read from the FullModelId returned by duplicateVersion, not copied from the
     * request.
     */
    public record Result(String agentId, String sourceVersionId, String newVersionId) {
    }

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private SavedModelsDAO savedModelsDAO;
    @Autowired
    private SavedModelsAgentsService savedModelsAgentsService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The start message has no parameters, since only the result names the agent and the new
        // version.
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.CREATE_AGENT_VERSION_COPY.STARTED", "**Creating** a copy of an agent version"),
                result -> translate(context, "COBUILD.ACTIVITY.CREATE_AGENT_VERSION_COPY.COMPLETED", "**Created** agent version %s for agent %s".formatted(result.newVersionId(), result.agentId()), "version", result.newVersionId(), "agent", result.agentId())
        );
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        // Copying a version changes an existing saved model rather than creating a new object, so
        // the agent is reported as updated.
        return List.of(CobuildTaggableObjectChange.updated(
                new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.SAVED_MODEL, result.agentId())
        ));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // The smh parameter holds dkuHashCode of the agent id, not the raw id.
        params.addProperty("smh", CobuildToolUtils.dkuHashCode(result.agentId()));
        return new CobuildWt1Event("cobuild-agent-version-copy", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // trimToNull turns null, empty and whitespace-only input into null and strips surrounding
        // spaces. So " agent1 " becomes "agent1", and "   " fails the check below before any
        // transaction opens.
        String agentId = StringUtils.trimToNull(request.agentId());
        String versionId = StringUtils.trimToNull(request.versionId());
        if (agentId == null || versionId == null) {
            throw new IllegalArgumentException("agentId and versionId must be provided");
        }

        FullModelId copiedFullModelId;
        try (var transaction = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            // getMandatory looks up the saved model by the trimmed id in the current project. The
            // type check then stops a saved model that is not an agent before any copy is made.
            SavedModel savedModel = savedModelsDAO.getMandatory(context.projectKey(), agentId);
            if (!savedModel.savedModelType.isAgent()) {
                throw new IllegalArgumentException("Unsupported agent type for version copy: " + savedModel.savedModelType);
            }

            // The source version id is the trimmed value, while the new version id is passed
            // exactly as requested.
            copiedFullModelId = savedModelsAgentsService.duplicateVersion(
                    context.authCtx(),
                    savedModel,
                    versionId,
                    request.newVersionId()
            );

            // The commit message uses the trimmed agent and source ids, plus the version id
            // reported by the returned FullModelId.
            transaction.commit("copied agent %s version %s to %s".formatted(agentId, versionId, copiedFullModelId.getSavedModelVersionID()));
        }

        // Returned after the transaction closes. agentId and sourceVersionId are the trimmed
        // request values.
        return new Result(
                agentId,
                versionId,
                copiedFullModelId.getSavedModelVersionID()
        );
    }
}
