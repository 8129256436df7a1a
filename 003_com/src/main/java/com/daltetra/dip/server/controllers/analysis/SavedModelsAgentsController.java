/*
 * Serves the HTTP endpoints for agent saved models: saving a model, activating, deleting and
 * duplicating versions, creating Python, plugin and tools-using agents, reading agent logs,
 * running a test completion, and listing registered agent types. Each handler first resolves the
 * user and checks a project privilege inside a transaction, then hands the work to the saved-model
 * or agent services. Edit handlers do the check and the change in one write transaction and commit
 * it with a message. Creation handlers check inside a short read transaction, create outside it,
 * and emit their own success or failure audit events.
 */
package com.daltetra.dip.server.controllers.analysis;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.llm.LLMSMMgmtService;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModel.SavedModelInlineVersion;
import com.daltetra.dip.dao.SavedModel.SavedModelType;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.exceptions.ExceptionWithLogTail;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMAuditHelper;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.governance.GuardrailsPipelineUtils;
import com.daltetra.dip.llm.langchain.PythonLLMServerKernelPool;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClient.CompletionSettings;
import com.daltetra.dip.llm.online.LLMClient.LLMMeshTraceSpan;
import com.daltetra.dip.llm.online.LLMClient.SimpleCompletionResponseOrError;
import com.daltetra.dip.llm.online.LLMClient.SingleCompletionQuery;
import com.daltetra.dip.llm.online.LLMClientFactory;
import com.daltetra.dip.llm.online.NonParallelLLMClient;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsage.LLMUsageType;
import com.daltetra.dip.resourceusage.ComputeResourceUsageReportingService;
import com.daltetra.dip.savedmodels.SavedModelsAgentsService;
import com.daltetra.dip.savedmodels.agents.AgentTypesRegistry;
import com.daltetra.dip.savedmodels.agents.CustomAgentDesc;
import com.daltetra.dip.savedmodels.agents.CustomAgentMeta;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Most handlers follow one order: resolve the user, check a project privilege while a transaction
 * is open, then call a service. Audit comes either from the AuditedCall annotation or from the
 * handler itself when it is marked AuditInline.
 */
@Controller
public class SavedModelsAgentsController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private SavedModelsCRUDService service;

    @Autowired
    private LLMSMMgmtService llmsmService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private SavedModelsDAO savedModelsDAO;

    @Autowired
    private SavedModelsAgentsService savedModelsAgentsService;

    @Autowired
    private PermissionsService permissionsService;

    @Autowired
    private ComputeResourceUsageReportingService cruReportingService;

    /**
     * Used only by saveInline, to drop the Python kernels of a model once its new definition is
     * committed.
     */
    @Autowired
    private PythonLLMServerKernelPool pythonLLMServerKernelPool;

    /**
     * Overwrites an existing agent saved model with the full definition sent by the client. The
     * project and id are read from the submitted model itself, not from separate parameters.
     */
    @RequestMapping("/api/savedmodels/agents/save")
    public void saveInline(HttpServletRequest req, HttpServletResponse resp, @RequestParam SavedModel savedModel) throws Exception {
        try (RWTransaction rwt = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // The permission is checked against the project key inside the submitted body, so it
            // covers the project that the save will write into.
            projectsService.checkPerm(authCtx, savedModel.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The result is discarded; the lookup only runs before the save, so the save goes
            // ahead only when looking up the existing model by project key and id returns without
            // throwing.
            service.getMandatory(savedModel.projectKey, savedModel.id);

            savedModelsDAO.save(savedModel);

            rwt.commit("Saved Agent of type " + savedModel.savedModelType + ": " + savedModel.id);
        }
        // Runs after the try block, so it happens only once the commit has succeeded and the
        // transaction is closed. If anything inside the try throws, the kernels are left as they
        // are.
        pythonLLMServerKernelPool.invalidateKernels(savedModel.projectKey, savedModel.id);
    }

    /**
     * The placeholders in the audit annotation take their values from the request parameters of
     * the same name.
     */
    @AuditedCall({"msgType", "savedmodel-set-active", "projectKey", "${projectKey}", "modelId", "${savedModelId}", "version", "${newActiveVersion}"})
    @RequestMapping("/api/savedmodels/agents/set-active")
    public void agentModelSetActive(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String savedModelId,
            @RequestParam String newActiveVersion) throws Exception {
        // The permission check, the lookup and the version change share one write transaction. If
        // any step throws before the commit, closing the resource ends the transaction without
        // committing it.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            SavedModel sm = service.getMandatory(projectKey, savedModelId);

            llmsmService.setAgentVersionActive(sm, newActiveVersion);

            t.commit("Set active version of " + projectKey + "." + savedModelId + " to " + newActiveVersion);
        }
    }

    @AuditedCall({"msgType", "savedmodel-delete-versions", "projectKey", "${projectKey}", "modelId", "${savedModelId}", "versions", "${versions}"})
    @RequestMapping("/api/savedmodels/agents/delete-versions")
    public void inlineModelDeleteVersions(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String savedModelId,
            @RequestParam String versions
            ) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            SavedModel sm = service.getMandatory(projectKey, savedModelId);

            // The versions parameter is a JSON array of version ids. For example, ["v1","v2"]
            // gives a list of two, and each is deleted in that order.
            ArrayList<String> versionsList = JSON.parse(versions, new TypeToken<ArrayList<String>>(){});

            // All deletions run in the same transaction. If one throws partway through the loop,
            // the commit is never reached.
            for (String version: versionsList) {
                llmsmService.deleteAgentVersion(sm, version);
            }

            // The count in the commit message is the size of the parsed list. Repeated ids are
            // each counted.
            t.commit("Deleted " + versionsList.size() + " versions from " + projectKey + "." + savedModelId);
        }
    }

    @AuditedCall({"msgType", "savedmodel-duplicate-versions", "projectKey", "${projectKey}", "modelId", "${savedModelId}",
            "versionIdToCopy", "${versionIdToCopy}", "newVersionId", "${newVersionId}"})
    @RequestMapping(value = "/api/savedmodels/agents/duplicate-version", method=RequestMethod.POST)
    @ResponseBody
    public FullModelId inlineModelDuplicateVersion(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String savedModelId,
            @RequestParam String versionIdToCopy,
            @RequestParam String newVersionId
            ) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // Here the permission is checked from the request before the user context is resolved.
            // The user context is needed because the duplication service takes it.
            AuthCtx authCtx = authService.getMandatoryUser(req);

            SavedModel sm = service.getMandatory(projectKey, savedModelId);
            FullModelId fullModelId = llmsmService.duplicateAgentVersion(authCtx, sm, versionIdToCopy, newVersionId);

            // The message uses the version id reported back by the service in the returned
            // FullModelId, next to the requested source id.
            t.commit("Duplicated " + versionIdToCopy + " to " + fullModelId.getSavedModelVersionID() + " in " + projectKey + "." + savedModelId);

            // The return sits inside the try, so the commit has already run when the id goes back
            // to the client.
            return fullModelId;
        }
    }

    /**
     * Marked AuditInline because it writes its own agent-create events, both on success and on
     * failure.
     */
    @ResponseBody
    @AuditInline
    @RequestMapping(value="/api/savedmodels/agents/create-python", method=RequestMethod.POST)
    public SavedModel createPythonAgent(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String name,
            @RequestParam(required=false, defaultValue="") String zoneId
            ) throws Exception {

        // This check runs before the audited try block, so an empty name is rejected without a
        // failure audit event.
        checkNotEmpty(name, "Name of Saved Model can not be empty");

        try {
            AuthCtx authCtx;
            // The read transaction covers only the user and permission check. It is closed before
            // the creation service is called.
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
                projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            }

            // When the client sends no zoneId, the default is the empty string.
            SavedModel sm = savedModelsAgentsService.createAgent(authCtx, projectKey, SavedModelType.PYTHON_AGENT, name, zoneId);

            auditTrailService.generic("agent-create")
                .with("projectKey", projectKey)
                .with("modelId", sm.id)
                .with("type", SavedModelType.PYTHON_AGENT.toString())
                .emit();

            return sm;
        } catch (Exception e) {
            // The failure event records the requested name, because no model id exists when
            // creation fails. The exception is then rethrown unchanged.
            auditTrailService.failure("agent-create", e)
                .with("projectKey", projectKey)
                .with("name", name)
                .with("type", SavedModelType.PYTHON_AGENT.toString())
                .emit();
            throw e;
        }
    }

    /**
     * Same flow as createPythonAgent, but the client picks the plugin agent type. That type is
     * passed to the service, while the audit events always record PLUGIN_AGENT.
     */
    @ResponseBody
    @AuditInline
    @RequestMapping(value="/api/savedmodels/agents/create-plugin", method=RequestMethod.POST)
    public SavedModel createPluginAgent(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String type,
            @RequestParam String name,
            @RequestParam(required=false, defaultValue="") String zoneId
            ) throws Exception {

        checkNotEmpty(name, "Name of Saved Model can not be empty");

        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
                projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            }

            // The service creates both the model and its first version in one call.
            SavedModel sm = savedModelsAgentsService.createPluginAgentAndVersion(authCtx, projectKey, type, name, zoneId);

            auditTrailService.generic("agent-create")
                .with("projectKey", projectKey)
                .with("modelId", sm.id)
                .with("type", SavedModelType.PLUGIN_AGENT.toString())
                .emit();

            return sm;
        } catch (Exception e) {
            auditTrailService.failure("agent-create", e)
                .with("projectKey", projectKey)
                .with("name", name)
                .with("type", SavedModelType.PLUGIN_AGENT.toString())
                .emit();
            throw e;
        }
    }

    /**
     * Same flow as the other creation handlers, for tools-using agents, which are also created
     * together with a first version.
     */
    @ResponseBody
    @AuditInline
    @RequestMapping(value="/api/savedmodels/agents/create-tools-using", method=RequestMethod.POST)
    public SavedModel createToolsUsingAgent(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String name,
            @RequestParam(required=false, defaultValue="") String zoneId
            ) throws Exception {

        checkNotEmpty(name, "Name of Saved Model can not be empty");

        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
                projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            }

            SavedModel sm = savedModelsAgentsService.createToolsUsingAgentAndVersion(authCtx, projectKey, name, zoneId);

            auditTrailService.generic("agent-create")
                .with("projectKey", projectKey)
                .with("modelId", sm.id)
                .with("type", SavedModelType.TOOLS_USING_AGENT.toString())
                .emit();

            return sm;
        } catch (Exception e) {
            auditTrailService.failure("agent-create", e)
                .with("projectKey", projectKey)
                .with("name", name)
                .with("type", SavedModelType.TOOLS_USING_AGENT.toString())
                .emit();
            throw e;
        }
    }

    /**
     * Adds a version to an existing agent. The version content arrives as JSON in initialData.
     */
    @RequestMapping(value="/api/savedmodels/agents/create-version", method=RequestMethod.POST)
    @ResponseBody
    public FullModelId createAgentVersion(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String smId,
            @RequestParam String versionId,
            @RequestParam String initialData) throws Exception {

        AuthCtx authCtx;
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            // The model is read from the DAO while the read transaction is open. Version creation
            // then runs after that transaction is closed.
            sm = savedModelsDAO.getMandatory(projectKey, smId);
        }

        // initialData is parsed only now, after the permission check, so the user must hold
        // WRITE_CONF before a bad payload can cause an error.
        return savedModelsAgentsService.createAgentVersion(authCtx, sm, versionId, JSON.parse(initialData, SavedModelInlineVersion.class));
    }

    /**
     * Reading logs needs only READ_CONF on the project, not the WRITE_CONF used by the editing
     * endpoints.
     */
    @AuditedCall({"msgType", "agent-logs-list", "projectKey", "${projectKey}", "modelId", "${smId}"})
    @RequestMapping("/api/savedmodels/agents/list-logs")
    public void agentListLogs(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String smId,
            @RequestParam String versionId
            ) throws Exception {

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }

        // The listing is taken after the read transaction is closed, and it is serialized straight
        // into the response.
        writeJSON(resp, savedModelsAgentsService.listLogs(projectKey, smId, versionId));
    }

    /**
     * Sends one log, or all logs, as a file download.
     */
    @AuditedCall({"msgType", "agent-log-get", "projectKey", "${projectKey}", "modelId", "${smId}"})
    @RequestMapping("/api/savedmodels/agents/stream-log")
    public void agentStreamLog(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String smId,
            @RequestParam String versionId,
            @RequestParam String logName
            ) throws Exception {

        try (Transaction t = transactionService.beginRead()) {
            // Resolves the user with the NoXSRF variant, as get-log and test also do. list-logs
            // uses the plain variant.
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }

        // Builds a date suffix with the pattern _yyyy_MM_dd, which is added to the download file
        // name.
        String now = DKUtils.getDateFormatter("_yyyy_MM_dd").print(new Date().getTime());

        String dlName;

        // A named log is sent as gzip under its own base name. For example, logName
        // "runs/agent.log" gives base "agent" and extension "log", so the name is "agent" + suffix
        // + ".log.gz". A blank logName gives a zip name instead.
        if (StringUtils.isNotBlank(logName)) {
            String basename = FilenameUtils.getBaseName(logName);
            String extension = FilenameUtils.getExtension(logName);
            dlName = basename + now + "." + extension + ".gz";
        } else {
            dlName = "dssLogs"+ now + ".zip";
        }
        // The Content-Disposition header is set before any bytes are streamed, because headers
        // cannot be changed once the body has started.
        String cd = String.format("attachment; filename=\"%s\"", dlName);
        resp.setHeader("Content-Disposition", cd);
        // The service writes straight into the servlet output stream. Nothing is buffered in this
        // controller.
        savedModelsAgentsService.streamLog(projectKey, smId, versionId, logName, resp.getOutputStream());
    }

    @AuditedCall({"msgType", "agent-log-get", "projectKey", "${projectKey}", "modelId", "${smId}"})
    @RequestMapping("/api/savedmodels/agents/get-log")
    public void agentGetLog(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String smId,
            @RequestParam String versionId,
            @RequestParam String logName
            ) throws Exception {

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }

        // Unlike stream-log, this returns the log content as JSON instead of as a file download.
        writeJSON(resp, savedModelsAgentsService.getLog(projectKey, smId, versionId, logName));
    }

    @AuditedCall({"msgType", "agent-logs-clear", "projectKey", "${projectKey}", "modelId", "${smId}"})
    @RequestMapping("/api/savedmodels/agent/clear-logs")
    public void agentClearLogs (
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String smId,
            @RequestParam String versionId,
            @RequestParam boolean devRuns,
            @RequestParam boolean prodRuns
            ) throws Exception {
        // Currently a no-op
    }

    /**
     * JSON body returned by agentTest. On failure only error is set. On success it holds response,
     * fullTrace, the optional traceOfPython and the kernel log.
     */
    private static class AgentTestResponse {
        SerializedError error;
        SimpleCompletionResponseOrError response;
        LLMMeshTraceSpan fullTrace;
        LLMMeshTraceSpan traceOfPython;
        SmartLogTail log;
    }

    /**
     * A completion query that also carries its completion settings. The field initializer provides
     * default settings when parsing leaves the field untouched.
     */
    public static class AgentTestCompletionQuery extends SingleCompletionQuery {
        public CompletionSettings settings = new CompletionSettings();
    }

    @AuditedCall({"msgType", "agent-test", "projectKey", "${projectKey}", "modelId", "${smId}"})
    @RequestMapping("/api/savedmodels/agents/test")
    @ResponseBody
    public AgentTestResponse agentTest(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String smId,
            @RequestParam String versionId,
            @RequestParam String query
            ) throws Exception {

        // The query is parsed before authentication and outside the catch below. A malformed query
        // is therefore thrown to the caller instead of being returned in the error field.
        AgentTestCompletionQuery singleCompletionQuery = JSON.parse(query, AgentTestCompletionQuery.class);

        AuthCtx authCtx;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUserNoXSRF(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }

        // Builds the reference to one agent version from the project and model full name plus
        // versionId. The LLM client and the guardrail lookup both use this reference.
        LLMStructuredRef llmRef = LLMStructuredRef.forAgentSavedModelVersion(new AnyLoc(projectKey, smId).getFullName(), versionId);

        // Guardrail settings come from the connection and LLM level for this reference.
        GuardrailsPipelineSettings connectionGuardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, projectKey, llmRef);
        GuardrailsPipelineSettings usageTimeGuardrailsPipelineSettings = null;
        // No usage-time settings are supplied, so null is passed as the second input to the merge.
        GuardrailsPipelineSettings guardrailsPipelineSettings = GuardrailsPipelineUtils.mergeEnforcementSettings(connectionGuardrailsPipelineSettings, usageTimeGuardrailsPipelineSettings);

        AgentTestResponse ret = new AgentTestResponse();

        // The catch below also covers failures from the factory and the completion. Those failures
        // come back as a normal response with error set.
        try (LLMClient llmClient = LLMClientFactory.get(authCtx, projectKey, llmRef)) {
            // Puts the client in dev mode for this test call.
            llmClient.setDevMode(true);
            EnrichedLLMStructuredRef enrichedLLMRef = llmClient.getEnrichedRef();

            List<SimpleCompletionResponseOrError> responses = null;

            // The single query is wrapped in a one-element list. The settings come from the query
            // itself.
            try (NonParallelLLMClient nplc = new NonParallelLLMClient(authCtx, llmClient, guardrailsPipelineSettings, projectKey, null)) {
                responses = nplc.completeQueries(Lists.newArrayList(new SingleCompletionQuery[]{singleCompletionQuery}), singleCompletionQuery.settings);
                // Usage is read once the completion is done. The query totals come from the cache
                // counters of the non-parallel client; for example, one hit and zero misses gives
                // totalQueries 1. When the usage is null, nothing is reported.
                ComputeResourceUsage cru = llmClient.getTotalCRU(LLMUsageType.COMPLETION, enrichedLLMRef);
                if (cru != null) {
                    cru.llmUsage.totalQueries = nplc.cacheHitQueries + nplc.cacheMissQueries;
                    cru.llmUsage.cacheHitQueries = nplc.cacheHitQueries;
                    cru.llmUsage.cacheMissQueries = nplc.cacheMissQueries;
                    cruReportingService.reportComplete(cru);
                }
                // The audit uses the first response, and it runs while the non-parallel client is
                // still open.
                LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(auditTrailService, enrichedLLMRef, llmClient.getConnection(), singleCompletionQuery, responses.get(0));
            }

            // One query was sent, so the first response is the only one used.
            ret.response = responses.get(0);
            ret.fullTrace = ret.response.trace;
            // The Python trace is taken only when the trace has the expected shape: at least two
            // children, with the second named DKU_LLM_MESH_LLM_CALL and non-empty. These checks
            // keep the indexed accesses within bounds.
            if (ret.fullTrace != null && ret.fullTrace.children.size() > 1 && "DKU_LLM_MESH_LLM_CALL".equals(ret.fullTrace.children.get(1).name) && !ret.fullTrace.children.get(1).children.isEmpty()) {
                ret.traceOfPython = (LLMMeshTraceSpan) ret.fullTrace.children.get(1).children.get(0);
            }
            // The trace has already been copied to fullTrace. Clearing it here means it is sent
            // once, at the top level, and not again inside response.
            ret.response.trace = null;
            // The kernel log is attached on success so the client can show what the agent printed.
            ret.log = llmClient.getKernelLog();
        } catch(Exception e) {
            // The failure is logged and turned into a serialized error. A log tail is added only
            // when the exception carries one.
            logger.error("Test failed", e);
            ret.error = new SerializedError(e, true);
            if (e instanceof ExceptionWithLogTail) {
                ret.error.logTail = ((ExceptionWithLogTail)e).getLogTail();
            }
        }
        return ret;
    }

    /**
     * Maps each registered agent type to its descriptor. Types whose descriptor is null are
     * skipped, and if a type appears twice, the later entry replaces the earlier one.
     */
    @AuditNotNeeded
    @RequestMapping("/api/savedmodels/agents/list-types")
    public void listTypes(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        Map<String, CustomAgentDesc> descriptors = new HashMap<>();
        for (CustomAgentMeta meta: AgentTypesRegistry.getAllMeta()) {
            CustomAgentDesc desc = meta.getAgentDesc();
            if (desc == null) continue;
            descriptors.put(meta.getType(), desc);
        }
        writeJSON(resp, descriptors);
    }

    /**
     * Used by agentTest to log failed test runs.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.genai.agents.controller");
}
