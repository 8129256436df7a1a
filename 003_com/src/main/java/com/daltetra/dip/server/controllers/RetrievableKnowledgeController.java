/*
 * Serves the HTTP endpoints behind knowledge banks. These endpoints read one bank or a project's
 * list, save UI edits or full settings, clear a bank, start indexing and run searches. They also
 * inspect vector store connections, indexes and schemas, and create new banks. Most handlers open
 * a read transaction, resolve the caller and the reference with AnyLoc.resolveSmart, check project
 * or read-use access, and then close the transaction before calling connection or management
 * services. Writes use separate write transactions that commit with a message and are paired with
 * success or failure audit events. The helpers further down normalize settings, decide whether a
 * settings save must re-read the live index schema, and keep or clear dataset provenance and
 * protected fields.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.agents.tools.AgentToolsCRUDService;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.code.DSSInternalCodeEnvsService;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.code.PythonCodeEnvPackagesUtils;
import com.daltetra.dip.connections.PineconeConnection;
import com.daltetra.dip.connections.VectorStoreConnection;
import com.daltetra.dip.connections.VectorStoreIndexContext;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.llm.retrieval.KnowledgeBankCodeEnvCompatibilityComputer;
import com.daltetra.dip.llm.retrieval.KnowledgeBankManagementService;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeCRUDService;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.llm.retrieval.SnowflakeDatasetCreatedKnowledgeBankService;
import com.daltetra.dip.recipes.nlp.rag_embedding.RAGEmbeddingRecipePayloadParams;
import com.daltetra.dip.savedmodels.SavedModelsRetrievalAugmentedLlmService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.DatasetCreatedKnowledgeBankCreationSupport;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.KnowledgeBankService;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class RetrievableKnowledgeController extends DIPInternalControllerBase {
    /**
     * The only logging in this class happens when rolling back a newly persisted knowledge bank
     * fails.
     */
    static DKULogger logger = DKULogger.getLogger("dku.llm.rag.controller");

    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;
    @Autowired private ConnectionsService connectionsService;
    @Autowired private UIAuthService authService;
    /**
     * The settings save and new-bank persistence call save through this field, and rollback calls
     * delete through it.
     */
    @Autowired private RetrievableKnowledgeCRUDService retrievableKnowledgeService;
    @Autowired private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    /**
     * Has the same service type as retrievableKnowledgeService; the generic UI save path calls
     * save through this field.
     */
    @Autowired private RetrievableKnowledgeCRUDService crudService;
    @Autowired private NavigatorService navigatorService;
    @Autowired private InterestsService interestsService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private TaggableObjectsService taggableObjectsService;
    @Autowired private DesignNodeCodeEnvsService designNodeEnvsService;
    @Autowired private DSSInternalCodeEnvsService dssInternalCodeEnvsService;
    /**
     * Resolves runtime index settings in transactional and non-transactional forms, reports and
     * reads versioned bank folders, and records version snapshots.
     */
    @Autowired private KnowledgeBankManagementService kbMgmtService;
    @Autowired private KnowledgeBankService knowledgeBankService;
    @Autowired private SavedModelsRetrievalAugmentedLlmService retrievalAugmentedLlmService;
    @Autowired private AgentToolsCRUDService agentToolsCRUDService;
    @Autowired private SnowflakeDatasetCreatedKnowledgeBankService snowflakeDatasetCreatedKnowledgeBankService;
    /**
     * Shared creation flow for dataset-created banks; it receives the planned bank, a zone and a
     * deferred service-creation step.
     */
    @Autowired private DatasetCreatedKnowledgeBankCreationSupport datasetCreatedKnowledgeBankCreationSupport;
    @Autowired private FlowZonesService flowZonesService;
    @Autowired private FlowGraphService flowGraphService;

    /**
     * The reference may resolve into another project, so access is checked with the read-use rule,
     * which receives both the resolved location and the calling projectKey, rather than plain
     * READ_CONF. The stored bank is loaded inside the same read transaction.
     */
    @AuditedCall({"msgType", "knowledge-bank-get", "projectKey", "${projectKey}", "knowledgeBankRef", "${knowledgeBankRef}"})
    @ResponseBody
    @RequestMapping("/api/knowledge-bank/get")
    public RetrievableKnowledge getRetrievableKnowledge(HttpServletRequest req,
                                                        HttpServletResponse resp,
                                                        @RequestParam String projectKey,
                                                        @RequestParam String knowledgeBankRef) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            AnyLoc loc = AnyLoc.resolveSmart(projectKey, knowledgeBankRef);
            projectsService.failIfNoRetrievableKnowledgeReadUseAccess(u, loc, projectKey);
            return retrievableKnowledgeDAO.getMandatory(loc);
        }
    }


    /**
     * Only authentication and the access check run inside the read transaction. u and loc are
     * declared outside the block so they can be passed to the navigator calls after it closes.
     */
    @AuditedCall({"msgType", "knowledge-bank-get", "projectKey", "${projectKey}", "knowledgeBankRef", "${knowledgeBankRef}"})
    @ResponseBody
    @RequestMapping("/api/knowledge-bank/get-full-info")
    public NavigatorService.RetrievableKnowledgeFullInfo getFullInfo(HttpServletRequest req,
                                                        HttpServletResponse resp,
                                                        @RequestParam String projectKey,
                                                        @RequestParam String knowledgeBankRef) throws Exception {
        AuthCtx u;
        AnyLoc loc;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            loc = AnyLoc.resolveSmart(projectKey, knowledgeBankRef);
            projectsService.failIfNoRetrievableKnowledgeReadUseAccess(u, loc, projectKey);
        }
        NavigatorService.RetrievableKnowledgeFullInfo info =
                navigatorService.getRetrievableKnowledgeFullInfo_NT(loc, projectKey, u);
        // Adds further details to the same info object in place before it is returned.
        navigatorService.addInfo_NT(info, u);
        return info;
    }

    /**
     * Plain READ_CONF on projectKey is enough here, and the full stored objects come back from
     * listUnsafe, unlike list-heads, which builds list items from list.
     */
    @AuditedCall({"msgType", "knowledge-bank-list", "projectKey", "${projectKey}"})
    @RequestMapping("/api/knowledge-bank/list")
    @ResponseBody
    public List<RetrievableKnowledge> listRK(HttpServletRequest req,
                                             HttpServletResponse resp,
                                             @RequestParam String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            return retrievableKnowledgeDAO.listUnsafe(projectKey);
        }
    }

    /**
     * Builds list items inside the read transaction, including edition info taken from tags, then
     * enriches them with per-user interest data after the transaction closes. The JSON is written
     * directly to the response instead of being returned as a body.
     */
    @AuditedCall({"msgType", "knowledge-bank-list-heads", "projectKey", "${projectKey}"})
    @RequestMapping("/api/knowledge-bank/list-heads")
    public void listRKHeads(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        List<RetrievableKnowledge.RetrievableKnowledgeListItem> heads = new ArrayList<>();
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            // Captured inside the transaction so the associated user is still available for
            // enrichment after it closes.
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            for (RetrievableKnowledge rk : retrievableKnowledgeDAO.list(projectKey)) {
                RetrievableKnowledge.RetrievableKnowledgeListItem item = new RetrievableKnowledge.RetrievableKnowledgeListItem(rk);
                taggableObjectsService.setEditionInfoFromTags(rk, item);
                heads.add(item);
            }
        }
        interestsService.enrichListItems(authCtx.getAssociatedDSSUser(), projectKey, heads);
        writeJSON(resp, heads);
    }

    /**
     * Parsing happens before the try block, so malformed JSON or saveInfo fails without a failure
     * audit event. Errors inside the write transaction emit a knowledge-bank-save failure audit
     * and are rethrown unchanged.
     */
    @AuditInline
    @RequestMapping(value = "/api/knowledge-bank/save", method = RequestMethod.POST)
    public void save(HttpServletRequest req,
                     HttpServletResponse resp,
                     @RequestParam String data,
                     @RequestParam(required = false) String saveInfo) throws Exception {
        RetrievableKnowledge rk = JSON.parse(data, RetrievableKnowledge.class);
        // si.summaryOnly controls both how crudService saves the bank and which commit form is
        // used below.
        TaggableObjectsService.TaggableObjectSaveInfo si = TaggableObjectsService.TaggableObjectSaveInfo.parse(saveInfo);
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, rk.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The stored copy loaded by id supplies the values restored onto the payload on the
            // next step, before anything is written.
            RetrievableKnowledge existingRk = retrievableKnowledgeDAO.getMandatory(new AnyLoc(rk.projectKey, rk.id));

            // Generic KB save only accepts UI-editable and top-level metadata fields.
            preserveProtectedFieldsForGenericSave(existingRk, rk);
            crudService.save(rk, si.summaryOnly);
            // Summary-only saves commit with the extra arguments 60000L and the
            // IF_NOT_ALL_EXPLICIT git commit policy. Full saves use the single-message commit.
            if (si.summaryOnly) {
                t.commit("Updated summary for knowledge bank " + rk.projectKey + "." + rk.name + " (id: " + rk.id + ")",
                        60000L, MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
            } else {
                t.commit("Saved knowledge bank " + rk.projectKey + "." + rk.name + " (id: " + rk.id + ")");
            }

            // The success audit is emitted inside the try block after the commit. An exception
            // thrown while emitting it would also reach the catch and produce a failure audit.
            auditTrailService.generic("knowledge-bank-save")
                    .with("projectKey", rk.projectKey)
                    .with("kbId", rk.id)
                    .emit();
        } catch (Exception e) {
            auditTrailService.failure("knowledge-bank-save", e)
                    .with("projectKey", rk.projectKey)
                    .with("kbId", rk.id)
                    .emit();
            throw e;
        }

        // On success the response body is an empty JSON object.
        writeJSONString(resp, "{}");
    }

    /**
     * Runs in three phases. First, a read transaction authenticates, checks WRITE_CONF and loads
     * the stored bank. Second, preparation runs outside any transaction and may contact the vector
     * store. Third, a write transaction saves, resolves runtime index settings and commits. A
     * version snapshot follows only for unmanaged banks.
     */
    @AuditInline
    @RequestMapping(value = "/api/knowledge-bank/save-settings", method = RequestMethod.POST)
    @ResponseBody
    public RetrievableKnowledge saveSettings(HttpServletRequest req,
                                     HttpServletResponse resp,
                                     @RequestParam String data) throws Exception {
        RetrievableKnowledge rk = JSON.parse(data, RetrievableKnowledge.class);
        // Rejects a null parse result before rk.projectKey or rk.id is read.
        checkArgument(rk != null, "Invalid knowledge bank.");
        // dedicated settings save path for KB-specific behavior (schema refresh, version snapshot)
        AuthCtx u;
        RetrievableKnowledge existingRk;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, rk.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            existingRk = retrievableKnowledgeDAO.getMandatory(new AnyLoc(rk.projectKey, rk.id));
        }

        // Any preparation failure, including checkArgument validation errors and missing-mapping
        // errors, is wrapped in a RuntimeException with a fixed message and the original as its
        // cause.
        try {
            prepareKnowledgeBankForSettingsSave(u, rk.projectKey, existingRk, rk);
        } catch (Exception e) {
            throw new RuntimeException("Failed to prepare knowledge bank settings.", e);
        }

        RetrievableKnowledge savedRk;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // WRITE_CONF is checked again inside the transaction that performs the write,
            // independently of the earlier read-phase check.
            projectsService.checkPerm(req, rk.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            savedRk = retrievableKnowledgeService.save(rk, false);
            // Runtime index settings are resolved on the saved object, not the payload, within the
            // same write transaction and before the commit.
            kbMgmtService.resolveRuntimeIndexSettings_T(u, savedRk);
            t.commit("Saved knowledge bank settings " + rk.projectKey + "." + rk.name + " (id: " + rk.id + ")");

            auditTrailService.generic("knowledge-bank-save-settings")
                    .with("projectKey", rk.projectKey)
                    .with("kbId", rk.id)
                    .emit();
        } catch (Exception e) {
            auditTrailService.failure("knowledge-bank-save-settings", e)
                    .with("projectKey", rk.projectKey)
                    .with("kbId", rk.id)
                    .emit();
            throw e;
        }

        // Runs after the write transaction has committed; a managed bank skips the snapshot on
        // this path.
        if (!savedRk.managed) {
            kbMgmtService.saveNewVersionSnapshot(u, savedRk);
        }

        return savedRk;
    }

    /**
     * Clearing requires the reference to resolve into the calling project itself. A blank
     * projectKey, or a reference that resolves elsewhere, raises UnauthorizedException before any
     * permission check. For example, projectKey A with a reference resolving into project B is
     * refused, whatever rights the user has on B.
     */
    @AuditedCall({"msgType", "knowledge-bank-clear", "projectKey", "${projectKey}", "knowledgeBankRef", "${knowledgeBankRef}"})
    @RequestMapping(value = "/api/knowledge-bank/clear", method = RequestMethod.POST)
    @ResponseBody
    public InfoMessage.InfoMessages clear(HttpServletRequest req,
                              @RequestParam String projectKey,
                              @RequestParam String knowledgeBankRef) throws Exception {
        AuthCtx u;
        AnyLoc loc;
        RetrievableKnowledge rk;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            loc = AnyLoc.resolveSmart(projectKey, knowledgeBankRef);
            if (StringUtils.isBlank(projectKey) || !projectKey.equals(loc.getProjectKey())) {
                throw new UnauthorizedException("Clearing a knowledge bank must be done from its owner project",
                        "project-authorization-failure");
            }
            // Checks WRITE_CONF on the resolved project, which at this point equals projectKey.
            projectsService.checkPerm(u, loc.getProjectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            rk = retrievableKnowledgeDAO.getMandatory(loc);
        }
        // The clearing itself is delegated after the read transaction closes and is tagged with
        // the UI write origin.
        return knowledgeBankService.clear(req, u, rk, projectKey, loc, KnowledgeBankService.WriteOrigin.UI);
    }

    /**
     * Reports whether the bank is built. For the version currently in use, it also reports the
     * embedding recipe parameters and the bank definition stored in that version's folder.
     */
    @AuditedCall({"msgType", "knowledge-bank-get-recipe-info", "projectKey", "${projectKey}", "knowledgeBankRef",
            "${knowledgeBankRef}"})
    @RequestMapping(value = "/api/knowledge-bank/get-current-version-info",
            method = RequestMethod.GET)
    @ResponseBody
    public CurrentVersionInfo getCurrentVersionInfo(HttpServletRequest req,
                                                    @RequestParam String projectKey,
                                                    @RequestParam String knowledgeBankRef) throws Exception {
        RetrievableKnowledge rk;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            AnyLoc loc = AnyLoc.resolveSmart(projectKey, knowledgeBankRef);
            projectsService.failIfNoRetrievableKnowledgeReadUseAccess(u, loc, projectKey);
            rk = retrievableKnowledgeDAO.getMandatory(loc);
        }
        String currentVersion = kbMgmtService.getCurrentlyUsedVersion(rk);
        CurrentVersionInfo settings = new CurrentVersionInfo();
        // isBuilt is false only when the reported version equals the literal not-built. Any other
        // value, including null, counts as built by this test.
        settings.isBuilt = !Objects.equals(currentVersion, "not-built");
        // Both files are optional. A missing recipe_settings.json or kb.json leaves the matching
        // field null, so callers must handle a partly empty result. The lambda fills the
        // effectively final settings object.
        kbMgmtService.readKnowledgeBankFolder(rk, currentVersion, kbFolder -> {
            File settingsFile = DKUApp.getFile(kbFolder, "recipe_settings.json");

            if (settingsFile.exists()) {
                settings.embeddingRecipeParams = JSON.parseFile(settingsFile,
                        RAGEmbeddingRecipePayloadParams.class);
            }
            File rkSettingsFile = DKUApp.getFile(kbFolder, "kb.json");
            if (rkSettingsFile.exists()) {
                settings.rkAtVersion = JSON.parseFile(rkSettingsFile, RetrievableKnowledge.class);
            }
        });
        return settings;
    }

    /**
     * Only authentication is required. Which connections are returned, in their sanitised form, is
     * decided by listUsableVectorStoreConnections for this user.
     */
    @AuditedCall({"msgType", "knowledge-bank-list-vector-store-connections"})
    @RequestMapping(value = "/api/knowledge-bank/list-vector-store-connections", method = RequestMethod.GET)
    @ResponseBody
    public List<VectorStoreConnection.SanitisedConnectionForKB> listVectorStoreConnections(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx u;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
        }
        return connectionsService.listUsableVectorStoreConnections(u);
    }

    /**
     * Builds a fresh settings object instead of returning the configured one. It copies the type,
     * and copies the connection only when the user can use that connection and it supports the
     * resulting type.
     */
    @AuditedCall({"msgType", "knowledge-bank-get-default-vector-store"})
    @RequestMapping(value = "/api/knowledge-bank/get-default-vector-store", method = RequestMethod.GET)
    @ResponseBody
    public GeneralSettingsDAO.GenerativeAISettings.DefaultVectorStoreSettings getDefaultVectorStore(HttpServletRequest req) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            // General settings are read inside the read transaction that was opened for
            // authentication.
            GeneralSettingsDAO.GenerativeAISettings.DefaultVectorStoreSettings configuredDefault = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN()
                    .generativeAISettings
                    .defaultRetrievableKnowledgeVectorStore;
            GeneralSettingsDAO.GenerativeAISettings.DefaultVectorStoreSettings usableDefault = new GeneralSettingsDAO.GenerativeAISettings.DefaultVectorStoreSettings();
            // With no configured default, an empty settings object is returned rather than null.
            if (configuredDefault == null) {
                return usableDefault;
            }
            if (configuredDefault.vectorStoreType != null) {
                usableDefault.vectorStoreType = configuredDefault.vectorStoreType;
            }
            if (configuredDefault.connection != null) {
                // Only IllegalArgumentException from the lookup is swallowed, which leaves the
                // connection unset. Any other exception propagates to the caller.
                try {
                    VectorStoreConnection connection = connectionsService.getUsableVectorStoreConnection(
                            u, configuredDefault.connection);
                    // The support check uses usableDefault.vectorStoreType. That is the configured
                    // type when one was set, otherwise whatever the freshly constructed object
                    // holds.
                    if (connection.supportsVectorStoreType(usableDefault.vectorStoreType)) {
                        usableDefault.connection = configuredDefault.connection;
                    }
                } catch (IllegalArgumentException ignored) {
                    // Keep only the persisted type when the saved default connection is no longer usable/compatible.
                }
            }
            return usableDefault;
        }
    }

    /**
     * Reads the field list of an index given a connection name and index coordinates. The index
     * does not have to belong to a stored bank. Only READ_CONF on projectKey is checked.
     */
    @AuditedCall({"msgType", "knowledge-bank-get-schema-from-connection", "projectKey", "${projectKey}", "connection", "${connection}"})
    @RequestMapping(value = "/api/knowledge-bank/get-schema-from-connection", method = RequestMethod.GET)
    @ResponseBody
    public List<RetrievableKnowledge.Field> getKnowledgeBankSchemaFromConnection(HttpServletRequest req,
                                                            HttpServletResponse resp,
                                                            @RequestParam String projectKey,
                                                            @RequestParam String connection,
                                                            @RequestParam String indexName,
                                                            @RequestParam(required = false) String catalog,
                                                            @RequestParam(required = false) String schema,
                                                            @RequestParam(required = false) RetrievableKnowledge.VectorStoreType vectorStoreType) throws Exception {
        AuthCtx u;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        // This blank check runs after authentication and the permission check, so an unauthorised
        // caller gets the permission error first.
        if (StringUtils.isBlank(connection)) {
            throw new IllegalArgumentException("Vector store connection is missing");
        }
        // The optional vectorStoreType is forwarded unchanged, possibly null, to the connection
        // lookup.
        VectorStoreConnection vectorStoreConnection = connectionsService.getUsableVectorStoreConnection(u, connection, vectorStoreType);
        return vectorStoreConnection.getKnowledgeBankSchema(u, projectKey, indexName, catalog, schema);
    }

    /**
     * Reads the schema using the stored bank's coordinates. It uses the resolved index name, and
     * the resolved catalog and schema, each falling back to the configured value when blank. For
     * example, a blank resolvedCatalog with catalog X queries catalog X.
     */
    @AuditedCall({"msgType", "knowledge-bank-get-schema", "projectKey", "${projectKey}", "knowledgeBankRef", "${knowledgeBankRef}"})
    @RequestMapping(value = "/api/knowledge-bank/get-schema", method = RequestMethod.GET)
    @ResponseBody
    public List<RetrievableKnowledge.Field> getKnowledgeBankSchema(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String knowledgeBankRef) throws Exception {
        AuthCtx u;
        RetrievableKnowledge rk;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);

            AnyLoc loc = AnyLoc.resolveSmart(projectKey, knowledgeBankRef);
            projectsService.failIfNoRetrievableKnowledgeReadUseAccess(u, loc, projectKey);
            rk = retrievableKnowledgeDAO.getMandatory(loc);
        }
        VectorStoreConnection vectorStoreConnection = connectionsService.getUsableVectorStoreConnection(u, rk.connection, rk.vectorStoreType);
        return vectorStoreConnection.getKnowledgeBankSchema(
                u,
                projectKey,
                RetrievableKnowledge.getResolvedIndexName(rk),
                StringUtils.defaultIfBlank(rk.resolvedCatalog, rk.catalog),
                StringUtils.defaultIfBlank(rk.resolvedSchema, rk.schema));
    }

    /**
     * Lists indexes visible through a named connection. knowledgeBankRef is trimmed to null, so a
     * blank or whitespace value reaches the index context as absent. useConnectionDefaults
     * defaults to false.
     */
    @AuditedCall({"msgType", "knowledge-bank-list-indexes", "projectKey", "${projectKey}", "connection", "${connection}", "knowledgeBankRef", "${knowledgeBankRef}"})
    @RequestMapping(value = "/api/knowledge-bank/list-indexes", method = RequestMethod.GET)
    @ResponseBody
    public List<VectorStoreConnection.IndexListItem> listIndexes(HttpServletRequest req,
                                           HttpServletResponse resp,
                                           @RequestParam String projectKey,
                                           @RequestParam String connection,
                                           @RequestParam(required = false) String knowledgeBankRef,
                                           @RequestParam(required = false) String catalog,
                                           @RequestParam(required = false) String schema,
                                           @RequestParam(required = false, defaultValue = "false") boolean useConnectionDefaults,
                                           @RequestParam(required = false) RetrievableKnowledge.VectorStoreType vectorStoreType) throws Exception {
        AuthCtx u;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        if (StringUtils.isBlank(connection)) {
            throw new IllegalArgumentException("Vector store connection is missing");
        }
        VectorStoreConnection vectorStoreConnection = connectionsService.getUsableVectorStoreConnection(u, connection, vectorStoreType);
        return vectorStoreConnection.listIndexes(u, projectKey,
                new VectorStoreIndexContext(
                        StringUtils.trimToNull(knowledgeBankRef),
                        catalog,
                        schema,
                        useConnectionDefaults));
    }

    /**
     * Java overload with no catalog or schema, connection defaults off and no store type. It goes
     * through the endpoint method, so authentication and the READ_CONF check still run.
     */
    public List<VectorStoreConnection.IndexListItem> listIndexes(HttpServletRequest req,
                                           HttpServletResponse resp,
                                           String projectKey,
                                           String connection,
                                           @Nullable String knowledgeBankRef) throws Exception {
        return listIndexes(req, resp, projectKey, connection, knowledgeBankRef, null, null, false, null);
    }

    /**
     * Java overload that only omits the store type; it also runs the endpoint's authentication and
     * permission checks.
     */
    public List<VectorStoreConnection.IndexListItem> listIndexes(HttpServletRequest req,
                                           HttpServletResponse resp,
                                           String projectKey,
                                           String connection,
                                           @Nullable String knowledgeBankRef,
                                           @Nullable String catalog,
                                           @Nullable String schema,
                                           boolean useConnectionDefaults) throws Exception {
        return listIndexes(req, resp, projectKey, connection, knowledgeBankRef, catalog, schema, useConnectionDefaults, null);
    }

    /**
     * Checks READ_CONF on projectKey. When knowledgeBankRef is given, it also checks read-use
     * access to that bank and loads it with getMandatory before the index status is fetched.
     */
    @AuditedCall({"msgType", "knowledge-bank-get-index-status", "projectKey", "${projectKey}", "connection", "${connection}", "knowledgeBankRef", "${knowledgeBankRef}"})
    @RequestMapping(value = "/api/knowledge-bank/get-index-status", method = RequestMethod.GET)
    @ResponseBody
    public VectorStoreConnection.IndexStatus getIndexStatus(HttpServletRequest req,
                                      HttpServletResponse resp,
                                      @RequestParam String projectKey,
                                      @RequestParam String connection,
                                      @RequestParam String indexName,
                                      @RequestParam(required = false) String catalog,
                                      @RequestParam(required = false) String schema,
                                      @RequestParam(required = false) RetrievableKnowledge.VectorStoreType vectorStoreType,
                                      @RequestParam(required = false) String knowledgeBankRef) throws Exception {
        AuthCtx u;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            if (StringUtils.isNotBlank(knowledgeBankRef)) {
                AnyLoc loc = AnyLoc.resolveSmart(projectKey, knowledgeBankRef);
                projectsService.failIfNoRetrievableKnowledgeReadUseAccess(u, loc, projectKey);
                RetrievableKnowledge mandatory = retrievableKnowledgeDAO.getMandatory(loc);
            }
        }
        // Argument checks run after the permission checks and outside the transaction. A blank
        // connection or index name fails with its own message.
        checkArgument(StringUtils.isNotBlank(connection),
                "Vector store connection is missing.");
        checkArgument(StringUtils.isNotBlank(indexName),
                "Index name is missing.");
        VectorStoreConnection vectorStoreConnection = connectionsService.getUsableVectorStoreConnection(u, connection, vectorStoreType);
        // The reference is passed as received, without the trimming done in listIndexes, and
        // connection defaults are off.
        return vectorStoreConnection.getIndexStatus(u, projectKey, indexName,
                new VectorStoreIndexContext(knowledgeBankRef, catalog, schema, false));
    }

    /**
     * Java overload without store type or bank reference; it still performs the endpoint's checks.
     */
    public VectorStoreConnection.IndexStatus getIndexStatus(HttpServletRequest req,
                                      HttpServletResponse resp,
                                      String projectKey,
                                      String connection,
                                      String indexName,
                                      @Nullable String catalog,
                                      @Nullable String schema) throws Exception {
        return getIndexStatus(req, resp, projectKey, connection, indexName, catalog, schema, null, null);
    }

    /**
     * Like clear, this requires the reference to resolve into projectKey itself and requires
     * WRITE_CONF there. The stored bank must then have a connection. Indexing starts through that
     * connection, and success or failure is audited.
     */
    @AuditInline
    @RequestMapping(value = "/api/knowledge-bank/start-indexing", method = RequestMethod.POST)
    public void startIndexing(HttpServletRequest req,
                              HttpServletResponse resp,
                              @RequestParam String projectKey,
                              @RequestParam String knowledgeBankRef) throws Exception {
        AuthCtx u;
        RetrievableKnowledge rk;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            AnyLoc loc = AnyLoc.resolveSmart(projectKey, knowledgeBankRef);
            if (StringUtils.isBlank(projectKey) || !projectKey.equals(loc.getProjectKey())) {
                throw new UnauthorizedException("Starting indexing must be done from the knowledge bank owner project",
                        "project-authorization-failure");
            }
            projectsService.checkPerm(u, loc.getProjectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            rk = retrievableKnowledgeDAO.getMandatory(loc);
        }
        // Checked on the loaded bank outside the transaction, so a bank without a connection is
        // rejected before any connection lookup.
        checkArgument(StringUtils.isNotBlank(rk.connection),
                "Vector store connection is not set for this Knowledge Bank.");
        VectorStoreConnection vectorStoreConnection = connectionsService.getUsableVectorStoreConnection(u, rk.connection, rk.vectorStoreType);
        try {
            // rk.projectKey equals projectKey here because of the ownership check above.
            vectorStoreConnection.startIndexing(u, rk.projectKey, rk);
            auditTrailService.generic("knowledge-bank-start-indexing")
                    .with("projectKey", rk.projectKey)
                    .with("kbId", rk.id)
                    .emit();
        } catch (Exception e) {
            auditTrailService.failure("knowledge-bank-start-indexing", e)
                    .with("projectKey", rk.projectKey)
                    .with("kbId", rk.id)
                    .emit();
            throw e;
        }
        // On success the response body is an empty JSON object.
        writeJSONString(resp, "{}");
    }


    /**
     * Resolves which Python code env a recipe in projectKey would use for envSelection, then
     * checks that env's packages against the named connection. Only authentication happens in the
     * transaction.
     */
    @AuditedCall({"msgType", "knowledge-bank-check-pinecone-compatibility"})
    @RequestMapping(value = "/api/knowledge-bank/check-pinecone-compatibility", method = RequestMethod.GET)
    @ResponseBody
    public PythonCodeEnvPackagesUtils.CompatibilityInfo checkPineconeCompatibility(HttpServletRequest req, HttpServletResponse resp,
                                                        @RequestParam String projectKey,
                                                        @RequestParam String pineconeConnection,
                                                        @RequestParam CodeEnvSelection envSelection) throws Exception {
        AuthCtx u;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);

        }
        PineconeConnection connection = connectionsService.getPineconeConnection(u, pineconeConnection);
        String resolvedCodeEnvName = new CodeEnvSelector().selectForPythonRecipe(projectKey, envSelection);
        // When no env name resolves, the compatibility computer is called with null packages
        // instead of looking up an env.
        if (null == resolvedCodeEnvName) {
            return KnowledgeBankCodeEnvCompatibilityComputer.isEnvCompatibleWithConnection(connection, null);
        }
        CodeEnvModel.DesignUIPythonEnv env = designNodeEnvsService.getPythonEnvForUI(resolvedCodeEnvName, false);
        PythonCodeEnvPackagesUtils.PythonEnvPackages packages = PythonCodeEnvPackagesUtils.getEnvPackages(env);
        return KnowledgeBankCodeEnvCompatibilityComputer.isEnvCompatibleWithConnection(connection, packages);
    }

    /**
     * Access is checked on the resolved location, but the saved-model lookup receives the raw
     * projectKey and knowledgeBankRef, not loc.
     */
    @AuditedCall({"msgType", "knowledge-bank-get-retrieval-augmented-llm-list", "projectKey", "${projectKey}", "knowledgeBankRef", "${knowledgeBankRef}"})
    @RequestMapping(value = "/api/knowledge-bank/get-retrieval-augmented-llm-list", method = RequestMethod.GET)
    @ResponseBody
    public List<SavedModel> getRetrievalAugmentedLLMList(HttpServletRequest req, HttpServletResponse resp,
                                                     @RequestParam String projectKey,
                                                     @RequestParam String knowledgeBankRef) throws Exception {
        List<SavedModel> savedModelUsingKb;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            AnyLoc loc = AnyLoc.resolveSmart(projectKey, knowledgeBankRef);
            projectsService.failIfNoRetrievableKnowledgeReadUseAccess(u, loc, projectKey);
            savedModelUsingKb = retrievalAugmentedLlmService.listRetrievalAugmentedLLMFromKbRef(projectKey, knowledgeBankRef);
        }
        return savedModelUsingKb;
    }

    /**
     * Loads the bank under read-use access, then runs the search after the transaction closes. The
     * agent tools service receives the raw input text and JSON params and produces a tool
     * quick-test response.
     */
    @AuditedCall({"msgType", "knowledge-bank-search", "projectKey", "${projectKey}", "knowledgeBankRef", "${knowledgeBankRef}"})
    @RequestMapping(value = "/api/knowledge-bank/search", method = RequestMethod.POST)
    @ResponseBody
    public AgentToolsCRUDService.ToolQuickTestResponse search(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String knowledgeBankRef,
            @RequestParam String input,
            @RequestParam JsonObject params
    ) throws Exception {
        AuthCtx u;
        RetrievableKnowledge rk;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            AnyLoc loc = AnyLoc.resolveSmart(projectKey, knowledgeBankRef);
            projectsService.failIfNoRetrievableKnowledgeReadUseAccess(u, loc, projectKey);
            rk = retrievableKnowledgeDAO.getMandatory(loc);
        }

        return agentToolsCRUDService.searchKnowledgeBank(u, rk, input, params);
    }

    /**
     * Creates an unmanaged bank from a settings JSON. It forces managed off, drops client-sent
     * dataset provenance and validates the required fields for the store type. It then assigns
     * projectKey and a fresh id, picks a default code env, refreshes the schema under WRITE_CONF,
     * and persists the bank with a version snapshot.
     */
    @AuditedCall({"msgType", "knowledge-bank-create", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/knowledge-bank/create", method = RequestMethod.POST)
    @ResponseBody
    public RetrievableKnowledge create(HttpServletRequest req,
                     HttpServletResponse resp,
                     @RequestParam String projectKey,
                     @RequestParam JsonObject knowledgeBankSettings) throws Exception {
        RetrievableKnowledge rk = JSON.parse(knowledgeBankSettings, RetrievableKnowledge.class);

        // Forced before validation so this route cannot produce a managed bank or one that claims
        // dataset provenance.
        rk.managed = false;
        clearDatasetCreatedProvenance(rk);
        checkArgument(StringUtils.isNotBlank(rk.name), "Required field 'name' is missing.");
        checkArgument(rk.vectorStoreType != null, "Required field 'vectorStoreType' is missing.");
        // Each type flag adds one required field. For example, a type with hasIndex and
        // hasConnection but no embedding requirement needs name, indexName and connection.
        if (rk.vectorStoreType.requiresEmbeddingModel) {
            checkArgument(StringUtils.isNotBlank(rk.embeddingLLMId), "Required field 'embeddingLLMId' is missing.");
        }
        if (rk.vectorStoreType.hasIndex) {
            checkArgument(StringUtils.isNotBlank(rk.indexName), "Required field 'indexName' is missing.");
        }
        if (rk.vectorStoreType.hasConnection) {
            checkArgument(StringUtils.isNotBlank(rk.connection), "Required field 'connection' is missing.");
        }

        // The request's projectKey overrides any payload value before the WRITE_CONF check in
        // refreshKnowledgeBankSchemaForWrite, which checks rk.projectKey.
        rk.projectKey = projectKey;
        // The id is assigned on the server from SecretKeyGenerator.generate(8), so any id in the
        // payload is discarded.
        rk.id = SecretKeyGenerator.generate(8);

        applyDefaultCodeEnvSelection(rk);

        // Authentication and the WRITE_CONF check happen inside this call, which returns the user
        // for the later save and snapshot. Any failure there is rethrown wrapped with the given
        // message.
        AuthCtx authCtx = refreshKnowledgeBankSchemaForWrite(
                req, projectKey, rk, "Failed to initialize knowledge bank.");

        // The embedding requirement is checked again on the settings as they stand after
        // normalization and the schema refresh.
        validateEmbeddingModelRequirement(rk);

        // Passes no zone, so finalization skips zone attachment.
        return saveNewKnowledgeBank(req, authCtx, rk, null);
    }

    /**
     * Checks WRITE_CONF and parses the creation request into a plan. It then hands the planned
     * bank, the target zone and a deferred service-creation step to the shared creation support.
     * The lambda defers executeCreateServiceStatement until that support invokes it.
     */
    @AuditedCall({"msgType", "knowledge-bank-create-from-snowflake-dataset", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/knowledge-bank/create-from-snowflake-dataset", method = RequestMethod.POST)
    @ResponseBody
    public RetrievableKnowledge createFromSnowflakeDataset(HttpServletRequest req,
                                                           HttpServletResponse resp,
                                                           @RequestParam String projectKey,
                                                           @RequestParam JsonObject requestJson) throws Exception {
        AuthCtx u;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        SnowflakeDatasetCreatedKnowledgeBankService.CreationRequest request = JSON.parse(requestJson,
                SnowflakeDatasetCreatedKnowledgeBankService.CreationRequest.class);
        SnowflakeDatasetCreatedKnowledgeBankService.CreationPlan plan =
                snowflakeDatasetCreatedKnowledgeBankService.buildCreationPlan(u, projectKey, request);

        return datasetCreatedKnowledgeBankCreationSupport.create(req, u,
                plan.knowledgeBank,
                request.zone,
                () -> snowflakeDatasetCreatedKnowledgeBankService.executeCreateServiceStatement(u, projectKey, plan));
    }

    /**
     * Only authentication happens here before the call is delegated with the raw projectKey and
     * datasetRef.
     */
    @AuditedCall({"msgType", "knowledge-bank-get-snowflake-dataset-service-context", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/knowledge-bank/get-snowflake-dataset-service-context", method = RequestMethod.GET)
    @ResponseBody
    public SnowflakeDatasetCreatedKnowledgeBankService.DatasetServiceContext getSnowflakeDatasetServiceContext(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String datasetRef) throws Exception {
        AuthCtx u;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
        }
        return snowflakeDatasetCreatedKnowledgeBankService.getDatasetServiceContext(u, projectKey, datasetRef);
    }

    /**
     * Persists the bank in its own committed transaction and then finalizes it in later steps. If
     * finalization throws, the already committed bank stays in place on this path.
     */
    private RetrievableKnowledge saveNewKnowledgeBank(HttpServletRequest req,
                                                      AuthCtx authCtx,
                                                      RetrievableKnowledge rk,
                                                      @Nullable String zoneId) throws Exception {
        RetrievableKnowledge savedRk = persistNewKnowledgeBank(req, rk);
        finalizeNewKnowledgeBankCreation(req, authCtx, savedRk, zoneId);
        return savedRk;
    }

    /**
     * The object returned by the CRUD save, not the input, supplies the full id and id in the
     * commit message.
     */
    private RetrievableKnowledge persistNewKnowledgeBank(HttpServletRequest req,
                                                         RetrievableKnowledge rk) throws Exception {
        RetrievableKnowledge savedRk;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            savedRk = retrievableKnowledgeService.save(rk, false);
            t.commit("Saved knowledge bank %s (id: %s)".formatted(savedRk.getFullId(), savedRk.getId()));
        }
        return savedRk;
    }

    /**
     * Zone attachment gets its own write transaction after the bank has been committed. The
     * project's flow graph cache is invalidated when a zone was given or the bank is
     * dataset-created. The version snapshot is recorded last on every path that does not throw.
     */
    private void finalizeNewKnowledgeBankCreation(HttpServletRequest req,
                                                  AuthCtx authCtx,
                                                  RetrievableKnowledge savedRk,
                                                  @Nullable String zoneId) throws Exception {
        if (StringUtils.isNotBlank(zoneId)) {
            // Attach the knowledge bank object to the target zone.
            try (RWTransaction t = transactionService.beginWriteForUI(req)) {
                flowZonesService.attachObjectToZone(zoneId, savedRk.projectKey, savedRk, false);
                t.commit("Attached knowledge bank %s (id: %s) to zone %s"
                        .formatted(savedRk.getFullId(), savedRk.getId(), zoneId));
            }
        }
        if (savedRk.isCreatedFromDataset() || StringUtils.isNotBlank(zoneId)) {
            flowGraphService.invalidateCache(savedRk.projectKey);
        }
        kbMgmtService.saveNewVersionSnapshot(authCtx, savedRk);
    }

    /**
     * Deletes a just-persisted bank in a new write transaction with an empty set as the last
     * argument. If the deletion fails, the error is logged and attached as suppressed to
     * originalException. Exceptions from the rollback are not rethrown.
     */
    private void rollbackNewKnowledgeBankPersistence(HttpServletRequest req,
                                                     AuthCtx authCtx,
                                                     RetrievableKnowledge savedRk,
                                                     Exception originalException) {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            retrievableKnowledgeService.delete(authCtx, savedRk.projectKey, savedRk.id, Set.of());
            t.commit("Rolled back knowledge bank %s (id: %s) after external index creation failure"
                    .formatted(savedRk.getFullId(), savedRk.getId()));
        } catch (Exception rollbackException) {
            logger.warnV(rollbackException,
                    "Failed to roll back knowledge bank %s after external index creation failure",
                    savedRk.getFullId());
            originalException.addSuppressed(rollbackException);
        }
    }

    /**
     * Sets an explicit env from the configured default unless that default is the internal RAG env
     * name and the internal env is absent. In that case envSelection stays as parsed. For example,
     * if the default equals the internal name and getCodeEnv_NT is empty, nothing changes; any
     * other default name is always applied.
     */
    private void applyDefaultCodeEnvSelection(RetrievableKnowledge rk) throws Exception {
        String defaultEnvName = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN()
                .generativeAISettings
                .getDefaultRetrievableKnowledgeCodeEnv();
        if (!DSSInternalCodeEnvsService.getCodeEnvName(DSSInternalCodeEnvsService.DSSInternalCodeEnvType.RAG_CODE_ENV).equals(defaultEnvName)
                || dssInternalCodeEnvsService.getCodeEnv_NT(DSSInternalCodeEnvsService.DSSInternalCodeEnvType.RAG_CODE_ENV).isPresent()) {
            rk.envSelection = CodeEnvSelection.explicitEnv(defaultEnvName);
        }
    }

    /**
     * Runs authentication, the WRITE_CONF check on rk.projectKey and the transactional schema
     * refresh in one read transaction. Every exception, including permission failures, is
     * converted into a RuntimeException that carries errorMessage.
     */
    private AuthCtx refreshKnowledgeBankSchemaForWrite(HttpServletRequest req,
                                                       String projectKey,
                                                       RetrievableKnowledge rk,
                                                       String errorMessage) {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, rk.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            refreshKnowledgeBankSchema_T(u, projectKey, rk);
            return u;
        } catch (Exception e) {
            throw new RuntimeException(errorMessage, e);
        }
    }

    /**
     * Normalizes the incoming settings, resolves the stored bank's runtime index name for
     * comparison, and reconciles provenance. For unmanaged banks with a type it then picks one
     * outcome: skip for a dataset-created index that is not ready, skip when no identity field
     * changed, skip when the new index is absent, or refresh. The first outcome omits the
     * embedding check.
     */
    private void prepareKnowledgeBankForSettingsSave(AuthCtx u,
                                                     String projectKey,
                                                     RetrievableKnowledge existingRk,
                                                     RetrievableKnowledge rk) throws Exception {
        normalizeKnowledgeBankSettings_NT(u, rk);
        // The stored bank is resolved here so both sides of the identity comparison use resolved
        // index names; the payload was resolved during normalization.
        kbMgmtService.resolveRuntimeIndexSettings_NT(u, existingRk);
        String existingResolvedIndexName = existingRk.resolvedIndexName;
        reconcileDatasetCreatedProvenanceForSettingsSave(existingRk, existingResolvedIndexName, rk);
        // Managed banks and banks without a type stop after normalization and provenance
        // reconciliation.
        if (rk.vectorStoreType != null && !rk.managed) {
            if (shouldSkipSchemaRefreshForDatasetCreatedIndex(u, projectKey, rk)) {
                finalizeSettingsWithoutSchemaRefresh(rk);
                return;
            }
            if (!shouldRefreshSchemaForSettingsSave(u, existingRk, rk)) {
                // Settings-only saves without any identity change should not depend on live index availability.
                finalizeSettingsWithoutSchemaRefresh(rk);
                validateEmbeddingModelRequirement(rk);
                return;
            }
            if (canSkipSchemaRefreshForMissingUnmanagedIndex(u, projectKey, existingRk, rk)) {
                finalizeSettingsWithoutSchemaRefresh(rk);
                validateEmbeddingModelRequirement(rk);
                return;
            }
            refreshKnowledgeBankSchema_NT(u, projectKey, rk);
            validateEmbeddingModelRequirement(rk);
        }
    }

    /**
     * Only types with a connection can need a refresh. For those, a refresh is needed when type,
     * connection, resolved catalog, resolved schema or resolved index name differ from the stored
     * bank.
     */
    private boolean shouldRefreshSchemaForSettingsSave(AuthCtx u,
                                                       RetrievableKnowledge existingRk,
                                                       RetrievableKnowledge rk) throws Exception {
        if (rk.vectorStoreType == null || !rk.vectorStoreType.hasConnection) {
            return false;
        }
        kbMgmtService.resolveRuntimeIndexSettings_NT(u, existingRk);
        String existingResolvedIndexName = existingRk.resolvedIndexName;
        return hasKnowledgeBankServiceIdentityChanged(existingRk, existingResolvedIndexName, rk);
    }

    /**
     * Returns true only for an unmanaged bank whose type and connection are unchanged, whose
     * identity changed in another field, and whose index is missing from the connection's listing.
     * The listing uses connection defaults and the bank's effective catalog and schema. For
     * example, renaming to an index that does not exist yet skips the schema read.
     */
    private boolean canSkipSchemaRefreshForMissingUnmanagedIndex(AuthCtx u,
                                                                 String projectKey,
                                                                 RetrievableKnowledge existingRk,
                                                                 RetrievableKnowledge rk) throws Exception {
        if (rk.managed
                || existingRk.vectorStoreType != rk.vectorStoreType
                || !Objects.equals(existingRk.connection, rk.connection)) {
            return false;
        }
        kbMgmtService.resolveRuntimeIndexSettings_NT(u, existingRk);
        String existingResolvedIndexName = existingRk.resolvedIndexName;
        if (!hasKnowledgeBankServiceIdentityChanged(existingRk, existingResolvedIndexName, rk)) {
            return false;
        }
        VectorStoreConnection vectorStoreConnection = connectionsService.getUsableVectorStoreConnection(u, rk.connection, rk.vectorStoreType);
        return vectorStoreConnection.listIndexes(u, projectKey,
                        new VectorStoreIndexContext(
                                null,
                                StringUtils.defaultIfBlank(rk.resolvedCatalog, rk.catalog),
                                StringUtils.defaultIfBlank(rk.resolvedSchema, rk.schema),
                                true))
                .stream()
                .noneMatch(item -> matchesIndexIdentity(rk, item));
    }

    /**
     * For most types an index matches on item.id alone. For the two catalog-based types named
     * here, catalog and schema must also match, each falling back from resolved to configured when
     * blank, and the name is compared with item.name. For example, a blank resolvedCatalog with
     * catalog C, schema S and name N matches an item with C, S and N.
     */
    static boolean matchesIndexIdentity(RetrievableKnowledge rk, VectorStoreConnection.IndexListItem item) {
        String resolvedIndexName = RetrievableKnowledge.getResolvedIndexName(rk);
        if (rk.vectorStoreType != RetrievableKnowledge.VectorStoreType.DATABRICKS_AI_SEARCH
                && rk.vectorStoreType != RetrievableKnowledge.VectorStoreType.SNOWFLAKE_CORTEX_SEARCH) {
            return Objects.equals(resolvedIndexName, item.id);
        }
        return Objects.equals(StringUtils.defaultIfBlank(rk.resolvedCatalog, rk.catalog), item.catalog)
                && Objects.equals(StringUtils.defaultIfBlank(rk.resolvedSchema, rk.schema), item.schema)
                && Objects.equals(resolvedIndexName, item.name);
    }

    /**
     * Applies only to dataset-created banks of the two external types. It skips the schema read
     * when the index reports supported but not ready. An index with supported false falls through
     * to the normal checks.
     */
    private boolean shouldSkipSchemaRefreshForDatasetCreatedIndex(AuthCtx u,
                                                                  String projectKey,
                                                                  RetrievableKnowledge rk) throws Exception {
        if (!isDatasetCreatedExternalKnowledgeBank(rk)) {
            return false;
        }
        VectorStoreConnection vectorStoreConnection = connectionsService.getUsableVectorStoreConnection(u, rk.connection, rk.vectorStoreType);
        // Uses the connection's five-argument status call with the resolved index name and the
        // effective catalog and schema.
        VectorStoreConnection.IndexStatus indexStatus = vectorStoreConnection.getIndexStatus(u, projectKey,
                RetrievableKnowledge.getResolvedIndexName(rk),
                StringUtils.defaultIfBlank(rk.resolvedCatalog, rk.catalog),
                StringUtils.defaultIfBlank(rk.resolvedSchema, rk.schema));
        return indexStatus.supported && !indexStatus.ready;
    }

    /**
     * Used outside any transaction. It normalizes with the non-transactional resolution and then
     * refreshes the schema; unlike the _T variant, it does not read a distance metric.
     */
    private void refreshKnowledgeBankSchema_NT(AuthCtx u,
                                               String projectKey,
                                               RetrievableKnowledge rk) throws Exception {
        normalizeKnowledgeBankSettings_NT(u, rk);
        refreshKnowledgeBankSchemaAfterNormalization(u, projectKey, rk);
    }

    /**
     * Runs inside the read transaction of refreshKnowledgeBankSchemaForWrite. After the refresh it
     * asks the connection for the distance metric via the vector column mapping, and a null result
     * keeps the current one. The managed guard matters because normalization sets columnMapping to
     * null for managed banks.
     */
    private void refreshKnowledgeBankSchema_T(AuthCtx u,
                                              String projectKey,
                                              RetrievableKnowledge rk) throws Exception {
        normalizeKnowledgeBankSettings_T(u, rk);
        refreshKnowledgeBankSchemaAfterNormalization(u, projectKey, rk);
        if (!rk.managed && rk.vectorStoreType != null && rk.vectorStoreType.hasConnection) {
            VectorStoreConnection connection = connectionsService.getUsableVectorStoreConnection(u, rk.connection, rk.vectorStoreType);
            RetrievableKnowledge.DistanceMetric metric = connection.getUnmanagedKnowledgeBankDistanceMetric(u, projectKey,
                    RetrievableKnowledge.getResolvedIndexName(rk), rk.columnMapping.get("vector"));
            if (metric != null) {
                rk.distanceMetric = metric;
            }
        }
    }

    /**
     * With no type there is nothing to do. Types without a connection only validate the mapping
     * and sync metadata columns. Otherwise the live schema is read, mapping entries for vanished
     * columns are dropped, required keys are validated, and metadata columns are rebuilt, so a
     * removed required column surfaces as a missing-mapping error.
     */
    private void refreshKnowledgeBankSchemaAfterNormalization(AuthCtx u,
                                                              String projectKey,
                                                              RetrievableKnowledge rk) throws Exception {
        if (rk.vectorStoreType == null) {
            return;
        }
        if (!rk.vectorStoreType.hasConnection) {
            validateRequiredColumnMapping(rk);
            RetrievableKnowledge.syncMetadataColumnsWithMapping(rk);
            return;
        }

        VectorStoreConnection vectorStoreConnection = connectionsService.getUsableVectorStoreConnection(u, rk.connection, rk.vectorStoreType);
        List<RetrievableKnowledge.Field> allColumns = vectorStoreConnection.getKnowledgeBankSchema(u, projectKey,
                RetrievableKnowledge.getResolvedIndexName(rk),
                StringUtils.defaultIfBlank(rk.resolvedCatalog, rk.catalog),
                StringUtils.defaultIfBlank(rk.resolvedSchema, rk.schema));
        rk.columnMapping.clearUnavailableFields(allColumns.stream().map(SchemaColumn::getName).toList());
        validateRequiredColumnMapping(rk);
        RetrievableKnowledge.refreshMetadataColumnsFromSchema(rk, allColumns);
    }

    /**
     * Applies the same mapping validation and metadata sync used for types without a connection,
     * without contacting the vector store.
     */
    private void finalizeSettingsWithoutSchemaRefresh(RetrievableKnowledge rk) {
        validateRequiredColumnMapping(rk);
        RetrievableKnowledge.syncMetadataColumnsWithMapping(rk);
    }

    /**
     * Returns false for a null bank, and true only for the two external types when
     * isCreatedFromDataset holds.
     */
    static boolean isDatasetCreatedExternalKnowledgeBank(RetrievableKnowledge rk) {
        return rk != null
                && (rk.vectorStoreType == RetrievableKnowledge.VectorStoreType.SNOWFLAKE_CORTEX_SEARCH
                || rk.vectorStoreType == RetrievableKnowledge.VectorStoreType.DATABRICKS_AI_SEARCH)
                && rk.isCreatedFromDataset();
    }

    /**
     * Compares type and connection in their raw form, but catalog, schema and index name in their
     * resolved form. The stored resolved index name is passed in separately because callers
     * resolve it on existingRk first. For example, a changed indexName that resolves to the same
     * resolved name counts as no change.
     */
    static boolean hasKnowledgeBankServiceIdentityChanged(RetrievableKnowledge existingRk,
                                                          @Nullable String existingResolvedIndexName,
                                                          RetrievableKnowledge rk) {
        return existingRk.vectorStoreType != rk.vectorStoreType
                || !Objects.equals(existingRk.connection, rk.connection)
                || !Objects.equals(existingRk.resolvedCatalog, rk.resolvedCatalog)
                || !Objects.equals(existingRk.resolvedSchema, rk.resolvedSchema)
                || !Objects.equals(existingResolvedIndexName, rk.resolvedIndexName);
    }

    /**
     * Rewrites provenance on rk in place. Provenance survives only when the stored bank is
     * dataset-created and the service identity is unchanged.
     */
    static void reconcileDatasetCreatedProvenanceForSettingsSave(RetrievableKnowledge existingRk,
                                                                 @Nullable String existingResolvedIndexName,
                                                                 RetrievableKnowledge rk) {
        if (isDatasetCreatedExternalKnowledgeBank(existingRk)
                && !hasKnowledgeBankServiceIdentityChanged(existingRk, existingResolvedIndexName, rk)) {
            // Same external service identity: keep the stored dataset provenance.
            preserveDatasetCreatedProvenance(existingRk, rk);
            return;
        }
        // Otherwise the knowledge bank no longer points at the dataset-created service, so provenance is cleared.
        clearDatasetCreatedProvenance(rk);
    }

    /**
     * Nulls all three provenance fields. create calls this so that client-supplied provenance
     * never reaches a new bank.
     */
    static void clearDatasetCreatedProvenance(RetrievableKnowledge rk) {
        rk.sourceDatasetRef = null;
        rk.snowflakeDatasetServiceDefinition = null;
        rk.databricksDatasetIndexDefinition = null;
    }

    /**
     * Copies the three provenance fields from the stored bank onto rk, overwriting whatever the
     * payload carried.
     */
    static void preserveDatasetCreatedProvenance(RetrievableKnowledge existingRk, RetrievableKnowledge rk) {
        rk.sourceDatasetRef = existingRk.sourceDatasetRef;
        rk.snowflakeDatasetServiceDefinition = existingRk.snowflakeDatasetServiceDefinition;
        rk.databricksDatasetIndexDefinition = existingRk.databricksDatasetIndexDefinition;
    }

    /**
     * Restores the managed flag, type, connection and both the configured and resolved index
     * coordinates from the stored bank onto the payload. A generic save therefore cannot retarget
     * the bank.
     */
    static void preserveProtectedFieldsForGenericSave(RetrievableKnowledge existingRk, RetrievableKnowledge rk) {
        rk.managed = existingRk.managed;
        rk.vectorStoreType = existingRk.vectorStoreType;
        rk.connection = existingRk.connection;
        rk.indexName = existingRk.indexName;
        rk.catalog = existingRk.catalog;
        rk.schema = existingRk.schema;
        rk.resolvedIndexName = existingRk.resolvedIndexName;
        rk.resolvedCatalog = existingRk.resolvedCatalog;
        rk.resolvedSchema = existingRk.resolvedSchema;
        // Dataset provenance is taken from the stored knowledge bank, not from the payload.
        preserveDatasetCreatedProvenance(existingRk, rk);
    }

    /**
     * Runtime resolution runs only when the common normalization returns true, which means a store
     * type is set.
     */
    private void normalizeKnowledgeBankSettings_NT(AuthCtx authCtx, RetrievableKnowledge rk) throws Exception {
        if (normalizeKnowledgeBankSettingsCommon(rk)) {
            kbMgmtService.resolveRuntimeIndexSettings_NT(authCtx, rk);
        }
    }

    /**
     * Same as the _NT variant except that the transactional resolution is called.
     */
    private void normalizeKnowledgeBankSettings_T(AuthCtx authCtx, RetrievableKnowledge rk) throws Exception {
        if (normalizeKnowledgeBankSettingsCommon(rk)) {
            kbMgmtService.resolveRuntimeIndexSettings_T(authCtx, rk);
        }
    }

    /**
     * Managed banks get a null column mapping, and unmanaged banks get an empty mapping when none
     * exists. This happens before the type check, so it applies even without a type. Returns false
     * for no type; otherwise it rejects unsupported managed types and blank required fields, then
     * returns true.
     */
    private boolean normalizeKnowledgeBankSettingsCommon(RetrievableKnowledge rk) {
        if (rk.managed) {
            rk.columnMapping = null;
        } else if (rk.columnMapping == null) {
            rk.columnMapping = new RetrievableKnowledge.ColumnMapping();
        }
        if (rk.vectorStoreType == null) {
            return false;
        }
        if (rk.managed && !rk.vectorStoreType.supportsManagedKnowledgeBank) {
            throw new IllegalArgumentException(rk.vectorStoreType + " is only supported for unmanaged external Knowledge Banks.");
        }
        if (rk.vectorStoreType.hasConnection) {
            checkArgument(StringUtils.isNotBlank(rk.connection), "Required field 'connection' is missing.");
        }
        if (rk.vectorStoreType.hasIndex) {
            checkArgument(StringUtils.isNotBlank(rk.indexName), "Required field 'indexName' is missing.");
        }
        return true;
    }

    /**
     * All missing keys are reported together, joined with commas, for example Missing required
     * mapping fields: a, b.
     */
    private void validateRequiredColumnMapping(RetrievableKnowledge rk) {
        if (rk.vectorStoreType == null) {
            return;
        }
        List<String> missingKeys = rk.columnMapping.getMissingRequiredKeys(rk.vectorStoreType.requiredColumnMappingKeys);
        checkArgument(missingKeys.isEmpty(), "Missing required mapping fields: %s.", String.join(", ", missingKeys));
    }

    /**
     * The same embedding rule as in create, reused after schema decisions in settings saves.
     */
    private void validateEmbeddingModelRequirement(RetrievableKnowledge rk) {
        if (rk.vectorStoreType != null && rk.vectorStoreType.requiresEmbeddingModel) {
            checkArgument(StringUtils.isNotBlank(rk.embeddingLLMId), "Required field 'embeddingLLMId' is missing.");
        }
    }

    /**
     * Response body of get-current-version-info; the handler fills these package-private fields,
     * and a null field means the corresponding file was absent.
     */
    public static class CurrentVersionInfo {
        @Nullable RAGEmbeddingRecipePayloadParams embeddingRecipeParams;
        @Nullable RetrievableKnowledge rkAtVersion;
        boolean isBuilt;
    }
}
