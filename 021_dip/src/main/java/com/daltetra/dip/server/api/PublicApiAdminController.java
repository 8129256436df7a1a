/*
 * Serves the admin part of the public API under /publicapi/admin: global API keys, global
 * variables stored in variables.json, server logs, general settings, the nodes directory, active
 * notebooks, custom audit entries and config cache invalidation. Read handlers open a read
 * transaction, resolve the caller from the request, require admin and then read. Write handlers
 * parse the request body first, then open a write transaction tied to the request, check admin on
 * that transaction's user and commit. The key create, edit and delete handlers emit their own
 * success and failure audit events. The other handlers declare their audit message through the
 * annotation.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.directory.NodesDirectoryService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.security.model.GlobalScopePublicAPIKey;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.BackendTransactionService;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.GraphiteReportingService;
import com.daltetra.dip.server.services.IJupyterService;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.FileNotFoundException;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Relies on writeJSON, getRequestBodyAs, require and logger inherited from
 * PublicAPIControllerBase.
 */
@Controller
@RequestMapping(value = "/publicapi/admin")
public class PublicApiAdminController extends PublicAPIControllerBase {
	
	@Autowired private LogsService logsService;

	@Autowired private PublicAPIKeysService publicApiKeyService;

	@Autowired private MetaAuthService authService;
	@Autowired private SharedSecretAuthService sharedSecretAuthService;
	@Autowired private IPermissionsService permissionsService;
	@Autowired private TransactionService transactionService;
	@Autowired private AuditTrailService auditTrailService;
	
	@Autowired private GeneralSettingsDAO generalSettingsDAO;	
	@Autowired private GeneralSettingsService generalSettingsService;
	@Autowired private IJupyterService jupyterService;
	@Autowired private GraphiteReportingService graphiteReportingService;

	@Autowired private NodesDirectoryService nodesDirectoryService;
	
	/*********************************************************
	 * Public API keys
	 ********************************************************/
	
	@AuditedCall({"msgType", "publicapi-keys-list"})
	@RequestMapping(value = "/globalAPIKeys", method = RequestMethod.GET)
	public void listGlobalKeys(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// The read transaction wraps the auth lookup, the admin check and the key listing, so all
		// three run against the same transaction.
		try(Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkAdmin(authCtx);
			writeJSON(resp, publicApiKeyService.listGlobalAPIKeys());
		}
	}
	
	@AuditedCall({"msgType", "publicapi-key-get", "key", "${key}"})
	@RequestMapping(value = "/globalAPIKeys/{key:.+}", method = RequestMethod.GET)
	public void getGlobalKey(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable String key) throws Exception {
		GlobalScopePublicAPIKey ret;
		try(Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkAdmin(authCtx);
			// The key is fetched inside the transaction but serialized only after it closes, so
			// writing the response does not keep the transaction open.
			ret = publicApiKeyService.getGlobalAPIKeyFromKey(key);
		}
		writeJSON(resp, ret);
	}
	
	@AuditInline
	@RequestMapping(value = "/globalAPIKeys", method = RequestMethod.POST)
	public void createGlobalKey(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam(defaultValue="false") boolean forceKey) throws Exception {
		GlobalScopePublicAPIKey gsKey = getRequestBodyAs(req, GlobalScopePublicAPIKey.class);
		// With the default forceKey=false, a body that carries its own key is rejected. With
		// forceKey=true, a caller-supplied key reaches createGlobalAPIKey.
		if (!forceKey) {
			require(gsKey.key == null, "You must not fill the 'key'");
		}
		// The body is parsed and validated before the write transaction opens. A malformed body
		// therefore fails without starting a write and without a failure audit event, since it is
		// outside this try.
		try(RWTransaction t = transactionService.beginWriteForAPI(req)) {
			permissionsService.checkAdmin(t.getUser());
			gsKey = publicApiKeyService.createGlobalAPIKey(gsKey);
			// The commit comes before the response and the success audit. If the commit throws,
			// the catch emits a failure event and rethrows, and no key is written to the response.
			t.commit("Created new global public API key");
			
			writeJSON(resp, gsKey);
			
			// The event records the id of the key returned by the service, not the key string from
			// the body.
			auditTrailService.generic("publicapi-key-create").with("keyId", gsKey.id).with("isAdmin", gsKey.globalPermissions.isAdmin()).emit();
		} catch(Exception e) {
			auditTrailService.failure("publicapi-key-create", e).emit();
			throw e;
		}
	}
	
	@AuditInline
	@RequestMapping(value = "/globalAPIKeys/{key:.+}", method = RequestMethod.PUT)
	public void updateGlobalKey(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable String key) throws Exception {
		GlobalScopePublicAPIKey gsKey = getRequestBodyAs(req, GlobalScopePublicAPIKey.class);
		// The body must repeat the key from the path. For example, PUT /globalAPIKeys/abc with
		// body key "abd" fails the second require. The {key:.+} pattern captures keys containing
		// dots whole.
		require(gsKey.key != null, "No 'key' in body");
		require(gsKey.key.equals(key), "'key' mismatch URI vs Body");
		
		try(RWTransaction t = transactionService.beginWriteForAPI(req)) {
			permissionsService.checkAdmin(t.getUser());
			publicApiKeyService.updateGlobalAPIKey(gsKey);
			t.commit("Updated global public API key");
			
			auditTrailService.generic("publicapi-key-edit").with("keyId", gsKey.id).with("isAdmin", gsKey.globalPermissions.isAdmin()).emit();
		}catch(Exception e) {
			auditTrailService.failure("publicapi-key-edit", e).emit();
			throw e;
		}
	}
	
	@AuditInline
	@RequestMapping(value = "/globalAPIKeys/{key:.+}", method = RequestMethod.DELETE)
	public void deleteGlobalKey(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable String key) throws Exception {
		try(RWTransaction t = transactionService.beginWriteForAPI(req)) {
			permissionsService.checkAdmin(t.getUser());
			publicApiKeyService.deleteGlobalAPIKey(key);
			t.commit("Deleted global public API key");
			// Unlike create and edit, this event records the raw key from the path rather than a
			// key id.
			auditTrailService.generic("publicapi-key-delete").with("key", key).emit();
		}catch(Exception e) {
			auditTrailService.failure("publicapi-key-delete", e).emit();
			throw e;
		}
	}
	
	@AuditedCall({"msgType", "publicapi-variables-get"})
	@RequestMapping(value = "/variables", method = RequestMethod.GET)
	public void getGlobalVariables(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		try(Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkAdmin(authCtx);
			
			// When variables.json does not exist yet, the response is an empty JSON object {}
			// rather than an error.
			if (t.exists("variables.json")) {
				writeJSON(resp, t.readObjectUnsafe("variables.json", JsonObject.class));
			} else {
				writeJSON(resp, new JsonObject());
			}
		}
	}
	
	@AuditedCall({"msgType", "publicapi-variables-edit"})
	@RequestMapping(value = "/variables", method = RequestMethod.PUT)
	public void setGlobalVariables(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		JsonObject variables = getRequestBodyAs(req, JsonObject.class);
		try(RWTransaction t = transactionService.beginWriteForAPI(req)) {
			permissionsService.checkAdmin(t.getUser());
			// The body replaces the whole file. It is not merged with the variables already
			// stored.
			t.writeObject("variables.json", variables);
			t.commit("Saved global variables");
		}
	}
	
	@AuditedCall({"msgType", "publicapi-logs-get"})
	@RequestMapping(value = "/logs", method = RequestMethod.GET)
	public void listLogs(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		try(Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkAdmin(authCtx);
		}
		// Only the admin check runs in the transaction. The log listing runs after it closes.
		List<LogsService.LogDesc> ret = logsService.listLogs();
		writeJSON(resp, ret);
	}
	
	@AuditedCall({"msgType", "publicapi-logs-get"})
	@RequestMapping(value = "/logs/{logName:.+}", method = RequestMethod.GET)
	public void getLog(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable String logName) throws Exception {
		try(Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkAdmin(authCtx);
		}
		// Only FileNotFoundException is mapped to NotFoundException. Any other IO failure
		// propagates unchanged.
		try {
			LogsService.LogDesc ret = logsService.getLogContent(logName);
			writeJSON(resp, ret);
		} catch (FileNotFoundException e) {
			logger.error("Failed to load log file: " + logName, e);
			throw new NotFoundException("Failed to load log file: " + logName);
		}
	}
	
	@AuditedCall({"msgType", "publicapi-general-settings-get"})
	@RequestMapping(value = "/general-settings", method = RequestMethod.GET)
	public void getGeneralSettings(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		try(Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkAdmin(authCtx);
			writeJSON(resp, generalSettingsDAO.getUnsafe());
		}
	}
	
	@AuditedCall({"msgType", "publicapi-general-settings-edit"})
	@RequestMapping(value = "/general-settings", method = RequestMethod.PUT)
	public void setGeneralSettings(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		GeneralSettingsDAO.GeneralSettings settings = getRequestBodyAs(req, GeneralSettingsDAO.GeneralSettings.class);
		// An exception from save or commit leaves this method before the reporter restart, so the
		// restart only follows a committed save.
		try(RWTransaction t = transactionService.beginWriteForAPI(req)) {
			permissionsService.checkAdmin(t.getUser());
			generalSettingsService.save(settings);
			t.commit("Saved general settings");
		}
		// Reconfigurer la metrique graphite
		// Pour  pouvoir relire les generalsettings.
		try(Transaction t = transactionService.beginRead()) {
			graphiteReportingService.restartReporterIfNeeded();
		}
	}

	@AuditedCall({"msgType", "publicapi-nodes-directory-edit"})
	@RequestMapping(value = "/nodes-directory", method = RequestMethod.PUT)
	public void updateNodesDirectory(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		NodesDirectory directory = getRequestBodyAs(req, NodesDirectory.class);
		try(RWTransaction t = transactionService.beginWriteForAPI(req)) {
			permissionsService.checkAdmin(t.getUser());
			nodesDirectoryService.saveNodesDirectory(directory);
			t.commit("Updated nodes directory");
		}
	}
	
	@AuditedCall({"msgType", "notebooks-list"})
	@RequestMapping(value = "/notebooks", method = RequestMethod.GET)
	public void listNotebooks(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// Session and kernel spec lists are fetched before the transaction opens and before the
		// admin check. Only the notebook list is built inside it.
		List<JupyterService.ActiveSession> sessions = jupyterService.listActiveSessions();
		List<JupyterService.KernelSpec> kernelSpecs = jupyterService.listKernelSpecs();
		try(Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkAdmin(authCtx);
			List<PublicAPINotebooksController.ActiveNotebook> notebooks = Lists.newArrayList();
			for (JupyterService.JupyterNotebookListEntry notebook : jupyterService.listActiveNotebooksUnsafe(sessions, kernelSpecs)) {
				// Notebooks with zero active sessions are left out of the response.
				if (notebook.activeSessions.size() > 0) {
					notebooks.add(new PublicAPINotebooksController.ActiveNotebook(notebook));
				}
			}
			writeJSON(resp, notebooks);
		}
	}
	
	@AuditInline
	@RequestMapping(value = "/audit/custom/{customMsgType:.+}", method = {RequestMethod.POST, RequestMethod.PUT})
	public void logCustomAudit(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable String customMsgType) throws Exception {
		try(Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			// Authorization here is the caller's failIfNoSafeCode check with this action text, not
			// checkAdmin.
			authCtx.failIfNoSafeCode("Append a custom audit trail item");
		}
		
		// The body is read straight from the input stream after the transaction closes. It is
		// stored with the path's message type under a fixed "custom" event type.
		JsonObject params = JSON.parse(req.getInputStream(), JsonObject.class);
		
		auditTrailService.generic("custom")
			.with("customMsgType", customMsgType)
			.with("customMsgParams", params)
			.emit();
	}
	
	@AuditedCall({"msgType", "publicapi-invalidate-config-common-files-cache"})
	@RequestMapping(value = "/invalidate-config-common-files-cache", method = {RequestMethod.POST})
	public void invalidateConfigCommonFilesCache(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// The command line calls this with the shared secret after it changes config files;
		// any other caller must be an admin.
		if (!sharedSecretAuthService.hasValidSharedSecret(req)) {
			// The admin check runs only when the request carries no valid shared secret.
			try(Transaction t = transactionService.beginRead()) {
				AuthCtx authCtx = authService.getTicketOrKey(req);
				permissionsService.checkAdmin(authCtx);
			}
		}
		// Each path listed in DKU_CONFIG_COMMON_FILES is converted to a RelFile and evicted from
		// the transaction cache one by one.
		for(String commonFile : BackendTransactionService.DKU_CONFIG_COMMON_FILES) {
			transactionService.invalidateCache(RelFile.fromPath(commonFile));
		}
	}
	
	@AuditedCall({"msgType", "publicapi-invalidate-config-cache", "path", "${path}"})
	@RequestMapping(value = "/invalidate-config-cache", method = {RequestMethod.POST})
	public void invalidateConfigCache(HttpServletRequest req, HttpServletResponse resp, @RequestParam String path) throws Exception {
		try(Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkAdmin(authCtx);
		}
		
		// The path parameter is passed to RelFile.fromPath as given, with no check here on which
		// file it names.
		transactionService.invalidateCache(RelFile.fromPath(path));
	}
}
