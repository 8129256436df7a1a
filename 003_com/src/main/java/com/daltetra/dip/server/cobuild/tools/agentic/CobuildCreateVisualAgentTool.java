/*
 * Creates a visual agent, stored as a saved model, in the caller's current project and sets the
 * default LLM on it when the created model is a tools-using agent. META declares the tool's name,
 * request class, privileges and permission group, and builds a new handler on each call. execute
 * creates the agent through SavedModelsAgentsService, then opens its own write transaction to
 * check WRITE_CONF and to patch and save the active version. The remaining overrides build the
 * progress messages, the changed-object list and the usage event from the request and the returned
 * Result.
 */
package com.daltetra.dip.server.cobuild.tools.agentic;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.savedmodels.SavedModelsAgentsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildCreateVisualAgentTool extends CobuildTool<CobuildCreateVisualAgentTool.Request, CobuildCreateVisualAgentTool.Result> {

    public static final String TOOL_NAME = "create_visual_agent";

    /**
     * Tool input. type is matched case-sensitively in execute, so only the exact strings SIMPLE
     * and STRUCTURED are accepted. A null or blank zoneId becomes an empty string.
     */
    public record Request(
            @JsonSchemaDoc("Name of the visual agent to create in the current project.")
            @NotBlank String name,
            @JsonSchemaDoc("Type of the visual agent to create. One of SIMPLE or STRUCTURED. Always read the 'building-agents' skill first")
            @NotBlank String type,
            @JsonSchemaDoc("Optional flow zone id for the created agent.")
            @Nullable String zoneId) {}

    /**
     * agentId is the saved model id of the new agent, and versionId is the id of its active inline
     * version.
     */
    public record Result(String agentId, String versionId) {}

    /**
     * Callers need WRITE_CONF on the project and a licensed profile that may write project
     * content.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<Request, Result>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Creates a visual agent in the current project and initializes its first version";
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
            // The request is ignored, so the edit_project group applies even when the request is
            // null.
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildCreateVisualAgentTool();
        }
    };

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private SavedModelsAgentsService savedModelsAgentsService;
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    /**
     * The start message names the requested agent. The completion message links to it as
     * AI_AGENT:projectKey.agentId, using the id from Result. Each translate call gets a message
     * key, the English text formatted here and named parameters.
     */
    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.CREATE_VISUAL_AGENT.STARTED",
                        "**Creating** visual agent %s".formatted(request.name()),
                        "name", request.name()),
                result -> translate(context, "COBUILD.ACTIVITY.CREATE_VISUAL_AGENT.COMPLETED",
                        "**Created** visual agent [%s](AI_AGENT:%s.%s)".formatted(
                                request.name(),
                                context.projectKey(),
                                result.agentId()),
                        "name", request.name(),
                        "agent", result.agentId(),
                        "projectKey", context.projectKey()));
    }

    /**
     * Reports exactly one change: the new agent, as a created SAVED_MODEL in the current project,
     * keyed by Result.agentId.
     */
    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        return List.of(CobuildTaggableObjectChange.created(
                new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.SAVED_MODEL, result.agentId())));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return new CobuildWt1Event("cobuild-visual-agent-create");
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // This runs before any creation call, so an exception from the default-LLM lookup stops
        // the tool before an agent exists.
        String defaultLLMId = CobuildAgenticToolsUtils.getMandatoryDefaultLLMId(generalSettingsDAO.getUnsafeAutoTXN());
        // trimToEmpty maps null to an empty string and strips surrounding whitespace, so " zone1 "
        // becomes "zone1".
        String normalizedZoneId = StringUtils.trimToEmpty(request.zoneId());
        String requestedType = request.type();

        // Each branch creates the agent and its first version in one service call, before this
        // method opens its write transaction.
        SavedModel savedModel = switch (requestedType) {
            case "SIMPLE" -> savedModelsAgentsService.createToolsUsingAgentAndVersion_NT(context.authCtx(), context.projectKey(), request.name(), normalizedZoneId);
            case "STRUCTURED" -> savedModelsAgentsService.createStructuredAgentAndVersion_NT(context.authCtx(), context.projectKey(), request.name(), normalizedZoneId);
            // Any other value, including lowercase "simple", fails here before any creation call
            // is made.
            default -> throw new IllegalArgumentException("Unsupported visual agent type: %s. Supported types are SIMPLE and STRUCTURED.".formatted(requestedType));
        };

        // The transaction covers only the permission check and the LLM update of the agent that
        // was just created.
        try (RWTransaction txn = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            SavedModel.SavedModelInlineVersion inlineVersion = savedModel.getActiveSaveModelInlineVersion();
            if (inlineVersion == null) {
                throw new IllegalStateException("Created visual agent has no active version");
            }
            // The branch is chosen by the type stored on the created model, not by the requested
            // string. Only tools-using agents get the default LLM.
            if (savedModel.savedModelType == SavedModel.SavedModelType.TOOLS_USING_AGENT) {
                inlineVersion.toolsUsingAgentSettings.llmId = defaultLLMId;
                savedModelsAgentsService.save(context.authCtx(), savedModel, inlineVersion.versionId);
                // The commit follows the save, so the new llmId is persisted under the version id
                // read above.
                txn.commit("Set default LLM on simple visual agent %s".formatted(savedModel.id));
            } else {
                // This branch writes nothing, so the transaction is rolled back and the agent is
                // returned as created.
                txn.rollback();
            }

            return new Result(savedModel.id, inlineVersion.versionId);
        }
    }
}
