/*
 * Enables monitoring for a caller-chosen list of agents on one Agent Management platform, exposed
 * as a conversation tool through the META descriptor. execute rejects calls outside an Agent
 * Management conversation or deployment, checks the agent list, then opens a read transaction to
 * load the platform and require admin rights on each agent. Only after every check passes does it
 * build MonitoringSetupParams and hand them to AutomaticAgentMonitoringService. The returned
 * MonitoringSetupResult feeds the completion message, which reports how many agents were
 * configured.
 */
package com.daltetra.dip.mira.cobuild.tools;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.mira.AutomaticAgentMonitoringService;
import com.daltetra.dip.mira.AutomaticAgentMonitoringService.MonitoringSetupResult;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.MonitoringSetupParams;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryTrigger;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.operations.DamOperationTriggerType;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Size;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class ComiraEnableMonitoringTool extends CobuildTool<ComiraEnableMonitoringTool.Request, MonitoringSetupResult> {
    public static final String TOOL_NAME = "am_enable_monitoring";

    /**
     * The annotations declare 1 to 50 non-blank IDs, but execute repeats these checks in code and
     * also requires the IDs to be distinct.
     */
    public record Request(@NotBlank String infrastructureName,
                          @NotEmpty @Size(max = 50) List<@NotBlank String> agentIds) {}

    public static final CobuildToolMeta<Request, MonitoringSetupResult> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Enable monitoring for one or several explicitly selected agents of a platform, using its default monitoring settings. Includes uptime testing where supported and starts an initial fetch. Inspect configuredAgentIds and warnings: setup can partially succeed; initial fetches may still be running.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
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
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("run_mira_operations");
        }

        @Override
        public CobuildTool<Request, MonitoringSetupResult> buildHandler() {
            return new ComiraEnableMonitoringTool();
        }

    };

    @Autowired
    private AutomaticAgentMonitoringService monitoringService;
    @Autowired
    private MiraInfrasDAO infrasDAO;
    @Autowired
    private MiraAgentsDAO agentsDAO;
    @Autowired
    private MiraPermissionsService permissionsService;
    @Autowired
    private TransactionService transactionService;

    @Override
    public Optional<LifecycleActivities<MonitoringSetupResult>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        return createDescriptionLifecycle(
            translate(context, "COBUILD.ACTIVITY.ENABLE_MIRA_MONITORING.STARTED",
                "**Enabling monitoring** on Agent Management platform {{infrastructure}}",
                "infrastructure", request.infrastructureName()),
            result -> translate(context, "COBUILD.ACTIVITY.ENABLE_MIRA_MONITORING.COMPLETED",
                "**Monitoring setup completed** on Agent Management platform {{infrastructure}} (configured agents: {{status}})",
                "infrastructure", request.infrastructureName(),
                "status", String.valueOf(result.configuredAgentIds.size()))
        );
    }

    @Override
    public MonitoringSetupResult execute(ToolExecutionContext context, Request request) throws Exception {
        // Conversation scope and deployment mode are checked before the input, so a call from the
        // wrong context fails with those errors even when its agent list is also invalid.
        ComiraGetAgentMetadataTool.requireMiraConversation(context);
        AgentManagementUtils.failIfNotAgentManagement();
        // StringUtils.isBlank is true for null, so null entries are rejected here, before
        // List.copyOf below. The HashSet comparison catches duplicates, e.g. ["a","b","a"] gives a
        // set of size 2 against a list of size 3 and is rejected.
        if (request.agentIds() == null || request.agentIds().isEmpty() || request.agentIds().size() > 50
                || request.agentIds().stream().anyMatch(StringUtils::isBlank) || new HashSet<>(request.agentIds()).size() != request.agentIds().size()) {
            throw new CobuildToolValidationException("Select between 1 and 50 nonempty, unique agent IDs.");
        }
        // The read transaction covers only the lookups and permission checks and is closed before
        // setupMonitoring runs, so setup does its own data access outside it.
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(request.infrastructureName());
            // Every requested agent is checked before any setup starts, because setupMonitoring is
            // only reached once this loop completes.
            for (var agentId : request.agentIds()) {
                permissionsService.checkAgentAdmin(context.authCtx(), infra, agentsDAO.getMandatoryUnsafe(infra.name, agentId));
            }
        }
        // The params get an unmodifiable copy of the ID list, mark the action as an explicit
        // manual request, and record the caller's identifier.
        var params = new MonitoringSetupParams(request.infrastructureName(), List.copyOf(request.agentIds()), AgentHistoryTrigger.EXPLICIT_REQUEST,
            DamOperationTriggerType.MANUAL, context.authCtx().getIdentifier(), null, Map.of());
        // These two flags are set after construction and cause an initial fetch and inclusion in
        // the canary scan for the configured agents.
        params.runFirstFetch = true;
        params.includeInCanaryScan = true;
        return monitoringService.setupMonitoring(context.authCtx(), params);
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, MonitoringSetupResult result) {
        return CobuildWt1Event.NO_EVENT;
    }
}
