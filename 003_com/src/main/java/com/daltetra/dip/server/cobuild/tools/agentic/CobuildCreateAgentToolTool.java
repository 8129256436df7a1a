/*
 * Exposes the create_agent_tool tool, which creates an agent tool of a given type and name in the
 * current project. execute builds a ProtoAgentTool from the request and, for two tool types, adds
 * a default LLM id as a creation parameter. Inside a write transaction opened as the logged-in
 * user, it then checks WRITE_CONF and the LLM Mesh license before asking AgentToolsCRUDService to
 * create the tool. The id returned by that call drives the Result, the completion link, the report
 * of a created AGENT_TOOL object and the usage event parameter.
 */
package com.daltetra.dip.server.cobuild.tools.agentic;

import com.daltetra.dip.agents.tools.AgentToolsCRUDService;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.llm.AgentToolsController;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildCreateAgentToolTool extends CobuildTool<CobuildCreateAgentToolTool.Request, CobuildCreateAgentToolTool.Result> {
    public static final String TOOL_NAME = "create_agent_tool";
    /**
     * These are exact, case-sensitive type names that get an llmId creation parameter in execute.
     * Any other type string is passed on with no creation parameters.
     */
    private static final String LLM_MESH_LLM_QUERY_TOOL_TYPE = "LLMMeshLLMQuery";
    private static final String IMAGE_GENERATION_TOOL_TYPE = "ImageGeneration";
    /**
     * Static metadata with the same WRITE_CONF privilege, mayWriteProjectContent capability and
     * edit_project permission group as the skill tool, and the permission group ignores the
     * request.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Creates a Daltetra agent tool from a name and a type. Read the 'building-agents' skill and call get_agent_tool_type_documentation for the exact type before creating the tool.";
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
            return new CobuildCreateAgentToolTool();
        }
    };

    /**
     * Both fields are only checked for being non-blank. type is not matched against known types
     * here, so an unknown type reaches AgentToolsCRUDService.create as given.
     */
    public record Request(
        @JsonSchemaDoc("User-visible agent tool name.")
        @NotBlank String name,
        @JsonSchemaDoc("Agent tool type. Read the 'building-agents' skill and call get_agent_tool_type_documentation "
                + "for this exact type before creating the tool.")
        @NotBlank String type
    ) {}

    public record Result(String agentToolId, String name, String type) {}

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private AgentToolsCRUDService agentToolsCRUDService;
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The completion text links to AGENT_TOOL:projectKey.agentToolId, and the translation
        // parameter for the id is named agentTool.
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.CREATE_AGENT_TOOL.STARTED", "**Creating** agent tool %s".formatted(request.name()), "name", request.name()),
                result -> translate(context, "COBUILD.ACTIVITY.CREATE_AGENT_TOOL.COMPLETED", "**Created** agent tool [%s](AGENT_TOOL:%s.%s)".formatted(result.name(), context.projectKey(), result.agentToolId()), "name", result.name(), "agentTool", result.agentToolId(), "projectKey", context.projectKey()));
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        return List.of(CobuildTaggableObjectChange.created(
                new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.AGENT_TOOL, result.agentToolId())
        ));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // The agentToolh parameter holds CobuildToolUtils.dkuHashCode of the new id rather than
        // the id itself.
        params.addProperty("agentToolh", CobuildToolUtils.dkuHashCode(result.agentToolId));
        return new CobuildWt1Event("cobuild-agent-tool-create", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // General settings are read, and the default LLM lookups below run, before the write
        // transaction opens. If a lookup throws, the call stops before any permission check or
        // write.
        var generalSettings = generalSettingsDAO.getUnsafeAutoTXN();
        var proto = new AgentToolsController.ProtoAgentTool();
        proto.name = request.name();
        proto.type = request.type();
        // The id set here is not used afterwards, because execute takes the id returned by create.
        proto.id = "";
        // The constant-first equals compares case-sensitively. For "LLMMeshLLMQuery",
        // creationParams becomes an object with llmId set to the default LLM id, and for
        // "ImageGeneration" llmId is the default image generation LLM id. For any other type,
        // creationParams stays unset.
        if (LLM_MESH_LLM_QUERY_TOOL_TYPE.equals(request.type())) {
            proto.creationParams = new JsonObject();
            proto.creationParams.addProperty("llmId", CobuildAgenticToolsUtils.getMandatoryDefaultLLMId(generalSettings));
        } else if (IMAGE_GENERATION_TOOL_TYPE.equals(request.type())) {
            proto.creationParams = new JsonObject();
            proto.creationParams.addProperty("llmId", CobuildAgenticToolsUtils.getMandatoryDefaultImageGenerationLLMId(generalSettings));
        }

        var authCtx = context.authCtx();
        var projectKey = context.projectKey();
        String newId;

        // The checks run in order: project WRITE_CONF, then the caller's basic LLM Mesh license,
        // then creation. Commit is reached only if all three succeed.
        try(var t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            licenseEnforcementService.checkBasicLLMMeshAllowed(authCtx);
            newId = agentToolsCRUDService.create(authCtx, projectKey, proto);
            t.commit("created agent tool %s".formatted(newId));
        }

        // Built after the transaction closes. name and type echo the request, and only the id
        // comes from create.
        return new Result(newId, request.name(), request.type());
    }
}
