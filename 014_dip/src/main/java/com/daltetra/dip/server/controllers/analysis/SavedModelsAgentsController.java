/*
 * Serves the HTTP endpoints under /api/savedmodels/agents that manage agent saved models. These
 * cover creating agents of several kinds, copying them, and saving, versioning and activating
 * them. They also read and manage kernel logs, stop Python kernels, build diagnosis archives, run
 * a quick test or a streamed chat against one version, draw diagrams, and set up interaction
 * logging datasets. Most handlers follow the same order: open a transaction, resolve the calling
 * user from the request, check a project-level privilege, then delegate to an injected service.
 * Writes that change configuration commit a read-write transaction with a descriptive message.
 * Other handlers close a short read transaction after the permission check and call the service
 * outside it. Auditing is declared with @AuditedCall, emitted by hand in @AuditInline handlers, or
 * waived with @AuditNotNeeded.
 */
package com.daltetra.dip.server.controllers.analysis;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.agents.diagram.BlockGraphSerializer;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.llm.AgentDiagnosisService;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dataflow.graph.utils.AgentDiagramBuilder;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.externalinfras.ExternalInfraEndpoint;
import com.daltetra.dip.externalinfras.databricks.DatabricksUtils;
import com.daltetra.dip.kernel.KernelPool;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMHTTPRequestUtils;
import com.daltetra.dip.llm.LLMRefEnricherService;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.langchain.PythonLLMServerKernelPool;
import com.daltetra.dip.llm.logging.InteractionLoggingDatasetHelper;
import com.daltetra.dip.llm.logging.LLMInteractionLoggingService;
import com.daltetra.dip.savedmodels.SavedModelsAgentsService;
import com.daltetra.dip.savedmodels.agents.AgentTypesRegistry;
import com.daltetra.dip.savedmodels.agents.CustomAgentDesc;
import com.daltetra.dip.savedmodels.agents.CustomAgentMeta;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetLibraryService;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetLibraryUsageService;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetUsageTarget;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseStarterCodeTemplate;
import com.daltetra.dip.server.services.ConflictCheckService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.KernelLogStatusUtils;
import com.daltetra.dip.server.services.LLMQuickChatService;
import com.daltetra.dip.server.services.LLMQuickTestService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.streaming.endpoints.httpsse.MiniSSEEmitter;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Spring MVC controller whose handlers are stateless apart from the injected services below. The
 * unqualified writeJSON and checkNotEmpty calls are inherited from DIPInternalControllerBase,
 * since nothing else in scope declares them.
 */
@Controller
public class SavedModelsAgentsController extends DIPInternalControllerBase {

    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;
    @Autowired private UIAuthService authService;
    /**
     * Saved model lookup used by the save-conflict, set-active, delete-versions, duplicate-version
     * and exposure handlers; getMandatory is expected to fail when the id does not exist in the
     * project.
     */
    @Autowired private SavedModelsCRUDService service;
    @Autowired private AuditTrailService auditTrailService;
    /**
     * Direct DAO access, used where the handlers read the saved model themselves:
     * createAgentVersion uses getMandatory and the two diagnosis handlers use getMandatoryUnsafe.
     */
    @Autowired
    private SavedModelsDAO savedModelsDAO;
    /**
     * Service that performs the actual agent operations (create, save, version, logs, diagnosis);
     * this controller mostly adds authentication, permission checks, transactions and audit around
     * its calls.
     */
    @Autowired
    private SavedModelsAgentsService savedModelsAgentsService;
    @Autowired
    private EnterpriseAssetLibraryService enterpriseAssetLibraryService;
    @Autowired
    private EnterpriseAssetLibraryUsageService enterpriseAssetLibraryUsageService;
    @Autowired
    private PermissionsService permissionsService;
    /**
     * Pool of Python kernels serving agents; this controller dumps it for log status and stops dev
     * kernels, single kernels by id, or every kernel of a version.
     */
    @Autowired
    private PythonLLMServerKernelPool pythonLLMServerKernelPool;
    /**
     * Compares version tags so that checkSaveConflict can tell whether the stored agent changed
     * since the client loaded it.
     */
    @Autowired
    private ConflictCheckService conflictCheckService;
    @Autowired
    private LLMQuickTestService llmQuickTestService;
    @Autowired
    private LLMQuickChatService llmQuickChatService;
    @Autowired
    private LLMRefEnricherService llmRefEnricherService;
    @Autowired
    private LLMInteractionLoggingService llmInteractionLoggingService;
    /**
     * Issues the expiring ticket whose secret agentChat passes into the chat request context.
     */
    @Autowired
    private APITicketService apiTicketService;



    /**
     * Tells whether one agent is exposed by the project's protocol server settings. An EXPOSE_ALL
     * mode gives true for any agent; CUSTOM gives true only when agentId is listed in
     * chosenAgentIds; every other mode gives false. For example, with CUSTOM and chosenAgentIds
     * ["a1"], agentId "a1" returns true and "a2" returns false. The caller needs READ_CONF on the
     * project.
     */
    @ResponseBody
    @AuditNotNeeded
    @RequestMapping(value = "/api/savedmodels/agents/is-mcp-a2a-exposed", method = RequestMethod.GET)
    public boolean isMcpA2aExposed(HttpServletRequest req,
                                                          @RequestParam String projectKey,
                                                          @RequestParam String agentId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            final SavedModel savedModel = service.getMandatory(projectKey, agentId);
            // Ids that resolve to a saved model which is not an agent are rejected with
            // IllegalArgumentException before the project settings are read, so such ids never get
            // a false answer.
            if(!savedModel.savedModelType.isAgent()) {
                throw new IllegalArgumentException("Saved model is not an agent: " + agentId);
            }
            SerializedProject project = projectsService.getMandatory(projectKey);
            SerializedProject.DSSAgentProtocolServerSettings protocolSettings = project.settings.dssMcpServerSettings;
            // The || short-circuits, so chosenAgentIds is only consulted when the mode is CUSTOM;
            // in EXPOSE_ALL mode the list is not touched.
            return protocolSettings.exposeAgents == SerializedProject.DSSAgentProtocolServerSettings.ExposeAgentsTools.EXPOSE_ALL ||
                    (protocolSettings.exposeAgents == SerializedProject.DSSAgentProtocolServerSettings.ExposeAgentsTools.CUSTOM && protocolSettings.chosenAgentIds.contains(agentId));
        }
    }


    /**
     * Persists a full agent SavedModel sent by the client, optionally scoped to one versionId.
     * WRITE_CONF is checked against the projectKey carried inside the submitted object itself, not
     * a separate request parameter. The object returned to the client is the one produced by the
     * service's save, not the submitted one.
     */
    @ResponseBody
    @RequestMapping(value = "/api/savedmodels/agents/save", method = RequestMethod.POST)
    public SavedModel saveInline(HttpServletRequest req, HttpServletResponse resp,
                                 @RequestParam SavedModel savedModel,
                                 @RequestParam(required = false) String versionId) throws Exception {
        try (RWTransaction rwt = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, savedModel.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // Reassigned so that both the commit message and the response use the saved result
            // returned by the service.
            savedModel = savedModelsAgentsService.save(authCtx, savedModel, versionId);
            // commit
            String commitMessage = "Saved Agent: " + savedModel.id;
            // The version suffix is added only when a versionId was supplied; for id "abc" and
            // version "v2" the message becomes "Saved Agent: abc / Version: v2", and without a
            // version it is "Saved Agent: abc".
            if(versionId != null) commitMessage += " / Version: " + versionId;
            // The commit is the last step; any exception from the permission check or the save
            // skips it, because control leaves the try block first.
            rwt.commit(commitMessage);
        }
        return savedModel;
    }

    /**
     * Pre-save check that only reads: the agent must already exist (getMandatory) and WRITE_CONF
     * is required, but nothing is written to storage. The JSON response is the ConflictCheckResult
     * produced by conflictCheckService, comparing the stored versionTag with the one the client
     * submitted.
     */
    @AuditNotNeeded
    @RequestMapping(value = "/api/savedmodels/agents/check-save-conflict", method = RequestMethod.POST)
    public void checkSaveConflict(HttpServletRequest req, HttpServletResponse resp,
                                          @RequestParam SavedModel savedModel) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, savedModel.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            final SavedModel existingAgent = service.getMandatory(savedModel.projectKey, savedModel.id);
            final VersionTag.ConflictCheckResult ccr = conflictCheckService.checkConflict(existingAgent.versionTag, savedModel.versionTag);
            if (!ccr.canBeSaved) {
                // When saving is refused, the service's message is replaced with a fixed
                // user-facing text about concurrent editing; when saving is allowed, the message
                // is left as the service set it.
                ccr.message = "This agent is being edited by more than one user.";
            }
            writeJSON(resp, ccr);
        }
    }

    /**
     * Switches which version of an agent is active inside one committed write transaction.
     * Permission is checked from the request directly through the checkPerm(req, ...) overload
     * rather than a resolved AuthCtx.
     */
    @AuditedCall({"msgType", "savedmodel-set-active",
            "projectKey", "${projectKey}", "modelId", "${savedModelId}", "version", "${newActiveVersion}"})
    @RequestMapping("/api/savedmodels/agents/set-active")
    public void agentModelSetActive(
            HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String savedModelId,
            @RequestParam String newActiveVersion) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            SavedModel sm = service.getMandatory(projectKey, savedModelId);
            // Read before the change so the commit message can name both versions, e.g. "Set
            // active version of P.m1 to v3 (previously v2)".
            final String oldActiveVersion = sm.getActiveVersion();
            savedModelsAgentsService.setVersionActive(sm, newActiveVersion);
            t.commit("Set active version of "+projectKey+"." + savedModelId + " to "+newActiveVersion+" (previously "+oldActiveVersion+ ")");
        }
    }

    /**
     * Deletes several versions of one agent in a single write transaction. The versions parameter
     * is a JSON array of version ids, such as ["v1","v2"], parsed with Gson's TypeToken into a
     * list.
     */
    @AuditedCall({"msgType", "savedmodel-delete-versions",
            "projectKey", "${projectKey}", "modelId", "${savedModelId}", "versions", "${versions}"})
    @RequestMapping("/api/savedmodels/agents/delete-versions")
    public void inlineModelDeleteVersions(HttpServletRequest req, HttpServletResponse resp,
                                        @RequestParam String projectKey, @RequestParam String savedModelId,
                                        @RequestParam String versions) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            SavedModel sm = service.getMandatory(projectKey, savedModelId);
            ArrayList<String> versionsList = JSON.parse(versions, new TypeToken<ArrayList<String>>(){});
            // Versions are deleted one by one in array order. If one deletion throws, the loop
            // stops and the commit below is not reached. An empty array deletes nothing and still
            // commits "Deleted 0 versions from P.m1".
            for (String version : versionsList) {
                savedModelsAgentsService.deleteVersion(sm, version);
            }
            t.commit("Deleted " + versionsList.size() + " versions from " + projectKey + "." + savedModelId);
        }
    }

    /**
     * Copies an existing version to a new version id and returns the FullModelId of the created
     * version, all inside one committed write transaction.
     */
    @AuditedCall({"msgType", "savedmodel-duplicate-versions",
                    "projectKey", "${projectKey}",
                    "modelId", "${savedModelId}",
                    "versionIdToCopy", "${versionIdToCopy}",
                    "newVersionId", "${newVersionId}"})
    @RequestMapping(
        value = "/api/savedmodels/agents/duplicate-version",
        method = RequestMethod.POST
    )
    @ResponseBody
    public FullModelId inlineModelDuplicateVersion(HttpServletRequest req, HttpServletResponse resp,
                                        @RequestParam String projectKey, @RequestParam String savedModelId,
                                        @RequestParam String versionIdToCopy, @RequestParam String newVersionId) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // The permission check comes first, before the user is resolved and the saved model is
            // loaded, so an unauthorised caller fails before any lookup.
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            AuthCtx authCtx = authService.getMandatoryUser(req);
            SavedModel sm = service.getMandatory(projectKey, savedModelId);
            FullModelId fullModelId = savedModelsAgentsService.duplicateVersion(authCtx, sm, versionIdToCopy, newVersionId);
            // The commit message takes the new version id from the returned FullModelId rather
            // than from the newVersionId parameter.
            t.commit("Duplicated " + versionIdToCopy + " to " + fullModelId.getSavedModelVersionID() + " in " + projectKey + "." + savedModelId);
            return fullModelId;
        }
    }

    // === CRUD API about agents ===
    @ResponseBody
    @AuditInline
    @RequestMapping(value = "/api/savedmodels/agents/create-python", method = RequestMethod.POST)
    public SavedModel createPythonAgent(HttpServletRequest req,
                                        @RequestParam String projectKey,
                                        @RequestParam String name,
                                        @RequestParam(required = false, defaultValue = "") String zoneId) throws Exception {
        // The name check happens outside the try block, so an empty name throws before any
        // transaction is opened and before either audit event is emitted.
        checkNotEmpty(name, "Name of Saved Model can not be empty");
        try {
            AuthCtx authCtx;
            // The read transaction only covers user resolution and the WRITE_CONF check; it is
            // closed before the agent is created, so creation runs with no transaction held by
            // this handler.
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
                projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            }
            // Creation goes through the generic createAgent_NT with the PYTHON_AGENT type; the
            // other create endpoints below call dedicated service methods instead.
            final SavedModel sm = savedModelsAgentsService.createAgent_NT(authCtx, projectKey, SavedModel.SavedModelType.PYTHON_AGENT, name, zoneId);
            // The success audit is emitted only after creation returns, so it can record the new
            // model id.
            auditTrailService.generic("agent-create")
                    .with("projectKey", projectKey)
                    .with("modelId", sm.id)
                    .with("type", SavedModel.SavedModelType.PYTHON_AGENT.toString())
                    .emit();
            return sm;
        } catch (Exception e) {
            // On any failure, including a refused permission, the audit records the requested name
            // because no model id exists yet; the exception is then rethrown unchanged to the
            // caller.
            auditTrailService.failure("agent-create", e).with("projectKey", projectKey).with("name", name).with("type", SavedModel.SavedModelType.PYTHON_AGENT.toString()).emit();
            throw e;
        }
    }

    /**
     * Creates a plugin-backed agent together with its first version; the type parameter selects
     * which plugin agent type to instantiate and is passed to the service as is. Auth, transaction
     * scope and audit follow createPythonAgent.
     */
    @ResponseBody
    @AuditInline
    @RequestMapping(value = "/api/savedmodels/agents/create-plugin", method = RequestMethod.POST)
    public SavedModel createPluginAgent(HttpServletRequest req,
                                        @RequestParam String projectKey,
                                        @RequestParam String type,
                                        @RequestParam String name,
                                        @RequestParam(required = false, defaultValue = "") String zoneId) throws Exception {
        checkNotEmpty(name, "Name of Saved Model can not be empty");
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
                projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            }
            final SavedModel sm = savedModelsAgentsService.createPluginAgentAndVersion_NT(authCtx, projectKey, type, name, zoneId);
            // The audit records PLUGIN_AGENT as the type, not the plugin type string from the
            // request.
            auditTrailService.generic("agent-create")
                    .with("projectKey", projectKey)
                    .with("modelId", sm.id)
                    .with("type", SavedModel.SavedModelType.PLUGIN_AGENT.toString())
                    .emit();
            return sm;
        } catch (Exception e) {
            auditTrailService.failure("agent-create", e).with("projectKey", projectKey).with("name", name).with("type", SavedModel.SavedModelType.PLUGIN_AGENT.toString()).emit();
            throw e;
        }
    }


    /**
     * Creates a tools-using agent and its first version through the service, with the same
     * validation, permission check and audit flow as createPythonAgent.
     */
    @ResponseBody
    @AuditInline
    @RequestMapping(value = "/api/savedmodels/agents/create-tools-using", method = RequestMethod.POST)
    public SavedModel createToolsUsingAgent(HttpServletRequest req,
                                        @RequestParam String projectKey,
                                        @RequestParam String name,
                                        @RequestParam(required = false, defaultValue = "") String zoneId) throws Exception {
        checkNotEmpty(name, "Name of Saved Model can not be empty");
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
                projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            }
            // Unlike the plugin and external variants, no type string is taken from the request;
            // the service decides the agent's initial content.
            final SavedModel sm = savedModelsAgentsService.createToolsUsingAgentAndVersion_NT(authCtx, projectKey, name, zoneId);
            auditTrailService.generic("agent-create")
                    .with("projectKey", projectKey)
                    .with("modelId", sm.id)
                    .with("type", SavedModel.SavedModelType.TOOLS_USING_AGENT.toString())
                    .emit();
            return sm;
        } catch (Exception e) {
            auditTrailService.failure("agent-create", e).with("projectKey", projectKey).with("name", name).with("type", SavedModel.SavedModelType.TOOLS_USING_AGENT.toString()).emit();
            throw e;
        }
    }

    /**
     * Creates a structured agent and its first version; the flow is identical to
     * createToolsUsingAgent apart from the service call and the type recorded in the audit.
     */
    @ResponseBody
    @AuditInline
    @RequestMapping(value = "/api/savedmodels/agents/create-structured", method = RequestMethod.POST)
    public SavedModel createStructuredAgent(HttpServletRequest req,
                                            @RequestParam String projectKey,
                                            @RequestParam String name,
                                            @RequestParam(required = false, defaultValue = "") String zoneId) throws Exception {
        checkNotEmpty(name, "Name of Saved Model can not be empty");
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
                projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            }
            final SavedModel sm = savedModelsAgentsService.createStructuredAgentAndVersion_NT(authCtx, projectKey, name, zoneId);
            auditTrailService.generic("agent-create")
                    .with("projectKey", projectKey)
                    .with("modelId", sm.id)
                    .with("type", SavedModel.SavedModelType.STRUCTURED_AGENT.toString())
                    .emit();
            return sm;
        } catch (Exception e) {
            auditTrailService.failure("agent-create", e).with("projectKey", projectKey).with("name", name).with("type", SavedModel.SavedModelType.STRUCTURED_AGENT.toString()).emit();
            throw e;
        }
    }

    /**
     * Creates an external agent and its first version; the request's type string is forwarded to
     * the service, while the audit always records EXTERNAL_AGENT.
     */
    @ResponseBody
    @AuditInline
    @RequestMapping(value = "/api/savedmodels/agents/create-external", method = RequestMethod.POST)
    public SavedModel createExternalAgent(HttpServletRequest req,
                                            @RequestParam String projectKey,
                                            @RequestParam String type,
                                            @RequestParam String name,
                                            @RequestParam(required = false, defaultValue = "") String zoneId) throws Exception {
        checkNotEmpty(name, "Name of Saved Model can not be empty");
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
                projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            }
            final SavedModel sm = savedModelsAgentsService.createExternalAgentAndVersion(authCtx, projectKey, type, name, zoneId);
            auditTrailService.generic("agent-create")
                    .with("projectKey", projectKey)
                    .with("modelId", sm.id)
                    .with("type", SavedModel.SavedModelType.EXTERNAL_AGENT.toString())
                    .emit();
            return sm;
        } catch (Exception e) {
            auditTrailService.failure("agent-create", e).with("projectKey", projectKey).with("name", name).with("type", SavedModel.SavedModelType.EXTERNAL_AGENT.toString()).emit();
            throw e;
        }
    }
    /**
     * Duplicates an existing agent under a new name, optionally into a given zone. WRITE_CONF on
     * the project is required, and the new agent is returned.
     */
    @ResponseBody
    @AuditInline
    @RequestMapping(value = "/api/savedmodels/agents/copy", method = RequestMethod.POST)
    public SavedModel copyAgent(HttpServletRequest req,
                                @RequestParam String projectKey,
                                @RequestParam String agentId,
                                @RequestParam String newName,
                                @RequestParam(required = false, defaultValue = "") String zoneId) throws Exception {
        // StringUtils.isBlank also rejects whitespace-only names, so "  " fails here just like
        // null or "". This happens before the try, so no failure audit is emitted for it.
        if (StringUtils.isBlank(newName)) {
            throw new IllegalArgumentException("Missing target agent name");
        }

        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
                projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            }
            // The copy is made after the read transaction closes, in the same way as the create
            // endpoints.
            final SavedModel copy = savedModelsAgentsService.duplicateAgent_NT(authCtx, projectKey, agentId, newName, zoneId);
            auditTrailService.generic("agent-duplicate")
                .with("projectKey", projectKey)
                .with("originalAgentId", agentId)
                .with("newAgentId", copy.id)
                .with("type", copy.savedModelType.toString())
                .emit();
            return copy;
        } catch (Exception e) {
            // The failure audit carries only the project and source agent id; the requested new
            // name is not recorded.
            auditTrailService.failure("agent-duplicate", e)
                .with("projectKey", projectKey)
                .with("originalAgentId", agentId)
                .emit();
            throw e;
        }
    }

    // === CRUD API about agent versions ===
    @RequestMapping(value = "/api/savedmodels/agents/create-version", method = RequestMethod.POST)
    @ResponseBody
    public FullModelId createAgentVersion(HttpServletRequest req, HttpServletResponse resp,
                                  @RequestParam String projectKey,
                                  @RequestParam String smId,
                                  @RequestParam String versionId, @RequestParam String initialData,
                                  @RequestParam(required = false) String starterCodeCollectionId,
                                  @RequestParam(required = false) String starterCodeTemplateId) throws Exception {
        // Adds a version to an existing agent in three phases. The first runs inside a read
        // transaction: authenticate, check WRITE_CONF, load the agent, and optionally validate a
        // starter code template. The second creates the version outside any transaction. The third
        // records template usage when validation succeeded. initialData is JSON describing the new
        // inline version.
        SavedModel sm;
        final AuthCtx authCtx;
        // Stays false unless both template ids are supplied and the library confirms the template;
        // this gates the usage recording after creation.
        boolean shouldRecordStarterCodeTemplateUse = false;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            sm = savedModelsDAO.getMandatory(projectKey, smId);

            // Both ids must be present; if only one is given, template handling is skipped
            // entirely and the version is still created.
            if (starterCodeCollectionId != null && starterCodeTemplateId != null) {
                try {
                    // The lookup is restricted to CODE_AGENT templates visible to this user; a
                    // template of another type or an unknown id makes the flag false.
                    shouldRecordStarterCodeTemplateUse = enterpriseAssetLibraryService.hasStarterCodeTemplate(
                            starterCodeCollectionId,
                            starterCodeTemplateId,
                            EnterpriseStarterCodeTemplate.TemplateType.CODE_AGENT,
                            authCtx
                    );
                } catch (Exception e) {
                    // A failure while validating the template is only logged. The flag stays
                    // false, so the version creation is never blocked by the template lookup.
                    logger.error("Failed to validate starter code template " + starterCodeTemplateId + " for usage recording", e);
                }
            }
        }

        // initialData is parsed here, after all checks have passed; malformed JSON fails at this
        // point and nothing further runs.
        FullModelId fullModelId = savedModelsAgentsService.createVersion(authCtx, sm, versionId, JSON.parse(initialData, SavedModel.SavedModelInlineVersion.class));

        if (shouldRecordStarterCodeTemplateUse) {
            try {
                // Usage is recorded against the saved model (project key, SAVED_MODEL taggable
                // type, model id) and the caller's identifier, after the version already exists.
                enterpriseAssetLibraryUsageService.recordStarterCodeTemplateUse(
                        starterCodeCollectionId,
                        starterCodeTemplateId,
                        new EnterpriseAssetUsageTarget(
                                projectKey,
                                ITaggingService.TaggableType.SAVED_MODEL.name(),
                                smId
                        ),
                        authCtx.getIdentifier()
                );
            } catch (SQLException e) {
                // Only SQLException is caught here; it is logged and the created version is still
                // returned.
                logger.error("Failed to record usage of starter code template " + starterCodeTemplateId, e);
            }
        }

        return fullModelId;
    }

    /**
     * Lists external agent endpoints reachable through the named connection, using the deployer's
     * infra connect and socket timeouts. The caller needs READ_CONF on the project. The remote
     * listing runs while the read transaction is still open, because the return sits inside the
     * try.
     */
    @ResponseBody
    @RequestMapping("/api/savedmodels/agents/list-databricks-endpoints")
    public List<ExternalInfraEndpoint> listDatabricksAgentEndpoints(HttpServletRequest req,
                                                                    @RequestParam String projectKey,
                                                                    @RequestParam String connectionName) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            return DatabricksUtils.listAgentExternalEndpoints(authCtx, connectionName, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());
        }
    }

    /**
     * Lists the logs of one agent version together with the status of the kernels that produced
     * them.
     */
    @AuditedCall({"msgType", "agent-logs-list",
            "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping("/api/savedmodels/agents/list-logs")
    public void agentListLogs(
            HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String smId,
            @RequestParam String versionId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // The read transaction covers only the permission check; the kernel dump and log
            // listing below run after it has closed.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        // A fresh dump of the kernel pool is indexed by kernel id so that the service can mark
        // each log entry with the state of its kernel.
        final Map<String, KernelPool.PoolDump.KernelDump> kernelsById = KernelLogStatusUtils.indexKernelsById(pythonLLMServerKernelPool.dump(false).streamKernels());
        writeJSON(resp, savedModelsAgentsService.listLogsWithKernelStatus(projectKey, smId, versionId, kernelsById));
    }

    /**
     * Sends one log file as a download, streamed directly into the response body. The user is
     * resolved through the NoXSRF variant, as in get-log, whereas delete-log and clear-logs use
     * getMandatoryUser.
     */
    @AuditedCall({"msgType", "agent-log-get",
            "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}", "logName", "${logName}"})
    @RequestMapping("/api/savedmodels/agents/stream-log")
    public void agentStreamLog(
            HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String smId,
            @RequestParam String versionId, @RequestParam String logName) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        // The attachment name comes from DKUtils.getCompressedLogFileName applied to the requested
        // log name, so it can differ from logName itself.
        String dlName =  DKUtils.getCompressedLogFileName(logName);
        // The header has to be set before anything is written to the output stream; once the
        // servlet response is committed, header changes are ignored.
        resp.setHeader("Content-Disposition", String.format( "attachment; filename=\"%s\"", dlName ) );
        savedModelsAgentsService.streamLog(projectKey, smId, versionId, logName, resp.getOutputStream());
    }

    /**
     * Returns the content of one log as JSON, using the same access rules and audit message type
     * as the streaming download.
     */
    @AuditedCall({"msgType", "agent-log-get",
            "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}", "logName", "${logName}"})
    @RequestMapping("/api/savedmodels/agents/get-log")
    public void agentGetLog(
            HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String smId,
            @RequestParam String versionId, @RequestParam String logName) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        writeJSON(resp, savedModelsAgentsService.getLog(projectKey, smId, versionId, logName));
    }

    /**
     * Deletes one log of an agent version. WRITE_CONF is required, checked in a read transaction
     * that closes before the deletion.
     */
    @AuditedCall({"msgType", "agent-log-delete",
            "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}", "logName", "${logName}"})
    @RequestMapping(value = "/api/savedmodels/agents/delete-log", method = RequestMethod.POST)
    public void agentDeleteLog(
            HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String smId,
            @RequestParam String versionId, @RequestParam String logName) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        savedModelsAgentsService.deleteLog(projectKey, smId, versionId, logName);
    }

    /**
     * Removes every log of one agent version, with the same WRITE_CONF requirement and ordering as
     * delete-log.
     */
    @AuditedCall({"msgType", "agent-logs-clear",
            "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(value = "/api/savedmodels/agents/clear-logs", method = RequestMethod.POST)
    public void agentClearLogs(
            HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String smId,
            @RequestParam String versionId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        savedModelsAgentsService.clearLogs(projectKey, smId, versionId);
    }

    /**
     * Runs one test completion against a specific agent version and returns the service's
     * response. READ_CONF is enough, and the user is resolved without the XSRF check.
     */
    @AuditedCall({"msgType", "agent-test",
            "projectKey", "${projectKey}", "modelId", "${smId}"})
    @RequestMapping("/api/savedmodels/agents/test")
    @ResponseBody
    public LLMQuickTestService.LLMQuickTestResponse agentQuickTest(HttpServletRequest req, HttpServletResponse resp,
                                                     @RequestParam String projectKey,
                                                     @RequestParam String smId, @RequestParam String versionId,
                                                     @RequestParam String query) throws Exception {
        final AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUserNoXSRF(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        // The agent is addressed by the full name built from AnyLoc(projectKey, smId) plus the
        // version id, which is the reference form the quick test service consumes.
        final LLMStructuredRef llmRef = LLMStructuredRef.forAgentSavedModelVersion(new AnyLoc(projectKey, smId).getFullName(), versionId);
        return llmQuickTestService.llmQuickTestCompletion(authCtx, projectKey, llmRef, query);
    }

    /**
     * Stops the caller's dev kernel for an agent version. READ_CONF is the only privilege checked
     * here, and the kernel is located by passing the caller's context to the pool.
     */
    @AuditedCall({"msgType", "agent-stop-dev-kernel",
            "projectKey", "${projectKey}", "modelId", "${smId}"})
    @RequestMapping(value = "/api/savedmodels/agents/stop-dev-kernel", method = RequestMethod.POST)
    public void agentStopDevKernel(HttpServletRequest req, HttpServletResponse resp,
                                   @RequestParam String projectKey, @RequestParam String smId, @RequestParam String versionId) throws Exception {
        final AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        // The cast assumes the resolved context is a DSSAuthCtx. A false result means no matching
        // dev kernel was running, and it is reported as NotFoundException.
        if(!pythonLLMServerKernelPool.stopDevKernel(((DSSAuthCtx)authCtx), projectKey, smId, versionId)) {
            throw new NotFoundException("Dev kernel not running");
        }
    }

    /**
     * Stops one kernel by id. A caller with WRITE_CONF may stop any kernel of the version. Any
     * other caller needs READ_CONF and must own that dev kernel according to isDevKernelOwnedBy;
     * otherwise UnauthorizedException is thrown.
     */
    @AuditedCall({"msgType", "agent-stop-kernel-by-id",
            "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}", "kernelId", "${kernelId}"})
    @RequestMapping(value = "/api/savedmodels/agents/stop-kernel-by-id", method = RequestMethod.POST)
    public void agentStopKernelById(HttpServletRequest req, HttpServletResponse resp,
                                       @RequestParam String projectKey, @RequestParam String smId, @RequestParam String versionId,
                                       @RequestParam String kernelId) throws Exception {
        try (RWTransaction rwt = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // For example, a reader who started kernel k1 can stop k1 but gets "Action on project
            // forbidden" for a teammate's k2, while a writer skips the ownership check altogether.
            if (!projectsService.hasPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF)) {
                projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                if (!pythonLLMServerKernelPool.isDevKernelOwnedBy(((DSSAuthCtx) authCtx), projectKey, smId, versionId, kernelId)) {
                    throw new UnauthorizedException("Action on project forbidden", "project-action-denied");
                }
            }
        }
        // The stop happens after the transaction block has closed; a false result means no such
        // kernel was running and becomes NotFoundException.
        if(!pythonLLMServerKernelPool.stopKernelById(projectKey, smId, versionId, kernelId)) {
            throw new NotFoundException("Kernel "+kernelId+" is not running");
        }
    }

    /**
     * Shuts down every kernel of an agent version in the pool; only callers with WRITE_CONF may do
     * this.
     */
    @AuditedCall({"msgType", "agent-stop-all-kernels",
            "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(value = "/api/savedmodels/agents/stop-all-kernels", method = RequestMethod.POST)
    public void agentStopAllKernels(HttpServletRequest req, HttpServletResponse resp,
                                    @RequestParam String projectKey, @RequestParam String smId, @RequestParam String versionId) throws Exception {
        try (RWTransaction rwt = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        pythonLLMServerKernelPool.shutdownKernels(projectKey, smId, versionId, true);
    }

    /**
     * Response holder for preload-diagnosis; Gson serialises its single field into an object with
     * a name property. The value is the temporary folder name produced by preloadDiagnosis, the
     * same kind of value that download-diagnosis takes as preloadTmpFolderName.
     */
    public static class DiagnosisTempDir {
        String name;
    }

    /**
     * First step of the diagnosis flow: it checks access and that the model is an agent, then lets
     * the service prepare diagnosis data from the payload. It returns the temporary folder name
     * for a later download.
     */
    @AuditedCall({"msgType", "agent-preload-diagnosis",
            "projectKey", "${projectKey}", "modelId", "${smId}"})
    @RequestMapping(value = "/api/savedmodels/agents/preload-diagnosis")
    @ResponseBody
    public DiagnosisTempDir agentPreloadDiagnosis(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String smId,
            @RequestParam String versionId,
            @RequestParam AgentDiagnosisService.DiagnosisPreloadPayload payload) throws IOException, DKUSecurityException {
        final AuthCtx authCtx;
        final SavedModel savedModel;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUserNoXSRF(req);
            checkCanAccessDiagnosis(authCtx, projectKey);
            // The model is read inside the transaction but its type is checked only after the
            // transaction closes; a non-agent yields IllegalArgumentException.
            savedModel = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
        }
        if (!savedModel.savedModelType.isAgent()) {
            throw new IllegalArgumentException("Agent diagnosis only supports agents");
        }
        DiagnosisTempDir result = new DiagnosisTempDir();
        result.name = savedModelsAgentsService.preloadDiagnosis(authCtx, savedModel, versionId, payload);
        return result;
    }

    /**
     * Second step of the diagnosis flow: it writes a zip archive for the given version and preload
     * folder straight into the response.
     */
    @AuditedCall({"msgType", "agent-download-diagnosis",
            "projectKey", "${projectKey}", "modelId", "${smId}"})
    @RequestMapping(value = "/api/savedmodels/agents/download-diagnosis")
    public void agentDownloadDiagnosis(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String smId,
            @RequestParam String versionId,
            @RequestParam String preloadTmpFolderName) throws IOException, DKUSecurityException {
        final AuthCtx authCtx;
        final SavedModel savedModel;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUserNoXSRF(req);
            checkCanAccessDiagnosis(authCtx, projectKey);
            savedModel = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
        }
        // Unlike the preload step, a non-agent model does not throw; the handler answers 400 with
        // a plain-text message and writes no archive.
        if (!savedModel.savedModelType.isAgent()) {
            resp.setStatus(400);
            resp.getWriter().write("Agent diagnosis only supports agents");
        } else {
            // For an archive name "x", the download is offered as "x.zip". Content type,
            // disposition and status are all set before the body stream is opened, so the servlet
            // still accepts them.
            String archiveName = savedModelsAgentsService.getDiagnosisArchiveName(savedModel, versionId);
            final String filename = archiveName + ".zip";
            resp.setContentType("application/zip");
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
            resp.setStatus(200);
            savedModelsAgentsService.generateDiagnosis(authCtx, savedModel, versionId, preloadTmpFolderName, resp.getOutputStream(), archiveName);
        }
    }

    /**
     * Both diagnosis endpoints require READ_CONF on the project plus general log visibility;
     * failing the second check raises UnauthorizedException with the "forbidden" code.
     */
    private void checkCanAccessDiagnosis(AuthCtx authCtx, String projectKey) throws DKUSecurityException {
        permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        if (!canAccessLogs(authCtx)) {
            throw new UnauthorizedException("Logs visibility is restricted. Contact your administrator if you need to access these logs", "forbidden");
        }
    }

    /**
     * Logs are visible when the application does not hide them, or, when it does, only to admins.
     * So with hidden logs a non-admin gets false and an admin gets true.
     */
    private static boolean canAccessLogs(AuthCtx authCtx) {
        return !DKUApp.hideLogs() || authCtx.isAdmin();
    }


    /**
     * Streams a chat with one agent version as server-sent events. The agent reference is
     * enriched, an expiring API ticket is opened, request details and the ticket secret are added
     * to the chat input, partial output is streamed through the emitter, and the final response is
     * sent as a last "completion-response" event.
     */
    @AuditedCall({"msgType", "agent-chat",
            "projectKey", "${projectKey}", "modelId", "${smId}"})
    @RequestMapping(value = "/api/savedmodels/agents/chat", method = RequestMethod.POST)
    public void agentChat(HttpServletRequest req,
                          HttpServletResponse resp,
                          @RequestParam String projectKey,
                          @RequestParam String smId,
                          @RequestParam String versionId,
                          @RequestParam LLMQuickChatService.LLMQuickChatInput chatInput) throws Exception {

        final AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUserNoXSRF(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        final LLMStructuredRef llmRef = LLMStructuredRef.forAgentSavedModelVersion(new AnyLoc(projectKey, smId).getFullName(), versionId);
        // Enrichment runs before the ticket and emitter are opened, so a failure to resolve the
        // agent happens before any event is streamed.
        final EnrichedLLMStructuredRef enrichedLLMRef = llmRefEnricherService.getEnrichedLLMRefFromAgentSM(authCtx, projectKey, llmRef);

        // The ticket is a try-with-resources resource, so it is closed when the chat ends, whether
        // normally or by exception. Resources close in reverse order: the emitter is closed first
        // and then the ticket.
        try (APITicketService.ExpirableTicket apiTicket = apiTicketService.createExpiringTicket(authCtx, "llm-mesh-caller", null)) {
            try (MiniSSEEmitter emitter = new MiniSSEEmitter(resp, 0, true)) {
                // This must run before streamChatResponse so that the chat input already carries
                // the request information and the ticket secret when the service uses it.
                LLMHTTPRequestUtils.enrichContextWithRequestInfo(req, chatInput, apiTicket.getSecret());
                LLMQuickChatService.LLMQuickChatResponse response = llmQuickChatService.streamChatResponse(authCtx, projectKey, enrichedLLMRef, chatInput, emitter);
                // Sent after the streamed chunks, with the last argument false, carrying the whole
                // response serialised to JSON.
                emitter.sendEventWithData("completion-response", JSON.json(response), false);
            }
        } catch (Exception e) {
            // Any failure is logged and rethrown; the finally block logs completion in every case,
            // including after an error.
            logger.error("Streamed completion failed", e);
            throw e;
        } finally {
            logger.info("streamed completion: done");
        }
    }

    /**
     * Builds the tree diagram of an agent version, optionally limited by toolRefs, which is null
     * when the parameter is absent. READ_CONF is required, and the tree is built after the read
     * transaction closes.
     */
    @AuditedCall({"msgType", "agent-get-diagram",
            "projectKey", "${projectKey}", "modelId", "${smId}"})
    @RequestMapping(value = "/api/savedmodels/agents/get-diagram", method = RequestMethod.POST)
    @ResponseBody
    public AgentDiagramBuilder.TreeNode getDiagram(HttpServletRequest req,
                                                  HttpServletResponse resp,
                                                  @RequestParam String projectKey,
                                                  @RequestParam String smId,
                                                  @RequestParam String versionId,
                                                  @RequestParam(required = false) List<String> toolRefs) throws Exception {

        final AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUserNoXSRF(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        return new AgentDiagramBuilder(projectKey, smId, versionId, toolRefs)
                .buildTree_NT(authCtx);
    }

    /**
     * Serialises a block graph for a structured agent from settings sent by the client rather than
     * stored ones; smId and versionId are used only for audit. READ_CONF on the project is still
     * required.
     */
    @AuditedCall({"msgType", "agent-get-diagram",
            "projectKey", "${projectKey}", "modelId", "${smId}"})
    @RequestMapping(value = "/api/savedmodels/agents/blocks-get-diagram")
    public void getBlockDiagram(HttpServletRequest req,
                                      HttpServletResponse resp,
                                      @RequestParam String projectKey,
                                      @RequestParam String smId,
                                      @RequestParam String versionId,
                                      @RequestParam(required = false) SavedModel.StructuredAgentSettings rootAgentSettings,
                                      @RequestParam(required = false) Boolean showDisconnectedNodes) throws Exception {

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        // Disconnected nodes are shown by default: a missing parameter and true both give true,
        // and only an explicit false hides them.
        final BlockGraphSerializer.SerializedGraph graph = new BlockGraphSerializer(rootAgentSettings, showDisconnectedNodes == null || showDisconnectedNodes).serialize();
        writeJSON(resp, graph);
    }

    /**
     * Returns every registered custom agent type as a JSON map from type to descriptor. No user or
     * permission lookup is done.
     */
    @AuditNotNeeded
    @RequestMapping(value = "/api/savedmodels/agents/list-types")
    public void listTypes(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        final Map<String, CustomAgentDesc> descriptors = new HashMap<>();
        for (CustomAgentMeta meta : AgentTypesRegistry.getAllMeta()) {
            final CustomAgentDesc desc = meta.getAgentDesc();
            // Metas without a descriptor are left out of the map. If two metas share a type, the
            // later one overwrites the earlier, and the HashMap gives no ordering guarantee for
            // the JSON.
            if (desc == null) continue;
            descriptors.put(meta.getType(), desc);
        }
        writeJSON(resp, descriptors);
    }

    /**
     * Checks whether a dataset can serve as an interaction logging target, optionally writing as
     * another user, and returns the service's result as JSON. The caller needs WRITE_CONF, and the
     * check runs inside the read transaction.
     */
    @AuditNotNeeded
    @RequestMapping(value = "/api/savedmodels/agents/check-logging-dataset", method = RequestMethod.POST)
    public void checkLoggingDataset(
        HttpServletRequest req,
        HttpServletResponse resp,
        @RequestParam String projectKey,
        @RequestParam String datasetSmartId,
        @RequestParam(required = false) String writeAsUser
    ) throws Exception {
        try (Transaction ignored = transactionService.beginRead()) {
            final AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            writeJSON(resp, llmInteractionLoggingService.checkDataset_T(authCtx, projectKey, datasetSmartId, writeAsUser));
        }
    }

    /**
     * Creates a dataset for logging agent interactions, with partitioning NONE unless the request
     * says otherwise and an optional agent id. The response is 204 with no body. This handler only
     * resolves the user; createLoggingDataset_Check_NT runs after the read transaction closes.
     */
    @AuditedCall({"msgType", "agent-create-logging-dataset",
        "projectKey", "${projectKey}", "datasetName", "${datasetName}", "connectionId", "${connectionId}" })
    @RequestMapping(value = "/api/savedmodels/agents/create-logging-dataset", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void createLoggingDataset(
        HttpServletRequest req,
        @RequestParam String projectKey,
        @RequestParam String datasetName,
        @RequestParam String connectionId,
        @RequestParam(required = false, defaultValue = "NONE") InteractionLoggingDatasetHelper.PartitioningTimeDimensionOption partitioning,
        @RequestParam(required = false) String agentId
    ) throws Exception {
        final AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        llmInteractionLoggingService.createLoggingDataset_Check_NT(authCtx, projectKey, datasetName, connectionId, partitioning, agentId);
    }

    /**
     * Updates the schema of an existing logging dataset with the chosen partitioning, which
     * defaults to NONE, and answers 204. As with creation, this handler resolves the user and then
     * hands off to the service outside the read transaction.
     */
    @AuditedCall({"msgType", "agent-update-logging-dataset-schema",
        "projectKey", "${projectKey}", "datasetSmartId", "${datasetSmartId}" })
    @RequestMapping(value = "/api/savedmodels/agents/update-logging-dataset-schema", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateLoggingDatasetSchema(
        HttpServletRequest req,
        @RequestParam String projectKey,
        @RequestParam String datasetSmartId,
        @RequestParam(required = false, defaultValue = "NONE") InteractionLoggingDatasetHelper.PartitioningTimeDimensionOption partitioning
    ) throws Exception {
        final AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        llmInteractionLoggingService.updateLoggingDatasetSchema_Check_NT(authCtx, projectKey, datasetSmartId, partitioning);
    }

    /**
     * Shared static logger used by createAgentVersion and agentChat to report errors, and by
     * agentChat to note that a stream has finished.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.genai.agents.controller");
}
