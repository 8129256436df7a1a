/*
 * Exposes the public HTTP endpoints that launch, validate, search, inspect and abort DAM
 * operations on infrastructures and their agents. Every endpoint handler first checks the feature
 * flag and resolves the caller's auth context. Most then open a short read transaction to load the
 * infra and agent, check permissions and check capability. Where work is launched, the service
 * call happens after that transaction closes, and the handler answers 202 Accepted with the
 * launch's future response. The two abort endpoints fetch the operation inside the transaction and
 * then share one private helper that cancels the backing job and updates registry and runtime
 * status.
 */
package com.daltetra.dip.server.api.mira;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.MiraFeatureFlag;
import com.daltetra.dip.futures.FutureHistoryService;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.llm.logging.InteractionLoggingDatasetHelper;
import com.daltetra.dip.mira.CanaryRunService;
import com.daltetra.dip.mira.InfraScanService;
import com.daltetra.dip.mira.LogFetchDatasetSetupService;
import com.daltetra.dip.mira.LogFetchService;
import com.daltetra.dip.mira.MiraAgentRuntimeStatusService;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraAgentsService;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraOperationsRegistry;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.OperationalMetricsFetchService;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.operations.DamCanaryRunResult;
import com.daltetra.dip.mira.operations.DamInfraScanResult;
import com.daltetra.dip.mira.operations.DamLogFetchOperation;
import com.daltetra.dip.mira.operations.DamOperation;
import com.daltetra.dip.mira.operations.DamOperationStatus;
import com.daltetra.dip.mira.operations.DamOperationalMetricsFetchOperation;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dss.shadelib.reactor.core.publisher.Flux;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller rooted at /publicapi; streamJSONArray, used by the search endpoint, is inherited from
 * PublicAPIControllerBase.
 */
@Controller
@RequestMapping("/publicapi")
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
    private LogFetchDatasetSetupService logFetchDatasetSetupService;

    /**
     * Registry of DAM operations, looked up by infra name and operation id, optionally scoped to
     * an agent; also converts operations to their public status and result shapes and marks them
     * aborted.
     */
    @Autowired
    private MiraOperationsRegistry operationsRegistry;

    @Autowired
    private MiraAgentRuntimeStatusService runtimeStatusService;

    /**
     * Used with futureService only by the private abort helper, to find and cancel the job behind
     * a queued or running operation.
     */
    @Autowired
    private FutureHistoryService futureHistoryService;

    @Autowired
    private FutureService futureService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private PublicMiraOperationSearchService operationSearchService;

    /**
     * Starts a scan; the caller needs write permission on the infra, and the infra must report
     * canScan(), otherwise IllegalArgumentException is thrown before anything is launched.
     */
    @AuditedCall({"msgType", "publicapi-dam-infra-scan", "infraId", "${infraId}"})
    @RequestMapping(value = "/dam/infras/{infraId}/actions/scan", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<DamInfraScanResult> scanInfra(HttpServletRequest req, HttpServletResponse resp,
                                                        @PathVariable String infraId) throws Exception {
        // Checked before the auth lookup, so a disabled feature fails without touching credentials
        // or storage.
        MiraFeatureFlag.failIfDisabled();
        // The caller's auth context is reused for the permission checks and handed to the
        // launching service.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // The read transaction covers only lookup and checks; try-with-resources closes it before
        // startScan runs.
        try (Transaction tx = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
            permissionsService.checkInfraWrite(authCtx, infra);
            if (!infra.canScan()) {
                throw new IllegalArgumentException("Scan is not supported for DAM infrastructure " + infraId);
            }
        }
        // Launched after the transaction has closed, so the scan service is not called while the
        // read transaction is open.
        InfraScanService.ScanLaunch launch = infraScanService.startScan(authCtx, infraId);
        // 202 Accepted signals that the work has been launched, not finished; the body carries the
        // future used to track it.
        resp.setStatus(HttpServletResponse.SC_ACCEPTED);
        return launch.response();
    }

    /**
     * Runs uptime tests for the whole infra or for chosen agents. Example: body
     * {"agentIds":["a","b"]} checks a and b, then launches with the set {a,b}; no body, or a null
     * or empty list, takes the two-argument overload.
     */
    @AuditedCall({"msgType", "publicapi-dam-infra-uptime-tests-run", "infraId", "${infraId}"})
    @RequestMapping(value = "/dam/infras/{infraId}/actions/run-uptime-tests", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<DamCanaryRunResult> runUptimeTests(HttpServletRequest req, HttpServletResponse resp,
                                                             @PathVariable String infraId,
                                                             @RequestBody(required = false) AgentIdsRequest request) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // Normalises a missing body or an explicit null list to an empty list, so the loop and the
        // overload choice below need no null checks.
        List<String> selectedAgentIds = request != null && request.agentIds != null ? request.agentIds : List.of();
        try (Transaction tx = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
            permissionsService.checkInfraWrite(authCtx, infra);
            // The infra-level capability is checked before any per-agent check, so an unsupported
            // infra fails without loading agents.
            if (!infra.supportsCanaryQueries()) {
                throw new IllegalArgumentException("Uptime tests are not supported for DAM infrastructure " + infraId);
            }
            // Each listed agent must exist, be readable by the caller and support canary queries;
            // the first failure aborts the request, and no run starts.
            for (String agentId : selectedAgentIds) {
                KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraId, agentId);
                permissionsService.checkAgentRead(authCtx, infra, agent);
                if (!infra.supportsCanaryQueriesForAgent(agent)) {
                    throw new IllegalArgumentException("Uptime tests are not supported for DAM agent " + agentId);
                }
            }
        }
        // Set.copyOf collapses duplicate ids, so ["a","a"] launches with {a}.
        CanaryRunService.CanaryRunLaunch launch = selectedAgentIds.isEmpty()
            ? canaryRunService.startCanaryRun(authCtx, infraId)
            : canaryRunService.startCanaryRun(authCtx, infraId, Set.copyOf(selectedAgentIds));
        resp.setStatus(HttpServletResponse.SC_ACCEPTED);
        return launch.response();
    }

    /**
     * Queues a log fetch for one agent; it requires admin permission on that agent and that the
     * infra gives no reason for log fetch to be disabled.
     */
    @AuditedCall({"msgType", "publicapi-dam-agent-log-fetch", "infraId", "${infraId}", "agentId", "${agentId}"})
    @RequestMapping(value = "/dam/infras/{infraId}/agents/{agentId}/actions/fetch-logs", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<Void> fetchLogs(HttpServletRequest req, HttpServletResponse resp,
                                          @PathVariable String infraId,
                                          @PathVariable String agentId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction tx = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraId, agentId);
            permissionsService.checkAgentAdmin(authCtx, infra, agent);
            // A null reason means log fetch is allowed; a non-null reason's message is appended to
            // the error after the agent description.
            KnownAgent.LogFetchDisabledReason disabledReason = infra.getLogFetchDisabledReason(agent);
            if (disabledReason != null) {
                throw new IllegalArgumentException("Log fetch is not available for Agent Management agent "
                    + KnownAgent.describeAgent(agent) + ". " + disabledReason.message);
            }
        }
        LogFetchService.FetchLaunch launch = logFetchService.queueLogFetch(authCtx, infraId, agentId);
        resp.setStatus(HttpServletResponse.SC_ACCEPTED);
        return launch.response();
    }

    /**
     * Validates a log fetch configuration under agent admin permission; the configuration passed
     * on is null when the body or its configuration field is absent.
     */
    @AuditedCall({"msgType", "publicapi-dam-agent-log-fetch-validate", "infraId", "${infraId}", "agentId", "${agentId}"})
    @RequestMapping(value = "/dam/infras/{infraId}/agents/{agentId}/log-fetch/actions/validate", method = RequestMethod.POST)
    @ResponseBody
    public LogFetchValidationResponse validateLogFetch(HttpServletRequest req,
                                                       @PathVariable String infraId,
                                                       @PathVariable String agentId,
                                                       @RequestBody(required = false) LogFetchValidationRequest request) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction tx = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraId, agentId);
            permissionsService.checkAgentAdmin(authCtx, infra, agent);
        }
        // Runs outside the transaction; an invalid configuration can only be reported by this call
        // throwing.
        logFetchService.validateConfiguration(authCtx, infraId, agentId, request == null ? null : request.configuration);
        // Reached only when validation returned normally, so the response always carries
        // valid=true.
        return new LogFetchValidationResponse();
    }

    /**
     * Queues a platform operational metrics fetch; the caller needs agent admin permission and the
     * infra must allow the fetch for that agent.
     */
    @AuditedCall({"msgType", "publicapi-dam-agent-platform-operational-metrics-fetch", "infraId", "${infraId}", "agentId", "${agentId}"})
    @RequestMapping(value = "/dam/infras/{infraId}/agents/{agentId}/actions/fetch-platform-operational-metrics", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<Void> fetchPlatformOperationalMetrics(HttpServletRequest req, HttpServletResponse resp,
                                                                @PathVariable String infraId,
                                                                @PathVariable String agentId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction tx = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraId, agentId);
            permissionsService.checkAgentAdmin(authCtx, infra, agent);
            if (!infra.canStartOperationalMetricsFetchForAgent(agent)) {
                throw new IllegalArgumentException("Platform operational metrics fetch is not supported for DAM agent " + agentId);
            }
        }
        OperationalMetricsFetchService.FetchLaunch launch = operationalMetricsFetchService.queueOperationalMetricsFetch(authCtx, infraId, agentId);
        resp.setStatus(HttpServletResponse.SC_ACCEPTED);
        return launch.response();
    }

    /**
     * Creates the dataset that receives fetched logs and links it to the agent; the caller needs
     * both agent admin permission and WRITE_CONF on the target project.
     */
    @AuditedCall({"msgType", "publicapi-dam-agent-log-fetch-dataset-setup", "infraId", "${infraId}", "agentId", "${agentId}"})
    @RequestMapping(value = "/dam/infras/{infraId}/agents/{agentId}/actions/setup-log-fetch-dataset", method = RequestMethod.POST)
    @ResponseBody
    public LogFetchDatasetSetupResponse setupLogFetchDataset(HttpServletRequest req,
                                                             @PathVariable String infraId,
                                                             @PathVariable String agentId,
                                                             @RequestBody LogFetchDatasetSetupRequest request) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        // Blank counts as missing for all three fields (null, empty or whitespace-only), and this
        // check runs before any auth lookup or transaction.
        if (request == null || StringUtils.isBlank(request.projectKey) ||
            StringUtils.isBlank(request.datasetName) || StringUtils.isBlank(request.connectionName)) {
            throw new IllegalArgumentException("projectKey, datasetName and connectionName are required");
        }
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction tx = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraId, agentId);
            permissionsService.checkAgentAdmin(authCtx, infra, agent);
            // The project permission is checked on the key from the request body, so a caller
            // cannot set up a dataset in a project they cannot configure.
            projectsService.checkPerm(authCtx, request.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The same availability check as fetchLogs, so a dataset is never set up for an agent
            // whose log fetch is disabled.
            KnownAgent.LogFetchDisabledReason disabledReason = infra.getLogFetchDisabledReason(agent);
            if (disabledReason != null) {
                throw new IllegalArgumentException("Log fetch is not available for Agent Management agent "
                    + KnownAgent.describeAgent(agent) + ". " + disabledReason.message);
            }
        }
        // Blank selects NONE; any other value must match an enum constant name exactly, and an
        // unknown name makes Enum.valueOf throw IllegalArgumentException before the dataset is set
        // up.
        InteractionLoggingDatasetHelper.PartitioningTimeDimensionOption partitioning = StringUtils.isBlank(request.partitioningTimeDimension)
            ? InteractionLoggingDatasetHelper.PartitioningTimeDimensionOption.NONE
            : InteractionLoggingDatasetHelper.PartitioningTimeDimensionOption.valueOf(request.partitioningTimeDimension);
        // Runs after the read transaction has closed; it returns the updated agent, whose fields
        // fill the response.
        KnownAgent updated = logFetchDatasetSetupService.setupDataset(authCtx, infraId, agentId,
            request.projectKey, request.datasetName, request.connectionName, partitioning);
        // The result object is created with the response, so its fields can be assigned directly.
        LogFetchDatasetSetupResponse response = new LogFetchDatasetSetupResponse();
        response.result.infraId = updated.infrastructureName;
        response.result.agentId = updated.id;
        response.result.datasetId = updated.targetDatasetId;
        return response;
    }

    @AuditedCall({"msgType", "publicapi-dam-operations-search"})
    @RequestMapping(value = "/dam/operations/search", method = RequestMethod.POST)
    public void searchOperations(HttpServletRequest req, HttpServletResponse resp,
                                 @RequestBody PublicMiraOperationSearchService.OperationSearchRequest request) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // Flux.fromIterable wraps the search results so the inherited streamJSONArray can write
        // them element by element.
        streamJSONArray(resp, Flux.fromIterable(operationSearchService.search(authCtx, request)));
    }

    /**
     * Returns an operation's public status; agent read permission is enough, and the lookup is
     * scoped to the given agent, not just the infra.
     */
    @AuditedCall({"msgType", "publicapi-dam-agent-operation-get", "infraId", "${infraId}", "agentId", "${agentId}", "operationId", "${operationId}"})
    @RequestMapping(value = "/dam/infras/{infraId}/agents/{agentId}/operations/{operationId}", method = RequestMethod.GET)
    @ResponseBody
    public MiraOperationsRegistry.OperationStatus getAgentOperation(HttpServletRequest req,
                                                                    @PathVariable String infraId,
                                                                    @PathVariable String agentId,
                                                                    @PathVariable String operationId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction tx = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraId, agentId);
            permissionsService.checkAgentRead(authCtx, infra, agent);
            // The return happens inside the try, so the status is built while the transaction is
            // still open; the transaction is closed afterwards.
            return operationsRegistry.toPublicStatus(operationsRegistry.getMandatoryForAgent(infraId, agentId, operationId));
        }
    }

    /**
     * Same checks and lookup as getAgentOperation, but converts the operation to its public result
     * shape.
     */
    @AuditedCall({"msgType", "publicapi-dam-agent-operation-result-get", "infraId", "${infraId}", "agentId", "${agentId}", "operationId", "${operationId}"})
    @RequestMapping(value = "/dam/infras/{infraId}/agents/{agentId}/operations/{operationId}/result", method = RequestMethod.GET)
    @ResponseBody
    public MiraOperationsRegistry.OperationResult getAgentOperationResult(HttpServletRequest req,
                                                                          @PathVariable String infraId,
                                                                          @PathVariable String agentId,
                                                                          @PathVariable String operationId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction tx = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraId, agentId);
            permissionsService.checkAgentRead(authCtx, infra, agent);
            return operationsRegistry.toPublicResult(operationsRegistry.getMandatoryForAgent(infraId, agentId, operationId));
        }
    }

    /**
     * Aborting requires agent admin permission, stronger than the read permission needed to view
     * the operation.
     */
    @AuditedCall({"msgType", "publicapi-dam-agent-operation-abort", "infraId", "${infraId}", "agentId", "${agentId}", "operationId", "${operationId}"})
    @RequestMapping(value = "/dam/infras/{infraId}/agents/{agentId}/operations/{operationId}/actions/abort", method = RequestMethod.POST)
    @ResponseBody
    public ResponseMessage abortAgentOperation(HttpServletRequest req,
                                               @PathVariable String infraId,
                                               @PathVariable String agentId,
                                               @PathVariable String operationId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        DamOperation operation;
        try (Transaction tx = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraId, agentId);
            permissionsService.checkAgentAdmin(authCtx, infra, agent);
            // Fetched inside the transaction but aborted after it closes, so cancelling jobs and
            // updating status happen outside the read transaction.
            operation = operationsRegistry.getMandatoryForAgent(infraId, agentId, operationId);
        }
        abortOperation(authCtx, operation);
        return new ResponseMessage("Aborted DAM operation " + operationId);
    }

    /**
     * Infra-level lookup: infra read permission only, with no agent scoping on the operation.
     */
    @AuditedCall({"msgType", "publicapi-dam-operation-get", "infraId", "${infraId}", "operationId", "${operationId}"})
    @RequestMapping(value = "/dam/infras/{infraId}/operations/{operationId}", method = RequestMethod.GET)
    @ResponseBody
    public MiraOperationsRegistry.OperationStatus getOperation(HttpServletRequest req,
                                                               @PathVariable String infraId,
                                                               @PathVariable String operationId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction tx = transactionService.beginRead()) {
            permissionsService.checkInfraRead(authCtx, infrasDAO.getMandatoryUnsafe(infraId));
            // Built inside the open transaction, as in the agent-scoped variant.
            return operationsRegistry.toPublicStatus(operationsRegistry.getMandatory(infraId, operationId));
        }
    }

    /**
     * Same checks and lookup as getOperation, returning the public result shape.
     */
    @AuditedCall({"msgType", "publicapi-dam-operation-result-get", "infraId", "${infraId}", "operationId", "${operationId}"})
    @RequestMapping(value = "/dam/infras/{infraId}/operations/{operationId}/result", method = RequestMethod.GET)
    @ResponseBody
    public MiraOperationsRegistry.OperationResult getOperationResult(HttpServletRequest req,
                                                                     @PathVariable String infraId,
                                                                     @PathVariable String operationId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction tx = transactionService.beginRead()) {
            permissionsService.checkInfraRead(authCtx, infrasDAO.getMandatoryUnsafe(infraId));
            return operationsRegistry.toPublicResult(operationsRegistry.getMandatory(infraId, operationId));
        }
    }

    /**
     * Infra-level abort; it requires infra write permission, and Java resolves this name against
     * the private helper by parameter types.
     */
    @AuditedCall({"msgType", "publicapi-dam-operation-abort", "infraId", "${infraId}", "operationId", "${operationId}"})
    @RequestMapping(value = "/dam/infras/{infraId}/operations/{operationId}/actions/abort", method = RequestMethod.POST)
    @ResponseBody
    public ResponseMessage abortOperation(HttpServletRequest req,
                                          @PathVariable String infraId,
                                          @PathVariable String operationId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        DamOperation operation;
        try (Transaction tx = transactionService.beginRead()) {
            permissionsService.checkInfraWrite(authCtx, infrasDAO.getMandatoryUnsafe(infraId));
            operation = operationsRegistry.getMandatory(infraId, operationId);
        }
        abortOperation(authCtx, operation);
        return new ResponseMessage("Aborted DAM operation " + operationId);
    }

    /**
     * Acts only on QUEUED or RUNNING operations; operations in any other status are left as they
     * are, and the helper returns normally. The backing job is cancelled before the registry is
     * updated, then runtime status is updated only when the registry reports a real abort.
     */
    private void abortOperation(AuthCtx authCtx, DamOperation operation) throws Exception {
        if (operation.status == DamOperationStatus.QUEUED || operation.status == DamOperationStatus.RUNNING) {
            // A null history item, or one with a blank jobId, means there is no job to cancel; the
            // registry is still marked aborted below.
            FutureHistoryService.FutureHistoryItem item = futureHistoryService.getExactMatchOrNull(operation.futureHistoryKey);
            if (item != null && StringUtils.isNotBlank(item.jobId)) {
                futureService.abort(item.jobId, authCtx);
            }
            // False means the registry did not abort the operation, so the runtime status updates
            // below are skipped.
            boolean aborted = operationsRegistry.abortCurrentOperation(operation.infraName, operation.operationId, "DAM operation aborted");
            // Only log fetch and operational metrics fetch operations have runtime status to
            // update; other operation types stop after the registry update.
            if (aborted && operation instanceof DamLogFetchOperation) {
                DamLogFetchOperation logFetchOperation = (DamLogFetchOperation) operation;
                // Log fetch status is recorded per agent with the abort time in epoch
                // milliseconds.
                runtimeStatusService.updateLogFetchStatus(operation.infraName, logFetchOperation.agentId, DamOperationStatus.ABORTED, System.currentTimeMillis());
            } else if (aborted && operation instanceof DamOperationalMetricsFetchOperation) {
                DamOperationalMetricsFetchOperation metricsFetchOperation = (DamOperationalMetricsFetchOperation) operation;
                runtimeStatusService.updateOperationalMetricsFetchStatus(metricsFetchOperation, DamOperationStatus.ABORTED);
            }
        }
    }

    /**
     * Optional body for runUptimeTests; the list defaults to empty, and an explicit null is also
     * treated as empty by the handler.
     */
    @PartOfPublicAPI
    public static class AgentIdsRequest {
        public List<String> agentIds = new ArrayList<>();
    }

    /**
     * Body for setupLogFetchDataset; the first three fields are required and non-blank, while
     * partitioningTimeDimension may be blank, which selects NONE.
     */
    @PartOfPublicAPI
    public static class LogFetchDatasetSetupRequest {
        public String projectKey;
        public String datasetName;
        public String connectionName;
        public String partitioningTimeDimension;
    }

    /**
     * Wraps the setup result under a result field; it is created eagerly so the handler can fill
     * it without a null check.
     */
    @PartOfPublicAPI
    public static class LogFetchDatasetSetupResponse {
        public LogFetchDatasetSetupResult result = new LogFetchDatasetSetupResult();
    }

    /**
     * Identifies the infra, the agent and the created dataset, taken from the updated agent
     * returned by the setup service.
     */
    @PartOfPublicAPI
    public static class LogFetchDatasetSetupResult {
        public String infraId;
        public String agentId;
        public String datasetId;
    }

    /**
     * Optional body for validateLogFetch; a missing body and a null configuration both reach the
     * service as null.
     */
    @PartOfPublicAPI
    public static class LogFetchValidationRequest {
        public MiraAgentsService.AgentConfiguration configuration;
    }

    /**
     * valid defaults to true and is never set to false in this class.
     */
    @PartOfPublicAPI
    public static class LogFetchValidationResponse {
        public boolean valid = true;
    }

    /**
     * Pairs an operation's public status with a flag saying whether the launch attached to an
     * existing operation.
     */
    @PartOfPublicAPI
    public static class OperationLaunchResponse {
        public MiraOperationsRegistry.OperationStatus operation;
        public boolean attachedToExistingOperation;
    }

    /**
     * Static so that code outside this controller can build the response; the flag is copied
     * exactly as given, and the status comes from the registry's static converter.
     */
    public static OperationLaunchResponse toOperationLaunchResponse(DamOperation operation, boolean attachedToExistingOperation) {
        OperationLaunchResponse response = new OperationLaunchResponse();
        response.operation = MiraOperationsRegistry.toPublicStatus(operation);
        response.attachedToExistingOperation = attachedToExistingOperation;
        return response;
    }
}
