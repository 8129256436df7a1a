/*
 * Runs alert evaluation in DUE mode over a selected population of agents, then blocks until the
 * resulting operation is no longer queued or running. execute builds a target and an agent filter
 * from the same optional scope, platform and agent values, and checks platform-level permissions
 * inside a read transaction. It then selects matching agents, queues only those the caller can
 * write, and hands them to the scheduler. When the scheduler returns an operation ID, the tool
 * polls the operation once per second and copies its final counters into the result. Without an
 * ID, the result carries a null status and zero counts.
 */
package com.daltetra.dip.mira.cobuild.tools;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.mira.AgentRef;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraOperationsRegistry;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.MiraSchedulerService;
import com.daltetra.dip.mira.cobuild.ComiraAlertConfigurationsService;
import com.daltetra.dip.mira.operations.DamAlertEvaluationOperation;
import com.daltetra.dip.mira.operations.DamOperationStatus;
import com.daltetra.dip.server.api.mira.PublicMiraAgentSearchService;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.TransactionService;

import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class ComiraRunAlertEvaluationTool extends CobuildTool<ComiraRunAlertEvaluationTool.Request, ComiraRunAlertEvaluationTool.Result> {
    public static final String TOOL_NAME = "am_run_alert_evaluation";

    /**
     * Only level is required. The other three values are copied as-is into both the target and the
     * filter, so a value supplied for a level that doesn't need it still narrows the selection:
     * GLOBAL with platformName "p" selects only agents on "p".
     */
    public record Request(
        @NotNull
        @JsonSchemaDoc("Agent population to evaluate: GLOBAL, SCOPE, PLATFORM or AGENT. All applicable rules are evaluated, not only rules defined at this level.")
        ComiraAlertConfigurationsService.Level level,

        @JsonSchemaDoc("Required only for SCOPE: exact scope ID.")
        @Nullable
        String scopeId,

        @JsonSchemaDoc("Required for PLATFORM and AGENT: exact platform name.")
        @Nullable
        String platformName,

        @JsonSchemaDoc("Required only for AGENT: exact agent ID.")
        @Nullable
        String agentId
    ) {
        @NotNull
        public ComiraAlertConfigurationsService.Level level() {
            return level;
        }
    }

    /**
     * Echoes the requested target and the fixed DUE mode, then adds the scheduler's launch counts
     * and the operation's final counters. When no operation was started, operationStatus and
     * errorMessage are null and the three counters are 0.
     */
    public record Result(
        ComiraAlertConfigurationsService.Level level,
        @Nullable
        String scopeId,
        @Nullable
        String platformName,
        @Nullable
        String agentId,
        MiraSchedulerService.AlertEvaluationMode mode,
        @Nullable
        String operationId,
        int queuedAgentCount,
        int skippedReadOnlyAgentCount,
        @Nullable
        DamOperationStatus operationStatus,
        int processedAgentCount,
        int evaluatedAgentCount,
        int failureCount,
        @Nullable
        String errorMessage
    ) {}

    /**
     * Static metadata for the tool. Permission is tied to the "manage_mira_alerts" group whatever
     * the request holds, and buildHandler returns a new tool instance on each call.
     */
    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Run Agent Management alert evaluation in DUE mode only and wait until the operation completes. "
                +
                "Uses the UI's agent selection and scheduler; reuses an identical pending request. "
                +
                "GLOBAL selects all writable agents; SCOPE, PLATFORM and AGENT narrow the population. "
                +
                "All applicable configurations are evaluated. Inspect operationStatus, failureCount and evaluatedAgentCount; "
                +
                "completion is not proof that all rules had data or that notifications were delivered. "
                +
                "A null operationId means no writable agents were queued.";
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
            return CobuildPermissionGroups.definitionForGroup("manage_mira_alerts");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new ComiraRunAlertEvaluationTool();
        }
    };

    @Autowired
    private PublicMiraAgentSearchService agentSearchService;
    @Autowired
    private MiraSchedulerService schedulerService;
    @Autowired
    private MiraOperationsRegistry operationsRegistry;
    @Autowired
    private MiraInfrasDAO infrasDAO;
    @Autowired
    private MiraAgentsDAO agentsDAO;
    @Autowired
    private MiraPermissionsService permissionsService;
    @Autowired
    private TransactionService transactionService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The completion text shows "no writable agents" when no operation ID came back, and
        // otherwise the final status. String.valueOf renders a null status as "null".
        return createDescriptionLifecycle(
            translate(context, "COBUILD.ACTIVITY.RUN_MIRA_ALERT_EVALUATION.STARTED", "**Evaluating** due Agent Management alerts"),
            result -> translate(
                context,
                "COBUILD.ACTIVITY.RUN_MIRA_ALERT_EVALUATION.COMPLETED",
                "**Alert evaluation completed** ({{status}})",
                "status",
                result.operationId() == null ? "no writable agents" : String.valueOf(result.operationStatus())
            )
        );
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        ComiraGetAgentMetadataTool.requireMiraConversation(context);
        AgentManagementUtils.failIfNotAgentManagement();
        var target = new ComiraAlertConfigurationsService.Target(
            request.level(),
            request.scopeId(),
            request.platformName(),
            request.agentId()
        );
        // Each non-null selector becomes a one-element list on the filter, and null selectors
        // leave that field unset. A GLOBAL request with no selectors therefore leaves the filter
        // empty.
        var filter = new PublicMiraAgentSearchService.AgentFilter();
        if (target.scopeId() != null) filter.scopeId = List.of(target.scopeId());
        if (target.platformName() != null) filter.platformName = List.of(target.platformName());
        if (target.agentId() != null) filter.agentId = List.of(target.agentId());

        // Platform permission checks run in a read transaction that closes before agent selection.
        // With no platform name (GLOBAL, or SCOPE without a platform), no check runs here and
        // access rests only on each agent's write flag below.
        try (var ignored = transactionService.beginRead()) {
            if (target.platformName() != null) {
                var infra = infrasDAO.getMandatoryUnsafe(target.platformName());
                // Naming a platform alone needs read access on that platform. Naming an agent as
                // well needs write access on that specific agent.
                if (target.agentId() == null) {
                    permissionsService.checkInfraRead(context.authCtx(), infra);
                } else {
                    permissionsService.checkAgentWrite(
                        context.authCtx(),
                        infra,
                        agentsDAO.getMandatoryUnsafe(target.platformName(), target.agentId())
                    );
                }
            }
        }

        // Agents the caller can only read are counted but not queued. For example, 5 matching
        // agents of which 2 are writable give 2 queued refs and skipped = 3.
        var writableAgents = new ArrayList<AgentRef>();
        int skipped = 0;
        for (var agent : agentSearchService.select(context.authCtx(), filter)) {
            if (agent.permissions.write) {
                writableAgents.add(new AgentRef(agent.infraId, agent.id));
            } else {
                skipped++;
            }
        }
        // The scheduler receives the filter alongside the writable agent list, and the mode is
        // always DUE.
        var launch = schedulerService.enqueueAlertEvaluation(
            context.authCtx(),
            writableAgents,
            new MiraSchedulerService.AlertEvaluationRequest(MiraSchedulerService.AlertEvaluationMode.DUE, filter)
        );
        DamAlertEvaluationOperation operation = null;
        // A null operation ID means nothing was launched, so operation stays null and the result
        // falls back to null or zero values.
        if (launch.operationId() != null) {
            // Re-reads the operation once per second until its status is neither QUEUED nor
            // RUNNING. Apart from an interrupt, this loop has no other way out, so the call blocks
            // for as long as the operation runs.
            while (true) {
                operation = operationsRegistry.getAlertEvaluationOperation(launch.operationId());
                if (operation.status == DamOperationStatus.QUEUED || operation.status == DamOperationStatus.RUNNING) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw e;
                    }
                } else {
                    break;
                }
            }
        }
        // The counters come from the last polled snapshot of the operation, which is the first
        // snapshot whose status was no longer QUEUED or RUNNING.
        return new Result(
            target.level(),
            target.scopeId(),
            target.platformName(),
            target.agentId(),
            MiraSchedulerService.AlertEvaluationMode.DUE,
            launch.operationId(),
            launch.queuedAgentCount(),
            skipped,
            operation == null ? null : operation.status,
            operation == null ? 0 : operation.processedAgentCount,
            operation == null ? 0 : operation.evaluatedAgentCount,
            operation == null ? 0 : operation.failureCount,
            operation == null ? null : operation.errorMessage
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }
}
