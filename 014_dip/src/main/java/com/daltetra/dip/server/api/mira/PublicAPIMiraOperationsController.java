/*
 * Serves the agent-management operation endpoints of the public API: searching operations, reading
 * an operation's status or result, and aborting it, either for one agent on a platform or for the
 * platform as a whole. Every handler first calls AgentManagementUtils.failIfNotAgentManagement,
 * then resolves the caller's AuthCtx from the request, then does its lookups and permission checks
 * inside a read transaction. Read handlers localize the operation's messages to the caller's
 * language before converting it to its public form. Abort handlers close the transaction before
 * aborting, through either the canary run service or the private abortOperation helper. Public
 * request and response shapes and a static builder for OperationLaunchResponse are declared here
 * too.
 */
package com.daltetra.dip.server.api.mira;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.futures.FutureHistoryService;
import com.daltetra.dip.llm.logging.InteractionLoggingDatasetHelper;
import com.daltetra.dip.mira.AutomaticAgentMonitoringService;
import com.daltetra.dip.mira.CanaryRunService;
import com.daltetra.dip.mira.InfraScanService;
import com.daltetra.dip.mira.LogFetchService;
import com.daltetra.dip.mira.MiraAgentRuntimeStatusService;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraAgentsService;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraOperationMessageService;
import com.daltetra.dip.mira.MiraOperationsRegistry;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.OperationalMetricsFetchService;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.operations.DamCanaryRunOperation;
import com.daltetra.dip.mira.operations.DamLogFetchOperation;
import com.daltetra.dip.mira.operations.DamOperation;
import com.daltetra.dip.mira.operations.DamOperationStatus;
import com.daltetra.dip.mira.operations.DamOperationalMetricsFetchOperation;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPIMiraOperationsController extends PublicAPIControllerBase {

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private MetaAuthService authService;
    @Autowired
    private MiraInfrasDAO infrasDAO;
    @Autowired
    private MiraAgentsDAO agentsDAO;
    @Autowired
    private MiraPermissionsService permissionsService;
    @Autowired
    private InfraScanService infraScanService;
    @Autowired
    private CanaryRunService canaryRunService;
    @Autowired
    private LogFetchService logFetchService;
    @Autowired
    private OperationalMetricsFetchService operationalMetricsFetchService;
    @Autowired
    private AutomaticAgentMonitoringService automaticAgentMonitoringService;
    /**
     * Holds operations by platform and operation id; handlers fetch operations from it and the
     * abort helper asks it to mark one aborted.
     */
    @Autowired
    private MiraOperationsRegistry operationsRegistry;
    @Autowired
    private MiraOperationMessageService operationMessageService;
    @Autowired
    private UserSettingsService userSettingsService;
    @Autowired
    private MiraAgentRuntimeStatusService runtimeStatusService;
    @Autowired
    private FutureHistoryService futureHistoryService;
    @Autowired
    private PublicMiraOperationSearchService operationSearchService;
    @Autowired
    private PublicMiraAgentSearchService agentSearchService;
    @Autowired
    private MiraAgentsService agentsService;

    /**
     * Public reply shape pairing an operation's public status with the attachedToExistingOperation
     * flag given to toOperationLaunchResponse.
     */
    @PartOfPublicAPI
    public static class OperationLaunchResponse {
        public MiraOperationsRegistry.OperationStatus operation;
        public boolean attachedToExistingOperation;
    }

    @AuditedCall({ "msgType", "agent-management-operations-list" })
    @RequestMapping(value = "/publicapi/agent-management/operations/search", method = RequestMethod.POST)
    public @ResponseBody PublicMiraOperationSearchService.OperationSearchResult searchOperations(HttpServletRequest req,
            @RequestBody PublicMiraOperationSearchService.OperationSearchRequest request) throws Exception {
        // Called first, ahead of resolving credentials, as in every handler here.
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // No transaction is opened here; permission handling is left to the search service, which
        // receives the caller's context.
        return operationSearchService.search(authCtx, request);
    }

    @AuditedCall({ "msgType", "agent-management-operation-get", "platformId", "${platformId}", "agentId", "${agentId}", "operationId", "${operationId}" })
    @RequestMapping(value = "/publicapi/agent-management/platforms/{platformId}/agents/{agentId}/operations/{operationId}", method = RequestMethod.GET)
    public @ResponseBody MiraOperationsRegistry.OperationStatus getAgentOperation(HttpServletRequest req,
            @PathVariable String platformId,
            @PathVariable String agentId,
            @PathVariable String operationId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // The read transaction spans lookups, permission check and localization, and
        // try-with-resources closes it even when one of them throws; the variable exists only for
        // that scope.
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(platformId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(platformId, agentId);
            permissionsService.checkAgentRead(authCtx, infra, agent);
            // Fetching by agent ties the operation to the agent that was just permission-checked,
            // not to any operation on the platform.
            DamOperation operation = operationsRegistry.getMandatoryForAgent(platformId, agent, operationId);
            // The return value of localize is not used, so the conversion below relies on localize
            // having changed the operation itself, using the language from the caller's user
            // settings.
            operationMessageService.localize(operation, userSettingsService.getLangForUser(authCtx.getIdentifier()));
            // The status form comes from a static converter, while the result endpoints use the
            // registry instance's toPublicResult.
            return MiraOperationsRegistry.toPublicStatus(operation);
        }
    }

    /**
     * Same lookup and check sequence as getAgentOperation, returning the result form instead of
     * the status; it is audited under the same msgType.
     */
    @AuditedCall({ "msgType", "agent-management-operation-get", "platformId", "${platformId}", "agentId", "${agentId}", "operationId", "${operationId}" })
    @RequestMapping(value = "/publicapi/agent-management/platforms/{platformId}/agents/{agentId}/operations/{operationId}/result", method = RequestMethod.GET)
    public @ResponseBody MiraOperationsRegistry.OperationResult getAgentOperationResult(HttpServletRequest req,
            @PathVariable String platformId,
            @PathVariable String agentId,
            @PathVariable String operationId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(platformId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(platformId, agentId);
            permissionsService.checkAgentRead(authCtx, infra, agent);
            DamOperation operation = operationsRegistry.getMandatoryForAgent(platformId, agent, operationId);
            operationMessageService.localize(operation, userSettingsService.getLangForUser(authCtx.getIdentifier()));
            return operationsRegistry.toPublicResult(operation);
        }
    }

    @AuditedCall({ "msgType", "agent-management-operation-abort", "platformId", "${platformId}", "agentId", "${agentId}", "operationId", "${operationId}" })
    @RequestMapping(value = "/publicapi/agent-management/platforms/{platformId}/agents/{agentId}/operations/{operationId}/actions/abort", method = RequestMethod.POST)
    public @ResponseBody ResponseMessage abortAgentOperation(HttpServletRequest req,
            @PathVariable String platformId,
            @PathVariable String agentId,
            @PathVariable String operationId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // Declared outside the try block so it is still in scope once the read transaction has
        // closed and the abort runs.
        DamOperation operation;
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(platformId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(platformId, agentId);
            // Aborting requires admin rights on the path's agent, not just read rights.
            permissionsService.checkAgentAdmin(authCtx, infra, agent);
            operation = operationsRegistry.getMandatoryForAgent(platformId, agent, operationId);
            // An operation may list several agents; the caller must also be admin on each indexed
            // agent, so admin rights on the path's agent alone do not let it abort an operation
            // that covers agents it does not administer.
            for (String targetAgentId : operation.indexedAgentIds()) {
                permissionsService.checkAgentAdmin(authCtx, infra, agentsDAO.getMandatoryUnsafe(platformId, targetAgentId));
            }
        }
        // Runs outside the read transaction; the helper does nothing for operations that are not
        // QUEUED or RUNNING, yet the success message below is returned either way.
        abortOperation(authCtx, operation);
        return new ResponseMessage("Aborted Agent Management operation " + operationId);
    }

    /**
     * Platform-scoped read: needs read permission on the platform and fetches the operation by
     * platform and id with no agent involved.
     */
    @AuditedCall({ "msgType", "agent-management-operation-get", "platformId", "${platformId}", "operationId", "${operationId}" })
    @RequestMapping(value = "/publicapi/agent-management/platforms/{platformId}/operations/{operationId}", method = RequestMethod.GET)
    public @ResponseBody MiraOperationsRegistry.OperationStatus getOperation(HttpServletRequest req,
            @PathVariable String platformId,
            @PathVariable String operationId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction ignored = transactionService.beginRead()) {
            permissionsService.checkInfraRead(authCtx, infrasDAO.getMandatoryUnsafe(platformId));
            DamOperation operation = operationsRegistry.getMandatory(platformId, operationId);
            operationMessageService.localize(operation, userSettingsService.getLangForUser(authCtx.getIdentifier()));
            return MiraOperationsRegistry.toPublicStatus(operation);
        }
    }

    /**
     * Same sequence as getOperation, returning the result form of the operation.
     */
    @AuditedCall({ "msgType", "agent-management-operation-get", "platformId", "${platformId}", "operationId", "${operationId}" })
    @RequestMapping(value = "/publicapi/agent-management/platforms/{platformId}/operations/{operationId}/result", method = RequestMethod.GET)
    public @ResponseBody MiraOperationsRegistry.OperationResult getOperationResult(HttpServletRequest req,
            @PathVariable String platformId,
            @PathVariable String operationId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction ignored = transactionService.beginRead()) {
            permissionsService.checkInfraRead(authCtx, infrasDAO.getMandatoryUnsafe(platformId));
            DamOperation operation = operationsRegistry.getMandatory(platformId, operationId);
            operationMessageService.localize(operation, userSettingsService.getLangForUser(authCtx.getIdentifier()));
            return operationsRegistry.toPublicResult(operation);
        }
    }

    @AuditedCall({ "msgType", "agent-management-operation-abort", "platformId", "${platformId}", "operationId", "${operationId}" })
    @RequestMapping(value = "/publicapi/agent-management/platforms/{platformId}/operations/{operationId}/actions/abort", method = RequestMethod.POST)
    public @ResponseBody ResponseMessage abortOperation(HttpServletRequest req,
            @PathVariable String platformId,
            @PathVariable String operationId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        DamOperation operation;
        try (Transaction ignored = transactionService.beginRead()) {
            // The operation is fetched before any permission check because its type decides which
            // check applies.
            operation = operationsRegistry.getMandatory(platformId, operationId);
            // Only non-canary operations get the infra write check here; for canary runs the
            // caller's context goes to canaryRunService.abortRun instead.
            if (!(operation instanceof DamCanaryRunOperation)) {
                permissionsService.checkInfraWrite(authCtx, infrasDAO.getMandatoryUnsafe(platformId));
            }
        }
        // The pattern match binds canaryRun for the canary path; every other type goes through the
        // shared helper and its status guard.
        if (operation instanceof DamCanaryRunOperation canaryRun) {
            canaryRunService.abortRun(authCtx, canaryRun);
        } else {
            abortOperation(authCtx, operation);
        }
        return new ResponseMessage("Aborted Agent Management operation " + operationId);
    }

    /**
     * Acts only on QUEUED or RUNNING operations, so any other status is a silent no-op. It first
     * stops the backing job when the future history has one for the operation, then asks the
     * registry to abort, and only if the registry reports true does it record ABORTED in the
     * runtime status for log-fetch or metrics-fetch operations.
     */
    private void abortOperation(AuthCtx authCtx, DamOperation operation) throws Exception {
        if (operation.status == DamOperationStatus.QUEUED || operation.status == DamOperationStatus.RUNNING) {
            // A null result means no history item matches the key; then only the registry abort
            // below takes place.
            FutureHistoryService.FutureHistoryItem item = futureHistoryService.getExactMatchOrNull(operation.futureHistoryKey);
            // A blank jobId means there is no job to stop, so the future history is left
            // untouched.
            if (item != null && StringUtils.isNotBlank(item.jobId)) {
                futureHistoryService.abort(item, authCtx);
            }
            // The returned flag guards the status updates below, so ABORTED is recorded only when
            // the registry actually aborted the operation.
            boolean aborted = operationsRegistry.abortCurrentOperation(operation.infraName, operation.operationId, "Agent Management operation aborted");
            if (aborted && operation instanceof DamLogFetchOperation logFetchOperation) {
                // Log-fetch status is keyed by infra and agent and stamped with the current time
                // in epoch milliseconds.
                runtimeStatusService.updateLogFetchStatus(operation.infraName, logFetchOperation.agentId, DamOperationStatus.ABORTED, System.currentTimeMillis());
            } else if (aborted && operation instanceof DamOperationalMetricsFetchOperation metricsFetchOperation) {
                // Metrics-fetch status is updated from the operation object itself; operation
                // types other than these two get no runtime status update.
                runtimeStatusService.updateOperationalMetricsFetchStatus(metricsFetchOperation, DamOperationStatus.ABORTED);
            }
        }
    }

    /**
     * Public and static, so it needs no controller instance; it converts with the same
     * toPublicStatus used by the status endpoints.
     */
    public static OperationLaunchResponse toOperationLaunchResponse(DamOperation operation, boolean attachedToExistingOperation) {
        OperationLaunchResponse response = new OperationLaunchResponse();
        response.operation = MiraOperationsRegistry.toPublicStatus(operation);
        response.attachedToExistingOperation = attachedToExistingOperation;
        return response;
    }

    @PartOfPublicAPI
    public static class AgentIdsRequest {
        /**
         * Starts as an empty list, so a request body omitting agentIds yields an empty list rather
         * than null.
         */
        public List<String> agentIds = new ArrayList<>();
    }

    @PartOfPublicAPI
    public static class MonitoringSetupRequest {
        public String projectKey;
        public String connectionName;
        public InteractionLoggingDatasetHelper.PartitioningTimeDimensionOption partitioningTimeDimension;
        public String pricingProviderId;
        /**
         * Both flags default to true, so a body that omits them opts in; the remaining fields
         * default to null.
         */
        public boolean runFirstFetch = true;
        public boolean includeInCanaryScan = true;
    }
}
