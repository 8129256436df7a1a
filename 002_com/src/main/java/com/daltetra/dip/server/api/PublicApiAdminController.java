/*
 * Serves the admin part of the public REST API under /publicapi/admin: global API keys, global
 * variables, logs, general settings, the nodes directory, active notebooks, custom audit items,
 * config cache invalidation, node identity, LLM cost-limiting counters and Govern syncs. Most read
 * handlers open a read transaction only to resolve the caller from the ticket or key and check
 * admin rights, then close it before doing the slower work. Writes instead run inside a write
 * transaction opened for the API request and end with a commit message. Key handlers clear the
 * secret before returning and emit their own audit events, with success emitted after the
 * transaction closes and failure from the catch block, while the other handlers rely on their
 * declared msgType annotations.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.directory.NodesDirectoryService;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.gh.GovernIntegrationService;
import com.daltetra.dip.llm.online.LLMCostLimitingCountersRepository;
import com.daltetra.dip.llm.online.LLMCostLimitingQuotasRepository;
import com.daltetra.dip.resourceusage.JupyterLocalKernelsMonitoringService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.notifications.backend.GeneralSettingsChangedEvent;
import com.daltetra.dip.server.services.BackendTransactionService;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.GraphiteReportingService;
import com.daltetra.dip.server.services.IJupyterService;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.ApiKeyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebAppsService;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Holds no per-request state: apart from the static logger, every field is an injected service,
 * and each handler opens and closes its own transactions.
 */
@Controller
@RequestMapping("/publicapi/admin")
public class PublicApiAdminController extends PublicAPIControllerBase {

    /**
     * Used only to log audit emission failures and missing log files.
     */
    private static final DKULogger logger = DKULogger.getLogger(PublicApiAdminController.class);

    @Autowired private LogsService logsService;
    /**
     * Global key store; lookups by key value, by id and by id with the secret are all used below.
     */
    @Autowired private PublicAPIKeysService publicApiKeyService;
    /**
     * Resolves the caller from the request's ticket or API key; every call in this class is made
     * while a transaction is open.
     */
    @Autowired private MetaAuthService authService;
    /**
     * Used only by invalidateConfigCommonFilesCache, where a valid shared secret replaces the
     * admin check.
     */
    @Autowired private SharedSecretAuthService sharedSecretAuthService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    @Autowired private GeneralSettingsService generalSettingsService;
    @Autowired private IJupyterService jupyterService;
    @Autowired private JupyterLocalKernelsMonitoringService jupyterLocalKernelsMonitoringService;
    @Autowired private GraphiteReportingService graphiteReportingService;
    @Autowired private NodesDirectoryService nodesDirectoryService;
    @Autowired private WebAppsService webAppsService;
    @Autowired private GovernIntegrationService governIntegrationService;
    /**
     * Supplies aggregated and per-instance counter data for the LLM cost-limiting endpoints.
     */
    @Autowired private LLMCostLimitingCountersRepository llmCountersRepository;
    /**
     * Used only to check that a quota id exists before its counter details are fetched.
     */
    @Autowired private LLMCostLimitingQuotasRepository llmQuotasRepository;

    // ============= Global API keys =============
    @AuditedCall({"msgType", "publicapi-keys-list"})
    @RequestMapping(value = {"/global-api-keys", "/globalAPIKeys"}, method = RequestMethod.GET)
    @ResponseBody
    public List<AbstractGlobalScopePublicAPIKey> listGlobalKeys(HttpServletRequest req) throws Exception {
        // Authentication, the admin check and the listing share one read transaction; each
        // returned entry has its secret cleared, and the annotation emits the audit.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            List<AbstractGlobalScopePublicAPIKey> globalScopePublicAPIKeys = publicApiKeyService.listGlobalAPIKeys();
            // don't reveal the key field (by design a key should be revealed only once and when created)
            globalScopePublicAPIKeys.forEach(AbstractGlobalScopePublicAPIKey::clearManagedKeyField);
            return globalScopePublicAPIKeys;
        }
    }

    /**
     * Auditing is inline here, because the event carries the key id and its admin flag, which are
     * only known after the lookup by secret value.
     */
    @AuditInline
    @RequestMapping(value = "/globalAPIKeys/{key:.+}", method = RequestMethod.GET)
    @ResponseBody
    @Deprecated // replaced by getGlobalKeyById
    public AbstractGlobalScopePublicAPIKey getGlobalKeyByKey(HttpServletRequest req, @PathVariable("key") String apiKey) throws Exception {
        // Both values are filled inside the transaction and kept for the audit emitted after it
        // closes.
        boolean isAdmin;
        AbstractGlobalScopePublicAPIKey globalAPIKey;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            globalAPIKey = publicApiKeyService.getGlobalAPIKeyFromKey(apiKey);
            // Builds an auth context from the key itself to learn whether the key grants admin
            // rights; this flag goes into the audit and plays no part in access control.
            isAdmin = DSSAuthCtx.forAPIKey(globalAPIKey).isAdmin();
        } catch (Exception e) {
            // Any failure, including authentication or the admin check, is audited as a failure
            // and then rethrown unchanged, so the caller still sees the original error.
            auditTrailService.failure("publicapi-key-get", e).emit();
            throw e;
        }
        globalAPIKey.clearManagedKeyField(); // don't reveal the key field (by design a key should be revealed only once and when created)
        // Emitted only after the transaction closed without error; a failure to emit is only
        // logged, so the caller still receives the key.
        emitPublicApiKeyAudit("publicapi-key-get", globalAPIKey, isAdmin);
        return globalAPIKey;
    }

    /**
     * Audited declaratively with the path id, which is known before the lookup; unlike the lookup
     * by key value, no admin flag is recorded.
     */
    @AuditedCall({"msgType", "publicapi-key-get", "keyId", "${id}"})
    @RequestMapping(value = "/global-api-keys/{id:.+}", method = RequestMethod.GET)
    @ResponseBody
    public AbstractGlobalScopePublicAPIKey getGlobalKeyById(HttpServletRequest req, @PathVariable String id) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            AbstractGlobalScopePublicAPIKey globalAPIKey = publicApiKeyService.getGlobalAPIKeyById(id);
            globalAPIKey.clearManagedKeyField(); // don't reveal the key field (by design a key should be revealed only once and when created)
            return globalAPIKey;
        }
    }

    @AuditInline
    @RequestMapping(value = {"/global-api-keys", "/globalAPIKeys"}, method = RequestMethod.POST)
    @ResponseBody
    public AbstractGlobalScopePublicAPIKey createGlobalKey(HttpServletRequest req, @RequestParam(defaultValue = "false") boolean forceKey) throws Exception {
        // The body is parsed before the try block, so a malformed body fails without opening a
        // transaction and without a failure audit.
        AbstractGlobalScopePublicAPIKey gsKey = (AbstractGlobalScopePublicAPIKey) getRequestBodyAs(req, AbstractGlobalScopePublicAPIKey.class);
        // Unless forceKey=true, the body must leave key null, which leaves the key value to
        // createGlobalAPIKey; with forceKey=true a caller-chosen value is passed through.
        if(!forceKey) {
            require(gsKey.key == null, "You must not fill the 'key'");
        }
        boolean isAdmin;
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkAdmin(t.getUser());
            // The admin flag is read from the submitted body; gsKey is then replaced by the object
            // the service returns, which is what gets cleared, audited and sent back.
            isAdmin = DSSAuthCtx.forAPIKey(gsKey).isAdmin();
            gsKey = publicApiKeyService.createGlobalAPIKey(gsKey);
            // The commit sits inside the try, so a commit failure is also audited as a failed
            // create.
            t.commit("Created new global public API key");
        } catch (Exception e) {
            auditTrailService.failure("publicapi-key-create", e).emit();
            throw e;
        }
        // The response never carries the secret, even when the caller supplied it with forceKey.
        gsKey.clearManagedKeyField(); // don't reveal the key field (by design a key should be revealed only once and when created)
        emitPublicApiKeyAudit("publicapi-key-create", gsKey, isAdmin);
        return gsKey;
    }

    /**
     * Emits a generic success event with the key id and whether the key has admin rights;
     * exceptions are caught and logged so that an audit problem does not turn an already committed
     * change into an error response.
     */
    private void emitPublicApiKeyAudit(String msgType, AbstractGlobalScopePublicAPIKey gsKey, boolean isAdmin) {
        try {
            auditTrailService
                .generic(msgType)
                .with("keyId", gsKey.id)
                .with("isAdmin", isAdmin)
                .emit();
        } catch (Exception e) {
            logger.errorV(e, "Failed to emit %s audit for public API key %s", msgType, gsKey.id);
        }
    }

    /**
     * When keys are stored unhashed, the body must repeat the stored secret exactly, for example
     * stored "abc" against body "abd" fails, and a body with a null key also fails since
     * equals(null) is false; with hashed keys no comparison is made here.
     */
    private void checkKeyInBody(AbstractGlobalScopePublicAPIKey newKey, AbstractGlobalScopePublicAPIKey oldKey) {
        if (!ApiKeyUtils.useHashedApiKeys()) {
            require(oldKey.key.equals(newKey.key), "Existing 'key' mismatch vs Body");
        }
    }

    @AuditInline
    @RequestMapping(value = "/globalAPIKeys/{key:.+}", method = RequestMethod.PUT)
    @Deprecated // replaced by updateGlobalKeyById
    public void updateGlobalKeyByKey(HttpServletRequest req, @PathVariable("key") String apiKey) throws Exception {
        AbstractGlobalScopePublicAPIKey gsKey = (AbstractGlobalScopePublicAPIKey) getRequestBodyAs(req, AbstractGlobalScopePublicAPIKey.class);
        // A body key is mandatory on this route, whereas updateGlobalKeyById only requires the ids
        // to match.
        require(gsKey.key != null, "No 'key' in body");
        boolean isAdmin;
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkAdmin(t.getUser());
            // existing has full key for hashed key verification
            AbstractGlobalScopePublicAPIKey globalAPIKey = publicApiKeyService.getGlobalAPIKeyByIdWithSecret(gsKey.id);
            // The record is found by the body's id, and the path value must then match that
            // record's stored secret through compareKeySecret, so a path value that belongs to a
            // different key fails here.
            require(ApiKeyUtils.compareKeySecret(apiKey, globalAPIKey.getKey()), "'key' mismatch URI vs Body");
            // With unhashed keys the body must also repeat the stored secret.
            checkKeyInBody(gsKey, globalAPIKey);
            isAdmin = DSSAuthCtx.forAPIKey(gsKey).isAdmin();
            // The update is addressed by the stored key value fetched above rather than by the
            // path value.
            publicApiKeyService.updateGlobalAPIKeyByKey(globalAPIKey.getKey(), gsKey);
            t.commit("Updated global public API key");
        } catch (Exception e) {
            auditTrailService.failure("publicapi-key-edit", e).emit();
            throw e;
        }
        emitPublicApiKeyAudit("publicapi-key-edit", gsKey, isAdmin);
    }

    @AuditInline
    @RequestMapping(value = "/global-api-keys/{id:.+}", method = RequestMethod.PUT)
    public void updateGlobalKeyById(HttpServletRequest req, @PathVariable String id) throws Exception {
        AbstractGlobalScopePublicAPIKey gsKey = (AbstractGlobalScopePublicAPIKey) getRequestBodyAs(req, AbstractGlobalScopePublicAPIKey.class);
        // The body id must equal the path id; a body with no id raises a NullPointerException here
        // instead of the require message, before any transaction is opened.
        require(gsKey.id.equals(id), "'id' mismatch URI vs Body");
        boolean isAdmin;
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkAdmin(t.getUser());
            // existing has full key for hashed key verification
            AbstractGlobalScopePublicAPIKey globalAPIKey = publicApiKeyService.getGlobalAPIKeyByIdWithSecret(id);
            // When keys are not hashed, the body must carry the current secret unchanged, so this
            // route cannot alter the secret in that mode.
            checkKeyInBody(gsKey, globalAPIKey);
            isAdmin = DSSAuthCtx.forAPIKey(gsKey).isAdmin();
            // Unlike the by-key route, the write is addressed by the body alone, whose id was
            // already tied to the path.
            publicApiKeyService.updateGlobalAPIKeyById(gsKey);
            t.commit("Updated global public API key");
        } catch (Exception e) {
            auditTrailService.failure("publicapi-key-edit", e).emit();
            throw e;
        }
        emitPublicApiKeyAudit("publicapi-key-edit", gsKey, isAdmin);
    }

    @AuditInline
    @RequestMapping(value = "/globalAPIKeys/{key:.+}", method = RequestMethod.DELETE)
    @Deprecated // replaced by deleteGlobalKeyById
    public void deleteGlobalKeyByKey(HttpServletRequest req, @PathVariable("key") String apiKey) throws Exception {
        AbstractGlobalScopePublicAPIKey gsKey;
        boolean isAdmin;
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkAdmin(t.getUser());
            // Fetched before deletion so that the audit after the commit can still report the
            // removed key's id and admin flag.
            gsKey = publicApiKeyService.getGlobalAPIKeyFromKey(apiKey);
            isAdmin = DSSAuthCtx.forAPIKey(gsKey).isAdmin();
            publicApiKeyService.deleteGlobalAPIKeyByKey(apiKey);
            t.commit("Deleted global public API key");
        } catch (Exception e) {
            auditTrailService.failure("publicapi-key-delete", e).emit();
            throw e;
        }
        emitPublicApiKeyAudit("publicapi-key-delete", gsKey, isAdmin);
    }

    @AuditInline
    @RequestMapping(value = "/global-api-keys/{id:.+}", method = RequestMethod.DELETE)
    public void deleteGlobalKeyById(HttpServletRequest req, @PathVariable String id) throws Exception {
        AbstractGlobalScopePublicAPIKey gsKey;
        boolean isAdmin;
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkAdmin(t.getUser());
            // Same fetch-then-delete order as the by-key route; if the lookup throws, nothing is
            // deleted and the failure is audited as a failed delete.
            gsKey = publicApiKeyService.getGlobalAPIKeyById(id);
            isAdmin = DSSAuthCtx.forAPIKey(gsKey).isAdmin();
            publicApiKeyService.deleteGlobalAPIKeyById(id);
            t.commit("Deleted global public API key");
        } catch (Exception e) {
            auditTrailService.failure("publicapi-key-delete", e).emit();
            throw e;
        }
        emitPublicApiKeyAudit("publicapi-key-delete", gsKey, isAdmin);
    }

    // ============= Variables =============
    @AuditedCall({"msgType", "publicapi-variables-get"})
    @RequestMapping(value = "/variables", method = RequestMethod.GET)
    @ResponseBody
    public JsonObject getGlobalVariables(HttpServletRequest req) throws Exception {
        // variables.json is read inside the transaction; when it is absent, the transaction closes
        // and an empty JSON object is returned instead of an error.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            if (t.exists("variables.json")) {
                return (JsonObject) t.readObjectUnsafe("variables.json", JsonObject.class);
            }
        }

        return new JsonObject();
    }

    @AuditedCall({"msgType", "publicapi-variables-edit"})
    @RequestMapping(value = "/variables", method = RequestMethod.PUT)
    public void setGlobalVariables(HttpServletRequest req) throws Exception {
        // The body is written as the full content of variables.json, with no read or merge of the
        // current file first.
        JsonObject variables = (JsonObject) getRequestBodyAs(req, JsonObject.class);
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkAdmin(t.getUser());
            t.writeObject("variables.json", variables);
            t.commit("Saved global variables");
        }
    }

    // ============= Logs =============
    @AuditedCall({"msgType", "publicapi-logs-get"})
    @RequestMapping(value = "/logs", method = RequestMethod.GET)
    @ResponseBody
    public List<LogsService.LogDesc> listLogs(HttpServletRequest req) throws Exception {
        // The transaction is needed only for authentication and the admin check; the logs are
        // listed after it closes.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        return logsService.listLogs();
    }

    @AuditedCall({"msgType", "publicapi-logs-get"})
    @RequestMapping(value = "/logs/**", method = RequestMethod.GET)
    @ResponseBody
    public LogsService.LogDesc getLog(HttpServletRequest req) throws Exception {
        // the log name is everything after the "/logs/" part of the path, which may contain slashes
        String urlPrefix = "/logs/";
        String logName = req.getServletPath();
        // Keeps everything after the first "/logs/": for the servlet path
        // "/publicapi/admin/logs/sub/x.log", "/logs/" starts at index 16, and 16 + 6 = 22 gives
        // "sub/x.log". The name is taken before the caller is checked.
        logName = logName.substring(logName.indexOf(urlPrefix) + urlPrefix.length());

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        // Only a missing file becomes a not-found response; any other exception propagates
        // unchanged.
        try {
            return logsService.getLogContent(logName);
        } catch (FileNotFoundException e) {
            logger.error("Failed to load log file: " + logName, e);
            throw new NotFoundException("Failed to load log file: " + logName);
        }
    }

    // ============= General settings =============
    @AuditedCall({"msgType", "publicapi-general-settings-get"})
    @RequestMapping(value = "/general-settings", method = RequestMethod.GET)
    @ResponseBody
    public GeneralSettingsDAO.GeneralSettings getGeneralSettings(HttpServletRequest req) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            // Returned while the read transaction is still open, so the DAO read happens inside
            // it.
            return generalSettingsDAO.getUnsafe();
        }
    }

    @AuditedCall({"msgType", "publicapi-general-settings-edit"})
    @RequestMapping(value = "/general-settings", method = RequestMethod.PUT)
    public void setGeneralSettings(HttpServletRequest req) throws Exception {
        GeneralSettingsDAO.GeneralSettings settings = (GeneralSettingsDAO.GeneralSettings) getRequestBodyAs(req, GeneralSettingsDAO.GeneralSettings.class);
        // Passed to the web app reload at the end; the handler itself returns nothing.
        InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();

        AuthCtx authCtx;
        GeneralSettingsChangedEvent changeEvent;

        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkAdmin(t.getUser());
            // The caller's auth context is kept for the web app reload, which runs after both
            // transactions have closed.
            authCtx = authService.getTicketOrKey(req);
            // save returns the change event that is later handed to the web app reload.
            changeEvent = generalSettingsService.save(t.getUser(), settings); // TODO @api @settings do not trust frontend payload
            // The commit completes before the reporter restart, which runs in a separate read
            // transaction.
            t.commit("Saved general settings");
        }

        // Do not wrap that in the same transaction
        try (Transaction t = transactionService.beginRead()) {
            // This is a global setting, be sure to apply it on all nodes
            graphiteReportingService.restartReporterIfNeeded();
        }
        // Runs outside any transaction, after the commit and the reporter restart, using the auth
        // context and the event captured during the write.
        webAppsService.reloadWebAppsIfNecessary(authCtx, changeEvent, messages);
    }

    @AuditedCall({"msgType", "publicapi-nodes-directory-edit"})
    @RequestMapping(value = "/nodes-directory", method = RequestMethod.PUT)
    public void updateNodesDirectory(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The parsed body is handed whole to saveNodesDirectory; if the admin check fails, the
        // transaction closes without reaching the commit.
        NodesDirectory directory = (NodesDirectory) getRequestBodyAs(req, NodesDirectory.class);
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkAdmin(t.getUser());
            nodesDirectoryService.saveNodesDirectory(directory);
            t.commit("Updated nodes directory");
        }
    }

    // ============= Jupyter notebooks =============
    @AuditedCall({"msgType", "notebooks-list"})
    @RequestMapping(value = "/notebooks", method = RequestMethod.GET)
    @ResponseBody
    public List<PublicAPINotebooksController.ActiveNotebook> listNotebooks(HttpServletRequest req) throws Exception {
        // Sessions and kernel specs are gathered before the caller is authenticated and outside
        // the transaction; both are then passed to the notebook listing below.
        List<JupyterUtils.ActiveSession> sessions = jupyterService.listActiveSessions();
        List<JupyterService.KernelSpec> kernelSpecs = jupyterService.listKernelSpecs();

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);

            List<PublicAPINotebooksController.ActiveNotebook> notebooks = Lists.newArrayList();
            for (JupyterUtils.JupyterNotebookListEntry notebook : jupyterService.listActiveNotebooksUnsafe(sessions, kernelSpecs)) {
                // Notebooks without an active session are left out; for the others, each session
                // first gets local kernel monitoring info, and then the notebook is wrapped for
                // the response.
                if (notebook.activeSessions.size() > 0) {
                    notebook.activeSessions.forEach((session) -> { // JUPYTER_INTEGRATION not really fan of this hack but it's hardcoded in JupyterLocalKernelsMonitoringService for now as it's the only supported integration
                        jupyterLocalKernelsMonitoringService.addMonitoringInfo(session);
                    });
                    notebooks.add(new PublicAPINotebooksController.ActiveNotebook(notebook));
                }
            }

            return notebooks;
        }
    }

    // ============= Audit =============
    @AuditInline
    @RequestMapping(value = "/audit/custom/{customMsgType:.+}", method = {RequestMethod.POST, RequestMethod.PUT})
    public void logCustomAudit(HttpServletRequest req, @PathVariable String customMsgType) throws Exception {
        // Access here is decided by failIfNoSafeCode rather than by checkAdmin, so the rule
        // differs from the other handlers in this class.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            authCtx.failIfNoSafeCode("Append a custom audit trail item");
        }

        // The body is parsed straight from the request stream after the transaction closes and is
        // emitted as customMsgParams of a generic "custom" event, with the path segment as
        // customMsgType.
        JsonObject params = (JsonObject) JSON.parse(req.getInputStream(), JsonObject.class);
        auditTrailService.generic("custom")
            .with("customMsgType", customMsgType)
            .with("customMsgParams", params)
            .emit();
    }

    // ============= Caches =============
    @AuditedCall({"msgType", "publicapi-invalidate-config-common-files-cache"})
    @RequestMapping(value = "/invalidate-config-common-files-cache", method = RequestMethod.POST)
    public void invalidateConfigCommonFilesCache(HttpServletRequest req) throws Exception {
        // The command line calls this with the shared secret after it changes config files;
        // any other caller must be an admin.
        if (!sharedSecretAuthService.hasValidSharedSecret(req)) {
            try (Transaction t = transactionService.beginRead()) {
                AuthCtx authCtx = authService.getTicketOrKey(req);
                permissionsService.checkAdmin(authCtx);
            }
        }
        // Each path listed in DKU_CONFIG_COMMON_FILES is invalidated before the projects are
        // scanned.
        for(final String commonFile : BackendTransactionService.DKU_CONFIG_COMMON_FILES) {
            transactionService.invalidateCache(RelFile.fromPath(commonFile));
        }
        // more costful operations we do outside of the non concurrent transaction
        List<RelFile> projectsFiles;
        // Lists each entry under projects and keeps those that have an apikeys.json file; for
        // example, with projects A and B where only A has the file, only projects/A/apikeys.json
        // is kept. The isFile checks run in a parallel stream, and an IOException from any check
        // is rethrown unchecked, which fails the request before any project cache is invalidated.
        try (Transaction tr = transactionService.beginRead()) {
            projectsFiles = tr.listFilesUnordered(RelFile.global("projects"))
                    .stream()
                    .parallel()
                    .map(rf -> rf.appendChildPath("apikeys.json"))
                    .filter(rf -> {
                        try {
                            return tr.isFile(rf);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    })
                    .collect(Collectors.toList());
        }
        // Invalidation happens after the read transaction closes.
        projectsFiles.forEach(rf -> transactionService.invalidateCache(rf));
    }

    @AuditedCall({"msgType", "publicapi-invalidate-config-cache", "path", "${path}"})
    @RequestMapping(value = "/invalidate-config-cache", method = RequestMethod.POST)
    public void invalidateConfigCache(HttpServletRequest req, @RequestParam String path) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // TODO @api @config we should check lock scope only
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        // The path parameter is converted as given, with no check that it names an existing file;
        // the annotation records it in the audit.
        transactionService.invalidateCache(RelFile.fromPath(path));
    }

    // ============= Other things =============
    @AuditedCall({"msgType", "publicapi-get-node-type", "path", "${path}"})
    @RequestMapping(value = "/get-node-type", method = RequestMethod.GET)
    @ResponseBody
    public String getNodeType(HttpServletRequest req) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        ApplicationConfigurator.DSSNodeType nodeType = ApplicationConfigurator.getNodeType();
        // An automation node whose ini has projects set to "false" under modules is reported as
        // DEPLOYER; any other value, or a missing entry since "false".equals(null) is false, keeps
        // the enum name, for example "AUTOMATION".
        if (ApplicationConfigurator.DSSNodeType.AUTOMATION == nodeType && "false".equals(ApplicationConfigurator.getIniValue("modules", "projects"))) {
            return "DEPLOYER";
        }
        return nodeType.name();
    }

    @AuditedCall({"msgType", "publicapi-get-node-id"})
    @RequestMapping(value = "/get-node-id", method = RequestMethod.GET)
    @ResponseBody
    public String getNodeId(HttpServletRequest req) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        return DKUApp.getNodeId();
    }

    @AuditedCall({"msgType", "publicapi-get-govern-node-ref"})
    @RequestMapping(value = "/get-govern-node-ref", method = RequestMethod.GET)
    @ResponseBody
    public GeneralSettingsDAO.NodeRef getGovernNodeRef(HttpServletRequest req) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            return ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().governIntegrationSettings.getRef();
        }
    }

    /**
     * Response shape for one quota's aggregate; the per-dimension fields stay null unless the
     * scope type is PER_DIMENSION.
     */
    public static class LLMCostLimitingCounter {
        public String id;
        public String name;

        public double accruedCost = 0.0;
        public int allowedQueries = 0;
        public int blockedQueries = 0;
        public GeneralSettingsDAO.LLMCostLimitingScopeType scopeType;
        public @Nullable List<GeneralSettingsDAO.LLMCostLimitingScopeDimension> scopeDimensions;
        /**
         * Copied only for PER_DIMENSION scopes; null for every other scope type.
         */
        public @Nullable Integer counterCount;

        /**
         * Set from reachedCounterCount only for PER_DIMENSION scopes; null otherwise.
         */
        public @Nullable Integer reachedQuotaAmountCount;

        /**
         * Set for every scope type, derived from reachedCounterCount.
         */
        public boolean reachedQuotaAmount;

        /**
         * Builds a plain counter; the generic private overload lets the details subclass reuse the
         * same copying code.
         */
        public static LLMCostLimitingCounter fromAggregatedData(LLMCostLimitingCountersRepository.AggregatedDataWithDetails data) {
            return fromAggregatedData(data, new LLMCostLimitingCounter());
        }

        /**
         * Fills and returns the object it is given, typed as the caller's class, so a subclass
         * instance comes back without a cast.
         */
        private static <T extends LLMCostLimitingCounter> T fromAggregatedData(LLMCostLimitingCountersRepository.AggregatedDataWithDetails data, T counter) {
            counter.id = data.id;
            counter.name = data.name;
            counter.accruedCost = data.accruedCost;
            counter.allowedQueries = data.allowedQueries;
            counter.blockedQueries = data.blockedQueries;
            counter.scopeType = data.scopeType;
            // For example, a reachedCounterCount of 0 gives false and 3 gives true.
            counter.reachedQuotaAmount = data.reachedCounterCount > 0;
            if (data.scopeType == GeneralSettingsDAO.LLMCostLimitingScopeType.PER_DIMENSION) {
                // List.copyOf makes an unmodifiable copy and throws on a null list or null
                // elements, so PER_DIMENSION data must carry a dimension list.
                counter.scopeDimensions = List.copyOf(data.scopeDimensions);
                counter.counterCount = data.counterCount;
                counter.reachedQuotaAmountCount = data.reachedCounterCount;
            }
            return counter;
        }
    }

    /**
     * One counter within a quota, identified by its values for each dimension.
     */
    public static class LLMCostLimitingCounterInstance {
        public Map<GeneralSettingsDAO.LLMCostLimitingScopeDimension, String> dimensions;
        public double accruedCost;
        public int allowedQueries;
        public int blockedQueries;
        public boolean reachedQuotaAmount;

        public static LLMCostLimitingCounterInstance fromCounterInstanceData(LLMCostLimitingCountersRepository.CounterInstanceData data) {
            LLMCostLimitingCounterInstance counter = new LLMCostLimitingCounterInstance();
            // The LinkedHashMap copy keeps the source map's iteration order; a null source map
            // would throw here.
            counter.dimensions = new LinkedHashMap<>(data.dimensions);
            counter.accruedCost = data.accruedCost;
            counter.allowedQueries = data.allowedQueries;
            counter.blockedQueries = data.blockedQueries;
            counter.reachedQuotaAmount = data.reachedQuotaAmount;
            return counter;
        }
    }

    /**
     * Adds the per-instance list to the aggregate fields; counters stays null when the repository
     * gave none, instead of becoming an empty list.
     */
    public static class LLMCostLimitingCounterDetailsResponse extends LLMCostLimitingCounter {
        public @Nullable List<LLMCostLimitingCounterInstance> counters;

        public static LLMCostLimitingCounterDetailsResponse fromData(LLMCostLimitingCountersRepository.CounterDetailsData data) {
            // Uses the private generic overload, reachable from this nested class, so the
            // aggregate fields are copied straight into this subclass instance.
            LLMCostLimitingCounterDetailsResponse response = LLMCostLimitingCounter.fromAggregatedData(
                    data.aggregate,
                    new LLMCostLimitingCounterDetailsResponse()
            );

            if (data.counters != null) {
                // Stream.toList produces an unmodifiable list.
                response.counters = data.counters.stream()
                        .map(LLMCostLimitingCounterInstance::fromCounterInstanceData)
                        .toList();
            }

            return response;
        }
    }

    public static class LLMCostLimitingCountersResponse {
        public List<LLMCostLimitingCounter> counters;
    }

    @AuditedCall({"msgType", "publicapi-get-llm-cost-limiting-counters"})
    @RequestMapping(value = "/llm-cost-limiting/counters", method = RequestMethod.GET)
    @ResponseBody
    public LLMCostLimitingCountersResponse getLLMCostLimitingCounters(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The auth transaction closes before the repository read, which runs outside any
        // transaction.
        LLMCostLimitingCountersResponse response = new LLMCostLimitingCountersResponse();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        // Each aggregate is mapped through fromAggregatedData, so per-dimension quotas get their
        // dimension fields while others leave them null.
        response.counters = llmCountersRepository.getAggregatedDataFromAvailableQuotas()
                .stream()
                .map(LLMCostLimitingCounter::fromAggregatedData)
                .collect(Collectors.toList());

        return response;
    }

    @AuditedCall({"msgType", "publicapi-get-llm-cost-limiting-counter-details", "quotaId", "${quotaId}"})
    @RequestMapping(value = "/llm-cost-limiting/counters/{quotaId:.+}", method = RequestMethod.GET)
    @ResponseBody
    public LLMCostLimitingCounterDetailsResponse getLLMCostLimitingCounterDetails(
            HttpServletRequest req, @PathVariable String quotaId) throws Exception {

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        // An unknown quota id produces a not-found response before any counter lookup.
        GeneralSettingsDAO.LLMCostLimitingQuota quota = llmQuotasRepository.getQuota(quotaId);
        if (quota == null) {
            throw new NotFoundException("LLM cost-limiting quota '" + quotaId + "' does not exist");
        }

        return LLMCostLimitingCounterDetailsResponse.fromData(llmCountersRepository.getCounterDetails(quota));
    }

    // ============= Govern =============
    @AuditInline
    @RequestMapping(value = "/govern-integration-sync", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<GovernIntegrationService.GovernSyncReport> sync(HttpServletRequest req, @RequestParam(required = false) String projectKey) throws Exception {
        // The same audit type string is passed to the service and to the failure event.
        String auditType = "publicapi-get-govern-integration-sync";
        try {
            AuthCtx authCtx;
            // The transaction covers only authentication; the admin check and the sync start run
            // after it closes, and a failure in any of them, including authentication, is audited
            // under this type before being rethrown.
            try (Transaction ignored = transactionService.beginRead()) {
                authCtx = authService.getTicketOrKey(req);
            }
            permissionsService.checkAdmin(authCtx);
            // projectKey is optional and is passed as null when absent.
            return governIntegrationService.checkConcurrentAndFullSync(authCtx, auditType, projectKey);
        } catch (Exception e) {
            auditTrailService.failure(auditType, e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/govern-integration-deployer-sync", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<GovernIntegrationService.GovernDeployerSyncReport> syncDeployer(HttpServletRequest req) throws Exception {
        // Same shape as sync, but here the audit type is used only for failure events and is not
        // passed to the service.
        String auditType = "govern-integration-deployer-sync";
        try {
            AuthCtx authCtx;
            try (Transaction ignored = transactionService.beginRead()) {
                authCtx = authService.getTicketOrKey(req);
            }
            permissionsService.checkAdmin(authCtx);
            return governIntegrationService.checkConcurrentAndDeployerFullSync(authCtx);
        } catch (Exception e) {
            auditTrailService.failure(auditType, e).emit();
            throw e;
        }
    }
}
