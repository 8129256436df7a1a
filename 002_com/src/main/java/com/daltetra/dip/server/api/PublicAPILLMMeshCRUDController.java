/*
 * Serves the public REST endpoints under /publicapi/projects/{projectKey} that list, read, create,
 * update and delete knowledge banks, retrieval-augmented LLMs and agents, and that create LLM
 * interaction logging datasets. Most handlers resolve the caller from the request, check READ_CONF
 * or WRITE_CONF on the project, and then work through the DAOs and services injected below; writes
 * done in this class end by committing an RWTransaction with a descriptive message. Knowledge bank
 * create and update go through parsing, validation, finalization and transaction phases. For
 * unmanaged banks, the static validators at the end of the class compare the column mapping and
 * metadataColumnsSchema with the index list and schema reported by the vector store connection.
 * Retrieval-augmented LLMs and agents are saved models, returned through DTOs that copy selected
 * fields.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.DSSInternalCodeEnvsService;
import com.daltetra.dip.connections.VectorStoreConnection;
import com.daltetra.dip.connections.VectorStoreIndexContext;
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

import static com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType.READ_CONF;
import static com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType.WRITE_CONF;

@Controller
public class PublicAPILLMMeshCRUDController extends PublicAPIControllerBase {
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private MetaAuthService authService;
    /**
     * Knowledge banks are read through this DAO, while saving and deleting them go through
     * retrievableKnowledgeService below.
     */
    @Autowired
    private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired
    private RetrievableKnowledgeCRUDService retrievableKnowledgeService;
    @Autowired
    private DSSInternalCodeEnvsService dssInternalCodeEnvsService;
    @Autowired
    private NeverBuiltComputablesCacheService neverBuiltComputablesCacheService;
    /**
     * Creates retrieval-augmented LLMs and saves their edited versions; agentsService plays the
     * same role for agents.
     */
    @Autowired
    private SavedModelsRetrievalAugmentedLlmService augmentedLlmService;
    @Autowired
    private SavedModelsAgentsService agentsService;
    /**
     * Its per-project cache is invalidated after each delete handled in this class.
     */
    @Autowired
    private FlowGraphService flowGraphService;
    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired
    private SavedModelsDAO savedModelsDAO;
    @Autowired
    private LLMInteractionLoggingService llmInteractionLoggingService;
    /**
     * Resolves the vector store connection named on a knowledge bank for the calling user;
     * validation uses it before anything is saved.
     */
    @Autowired
    private ConnectionsService connectionsService;
    @Autowired
    private KnowledgeBankManagementService knowledgeBankManagementService;


    /**
     * List all Knowledge Banks of a project.
     *
     * @return the list of Knowledge Banks
     * @throws Exception
     */
    @AuditedCall({"msgType", "llm-mesh-knowledge-banks-list", "projectKey", "${projectKey}"})
    @RequestMapping(value ="/publicapi/projects/{projectKey}/knowledge-banks", method = RequestMethod.GET)
    public @ResponseBody List<RetrievableKnowledge> listRetrievableKnowledges(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        // The read transaction covers the auth lookup, the privilege check and the listing, and it
        // closes once the list is returned.
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
            return retrievableKnowledgeDAO.listUnsafe(projectKey);
        }
    }


    /**
     * Get a Knowledge Bank details.
     *
     * @return the corresponding Knowledge Bank.
     * @throws Exception
     */
    @AuditedCall({"msgType", "llm-mesh-knowledge-banks-get", "projectKey", "${projectKey}", "knowledgeBankId", "${knowledgeBankId}"})
    @RequestMapping(value ="/publicapi/projects/{projectKey}/knowledge-banks/{knowledgeBankId}", method = RequestMethod.GET)
    public @ResponseBody RetrievableKnowledge getRetrievableKnowledge(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String knowledgeBankId) throws Exception {
        try(Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
            return retrievableKnowledgeDAO.getMandatoryUnsafe(projectKey, knowledgeBankId);
        }
    }

    /**
     * Create a Knowledge Bank.
     * @return the corresponding Knowledge Bank.
     * @throws Exception
     */
    @AuditedCall({"msgType", "llm-mesh-knowledge-banks-create", "projectKey", "${projectKey}"})
    @RequestMapping(value ="/publicapi/projects/{projectKey}/knowledge-banks/", method = RequestMethod.POST)
    public @ResponseBody RetrievableKnowledge createRetrievableKnowledge(HttpServletRequest req, @PathVariable String projectKey, @RequestBody JsonObject json) throws Exception {
        // Request parsing phase: if any errors here, they should lead to a MalformedRequestException that won't roll back the current transaction
        final RetrievableKnowledge rk;
        // Kept apart from rk so the code can tell whether the payload carried an envSelection; it
        // is only tested for null further down.
        final CodeEnvSelection envSelection;

        final AuthCtx authCtx;
        // Auth and the WRITE_CONF check run in a short read transaction that closes before
        // parsing, so the remote connection calls made during validation happen outside any
        // transaction.
        try ( Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
        }

        try {
            rk = JSON.parse(json, RetrievableKnowledge.class);
            // Gson's get returns null when envSelection is absent from the payload; this part of
            // the JSON is parsed separately from the rest of the bank.
            envSelection = JSON.parse(json.get("envSelection"), CodeEnvSelection.class);
        } catch (Exception e) {
            // Any parse failure, whatever its type, is rewrapped so the caller gets a
            // malformed-request error that carries the original message and cause.
            throw new MalformedRequestException(e.getMessage(), e);
        }

        // Validation phase
        require(StringUtils.isNotBlank(rk.name), "Required field 'name' is missing.");
        require(rk.vectorStoreType != null, "Required field 'vectorStoreType' is missing.");
        // A managed bank needs a store type with supportsManagedKnowledgeBank set; creation
        // rejects the other types with UnsupportedOperationException, while update uses
        // IllegalArgumentException for the same rule.
        if (rk.managed && !rk.vectorStoreType.supportsManagedKnowledgeBank) {
            throw new UnsupportedOperationException("Creation of managed knowledge banks is not supported for type: " + rk.vectorStoreType);
        }
        // Runs after the vectorStoreType null check, so only types flagged requiresEmbeddingModel
        // demand an embeddingLLMId.
        validateEmbeddingModelRequirement(rk);

        // Only store types with hasConnection need a connection name; that connection is resolved
        // for this caller and must support the declared vector store type.
        if (rk.vectorStoreType.hasConnection) {
            require(StringUtils.isNotBlank(rk.connection), "Required field 'connection' is missing.");

            VectorStoreConnection vectorStoreConnection = connectionsService.getUsableVectorStoreConnection(authCtx, rk.connection);
            validateConnectionTypeMatchesVectorStoreType(rk.connection, rk.vectorStoreType, vectorStoreConnection);
        }

        // Finalization phase (after validation, before actual saving)
        rk.projectKey = projectKey;
        // Like projectKey, the id is set by the server and overwrites any value sent in the
        // payload.
        rk.id = SecretKeyGenerator.generate(8);

        // set the code env if not set
        if (envSelection == null) {
            // The fallback code env name comes from the generative AI section of the general
            // settings.
            String defaultEnvName = ApplicationConfigurator
                    .getGeneralSettingsUnsafeAutoTXN()
                    .generativeAISettings
                    .getDefaultRetrievableKnowledgeCodeEnv();

            // The default is pinned only when it names an env other than the internal RAG env, or
            // when that internal env exists. If the default is the internal RAG env and it has
            // never been created, rk.envSelection is left as parsed.
            if (!DSSInternalCodeEnvsService.getCodeEnvName(DSSInternalCodeEnvsService.DSSInternalCodeEnvType.RAG_CODE_ENV).equals(defaultEnvName) ||
                    dssInternalCodeEnvsService.getCodeEnv_NT(DSSInternalCodeEnvsService.DSSInternalCodeEnvType.RAG_CODE_ENV).isPresent()) { // Check if the code env is created, otherwise env = inherit
                rk.envSelection = CodeEnvSelection.explicitEnv(defaultEnvName);
            }
        }

        // Managed banks receive a default index name when their store type uses an index and none
        // was given; unmanaged banks must point at an existing index and are checked against it
        // below.
        if (rk.managed) {
            if (rk.vectorStoreType.hasIndex && StringUtils.isBlank(rk.indexName)) {
                rk.indexName = RetrievableKnowledge.getDefaultIndexName(rk.vectorStoreType);
            }
        } else {
            if (rk.vectorStoreType.hasIndex) {
                // An unmanaged bank refers to an index that already exists, so its name cannot be
                // defaulted and must be supplied.
                require(StringUtils.isNotBlank(rk.indexName), "Required field 'indexName' is missing.");
            }

            // An empty ColumnMapping is used when none is sent, so the mapping checks below always
            // run against a non-null mapping.
            if (rk.columnMapping == null) {
                rk.columnMapping = new RetrievableKnowledge.ColumnMapping();
            }

            // Must run before the next two checks, because validateQualifiedIndexComponents and
            // the schema checks read rk.resolvedCatalog and rk.resolvedSchema, which are filled
            // from the bank and its connection here.
            knowledgeBankManagementService.resolveRuntimeIndexSettings_NT(authCtx, rk);
            validateQualifiedIndexComponents(rk);

            // Validate that the provided index exists on the connection and that the mapped columns exist in its schema
            validateUnmanagedKnowledgeBankSchema(authCtx, projectKey, rk);
            // Only the create path does this. When the vector field is mapped and the connection
            // reports a metric, that metric replaces the payload's distanceMetric.
            populateUnmanagedKnowledgeBankDistanceMetric(authCtx, projectKey, rk);
        }

        // Transaction phase
        RetrievableKnowledge savedRk;
        // Saving happens in a write transaction that opens only after every remote check has
        // passed, so a validation failure leaves nothing written.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            savedRk = retrievableKnowledgeService.save(rk, false);

            if (savedRk.managed) {
                // Only managed banks are registered in neverBuiltComputablesCacheService, inside
                // the same transaction as the save.
                neverBuiltComputablesCacheService.add(new TaggableObjectsService.TaggableObjectRef(savedRk));
            }

            t.commit("Saved knowledge bank %s (id: %s)".formatted(savedRk.getFullId(), savedRk.getId()));
        }

        if (!savedRk.managed) {
            // The version snapshot of an unmanaged bank is taken after the commit, outside the
            // transaction, from the object that save returned.
            knowledgeBankManagementService.saveNewVersionSnapshot(authCtx, savedRk);
        }

        // Returns savedRk, the object produced by save, rather than the parsed rk.
        return savedRk;
    }

    /**
     * Update a Knowledge Bank.
     *
     * @return the corresponding Knowledge Bank.
     * @throws Exception
     */
    @AuditedCall({"msgType", "llm-mesh-knowledge-banks-update", "projectKey", "${projectKey}", "knowledgeBankId", "${knowledgeBankId}"})
    @RequestMapping(value ="/publicapi/projects/{projectKey}/knowledge-banks/{knowledgeBankId}", method = RequestMethod.PUT)
    public @ResponseBody RetrievableKnowledge updateRetrievableKnowledge(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String knowledgeBankId, @RequestBody JsonObject json) throws Exception {
        // Request parsing phase: if any errors here, they should lead to a MalformedRequestException that won't roll back the current transaction
        final RetrievableKnowledge rk;
        try {
            // The payload is parsed as a full RetrievableKnowledge; fields it leaves out are then
            // filled from the stored bank, each by its own rule below.
            rk = JSON.parse(json, RetrievableKnowledge.class);
        } catch (Exception e) {
            throw new MalformedRequestException(e.getMessage(), e);
        }

        // Validation phase
        AuthCtx authCtx;

        // Unlike create, auth, validation, the remote connection checks and the save all run
        // inside one write transaction.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            authCtx = authService.getTicketOrKey(req);

            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
            RetrievableKnowledge existing = retrievableKnowledgeDAO.getMandatoryUnsafe(projectKey, knowledgeBankId);
            // projectKey and id may be omitted or repeated unchanged, but any other value is
            // rejected; both are then forced to the stored values.
            require(rk.projectKey == null || existing.projectKey.equals(rk.projectKey), "Field 'projectKey' cannot be updated");
            require(rk.id == null || existing.id.equals(rk.id), "Field 'id' cannot be updated");
            rk.projectKey = existing.projectKey;
            rk.id = existing.id;
            // managed always comes from the stored bank, so an update cannot switch a bank between
            // managed and unmanaged.
            rk.managed = existing.managed;

            // Keep the existing distance metric if not provided in the payload
            if (!json.has("distanceMetric")) {
                // Gson's has is true for an explicit JSON null, so a payload that sends
                // distanceMetric as null does not get the stored metric back, while one that omits
                // the key does.
                rk.distanceMetric = existing.distanceMetric;
            }

            // Keep the existing vector store type if not provided in the payload
            if (rk.vectorStoreType == null) {
                // vectorStoreType and embeddingLLMId fall back on a null value rather than on a
                // missing key, so an explicit null also keeps the stored value.
                rk.vectorStoreType = existing.vectorStoreType;
            }

            // Keep the existing embedding LLM id if not provided in the payload
            if (rk.embeddingLLMId == null) {
                rk.embeddingLLMId = existing.embeddingLLMId;
            }

            if (rk.managed && !rk.vectorStoreType.supportsManagedKnowledgeBank) {
                throw new IllegalArgumentException(rk.vectorStoreType + " is only supported for unmanaged external Knowledge Banks.");
            }

            validateEmbeddingModelRequirement(rk);
            if (rk.vectorStoreType.hasConnection) {
                // Keep the existing connection if not provided in the payload
                if (StringUtils.isBlank(rk.connection)) {
                    // A blank connection counts as not provided, so for a store type that has a
                    // connection this endpoint cannot clear it.
                    rk.connection = existing.connection;
                }

                require(StringUtils.isNotBlank(rk.connection), "Required field 'connection' is missing.");

                VectorStoreConnection vectorStoreConnection = connectionsService.getUsableVectorStoreConnection(authCtx, rk.connection);
                validateConnectionTypeMatchesVectorStoreType(rk.connection, rk.vectorStoreType, vectorStoreConnection);
            }

            // Runs after vectorStoreType has been filled, because which index settings are
            // inherited depends on the effective store type.
            inheritPublicApiIndexSettings(rk, existing, json);

            // Applied to managed and unmanaged banks alike whenever the index name is still blank
            // after inheritance; create only does this for managed banks.
            if (rk.vectorStoreType.hasIndex && StringUtils.isBlank(rk.indexName)) {
                rk.indexName = RetrievableKnowledge.getDefaultIndexName(rk.vectorStoreType);
            }

            if (!rk.managed) {
                if (rk.columnMapping == null) {
                    // A missing mapping falls back to the stored one, and to an empty mapping when
                    // the stored bank has none.
                    rk.columnMapping = existing.columnMapping != null ? existing.columnMapping: new RetrievableKnowledge.ColumnMapping();
                }

                // Resolves catalog and schema before validateQualifiedIndexComponents reads them;
                // this path calls resolveRuntimeIndexSettings_T inside the open write transaction,
                // where create calls resolveRuntimeIndexSettings_NT outside one.
                knowledgeBankManagementService.resolveRuntimeIndexSettings_T(authCtx, rk);
                validateQualifiedIndexComponents(rk);

                // Validate that the provided index exists on the connection and that the mapped columns exist in its schema
                validateUnmanagedKnowledgeBankSchema(authCtx, projectKey, rk);
            }

            // The object returned by save is not kept; rk itself is committed, snapshotted and
            // returned, and the distance metric is not re-read from the connection on update.
            retrievableKnowledgeService.save(rk, false);

            t.commit("Updated knowledge bank " + rk.projectKey + "." + rk.name + " (id: " + rk.id + ")");
        }

        if (!rk.managed) {
            // As on create, the snapshot is taken after the commit, and managed banks get none.
            knowledgeBankManagementService.saveNewVersionSnapshot(authCtx, rk);
        }

        return rk;
    }

    /**
     * Databricks and Snowflake Cortex indexes are identified by both their catalog and schema, which must be resolved.
     */
    private void validateQualifiedIndexComponents(RetrievableKnowledge rk) {
        // Other store types return at once; for these two, a blank resolved catalog or schema
        // rejects the request.
        if (rk.vectorStoreType != RetrievableKnowledge.VectorStoreType.DATABRICKS_AI_SEARCH
                && rk.vectorStoreType != RetrievableKnowledge.VectorStoreType.SNOWFLAKE_CORTEX_SEARCH) {
            return;
        }
        require(StringUtils.isNotBlank(rk.resolvedCatalog), "A catalog must be set either on the knowledge bank or on its connection.");
        require(StringUtils.isNotBlank(rk.resolvedSchema), "A schema must be set either on the knowledge bank or on its connection.");
    }

    /**
     * Distance metric is only set if it can be retrieved from the connection.
     */
    private void populateUnmanagedKnowledgeBankDistanceMetric(AuthCtx authCtx, String projectKey, RetrievableKnowledge rk) throws Exception {
        // Without a mapped vector column nothing is looked up, so the metric stays as sent in the
        // payload.
        if (rk.columnMapping == null) return;

        String vectorField = rk.columnMapping.get("vector");
        if (StringUtils.isBlank(vectorField)) return;

        // This lookup also passes rk.vectorStoreType, unlike the connection lookup done during
        // validation in create.
        VectorStoreConnection connection = connectionsService.getUsableVectorStoreConnection(authCtx, rk.connection, rk.vectorStoreType);
        String indexName = RetrievableKnowledge.getResolvedIndexName(rk);
        // The index is addressed by its resolved name; a null answer leaves the payload's metric
        // unchanged.
        RetrievableKnowledge.DistanceMetric distanceMetric = connection.getUnmanagedKnowledgeBankDistanceMetric(authCtx, projectKey, indexName, vectorField);
        if (distanceMetric != null) {
            rk.distanceMetric = distanceMetric;
        }
    }

    /**
     * Keeps the existing index name, catalog and schema when they are not provided in the update payload.
     */
    static void inheritPublicApiIndexSettings(RetrievableKnowledge rk, RetrievableKnowledge existing, JsonObject json) {
        // Stores without an index keep whatever index settings the payload carried, including
        // none.
        if (rk.vectorStoreType == null || !rk.vectorStoreType.hasIndex) return;

        // Sending either indexName or pineconeIndexName counts as providing the index, so the
        // stored name is reused only when both keys are absent.
        if (!json.has("indexName") && !json.has("pineconeIndexName")) {
            rk.indexName = existing.indexName;
        }

        // Catalog is inherited only for DATABRICKS_AI_SEARCH and SNOWFLAKE_CORTEX_SEARCH, and
        // schema for those two plus PGVECTOR; other indexed stores keep catalog and schema as
        // parsed. Presence is tested by key, so an explicit null is kept as null.
        if (rk.vectorStoreType == RetrievableKnowledge.VectorStoreType.DATABRICKS_AI_SEARCH
                || rk.vectorStoreType == RetrievableKnowledge.VectorStoreType.SNOWFLAKE_CORTEX_SEARCH) {
            if (!json.has("catalog")) {
                rk.catalog = existing.catalog;
            }
        }

        if (rk.vectorStoreType == RetrievableKnowledge.VectorStoreType.DATABRICKS_AI_SEARCH
                || rk.vectorStoreType == RetrievableKnowledge.VectorStoreType.SNOWFLAKE_CORTEX_SEARCH
                || rk.vectorStoreType == RetrievableKnowledge.VectorStoreType.PGVECTOR) {
            if (!json.has("schema")) {
                rk.schema = existing.schema;
            }
        }
    }

    /**
     * Delete a Knowledge Bank.
     * @throws Exception
     */
    @AuditedCall({"msgType", "llm-mesh-knowledge-banks-delete", "projectKey", "${projectKey}", "knowledgeBankId", "${knowledgeBankId}"})
    @RequestMapping(value ="/publicapi/projects/{projectKey}/knowledge-banks/{knowledgeBankId}", method = RequestMethod.DELETE)
    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    public void deleteRetrievableKnowledge(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String knowledgeBankId) throws Exception {
        // The whole delete, from auth to commit, runs in one write transaction.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
            // The bank is loaded first so that its full id and id can go into the commit message
            // after it is deleted.
            RetrievableKnowledge rk = retrievableKnowledgeDAO.getMandatoryUnsafe(projectKey, knowledgeBankId);
            retrievableKnowledgeService.delete(authCtx, projectKey, knowledgeBankId, new HashSet<>());
            // Cache invalidation happens before the commit, while the transaction is still open.
            flowGraphService.invalidateCache(projectKey);

            t.commit("Deleted knowledge bank %s (id: %s)".formatted(rk.getFullId(), rk.getId()));
        }
    }

    /**
     * Request body for creating a retrieval-augmented LLM; its three fields are passed unchanged
     * to createRetrievalAugmentedLlmAndVersion_NT.
     */
    class ProtoRetrievalAugmentedLLM {
        String name;
        String llmId;
        String knowledgeBankRef;
    }

    /**
     * Base of the two response DTOs. Its four overridden methods throw Error, as does setId, so
     * they must not be called on a DTO; projectKey and id are carried in the public fields
     * instead.
     */
    private static abstract class FakeTaggableObject extends  TaggableObjectsService.TaggableObject {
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

        public void setProjectKey(String s) {
        }

        public void setId(String s) {
            throw new Error("this is a fake TO");
        }

        @Override
        public String getDisplayName() {
            throw new Error("this is a fake TO");
        }
    }

    /**
     * Response view of a RETRIEVAL_AUGMENTED_LLM saved model; when it comes back as a PUT body,
     * only its versions are copied into the stored model.
     */
    static class RetrievalAugmentedLLMDTO extends FakeTaggableObject  {
        public String activeVersion;
        public boolean disabled;
        public List<SavedModel.SavedModelInlineVersion> versions = new ArrayList<>();

        RetrievalAugmentedLLMDTO(SavedModel sm) {
            this.projectKey = sm.projectKey;
            this.id = sm.id;
            this.activeVersion = sm.activeVersion;
            this.disabled = sm.disabled;
            // The list is shared with the SavedModel, not copied.
            this.versions = sm.inlineVersions;
        }
    }

    /**
     * Lists only saved models of type RETRIEVAL_AUGMENTED_LLM, each wrapped in a DTO, in the order
     * the DAO returns them.
     */
    @AuditedCall({"msgType", "retrieval-augmented-llms-list", "projectKey", "${projectKey}"})
    @RequestMapping(value ="/publicapi/projects/{projectKey}/retrieval-augmented-llms", method = RequestMethod.GET)
    public @ResponseBody List<RetrievalAugmentedLLMDTO> listRetrievalAugmentedLLMs(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
            return savedModelsDAO.listUnsafe(projectKey).stream()
                    .filter(sm -> sm.savedModelType == SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM)
                    .map(RetrievalAugmentedLLMDTO::new)
                    .toList();
        }
    }

    /**
     * Checks WRITE_CONF in a short read transaction, then creates the model and its version
     * through the service outside any transaction, and emits a success or failure audit event
     * either way.
     */
    @AuditedCall({"msgType", "retrieval-augmented-llm-create", "projectKey", "${projectKey}"})
    @RequestMapping(value ="/publicapi/projects/{projectKey}/retrieval-augmented-llms", method = RequestMethod.POST)
    public @ResponseBody Id createRetrievalAugmentedLLM(HttpServletRequest req, @PathVariable String projectKey, @RequestBody ProtoRetrievalAugmentedLLM proto) throws Exception, CodedException, DKUSecurityException {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
        }
        try {
            SavedModel sm = augmentedLlmService.createRetrievalAugmentedLlmAndVersion_NT(authCtx, projectKey, proto.name, proto.knowledgeBankRef, proto.llmId);
            // The success event records the new model id; the failure event below has none,
            // because no model was returned.
            auditTrailService.generic("retrieval-augmented-llm-create").with("projectKey", projectKey).with("modelId", sm.id).with("name", proto.name).with("type", SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM.toString()).emit();
            return new Id(sm.id);
        } catch (Exception e) {
            auditTrailService.failure("retrieval-augmented-llm-create", e).with("projectKey", projectKey).with("name", proto.name).with("type", SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM.toString()).emit();
            // The exception is rethrown unchanged after the failure event, so the caller still
            // gets the original error.
            throw e;
        }
    }

    /**
     * Any saved model can be loaded by id here, but it is rejected unless it is a
     * retrieval-augmented LLM.
     */
    @AuditedCall({"msgType", "retrieval-augmented-llm-get", "projectKey", "${projectKey}"})
    @RequestMapping(value ="/publicapi/projects/{projectKey}/retrieval-augmented-llms/{retrievalAugmentedLLMId}", method = RequestMethod.GET)
    public @ResponseBody RetrievalAugmentedLLMDTO getRetrievalAugmentedLLM(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String retrievalAugmentedLLMId) throws Exception, CodedException, DKUSecurityException {
        try(Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
            SavedModel sm = savedModelsDAO.getMandatoryUnsafe(projectKey, retrievalAugmentedLLMId);
            if (sm.savedModelType != SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM) {
                throw new IllegalArgumentException("Not a retrieval-augmented LLM");
            }
            return new RetrievalAugmentedLLMDTO(sm);
        }
    }

    /**
     * Replaces the stored versions with those in the body; other DTO fields such as activeVersion
     * and disabled are not applied by this handler.
     */
    @AuditedCall({"msgType", "retrieval-augmented-llm-save", "projectKey", "${projectKey}"})
    @RequestMapping(value ="/publicapi/projects/{projectKey}/retrieval-augmented-llms/{retrievalAugmentedLLMId}", method = RequestMethod.PUT)
    public void saveRetrievalAugmentedLLM(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String retrievalAugmentedLLMId, @RequestBody RetrievalAugmentedLLMDTO llmDTO) throws Exception {
        try (RWTransaction rwt = transactionService.beginWriteForAPI(req)) {
            // The caller comes from the write transaction's user rather than from authService, as
            // in saveAgent.
            permissionsService.checkProjectPrivileges(rwt.getUser(), projectKey, WRITE_CONF);

            SavedModel sm = (SavedModel) savedModelsDAO.getMandatory(projectKey, retrievalAugmentedLLMId);
            if (sm.savedModelType != SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM) {
                throw new IllegalArgumentException("Not a retrieval-augmented LLM");
            }
            sm.inlineVersions = llmDTO.versions;
            // Saving goes through augmentedLlmService rather than straight to the DAO, before the
            // commit.
            augmentedLlmService.save(rwt.getUser(), sm);

            rwt.commit("Saved retrieval-augmented LLM " + retrievalAugmentedLLMId);
        }
    }

    /**
     * The type check before deletion keeps this endpoint from removing saved models of other
     * kinds.
     */
    @AuditedCall({"msgType", "retrieval-augmented-llm-delete", "projectKey", "${projectKey}", "retrievalAugmentedLLMId", "${retrievalAugmentedLLMId}"})
    @RequestMapping(value ="/publicapi/projects/{projectKey}/retrieval-augmented-llms/{retrievalAugmentedLLMId}", method = RequestMethod.DELETE)
    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    public void deleteRetrievalAugmentedLLM(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String retrievalAugmentedLLMId ) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
            SavedModel sm = savedModelsDAO.getMandatoryUnsafe(projectKey, retrievalAugmentedLLMId);
            if (sm.savedModelType != SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM) {
                throw new IllegalArgumentException("Not a retrieval-augmented LLM");
            }
            savedModelsDAO.delete(projectKey, retrievalAugmentedLLMId);
            flowGraphService.invalidateCache(projectKey);

            t.commit("Deleted retrieval-augmented-llm " + retrievalAugmentedLLMId);
        }
    }

    @AuditedCall({"msgType", "retrieval-augmented-llm-disable", "projectKey", "${projectKey}", "retrievalAugmentedLLMId", "${retrievalAugmentedLLMId}"})
    @RequestMapping(value ="/publicapi/projects/{projectKey}/retrieval-augmented-llms/{retrievalAugmentedLLMId}/actions/disable", method = RequestMethod.POST)
    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    public void disableRetrievalAugmentedLLM(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String retrievalAugmentedLLMId) throws Exception {
        // Disable and enable share one helper and differ only in the target value of the flag.
        setRetrievalAugmentedLLMDisabled(req, projectKey, retrievalAugmentedLLMId, true);
    }

    @AuditedCall({"msgType", "retrieval-augmented-llm-enable", "projectKey", "${projectKey}", "retrievalAugmentedLLMId", "${retrievalAugmentedLLMId}"})
    @RequestMapping(value ="/publicapi/projects/{projectKey}/retrieval-augmented-llms/{retrievalAugmentedLLMId}/actions/enable", method = RequestMethod.POST)
    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    public void enableRetrievalAugmentedLLM(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String retrievalAugmentedLLMId) throws Exception {
        setRetrievalAugmentedLLMDisabled(req, projectKey, retrievalAugmentedLLMId, false);
    }

    /**
     * Sets the disabled flag of a retrieval-augmented LLM and bumps its version tag with the
     * caller's identifier, all in one write transaction.
     */
    private void setRetrievalAugmentedLLMDisabled(HttpServletRequest req, String projectKey, String retrievalAugmentedLLMId, boolean disabled) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
            SavedModel retrievalAugmentedLLM = savedModelsDAO.getMandatoryUnsafe(projectKey, retrievalAugmentedLLMId);
            if (retrievalAugmentedLLM.savedModelType != SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM) {
                throw new IllegalArgumentException("Not a retrieval-augmented LLM");
            }

            if (retrievalAugmentedLLM.disabled == disabled) {
                // When the flag already has the wanted value, the method returns without saving or
                // committing and the version tag is not bumped; the request still ends normally.
                return;
            }

            retrievalAugmentedLLM.disabled = disabled;
            // The new tag is derived from the old one and the caller's identifier before the DAO
            // save.
            retrievalAugmentedLLM.versionTag = VersionTag.increment(
                    retrievalAugmentedLLM.versionTag,
                    authCtx.getIdentifier());
            savedModelsDAO.save(retrievalAugmentedLLM);
            t.commit((disabled ? "Disabled" : "Enabled") + " retrieval-augmented LLM " + retrievalAugmentedLLM.getFullName());
        }
    }

    /**
     * Request body for creating an agent; type picks the creation path, and pluginAgentType is
     * only read for PLUGIN_AGENT.
     */
    class ProtoAgent {
        String name;
        SavedModel.SavedModelType type;
        String pluginAgentType;
        /**
         * Defaults to SIMPLE, so a TOOLS_USING_AGENT request without a mode creates a tools-using
         * agent; only BLOCKS_GRAPH changes the path.
         */
        @Deprecated
        SavedModel.ToolsUsingAgentMode mode = SavedModel.ToolsUsingAgentMode.SIMPLE;
        String zoneId;
    }

    /**
     * Response view of any saved model whose type reports isAgent; it adds name and type to the
     * fields of RetrievalAugmentedLLMDTO, and on save only its versions are copied back.
     */
    static class AgentDTO extends FakeTaggableObject {
        public String activeVersion;
        public boolean disabled;
        public String name;
        public SavedModel.SavedModelType type;
        public List<SavedModel.SavedModelInlineVersion> versions = new ArrayList<>();

        AgentDTO(SavedModel sm) {
            this.projectKey = sm.projectKey;
            this.id = sm.id;
            this.name = sm.name;
            this.type = sm.savedModelType;
            this.activeVersion = sm.activeVersion;
            this.disabled = sm.disabled;
            this.versions = sm.inlineVersions;
        }
    }

    @AuditedCall({"msgType", "agents-list", "projectKey", "${projectKey}"})
    @RequestMapping(value ="/publicapi/projects/{projectKey}/agents", method = RequestMethod.GET)
    public @ResponseBody List<AgentDTO> listAgents(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
            // Keeps saved models whose type reports isAgent and skips those with a null type.
            return savedModelsDAO.listUnsafe(projectKey).stream()
                    .filter(PublicAPILLMMeshCRUDController::isAgentSavedModel)
                    .map(AgentDTO::new)
                    .toList();
        }
    }

    /**
     * Checks WRITE_CONF in a short read transaction, then creates the agent through agentsService
     * according to its type, outside any transaction, and audits success or failure.
     */
    @AuditedCall({"msgType", "agent-create", "projectKey", "${projectKey}"})
    @RequestMapping(value ="/publicapi/projects/{projectKey}/agents", method = RequestMethod.POST)
    public @ResponseBody Id createAgent(HttpServletRequest req, @PathVariable String projectKey, @RequestBody ProtoAgent proto) throws Exception{
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
        }
        try {
            SavedModel sm = null;
            // A missing type is rejected inside the try, so it is still audited as a failure, and
            // String.valueOf writes "null" as the type in that event.
            if (proto.type == null) {
                throw new IllegalArgumentException("Invalid agent type");
            }
            switch (proto.type) {
                // A Python agent is created first, then given a first version with id v1, a
                // creation tag for the caller and default PythonAgentSettings.
                case PYTHON_AGENT:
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
                    // TOOLS_USING_AGENT with the deprecated BLOCKS_GRAPH mode is created exactly
                    // like a STRUCTURED_AGENT.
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
                    throw new IllegalArgumentException("Invalid agent type");
            }
            // Every switch branch that does not throw assigns sm, so sm.id is set here.
            auditTrailService.generic("agent-create").with("projectKey", projectKey).with("id", sm.id).with("name", proto.name).with("type", proto.type.toString()).emit();
            return new Id(sm.id);
        } catch (Exception e) {
            auditTrailService.failure("agent-create", e).with("projectKey", projectKey).with("name", proto.name).with("type", String.valueOf(proto.type)).emit();
            throw e;
        }
    }

    /**
     * Rejects saved models that are not agents, including ones with a null type.
     */
    @AuditedCall({"msgType", "agent-get", "projectKey", "${projectKey}"})
    @RequestMapping(value ="/publicapi/projects/{projectKey}/agents/{agentId}", method = RequestMethod.GET)
    public @ResponseBody AgentDTO getAgent(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String agentId) throws Exception {
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
            SavedModel sm = savedModelsDAO.getMandatoryUnsafe(projectKey, agentId);
            if (!isAgentSavedModel(sm)) {
                throw new IllegalArgumentException("Not an agent");
            }
            return new AgentDTO(sm);
        }
    }

    /**
     * Works like saveRetrievalAugmentedLLM: only the versions from the body replace the stored
     * ones, and the user comes from the write transaction.
     */
    @AuditedCall({"msgType", "agent-save", "projectKey", "${projectKey}"})
    @RequestMapping(value ="/publicapi/projects/{projectKey}/agents/{agentId}", method = RequestMethod.PUT)
    public void saveAgent(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String agentId, @RequestBody AgentDTO agentDTO) throws Exception {
        try (RWTransaction rwt = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkProjectPrivileges(rwt.getUser(), projectKey, WRITE_CONF);

            SavedModel sm = (SavedModel) savedModelsDAO.getMandatory(projectKey, agentId);
            if (!isAgentSavedModel(sm)) {
                throw new IllegalArgumentException("Not an agent");
            }
            sm.inlineVersions = agentDTO.versions;
            agentsService.save(rwt.getUser(), sm, null);
            rwt.commit("Saved agent  " + agentId);
        }
    }

    /**
     * The type check before deletion keeps non-agent saved models out of reach of this endpoint.
     */
    @AuditedCall({"msgType", "agent-delete", "projectKey", "${projectKey}", "agentId", "${agentId}"})
    @RequestMapping(value ="/publicapi/projects/{projectKey}/agents/{agentId}", method = RequestMethod.DELETE)
    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    public void deleteAgent(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String agentId) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
            SavedModel sm = savedModelsDAO.getMandatoryUnsafe(projectKey, agentId);
            if (!isAgentSavedModel(sm)) {
                throw new IllegalArgumentException("Not an agent");
            }
            savedModelsDAO.delete(projectKey, agentId);
            flowGraphService.invalidateCache(projectKey);
            t.commit("Deleted agent " + agentId);
        }
    }

    /**
     * A null model or a null type counts as not an agent instead of throwing.
     */
    private static boolean isAgentSavedModel(SavedModel sm) {
        return sm != null && sm.savedModelType != null && sm.savedModelType.isAgent();
    }

    /**
     * Both URL paths map to this handler. Only the caller is resolved here, in a read transaction,
     * and dataset creation then runs through llmInteractionLoggingService after that transaction
     * closes. timePartitioning defaults to NONE and agentId is optional.
     */
    @AuditedCall({"msgType", "create-agent-interaction-logging-dataset", "projectKey", "${projectKey}", "datasetName", "${datasetName}", "connectionId", "${connectionId}"})
    @RequestMapping(value = {
            "/publicapi/projects/{projectKey}/agents/interaction-logging-dataset",
            "/publicapi/projects/{projectKey}/llm-interaction-logging-datasets"
    }, method = RequestMethod.POST)
    public void createLoggingDataset(HttpServletRequest req,
                                     @PathVariable String projectKey,
                                     @RequestParam String datasetName,
                                     @RequestParam String connectionId,
                                     @RequestParam(required = false, defaultValue = "NONE") InteractionLoggingDatasetHelper.PartitioningTimeDimensionOption timePartitioning,
                                     @RequestParam(required = false) String agentId) throws Exception {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }

        llmInteractionLoggingService.createLoggingDataset_Check_NT(authCtx, projectKey, datasetName, connectionId, timePartitioning, agentId);
    }

    /**
     * Checks an unmanaged bank: required mapping keys first, then, for stores with a connection,
     * that the index exists and that the mapped columns appear in the remote schema. It is an
     * instance method because it needs connectionsService.
     */
    void validateUnmanagedKnowledgeBankSchema(AuthCtx authCtx, String projectKey, RetrievableKnowledge rk) throws Exception {
        validateRequiredMappings(rk);

        if (!rk.vectorStoreType.hasConnection) { // We only validate the column mapping schema if we have a connection type
            return;
        }

        VectorStoreConnection vectorStoreConnection =
                connectionsService.getUsableVectorStoreConnection(authCtx, rk.connection, rk.vectorStoreType);

        // The resolved name, not rk.indexName, is what both the index check and the schema lookup
        // use.
        String resolvedIndexName = RetrievableKnowledge.getResolvedIndexName(rk);
        // Index existence is checked only for store types with hasIndex, while the schema is
        // fetched for every store type that has a connection.
        if (rk.vectorStoreType.hasIndex) {
            List<VectorStoreConnection.IndexListItem> indexes =
                    vectorStoreConnection.listIndexes(authCtx, projectKey, new VectorStoreIndexContext(rk.getFullId(), rk.resolvedCatalog, rk.resolvedSchema, false));
            validateIndexExists(rk, indexes);
        }
        // A null schema from the connection is treated as empty by the next check, so any
        // non-blank mapped column is then reported missing.
        List<RetrievableKnowledge.Field> remoteSchema = vectorStoreConnection.getKnowledgeBankSchema(authCtx, projectKey, resolvedIndexName, rk.resolvedCatalog, rk.resolvedSchema);
        validateColumnsExistInRemoteSchema(rk, remoteSchema);
    }

    private void validateEmbeddingModelRequirement(RetrievableKnowledge rk) {
        // A null vectorStoreType passes this check without error.
        if (rk.vectorStoreType != null && rk.vectorStoreType.requiresEmbeddingModel) {
            require(StringUtils.isNotBlank(rk.embeddingLLMId), "Required field 'embeddingLLMId' is missing.");
        }
    }

    static void validateRequiredMappings(RetrievableKnowledge rk) {
        // Returns without error when either the store type or the mapping is null.
        if (rk.vectorStoreType == null || rk.columnMapping == null) return;

        // Example: if getMissingRequiredKeys returns only vector, the request fails with "Missing
        // required mapping fields: vector."
        List<String> missingKeys = rk.columnMapping.getMissingRequiredKeys(rk.vectorStoreType.requiredColumnMappingKeys);
        if (!missingKeys.isEmpty()) {
            throw new MalformedRequestException(
                    "Missing required mapping fields: %s.".formatted(String.join(", ", missingKeys))
            );
        }
    }

    static void validateIndexExists(RetrievableKnowledge rk, List<VectorStoreConnection.IndexListItem> indexes) {
        // For the two catalog-qualified stores, an index matches on catalog, schema and name
        // together; for the other stores, the resolved name is compared with the item's id.
        boolean qualifiedIdentity = rk.vectorStoreType == RetrievableKnowledge.VectorStoreType.DATABRICKS_AI_SEARCH
                || rk.vectorStoreType == RetrievableKnowledge.VectorStoreType.SNOWFLAKE_CORTEX_SEARCH;
        String resolvedIndexName = RetrievableKnowledge.getResolvedIndexName(rk);
        boolean exists = indexes.stream().anyMatch(i -> qualifiedIdentity
                ? Objects.equals(rk.resolvedCatalog, i.catalog)
                && Objects.equals(rk.resolvedSchema, i.schema)
                && Objects.equals(resolvedIndexName, i.name)
                : Objects.equals(resolvedIndexName, i.id));
        // An empty index list always fails this check.
        if (!exists) {
            throw new MalformedRequestException(
                    "Index '%s' does not exist on connection '%s'.".formatted(rk.indexName, rk.connection)
            );
        }
    }

    static void validateConnectionTypeMatchesVectorStoreType(String connection, RetrievableKnowledge.VectorStoreType kbVectorStoreType, VectorStoreConnection vectorStoreConnection) {
        // Skips the check when either the type or the resolved connection is null.
        if (kbVectorStoreType == null || vectorStoreConnection == null) return;

        if (!vectorStoreConnection.supportsVectorStoreType(kbVectorStoreType)) {
            throw new MalformedRequestException(
                    "Connection '%s' does not support knowledge bank vector store type '%s'."
                            .formatted(connection, kbVectorStoreType)
            );
        }
    }

    static void validateColumnsExistInRemoteSchema(RetrievableKnowledge rk, List<RetrievableKnowledge.Field> remoteSchema) {
        // Blank remote names are dropped, and a null schema gives an empty set.
        Set<String> remoteColumns = remoteSchema == null
                ? Set.of()
                : remoteSchema.stream()
                .map(SchemaColumn::getName)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        // Nested keys come from the remote column named by the metadata mapping, for example
        // meta.a and meta.a.c when metadata maps to meta.
        Set<String> mappedMetadataColumnKeys = getMappedMetadataColumnKeys(rk, remoteSchema);
        String mappedMetadataColumn = rk.columnMapping == null ? null : rk.columnMapping.get("metadata");

        // metadataColumnsSchema entries are checked against the remote columns and, when metadata is stored in a single
        // remote object column, against the nested key paths derived from it (for example: metadata.aaa.ccc).
        // Entries without an explicit storageName are rejected if multiple keys match.
        Set<String> allowedMetadataColumns = new HashSet<>(remoteColumns);
        allowedMetadataColumns.addAll(mappedMetadataColumnKeys);

        // The four mapped keys are checked against top-level remote columns only; nested keys
        // never satisfy them.
        validateMappedColumnExists(rk.columnMapping, "id", remoteColumns);
        validateMappedColumnExists(rk.columnMapping, "vector", remoteColumns);
        validateMappedColumnExists(rk.columnMapping, "content", remoteColumns);
        // The metadata mapping always points to a remote column container.
        // This validation is independent from metadataColumnsSchema, which describes metadata inside that container
        // for connectors where metadata is stored as an object/JSON column.
        validateMappedColumnExists(rk.columnMapping, "metadata", remoteColumns);

        // Without a metadataColumnsSchema, only the four mappings are checked.
        if (rk.metadataColumnsSchema == null) {
            return;
        }
        for (RetrievableKnowledge.Field metadataColumn : rk.metadataColumnsSchema) {
            // Example: with metadata mapped to meta, remote columns id and meta, and nested key
            // meta.a, an entry named a resolves to meta.a and passes, while an entry named b
            // resolves to b and fails.
            String columnKey = resolveMetadataColumnKey(metadataColumn, remoteColumns, mappedMetadataColumnKeys, mappedMetadataColumn);
            // A blank key comes from an entry with no name and no storageName, and it is skipped
            // rather than rejected.
            if (StringUtils.isBlank(columnKey)) {
                continue;
            }
            if (allowedMetadataColumns.contains(columnKey)) {
                continue;
            }
            throw new MalformedRequestException(
                    "Column '%s' from 'metadataColumnsSchema' does not exist in the remote schema."
                            .formatted(columnKey)
            );
        }
    }

    private static Set<String> getMappedMetadataColumnKeys(RetrievableKnowledge rk, List<? extends SchemaColumn> columns) {
        String mappedMetadataColumn = rk.columnMapping == null ? null : rk.columnMapping.get("metadata");
        // Returns an empty set when metadata is unmapped or the schema is null.
        if (StringUtils.isBlank(mappedMetadataColumn) || columns == null) {
            return Set.of();
        }

        // Only the first remote column with the mapped name is expanded.
        return columns.stream()
                .filter(c -> mappedMetadataColumn.equals(c.getName()))
                .findFirst()
                .map(c -> {
                    Set<String> keys = new HashSet<>();
                    addObjectFieldNames(keys, c.objectFields, null, mappedMetadataColumn);
                    return keys;
                })
                .orElse(Set.of());
    }

    /**
     * Walks object fields depth first and adds each field's dotted path under the prefix. Example:
     * prefix meta, field a with child c, and field b give meta.a, meta.a.c and meta.b.
     */
    private static void addObjectFieldNames(Set<String> keys, List<SchemaColumn> objectFields, String parentName, String storageNamePrefix) {
        if (objectFields == null) {
            return;
        }

        for (SchemaColumn objectField : objectFields) {
            // parentName is null at the top level, so top-level fields get no leading dot.
            String name = StringUtils.isBlank(parentName) ? objectField.getName() : parentName + "." + objectField.getName();
            keys.add(storageNamePrefix + "." + name);
            addObjectFieldNames(keys, objectField.objectFields, name, storageNamePrefix);
        }
    }

    private static void validateMappedColumnExists(RetrievableKnowledge.ColumnMapping mapping, String key, Collection<String> remoteColumns) {
        // A null mapping or a blank value for the key skips the check, so an optional mapping such
        // as metadata may be left out.
        if (mapping == null) {
            return;
        }

        String mappedColumn = mapping.get(key);
        if (StringUtils.isBlank(mappedColumn)) {
            return;
        }

        if (!remoteColumns.contains(mappedColumn)) {
            throw new MalformedRequestException(
                    "Column '%s' mapped for key '%s' does not exist in the remote schema."
                            .formatted(mappedColumn, key)
            );
        }
    }

    private static String resolveMetadataColumnKey(SchemaColumn column,
                                                   Set<String> remoteColumns,
                                                   Set<String> mappedMetadataColumnKeys,
                                                   String mappedMetadataColumn) {
        // An explicit storageName is used as it is, with no ambiguity check; the caller still
        // requires it to be an allowed column.
        if (column instanceof RetrievableKnowledge.Field field && StringUtils.isNotBlank(field.storageName)) {
            return field.storageName;
        }

        // A null column or a blank name yields null, which the caller skips.
        String name = column == null ? null : column.getName();
        if (StringUtils.isBlank(name)) {
            return null;
        }

        // LinkedHashSet merges a name found in both sets into one candidate and keeps the order
        // remote name, nested name, prefixed path for the error message.
        Set<String> candidates = new LinkedHashSet<>();
        if (remoteColumns.contains(name)) {
            candidates.add(name);
        }
        if (mappedMetadataColumnKeys.contains(name)) {
            candidates.add(name);
        }

        // The prefixed path lets an entry name a nested field without the container prefix: with
        // metadata mapped to meta, the name a looks up meta.a.
        String metadataStoragePathCandidate = StringUtils.isBlank(mappedMetadataColumn)
                ? null
                : mappedMetadataColumn + "." + name;
        if (StringUtils.isNotBlank(metadataStoragePathCandidate) && mappedMetadataColumnKeys.contains(metadataStoragePathCandidate)) {
            candidates.add(metadataStoragePathCandidate);
        }

        // Example: a remote column a together with a nested key meta.a gives two candidates, so
        // the request is rejected and asks for an explicit storageName.
        if (candidates.size() > 1) {
            throw new MalformedRequestException(
                    "Column '%s' from 'metadataColumnsSchema' is ambiguous. Set 'storageName' explicitly. Matching columns: %s."
                            .formatted(name, String.join(", ", candidates))
            );
        }

        // With no candidate the bare name is returned, and the caller then reports it as missing
        // from the remote schema.
        return candidates.size() == 1 ? candidates.iterator().next() : name;
    }
}
