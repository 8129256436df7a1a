/*
 * Manages a project's agent tools. Create, copy, save and delete go through AgentToolsDAO; each
 * write checks permissions by tool type, runs the custom policy hooks first, and queues a
 * TaggableObjectChangedEvent afterwards. Deletion impact analysis scans visual agents (saved
 * models) in this project and in the projects the tool is exposed to, looking for references to
 * the tool. test builds a runner from the tool type's AgentToolMeta, times init and run, folds the
 * tool's trace into a new span, gathers usage and logs, and always emits an audit record once it
 * has started. Kernel and log helpers send each call to the vector-store pool or the Python pool,
 * depending on the tool type.
 */
package com.daltetra.dip.agents.tools;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.agents.tools.inlinepython.InlinePythonTool;
import com.daltetra.dip.agents.tools.mcp.GenericStdioMCPClientTool;
import com.daltetra.dip.agents.tools.vectorstore.VectorStoreQueryTool;
import com.daltetra.dip.agents.tools.vectorstore.VectorStoreQueryToolServerKernelDesc;
import com.daltetra.dip.agents.tools.vectorstore.VectorStoreQueryToolServerPool;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.datacollections.AbstractDataCollectionItemRef;
import com.daltetra.dip.datacollections.DataCollectionsService;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.ExceptionWithLogTail;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.kernel.KernelPool;
import com.daltetra.dip.llm.LLMAuditHelper;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMTracingUtils;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.llm.AgentToolsController;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.KernelLogStatusUtils;
import com.daltetra.dip.server.services.LockablePythonLogsService;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectDiffService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.JSONRedactor;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.google.common.base.Preconditions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A Spring service with no mutable state of its own: apart from the static logger, every field is
 * an injected collaborator, so calls share only what the DAO, pools and services keep.
 */
@Service
public class AgentToolsCRUDService {
    /**
     * The only store for tool definitions here; every read and write of an AgentTool in this class
     * goes through it.
     */
    @Autowired private AgentToolsDAO dao;
    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private TransactionService transactionService;
    @Autowired private TaggableObjectsService taggableObjectsService;
    @Autowired private CustomPolicyHooksRegistry customPolicyHooksRegistry;
    /**
     * Used for create, duplicate and delete events; save publishes through pubSubService instead.
     */
    @Autowired private PubSubService pubSub;
    @Autowired private TaggingService taggingService;
    @Autowired private TaggableObjectDiffService taggableObjectDiffService;
    @Autowired private PubSubService pubSubService;
    @Autowired private CustomFieldsService customFieldsService;
    @Autowired private FlowGraphService flowGraphService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private PasswordEncryptionService passwordEncryptionService;
    @Autowired private LockablePythonLogsService pythonLogsService;
    /**
     * Kernels for every tool type other than the vector-store query tool, as chosen by
     * isVectorStoreTool.
     */
    @Autowired private PythonAgentToolServerPool pythonAgentToolServerPool;
    @Autowired private VectorStoreQueryToolServerPool vectorStoreQueryToolServerPool;
    @Autowired private DataCollectionsService dataCollectionsService;
    @Autowired private ProjectsService projectsService;
    @Autowired private PermissionsService permissionsService;

    // Lists and CRUD

    public AgentTool getOrNull(String projectKey, String id) throws IOException {
        // These four getters pass straight through to the DAO and add no permission check or
        // caching; callers pick the variant they need.
        return dao.getOrNull(projectKey, id);
    }

    public AgentTool getOrNullUnsafe(String projectKey, String id) throws IOException {
        return dao.getOrNullUnsafe(projectKey, id);
    }

    public AgentTool getMandatory(String projectKey, String id) throws IOException {
        return dao.getMandatory(projectKey, id);
    }

    public AgentTool getMandatoryUnsafe(String projectKey, String id) throws IOException {
        return dao.getMandatoryUnsafe(projectKey, id);
    }

    /**
     * Gets the agent tool id: the provided one if set, otherwise a newly generated one
     * @throws IllegalArgumentException if the provided id is already present in the specified project
     */
    protected String getAgentToolId(String projectKey, AgentToolsController.ProtoAgentTool proto) throws IllegalArgumentException, IOException {
        // A provided id is kept only when it is not blank and no tool with that id exists yet in
        // the project; null, empty or whitespace-only ids fall through to a generated key.
        if(StringUtils.isNotBlank(proto.id)) {
            if(dao.getOrNull(projectKey, proto.id) != null) {
                throw new IllegalArgumentException("Tool with id "+proto.id+ " already exists");
            } else {
                return proto.id;
            }
        } else {
            return SecretKeyGenerator.generateSmall();
        }
    }

    /**
     * Steps run in this order: resolve the id, pick a non-clashing name, build default params and
     * overlay creationParams, check permissions, add default custom fields, then save as new.
     * Because the id is resolved first, a duplicate id fails with IllegalArgumentException before
     * any permission error can be raised. Returns the id that was stored.
     */
    public String create(AuthCtx u, String projectKey, AgentToolsController.ProtoAgentTool proto) throws IOException, CodedException, UnauthorizedException {
        String id = getAgentToolId(projectKey, proto);

        // Seeded with every existing tool name in the project, so transmogrify returns a name
        // different from all of them; accepting dupes lets projects that already hold repeated
        // names still seed without error.
        StringTransmogrifier transmogrifier = new StringTransmogrifier(" ");
        for (AgentTool head: dao.list(projectKey)) {
            transmogrifier.addAlreadyTransmogrifiedAcceptDupes(head.name);
        }

        var at = new AgentTool();
        at.projectKey = projectKey;
        at.id = id;
        at.name = transmogrifier.transmogrify(proto.name);
        at.type = proto.type;
        at.quickTestQueryStr = proto.quickTestQueryStr;

        // Runs before params are filled, so the creation handling sees the bare object with only
        // location, name and type set.
        taggableObjectsService.handleCreate(at);
        AgentToolMeta meta = AgentToolsRegistry.getMeta(at.type);
        // Defaults come from the type's meta, so params start with the full set of keys that type
        // expects.
        at.params = JSON.toJsonObject(meta.newParams());

        // Merge in creation params
        if (proto.creationParams != null) {
            for (var entry : proto.creationParams.entrySet()) {
                // Gson's JsonObject.add replaces an existing member, so a creation param overrides
                // the default of the same key; for example, a default value for key k is replaced
                // by the creation value for k.
                at.params.add(entry.getKey(), entry.getValue());
            }
        }

        // Checked on the fully built object because the rules depend on at.type.
        checkWritePermission(u, at);
        customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(at);
        // Passing no source makes saveNewAgentTool record a CREATE event rather than a DUPLICATE.
        saveNewAgentTool(u, at, null);

        return id;
    }

    public String createFromKB(AuthCtx u, String projectKey, AgentToolsController.ProtoAgentTool proto, String knowledgeBankRef) throws Exception {
        // Overwrites any creationParams already on the caller's proto, so the only creation param
        // that reaches create is knowledgeBankRef.
        proto.creationParams = JF.obj()
                .with("knowledgeBankRef", knowledgeBankRef)
                .get();
        return create(u, projectKey, proto);
    }

    public AgentTool save(AuthCtx u, AgentTool at, boolean summaryOnly) throws IOException, CodedException, UnauthorizedException {
        // Both checks throw NullPointerException on a missing location, before any permission or
        // DAO work is done.
        Preconditions.checkNotNull(at.projectKey);
        Preconditions.checkNotNull(at.id);

        // Runs before anything is read or written, so a refused user changes nothing.
        checkWritePermission(u, at);

        // A write transaction must be in context; its user, not u, is recorded in the diff, the
        // change event and the policy hook.
        RWTransactionRef t = TransactionContext.retrieveWrite();

        // Null when the tool is being saved for the first time.
        AgentTool preExisting = dao.getOrNullUnsafe(at.projectKey, at.id);
        taggableObjectsService.handleUpdate(at, preExisting);

        TaggableObjectDiffService.TaggableObjectsDiff diff = new TaggableObjectDiffService.TaggableObjectsDiff();
        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", at.name);

        TaggableObjectChangedEvent.ActionType action;
        // A rename needs both names to be non-null and different. On rename no diff is computed,
        // so diff stays the freshly constructed object and the change is reported through the
        // rename event's old and new names.
        if(at.name != null && preExisting != null && !at.name.equals(preExisting.name)) {
            action = TaggableObjectChangedEvent.ActionType.AGENT_TOOL_RENAME;
            details.addProperty("newName", at.name);
            details.addProperty("oldName", preExisting.name);
        } else {
            action = TaggableObjectChangedEvent.ActionType.AGENT_TOOL_EDIT;
            diff = taggableObjectDiffService.diff(preExisting, at, t.getUser().getIdentifier());
        }

        AgentToolMeta meta = AgentToolsRegistry.getMeta(at.type);

        // Params may be missing: fill them with the type's defaults
        if (at.params == null) {
            // Lets callers save a tool without params; for example, an object posted with only
            // name and type gets the type's defaults.
            at.params = JSON.toJsonObject(meta.newParams());
        }

        // Runs before the hook and dao.save, so both see params after encryption; the returned
        // object carries the same changes.
        meta.encryptPasswords(u, at, passwordEncryptionService);

        // The hook receives the currently stored version, freshly loaded, alongside the new one.
        // Because it runs before dao.save, an exception from the hook stops the write.
        customPolicyHooksRegistry.onPreObjectSave(t.getUser(), dao.getOrNull(at.projectKey, at.id), at);
        dao.save(at);

        // The metadata diff is published whenever it reports a change, even when summaryOnly is
        // set.
        if (diff.metadataChanged()) {
            taggableObjectDiffService.publishAfterTransaction(diff);
        }

        // summaryOnly suppresses only the edit or rename event; tagging and cache invalidation
        // below still run.
        if(!summaryOnly) {
            pubSubService.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.AGENT_TOOL, at.projectKey, at.id, t.getUser(), action).withDetails(details));
        }

        // Update the tagging table before invalidating the flow graph
        taggingService.onObjectSaved(at.projectKey, at.tags);

        // Invalidate the flow graph cache so that tool changes are reflected
        flowGraphService.invalidateCache(at.projectKey);

        // Returns the same instance it was given, now with params filled and passed through
        // encryption.
        return at;
    }

    public String copy(AuthCtx user, AgentTool source, String projectKey, String newName) throws IOException, CodedException, UnauthorizedException {
        // checkWritePermission looks only at the tool type and user, and the copy shares the
        // source's type, so checking the source covers the copy. newName is stored as given, with
        // none of the name adjustment that create applies.
        checkWritePermission(user, source);

        // Works on a deep copy so the id, name and location changes below leave source untouched.
        AgentTool copy = JSON.deepCopy(source);
        initializeCopiedAgentTool(copy, projectKey, newName);
        saveNewAgentTool(user, copy, source);

        return copy.id;
    }

    private void initializeCopiedAgentTool(AgentTool copy, String projectKey, String newName) {
        // Overwrites location, id and name, then applies the same creation handling that create
        // uses.
        copy.projectKey = projectKey;
        copy.id = SecretKeyGenerator.generateSmall();
        copy.name = newName;
        taggableObjectsService.handleCreate(copy);
    }

    private void saveNewAgentTool(AuthCtx user, AgentTool agentTool, @Nullable AgentTool source) throws IOException, CodedException {
        // A null previous version tells the hook this is a new object; the hook runs before
        // dao.save, so an exception from it stops the write.
        customPolicyHooksRegistry.onPreObjectSave(user, null, agentTool);
        dao.save(agentTool);
        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", agentTool.name);
        var action = TaggableObjectChangedEvent.ActionType.AGENT_TOOL_CREATE;
        // A non-null source turns the event into a DUPLICATE and records the original's name and
        // id in the details.
        if (source != null) {
            action = TaggableObjectChangedEvent.ActionType.AGENT_TOOL_DUPLICATE;
            details.addProperty("copy", true);
            details.addProperty("originalObjectDisplayName", source.name);
            details.addProperty("originalObjectId", source.id);
        }
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.AGENT_TOOL, agentTool.projectKey, agentTool.id, user, action).withDetails(details));
    }

    public void delete(AuthCtx authCtx, String projectKey, String id) throws Exception {
        // A missing tool is only logged at debug level; delete returns normally and publishes
        // nothing.
        AgentTool at = getOrNull(projectKey, id);

        if (at == null) {
            logger.debug("Tried to delete an agent tool that does not exist: " + projectKey + "/" + id);
        } else {
            checkWritePermission(authCtx, at);
            // Runs before dao.delete, so an exception from the hook leaves the tool in place.
            customPolicyHooksRegistry.onPreObjectDelete(authCtx, at);

            JsonObject details = new JsonObject();
            // The display name is taken from the loaded object before deletion, because the event
            // is published after the record is gone.
            details.addProperty("objectDisplayName", at.name);
            dao.delete(projectKey, id);
            pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.AGENT_TOOL, projectKey, id, authCtx, TaggableObjectChangedEvent.ActionType.AGENT_TOOL_DELETE).withDetails(details));
        }
    }

    /**
     *
     *
     * ================== Impact analysis ==================
     *
     *
     */

    public TaggableObjectsDeletionService.DeletionImpact computeDeletionImpact(
            AuthCtx authCtx,
            String projectKey,
            String id,
            Set<TaggableObjectsService.TaggableObjectRef> ignored)
            throws Exception {
        // Adds data-collection impact first, then agents from this project and from every project
        // the tool is exposed to. Projects that no longer exist, or where authCtx lacks READ_CONF,
        // are skipped. Every agent version is scanned, not only the active one.
        var di = new TaggableObjectsDeletionService.DeletionImpact();
        // Gives the data-collection ref, and later the tool's smart name relative to each scanned
        // project.
        AnyLoc agentToolLoc = new AnyLoc(projectKey, id);
        dataCollectionsService.computeDeletionImpact(di, new AbstractDataCollectionItemRef.AgentToolRef(agentToolLoc.getProjectKey(), agentToolLoc.getId()), authCtx);

        Set<String> projectsToCheck = projectsService.getMandatoryUnsafe(projectKey)
                .exposedObjects
                .getProjectsExposedTo(ITaggingService.TaggableType.AGENT_TOOL, id);
        // Added to the returned set itself; since it is a Set, the home project is scanned once
        // even if it is already listed.
        projectsToCheck.add(projectKey);

        for (String projectK : projectsToCheck) {
            // Null entries in the set are skipped.
            if (projectK != null && projectsService.projectExists(projectK) && permissionsService.hasProjectPrivilege(authCtx, projectK, Privileges.ProjectLevelPrivilegeType.READ_CONF)) {
                for (SavedModel agent : getAgentToolsUsages(agentToolLoc, projectK, false)) {
                    // A null ignored set means nothing is filtered out; otherwise an agent is
                    // dropped when its SAVED_MODEL ref is in the set.
                    if (ignored == null || !ignored.contains(new TaggableObjectsService.TaggableObjectRef(agent.projectKey, ITaggingService.TaggableType.SAVED_MODEL, agent.id))) {
                        di.impactedAgents.add(new TaggableObjectsDeletionService.ImpactedSavedModel(agent.projectKey, agent.id, agent.name, agent.savedModelType));
                    }
                }
            }
        }

        return di;
    }

    /**
     *
     *
     * ================== Utils ==================
     *
     *
     */

    public boolean stopDevKernel(AuthCtx authCtx, AgentTool tool, String projectKey) throws Exception {
        // Builds a runner in dev mode only to ask it to stop its dev kernel; try-with-resources
        // closes the runner even if stopping throws.
        AgentToolMeta meta = AgentToolsRegistry.getMeta(tool.type);

        try (var runner = meta.buildRunner(authCtx, projectKey, tool, true)) {
            return runner.stopDevKernel();
        }
    }

    /**
     * Only the tool type and the user decide the result. For a stdio MCP tool: FORBIDDEN_FOR_ALL
     * refuses everyone, ALLOWED_FOR_ADMINS refuses non-admins, and other values pass this block.
     * Inline Python and stdio MCP tools then also go through the safe-code check. Every other type
     * passes with no check.
     */
    public void checkWritePermission(AuthCtx user, AgentTool at) throws UnauthorizedException {
        if(StringUtils.equals(at.type, GenericStdioMCPClientTool.META.getType())) {
            // General settings are read on each call, so a change to the restriction takes effect
            // on the next write.
            GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            GeneralSettingsDAO.LocalMCPServersRestrictions restrictions = gs.generativeAISettings
                    .agentsToolsSettings
                    .localMCPServersRestrictions;

            if(restrictions == GeneralSettingsDAO.LocalMCPServersRestrictions.FORBIDDEN_FOR_ALL) {
                throw new UnauthorizedException("Local MCP tools are not allowed", "global-permission-denied");
            }

            if(restrictions == GeneralSettingsDAO.LocalMCPServersRestrictions.ALLOWED_FOR_ADMINS && !user.isAdmin()) {
                throw new UnauthorizedException("Local MCP tools are allowed for admins only", "global-permission-denied");
            }
        }

        // We require SAFE_CODE for writing Python code
        if(StringUtils.equals(at.type, InlinePythonTool.META.getType()) || StringUtils.equals(at.type, GenericStdioMCPClientTool.META.getType())) {
            // An admin allowed by the MCP restriction above still has to pass this check.
            user.failIfNoSafeCode("you are not allowed to write Python code based agent tools");
        }
    }

    /**
     * On the success path, response, fullTrace, totalUsage and log are filled; on the failure
     * path, error is filled, with the log tail when the exception carries one.
     */
    public static class ToolQuickTestResponse {
        public SerializedError error;
        public AgentToolRunner.AgentToolOutput response;
        public LLMClient.LLMMeshTraceSpan fullTrace;
        public LLMClient.TotalUsage totalUsage;
        public LLMClient.LLMMeshTraceSpan traceOfPython;
        public SmartLogTail log;
    }

    public ToolQuickTestResponse test(
            AuthCtx authCtx,
            AgentTool tool,
            String projectKey,
            String query,
            String traceName,
            boolean devKernel) throws Exception {
        // Failures after the audit object is created are returned in ret.error instead of being
        // thrown; only an unparsable query, and anything thrown before the try, reaches the caller
        // as an exception.
        ToolQuickTestResponse ret = new ToolQuickTestResponse();

        AgentToolRunner.AgentToolInput input;
        try {
            // query must be the JSON form of AgentToolInput; a parse failure is rethrown before
            // any audit record is created.
            input = JSON.parse(query, AgentToolRunner.AgentToolInput.class);
        } catch (Exception e) {
            throw new IllegalArgumentException("failed to parse test query", e);
        }

        LLMAuditHelper.emitToolValidationAuditIfNeeded(auditTrailService, projectKey, tool.id, input);

        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        // Collects fields as the run goes on; the finally block emits it exactly once, whichever
        // way the try ends.
        AuditTrailService.EmittableAuditObj auditObj = auditTrailService.generic("agent-tool-run");
        auditObj.with("projectKey", projectKey)
            .with("agentToolId", tool.id);
        // The span is named after traceName and closed when the block exits, after the runner has
        // been closed.
        try (LLMClient.LLMMeshTraceSpan span = LLMClient.LLMMeshTraceSpan.start(traceName)) {
            AgentToolMeta meta = AgentToolsRegistry.getMeta(tool.type);
            try (var runner = meta.buildRunner(authCtx, projectKey, tool, devKernel)) {
                SmartLogTail slt = new SmartLogTail();
                slt.appendLine("Initializing tool runner");

                // Init runner, collect init time
                long beforeInit = System.currentTimeMillis();
                // The metric name ends with the tool type; for a type t it is
                // dku.agents.tools.invoke.initRunner.byType.t.
                try (var tctx = DSSMetrics.timeCtx("dku.agents.tools.invoke.initRunner.byType." + tool.type)) {
                    runner.init();
                }
                long afterInit = System.currentTimeMillis();
                // Wall-clock time around init plus the timer context; for example, 1000 ms before
                // and 1120 ms after gives 120.
                long initTimeMS = (afterInit - beforeInit);
                slt.appendLine("Runner initialized in " + initTimeMS + "ms");

                // Run tool, collect run time
                JsonObject loggableInput = JSONRedactor.redactObject(input, LLMClient.inputRedactionConfig());
                logger.debug("Tool test input: " + JSON.log(loggableInput));
                if (gs.generativeAISettings.agentsToolsSettings.auditToolsInputs) {
                    auditObj.with("toolInput", JSON.toJsonObject(loggableInput));
                }
                auditObj.with("initTimeMS", initTimeMS);
                slt.appendLine("Running tool with input " + JSON.prettyLog(loggableInput));
                AgentToolRunner.AgentToolOutput output;
                try (var tctx = DSSMetrics.timeCtx("dku.agents.tools.invoke.run.byType." + tool.type)) {
                    // Any exception from run, or from the size check below, goes to the catch, so
                    // the outcome is recorded as failure and never success.
                    output = runner.run(input);
                }
                AgentToolOutputSizeLimiter.failIfTooLarge(output);
                logger.debug("Tool test output: " + JSON.log(output));
                long afterRun = System.currentTimeMillis();
                // Measured from the end of init, so it covers the run, the size check and the
                // debug logging; for example, init ending at 1120 ms and this point at 1370 ms
                // gives 250.
                long runTimeMS = (afterRun - afterInit);
                auditObj.with("outcome", "success")
                        .with("runTimeMS", runTimeMS);

                if (gs.generativeAISettings.agentsToolsSettings.auditToolsOutputs) {
                    auditObj.with("toolOutput", JSON.toJsonObject(output));
                }

                // Post-fill trace
                if (output.trace != null) {
                    // The tool's own trace becomes a child of this span, so the returned tree
                    // starts at traceName with the tool's spans beneath it.
                    span.children.add(output.trace);
                }
                output.trace = span;
                ret.response = output;
                ret.fullTrace = span;
                // The trace is moved from the response to fullTrace, so it is serialised only
                // once.
                ret.response.trace = null;
                // Usage is summed over the whole tree, including any LLM calls recorded by the
                // tool's child trace.
                ret.totalUsage = LLMTracingUtils.getTotalUsage(ret.fullTrace);

                // Get tool logs
                var kernelSlt = runner.getKernelLog();
                if(kernelSlt != null) {
                    slt.append(kernelSlt);
                }

                slt.appendLine("Tool ran in "+runTimeMS+"ms");

                ret.log = slt;
            }
        } catch (Exception e) {
            logger.error("Test failed", e);
            auditObj.with("outcome", "failure")
                    .with("errorType", e.getClass().getCanonicalName())
                    .with("errorMsg", ExceptionUtils.getMessageWithCauses(e));
            // The log tail from the exception, when it has one, is attached so the caller can see
            // the tool's own output for a failed run.
            ret.error = new SerializedError(e, true);
            if (e instanceof ExceptionWithLogTail exceptionWithLogTail) {
                ret.error.logTail = exceptionWithLogTail.getLogTail();
            }
        } finally {
            auditObj.emit();
        }
        return ret;
    }

    // Builds the `retrievalColumns` parameter of the synthetic KB search tool: given columns are mapped to their
    // storage names (when unique) and the embedding column is always included. Without given columns, defaults
    // to the embedding column plus the metadata columns.
    private JsonObject populateRetrievalColumnsIfNotPresent(JsonObject params, RetrievableKnowledge rk) {
        // Works on a deep copy, so the caller's params object is never changed.
        JsonObject out = params.deepCopy();
        Map<String, String> uniqueMetadataStorageNamesByName = getUniqueMetadataStorageNamesByName(rk);

        if (out.has("retrievalColumns")) {
            // Example: with a unique metadata column title stored as meta_title, the list [title,
            // x] becomes [meta_title, x], and then DKU_TEXT_EMBEDDING_COLUMN is appended at the
            // end because it is missing.
            JsonArray cols = normalizeRetrievalColumns(out.getAsJsonArray("retrievalColumns"), uniqueMetadataStorageNamesByName);
            boolean hasEmbedding = false;
            for (JsonElement el : cols) {
                if ("DKU_TEXT_EMBEDDING_COLUMN".equals(el.getAsString())) {
                    hasEmbedding = true;
                    break;
                }
            }
            if (!hasEmbedding) cols.add("DKU_TEXT_EMBEDDING_COLUMN");
            out.add("retrievalColumns", cols);
            return out;
        }

        // Default: embedding + metadata columns (if any)
        JsonArray cols = new JsonArray();
        // In the default list the embedding column comes first.
        cols.add("DKU_TEXT_EMBEDDING_COLUMN");
        if (rk.metadataColumnsSchema != null) {
            for (SchemaColumn c : rk.metadataColumnsSchema) {
                // Unlike the given-list path, this maps every column regardless of name clashes;
                // for example, two columns named a stored as s1 and s2 give
                // [DKU_TEXT_EMBEDDING_COLUMN, s1, s2], while a given [a] would stay a.
                if (c instanceof RetrievableKnowledge.Field field && StringUtils.isNotBlank(field.storageName)) {
                    cols.add(field.storageName);
                } else {
                    cols.add(c.getName());
                }
            }
        }
        out.add("retrievalColumns", cols);
        return out;
    }

    /**
     * Order and duplicates are kept; a name with no unique mapping, including a storage name that
     * was already given, passes through unchanged.
     */
    private static JsonArray normalizeRetrievalColumns(JsonArray cols, Map<String, String> uniqueMetadataStorageNamesByName) {
        JsonArray normalized = new JsonArray();
        for (JsonElement el : cols) {
            String column = el.getAsString();
            normalized.add(uniqueMetadataStorageNamesByName.getOrDefault(column, column));
        }
        return normalized;
    }

    private static Map<String, String> getUniqueMetadataStorageNamesByName(RetrievableKnowledge rk) {
        Map<String, Integer> metadataNameCounts = new HashMap<>();
        // A null schema yields an empty immutable map, which callers only read from.
        if (rk.metadataColumnsSchema == null) return Map.of();

        for (SchemaColumn c : rk.metadataColumnsSchema) {
            // Names are counted first so that a name shared by two or more columns never gets a
            // mapping, since it could not say which storage name is meant.
            metadataNameCounts.merge(c.getName(), 1, Integer::sum);
        }

        Map<String, String> uniqueMetadataStorageNamesByName = new HashMap<>();
        for (SchemaColumn c : rk.metadataColumnsSchema) {
            if (metadataNameCounts.getOrDefault(c.getName(), 0) != 1) {
                continue;
            }
            // Skips columns that are not Fields and Fields whose storageName is blank.
            if (!(c instanceof RetrievableKnowledge.Field field) || !StringUtils.isNotBlank(field.storageName)) {
                continue;
            }
            uniqueMetadataStorageNamesByName.put(c.getName(), field.storageName);
        }
        return uniqueMetadataStorageNamesByName;
    }

    /**
     * Builds an unsaved vector-store query tool for the knowledge bank and runs it through test
     * with a regular (non-dev) kernel, so the result has the same shape as a quick test. The tool
     * never goes through the DAO and is never stored.
     */
    public ToolQuickTestResponse searchKnowledgeBank(AuthCtx authCtx, RetrievableKnowledge rk, String query, JsonObject params) throws Exception {
        //Build a fake tool to interact with the KB
        AgentTool tool = new AgentTool();
        tool.setProjectKey(rk.projectKey);
        // Same id pattern that deleteVirtualKBSearchTool uses to find this tool's directory.
        tool.setId("KB_SEARCH_" + rk.id);
        tool.type = VectorStoreQueryTool.META.getType();
        tool.params = populateRetrievalColumnsIfNotPresent(params, rk);
        // Added after the retrieval columns, so it replaces any knowledgeBankRef already present
        // in params.
        tool.params.addProperty("knowledgeBankRef", rk.id);
        AgentToolRunner.AgentToolInput toolInput = new AgentToolRunner.AgentToolInput();
        JsonObject toolQuery = new JsonObject();
        // The query is wrapped as a searchQuery member, then serialised to JSON and parsed back
        // inside test.
        toolQuery.addProperty("searchQuery", query);
        toolInput.input = toolQuery;

        return test(authCtx, tool, rk.projectKey, JSON.json(toolInput), "DKU_INTERNAL_TOOL_CALL", false);
    }

    public void deleteVirtualKBSearchTool(RetrievableKnowledge rk) throws IOException {
        // Deletes the whole per-tool directory for the synthetic KB_SEARCH tool, the parent of the
        // logs directory that listLogs reads.
        File logsBaseDir = DKUApp.getFile("agent-tools", rk.projectKey, "KB_SEARCH_" + rk.id);
        DKUFileUtils.deleteDirectory(logsBaseDir);
    }

    public List<LogsService.LogDesc> listLogs(String projectKey, String id) throws IOException {
        // Log files live under agent-tools, then projectKey, then id, then logs; getLog,
        // streamLog, deleteLog and clearLogs build the same path.
        File logsDir = DKUApp.getFile("agent-tools", projectKey, id, "logs");
        return pythonLogsService.listLogs(logsDir);
    }

    public List<KernelLogStatusUtils.LogDescWithKernelStatus> listLogsWithKernelStatus(AgentTool tool, String projectKey, String id) throws IOException {
        // The pool is chosen by type, so each log is matched against kernels of the right pool
        // when its status is attached.
        Stream<KernelPool.PoolDump.KernelDump> kernelDumpStream = isVectorStoreTool(tool)
                ? vectorStoreQueryToolServerPool.dump(false).streamKernels()
                : pythonAgentToolServerPool.dump(false).streamKernels();
        var kernelsById = KernelLogStatusUtils.indexKernelsById(kernelDumpStream);
        return KernelLogStatusUtils.toLogDescsWithKernelStatus(listLogs(projectKey, id), kernelsById);
    }

    /**
     * True only when the kernel exists, is a dev kernel, belongs to this tool and project, and was
     * started by a caller with the same identifier as authCtx. An unknown kernel id gives false.
     * Vector-store descriptors hold the project in contextProjectKey, while Python descriptors
     * hold it in projectKey.
     */
    public boolean isDevKernelOwnedBy(AuthCtx authCtx, AgentTool tool, String kernelId) {
        if (isVectorStoreTool(tool)) {
            Optional<VectorStoreQueryToolServerKernelDesc> kernelDesc = vectorStoreQueryToolServerPool.getKernelDescByKernelId(kernelId);
            if (kernelDesc.isEmpty()) {
                return false;
            }
            VectorStoreQueryToolServerKernelDesc kd = kernelDesc.get();
            return kd.isDevKernel
                    && tool.projectKey.equals(kd.contextProjectKey)
                    && tool.id.equals(kd.toolId)
                    && kd.authCtx != null
                    && Objects.equals(authCtx.getIdentifier(), kd.authCtx.getIdentifier());
        }

        Optional<PythonAgentToolServerKernelDesc> kernelDesc = pythonAgentToolServerPool.getKernelDescByKernelId(kernelId);
        if (kernelDesc.isEmpty()) {
            return false;
        }
        PythonAgentToolServerKernelDesc kd = kernelDesc.get();
        return kd.isDevKernel
                && tool.projectKey.equals(kd.projectKey)
                && tool.id.equals(kd.toolId)
                && kd.authCtx != null
                && Objects.equals(authCtx.getIdentifier(), kd.authCtx.getIdentifier());
    }

    /**
     * Checks only that the kernel belongs to this tool and project, not who started it or whether
     * it is a dev kernel. It returns false without stopping anything when the id is unknown or
     * belongs to another tool; otherwise it returns the pool's result.
     */
    public boolean stopKernelById(AgentTool tool, String kernelId) {
        if (isVectorStoreTool(tool)) {
            Optional<VectorStoreQueryToolServerKernelDesc> kernelDesc = vectorStoreQueryToolServerPool.getKernelDescByKernelId(kernelId);
            if (kernelDesc.isEmpty()
                    || !tool.projectKey.equals(kernelDesc.get().contextProjectKey)
                    || !tool.id.equals(kernelDesc.get().toolId)) {
                return false;
            }
            return vectorStoreQueryToolServerPool.stopKernelById(kernelId);
        }

        Optional<PythonAgentToolServerKernelDesc> kernelDesc = pythonAgentToolServerPool.getKernelDescByKernelId(kernelId);
        if (kernelDesc.isEmpty()
                || !tool.projectKey.equals(kernelDesc.get().projectKey)
                || !tool.id.equals(kernelDesc.get().toolId)) {
            return false;
        }
        return pythonAgentToolServerPool.stopKernelById(kernelId);
    }

    public void stopAllKernels(AgentTool tool) {
        if (isVectorStoreTool(tool)) {
            // Covers every kernel the chosen pool holds for this project and tool id.
            vectorStoreQueryToolServerPool.shutdownKernels(tool.projectKey, tool.id, true);
            return;
        }
        pythonAgentToolServerPool.shutdownKernels(tool.projectKey, tool.id, true);
    }

    public SmartLogTail getLog(String projectKey, String id, String logName) throws IOException {
        // logName is joined as the last path component under the tool's logs directory.
        File logFile = DKUApp.getFile("agent-tools", projectKey, id, "logs", logName);
        return pythonLogsService.getLog(logFile);
    }

    public void streamLog(String projectKey, String id, String logName, OutputStream os) throws IOException {
        File logFile = DKUApp.getFile("agent-tools", projectKey, id, "logs", logName);
        pythonLogsService.streamLog(logFile, os);
    }

    public void deleteLog(String projectKey, String id, String logName) throws IOException {
        File logFile = DKUApp.getFile("agent-tools", projectKey, id, "logs", logName);
        pythonLogsService.deleteLog(logFile);
    }

    public void clearLogs(String projectKey, String id) throws IOException {
        File logDir = DKUApp.getFile("agent-tools", projectKey, id, "logs");
        pythonLogsService.clearLogs(logDir);
    }

    private boolean isVectorStoreTool(AgentTool tool) {
        // StringUtils.equals is null-safe, so a tool with a null type counts as non-vector-store
        // and goes to the Python pool.
        return StringUtils.equals(tool.type, VectorStoreQueryTool.META.getType());
    }

    /**
     * Find visual agents whose active version uses the given tool.
     */
    public List<SavedModel> getAgentToolsUsages(AnyLoc toolLoc, String projectKey) throws IOException {
        // Only each agent's active version is checked.
        return getAgentToolsUsages(toolLoc, projectKey, true);
    }

    public List<SavedModel> getAgentToolsUsages(AnyLoc toolLoc, String projectKey, boolean activeVersionOnly) throws IOException {
        List<SavedModel> visualAgents;
        // Only the listing happens inside the read transaction; the scan below works on the list
        // already loaded.
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            visualAgents = savedModelsDAO.listUnsafe(projectKey)
                .stream()
                .filter(sm -> sm.savedModelType.isVisualAgent())
                .toList();
        }

        // The smart name is computed relative to the scanned project, because stored toolRef
        // strings are compared to it literally.
        String toolSmartId = toolLoc.getSmartName(projectKey);
        List<SavedModel> agents = new ArrayList<>();
        for (SavedModel sm : visualAgents) {
            boolean toolUsedByAgent = false;
            for (SavedModel.SavedModelInlineVersion version : sm.inlineVersions) {
                // Skips every version except the active one; StringUtils.equals treats two nulls
                // as equal, so a null activeVersion matches a version with a null versionId.
                if (activeVersionOnly && !StringUtils.equals(sm.activeVersion, version.versionId)) {
                    continue;
                }
                // Tools-using agents list their tools flat, structured agents keep them inside
                // ToolUsingBlocks, and any other visual agent type never matches.
                if (sm.savedModelType == SavedModel.SavedModelType.TOOLS_USING_AGENT && version.toolsUsingAgentSettings != null && version.toolsUsingAgentSettings.tools != null) {
                    for (SavedModel.UsedTool agentTool : version.toolsUsingAgentSettings.tools) {
                        if (agentTool != null && StringUtils.equals(agentTool.toolRef, toolSmartId)) {
                            toolUsedByAgent = true;
                            break;
                        }
                    }
                } else if (sm.savedModelType == SavedModel.SavedModelType.STRUCTURED_AGENT && version.structuredAgentSettings != null && version.structuredAgentSettings.blocks != null) {
                    for (SavedModel.BlocksGraphBlock block : version.structuredAgentSettings.blocks) {
                        if (block instanceof SavedModel.ToolUsingBlock toolUsingBlock) {
                            List<? extends SavedModel.BlockGraphTool> toolRefs = toolUsingBlock.getToolRefs();
                            if (toolRefs == null) continue;
                            for (SavedModel.BlockGraphTool toolRef : toolRefs) {
                                if (toolRef != null && StringUtils.equals(toolRef.toolRef, toolSmartId)) {
                                    toolUsedByAgent = true;
                                    break;
                                }
                            }
                            // The chain of breaks stops at the first reference found, so each
                            // agent is added at most once.
                            if (toolUsedByAgent) {
                                break;
                            }
                        }
                    }
                }
                if (toolUsedByAgent) {
                    break;
                }
            }
            if (toolUsedByAgent) {
                agents.add(sm);
            }
        }
        return agents;
    }

    /**
     * Shared by every method in this service, including the debug messages in delete and test.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.agents.tools.service");
}
