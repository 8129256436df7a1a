/*
 * Exposes an assistant tool that edits an agent's stored settings with a JSON Patch inside one
 * write transaction. The request's patch is converted to a Gson array. The agent and its
 * infrastructure are loaded and a write-permission check runs. The patch is applied to the agent's
 * full JSON form, and the result is checked against the agent's concrete class and parsed back.
 * Both the stored and patched agents go to the agents service, and the transaction is committed
 * only after that save returns. The shared META object supplies the tool's name, description,
 * request type and permission group, and creates a new handler instance on each call.
 */
package com.daltetra.dip.mira.cobuild.tools;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraAgentsService;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.utils.JSONPatchUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.cobuild.utils.validation.JsonArrayNode;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.JSON;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class ComiraPatchAgentSettingsTool extends CobuildTool<ComiraPatchAgentSettingsTool.Request, ComiraPatchAgentSettingsTool.Result> {
    public static final String TOOL_NAME = "am_patch_agent_settings";

    public record Request(
            @JsonSchemaDoc("Exact Agent Management infrastructure name.") @NotBlank String infrastructureName,
            @JsonSchemaDoc("Exact agent ID within the infrastructure.") @NotBlank String agentId,
            @JsonSchemaDoc("RFC 6902 JSON Patch array. Each element has 'op' (add/remove/replace/move/copy/test), 'path' (JSON Pointer, e.g. '/name'), and optionally 'value' or 'from'.") @NotNull @JsonArrayNode ArrayNode patch) {}

    public record Result(String infrastructureName, String agentId, JsonObject settings) {}

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override public String toolName() { return TOOL_NAME; }

        @Override public String description() {
            return "Apply an RFC 6902 JSON Patch to the whole KnownAgent settings object returned by am_get_agent_settings, including businessKPIs. Alert configurations must be edited through the dedicated alert tools. Prefer am_patch_agent_metadata for owner, display name, description, tags and dynamic fields because it uses fewer tokens. Read the agent settings and the skill references before editing KPIs. Identity, scan-managed fields, state, permissions, tool catalog, risk assessment and alert configurations are protected. Owner changes require agent administration permission.";
        }

        @Override public Class<Request> requestClass() { return Request.class; }

        // The request is ignored, so every call, including one with a null request, maps to the
        // same permission group.
        @Override public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("edit_mira_agent_settings");
        }

        @Override public boolean isProjectScopedTool() { return false; }

        @Override public boolean isMiraOnly() { return true; }

        @Override public CobuildTool<Request, Result> buildHandler() { return new ComiraPatchAgentSettingsTool(); }
    };

    @Autowired private TransactionService transactionService;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private MiraPermissionsService permissionsService;
    @Autowired private MiraAgentsService agentsService;

    /**
     * The start message is built from the request and the completion message from the result; both
     * carry the infrastructure name and agent ID as parameters.
     */
    @Override public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.PATCH_MIRA_AGENT_SETTINGS.STARTED", "**Updating** settings for Agent Management agent %s/%s".formatted(request.infrastructureName(), request.agentId()), "infrastructure", request.infrastructureName(), "agent", request.agentId()),
                result -> translate(context, "COBUILD.ACTIVITY.PATCH_MIRA_AGENT_SETTINGS.COMPLETED", "**Updated** settings for Agent Management agent %s/%s".formatted(result.infrastructureName(), result.agentId()), "infrastructure", result.infrastructureName(), "agent", result.agentId()));
    }

    @Override public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Both guards run before the patch is parsed or a transaction is opened, so a rejected
        // call touches no data.
        ComiraGetAgentMetadataTool.requireMiraConversation(context);
        AgentManagementUtils.failIfNotAgentManagement();
        // The Jackson array is turned into Gson by serialising it to text and parsing it back.
        // This happens outside the inner try, so a failure here is not rewrapped as a validation
        // error.
        JsonArray patch = JSON.parse(request.patch().toString(), JsonArray.class);
        try (RWTransaction transaction = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(request.infrastructureName());
            KnownAgent existing = agentsDAO.getMandatoryUnsafe(request.infrastructureName(), request.agentId());
            // The permission check runs after both lookups and before the patch is applied, so it
            // judges the stored agent rather than the patched one.
            permissionsService.checkAgentWrite(context.authCtx(), infra, existing);
            final KnownAgent patched;
            try {
                // The patch is applied to the serialised form of the whole stored agent, so paths
                // such as '/name' address the agent's own JSON fields.
                final JsonElement document = JSONPatchUtils.applyJsonPatch(JSON.toJsonElement(existing), patch);
                // A patch that replaces the root, for example with an array or a string, can leave
                // a non-object; such a result is rejected here.
                if (!document.isJsonObject()) throw new CobuildToolValidationException("JSON Patch must produce an Agent Management agent settings object");
                // The polymorphic type discriminator is not a field of the concrete class
                JsonObject fields = document.getAsJsonObject().deepCopy();
                fields.remove("type");
                // Field names are checked against the stored agent's concrete class, so a
                // misspelled or unknown key fails instead of being silently dropped by the parse.
                JSONPatchUtils.validateNoUnknownFields(fields, existing.getClass(), "");
                patched = JSON.parse(document, KnownAgent.class);
            } catch (Exception e) {
                throw new CobuildToolValidationException("JSON Patch failed on Agent Management agent settings", e);
            }
            // Classes are compared exactly, so a patch that edits the discriminator and yields any
            // other class, a subclass included, is refused before saving.
            if (patched == null || patched.getClass() != existing.getClass()) throw new CobuildToolValidationException("The agent platform type cannot be changed");
            // The service receives both the stored and the patched agent, not only the new one.
            KnownAgent saved = agentsService.saveSettings(context.authCtx(), existing, patched);
            // Commit is reached only after the save returns; the commit label names the
            // infrastructure and agent.
            transaction.commit("patched Agent Management agent settings " + request.infrastructureName() + "/" + request.agentId());
            // The response is built from the saved agent rather than the patched one and is
            // formatted by the helper on ComiraGetAgentSettingsTool.
            return new Result(request.infrastructureName(), request.agentId(), ComiraGetAgentSettingsTool.settingsForToolResponse(saved));
        }
    }

    @Override public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) { return CobuildWt1Event.NO_EVENT; }
}
