/*
 * Implements a write tool that edits an agent's metadata by applying a JSON Patch to a metadata
 * view of the stored agent. execute converts the Jackson patch array to a Gson array and opens a
 * write transaction as the logged-in user. Inside it, the tool loads the infrastructure and agent,
 * checks write permission, patches the metadata view and copies the outcome onto a freshly loaded
 * agent. It then saves, commits and returns metadata read back from the saved agent. The
 * descriptor ties the tool to the edit_mira_agent_metadata permission group.
 */
package com.daltetra.dip.mira.cobuild.tools;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraAgentsService;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.utils.JSONPatchUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.cobuild.utils.validation.JsonArrayNode;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.utils.JSON;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.gson.JsonArray;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class ComiraPatchAgentMetadataTool extends CobuildTool<ComiraPatchAgentMetadataTool.Request, ComiraPatchAgentMetadataTool.Result> {

    public static final String TOOL_NAME = "am_patch_agent_metadata";

    /**
     * The patch must be a JSON array node. It is applied to the AgentMetadata view of the agent,
     * so its paths address that view's fields rather than the raw stored agent.
     */
    public record Request(
            @JsonSchemaDoc("Exact Agent Management infrastructure name.")
            @NotBlank String infrastructureName,

            @JsonSchemaDoc("Exact agent ID within the infrastructure.")
            @NotBlank String agentId,

            @JsonSchemaDoc("RFC 6902 JSON Patch array. Each element has 'op' "
                + "(add/remove/replace/move/copy/test), 'path' (JSON Pointer, e.g. '/name'), and optionally 'value' "
                + "or 'from'.")
            @NotNull @JsonArrayNode ArrayNode patch
    ) {}

    /**
     * The metadata is rebuilt from the agent that save returns, so it reflects what was stored
     * rather than the patch input.
     */
    public record Result(
            String infrastructureName,
            String agentId,
            ComiraGetAgentMetadataTool.AgentMetadata metadata
    ) {}

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<Request, Result>() {

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Apply an RFC 6902 JSON Patch to a Agent Management agent's editable metadata: "
                + "agentOwner, displayName, description, tags, and dynamicFields. Owner changes require agent administration permission. Call am_get_agent_metadata_fields and "
                + "am_get_agent_metadata first, then patch the returned metadata object using paths such as "
                + "/description or /dynamicFields/fieldName.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        // The same permission group is returned whether or not a request is supplied.
        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("edit_mira_agent_metadata");
        }

        @Override
        public boolean isProjectScopedTool() {
            return false;
        }

        @Override
        public boolean isMiraOnly() {
            return true;
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new ComiraPatchAgentMetadataTool();
        }
    };

    @Autowired private TransactionService transactionService;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private MiraPermissionsService permissionsService;
    @Autowired private MiraAgentsService agentsService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.PATCH_MIRA_AGENT_METADATA.STARTED", "**Updating** metadata for Agent Management agent %s/%s".formatted(request.infrastructureName(), request.agentId()), "infrastructure", request.infrastructureName(), "agent", request.agentId()),
                result -> translate(context, "COBUILD.ACTIVITY.PATCH_MIRA_AGENT_METADATA.COMPLETED", "**Updated** metadata for Agent Management agent %s/%s".formatted(result.infrastructureName(), result.agentId()), "infrastructure", result.infrastructureName(), "agent", result.agentId())
        );
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        ComiraGetAgentMetadataTool.requireMiraConversation(context);
        AgentManagementUtils.failIfNotAgentManagement();
        // The Jackson ArrayNode is serialized and reparsed as a Gson JsonArray, the form passed to
        // applyJsonPatch. This conversion happens before the transaction opens.
        var patch = JSON.parse(request.patch().toString(), JsonArray.class);
        // All steps from loading to commit run inside one write transaction, and an exception
        // thrown before commit leaves the block without committing.
        try (var tx = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            var infra = infrasDAO.getMandatoryUnsafe(request.infrastructureName());
            var existing = agentsDAO.getMandatoryUnsafe(request.infrastructureName(), request.agentId());
            // Permission is checked against the stored agent before any patching, so a failed
            // check stops the call before any metadata is computed or written.
            permissionsService.checkAgentWrite(context.authCtx(), infra, existing);
            var current = ComiraGetAgentMetadataTool.AgentMetadata.fromAgent(existing);
            ComiraGetAgentMetadataTool.AgentMetadata patched;
            // Any exception raised while applying the patch is rethrown as a validation error,
            // with the original exception kept as the cause.
            try {
                patched = JSONPatchUtils.applyJsonPatch(current, patch,
                        ComiraGetAgentMetadataTool.AgentMetadata.class);
            } catch (Exception e) {
                throw new CobuildToolValidationException("JSON Patch failed on Agent Management agent metadata", e);
            }
            // A null result from patching is rejected, because applyTo needs an object to copy
            // onto the agent.
            if (patched == null) {
                throw new CobuildToolValidationException("JSON Patch must produce a Agent Management agent metadata object");
            }
            // A separate copy receives the patched metadata; existing is passed to save() as the previous state.
            var submitted = agentsDAO.getMandatory(request.infrastructureName(), request.agentId());
            patched.applyTo(submitted);
            var saved = agentsService.save(context.authCtx(), existing, submitted, false);
            // The commit happens only after save returns, so a failure in save leaves nothing
            // committed. The message names the target as infrastructure/agent, for example
            // infra1/agent7.
            tx.commit("patched Agent Management agent metadata " + request.infrastructureName() + "/" + request.agentId());
            return new Result(request.infrastructureName(), request.agentId(),
                    ComiraGetAgentMetadataTool.AgentMetadata.fromAgent(saved));
        }
    }

    /**
     * No analytics event is recorded for a metadata write.
     */
    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }
}
