/*
 * Starts a discovery scan on one named platform and returns the scan's final result, waiting for
 * it if the launch has not already completed. execute first checks, in a read transaction, that
 * the caller has write access to the platform and that the platform supports scanning. The scan
 * starts only after that transaction closes. The launch's response is used directly when it is
 * already complete; otherwise the tool waits on the launched operation's future history key. A
 * missing final response or result is raised as a validation error instead of being returned
 * empty.
 */
package com.daltetra.dip.mira.cobuild.tools;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.futures.FutureHistoryService;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.mira.InfraScanService;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.operations.DamInfraScanResult;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.services.TransactionService;

import jakarta.validation.constraints.NotBlank;

import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class ComiraRunScanTool extends CobuildTool<ComiraRunScanTool.Request, DamInfraScanResult> {
    public static final String TOOL_NAME = "am_run_scan";

    /**
     * The platform name must be non-blank and is used unchanged for the lookup, the scan launch
     * and the activity texts.
     */
    public record Request(
        @NotBlank
        String infrastructureName
    ) {
        @NotBlank
        public String infrastructureName() {
            return infrastructureName;
        }
    }

    /**
     * Static metadata for the tool. Permission is tied to the "run_mira_operations" group
     * regardless of the request.
     */
    public static final CobuildToolMeta<Request, DamInfraScanResult> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return """
                Run a discovery scan on one platform and wait for its completion. Reuses an already running scan. Inspect operationStatus and \
                warnings; a failed or aborted scan is not a successful refresh.""";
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
        public CobuildTool<Request, DamInfraScanResult> buildHandler() {
            return new ComiraRunScanTool();
        }
    };

    @Autowired
    private InfraScanService scanService;
    @Autowired
    private MiraInfrasDAO infrasDAO;
    @Autowired
    private MiraPermissionsService permissionsService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private FutureHistoryService futureHistoryService;

    @Override
    public Optional<LifecycleActivities<DamInfraScanResult>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The completion text shows result.operationStatus through String.valueOf, so a null
        // status appears as "null".
        return createDescriptionLifecycle(
            translate(
                context,
                "COBUILD.ACTIVITY.RUN_MIRA_SCAN.STARTED",
                "**Scanning** Agent Management platform {{infrastructure}}",
                "infrastructure",
                request.infrastructureName()
            ),
            result -> translate(
                context,
                "COBUILD.ACTIVITY.RUN_MIRA_SCAN.COMPLETED",
                "**Scan completed** for Agent Management platform {{infrastructure}} ({{status}})",
                "infrastructure",
                request.infrastructureName(),
                "status",
                String.valueOf(result.operationStatus)
            )
        );
    }

    @Override
    public DamInfraScanResult execute(ToolExecutionContext context, Request request) throws Exception {
        ComiraGetAgentMetadataTool.requireMiraConversation(context);
        AgentManagementUtils.failIfNotAgentManagement();
        // Both checks must pass before anything is launched. A platform without write permission,
        // or one that cannot scan, stops the call here.
        try (var ignored = transactionService.beginRead()) {
            var infra = infrasDAO.getMandatoryUnsafe(request.infrastructureName());
            permissionsService.checkInfraWrite(context.authCtx(), infra);
            // A platform that cannot scan is rejected with a validation error rather than being
            // passed to the scan service.
            if (!infra.canScan()) {
                throw new CobuildToolValidationException("This platform does not support discovery scans.");
            }
        }
        var launch = scanService.startScan(context.authCtx(), request.infrastructureName());
        FutureResponse<DamInfraScanResult> response = launch.response();
        // A response that is already complete is used as returned. Otherwise the call blocks until
        // the future history holds a final response for the operation's key.
        if (!response.isCompleted()) {
            response = futureHistoryService.waitForFinalResponse(launch.operation().futureHistoryKey);
        }
        // Both a null final response and a response with a null result become an error, so a
        // successful call always returns a non-null DamInfraScanResult.
        if (response == null || response.result == null) {
            throw new CobuildToolValidationException("The scan completed without an available result. Check platform operations.");
        }
        return response.result;
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, DamInfraScanResult result) {
        return CobuildWt1Event.NO_EVENT;
    }
}
