/*
 * Serves a read-only tool that reports the alert configurations defined at one owner level
 * (GLOBAL, SCOPE, PLATFORM or AGENT), together with configurations defined elsewhere that apply
 * there. execute runs the conversation and Agent Management checks, packs the request's four
 * fields into a ComiraAlertConfigurationsService.Target, and passes it with the caller's auth
 * context to the service's get method. The Result echoes the target and carries over the three
 * lists from the service's answer. This class itself makes no permission check and does not check
 * which identifiers a level needs.
 */
package com.daltetra.dip.mira.cobuild.tools;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.mira.alerting.AlertConfigurationService;
import com.daltetra.dip.mira.cobuild.ComiraAlertConfigurationsService;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/** Read-only alert configuration inspection. */
public class ComiraGetAlertConfigurationsTool extends CobuildTool<ComiraGetAlertConfigurationsTool.Request, ComiraGetAlertConfigurationsTool.Result> {

    public static final String TOOL_NAME = "am_get_alert_configurations";

    /**
     * Validation requires only level. Whether scopeId, platformName or agentId must be set depends
     * on level, and this record does not enforce that pairing.
     */
    public record Request(
            @NotNull @JsonSchemaDoc("Configuration owner level: GLOBAL, SCOPE, PLATFORM or AGENT.") ComiraAlertConfigurationsService.Level level,
            @Nullable @JsonSchemaDoc("Required only for SCOPE: exact scope ID.") String scopeId,
            @Nullable @JsonSchemaDoc("Required for PLATFORM and AGENT: exact platform name.") String platformName,
            @Nullable @JsonSchemaDoc("Required only for AGENT: exact agent ID within the platform.") String agentId) {
    }

    /**
     * The first four fields repeat the Target built in execute, so an identifier that the request
     * omitted is null here as well.
     */
    public record Result(ComiraAlertConfigurationsService.Level level, @Nullable String scopeId,
                         @Nullable String platformName, @Nullable String agentId,
                         List<AlertConfiguration> definedConfigurations,
                         List<ComiraAlertConfigurationsService.EffectiveConfiguration> effectiveConfigurations,
                         List<AlertConfigurationService.ConfigurableMetric> configurableMetrics) {
    }

    /**
     * Registration metadata marks the tool as Mira-only and not project scoped, and buildHandler
     * returns a new handler on each call.
     */
    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        public String toolName() { return TOOL_NAME; }
        public String description() { return "Read alert configurations defined at GLOBAL, SCOPE, PLATFORM or AGENT level, plus applicable configurations defined elsewhere. Inherited entries include their owning level and the readable agents they apply to; edit them at that owning level. Effective means applicable, including disabled or incomplete configurations, not evaluated or triggered. GLOBAL has no inherited entries. This tool reads configuration only, not alert occurrences or evaluation results."; }
        public Class<Request> requestClass() { return Request.class; }
        public boolean isProjectScopedTool() { return false; }
        public boolean isMiraOnly() { return true; }
        public CobuildTool<Request, Result> buildHandler() { return new ComiraGetAlertConfigurationsTool(); }
    };

    @Autowired private ComiraAlertConfigurationsService configurationsService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext ctx, Request request) {
        // Both messages are fixed text with no parameters, so the status line does not show which
        // level or identifiers were read.
        return createDescriptionLifecycle(
                translate(ctx, "COBUILD.ACTIVITY.GET_MIRA_ALERT_CONFIGURATIONS.STARTED", "**Reading** Agent Management alert configurations"),
                result -> translate(ctx, "COBUILD.ACTIVITY.GET_MIRA_ALERT_CONFIGURATIONS.COMPLETED", "**Read** Agent Management alert configurations")
        );
    }

    @Override
    public Result execute(ToolExecutionContext ctx, Request request) throws Exception {
        // The request reaches the service only after both guards have passed.
        ComiraGetAgentMetadataTool.requireMiraConversation(ctx);
        AgentManagementUtils.failIfNotAgentManagement();
        // The Target carries the request values unchanged, with no trimming or defaulting in this
        // class.
        final var target = new ComiraAlertConfigurationsService.Target(request.level(), request.scopeId(), request.platformName(), request.agentId());
        // The caller's auth context goes with the target, and any filtering by what the user may
        // read happens inside the service call, not here.
        final var result = configurationsService.get(ctx.authCtx(), target);
        return new Result(target.level(), target.scopeId(), target.platformName(), target.agentId(),
                result.definedConfigurations(), result.effectiveConfigurations(), result.configurableMetrics());
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext ctx, Request request, Result result) {
        // Reading alert configurations records no tracking event.
        return CobuildWt1Event.NO_EVENT;
    }
}
