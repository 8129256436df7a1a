/*
 * Serves the public REST API for a project's knowledge banks, retrieval-augmented LLMs and agents,
 * plus one endpoint that sets up an LLM interaction logging dataset. Most handlers first resolve
 * the caller from the request and check a project privilege: READ_CONF for reads, WRITE_CONF for
 * writes. Knowledge bank create and update then build the final record from the body, fill
 * server-owned fields, and run a chain of static validators that may call the vector store
 * connection to check the index and the column mapping. Retrieval-augmented LLMs and agents are
 * both saved models, told apart by type, and returned as DTOs built on a fake taggable base.
 * Create handlers check access in a short read transaction and do the later work outside it.
 */
package com.daltetra.dip.server.api;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.ApplicationConfigurator;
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
import com.daltetra.dip.llm.logging.InteractionLoggingDatasetHelper;
import com.daltetra.dip.llm.logging.LLMInteractionLoggingService;
import com.daltetra.dip.llm.retrieval.KnowledgeBankManagementService;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeCRUDService;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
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
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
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

/**
 * Holds only injected services; each handler keeps its request state in locals.
 */
@Controller
public class PublicAPILLMMeshCRUDController extends PublicAPIControllerBase {

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private MetaAuthService authService;

    /**
     * Used for reads and lookups by project and id; saving and deleting knowledge banks go through
     * the CRUD service below.
     */
    @Autowired
    private RetrievableKnowledgeDAO retrievableKnowledgeDAO;

    @Autowired
    private RetrievableKnowledgeCRUDService retrievableKnowledgeService;

    @Autowired
    private DSSInternalCodeEnvsService dssInternalCodeEnvsService;

    /**
     * Newly saved managed knowledge banks are registered here inside the same write transaction
     * that saves them.
     */
    @Autowired
    private NeverBuiltComputablesCacheService neverBuiltComputablesCacheService;

    @Autowired
    private SavedModelsRetrievalAugmentedLlmService augmentedLlmService;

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

    @Autowired
    private KnowledgeBankManagementService knowledgeBankManagementService;

    /**
     * Runs inside a read transaction; if the READ_CONF check throws, nothing is listed and
     * try-with-resources still closes the transaction.
     */
    @AuditedCall({"msgType", "llm-mesh-knowledge-banks-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/publicapi/projects/{projectKey}/knowledge-banks"}, method = {RequestMethod.GET})
    @ResponseBody
    public List<RetrievableKnowledge> listRetrievableKnowledges(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        try (Transaction t = this.transactionService.beginRead()) {
            AuthCtx authCtx = this.authService.getTicketOrKey(req);
            this.permissionsService.checkProjectPrivileges(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
            return this.retrievableKnowledgeDAO.listUnsafe(projectKey);
        }
    }

    @AuditedCall({"msgType", "llm-mesh-knowledge-banks-get", "projectKey", "${projectKey}", "knowledgeBankId", "${knowledgeBankId}"})
    @RequestMapping(value = {"/publicapi/projects/{projectKey}/knowledge-banks/{knowledgeBankId}"}, method = {RequestMethod.GET})
    @ResponseBody
    public RetrievableKnowledge getRetrievableKnowledge(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String knowledgeBankId) throws Exception {
        // The lookup runs only after the privilege check passes, so a caller without READ_CONF
        // gets the privilege error whether or not the id exists.
        try (Transaction t = this.transactionService.beginRead()) {
            AuthCtx authCtx = this.authService.getTicketOrKey(req);
            this.permissionsService.checkProjectPrivileges(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
            return (RetrievableKnowledge) this.retrievableKnowledgeDAO.getMandatoryUnsafe(projectKey, knowledgeBankId);
        }
    }

    @AuditedCall({"msgType", "llm-mesh-knowledge-banks-create", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/publicapi/projects/{projectKey}/knowledge-banks/"}, method = {RequestMethod.POST})
    @ResponseBody
    public RetrievableKnowledge createRetrievableKnowledge(HttpServletRequest req, @PathVariable String projectKey, @RequestBody JsonObject json) throws Exception {
        // Authorization runs in a short read transaction that closes before parsing, so the
        // connection lookups and remote schema calls below run with no transaction open; authCtx
        // is kept for them.
        AuthCtx authCtx;
        try (Transaction t = this.transactionService.beginRead()) {
            authCtx = this.authService.getTicketOrKey(req);
            this.permissionsService.checkProjectPrivileges(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_CONF});
        }
        RetrievableKnowledge rk = null;
        CodeEnvSelection envSelection = null;
        // The bank and its envSelection are both parsed from the same body; any parse exception
        // becomes a malformed-request error that carries the parser's message.
        try {
            rk = (RetrievableKnowledge) JSON.parse(json, RetrievableKnowledge.class);
            envSelection = (CodeEnvSelection) JSON.parse(json.get("envSelection"), CodeEnvSelection.class);
        } catch (Exception e) {
            throw new DKUControllerBase.MalformedRequestException(e.getMessage(), e);
        }
        // Validation order matters: the null check on vectorStoreType must come before the
        // managed-support check, which dereferences it.
        require(StringUtils.isNotBlank(rk.name), "Required field 'name' is missing.");
        require(rk.vectorStoreType != null, "Required field 'vectorStoreType' is missing.");
        if (rk.managed && !rk.vectorStoreType.supportsManagedKnowledgeBank) {
            throw new UnsupportedOperationException("Creation of managed knowledge banks is not supported for type: " + String.valueOf(rk.vectorStoreType));
        }
        validateEmbeddingModelRequirement(rk);
        // For store types with a connection, the connection must be named, usable by this caller,
        // and of the bank's own store type. A bank of type A pointing at a connection of type B is
        // rejected.
        if (rk.vectorStoreType.hasConnection) {
            require(StringUtils.isNotBlank(rk.connection), "Required field 'connection' is missing.");
            VectorStoreConnection vectorStoreConnection = this.connectionsService.getUsableVectorStoreConnection(authCtx, rk.connection);
            validateConnectionTypeMatchesVectorStoreType(rk.connection, rk.vectorStoreType, vectorStoreConnection.getVectorStoreType());
        }
        // Server-owned fields overwrite whatever the body held: the project key comes from the
        // path, and the id is freshly generated, so an id sent by the client is ignored.
        rk.projectKey = projectKey;
        rk.id = SecretKeyGenerator.generate(8);
        // With no envSelection member in the body, the default knowledge bank env is pinned,
        // except when that default is the internal RAG env and that env is not installed. In that
        // case the parsed value is kept as is.
        if (envSelection == null) {
            String defaultEnvName = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().generativeAISettings.getDefaultRetrievableKnowledgeCodeEnv();
            String ragEnvName = DSSInternalCodeEnvsService.getCodeEnvName(DSSInternalCodeEnvsService.DSSInternalCodeEnvType.RAG_CODE_ENV);
            // Only pin the default env if it is not the internal RAG env, or if that env actually exists
            if (!ragEnvName.equals(defaultEnvName) || this.dssInternalCodeEnvsService.getCodeEnv_NT(DSSInternalCodeEnvsService.DSSInternalCodeEnvType.RAG_CODE_ENV).isPresent()) {
                rk.envSelection = CodeEnvSelection.explicitEnv(defaultEnvName);
            }
        }
        // Managed banks only get a default index name when it is blank. Unmanaged banks must point
        // at an existing index whose schema matches the mapping.
        if (rk.managed) {
            if (rk.vectorStoreType.hasIndex && StringUtils.isBlank(rk.indexName)) {
                rk.indexName = RetrievableKnowledge.getDefaultIndexName(rk.vectorStoreType);
            }
        } else {
            if (rk.vectorStoreType.hasIndex) {
                require(StringUtils.isNotBlank(rk.indexName), "Required field 'indexName' is missing.");
            }
            // An empty mapping replaces null so that validateRequiredMappings, which returns early
            // on a null mapping, still reports every required key that is missing.
            if (rk.columnMapping == null) {
                rk.columnMapping = new RetrievableKnowledge.ColumnMapping();
            }
            // validateQualifiedIndexComponents reads resolvedCatalog and resolvedSchema, so it has
            // to run after this resolve call.
            this.knowledgeBankManagementService.resolveRuntimeIndexSettings_NT(authCtx, rk);
            validateQualifiedIndexComponents(rk);
            validateUnmanagedKnowledgeBankSchema(authCtx, projectKey, rk);
        }
        RetrievableKnowledge savedRk = null;
        // The object returned by save is used from here on, not the parsed rk.
        try (RWTransaction t2 = this.transactionService.beginWriteForAPI(req)) {
            savedRk = this.retrievableKnowledgeService.save(rk, false);
            if (savedRk.managed) {
                this.neverBuiltComputablesCacheService.add(new TaggableObjectsService.TaggableObjectRef(savedRk));
            }
            t2.commit("Saved knowledge bank %s (id: %s)".formatted(savedRk.getFullId(), savedRk.getId()));
        }
        // The version snapshot is taken after commit, outside the transaction. If it throws, the
        // bank has already been saved.
        if (!savedRk.managed) {
            this.knowledgeBankManagementService.saveNewVersionSnapshot(authCtx, savedRk);
        }
        return savedRk;
    }

    @AuditedCall({"msgType", "llm-mesh-knowledge-banks-update", "projectKey", "${projectKey}", "knowledgeBankId", "${knowledgeBankId}"})
    @RequestMapping(value = {"/publicapi/projects/{projectKey}/knowledge-banks/{knowledgeBankId}"}, method = {RequestMethod.PUT})
    @ResponseBody
    public RetrievableKnowledge updateRetrievableKnowledge(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String knowledgeBankId, @RequestBody JsonObject json) throws Exception {
        // The body is parsed before any transaction opens, so a malformed body fails without
        // starting a write.
        RetrievableKnowledge rk = null;
        try {
            rk = (RetrievableKnowledge) JSON.parse(json, RetrievableKnowledge.class);
        } catch (Exception e) {
            throw new DKUControllerBase.MalformedRequestException(e.getMessage(), e);
        }
        try (RWTransaction t = this.transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = this.authService.getTicketOrKey(req);
            this.permissionsService.checkProjectPrivileges(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_CONF});
            // The body is a full replacement. projectKey and id may be omitted or repeated
            // unchanged but never changed. managed always comes from the stored bank.
            // vectorStoreType and embeddingLLMId fall back to stored values when null.
            RetrievableKnowledge existing = (RetrievableKnowledge) this.retrievableKnowledgeDAO.getMandatoryUnsafe(projectKey, knowledgeBankId);
            require(rk.projectKey == null || existing.projectKey.equals(rk.projectKey), "Field 'projectKey' cannot be updated");
            require(rk.id == null || existing.id.equals(rk.id), "Field 'id' cannot be updated");
            rk.projectKey = existing.projectKey;
            rk.id = existing.id;
            rk.managed = existing.managed;
            if (rk.vectorStoreType == null) {
                rk.vectorStoreType = existing.vectorStoreType;
            }
            if (rk.embeddingLLMId == null) {
                rk.embeddingLLMId = existing.embeddingLLMId;
            }
            // Unlike create, an unsupported managed type is reported here as an
            // IllegalArgumentException.
            if (rk.managed && !rk.vectorStoreType.supportsManagedKnowledgeBank) {
                throw new IllegalArgumentException(String.valueOf(rk.vectorStoreType) + " is only supported for unmanaged external Knowledge Banks.");
            }
            validateEmbeddingModelRequirement(rk);
            if (rk.vectorStoreType.hasConnection) {
                // A blank connection in the body keeps the stored one, so a partial body can still
                // pass the connection checks.
                if (StringUtils.isBlank(rk.connection)) {
                    rk.connection = existing.connection;
                }
                require(StringUtils.isNotBlank(rk.connection), "Required field 'connection' is missing.");
                VectorStoreConnection vectorStoreConnection = this.connectionsService.getUsableVectorStoreConnection(authCtx, rk.connection);
                validateConnectionTypeMatchesVectorStoreType(rk.connection, rk.vectorStoreType, vectorStoreConnection.getVectorStoreType());
            }
            // Which index settings count as omitted is decided from the raw JSON keys rather than
            // from null fields. An explicit null or empty indexName therefore counts as sent, and
            // the next step replaces it with the type's default.
            inheritPublicApiIndexSettings(rk, existing, json);
            // Unlike create, this defaulting also applies to unmanaged banks, after inheritance
            // has had its chance to keep the stored name.
            if (rk.vectorStoreType.hasIndex && StringUtils.isBlank(rk.indexName)) {
                rk.indexName = RetrievableKnowledge.getDefaultIndexName(rk.vectorStoreType);
            }
            if (!rk.managed) {
                if (rk.columnMapping == null) {
                    // The mapping comes from the body, else from the stored bank, else is empty so
                    // required keys are still checked.
                    rk.columnMapping = existing.columnMapping != null ? existing.columnMapping : new RetrievableKnowledge.ColumnMapping();
                }
                // Here the transactional resolve variant is used, and the remote index and schema
                // checks run inside the open write transaction.
                this.knowledgeBankManagementService.resolveRuntimeIndexSettings_T(authCtx, rk);
                validateQualifiedIndexComponents(rk);
                validateUnmanagedKnowledgeBankSchema(authCtx, projectKey, rk);
            }
            // The value returned by save is discarded; the response is the merged rk.
            this.retrievableKnowledgeService.save(rk, false);
            t.commit("Updated knowledge bank " + rk.projectKey + "." + rk.name + " (id: " + rk.id + ")");
            return rk;
        }
    }

    /**
     * Only two store types name an index by catalog, schema and name; for them both resolved parts
     * must be non-blank after runtime resolution, and every other type passes.
     */
    private void validateQualifiedIndexComponents(RetrievableKnowledge rk) {
        if (rk.vectorStoreType != RetrievableKnowledge.VectorStoreType.DATABRICKS_AI_SEARCH && rk.vectorStoreType != RetrievableKnowledge.VectorStoreType.SNOWFLAKE_CORTEX_SEARCH) {
            return;
        }
        require(StringUtils.isNotBlank(rk.resolvedCatalog), "A catalog must be set either on the knowledge bank or on its connection.");
        require(StringUtils.isNotBlank(rk.resolvedSchema), "A schema must be set either on the knowledge bank or on its connection.");
    }

    /**
     * Called on update before defaulting. Example: a PUT body holding only "name" for a bank whose
     * type has an index keeps the stored indexName. The catalog is kept only for the two qualified
     * types, and the schema for those plus one more type. Types with no index, or a null type,
     * inherit nothing.
     */
    static void inheritPublicApiIndexSettings(RetrievableKnowledge rk, RetrievableKnowledge existing, JsonObject json) {
        if (rk.vectorStoreType == null || !rk.vectorStoreType.hasIndex) {
            return;
        }
        // Either of the two index-name keys in the body counts as an explicit index name.
        if (!json.has("indexName") && !json.has("pineconeIndexName")) {
            rk.indexName = existing.indexName;
        }
        if ((rk.vectorStoreType == RetrievableKnowledge.VectorStoreType.DATABRICKS_AI_SEARCH || rk.vectorStoreType == RetrievableKnowledge.VectorStoreType.SNOWFLAKE_CORTEX_SEARCH) && !json.has("catalog")) {
            rk.catalog = existing.catalog;
        }
        if ((rk.vectorStoreType == RetrievableKnowledge.VectorStoreType.DATABRICKS_AI_SEARCH || rk.vectorStoreType == RetrievableKnowledge.VectorStoreType.SNOWFLAKE_CORTEX_SEARCH || rk.vectorStoreType == RetrievableKnowledge.VectorStoreType.PGVECTOR) && !json.has("schema")) {
            rk.schema = existing.schema;
        }
    }

    @AuditedCall({"msgType", "llm-mesh-knowledge-banks-delete", "projectKey", "${projectKey}", "knowledgeBankId", "${knowledgeBankId}"})
    @RequestMapping(value = {"/publicapi/projects/{projectKey}/knowledge-banks/{knowledgeBankId}"}, method = {RequestMethod.DELETE})
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteRetrievableKnowledge(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String knowledgeBankId) throws Exception {
        // The bank is loaded before deletion, so an unknown id fails before any delete and the
        // commit message can use its full id. The flow graph cache is invalidated before commit.
        try (RWTransaction t = this.transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = this.authService.getTicketOrKey(req);
            this.permissionsService.checkProjectPrivileges(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_CONF});
            RetrievableKnowledge rk = (RetrievableKnowledge) this.retrievableKnowledgeDAO.getMandatoryUnsafe(projectKey, knowledgeBankId);
            this.retrievableKnowledgeService.delete(authCtx, projectKey, knowledgeBankId, new HashSet<>());
            this.flowGraphService.invalidateCache(projectKey);
            t.commit("Deleted knowledge bank %s (id: %s)".formatted(rk.getFullId(), rk.getId()));
        }
    }

    /**
     * Request body for retrieval-augmented LLM creation; its three fields are passed straight to
     * the creation service.
     */
    class ProtoRetrievalAugmentedLLM {
        String name;
        String llmId;
        String knowledgeBankRef;

        ProtoRetrievalAugmentedLLM() {
        }
    }

    /**
     * Base for DTOs that must look like taggable objects for serialization, but are never used as real ones.
     */
    private abstract static class FakeTaggableObject extends TaggableObjectsService.TaggableObject {
        /**
         * These public fields hold the values. The overridden getters below throw, so callers must
         * read the fields, never getProjectKey or getId.
         */
        public String projectKey;
        public String id;

        private FakeTaggableObject() {
        }

        /**
         * Every TaggableObject accessor overridden here throws Error, so handing one of these DTOs
         * to code that uses it as a real taggable object fails on the first such call.
         */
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
     * Returned by the list and get endpoints. On PUT, only its versions list is read.
     */
    static class RetrievalAugmentedLLMDTO extends FakeTaggableObject {
        public String activeVersion;
        public List<SavedModel.SavedModelInlineVersion> versions;

        /**
         * The DTO ends up holding the saved model's own inlineVersions list reference, not a copy.
         */
        RetrievalAugmentedLLMDTO(SavedModel sm) {
            super();
            this.versions = new ArrayList<>();
            this.projectKey = sm.projectKey;
            this.id = sm.id;
            this.activeVersion = sm.activeVersion;
            this.versions = sm.inlineVersions;
        }
    }

    @AuditedCall({"msgType", "retrieval-augmented-llms-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/publicapi/projects/{projectKey}/retrieval-augmented-llms"}, method = {RequestMethod.GET})
    @ResponseBody
    public List<RetrievalAugmentedLLMDTO> listRetrievalAugmentedLLMs(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        try (Transaction t = this.transactionService.beginRead()) {
            AuthCtx authCtx = this.authService.getTicketOrKey(req);
            this.permissionsService.checkProjectPrivileges(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
            // Only saved models of the retrieval-augmented LLM type are kept. Agents and other
            // saved models in the project are dropped from this listing.
            return this.savedModelsDAO.listUnsafe(projectKey).stream().filter(sm -> {
                return sm.savedModelType == SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM;
            }).map(RetrievalAugmentedLLMDTO::new).toList();
        }
    }

    @AuditedCall({"msgType", "retrieval-augmented-llm-create", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/publicapi/projects/{projectKey}/retrieval-augmented-llms"}, method = {RequestMethod.POST})
    @ResponseBody
    public Id createRetrievalAugmentedLLM(HttpServletRequest req, @PathVariable String projectKey, @RequestBody ProtoRetrievalAugmentedLLM proto) throws Exception, CodedException, DKUSecurityException {
        // Authorization uses a read transaction that closes before the creation service is called;
        // the _NT service call itself runs outside any transaction opened here.
        AuthCtx authCtx;
        try (Transaction t = this.transactionService.beginRead()) {
            authCtx = this.authService.getTicketOrKey(req);
            this.permissionsService.checkProjectPrivileges(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_CONF});
        }
        // Success and failure are both written to the audit trail here, in addition to the
        // annotation. The failure event leaves out modelId, which does not exist yet, and the
        // original exception is rethrown.
        try {
            SavedModel sm = this.augmentedLlmService.createRetrievalAugmentedLlmAndVersion_NT(authCtx, projectKey, proto.name, proto.knowledgeBankRef, proto.llmId);
            this.auditTrailService.generic("retrieval-augmented-llm-create").with("projectKey", projectKey).with("modelId", sm.id).with("name", proto.name).with("type", SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM.toString()).emit();
            return new Id(sm.id);
        } catch (Exception e) {
            this.auditTrailService.failure("retrieval-augmented-llm-create", e).with("projectKey", projectKey).with("name", proto.name).with("type", SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM.toString()).emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "retrieval-augmented-llm-get", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/publicapi/projects/{projectKey}/retrieval-augmented-llms/{retrievalAugmentedLLMId}"}, method = {RequestMethod.GET})
    @ResponseBody
    public RetrievalAugmentedLLMDTO getRetrievalAugmentedLLM(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String retrievalAugmentedLLMId) throws Exception, CodedException, DKUSecurityException {
        try (Transaction t = this.transactionService.beginRead()) {
            AuthCtx authCtx = this.authService.getTicketOrKey(req);
            this.permissionsService.checkProjectPrivileges(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
            SavedModel sm = (SavedModel) this.savedModelsDAO.getMandatoryUnsafe(projectKey, retrievalAugmentedLLMId);
            // The id may belong to any saved model, so the type is checked; an agent id here is
            // rejected with IllegalArgumentException.
            if (sm.savedModelType != SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM) {
                throw new IllegalArgumentException("Not a retrieval-augmented LLM");
            }
            return new RetrievalAugmentedLLMDTO(sm);
        }
    }

    @AuditedCall({"msgType", "retrieval-augmented-llm-save", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/publicapi/projects/{projectKey}/retrieval-augmented-llms/{retrievalAugmentedLLMId}"}, method = {RequestMethod.PUT})
    public void saveRetrievalAugmentedLLM(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String retrievalAugmentedLLMId, @RequestBody RetrievalAugmentedLLMDTO llmDTO) throws Exception {
        try (RWTransaction rwt = this.transactionService.beginWriteForAPI(req)) {
            // The caller is taken from the write transaction's user, not resolved from the request
            // as the other handlers do.
            this.permissionsService.checkProjectPrivileges(rwt.getUser(), projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_CONF});
            SavedModel sm = (SavedModel) this.savedModelsDAO.getMandatory(projectKey, retrievalAugmentedLLMId);
            if (sm.savedModelType != SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM) {
                throw new IllegalArgumentException("Not a retrieval-augmented LLM");
            }
            // Only the versions list from the body replaces the stored one; activeVersion, id and
            // projectKey in the DTO are ignored.
            sm.inlineVersions = llmDTO.versions;
            this.augmentedLlmService.save(rwt.getUser(), sm);
            rwt.commit("Saved retrieval-augmented LLM " + retrievalAugmentedLLMId);
        }
    }

    @AuditedCall({"msgType", "retrieval-augmented-llm-delete", "projectKey", "${projectKey}", "retrievalAugmentedLLMId", "${retrievalAugmentedLLMId}"})
    @RequestMapping(value = {"/publicapi/projects/{projectKey}/retrieval-augmented-llms/{retrievalAugmentedLLMId}"}, method = {RequestMethod.DELETE})
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteRetrievalAugmentedLLM(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String retrievalAugmentedLLMId) throws Exception {
        try (RWTransaction t = this.transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = this.authService.getTicketOrKey(req);
            this.permissionsService.checkProjectPrivileges(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_CONF});
            SavedModel sm = (SavedModel) this.savedModelsDAO.getMandatoryUnsafe(projectKey, retrievalAugmentedLLMId);
            if (sm.savedModelType != SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM) {
                throw new IllegalArgumentException("Not a retrieval-augmented LLM");
            }
            // The type check comes first so this endpoint cannot delete an agent or any other kind
            // of saved model.
            this.savedModelsDAO.delete(projectKey, retrievalAugmentedLLMId);
            this.flowGraphService.invalidateCache(projectKey);
            t.commit("Deleted retrieval-augmented-llm " + retrievalAugmentedLLMId);
        }
    }

    /**
     * Request body for agent creation; mode and pluginAgentType are consulted only for the
     * tools-using and plugin types.
     */
    class ProtoAgent {
        String name;
        SavedModel.SavedModelType type;
        String pluginAgentType;

        @Deprecated
        SavedModel.ToolsUsingAgentMode mode = SavedModel.ToolsUsingAgentMode.SIMPLE;
        String zoneId;

        ProtoAgent() {
        }
    }

    /**
     * Returned by the agent list and get endpoints. On PUT, only versions is read, the same as for
     * the retrieval-augmented LLM DTO.
     */
    static class AgentDTO extends FakeTaggableObject {
        public String activeVersion;
        public String name;
        public SavedModel.SavedModelType type;
        public List<SavedModel.SavedModelInlineVersion> versions = new ArrayList<>();

        AgentDTO(SavedModel sm) {
            super();
            this.projectKey = sm.projectKey;
            this.id = sm.id;
            this.name = sm.name;
            this.type = sm.savedModelType;
            this.activeVersion = sm.activeVersion;
            this.versions = sm.inlineVersions;
        }
    }

    @AuditedCall({"msgType", "agents-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/publicapi/projects/{projectKey}/agents"}, method = {RequestMethod.GET})
    @ResponseBody
    public List<AgentDTO> listAgents(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        try (Transaction t = this.transactionService.beginRead()) {
            AuthCtx authCtx = this.authService.getTicketOrKey(req);
            this.permissionsService.checkProjectPrivileges(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
            // Any saved model whose type reports isAgent is listed, so the result can mix python,
            // structured, tools-using and plugin agents.
            return this.savedModelsDAO.listUnsafe(projectKey).stream().filter(sm -> {
                return isAgentSavedModel(sm);
            }).map(AgentDTO::new).toList();
        }
    }

    @AuditedCall({"msgType", "agent-create", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/publicapi/projects/{projectKey}/agents"}, method = {RequestMethod.POST})
    @ResponseBody
    public Id createAgent(HttpServletRequest req, @PathVariable String projectKey, @RequestBody ProtoAgent proto) throws Exception {
        AuthCtx authCtx;
        SavedModel sm;
        try (Transaction t = this.transactionService.beginRead()) {
            authCtx = this.authService.getTicketOrKey(req);
            this.permissionsService.checkProjectPrivileges(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_CONF});
        }
        try {
            sm = null;
            // A switch on a null enum would throw NullPointerException; this check gives a clear
            // message and is still audited as a failure by the catch below.
            if (proto.type == null) {
                throw new IllegalArgumentException("Invalid agent type");
            }
            switch (proto.type) {
                // Python agents take two steps: the agent is created bare, then version "v1" is
                // added, tagged with the caller's identifier and holding empty python settings.
                case PYTHON_AGENT:
                    sm = this.agentsService.createAgent_NT(authCtx, projectKey, proto.type, proto.name, proto.zoneId);
                    SavedModel.SavedModelInlineVersion smiv = new SavedModel.SavedModelInlineVersion();
                    smiv.versionId = "v1";
                    smiv.creationTag = new VersionTag(authCtx.getIdentifier());
                    smiv.pythonAgentSettings = new SavedModel.PythonAgentSettings();
                    this.agentsService.createVersion(authCtx, sm, smiv.versionId, smiv);
                    break;
                case STRUCTURED_AGENT:
                    sm = this.agentsService.createStructuredAgentAndVersion_NT(authCtx, projectKey, proto.name, proto.zoneId);
                    break;
                case TOOLS_USING_AGENT:
                    // A tools-using request in the deprecated BLOCKS_GRAPH mode creates a
                    // structured agent instead, so the stored type differs from the requested one.
                    if (proto.mode == SavedModel.ToolsUsingAgentMode.BLOCKS_GRAPH) {
                        sm = this.agentsService.createStructuredAgentAndVersion_NT(authCtx, projectKey, proto.name, proto.zoneId);
                    } else {
                        sm = this.agentsService.createToolsUsingAgentAndVersion_NT(authCtx, projectKey, proto.name, proto.zoneId);
                    }
                    break;
                case PLUGIN_AGENT:
                    sm = this.agentsService.createPluginAgentAndVersion_NT(authCtx, projectKey, proto.pluginAgentType, proto.name, proto.zoneId);
                    break;
                // Reached for saved-model types with no agent creator here, so non-agent types are
                // rejected.
                default:
                    throw new IllegalArgumentException("Invalid agent type");
            }
            // proto.type is known to be non-null here. The failure path below uses String.valueOf,
            // because the null-type error also lands there.
            this.auditTrailService.generic("agent-create").with("projectKey", projectKey).with("id", sm.id).with("name", proto.name).with("type", proto.type.toString()).emit();
            return new Id(sm.id);
        } catch (Exception e) {
            this.auditTrailService.failure("agent-create", e).with("projectKey", projectKey).with("name", proto.name).with("type", String.valueOf(proto.type)).emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "agent-get", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/publicapi/projects/{projectKey}/agents/{agentId}"}, method = {RequestMethod.GET})
    @ResponseBody
    public AgentDTO getAgent(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String agentId) throws Exception {
        try (Transaction t = this.transactionService.beginRead()) {
            AuthCtx authCtx = this.authService.getTicketOrKey(req);
            this.permissionsService.checkProjectPrivileges(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
            SavedModel sm = (SavedModel) this.savedModelsDAO.getMandatoryUnsafe(projectKey, agentId);
            if (!isAgentSavedModel(sm)) {
                throw new IllegalArgumentException("Not an agent");
            }
            return new AgentDTO(sm);
        }
    }

    @AuditedCall({"msgType", "agent-save", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/publicapi/projects/{projectKey}/agents/{agentId}"}, method = {RequestMethod.PUT})
    public void saveAgent(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String agentId, @RequestBody AgentDTO agentDTO) throws Exception {
        try (RWTransaction rwt = this.transactionService.beginWriteForAPI(req)) {
            this.permissionsService.checkProjectPrivileges(rwt.getUser(), projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_CONF});
            // The type check stops this PUT from overwriting the versions of a non-agent saved
            // model.
            SavedModel sm = (SavedModel) this.savedModelsDAO.getMandatoryUnsafe(projectKey, agentId);
            if (!isAgentSavedModel(sm)) {
                throw new IllegalArgumentException("Not an agent");
            }
            sm.inlineVersions = agentDTO.versions;
            // Only inlineVersions is taken from the body; the DTO's name, type and activeVersion
            // are ignored.
            this.agentsService.save(rwt.getUser(), sm, null);
            rwt.commit("Saved agent  " + agentId);
        }
    }

    @AuditedCall({"msgType", "agent-delete", "projectKey", "${projectKey}", "agentId", "${agentId}"})
    @RequestMapping(value = {"/publicapi/projects/{projectKey}/agents/{agentId}"}, method = {RequestMethod.DELETE})
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteAgent(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String agentId) throws Exception {
        try (RWTransaction t = this.transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = this.authService.getTicketOrKey(req);
            this.permissionsService.checkProjectPrivileges(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_CONF});
            SavedModel sm = (SavedModel) this.savedModelsDAO.getMandatoryUnsafe(projectKey, agentId);
            if (!isAgentSavedModel(sm)) {
                throw new IllegalArgumentException("Not an agent");
            }
            // Same order as the other deletes: the existence and type check, then the delete, the
            // flow cache invalidation, and the commit.
            this.savedModelsDAO.delete(projectKey, agentId);
            this.flowGraphService.invalidateCache(projectKey);
            t.commit("Deleted agent " + agentId);
        }
    }

    /**
     * Null-safe: a null model or one with no type counts as not an agent, so the filters and
     * checks above never dereference null.
     */
    private static boolean isAgentSavedModel(SavedModel sm) {
        return sm != null && sm.savedModelType != null && sm.savedModelType.isAgent();
    }

    /**
     * Two URL paths lead to this handler. timePartitioning defaults to NONE and agentId is
     * optional. Only caller resolution happens here, and everything else is handed to the
     * service's _Check_NT method outside any transaction.
     */
    @AuditedCall({"msgType", "create-agent-interaction-logging-dataset", "projectKey", "${projectKey}", "datasetName", "${datasetName}", "connectionId", "${connectionId}"})
    @RequestMapping(value = {"/publicapi/projects/{projectKey}/agents/interaction-logging-dataset", "/publicapi/projects/{projectKey}/llm-interaction-logging-datasets"}, method = {RequestMethod.POST})
    public void createLoggingDataset(HttpServletRequest req, @PathVariable String projectKey, @RequestParam String datasetName, @RequestParam String connectionId, @RequestParam(required = false, defaultValue = "NONE") InteractionLoggingDatasetHelper.PartitioningTimeDimensionOption timePartitioning, @RequestParam(required = false) String agentId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = this.transactionService.beginRead()) {
            authCtx = this.authService.getTicketOrKey(req);
        }
        this.llmInteractionLoggingService.createLoggingDataset_Check_NT(authCtx, projectKey, datasetName, connectionId, timePartitioning, agentId);
    }

    /**
     * Local checks run first, with no remote call, and store types with no connection stop there.
     * Otherwise the connection is fetched again. Indexed types must list the resolved index, and
     * the remote schema of that index must contain every mapped column.
     */
    private void validateUnmanagedKnowledgeBankSchema(AuthCtx authCtx, String projectKey, RetrievableKnowledge rk) throws Exception {
        validateRequiredMappings(rk);
        if (!rk.vectorStoreType.hasConnection) {
            return;
        }
        VectorStoreConnection vectorStoreConnection = this.connectionsService.getUsableVectorStoreConnection(authCtx, rk.connection);
        String resolvedIndexName = RetrievableKnowledge.getResolvedIndexName(rk);
        if (rk.vectorStoreType.hasIndex) {
            List<VectorStoreConnection.IndexListItem> indexes = vectorStoreConnection.listIndexes(authCtx, projectKey, rk.resolvedCatalog, rk.resolvedSchema);
            validateIndexExists(rk, indexes);
        }
        List<RetrievableKnowledge.Field> remoteSchema = vectorStoreConnection.getKnowledgeBankSchema(authCtx, projectKey, resolvedIndexName, rk.resolvedCatalog, rk.resolvedSchema);
        validateColumnsExistInRemoteSchema(rk, remoteSchema);
    }

    /**
     * A null store type passes; only types that declare they need an embedding model demand
     * embeddingLLMId.
     */
    private void validateEmbeddingModelRequirement(RetrievableKnowledge rk) {
        if (rk.vectorStoreType != null && rk.vectorStoreType.requiresEmbeddingModel) {
            require(StringUtils.isNotBlank(rk.embeddingLLMId), "Required field 'embeddingLLMId' is missing.");
        }
    }

    /**
     * A null type or mapping skips the check, which is why callers replace a null mapping with an
     * empty one first. Missing keys are joined in one message, for example "Missing required
     * mapping fields: id, vector.".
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

    /**
     * The two qualified types match on resolved catalog, schema and name together. Every other
     * type compares the resolved index name with each listed item's id, not its name. The error
     * message quotes the raw indexName, not the resolved one.
     */
    static void validateIndexExists(RetrievableKnowledge rk, List<VectorStoreConnection.IndexListItem> indexes) {
        boolean qualifiedIdentity = rk.vectorStoreType == RetrievableKnowledge.VectorStoreType.DATABRICKS_AI_SEARCH || rk.vectorStoreType == RetrievableKnowledge.VectorStoreType.SNOWFLAKE_CORTEX_SEARCH;
        String resolvedIndexName = RetrievableKnowledge.getResolvedIndexName(rk);
        boolean exists = indexes.stream().anyMatch(i -> {
            return qualifiedIdentity ? Objects.equals(rk.resolvedCatalog, i.catalog) && Objects.equals(rk.resolvedSchema, i.schema) && Objects.equals(resolvedIndexName, i.name) : Objects.equals(resolvedIndexName, i.id);
        });
        if (!exists) {
            throw new DKUControllerBase.MalformedRequestException("Index '%s' does not exist on connection '%s'.".formatted(rk.indexName, rk.connection));
        }
    }

    /**
     * If either type is unknown, the check is skipped rather than failed.
     */
    static void validateConnectionTypeMatchesVectorStoreType(String connection, RetrievableKnowledge.VectorStoreType kbVectorStoreType, RetrievableKnowledge.VectorStoreType connectionVectorStoreType) {
        if (kbVectorStoreType == null || connectionVectorStoreType == null) {
            return;
        }
        if (kbVectorStoreType != connectionVectorStoreType) {
            throw new DKUControllerBase.MalformedRequestException("Connection '%s' has vector store type '%s' and cannot be used with knowledge bank vector store type '%s'.".formatted(connection, connectionVectorStoreType, kbVectorStoreType));
        }
    }

    /**
     * Example: remote columns id, emb, text and meta, with meta holding the fields author and
     * info.year, and metadata mapped to meta. The four mapped keys must be top-level remote names.
     * Metadata fields may also use the nested keys meta.author, meta.info and meta.info.year.
     */
    static void validateColumnsExistInRemoteSchema(RetrievableKnowledge rk, List<RetrievableKnowledge.Field> remoteSchema) {
        Set<String> remoteColumns = remoteSchema == null ? Set.of() : remoteSchema.stream().map(SchemaColumn::getName).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        Set<String> mappedMetadataColumnKeys = getMappedMetadataColumnKeys(rk, remoteSchema);
        String mappedMetadataColumn = rk.columnMapping == null ? null : rk.columnMapping.get("metadata");
        Set<String> allowedMetadataColumns = new HashSet<>(remoteColumns);
        allowedMetadataColumns.addAll(mappedMetadataColumnKeys);
        validateMappedColumnExists(rk.columnMapping, "id", remoteColumns);
        validateMappedColumnExists(rk.columnMapping, "vector", remoteColumns);
        validateMappedColumnExists(rk.columnMapping, "content", remoteColumns);
        validateMappedColumnExists(rk.columnMapping, "metadata", remoteColumns);
        if (rk.metadataColumnsSchema == null) {
            return;
        }
        for (RetrievableKnowledge.Field metadataColumn : rk.metadataColumnsSchema) {
            // A blank resolved key, from a null entry or an unnamed field, is skipped rather than
            // rejected.
            String columnKey = resolveMetadataColumnKey(metadataColumn, remoteColumns, mappedMetadataColumnKeys, mappedMetadataColumn);
            if (!StringUtils.isBlank(columnKey) && !allowedMetadataColumns.contains(columnKey)) {
                throw new DKUControllerBase.MalformedRequestException("Column '%s' from 'metadataColumnsSchema' does not exist in the remote schema.".formatted(columnKey));
            }
        }
    }

    /**
     * Finds the first remote column whose name equals the mapped metadata column and flattens its
     * nested fields into dotted paths prefixed by that name. The result is empty if nothing is
     * mapped, the schema is null, or no column matches.
     */
    private static Set<String> getMappedMetadataColumnKeys(RetrievableKnowledge rk, List<? extends SchemaColumn> columns) {
        String mappedMetadataColumn = rk.columnMapping == null ? null : rk.columnMapping.get("metadata");
        if (StringUtils.isBlank(mappedMetadataColumn) || columns == null) {
            return Set.of();
        }
        return (Set) columns.stream().filter(c -> {
            return mappedMetadataColumn.equals(c.getName());
        }).findFirst().map(c -> {
            Set<String> keys = new HashSet<>();
            addObjectFieldNames(keys, c.objectFields, null, mappedMetadataColumn);
            return keys;
        }).orElse(Set.of());
    }

    /**
     * Walks nested fields depth first, adding every level and not just the leaves. A field b
     * inside a, under prefix m, adds m.a and then m.a.b.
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
     * A null mapping or a blank mapped value passes. Only top-level remote names count, so a
     * nested path such as meta.author is never accepted here.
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

    /**
     * An explicit storageName wins at once and is not checked here; the caller checks it against
     * the allowed set. Otherwise the name may match a top-level column, a flattened metadata key,
     * or the mapped metadata column plus "." plus the name. Example: with meta mapped, a field
     * author matching both a top-level author and meta.author is ambiguous. The LinkedHashSet
     * keeps the error's listing in match order and merges duplicates.
     */
    private static String resolveMetadataColumnKey(SchemaColumn column, Set<String> remoteColumns, Set<String> mappedMetadataColumnKeys, String mappedMetadataColumn) {
        if ((column instanceof RetrievableKnowledge.Field) && StringUtils.isNotBlank(((RetrievableKnowledge.Field) column).storageName)) {
            return ((RetrievableKnowledge.Field) column).storageName;
        }
        String name = column == null ? null : column.getName();
        if (StringUtils.isBlank(name)) {
            return null;
        }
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
        if (candidates.size() > 1) {
            throw new DKUControllerBase.MalformedRequestException("Column '%s' from 'metadataColumnsSchema' is ambiguous. Set 'storageName' explicitly. Matching columns: %s.".formatted(name, String.join(", ", candidates)));
        }
        if (candidates.size() == 1) {
            return candidates.iterator().next();
        }
        // No match returns the bare name, which the caller then rejects because it is not among
        // the allowed columns.
        return name;
    }
}
