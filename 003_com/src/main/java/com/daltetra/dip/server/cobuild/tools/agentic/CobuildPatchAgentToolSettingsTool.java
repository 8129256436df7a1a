/*
 * Applies an RFC 6902 JSON Patch to the editable settings of one agent tool in the current project
 * and saves the result. META describes the tool to the framework: its name and description, the
 * WRITE_CONF privilege, the write-content profile capability and the edit_project permission
 * group, and buildHandler returns a new handler. execute first checks for a default LLM id and
 * rejects tools from other projects. Then, in one write transaction, it patches the view returned
 * by CobuildGetAgentToolSettingsTool.extractEditableSettings, checks params against the tool
 * type's params class, copies four settings onto a deep copy of the tool, and saves and commits.
 * The lifecycle, updated-object and event methods all describe the same tool id.
 */
package com.daltetra.dip.server.cobuild.tools.agentic;

import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolsCRUDService;
import com.daltetra.dip.agents.tools.AgentToolsRegistry;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JSONPatchUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.cobuild.utils.validation.JsonArrayNode;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildPatchAgentToolSettingsTool extends CobuildTool<CobuildPatchAgentToolSettingsTool.Request, CobuildPatchAgentToolSettingsTool.Result> {

    public static final String TOOL_NAME = "patch_agent_tool_settings";

    /**
     * agentToolId may be a plain id or any reference AnyLoc.resolveSmart accepts. execute resolves
     * it against the current project.
     */
    public record Request(
            @JsonSchemaDoc("Agent tool id")
            @NotBlank
            String agentToolId,
            @JsonSchemaDoc("RFC 6902 JSON Patch array. Each element has 'op' (add/remove/replace/move/copy/test), 'path' (JSON Pointer, e.g. '/name'), and optionally 'value' or 'from'.")
            @NotNull @JsonArrayNode
            ArrayNode patch
    ) {}

    /**
     * Holds the id resolved by AnyLoc, not the raw request string, so a smart reference comes back
     * as its plain id.
     */
    public record Result(
            String agentToolId
    ) {}

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Apply a JSON Patch (RFC 6902) to an agent tool. Get its type from list_agent_tools, call get_agent_tool_type_documentation for that type, then inspect its current structure with get_agent_tool_settings before patching.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            // The same privilege is checked again inside the write transaction in execute.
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
            return new CobuildPatchAgentToolSettingsTool();
        }
    };

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private AgentToolsCRUDService agentToolsCRUDService;
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The started message uses the raw requested id and the completed message uses the
        // resolved id from Result. Each message passes the id to translate as "agentTool" together
        // with an English fallback text.
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.PATCH_AGENT_TOOL_SETTINGS.STARTED", "**Changing** settings for agent tool %s".formatted(request.agentToolId()), "agentTool", request.agentToolId()),
                result -> translate(context, "COBUILD.ACTIVITY.PATCH_AGENT_TOOL_SETTINGS.COMPLETED", "**Changed** settings for agent tool %s".formatted(result.agentToolId()), "agentTool", result.agentToolId())
        );
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        // Tagging the tool under the context project matches where it lives, because execute
        // refuses any tool whose resolved project differs.
        return List.of(CobuildTaggableObjectChange.updated(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.AGENT_TOOL, result.agentToolId())));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // The event carries a value derived by CobuildToolUtils.dkuHashCode from the requested id,
        // not the id itself.
        params.addProperty("agentToolh", CobuildToolUtils.dkuHashCode(request.agentToolId()));
        return new CobuildWt1Event("cobuild-agent-tool-save", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // The returned id is discarded. The call is made so that execute stops before any lookup
        // or transaction if getMandatoryDefaultLLMId fails.
        CobuildAgenticToolsUtils.getMandatoryDefaultLLMId(generalSettingsDAO.getUnsafeAutoTXN());

        var loc = AnyLoc.resolveSmart(context.projectKey(), request.agentToolId());
        // A reference that resolves to another project is refused even if the user could write
        // there. For example, if the current project is A and the reference resolves to project B,
        // this check throws.
        if (!context.projectKey().equals(loc.getProjectKey())) {
            throw new CobuildToolValidationException("Only agent tools from the current project can be modified.");
        }

        // The Jackson node is turned into a Gson JsonArray through its JSON text, because the
        // patch utilities and settings objects here use Gson.
        JsonArray patch = JSON.parse(request.patch().toString(), JsonArray.class);

        // commit is reached only if every step inside the block succeeds. Any exception leaves the
        // block before the save is committed.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            AgentTool originalTool = agentToolsCRUDService.getMandatoryUnsafe(loc.getProjectKey(), loc.getId());
            // Patch paths are relative to the editable view, not to the whole AgentTool, for
            // example '/params/...' or '/requireHumanApproval'. Gson's getAsJsonObject throws if
            // the patched result is not an object.
            JsonObject patchedSettings = JSONPatchUtils.applyJsonPatch(CobuildGetAgentToolSettingsTool.extractEditableSettings(originalTool), patch).getAsJsonObject();
            Class<?> paramsClass = AgentToolsRegistry.getMeta(originalTool.type).paramsClass();
            // The params class comes from the original tool's type, so a patch cannot change which
            // class the params are checked against.
            JSONPatchUtils.validateNoUnknownFields(patchedSettings.get("params"), paramsClass, "");

            // The deep copy keeps originalTool unchanged and carries over every field that is not
            // set below, such as id and type.
            AgentTool patchedTool = JSON.deepCopy(originalTool);
            // If params is missing or is not an object, the tool gets an empty object. A patch
            // that removes '/params' therefore clears all params.
            patchedTool.params = patchedSettings.has("params") && patchedSettings.get("params").isJsonObject() ? patchedSettings.getAsJsonObject("params").deepCopy() : new JsonObject();
            // A missing or null flag becomes false, so removing the field through the patch
            // switches approval off. allowEditingInputs below follows the same rule.
            patchedTool.requireHumanApproval = patchedSettings.has("requireHumanApproval") && !patchedSettings.get("requireHumanApproval").isJsonNull() && patchedSettings.get("requireHumanApproval").getAsBoolean();
            patchedTool.allowEditingInputs = patchedSettings.has("allowEditingInputs") && !patchedSettings.get("allowEditingInputs").isJsonNull() && patchedSettings.get("allowEditingInputs").getAsBoolean();
            // A missing or null description becomes null, not an empty string.
            patchedTool.additionalDescriptionForLLM = patchedSettings.has("additionalDescriptionForLLM") && !patchedSettings.get("additionalDescriptionForLLM").isJsonNull() ? patchedSettings.get("additionalDescriptionForLLM").getAsString() : null;

            agentToolsCRUDService.save(context.authCtx(), patchedTool, false);

            t.commit("edited settings for agent tool %s".formatted(patchedTool.id));
        }
        // The id is returned only after the transaction block has closed, so a failed commit never
        // produces a Result.
        return new Result(loc.getId());
    }

}
