/*
 * Serves a tool that returns one agent's stored settings as JSON in a Mira conversation. execute
 * first runs the conversation check from ComiraGetAgentMetadataTool and the Agent Management
 * check. It then opens a read transaction, loads the infrastructure and the agent, checks that the
 * caller may read that agent, and serialises the agent through settingsForToolResponse, which
 * drops the permissions and alertConfigurations members. getLifecycleActivities supplies the
 * started and completed messages, and getWt1Event reports no event.
 */
package com.daltetra.dip.mira.cobuild.tools;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

public class ComiraGetAgentSettingsTool extends CobuildTool<ComiraGetAgentSettingsTool.Request, ComiraGetAgentSettingsTool.Result> {
    /**
     * META.toolName returns this name, and the META description points callers to
     * am_get_alert_configurations, which is ComiraGetAlertConfigurationsTool's TOOL_NAME.
     */
    public static final String TOOL_NAME = "am_get_agent_settings";

    /**
     * Both values must be non-blank and go to the DAO lookups exactly as given, with no trimming,
     * so leading or trailing spaces become part of the key.
     */
    public record Request(
            @NotBlank @JsonSchemaDoc("Exact Agent Management infrastructure name.") String infrastructureName,
            @NotBlank @JsonSchemaDoc("Exact agent ID within the infrastructure.") String agentId
    ) {}

    public record Result(String infrastructureName, String agentId, JsonObject settings) {}

    /**
     * Registration metadata marks the tool as Mira-only and not project scoped, and buildHandler
     * returns a new handler each time it is called.
     */
    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        public String toolName() { return TOOL_NAME; }
        public String description() { return "Return the KnownAgent settings object, including platform-specific fields and businessKPIs, with permissions and alertConfigurations omitted; use am_get_alert_configurations for alerts. Prefer am_get_agent_metadata when owner, display name, description, tags and dynamic fields are sufficient, because it uses fewer tokens. Read these settings before calling am_patch_agent_settings."; }
        public Class<Request> requestClass() { return Request.class; }
        public boolean isProjectScopedTool() { return false; }
        public boolean isMiraOnly() { return true; }
        public CobuildTool<Request, Result> buildHandler() { return new ComiraGetAgentSettingsTool(); }
    };

    @Autowired private TransactionService transactionService;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private MiraPermissionsService permissionsService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext ctx, Request request) {
        // The started message is built from the request and the completed one from the result.
        // Both show the same pair of names because execute copies them from the request into the
        // Result.
        return createDescriptionLifecycle(
                translate(ctx, "COBUILD.ACTIVITY.GET_MIRA_AGENT_SETTINGS.STARTED",
                        "**Reading** settings for Agent Management agent %s/%s"
                        .formatted(request.infrastructureName(), request.agentId()),
                        "infrastructure", request.infrastructureName(), "agent", request.agentId()),
                result -> translate(ctx, "COBUILD.ACTIVITY.GET_MIRA_AGENT_SETTINGS.COMPLETED",
                        "**Read** settings for Agent Management agent %s/%s"
                        .formatted(result.infrastructureName(), result.agentId()),
                        "infrastructure", result.infrastructureName(), "agent", result.agentId())
        );
    }

    @Override
    public Result execute(ToolExecutionContext ctx, Request request) throws Exception {
        // Both guards run before any transaction is opened, so a rejected call performs no
        // lookups.
        ComiraGetAgentMetadataTool.requireMiraConversation(ctx);
        AgentManagementUtils.failIfNotAgentManagement();
        // try-with-resources closes the read transaction whether the method returns or throws,
        // including when a lookup or the permission check fails.
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(request.infrastructureName());
            KnownAgent agent = agentsDAO.getMandatory(request.infrastructureName(), request.agentId());
            // This is the only permission check on the path, and it runs before any settings are
            // serialised, so nothing is returned to a caller who fails it.
            permissionsService.checkAgentRead(ctx.authCtx(), infra, agent);
            return new Result(request.infrastructureName(), request.agentId(), settingsForToolResponse(agent));
        }
    }

    /**
     * It is static and package-private, so it can serialise an agent without a handler instance.
     * It converts the whole KnownAgent to a JsonObject and removes two top-level members. Gson's
     * remove does nothing when the member is absent, so an agent that lacks either member passes
     * through unchanged.
     */
    static JsonObject settingsForToolResponse(KnownAgent agent) {
        final JsonObject settings = JSON.toJsonElement(agent).getAsJsonObject();
        settings.remove("permissions");
        settings.remove("alertConfigurations");
        return settings;
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext ctx, Request request, Result result) {
        // Reading settings records no tracking event.
        return CobuildWt1Event.NO_EVENT;
    }
}
