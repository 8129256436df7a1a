/*
 * Exposes an assistant tool that edits one alert configuration with a JSON Patch. The
 * configuration can be defined at the global, scope, platform or agent level. The request's level
 * and optional identifiers form a Target, which the configurations service uses for the permission
 * check, the lookup and the update. Everything runs inside one write transaction, which is
 * committed after the update returns. META names the tool, describes it, selects the
 * alert-management permission group and creates a new handler for each call.
 */
package com.daltetra.dip.mira.cobuild.tools;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.mira.cobuild.ComiraAlertConfigurationsService;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;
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

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class ComiraPatchAlertConfigurationTool extends CobuildTool<ComiraPatchAlertConfigurationTool.Request, ComiraPatchAlertConfigurationTool.Result> {
    public static final String TOOL_NAME = "am_patch_alert_configuration";

    /**
     * Only the level, configurationId and patch are declared mandatory; which of scopeId,
     * platformName and agentId a level needs is stated in the schema text, not enforced by this
     * record.
     */
    public record Request(
            @JsonSchemaDoc("Configuration owner level: GLOBAL, SCOPE, PLATFORM or AGENT.") @NotNull ComiraAlertConfigurationsService.Level level,
            @JsonSchemaDoc("Required only for SCOPE: exact scope ID.") @Nullable String scopeId,
            @JsonSchemaDoc("Required for PLATFORM and AGENT: exact platform name.") @Nullable String platformName,
            @JsonSchemaDoc("Required only for AGENT: exact agent ID within the platform.") @Nullable String agentId,
            @JsonSchemaDoc("Exact ID of a configuration defined at the selected level. Read it first with am_get_alert_configurations.") @NotBlank String configurationId,
            @JsonSchemaDoc("RFC 6902 JSON Patch against the configuration object. Preserve id, subjectId and associatedMitigations.") @NotNull @JsonArrayNode ArrayNode patch) {}

    /**
     * The result repeats the target coordinates so the caller can tell which level the saved
     * configuration belongs to.
     */
    public record Result(ComiraAlertConfigurationsService.Level level, @Nullable String scopeId, @Nullable String platformName,
            @Nullable String agentId, AlertConfiguration configuration) {}

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override public String toolName() { return TOOL_NAME; }

        @Override public String description() {
            return "Apply an RFC 6902 JSON Patch to one alert configuration defined at the selected GLOBAL, SCOPE, PLATFORM or AGENT level. Read it with am_get_alert_configurations first. Preserve its id, subjectId and associatedMitigations; inherited configurations must be edited at their owning level. Read the alerting skill reference before editing evaluationSettings or reporters.";
        }

        @Override public Class<Request> requestClass() { return Request.class; }

        @Override public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("manage_mira_alerts");
        }

        @Override public boolean isProjectScopedTool() { return false; }

        @Override public boolean isMiraOnly() { return true; }

        @Override public CobuildTool<Request, Result> buildHandler() { return new ComiraPatchAlertConfigurationTool(); }
    };

    @Autowired private ComiraAlertConfigurationsService configurationsService;
    @Autowired private TransactionService transactionService;

    @Override public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // Unlike the agent settings tool, these messages carry no identifiers or parameters.
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.PATCH_MIRA_ALERT_CONFIGURATION.STARTED", "**Updating** Agent Management alert configuration"),
                result -> translate(context, "COBUILD.ACTIVITY.PATCH_MIRA_ALERT_CONFIGURATION.COMPLETED", "**Updated** Agent Management alert configuration"));
    }

    @Override public Result execute(ToolExecutionContext context, Request request) throws Exception {
        ComiraGetAgentMetadataTool.requireMiraConversation(context);
        AgentManagementUtils.failIfNotAgentManagement();
        // The nullable identifiers are passed on as they are; this method does not check that they
        // match the chosen level.
        ComiraAlertConfigurationsService.Target target = new ComiraAlertConfigurationsService.Target(request.level(), request.scopeId(), request.platformName(), request.agentId());
        try (RWTransaction transaction = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            // Write permission is checked for the target before the configuration is even read.
            configurationsService.checkWrite(context.authCtx(), target);
            // The lookup is keyed by both the target and the configuration ID.
            AlertConfiguration existing = configurationsService.getDefined(context.authCtx(), target, request.configurationId());
            final AlertConfiguration patched;
            try {
                // Parsing sits inside the try here, so a malformed patch array is reported with
                // the same validation message as a failed patch.
                final JsonArray patch = JSON.parse(request.patch().toString(), JsonArray.class);
                // The typed overload applies the patch and returns the result already converted to
                // an AlertConfiguration.
                patched = JSONPatchUtils.applyJsonPatch(existing, patch, AlertConfiguration.class);
            } catch (Exception e) {
                throw new CobuildToolValidationException("JSON Patch failed on Agent Management alert configuration", e);
            }
            // This check is outside the try, so a null result gets its own message rather than the
            // generic patch failure.
            if (patched == null) throw new CobuildToolValidationException("JSON Patch must produce an alert configuration object");
            // The update is given the ID, both the stored and patched versions, and the open
            // transaction.
            AlertConfiguration saved = configurationsService.update(context.authCtx(), target, request.configurationId(), existing, patched, transaction);
            // The commit label uses the saved configuration's id field rather than the requested
            // ID.
            transaction.commit("Patch Agent Management alert configuration " + saved.id + " at " + target.level());
            return new Result(target.level(), target.scopeId(), target.platformName(), target.agentId(), saved);
        }
    }

    @Override public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) { return CobuildWt1Event.NO_EVENT; }
}
