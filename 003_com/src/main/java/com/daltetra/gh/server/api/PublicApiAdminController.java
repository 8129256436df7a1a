/*
 * Serves admin-only HTTP endpoints under /publicapi/admin. They manage global-scope public API
 * keys, read logs and general settings, save the nodes directory, record custom audit events,
 * invalidate config caches and report this node's type and id. Every handler first resolves the
 * caller and calls checkAdmin. Reads do this inside a read transaction; changes do it on the user
 * of a write transaction, which is committed once the change succeeds. Key endpoints come in two
 * route families, one addressed by the key value in the path and one by id. The mutating ones emit
 * their own audit events, a failure event on any exception and a success event after the
 * transaction closes; the other endpoints are audited through their AuditedCall message types.
 */
package com.daltetra.gh.server.api;

import static org.springframework.web.bind.annotation.RequestMethod.DELETE;
import static org.springframework.web.bind.annotation.RequestMethod.GET;
import static org.springframework.web.bind.annotation.RequestMethod.POST;
import static org.springframework.web.bind.annotation.RequestMethod.PUT;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.ApiKeyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.gh.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.directory.NodesDirectoryService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.security.auth.MetaAuthService;
import com.daltetra.dip.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.gh.server.api.auth.PublicAPIKeysService;
import com.daltetra.gh.server.services.BackendTransactionService;
import com.daltetra.gh.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.GraphiteReportingService;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.server.services.LogsService.LogDesc;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * require and getRequestBodyAs come from PublicAPIControllerBase; require rejects a request whose
 * body or path values break the stated rule.
 */
@Controller
@RequestMapping(value = "/publicapi/admin")
public class PublicApiAdminController extends PublicAPIControllerBase {

	private static final DKULogger logger = DKULogger.getLogger(PublicApiAdminController.class);

	@Autowired
	private LogsService logsService;
	
	@Autowired
	private PublicAPIKeysService publicApiKeyService;
	
	@Autowired
	private MetaAuthService authService;

	@Autowired
	private IPermissionsService permissionsService;

	/**
	 * Supplies both kinds of transaction; the write transactions built from the request expose the
	 * authenticated caller through getUser, which the write handlers check instead of resolving
	 * the caller again.
	 */
	@Autowired
	private TransactionService transactionService;

	@Autowired
	private AuditTrailService auditTrailService;
	
	/**
	 * Settings are read straight from the DAO, while saving goes through generalSettingsService
	 * together with the acting user.
	 */
	@Autowired
	private GeneralSettingsDAO generalSettingsDAO;

	@Autowired
	private GeneralSettingsService generalSettingsService;

	@Autowired
	private GraphiteReportingService graphiteReportingService;

	@Autowired
	private NodesDirectoryService nodesDirectoryService;

	@AuditedCall({"msgType", "publicapi-keys-list"})
	@RequestMapping(value = {"/global-api-keys", "/globalAPIKeys"}, method = GET)
	@ResponseBody
	public List<AbstractGlobalScopePublicAPIKey> listGlobalKeys(HttpServletRequest req) throws Exception {
		// The read transaction is opened before the caller is resolved, so authentication, the
		// permission check and the key listing all run inside it.
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkAdmin(authCtx);
			List<AbstractGlobalScopePublicAPIKey> globalScopePublicAPIKeys = publicApiKeyService.listGlobalAPIKeys();
			// Every key in the returned list has clearManagedKeyField called on it before it is
			// serialized into the response.
			globalScopePublicAPIKeys.forEach(AbstractGlobalScopePublicAPIKey::clearManagedKeyField);
			return globalScopePublicAPIKeys;
		}
	}

	/**
	 * The {key:.+} pattern keeps everything after the last slash, dots included, so a key value
	 * containing a dot is not cut short as if it were a file extension.
	 */
	@AuditInline
	@RequestMapping(value = "/globalAPIKeys/{key:.+}", method = GET)
	@ResponseBody
	@Deprecated
	public AbstractGlobalScopePublicAPIKey getGlobalKeyByKey(HttpServletRequest req, @PathVariable("key") String apiKey) throws Exception {
		AbstractGlobalScopePublicAPIKey globalAPIKey;
		boolean isAdmin;
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkAdmin(authCtx);
			globalAPIKey = publicApiKeyService.getGlobalAPIKeyFromKey(apiKey);
			// isAdmin is computed while the transaction is still open and kept for the success
			// audit emitted after it closes.
			isAdmin = DSSAuthCtx.forAPIKey(globalAPIKey).isAdmin();
		} catch (Exception e) {
			// A failure event is emitted and the exception rethrown, so the caller still sees the
			// error and no success event follows.
			auditTrailService.failure("publicapi-key-get", e).emit();
			throw e;
		}
		// Only the id and the isAdmin flag reach the audit, so clearing this field first does not
		// change what is recorded.
		globalAPIKey.clearManagedKeyField();
		emitPublicApiKeyAudit("publicapi-key-get", globalAPIKey, isAdmin);
		return globalAPIKey;
	}

	/**
	 * Unlike the key-in-path variant, auditing here comes from the annotation, which takes keyId
	 * from the path id.
	 */
	@AuditedCall({"msgType", "publicapi-key-get", "keyId", "${id}"})
	@RequestMapping(value = "/global-api-keys/{id:.+}", method = GET)
	@ResponseBody
	public AbstractGlobalScopePublicAPIKey getGlobalKeyById(HttpServletRequest req, @PathVariable String id) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkAdmin(authCtx);
			AbstractGlobalScopePublicAPIKey globalAPIKey = publicApiKeyService.getGlobalAPIKeyById(id);
			globalAPIKey.clearManagedKeyField();
			return globalAPIKey;
		}
	}

	@AuditInline
	@RequestMapping(value = {"/global-api-keys", "/globalAPIKeys"}, method = POST)
	@GovernAction(ActionType.GLOBAL_API_KEY_CREATE)
	@ResponseBody
	public AbstractGlobalScopePublicAPIKey createGlobalKey(HttpServletRequest req, @RequestParam(defaultValue = "false") boolean forceKey) throws Exception {
		// The body is parsed and validated before any transaction opens, so a rejected body fails
		// outside the try block and emits no failure event from it.
		AbstractGlobalScopePublicAPIKey gsKey = getRequestBodyAs(req, AbstractGlobalScopePublicAPIKey.class);
		if (!forceKey) {
			// Without forceKey the server must choose the key value. A body that sets key, sent
			// without ?forceKey=true, is rejected here.
			require(gsKey.key == null, "You must not fill the 'key'");
		}
		boolean isAdmin;
		try (var t = transactionService.beginWriteForAPI(req)) {
			permissionsService.checkAdmin(t.getUser());
			// The admin flag is derived from the submitted body, before createGlobalAPIKey
			// replaces gsKey.
			isAdmin = DSSAuthCtx.forAPIKey(gsKey).isAdmin();
			// gsKey is replaced with the stored key, so the response and the audit carry the id it
			// was created with.
			gsKey = publicApiKeyService.createGlobalAPIKey(gsKey);
			t.commit("Created new global public API key");
		} catch (Exception e) {
			auditTrailService.failure("publicapi-key-create", e).emit();
			throw e;
		}
		gsKey.clearManagedKeyField();
		emitPublicApiKeyAudit("publicapi-key-create", gsKey, isAdmin);
		return gsKey;
	}

	/**
	 * Compares key values only when hashed API keys are off. With hashing on, no comparison is
	 * made and any key value in the body is accepted. With hashing off, a body without a key fails
	 * the require, since equals on null returns false.
	 */
	private void checkKeyInBody(AbstractGlobalScopePublicAPIKey newKey, AbstractGlobalScopePublicAPIKey oldKey) {
		if (!ApiKeyUtils.useHashedApiKeys()) {
			require(oldKey.key.equals(newKey.key), "Existing 'key' mismatch vs Body");
		}
	}

	@AuditInline
	@RequestMapping(value = "/globalAPIKeys/{key:.+}", method=PUT)
	@GovernAction(ActionType.GLOBAL_API_KEY_SAVE)
	@Deprecated
	public void updateGlobalKeyByKey(HttpServletRequest req, @PathVariable("key") String apiKey) throws Exception {
		AbstractGlobalScopePublicAPIKey gsKey = getRequestBodyAs(req, AbstractGlobalScopePublicAPIKey.class);
		// Unlike the id route, this route needs the key in the body, and the record to update is
		// found through the body's id.
		require(gsKey.key != null, "No 'key' in body");
		boolean isAdmin;
		try (var t = transactionService.beginWriteForAPI(req)) {
			permissionsService.checkAdmin(t.getUser());
			// The stored record is loaded with its secret so the path key can be checked against
			// it. A body id pointing to a different key than the one in the path fails the next
			// require.
			AbstractGlobalScopePublicAPIKey globalAPIKey = publicApiKeyService.getGlobalAPIKeyByIdWithSecret(gsKey.id);
			require(ApiKeyUtils.compareKeySecret(apiKey, globalAPIKey.getKey()), "'key' mismatch URI vs Body");
			checkKeyInBody(gsKey, globalAPIKey);
			isAdmin = DSSAuthCtx.forAPIKey(gsKey).isAdmin();
			// The update is addressed by the stored key value rather than the one in the path,
			// which has only been matched against it.
			publicApiKeyService.updateGlobalAPIKeyByKey(globalAPIKey.getKey(), gsKey);
			t.commit("Updated global public API key");
		} catch (Exception e) {
			auditTrailService.failure("publicapi-key-edit", e).emit();
			throw e;
		}
		emitPublicApiKeyAudit("publicapi-key-edit", gsKey, isAdmin);
	}

	@AuditInline
	@RequestMapping(value = "/global-api-keys/{id:.+}", method = PUT)
	@GovernAction(ActionType.GLOBAL_API_KEY_SAVE)
	public void updateGlobalKeyById(HttpServletRequest req, @PathVariable String id) throws Exception {
		AbstractGlobalScopePublicAPIKey gsKey = getRequestBodyAs(req, AbstractGlobalScopePublicAPIKey.class);
		// The body id must equal the path id, which keeps a request to one URI from saving a
		// different key record.
		require(gsKey.id.equals(id), "'id' mismatch URI vs Body");
		boolean isAdmin;
		try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
			permissionsService.checkAdmin(t.getUser());
			// The secret is loaded only so checkKeyInBody can compare the body's key with the
			// stored one.
			AbstractGlobalScopePublicAPIKey globalAPIKey = publicApiKeyService.getGlobalAPIKeyByIdWithSecret(id);
			checkKeyInBody(gsKey, globalAPIKey);
			isAdmin = DSSAuthCtx.forAPIKey(gsKey).isAdmin();
			publicApiKeyService.updateGlobalAPIKeyById(gsKey);
			t.commit("Updated global public API key");
		} catch (Exception e) {
			auditTrailService.failure("publicapi-key-edit", e).emit();
			throw e;
		}
		emitPublicApiKeyAudit("publicapi-key-edit", gsKey, isAdmin);
	}

	@AuditInline
	@RequestMapping(value = "/globalAPIKeys/{key:.+}", method=DELETE)
	@GovernAction(ActionType.GLOBAL_API_KEY_DELETE)
	@Deprecated
	public void deleteGlobalKeyByKey(HttpServletRequest req, @PathVariable("key") String apiKey) throws Exception {
		AbstractGlobalScopePublicAPIKey gsKey;
		boolean isAdmin;
		try (var t = transactionService.beginWriteForAPI(req)) {
			permissionsService.checkAdmin(t.getUser());
			// The key is fetched before deletion so that its id and admin flag are still available
			// for the audit event once it is gone.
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
	@RequestMapping(value = "/global-api-keys/{id:.+}", method= DELETE)
	@GovernAction(ActionType.GLOBAL_API_KEY_DELETE)
	public void deleteGlobalKeyById(HttpServletRequest req, @PathVariable String id) throws Exception {
		AbstractGlobalScopePublicAPIKey gsKey;
		boolean isAdmin;
		try (var t = transactionService.beginWriteForAPI(req)) {
			permissionsService.checkAdmin(t.getUser());
			// As in the key-based delete, the record is read first because the audit event is
			// emitted after deleteGlobalAPIKeyById has removed it.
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
	
	@AuditedCall({"msgType", "publicapi-logs-get"})
	@RequestMapping(value = "/logs", method = GET)
	@ResponseBody
	public List<LogsService.LogDesc> listLogs(HttpServletRequest req) throws Exception {
		// The transaction only covers the permission check; the logs are listed after it has
		// closed.
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkAdmin(authCtx);
		}
		return logsService.listLogs();
	}

	@AuditedCall({"msgType", "publicapi-logs-get"})
	@RequestMapping(value = "/logs/**", method = GET)
	@ResponseBody
	public LogDesc getLog(HttpServletRequest req) throws Exception {
		String urlPrefix = "/logs/";
		String logName = req.getServletPath();
		logName = logName.substring(logName.indexOf(urlPrefix) + urlPrefix.length());
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkAdmin(authCtx);
		}
		try {
			return logsService.getLogContent(logName);
		} catch (FileNotFoundException e) {
			logger.error("Failed to load log file: " + logName, e);
			throw new NotFoundException("Failed to load log file: " + logName);
		}
	}

	@AuditedCall({"msgType", "publicapi-general-settings-get"})
	@RequestMapping(value = "/general-settings", method= GET)
	@ResponseBody
	public GeneralSettings getGeneralSettings(HttpServletRequest req) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkAdmin(authCtx);
			// The settings are returned while the read transaction is still open.
			return generalSettingsDAO.getUnsafe();
		}
	}

	@AuditedCall({"msgType", "publicapi-general-settings-edit"})
	@RequestMapping(value = "/general-settings", method = PUT)
	public void setGeneralSettings(HttpServletRequest req) throws Exception {
		// The body is parsed before the write transaction opens, so a malformed body fails before
		// any permission check.
		GeneralSettings settings = getRequestBodyAs(req, GeneralSettings.class);
		InfoMessages messages = new InfoMessages();
		try (var t = transactionService.beginWriteForAPI(req)) {
			permissionsService.checkAdmin(t.getUser());
			AuthCtx authCtx = authService.getTicketOrKey(req);
			// The acting user is passed along with the settings, and the change is only kept once
			// the transaction commits on the next line.
			generalSettingsService.save(t.getUser(), settings);
			t.commit("Saved general settings");
		}
		// The reporter restart runs in its own read transaction, opened after the write
		// transaction has committed and closed.
		try (Transaction t = transactionService.beginRead()) {
			graphiteReportingService.restartReporterIfNeeded();
		}
	}

	@AuditedCall({"msgType", "publicapi-nodes-directory-edit"})
	@RequestMapping(value = "/nodes-directory", method = PUT)
	public void updateNodesDirectory(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// The directory is parsed from the body first; the admin check and the save then happen
		// together inside one write transaction.
		NodesDirectory directory = getRequestBodyAs(req, NodesDirectory.class);
		try (var t = transactionService.beginWriteForAPI(req)) {
			permissionsService.checkAdmin(t.getUser());
			nodesDirectoryService.saveNodesDirectory(directory);
			t.commit("Updated nodes directory");
		}
	}

	/**
	 * Accepts both POST and PUT. The message type comes from the path, and the body must be a JSON
	 * object, which is stored verbatim as the event parameters.
	 */
	@AuditInline
	@RequestMapping(value = "/audit/custom/{customMsgType:.+}", method = { POST, PUT })
	public void logCustomAudit(HttpServletRequest req, @PathVariable String customMsgType) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkAdmin(authCtx);
		}

		// The request body is read only after the admin check has passed and its transaction has
		// closed.
		JsonObject params = JSON.parse(req.getInputStream(), JsonObject.class);
		auditTrailService.generic("custom").with("customMsgType", customMsgType).with("customMsgParams", params).emit();
	}

	@AuditedCall({"msgType", "publicapi-invalidate-config-common-files-cache"})
	@RequestMapping(value = "/invalidate-config-common-files-cache", method = POST)
	public void invalidateConfigCommonFilesCache(HttpServletRequest req) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkAdmin(authCtx);
		}
		// Each file in the fixed common-files list is invalidated in turn, with no transaction
		// held.
		for (String commonFile : BackendTransactionService.DKU_CONFIG_COMMON_FILES) {
			transactionService.invalidateCache(RelFile.fromPath(commonFile));
		}
	}

	@AuditedCall({"msgType", "publicapi-invalidate-config-cache", "path", "${path}"})
	@RequestMapping(value = "/invalidate-config-cache", method = POST)
	public void invalidateConfigCache(HttpServletRequest req, @RequestParam String path) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkAdmin(authCtx);
		}
		// The request parameter is used as a relative file path, and only that one entry is
		// invalidated.
		transactionService.invalidateCache(RelFile.fromPath(path));
	}

	@AuditedCall({"msgType", "publicapi-get-node-type", "path", "${path}"})
	@RequestMapping(value = "/get-node-type", method = GET)
	@ResponseBody
	public String getNodeType(HttpServletRequest req) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkAdmin(authCtx);
		}
		// The node type and id are read from application-level state, so only the admin check
		// needs a transaction.
		ApplicationConfigurator.DSSNodeType nodeType = ApplicationConfigurator.getNodeType();
		return nodeType.name();
	}

	@AuditedCall({"msgType", "publicapi-get-node-id"})
	@RequestMapping(value = "/get-node-id", method = GET)
	@ResponseBody
	public String getNodeId(HttpServletRequest req) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkAdmin(authCtx);
		}
		return DKUApp.getNodeId();
	}

	/**
	 * Exceptions are caught and logged here so that an audit failure after a committed change does
	 * not turn a successful request into an error response.
	 */
	private void emitPublicApiKeyAudit(String msgType, AbstractGlobalScopePublicAPIKey gsKey, boolean isAdmin) {
		try {
			auditTrailService.generic(msgType).with("keyId", gsKey.id).with("isAdmin", isAdmin).emit();
		} catch (Exception e) {
			logger.errorV(e, "Failed to emit %s audit for public API key %s", msgType, gsKey.id);
		}
	}

}
