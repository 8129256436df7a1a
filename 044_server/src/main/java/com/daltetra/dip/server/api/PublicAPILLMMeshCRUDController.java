/*
 * Serves the public REST endpoints under /publicapi/projects/{projectKey} that list, read, create,
 * update and delete knowledge banks, retrieval-augmented LLMs and agents, and that create LLM
 * interaction logging datasets. The knowledge bank, retrieval-augmented LLM and agent handlers
 * resolve the caller's AuthCtx and check a project-level READ_CONF or WRITE_CONF privilege before
 * touching data. Writes run in an RWTransaction that is committed with a message. Create handlers
 * instead authenticate in a short read transaction, then call services suffixed _NT outside it.
 * Knowledge bank creation is validated against the remote vector store's indexes and schema by the
 * static helpers at the bottom, and an unmanaged bank also gets a version folder written to disk
 * after it is saved. The retrieval-augmented LLM and agent endpoints return DTOs built from
 * SavedModel and, on save, take only the versions list back.
 */
package com.daltetra.dip.server.api;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.DSSInternalCodeEnvsService;
import com.daltetra.dip.connections.VectorStoreConnection;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.logging.LLMInteractionLoggingService;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeCRUDService;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeUtils;
import com.daltetra.dip.savedmodels.SavedModelsAgentsService;
import com.daltetra.dip.savedmodels.SavedModelsRetrievalAugmentedLlmService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.NeverBuiltComputablesCacheService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class PublicAPILLMMeshCRUDController extends PublicAPIControllerBase {

    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private MetaAuthService authService;
    /**
     * Read path for knowledge banks; every handler using it runs the project privilege check
     * first, inside the same transaction.
     */
    @Autowired
    private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired
    private RetrievableKnowledgeCRUDService retrievableKnowledgeService;
    @Autowired
    private DSSInternalCodeEnvsService dssInternalCodeEnvsService;
    /**
     * Newly created managed knowledge banks are registered here, inside the write transaction that
     * saves them.
     */
    @Autowired
    private NeverBuiltComputablesCacheService neverBuiltComputablesCacheService;
    /**
     * Creates and saves the SavedModel objects behind retrieval-augmented LLMs.
     */
    @Autowired
    private SavedModelsRetrievalAugmentedLlmService augmentedLlmService;
    /**
     * Creates and saves the SavedModel objects behind agents, one method per agent kind.
     */
    @Autowired
    private SavedModelsAgentsService agentsService;
    @Autowired
    private FlowGraphService flowGraphService;
    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired
    private SavedModelsDAO savedModelsDAO;
    @Autowired
    private LLMInteractionLoggingService llmInteractionLoggingService;
    @Autowired
    private ConnectionsService connectionsService;
    /**
     * Project variables feed RetrievableKnowledge.resolveIndexName, which turns the stored
     * indexName into resolvedIndexName.
     */
    @Autowired
    private VariablesService variablesService;

    @AuditedCall({"msgType", "llm-mesh-knowledge-banks-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/knowledge-banks", method = RequestMethod.GET)
    @ResponseBody
    public List<RetrievableKnowledge> listRetrievableKnowledges(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        // The privilege check throws before the listing is read, so an unauthorised caller gets an
        // error rather than an empty list.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            return retrievableKnowledgeDAO.listUnsafe(projectKey);
        }
    }

    @AuditedCall({"msgType", "llm-mesh-knowledge-banks-get", "projectKey", "${projectKey}", "knowledgeBankId", "${knowledgeBankId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/knowledge-banks/{knowledgeBankId}", method = RequestMethod.GET)
    @ResponseBody
    public RetrievableKnowledge getRetrievableKnowledge(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String knowledgeBankId) throws Exception {
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            return retrievableKnowledgeDAO.getMandatoryUnsafe(projectKey, knowledgeBankId);
        }
    }

    /**
     * Validates the body in steps that get more expensive: local field checks first, then
     * connection lookup, then remote index and schema checks for unmanaged banks, and only then a
     * save. A failure at any step throws before anything is persisted.
     */
    @AuditedCall({"msgType", "llm-mesh-knowledge-banks-create", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/knowledge-banks/", method = RequestMethod.POST)
    @ResponseBody
    public RetrievableKnowledge createRetrievableKnowledge(HttpServletRequest req, @PathVariable String projectKey, @RequestBody JsonObject json)
            throws Exception {

        final AuthCtx authCtx;
        // The read transaction is closed right after the privilege check. Parsing, connection
        // lookups and remote index or schema calls then run outside any transaction, using the
        // authCtx kept from here.
        try(Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        final RetrievableKnowledge rk;
        final CodeEnvSelection envSelection;
        try {
            // The body is parsed twice: once as the whole bank and once for its envSelection
            // member alone. Any parse failure becomes a MalformedRequestException carrying the
            // parser's message.
            rk = JSON.parse(json, RetrievableKnowledge.class);
            envSelection = JSON.parse(json.get("envSelection"), CodeEnvSelection.class);
        } catch (Exception e) {
            throw new DKUControllerBase.MalformedRequestException(e.getMessage(), e);
        }

        // name and vectorStoreType are checked first because every later step dereferences
        // rk.vectorStoreType; without this check a missing type would surface as a
        // NullPointerException.
        require(StringUtils.isNotBlank(rk.name), "Required field 'name' is missing.");
        require(rk.vectorStoreType != null, "Required field 'vectorStoreType' is missing.");

        // Managed banks of this one vector store type are refused with
        // UnsupportedOperationException; unmanaged banks of the same type continue.
        if (rk.managed) {
            if (rk.vectorStoreType == RetrievableKnowledge.VectorStoreType.SNOWFLAKE_CORTEX_SEARCH) {
                throw new UnsupportedOperationException("Creation of managed knowledge banks is not supported for type: " + RetrievableKnowledge.VectorStoreType.SNOWFLAKE_CORTEX_SEARCH);
            }
        }

        if (rk.vectorStoreType.requiresEmbeddingModel) {
            require(StringUtils.isNotBlank(rk.embeddingLLMId), "Required field 'embeddingLLMId' is missing.");
        }

        // For types that use a connection, the named connection must be usable by this caller, and
        // the vector store type it reports must equal the bank's. For example, a connection
        // reporting one type is rejected for a bank declared with another.
        if (rk.vectorStoreType.hasConnection) {
            require(StringUtils.isNotBlank(rk.connection), "Required field 'connection' is missing.");
            VectorStoreConnection vectorStoreConnection = connectionsService.getUsableVectorStoreConnection(authCtx, rk.connection);

            validateConnectionTypeMatchesVectorStoreType(rk.connection, rk.vectorStoreType, vectorStoreConnection.getVectorStoreType());
        }

        // projectKey comes from the path and id is generated here with length argument 8, so any
        // values sent in the body are overwritten.
        rk.projectKey = projectKey;
        rk.id = SecretKeyGenerator.generate(8);

        if (envSelection == null) {
            // Use the configured default env, unless it is the internal RAG env and that env is not installed
            String defaultEnvName = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().generativeAISettings.getDefaultRetrievableKnowledgeCodeEnv();
            if (!DSSInternalCodeEnvsService.getCodeEnvName(DSSInternalCodeEnvsService.DSSInternalCodeEnvType.RAG_CODE_ENV).equals(defaultEnvName)
                    || dssInternalCodeEnvsService.getCodeEnv_NT(DSSInternalCodeEnvsService.DSSInternalCodeEnvType.RAG_CODE_ENV).isPresent()) {
                // When the default env is the internal RAG env and that env is not installed, no
                // assignment happens and rk.envSelection keeps whatever was parsed from the body.
                rk.envSelection = CodeEnvSelection.explicitEnv(defaultEnvName);
            }
        }

        if (rk.managed) {
            // A managed bank with a blank index name gets the type's default index name. An
            // unmanaged bank must name its index, because that index is looked up remotely below.
            if (rk.vectorStoreType.hasIndex && StringUtils.isBlank(rk.indexName)) {
                rk.indexName = RetrievableKnowledge.getDefaultIndexName(rk.vectorStoreType);
            }
        } else {
            if (rk.vectorStoreType.hasIndex) {
                require(StringUtils.isNotBlank(rk.indexName), "Required field 'indexName' is missing.");
            }
            if (rk.columnMapping == null) {
                // An empty mapping is put in place so that validateRequiredMappings, which returns
                // early on a null mapping, still reports missing required keys.
                rk.columnMapping = new RetrievableKnowledge.ColumnMapping();
            }

            // This must run before validation, because the index existence check and the schema
            // fetch both use resolvedIndexName rather than the raw indexName.
            rk.resolvedIndexName = RetrievableKnowledge.resolveIndexName(variablesService.getForProject(rk.projectKey), rk);

            validateUnmanagedKnowledgeBankSchema(authCtx, projectKey, rk);
        }

        RetrievableKnowledge savedRk;
        // The save and, for managed banks, the registration as never built happen in one write
        // transaction and take effect together at commit.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            savedRk = retrievableKnowledgeService.save(rk, false);
            if (savedRk.managed) {
                neverBuiltComputablesCacheService.add(new TaggableObjectsService.TaggableObjectRef(savedRk));
            }
            t.commit("Saved knowledge bank %s (id: %s)".formatted(savedRk.getFullId(), savedRk.getId()));
        }

        // The version folder is written only after the commit. If writing the folder throws, the
        // bank is already saved and the exception still propagates to the caller.
        if (!savedRk.managed) {
            saveNewVersion(savedRk);
        }

        return savedRk;
    }

    @AuditedCall({"msgType", "llm-mesh-knowledge-banks-update", "projectKey", "${projectKey}", "knowledgeBankId", "${knowledgeBankId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/knowledge-banks/{knowledgeBankId}", method = RequestMethod.PUT)
    @ResponseBody
    public RetrievableKnowledge updateRetrievableKnowledge(
            HttpServletRequest req,
            @PathVariable String projectKey,
            @PathVariable String knowledgeBankId,
            @RequestBody RetrievableKnowledge rk
    )
            throws IOException, CodedException, DKUSecurityException {
        // The path identifies the bank. The body may omit projectKey and id or repeat them, but it
        // may not change them. The managed flag is always taken from the stored bank, so an update
        // can never switch a bank between managed and unmanaged.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            RetrievableKnowledge existing = retrievableKnowledgeDAO.getMandatoryUnsafe(projectKey, knowledgeBankId);
            require(rk.projectKey == null || existing.projectKey.equals(rk.projectKey), "Field 'projectKey' cannot be updated");
            require(rk.id == null || existing.id.equals(rk.id), "Field 'id' cannot be updated");
            rk.projectKey = existing.projectKey;
            rk.id = existing.id;
            rk.managed = existing.managed;
            if (rk.vectorStoreType == null) {
                rk.vectorStoreType = existing.vectorStoreType;
            }
            // A blank connection falls back to the stored one. The require runs after the
            // fallback, so it fails only when neither the body nor the stored bank has a
            // connection.
            if (rk.vectorStoreType.hasConnection) {
                if (StringUtils.isBlank(rk.connection)) {
                    rk.connection = existing.connection;
                }
                require(StringUtils.isNotBlank(rk.connection), "Required field 'connection' is missing.");
            }
            // Index name precedence: the body's value, then the stored value, then the type
            // default. For example, if both the body and the stored bank are blank, the bank gets
            // getDefaultIndexName for its type.
            if (rk.vectorStoreType.hasIndex && StringUtils.isBlank(rk.indexName)) {
                rk.indexName = StringUtils.isNotBlank(existing.indexName) ?
                                existing.indexName : RetrievableKnowledge.getDefaultIndexName(rk.vectorStoreType);
            }

            retrievableKnowledgeService.save(rk, false);
            t.commit("Updated knowledge bank " + rk.projectKey + "." + rk.name + " (id: " + rk.id + ")");
        }
        // Returns the body object as completed above, not the value returned by save.
        return rk;
    }

    @AuditedCall({"msgType", "llm-mesh-knowledge-banks-delete", "projectKey", "${projectKey}", "knowledgeBankId", "${knowledgeBankId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/knowledge-banks/{knowledgeBankId}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteRetrievableKnowledge(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String knowledgeBankId) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The bank is loaded before the delete so that its full id and id can still be used in
            // the commit message afterwards.
            RetrievableKnowledge rk = retrievableKnowledgeDAO.getMandatoryUnsafe(projectKey, knowledgeBankId);
            retrievableKnowledgeService.delete(authCtx, projectKey, knowledgeBankId, new HashSet<>());
            // The project's flow graph cache is invalidated inside the transaction, before commit.
            flowGraphService.invalidateCache(projectKey);
            t.commit("Deleted knowledge bank %s (id: %s)".formatted(rk.getFullId(), rk.getId()));
        }
    }

    /**
     * Request body for creating a retrieval-augmented LLM; the three fields are passed unchanged
     * to the create service.
     */
    class ProtoRetrievalAugmentedLLM {
        String name;
        String llmId;
        String knowledgeBankRef;
    }

    /**
     * Base class for the DTOs returned by this API. Every overridden accessor and setId throw
     * Error, and setProjectKey does nothing, so these DTOs must not reach code that uses them as
     * taggable objects; the public fields projectKey and id carry the values instead.
     */
    private static abstract class FakeTaggableObject extends TaggableObjectsService.TaggableObject {
        public String projectKey;
        public String id;
        @Override
        public ITaggingService.TaggableType getTaggableType() {
            throw new Error("this is a fake TO");
        }
        @Override
        public String getProjectKey() {
            throw new Error("this is a fake TO");
        }
        @Override
        public String getId() {
            throw new Error("this is a fake TO");
        }
        public void setProjectKey(String projectKey) {
        }

        public void setId(String id) {
            throw new Error("this is a fake TO");
        }

        @Override
        public String getDisplayName() {
            throw new Error("this is a fake TO");
        }
    }

    /**
     * Wire shape of a retrieval-augmented LLM. The constructor assigns the saved model's
     * inlineVersions list by reference, so that list is shared with the SavedModel rather than
     * copied.
     */
    static class RetrievalAugmentedLLMDTO extends FakeTaggableObject {
        public String activeVersion;
        public List<SavedModel.SavedModelInlineVersion> versions = new ArrayList<>();

        RetrievalAugmentedLLMDTO(SavedModel sm) {
            this.projectKey = sm.projectKey;
            this.id = sm.id;
            this.activeVersion = sm.activeVersion;
            this.versions = sm.inlineVersions;
        }
    };

    @AuditedCall({"msgType", "retrieval-augmented-llms-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/retrieval-augmented-llms", method = RequestMethod.GET)
    @ResponseBody
    public List<RetrievalAugmentedLLMDTO> listRetrievalAugmentedLLMs(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // Only saved models of type RETRIEVAL_AUGMENTED_LLM are kept; agents and other saved
            // models in the project are skipped.
            return savedModelsDAO.listUnsafe(projectKey).stream()
                    .filter((sm) -> sm.savedModelType == SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM)
                    .map(RetrievalAugmentedLLMDTO::new)
                    .toList();
        }
    }

    @AuditedCall({"msgType", "retrieval-augmented-llm-create", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/retrieval-augmented-llms", method = RequestMethod.POST)
    @ResponseBody
    public Id createRetrievalAugmentedLLM(HttpServletRequest req,
                                             @PathVariable String projectKey,
                                             @RequestBody ProtoRetrievalAugmentedLLM proto
            ) throws Exception, CodedException, DKUSecurityException {
        // authCtx is obtained in a read transaction that is closed before the _NT service call,
        // which runs outside this transaction.
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        try {
            SavedModel sm = augmentedLlmService.createRetrievalAugmentedLlmAndVersion_NT(authCtx, projectKey, proto.name, proto.knowledgeBankRef, proto.llmId);
            // A successful creation is audited with the new model id. The failure branch has no id
            // to record, so it logs only the project, the name and the type.
            auditTrailService.generic("retrieval-augmented-llm-create")
                .with("projectKey", projectKey)
                .with("modelId", sm.id)
                .with("name", proto.name)
                .with("type", SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM.toString())
                .emit();
            return new Id(sm.id);
        }
        catch (Exception e){
            auditTrailService.failure("retrieval-augmented-llm-create", e)
                    .with("projectKey", projectKey)
                    .with("name", proto.name)
                    .with("type", SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM.toString())
                    .emit();
            // After the failure is audited, the original exception is rethrown unchanged, so the
            // caller sees the service's error.
            throw e;
        }
    }

    @AuditedCall({"msgType", "retrieval-augmented-llm-get", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/retrieval-augmented-llms/{retrievalAugmentedLLMId}", method = RequestMethod.GET)
    @ResponseBody
    public RetrievalAugmentedLLMDTO getRetrievalAugmentedLLM(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String retrievalAugmentedLLMId) throws Exception, CodedException, DKUSecurityException {
        try(Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            SavedModel sm = savedModelsDAO.getMandatoryUnsafe(projectKey, retrievalAugmentedLLMId);
            // The id may belong to any saved model, so the type check rejects agents and other
            // models with IllegalArgumentException.
            if (sm.savedModelType != SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM) {
                throw new IllegalArgumentException("Not a retrieval-augmented LLM");
            }
            return new RetrievalAugmentedLLMDTO(sm);
        }
    }

    /**
     * Auth and the privilege check use rwt.getUser() instead of authService. Only the versions
     * list is taken from the body; its activeVersion and other fields are ignored.
     */
    @AuditedCall({"msgType", "retrieval-augmented-llm-save", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/retrieval-augmented-llms/{retrievalAugmentedLLMId}", method = RequestMethod.PUT)
    public void saveRetrievalAugmentedLLM(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String retrievalAugmentedLLMId, @RequestBody RetrievalAugmentedLLMDTO llmDTO) throws Exception {
        try(RWTransaction rwt = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkProjectPrivileges(rwt.getUser(), projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            SavedModel sm = savedModelsDAO.getMandatoryUnsafe(projectKey, retrievalAugmentedLLMId);
            if (sm.savedModelType != SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM) {
                throw new IllegalArgumentException("Not a retrieval-augmented LLM");
            }
            // The body's versions list replaces the stored one wholesale, so a version that is
            // absent from the body is no longer in the saved model.
            sm.inlineVersions = llmDTO.versions;
            augmentedLlmService.save(rwt.getUser(), sm);
            rwt.commit("Saved retrieval-augmented LLM " + retrievalAugmentedLLMId);
        }

    }

    @AuditedCall({"msgType", "retrieval-augmented-llm-delete", "projectKey", "${projectKey}", "retrievalAugmentedLLMId", "${retrievalAugmentedLLMId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/retrieval-augmented-llms/{retrievalAugmentedLLMId}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteRetrievalAugmentedLLM(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String retrievalAugmentedLLMId) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The model is loaded and its type checked before the delete, so this endpoint cannot
            // remove an agent or any other kind of saved model.
            SavedModel sm = savedModelsDAO.getMandatoryUnsafe(projectKey, retrievalAugmentedLLMId);
            if (sm.savedModelType != SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM) {
                throw new IllegalArgumentException("Not a retrieval-augmented LLM");
            }
            savedModelsDAO.delete(projectKey, retrievalAugmentedLLMId);
            flowGraphService.invalidateCache(projectKey);
            t.commit("Deleted retrieval-augmented-llm " + retrievalAugmentedLLMId);
        }
    }

    /**
     * Request body for creating an agent. type selects the creation path, pluginAgentType is read
     * only for PLUGIN_AGENT, and mode is read only for TOOLS_USING_AGENT.
     */
    class ProtoAgent {
        String name;
        SavedModel.SavedModelType type;
        String pluginAgentType;
        @Deprecated
        SavedModel.ToolsUsingAgentMode mode = SavedModel.ToolsUsingAgentMode.SIMPLE;
        String zoneId;
    }

    /**
     * Wire shape of an agent. It carries name and type in addition to the retrieval-augmented LLM
     * fields, and versions again references the saved model's list.
     */
    static class AgentDTO extends FakeTaggableObject {
        public String activeVersion;
        public String name;
        public SavedModel.SavedModelType type;
        public List<SavedModel.SavedModelInlineVersion> versions = new ArrayList<>();

        AgentDTO(SavedModel sm) {
            this.projectKey = sm.projectKey;
            this.id = sm.id;
            this.name = sm.name;
            this.type = sm.savedModelType;
            this.activeVersion = sm.activeVersion;
            this.versions = sm.inlineVersions;
        }
    };

    @AuditedCall({"msgType", "agents-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents", method = RequestMethod.GET)
    @ResponseBody
    public List<AgentDTO> listAgents(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // isAgent() decides which saved model types count as agents; every other type is
            // filtered out.
            return savedModelsDAO.listUnsafe(projectKey).stream()
                    .filter((sm) -> sm.savedModelType.isAgent())
                    .map(AgentDTO::new)
                    .toList();
        }
    }

    @AuditedCall({"msgType", "agent-create", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents", method = RequestMethod.POST)
    @ResponseBody
    public Id createAgent(HttpServletRequest req,
                          @PathVariable String projectKey,
                          @RequestBody ProtoAgent proto
    ) throws Exception {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        try {
            SavedModel sm = null;

            // A null type is rejected before the switch, because switching on a null enum throws
            // NullPointerException. The explicit exception reaches the catch below and is audited
            // as a failure.
            if (proto.type == null) {
                throw new IllegalArgumentException("Invalid agent type");
            }
            switch (proto.type) {
                case PYTHON_AGENT:
                    // A Python agent is created without a version, so version "v1" is built here
                    // with the caller's identifier as its creation tag and empty Python settings.
                    sm = agentsService.createAgent_NT(authCtx, projectKey, proto.type, proto.name, proto.zoneId);
                    SavedModel.SavedModelInlineVersion smiv = new SavedModel.SavedModelInlineVersion();
                    smiv.versionId = "v1";
                    smiv.creationTag = new VersionTag(authCtx.getIdentifier());
                    smiv.pythonAgentSettings = new SavedModel.PythonAgentSettings();
                    agentsService.createVersion(authCtx, sm, smiv.versionId, smiv);
                    break;
                case PLUGIN_AGENT:
                    sm = agentsService.createPluginAgentAndVersion_NT(authCtx, projectKey, proto.pluginAgentType, proto.name, proto.zoneId);
                    break;
                case TOOLS_USING_AGENT:
                    // BLOCKS_GRAPH mode makes the same call as STRUCTURED_AGENT. Any other mode,
                    // including the default SIMPLE, creates a tools-using agent.
                    if (proto.mode == SavedModel.ToolsUsingAgentMode.BLOCKS_GRAPH) {
                        sm = agentsService.createStructuredAgentAndVersion_NT(authCtx, projectKey, proto.name, proto.zoneId);
                    } else {
                        sm = agentsService.createToolsUsingAgentAndVersion_NT(authCtx, projectKey, proto.name, proto.zoneId);
                    }
                    break;
                case STRUCTURED_AGENT:
                    sm = agentsService.createStructuredAgentAndVersion_NT(authCtx, projectKey, proto.name, proto.zoneId);
                    break;
                default:
                    // Saved model types that are not handled above fall through to this branch and
                    // are rejected as invalid agent types.
                    throw new IllegalArgumentException("Invalid agent type");
            }

            auditTrailService.generic("agent-create")
                    .with("projectKey", projectKey)
                    .with("id", sm.id)
                    .with("name", proto.name)
                    .with("type", proto.type.toString())
                    .emit();
            return new Id(sm.id);
        }
        catch (Exception e){
            // String.valueOf is used because proto.type is null when the failure came from the
            // null check, and calling toString on it would throw inside the catch.
            auditTrailService.failure("agent-create", e)
                    .with("projectKey", projectKey)
                    .with("name", proto.name)
                    .with("type", String.valueOf(proto.type))
                    .emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "agent-get", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/{agentId}", method = RequestMethod.GET)
    @ResponseBody
    public AgentDTO getAgent(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String agentId) throws Exception {
        try(Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            SavedModel sm = savedModelsDAO.getMandatoryUnsafe(projectKey, agentId);
            if (!sm.savedModelType.isAgent()) {
                throw new IllegalArgumentException("Not an agent");
            }
            return new AgentDTO(sm);
        }
    }

    @AuditedCall({"msgType", "agent-save", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/{agentId}", method = RequestMethod.PUT)
    public void saveAgent(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String agentId, @RequestBody AgentDTO agentDTO) throws Exception {
        try(RWTransaction rwt = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkProjectPrivileges(rwt.getUser(), projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            SavedModel sm = savedModelsDAO.getMandatoryUnsafe(projectKey, agentId);
            // Only the versions list from the body is applied; the name, type and activeVersion
            // fields of the DTO are ignored.
            if (!sm.savedModelType.isAgent()) {
                throw new IllegalArgumentException("Not an agent");
            }
            sm.inlineVersions = agentDTO.versions;
            agentsService.save(rwt.getUser(), sm, null);
            rwt.commit("Saved agent  " + agentId);
        }
    }

    @AuditedCall({"msgType", "agent-delete", "projectKey", "${projectKey}", "agentId", "${agentId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/{agentId}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteAgent(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String agentId) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            SavedModel sm = savedModelsDAO.getMandatoryUnsafe(projectKey, agentId);
            if (!sm.savedModelType.isAgent()) {
                throw new IllegalArgumentException("Not an agent");
            }
            // The model is deleted only after the isAgent check, so a retrieval-augmented LLM id
            // sent to this endpoint is refused.
            savedModelsDAO.delete(projectKey, agentId);
            flowGraphService.invalidateCache(projectKey);
            t.commit("Deleted agent " + agentId);
        }
    }

    /**
     * Both URL paths map to this handler. It only resolves the caller's identity; the service
     * named _Check_NT receives that identity and all parameters. timePartitioning defaults to
     * "NONE" and agentId may be absent.
     */
    @AuditedCall({"msgType", "create-agent-interaction-logging-dataset", "projectKey", "${projectKey}", "datasetName", "${datasetName}", "connectionId", "${connectionId}"})
    @RequestMapping(value = {"/publicapi/projects/{projectKey}/agents/interaction-logging-dataset", "/publicapi/projects/{projectKey}/llm-interaction-logging-datasets"}, method = RequestMethod.POST)
    public void createLoggingDataset(HttpServletRequest req,
                                     @PathVariable String projectKey,
                                     @RequestParam String datasetName,
                                     @RequestParam String connectionId,
                                     @RequestParam(required = false, defaultValue = "NONE") String timePartitioning,
                                     @RequestParam(required = false) String agentId) throws Exception {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        llmInteractionLoggingService.createLoggingDataset_Check_NT(authCtx, projectKey, datasetName, connectionId, timePartitioning, agentId);
    }

    /**
     * Checks run from cheapest to most expensive: required mapping keys locally, then the index
     * list on the connection, then the remote schema. Vector store types without a connection stop
     * after the local check.
     */
    private void validateUnmanagedKnowledgeBankSchema(AuthCtx authCtx, String projectKey, RetrievableKnowledge rk) throws Exception {
        validateRequiredMappings(rk);
        if (!rk.vectorStoreType.hasConnection) {
            return;
        }

        VectorStoreConnection vectorStoreConnection = connectionsService.getUsableVectorStoreConnection(authCtx, rk.connection);
        if (rk.vectorStoreType.hasIndex) {
            List<VectorStoreConnection.IndexListItem> indexes = vectorStoreConnection.listIndexes(authCtx, projectKey);
            validateIndexExists(rk.resolvedIndexName, rk.connection, indexes);
        }

        List<RetrievableKnowledge.Field> remoteSchema = vectorStoreConnection.getKnowledgeBankSchema(authCtx, projectKey, rk.resolvedIndexName);
        validateColumnsExistInRemoteSchema(rk, remoteSchema);
    }

    /**
     * Skipped when the type or mapping is null. Otherwise every required key missing from the
     * mapping is listed in a single error; for example, two absent keys appear together,
     * comma-separated.
     */
    static void validateRequiredMappings(RetrievableKnowledge rk) {
        if (rk.vectorStoreType == null || rk.columnMapping == null) {
            return;
        }
        List<String> missingKeys = rk.columnMapping.getMissingRequiredKeys(rk.vectorStoreType.requiredColumnMappingKeys);
        if (!missingKeys.isEmpty()) {
            throw new DKUControllerBase.MalformedRequestException("Missing required mapping fields: %s.".formatted(String.join(", ", missingKeys)));
        }
    }

    static void validateIndexExists(String resolvedIndexName, String connection, List<VectorStoreConnection.IndexListItem> indexes) {
        // Matching uses String.equals on each item's id, so it is exact and case-sensitive.
        // resolvedIndexName must be non-null, and an empty index list always fails.
        boolean exists = indexes.stream().anyMatch(i -> resolvedIndexName.equals(i.id));
        if (!exists) {
            throw new DKUControllerBase.MalformedRequestException("Index '%s' does not exist on connection '%s'.".formatted(resolvedIndexName, connection));
        }
    }

    static void validateConnectionTypeMatchesVectorStoreType(String connection, RetrievableKnowledge.VectorStoreType kbVectorStoreType,
                                                             RetrievableKnowledge.VectorStoreType connectionVectorStoreType) {
        // If either type is unknown the comparison is skipped; otherwise the two enum constants
        // must be identical.
        if (kbVectorStoreType == null || connectionVectorStoreType == null) {
            return;
        }
        if (kbVectorStoreType != connectionVectorStoreType) {
            throw new DKUControllerBase.MalformedRequestException("Connection '%s' has vector store type '%s' and cannot be used with knowledge bank vector store type '%s'."
                    .formatted(connection, connectionVectorStoreType, kbVectorStoreType));
        }
    }

    static void validateColumnsExistInRemoteSchema(RetrievableKnowledge rk, List<RetrievableKnowledge.Field> remoteSchema) {
        // Only non-blank top-level column names count as remote columns. A null schema gives an
        // empty set, so any non-blank mapped column then fails its check.
        Set<String> remoteColumns = remoteSchema == null ? Set.of() :
                remoteSchema.stream()
                        .map(SchemaColumn::getName)
                        .filter(StringUtils::isNotBlank)
                        .collect(Collectors.toSet());

        // The allowed metadata columns are the top-level columns plus the dotted nested paths
        // under the mapped metadata column. For example, with metadata mapped to "meta" and a
        // nested field "a", the set holds "meta.a".
        Set<String> mappedMetadataColumnKeys = getMappedMetadataColumnKeys(rk, remoteSchema);
        String mappedMetadataColumn = rk.columnMapping == null ? null : rk.columnMapping.get("metadata");
        Set<String> allowedMetadataColumns = new HashSet<>(remoteColumns);
        allowedMetadataColumns.addAll(mappedMetadataColumnKeys);

        // The four mapped keys are checked against top-level columns only. Nested paths are
        // accepted just for entries in metadataColumnsSchema.
        validateMappedColumnExists(rk.columnMapping, "id", remoteColumns);
        validateMappedColumnExists(rk.columnMapping, "vector", remoteColumns);
        validateMappedColumnExists(rk.columnMapping, "content", remoteColumns);
        validateMappedColumnExists(rk.columnMapping, "metadata", remoteColumns);

        if (rk.metadataColumnsSchema == null) {
            return;
        }

        for (RetrievableKnowledge.Field metadataColumn : rk.metadataColumnsSchema) {
            String columnKey = resolveMetadataColumnKey(metadataColumn, remoteColumns, mappedMetadataColumnKeys, mappedMetadataColumn);
            // An entry that resolves to a blank key is skipped rather than rejected.
            if (StringUtils.isBlank(columnKey) || allowedMetadataColumns.contains(columnKey)) {
                continue;
            }
            throw new DKUControllerBase.MalformedRequestException("Column '%s' from 'metadataColumnsSchema' does not exist in the remote schema.".formatted(columnKey));
        }
    }

    /**
     * Collects the storage paths of the fields nested inside the mapped metadata column, so that metadata columns
     * can be found either as top-level columns or as nested fields of the metadata column.
     */
    private static Set<String> getMappedMetadataColumnKeys(RetrievableKnowledge rk, List<? extends SchemaColumn> columns) {
        String mappedMetadataColumn = rk.columnMapping == null ? null : rk.columnMapping.get("metadata");
        if (StringUtils.isBlank(mappedMetadataColumn) || columns == null) {
            return Set.of();
        }
        // The first column whose name equals the mapped metadata column is used. For example, if
        // "meta" has an object field "a" which itself has a field "b", the result is {"meta.a",
        // "meta.a.b"}; if no column matches, the result is empty.
        return columns.stream()
                .filter(c -> mappedMetadataColumn.equals(c.getName()))
                .findFirst()
                .map(c -> {
                    Set<String> keys = new HashSet<>();
                    addObjectFieldNames(keys, c.objectFields, null, mappedMetadataColumn);
                    return keys;
                }).orElse(Set.of());
    }

    /**
     * Recurses through nested objectFields. parentName builds the dotted path below the metadata
     * column, and storageNamePrefix is prepended once to each path; at the top level parentName is
     * null.
     */
    private static void addObjectFieldNames(Set<String> keys, List<SchemaColumn> objectFields, String parentName, String storageNamePrefix) {
        if (objectFields == null) {
            return;
        }
        for (SchemaColumn objectField : objectFields) {
            String name = StringUtils.isBlank(parentName) ? objectField.getName() : parentName + "." + objectField.getName();
            keys.add(storageNamePrefix + "." + name);
            addObjectFieldNames(keys, objectField.objectFields, name, storageNamePrefix);
        }
    }

    /**
     * A null mapping, or a blank value for this key, passes without any check, so unset optional
     * keys are never looked up in the remote schema.
     */
    private static void validateMappedColumnExists(RetrievableKnowledge.ColumnMapping mapping, String key, Collection<String> remoteColumns) {
        if (mapping == null) {
            return;
        }
        String mappedColumn = mapping.get(key);
        if (StringUtils.isBlank(mappedColumn)) {
            return;
        }
        if (!remoteColumns.contains(mappedColumn)) {
            throw new DKUControllerBase.MalformedRequestException("Column '%s' mapped for key '%s' does not exist in the remote schema.".formatted(mappedColumn, key));
        }
    }

    private static String resolveMetadataColumnKey(SchemaColumn column, Set<String> remoteColumns, Set<String> mappedMetadataColumnKeys, String mappedMetadataColumn) {
        // An explicit storageName is returned as is; the caller still requires it to be one of the
        // allowed columns.
        if (column instanceof RetrievableKnowledge.Field && StringUtils.isNotBlank(((RetrievableKnowledge.Field) column).storageName)) {
            return ((RetrievableKnowledge.Field) column).storageName;
        }
        String name = column == null ? null : column.getName();
        if (StringUtils.isBlank(name)) {
            return null;
        }

        // Up to three candidates are collected: the name as a top-level column, the name as a full
        // nested path, and the metadata prefix plus the name. The set drops duplicates, and its
        // insertion order fixes the order shown in the error message.
        Set<String> candidates = new LinkedHashSet<>();
        if (remoteColumns.contains(name)) {
            candidates.add(name);
        }
        if (mappedMetadataColumnKeys.contains(name)) {
            candidates.add(name);
        }
        String metadataStoragePathCandidate = StringUtils.isBlank(mappedMetadataColumn) ? null : mappedMetadataColumn + "." + name;
        if (StringUtils.isNotBlank(metadataStoragePathCandidate) && mappedMetadataColumnKeys.contains(metadataStoragePathCandidate)) {
            candidates.add(metadataStoragePathCandidate);
        }

        // Example: with metadata mapped to "meta", a name "a" that is both a top-level column and
        // the nested path "meta.a" gives two candidates and is rejected, and the caller must set
        // storageName.
        if (candidates.size() > 1) {
            throw new DKUControllerBase.MalformedRequestException("Column '%s' from 'metadataColumnsSchema' is ambiguous. Set 'storageName' explicitly. Matching columns: %s."
                    .formatted(name, String.join(", ", candidates)));
        }

        // When there is no candidate the bare name is returned, and the caller then rejects it
        // because it is not among the allowed columns.
        return candidates.size() == 1 ? candidates.iterator().next() : name;
    }

    /**
     * Writes kb.json and version_info.json under dataFolder/versions/<millis>/, then overwrites
     * dataFolder/versions.json so that currentVersion names that folder. The folder name and
     * buildAt come from separate clock reads and can differ by a few milliseconds.
     */
    private void saveNewVersion(RetrievableKnowledge retrievableKnowledge) throws IOException, InterruptedException {
        File dataFolder = RetrievableKnowledgeUtils.getDataFolder(retrievableKnowledge.projectKey, retrievableKnowledge.id);
        MLPaths.createIfNeededFolderAndRestrictPermissions(dataFolder);
        String version = "" + System.currentTimeMillis();
        File versionFolder = DKUApp.getFile(dataFolder, "versions", version);
        MLPaths.createIfNeededFolderAndRestrictPermissions(versionFolder);

        // resolvedIndexName is computed again from the current project variables so that the
        // snapshot in kb.json records the resolved name.
        retrievableKnowledge.resolvedIndexName = RetrievableKnowledge.resolveIndexName(variablesService.getForProject(retrievableKnowledge.projectKey), retrievableKnowledge);
        JSON.prettyToFile(retrievableKnowledge, new File(versionFolder, "kb.json"));

        RetrievableKnowledge.RetrievableKnowledgeVersionInfo versionInfo = new RetrievableKnowledge.RetrievableKnowledgeVersionInfo();
        versionInfo.buildAt = System.currentTimeMillis();
        JSON.prettyToFile(versionInfo, DKUApp.getFile(versionFolder, "version_info.json"));

        RetrievableKnowledge.RetrievableKnowledgeVersions versions = new RetrievableKnowledge.RetrievableKnowledgeVersions();
        versions.currentVersion = version;
        JSON.prettyToFile(versions, DKUApp.getFile(dataFolder, "versions.json"));
    }
}
