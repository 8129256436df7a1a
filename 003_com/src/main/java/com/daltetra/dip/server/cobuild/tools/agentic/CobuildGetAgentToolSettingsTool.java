/*
 * Exposes an assistant tool that reads one agent tool's editable settings and returns them as a
 * JSON object. META declares the tool name, the model-facing description, the request type, the
 * READ_CONF project privilege and the read-project-content profile capability, and buildHandler
 * returns a new handler instance on each call. execute resolves the requested id into a location,
 * then checks agent-tool read access and loads the tool inside one read transaction. After that
 * transaction closes, extractEditableSettings copies four fields out of the loaded tool. The
 * lifecycle hook labels the activity and the event hook records only a hashed id.
 */
package com.daltetra.dip.server.cobuild.tools.agentic;

import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolsCRUDService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.JsonObjectResult;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.util.AnyLoc;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGetAgentToolSettingsTool extends CobuildTool<CobuildGetAgentToolSettingsTool.Request, JsonObjectResult> {
    /**
     * The id is resolved with AnyLoc.resolveSmart against the context project, so the project it
     * is finally loaded from comes from the resolved location and can differ from the context
     * project.
     */
    public record Request(@JsonSchemaDoc("Agent tool id in DSS.") @NotBlank String agentToolId) {
        @NotBlank
        public String agentToolId() {
            return agentToolId;
        }
    }

    public static final String TOOL_NAME = "get_agent_tool_settings";

    /**
     * Static descriptor pairing the tool name and model-facing description with the request class,
     * the required project privilege and profile capability, and a factory for handlers.
     */
    public static CobuildToolMeta<Request, JsonObjectResult> META = new CobuildToolMeta<>() {
        public String toolName() {
            return TOOL_NAME;
        }

        public String description() {
            return "Return the editable settings of an agent tool as JSON. The returned object contains params, requireHumanApproval, allowEditingInputs, and additionalDescriptionForLLM.";
        }

        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(p -> p.mayReadProjectContent);
        }

        @Override
        public CobuildTool<Request, JsonObjectResult> buildHandler() {
            // A plain new instance: this constructor call by itself does not set the @Autowired
            // services below.
            return new CobuildGetAgentToolSettingsTool();
        }
    };

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private AgentToolsCRUDService agentToolsCRUDService;

    @Override
    public Optional<LifecycleActivities<JsonObjectResult>> getLifecycleActivities(
            ToolExecutionContext context, Request request) {
        // Transient lifecycle whose text comes from the translation key, with the formatted
        // English as the default; both the default text and the agentTool argument carry the raw
        // requested id, not the resolved location.
        return createTransientLifecycle(
                translate(context, "COBUILD.ACTIVITY.GET_AGENT_TOOL_SETTINGS.STARTED",
                        "**Reading** agent tool %s settings".formatted(request.agentToolId()),
                        "agentTool", request.agentToolId()));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, JsonObjectResult result) {
        var params = new JsonObject();
        // Only a hash of the requested id goes into the event, so the id text itself is not sent
        // with cobuild-agent-tool-read.
        params.addProperty("objecth", CobuildToolUtils.dkuHashCode(request.agentToolId()));
        return new CobuildWt1Event("cobuild-agent-tool-read", params);
    }

    @Override
    public JsonObjectResult execute(ToolExecutionContext context, Request request) throws Exception {
        // Because the resolved location may point at another project, the access check below is
        // given loc, and the load uses loc.getProjectKey() rather than context.projectKey().
        AnyLoc loc = AnyLoc.resolveSmart(context.projectKey(), request.agentToolId());
        AgentTool tool;
        // The access check and the load share one read transaction; the AgentTool is used after
        // the try block has closed it, so extraction only reads fields already held by the object.
        try (var ignored = transactionService.beginRead()) {
            projectsService.failIfNoAgentToolReadUseAccess(context.authCtx(), loc, context.projectKey());
            // Reached only if the access check above returned without throwing.
            tool = agentToolsCRUDService.getMandatoryUnsafe(loc.getProjectKey(), loc.getId());
        }
        return new JsonObjectResult(extractEditableSettings(tool));
    }

    /**
     * Builds the four-key object named in META's description; every key is always written,
     * whatever the tool holds.
     */
    static JsonObject extractEditableSettings(AgentTool tool) {
        var ret = new JsonObject();
        // Null params become an empty object; otherwise Gson's deepCopy keeps later edits on the
        // returned JSON from reaching the tool's own params.
        ret.add("params", tool.params == null ? new JsonObject() : tool.params.deepCopy());
        ret.addProperty("requireHumanApproval", tool.requireHumanApproval);
        ret.addProperty("allowEditingInputs", tool.allowEditingInputs);
        // A missing description is written as an explicit JSON null (Gson stores JsonNull) rather
        // than left out, so callers always find the key.
        if (tool.additionalDescriptionForLLM != null) {
            ret.addProperty("additionalDescriptionForLLM", tool.additionalDescriptionForLLM);
        } else {
            ret.add("additionalDescriptionForLLM", null);
        }
        return ret;
    }
}
