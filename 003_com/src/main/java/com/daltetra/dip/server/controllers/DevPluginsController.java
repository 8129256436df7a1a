/*
 * Serves the HTTP endpoints for plugin development: reloading, listing, creating and deleting dev
 * plugins, browsing and editing their files, changing their settings, and adding new components to
 * them. Nearly every handler has the same shape: open a read transaction, resolve the caller and
 * require the develop-plugin privilege, then pass the work to DevPluginsService and return its
 * result. Handlers that call service methods ending in _NT resolve the caller through
 * getAndCheckDevUser_NT, whose transaction is already closed when the service call runs. Settings
 * changes open a write transaction and commit explicitly. Plugin deletion runs as a future whose
 * handle is returned at once.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.PluginConfigUtils;
import com.daltetra.dip.plugins.PluginRequirementService;
import com.daltetra.dip.plugins.PluginStoreService;
import com.daltetra.dip.plugins.PluginsLoadService;
import com.daltetra.dip.plugins.PluginsSetupService;
import com.daltetra.dip.plugins.dev.DevPluginsService;
import com.daltetra.dip.plugins.dev.DevPluginsService.DevPluginBootstrapMode;
import com.daltetra.dip.plugins.dev.DevPluginsService.DevPluginData;
import com.daltetra.dip.plugins.dev.DevPluginsService.RecipeConversionResult;
import com.daltetra.dip.plugins.dev.FolderEditorService.FolderContent;
import com.daltetra.dip.plugins.dev.FolderEditorService.UploadFeasabilities;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.plugins.model.PluginSettings;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.MimeTypesSecurity;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetLibraryService;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetLibraryUsageService;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetUsageTarget;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseStarterCodeTemplate;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring controller whose fields are all injected services, so the handlers share no per-request
 * state. The base class supplies writeJSON and logger, both used below. Every handler checks the
 * develop-plugin privilege before it does any work that touches a plugin; a few check their
 * request parameters before that.
 */
@Controller
public class DevPluginsController extends DIPInternalControllerBase {
	/**
	 * Resolves the calling user from the request. The getMandatoryUserNoXSRF variant is used only
	 * by the three handlers that write raw bytes to the response (plugin zip, image preview, file
	 * download); every other handler goes through getMandatoryUser.
	 */
	@Autowired UIAuthService authService;
	/**
	 * Source of every transaction in this controller. beginRead wraps authentication and most
	 * service calls, and beginWriteForUI or beginWriteAsLoggedInUser is used only where plugin
	 * settings are changed and committed here.
	 */
	@Autowired TransactionService transactionService;
	
	/**
	 * Holds each plugin's PluginSettings. Handlers read the settings, change one field and write
	 * them back within a single write transaction, so the change is committed as one unit together
	 * with its commit message.
	 */
	@Autowired IPluginsRegistryService pluginsRegistry;
	@Autowired PluginsLoadService loadService;
	@Autowired PluginRequirementService pluginRequirementService;
	@Autowired PluginStoreService pluginStoreService;
	/**
	 * Does the real work for almost every endpoint; this controller only checks the caller and
	 * reshapes request parameters, such as prefixed component ids or parsed JSON, before calling
	 * it.
	 */
	@Autowired DevPluginsService devPluginsService;
	
	@Autowired PluginsSetupService pluginsSetupService;

	/**
	 * Provides checkDevelopPluginPrivilege, applied on every endpoint, and
	 * checkCreateCodeEnvPrivilege, which is required in addition only when a plugin's code env is
	 * changed.
	 */
	@Autowired IPermissionsService permissionsService;

	@Autowired DesignNodeCodeEnvsService designNodeEnvsService;
	@Autowired AutomationNodeCodeEnvsService automationNodeEnvsService;
	
	/**
	 * Used only by recordStarterCodeTemplateUse, first to confirm that a starter code template
	 * exists and then to record that an agent was created from it.
	 */
	@Autowired EnterpriseAssetLibraryService enterpriseAssetLibraryService;
	@Autowired EnterpriseAssetLibraryUsageService enterpriseAssetLibraryUsageService;
	
	/**
	 * Runs plugin deletion as a future and returns its FutureResponse handle instead of blocking
	 * the request until the delete completes.
	 */
	@Autowired FutureService futureService;
	
	@AuditedCall({"msgType", "plugindev-reload-all"})
	@RequestMapping(value = "/api/plugins/dev/reload-all")
	public void reloadDevPlugins(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// The returned session-kill step is reached only if reloadDevPlugins returns normally; an
		// exception from the reload leaves the try block first, so sessions stay alive when a
		// reload fails.
		try (Transaction t = transactionService.beginRead()) {
			getAndCheckDevUser(req);
			loadService.reloadDevPlugins();
			// Sessions are killed only after all dev plugins have been reloaded, and only on this
			// reload-all path; the single-plugin reload below does not call killSessions.
			pluginsSetupService.killSessions();
		}
	}
	
	@AuditedCall({"msgType", "plugindev-reload", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/reload")
	public void reloadDevPlugin(HttpServletRequest req, HttpServletResponse resp, @RequestParam String pluginId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			getAndCheckDevUser(req);
			// Reloads one plugin by id inside a read transaction; no session is killed here,
			// unlike reload-all.
			loadService.reloadPlugin(pluginId);
		}
	}
	
	@AuditedCall({"msgType", "plugindev-list"})
	@RequestMapping(value = "/api/plugins/dev/list")
	@ResponseBody
	public List<InstalledPluginDesc> listDevPlugins(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// The return happens inside the try, so the list is computed while the read transaction is
		// open, but the transaction is closed before Spring serializes the @ResponseBody result.
		try (Transaction t = transactionService.beginRead()) {
			getAndCheckDevUser(req);
			return devPluginsService.listDevPlugins();
		}
	}
	
	@AuditedCall({"msgType", "plugindev-get", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/get")
	@ResponseBody
	public DevPluginData getDevPlugin(HttpServletRequest req, HttpServletResponse resp, @RequestParam String pluginId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// Passes the caller's AuthCtx through with the id; as with the list call, the
			// transaction closes before the result is serialized.
			return devPluginsService.getMandatory(authCtx, pluginId);
		}
	}
	
	@AuditedCall({"msgType", "plugindev-create", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/create")
	@ResponseBody
	public FutureResponse<InfoMessage> bootstrapDevPlugin(
			HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId,
			@RequestParam String bootstrapMode,
			@RequestParam String gitRepository,
			@RequestParam String gitCheckout,
			@RequestParam String gitPath
			) throws Exception {
		// The mode string is converted before any transaction or authentication. A name that
		// matches no DevPluginBootstrapMode constant, or a null string, makes valueOf throw, and
		// catching Exception turns both cases into an IllegalArgumentException that keeps the
		// original cause.
		DevPluginBootstrapMode mode;
		try {
			mode = DevPluginBootstrapMode.valueOf(bootstrapMode);
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid plugin bootstrap mode:" + bootstrapMode, e);
		}
		AuthCtx authCtx;
		// The read transaction only covers the authentication and privilege check; it is closed
		// before plugin creation starts.
		try (Transaction t = transactionService.beginRead()) {
			authCtx = getAndCheckDevUser(req);
		}
		// Creation is handed to the service as a future together with the git repository, checkout
		// and path parameters, and its FutureResponse is returned to the client at once.
		return devPluginsService.startCreatePlugin(pluginId, mode, gitRepository, gitCheckout, gitPath, authCtx);
	}
	
	@AuditedCall({"msgType", "plugindev-download", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/download")
	public void downloadDevPlugin(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId
			) throws Exception {
		// Authentication uses the NoXSRF lookup plus an explicit privilege check instead of
		// getAndCheckDevUser, and the transaction closes before any bytes are streamed, so no
		// transaction is held while the zip is written.
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
			permissionsService.checkDevelopPluginPrivilege(authCtx);
		}
		// The date pattern itself begins with an underscore, so with pluginId "demo" the name
		// becomes "dssPlugin_demo__YYYY_MM_DD.zip", with two underscores between the id and the
		// year.
		String now = DKUtils.getDateFormatter("_yyyy_MM_dd").print(new Date().getTime());
		String dlName = "dssPlugin_" + pluginId + "_" + now + ".zip";
		String cd = String.format("attachment; filename=\"%s\"", dlName);
		// The Content-Disposition header must be set before the output stream is written to,
		// because servlet headers can no longer change once the response has been committed.
		resp.setHeader("Content-Disposition", cd);
		devPluginsService.streamPluginContent_NT(pluginId, resp.getOutputStream());
	}
	
	@AuditedCall({"msgType", "plugindev-delete", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/delete")
	@ResponseBody
	public FutureResponse<Void> deleteDevPlugin(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId) throws Exception {
		// The caller is resolved and checked synchronously in its own short transaction, so an
		// unauthorized request fails before any future is started; the resulting authCtx is
		// captured by the anonymous future below.
		AuthCtx authCtx = getAndCheckDevUser_NT(req);
		return futureService.runFuture(new SimpleFutureThread<Void>(authCtx, "plugin-delete") {
			// Runs later under the future service, outside the request; it returns null because
			// the declared result type is Void.
			protected Void compute() throws Exception {
				devPluginsService.deleteDevPlugin_NT(pluginId, authCtx);
				return null;
			}
			// Reports the delete as not abortable, so this future cannot be stopped once it has
			// started.
			public boolean abortable() {
				return false;
			}
			// Describes the running task with a fixed payload key and label, regardless of which
			// plugin is being deleted.
			public FuturePayload getPayload() {
				return FuturePayload.newSimple("plugin_delete", "Deleting plugin");
			}
		}, 0L, new TypeToken<FutureResponse<Void>>() {});
	}

	@AuditedCall({"msgType", "plugindev-list-contents", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/list-contents")
	@ResponseBody
	public List<FolderContent> listPluginContents(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			getAndCheckDevUser(req);
			// The single-argument overload returns a list of FolderContent for the plugin; the
			// three-argument overload below returns one entry for a path, and sendAnyway is passed
			// through unchanged.
			return devPluginsService.getDevPluginContent_NT(pluginId);
		}
	}
	
	@AuditedCall({"msgType", "plugindev-get-coontent", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/get-content")
	@ResponseBody
	public FolderContent getPluginContent(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId,
			@RequestParam String path,
			@RequestParam boolean sendAnyway) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			getAndCheckDevUser(req);
			return devPluginsService.getDevPluginContent_NT(pluginId, path, sendAnyway);
		}
	}

	@AuditedCall({"msgType", "plugindev-preview-image", "pluginId", "${pluginId}", "path", "${path}", "contentType", "${contentType}"})
	@RequestMapping(value = "/api/plugins/dev/preview-image", method = RequestMethod.GET)
	public void previewImage(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String path,
			@RequestParam String contentType) throws Exception {
		// The requested content type is checked before authentication or any file lookup, so a
		// disallowed type is rejected without reading the plugin file; the same checked string is
		// later echoed back as the response Content-Type.
		MimeTypesSecurity.failIfNotSafeImageType(contentType);
		byte[] picData;
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
			permissionsService.checkDevelopPluginPrivilege(authCtx);
			// The image bytes are read completely into memory inside the read transaction; they
			// are only written to the response after the transaction has closed.
			picData = devPluginsService.previewImageStream_NT(pluginId, path);
		}
		resp.setContentType(contentType);
		resp.getOutputStream().write(picData);
	}
	
	@AuditedCall({"msgType", "plugindev-set-content", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/set-content")
	public void setPluginContent(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId,
			@RequestParam String path,
			@RequestParam String data) throws Exception {
		// Authentication runs in its own closed transaction, so setOrAddDevPluginContent_NT is
		// called with no transaction open in this method; the raw data string is passed through
		// unchanged.
		AuthCtx authCtx = getAndCheckDevUser_NT(req);
		devPluginsService.setOrAddDevPluginContent_NT(pluginId, path, data, authCtx);
	}
	
	@AuditedCall({"msgType", "plugindev-set-content-muliple", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/set-content-multiple")
	public void setPluginContentList(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId,
			@RequestParam String contentMap
			) throws Exception {
		AuthCtx authCtx =getAndCheckDevUser_NT(req);
		// contentMap must be a JSON object whose values are all strings; it is parsed only after
		// the caller is authorized, so malformed JSON from an authorized user fails inside
		// JSON.parse before the service is called.
		Map<String, String> fileMap = JSON.parse(contentMap, new TypeToken<Map<String, String>>() {});
		devPluginsService.setDevPluginContentList_NT(pluginId, fileMap, authCtx);
	}
	
	@AuditedCall({"msgType", "plugindev-validate", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/validate")
	@ResponseBody
	public InfoMessages validate(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId,
			@RequestParam String contentMap
			) throws Exception {
		// The returned AuthCtx is discarded; the call only serves to fail the request when the
		// caller lacks the develop-plugin privilege.
		getAndCheckDevUser_NT(req);
		Map<String, String> fileMap = JSON.parse(contentMap, new TypeToken<Map<String, String>>() {});
		// Validation receives the parsed map directly and gets no AuthCtx, unlike the save path
		// above, and the resulting InfoMessages are returned as the response body.
		return devPluginsService.validatePluginContent(pluginId, fileMap);
	}
	
	@AuditedCall({"msgType", "plugindev-create-content", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/create-content")
	public void createPluginContent(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId,
			@RequestParam String path,
			@RequestParam boolean isFolder) throws Exception {
		AuthCtx authCtx = getAndCheckDevUser_NT(req);
		// isFolder tells the service whether to create a folder or a file at the given path.
		devPluginsService.addDevPluginContent_NT(pluginId, path, isFolder, authCtx);
	}
	
	@AuditedCall({"msgType", "plugindev-delete-content", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/delete-content")
	public void deletePluginContent(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId,
			@RequestParam String path) throws Exception {
		AuthCtx authCtx = getAndCheckDevUser_NT(req);
		// Removes the given path through the service, with the caller's context, outside any
		// transaction held here.
		devPluginsService.removeDevPluginContent_NT(pluginId, path, authCtx);
	}

	@AuditedCall({"msgType", "plugindev-decompress-content", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/decompress-content")
	public void decompressPluginContent(HttpServletRequest req, HttpServletResponse resp,
										@RequestParam String pluginId,
										@RequestParam String path) throws Exception {
		AuthCtx authCtx = getAndCheckDevUser_NT(req);
		// Asks the service to decompress the content at path; as with the other _NT calls,
		// authentication has already finished in its own transaction.
		devPluginsService.decompressDevPluginContent_NT(pluginId, path, authCtx);
	}

	@AuditedCall({"msgType", "plugindev-rename-content", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/rename-content")
	@ResponseBody
	public FolderContent renamePluginContent(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId,
			@RequestParam String path,
			@RequestParam String newName) throws Exception {
		AuthCtx authCtx = getAndCheckDevUser_NT(req);
		// Returns the FolderContent the service produces for the renamed entry, so the client can
		// refresh from the result.
		return devPluginsService.renameDevPluginContent_NT(pluginId, path, newName, authCtx);
	}
	
	@AuditedCall({"msgType", "plugindev-move-content", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/move-content")
	@ResponseBody
	public FolderContent movePluginContent(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId,
			@RequestParam String path,
			@RequestParam String toPath) throws Exception {
		AuthCtx authCtx = getAndCheckDevUser_NT(req);
		// Moves path to toPath; both strings are passed to the service unchanged.
		return devPluginsService.moveDevPluginContent_NT(pluginId, path, toPath, authCtx);
	}

	@AuditedCall({"msgType", "plugindev-copy-content", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/copy-content")
	@ResponseBody
	public FolderContent copyPluginContent(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId,
			@RequestParam String path) throws Exception {
		AuthCtx authCtx = getAndCheckDevUser_NT(req);
		// Only a source path is given; the service itself chooses where the copy goes and returns
		// its FolderContent.
		return devPluginsService.copyDevPluginContent_NT(pluginId, path, authCtx);
	}
	
	@AuditedCall({"msgType", "plugindev-check-upload-content", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/check-upload-content")
	@ResponseBody
	public UploadFeasabilities checkUploadContent(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId,
			@RequestParam String path,
			@RequestParam("filePaths") String filePathsData) throws Exception {
		// Only used for its privilege check; the AuthCtx is not needed because the feasibility
		// check gets no caller context.
		getAndCheckDevUser_NT(req);
		// filePaths must be a JSON array of strings, such as ["a.py","lib/b.py"], which becomes a
		// two-element list.
		List<String> filePaths = JSON.parse(filePathsData, new TypeToken<List<String>>() {});
		return devPluginsService.checkUploadContent_NT(pluginId, path, filePaths);
	}
	
	@AuditedCall({"msgType", "plugindev-upload-content", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/upload-content")
	@ResponseBody
	public FolderContent uploadContent(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId,
			@RequestParam String path,
			@RequestParam("file") MultipartFile filePart) throws Exception {
		// This is the same check as getAndCheckDevUser but written inline, and the transaction is
		// closed before the upload, so the stream is consumed with no transaction held.
		AuthCtx authCtx;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
			permissionsService.checkDevelopPluginPrivilege(authCtx);
		}
		// The multipart stream and the client-supplied original filename go to the service as they
		// are, together with the target path.
		return devPluginsService.uploadContent_NT(pluginId, path, filePart.getInputStream(), filePart.getOriginalFilename(), authCtx);
	}

	/**
	 * The handler name overloads previewImage but takes no contentType; Spring routes by the
	 * mapping path, so the two methods do not clash.
	 */
	@AuditedCall({"msgType", "plugindev-download", "pluginId", "${pluginId}", "path", "${path}"})
	@RequestMapping(value = "/api/plugins/dev/download-content", method = RequestMethod.GET)
	public void previewImage(HttpServletRequest req, HttpServletResponse resp,
	                         @RequestParam String pluginId, @RequestParam String path) throws Exception {
		// Unlike the image preview, streaming happens inside the open read transaction, and the
		// service writes to the response itself.
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
			permissionsService.checkDevelopPluginPrivilege(authCtx);
			devPluginsService.streamContent_NT(pluginId, path, resp);
		}
	}

	@AuditedCall({"msgType", "plugindev-use-venv", "pluginId", "${pluginId}", "envName", "${envName}"})
	@RequestMapping(value = "/api/plugins/dev/use-code-env")
	public void useDevPluginCodeEnv(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String envName) throws Exception {
		// The write transaction wraps both privilege checks; if either check fails, commit is
		// never reached.
		try (RWTransaction t = transactionService.beginWriteForUI(req)) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// Changing the code env needs the create-code-env privilege on top of the
			// develop-plugin privilege.
			permissionsService.checkCreateCodeEnvPrivilege(authCtx);
			// Read, modify and write of settings all happen in one transaction, so the new
			// codeEnvName is saved together with every other settings field that was read.
			PluginSettings settings = pluginsRegistry.getSettings(pluginId);
			settings.codeEnvName = envName;
			pluginsRegistry.setSettings(pluginId, settings);
			t.commit("Changed code env on plugin " + pluginId);
		}
	}

	@AuditedCall({"msgType", "plugindev-set-active-remote", "pluginId", "${pluginId}", "remoteName", "${remoteName}"})
	@RequestMapping(value = "/api/plugins/dev/set-active-remote")
	public void setDevPluginDefaultRemote(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String remoteName) throws Exception {
		// Same read-modify-write shape as the code env change, but only the develop-plugin
		// privilege is required here.
		try (RWTransaction t = transactionService.beginWriteForUI(req)) {
			getAndCheckDevUser(req);
			PluginSettings settings = pluginsRegistry.getSettings(pluginId);
			settings.gitConfig.defaultRemoteName = remoteName;
			pluginsRegistry.setSettings(pluginId, settings);
			// The commit message records both the plugin id and the new remote name.
			t.commit("Set default Git remote on " + pluginId + " to " + remoteName);
		}
		
	}
	
	@AuditedCall({"msgType", "plugindev-add-python-prediction-algorithm", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-python-prediction-algorithm")
	@ResponseBody
	public RecipeConversionResult addPythonPredictionAlgorithm(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String algoId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// Component ids are namespaced by prefixing the plugin id: pluginId "acme" and algoId
			// "clf" give "acme_clf".
			return devPluginsService.addNewPythonPredictionAlgoToDevPlugin(pluginId, pluginId + "_" + algoId, authCtx);
		}
	}
	
	@AuditedCall({"msgType", "plugindev-add-python-preprocessor", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-python-preprocessor")
	@ResponseBody
    public RecipeConversionResult addPythonPreprocessor(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String preprocessorId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// Same plugin-id prefixing as the prediction algorithm: preprocessorId "scale" in
			// plugin "acme" becomes "acme_scale".
			return devPluginsService.addNewPythonPreprocessorToDevPlugin(pluginId, pluginId + "_" + preprocessorId, authCtx);
		}
	}	
	
	@AuditedCall({"msgType", "plugindev-add-standard-webapp-template", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-standard-webapp-template")
	@ResponseBody
    public RecipeConversionResult addStandardWebAppTemplate(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String webAppId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// All the webapp template endpoints that follow prefix webAppId with the plugin id and
			// an underscore before calling the service; only the service method differs.
			return devPluginsService.addNewStandardWebAppTemplateToDevPlugin(pluginId, pluginId + "_" + webAppId, authCtx);
		}
	}		
	
	@AuditedCall({"msgType", "plugindev-add-bokeh-webapp-template", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-bokeh-webapp-template")
	@ResponseBody
    public RecipeConversionResult addBokehWebAppTemplate(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String webAppId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			return devPluginsService.addNewBokehWebAppTemplateToDevPlugin(pluginId, pluginId + "_" + webAppId, authCtx);
		}
	}		
	
	@AuditedCall({"msgType", "plugindev-add-dash-webapp-template", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-dash-webapp-template")
	@ResponseBody
    public RecipeConversionResult addDashdWebAppTemplate(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String webAppId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			return devPluginsService.addNewDashWebAppTemplateToDevPlugin(pluginId, pluginId + "_" + webAppId, authCtx);
		}
	}			
	
	@AuditedCall({"msgType", "plugindev-add-streamlit-webapp-template", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-streamlit-webapp-template")
	@ResponseBody
    public RecipeConversionResult addStreamlitWebAppTemplate(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String webAppId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			return devPluginsService.addNewStreamlitWebAppTemplateToDevPlugin(pluginId, pluginId + "_" + webAppId, authCtx);
		}
	}	
	
	@AuditedCall({"msgType", "plugindev-add-shiny-webapp-template", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-shiny-webapp-template")
	@ResponseBody
    public RecipeConversionResult addShinydWebAppTemplate(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String webAppId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			return devPluginsService.addNewShinyWebAppTemplateToDevPlugin(pluginId, pluginId + "_" + webAppId, authCtx);
		}
	}			
	
	@AuditedCall({"msgType", "plugindev-add-rmarkdown-report-template", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-rmarkdown-report-template")
	@ResponseBody
    public RecipeConversionResult addRMarkdownReportTemplate(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String reportId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// reportId is prefixed with the plugin id in the same way as the webapp ids.
			return devPluginsService.addNewRMarkdownReportTemplateToDevPlugin(pluginId, pluginId + "_" + reportId, authCtx);
		}
	}		
	
	@AuditedCall({"msgType", "plugindev-add-notebook-template", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-notebook-template")
	@ResponseBody
    public RecipeConversionResult addNotebookTemplate(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, 
			@RequestParam String language,
			@RequestParam boolean preBuilt,
			@RequestParam String type,
			@RequestParam String notebookId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// The notebook id is prefixed; note that the service receives type before language,
			// which is the reverse of the request parameter order.
			return devPluginsService.addNewNotebookTemplateToDevPlugin(pluginId, pluginId + "_" + notebookId, type, language, preBuilt, authCtx);
		}
	}	
	
	@AuditedCall({"msgType", "plugindev-add-python-dataset", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-python-dataset")
	@ResponseBody
	public RecipeConversionResult addPythonDataset(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String datasetId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// datasetId is prefixed with the plugin id before the custom dataset is created.
			return devPluginsService.addNewCustomPyDatasetToDevPlugin(pluginId, pluginId + "_" + datasetId, authCtx);
		}
	}
	
	@AuditedCall({"msgType", "plugindev-add-java-dataset", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-java-dataset")
	@ResponseBody
	public RecipeConversionResult addJavaDataset(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String datasetId, @RequestParam String className) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// Only the dataset id is prefixed; className is passed through exactly as given.
			return devPluginsService.addNewCustomJavaDatasetToDevPlugin(pluginId, pluginId + "_" + datasetId, className, authCtx);
		}
	}
	
	@AuditedCall({"msgType", "plugindev-add-sample-dataset", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-sample-dataset")
	@ResponseBody
	public RecipeConversionResult addSampleDataset(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String label) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// The label is passed as given, with no plugin-id prefix, unlike the dataset ids
			// above.
			return devPluginsService.addNewCustomSampleDatasetToDevPlugin(pluginId, label, authCtx);
		}
	}
	@AuditedCall({"msgType", "plugindev-add-java-recipe", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-java-recipe")
	@ResponseBody
	public RecipeConversionResult addJavaRecipe(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String recipeId, @RequestParam String className) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// Recipe ids are prefixed with the plugin id; className is passed through unchanged.
			return devPluginsService.addNewCustomJavaRecipeToDevPlugin(pluginId, pluginId + "_" + recipeId, className, authCtx);
		}
	}
	
	@AuditedCall({"msgType", "plugindev-add-java-dialect", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-java-dialect")
	@ResponseBody
	public RecipeConversionResult addJavaDialect(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String dialectId, @RequestParam String className) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// dialectId gets the plugin-id prefix, and the class name is passed through.
			return devPluginsService.addNewCustomJavaDialectToDevPlugin(pluginId, pluginId + "_" + dialectId, className, authCtx);
		}
	}
	
	@AuditedCall({"msgType", "plugindev-add-java-dialect", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-java-exposition")
	@ResponseBody
	public RecipeConversionResult addJavaExpositions(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String expositionId, @RequestParam String className) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// expositionId gets the plugin-id prefix, and the class name is passed through.
			return devPluginsService.addNewCustomJavaExpositionToDevPlugin(pluginId, pluginId + "_" + expositionId, className, authCtx);
		}
	}
	
	@AuditedCall({"msgType", "plugindev-add-python-format", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-python-format")
	@ResponseBody
	public RecipeConversionResult addPythonFormat(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String formatId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// From here through the code studio template, component ids such as formatId are
			// passed raw, without the plugin-id prefix used by the endpoints above.
			return devPluginsService.addNewCustomPyFormatToDevPlugin(pluginId, formatId, authCtx);
		}
	}	
	
	@AuditedCall({"msgType", "plugindev-add-java-format", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-java-format")
	@ResponseBody
	public RecipeConversionResult addJavaFormat(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String formatId, @RequestParam String className) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// formatId is passed raw here too; className is passed through unchanged.
			return devPluginsService.addNewCustomJavaFormatToDevPlugin(pluginId, formatId, className, authCtx);
		}
	}	
	
	@AuditedCall({"msgType", "plugindev-add-python-probe", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-python-probe")
	@ResponseBody
	public RecipeConversionResult addPythonProbe(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String probeId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// probeId is passed raw, with no plugin-id prefix.
			return devPluginsService.addNewCustomPyProbeToDevPlugin(pluginId, probeId, authCtx);
		}
	}
	
	@AuditedCall({"msgType", "plugindev-add-python-exporter", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-python-exporter")
	@ResponseBody
	public RecipeConversionResult addPythonExporter(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String exporterId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// exporterId is passed raw, with no plugin-id prefix.
			return devPluginsService.addNewCustomPyExporterToDevPlugin(pluginId, exporterId, authCtx);
		}
	}
	
	@AuditedCall({"msgType", "plugindev-add-java-exporter", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-java-exporter")
	@ResponseBody
	public RecipeConversionResult addJavaExporter(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String exporterId, @RequestParam String className) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// exporterId is passed raw; className is passed through unchanged.
			return devPluginsService.addNewCustomJavaExporterToDevPlugin(pluginId, exporterId, className, authCtx);
		}
	}
	
	@AuditedCall({"msgType", "plugindev-add-python-check", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-python-check")
	@ResponseBody
	public RecipeConversionResult addPythonCheck(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String checkId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// checkId is passed raw, with no plugin-id prefix.
			return devPluginsService.addNewCustomPyCheckToDevPlugin(pluginId, checkId, authCtx);
		}
	}

	@AuditedCall({"msgType", "plugindev-add-sql-probe", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-sql-probe")
	@ResponseBody
	public RecipeConversionResult addSQLProbe(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String probeId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// The SQL probe id is passed raw, like the Python probe id.
			return devPluginsService.addNewCustomSqlProbeToDevPlugin(pluginId, probeId, authCtx);
		}
	}
	
	@AuditedCall({"msgType", "plugindev-add-python-step", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-python-step")
	@ResponseBody
    public RecipeConversionResult addPythonStep(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String stepId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// stepId is passed raw, with no plugin-id prefix.
			return devPluginsService.addNewCustomPyStepToDevPlugin(pluginId, stepId, authCtx);
		}
	}	
	
	@AuditedCall({"msgType", "plugindev-edit", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-custom-fields")
	@ResponseBody
    public Object addCustomFields(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String customFieldsId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// The declared return type is Object, so whatever the service returns is serialized as
			// the response body with no fixed result type; the same holds for the policy-hook and
			// user-supplier endpoints below.
			return devPluginsService.addNewCustomFieldsToDevPlugin(pluginId, customFieldsId, authCtx);
		}
	}
	
	@AuditedCall({"msgType", "plugindev-edit", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-java-policy-hooks")
	@ResponseBody
    public Object addJavaPolicyHooks(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String policyHooksId,
			@RequestParam String className) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// policyHooksId is passed raw, and the class name is passed through unchanged.
			return devPluginsService.addNewCustomJavaPolicyHookToDevPlugin(pluginId, policyHooksId, className, authCtx);
		}
	}	
	
	@AuditedCall({"msgType", "plugindev-edit", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-java-user-supplier")
	@ResponseBody
    public Object addJavaUserSupplier(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String userSupplierId,
			@RequestParam String className) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// userSupplierId is passed raw, and the class name is passed through unchanged.
			return devPluginsService.addNewCustomJavaUserSupplierToDevPlugin(pluginId, userSupplierId, className, authCtx);
		}
	}	
	
	@AuditedCall({"msgType", "plugindev-edit", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-java-user-authenticator")
	@ResponseBody
    public Object addJavaUserAuthenticator(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String userSupplierId,
			@RequestParam String className) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// The request parameter is still named userSupplierId here, and it becomes the id of
			// the authenticator component.
			return devPluginsService.addNewCustomJavaUserAuthenticatorToDevPlugin(pluginId, userSupplierId, className, authCtx);
		}
	}	
	
	@AuditedCall({"msgType", "plugindev-edit", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-java-user-authenticator-and-supplier")
	@ResponseBody
    public Object addJavaUserAuthenticatorAndSupplier(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String userSupplierId,
			@RequestParam String className) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// The single userSupplierId parameter serves as the id of the combined authenticator
			// and supplier.
			return devPluginsService.addNewCustomJavaUserAuthenticatorAndSupplierToDevPlugin(pluginId, userSupplierId, className, authCtx);
		}
	}	
	
	@AuditedCall({"msgType", "plugindev-add-python-cluster", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-python-cluster")
	@ResponseBody
	public RecipeConversionResult addPythonCluster(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String clusterId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// clusterId is passed raw, with no plugin-id prefix.
			return devPluginsService.addNewCustomPyClusterToDevPlugin(pluginId, clusterId, authCtx);
		}
	}
	
	@AuditedCall({"msgType", "plugindev-add-python-code-studio-block", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-python-code-studio-block")
	@ResponseBody
	public RecipeConversionResult addPythonCodeStudioBlock(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String codeStudioBlockId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// codeStudioBlockId is passed raw, with no plugin-id prefix.
			return devPluginsService.addNewCustomPyCodeStudioBlockToDevPlugin(pluginId, codeStudioBlockId, authCtx);
		}
	}
	
	@AuditedCall({"msgType", "plugindev-add-python-code-studio", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-python-code-studio")
	@ResponseBody
	public RecipeConversionResult addPythonCodeStudioTemplate(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String codeStudioId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// codeStudioId is passed raw, with no plugin-id prefix.
			return devPluginsService.addNewCustomPyCodeStudioTemplateToDevPlugin(pluginId, codeStudioId, authCtx);
		}
	}
	
	@AuditedCall({"msgType", "plugindev-add-python-project-standards-check-spec", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-python-project-standards-check-spec")
	public void addPythonProjectStandardsCheckSpec(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String projectStandardsCheckSpecId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// This handler has no @ResponseBody; it serializes the service result itself through
			// the base-class writeJSON while the read transaction is still open.
			writeJSON(resp, devPluginsService.addNewCustomPyProjectStandardsCheckSpecToDevPlugin(pluginId, projectStandardsCheckSpecId, authCtx));
		}
	}
	
	@AuditedCall({"msgType", "plugindev-add-jython-processor", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-jython-processor")
	@ResponseBody
	public RecipeConversionResult addJythonProcessor(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String stepId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// The stepId parameter names the new Jython processor and is passed raw.
			return devPluginsService.addNewCustomJythonProcessorToDevPlugin(pluginId, stepId, authCtx);
		}
	}
	
	@AuditedCall({"msgType", "plugindev-add-python-trigger", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-python-trigger")
	@ResponseBody
    public RecipeConversionResult addPythonTrigger(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String triggerId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// triggerId is passed raw, with no plugin-id prefix.
			return devPluginsService.addNewCustomPyTriggerToDevPlugin(pluginId, triggerId, authCtx);
		}
	}
	
	@AuditedCall({"msgType", "plugindev-add-python-runnable", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-python-runnable")
	@ResponseBody
	public RecipeConversionResult addPythonRunnable(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String runnableId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// runnableId is passed raw, with no plugin-id prefix.
			return devPluginsService.addNewCustomPyRunnableToDevPlugin(pluginId, runnableId, authCtx);
		}
	}
	
	@AuditedCall({"msgType", "plugindev-add-java-runnable", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-java-runnable")
	@ResponseBody
	public RecipeConversionResult addJavaRunnable(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String runnableId,
			@RequestParam String className) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// runnableId is passed raw, and className is passed through unchanged.
			return devPluginsService.addNewCustomJavaRunnableToDevPlugin(pluginId, runnableId, className, authCtx);
		}
	}
	
	@AuditedCall({"msgType", "plugindev-add-python-fs-provider", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-python-fs-provider")
	@ResponseBody
	public RecipeConversionResult addPythonFSProvider(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String fsProviderId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// The fs provider endpoints go back to prefixing: fsProviderId "s3x" in plugin "acme"
			// becomes "acme_s3x".
			return devPluginsService.addNewCustomPyFSProviderToDevPlugin(pluginId, pluginId + "_" + fsProviderId, authCtx);
		}
	}
	
	@AuditedCall({"msgType", "plugindev-add-java-fs-provider", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-java-fs-provider")
	@ResponseBody
	public RecipeConversionResult addJavaFSProvider(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String fsProviderId, @RequestParam String className) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// fsProviderId is prefixed in the same way, and className is passed through unchanged.
			return devPluginsService.addNewCustomJavaFSProviderToDevPlugin(pluginId, pluginId + "_" + fsProviderId, className, authCtx);
		}
	}
	
	@AuditedCall({"msgType", "plugindev-add-python-code-env", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-python-code-env")
	@ResponseBody
	public RecipeConversionResult addPythonCodeEnv(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam(required=false, defaultValue="false") boolean forceConda) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// forceConda defaults to false when the request omits it; the language is fixed to
			// PYTHON by this endpoint.
			return devPluginsService.addNewCustomCodeEnvToDevPlugin(pluginId, EnvLang.PYTHON, forceConda, authCtx);
		}
	}
	
	@AuditedCall({"msgType", "plugindev-add-r-code-env", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-r-code-env")
	@ResponseBody
	public RecipeConversionResult addRCodeEnv(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam(required=false, defaultValue="false") boolean forceConda) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// This is the same call as the Python variant, with the language fixed to R.
			return devPluginsService.addNewCustomCodeEnvToDevPlugin(pluginId, EnvLang.R, forceConda, authCtx);
		}
	}
	
	@AuditedCall({"msgType", "plugindev-remove-code-env", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/remove-code-env")
	public void removeCodeEnv(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// Returns nothing, so the client only sees success or an error status.
			devPluginsService.removeCustomCodeEnvFromDevPlugin(pluginId, authCtx);
		}
	}

	@AuditedCall({"msgType", "plugindev-edit", "pluginId", "${pluginId}"})
	@RequestMapping(value = "/api/plugins/dev/add-parameter-set")
	@ResponseBody
    public synchronized RecipeConversionResult addParameterSet(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String parameterSetId) throws Exception {
		
		AuthCtx authCtx;
		RecipeConversionResult ret;
		
		// Phase one creates the parameter set under a read transaction that is closed before phase
		// two begins.
		try (Transaction t = transactionService.beginRead()) {
			authCtx = getAndCheckDevUser(req);
			ret = devPluginsService.addNewParameterSetToDevPlugin(pluginId, parameterSetId, authCtx);
		}
		
		// Phase two opens a write transaction as the already-authenticated user rather than from
		// the request; if phase one throws, this phase never runs.
		try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
			PluginSettings settings = pluginsRegistry.getSettings(pluginId);
			// The installed descriptor is fetched after the parameter set was added, and the
			// default permissions computed from it are applied to the settings before they are
			// saved.
			PluginConfigUtils.setDefaultParameterSetPermissions(pluginsRegistry.getInstalledDescMand(pluginId), settings);
			pluginsRegistry.setSettings(pluginId, settings);
			t.commit("Bootstrap settings of parameter sets in " + pluginId);
		}
		
		// The result from phase one is returned only after the settings commit succeeds; a failure
		// in phase two propagates even though the parameter set was already created.
		return ret;
	}

	@AuditedCall({"msgType", "plugindev-add-guardrail", "pluginId", "${pluginId}", "guardrailId", "${guardrailId}"})
	@RequestMapping(value = "/api/plugins/dev/add-guardrail")
	@ResponseBody
	public RecipeConversionResult addGuardrail(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId, @RequestParam String guardrailId) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// guardrailId is passed raw, with no plugin-id prefix.
			return devPluginsService.addGuardrailToDevPlugin(pluginId, guardrailId, authCtx);
		}
	}

	@AuditedCall({"msgType", "plugindev-add-agent", "pluginId", "${pluginId}", "agentId", "${agentId}"})
	@RequestMapping(value = "/api/plugins/dev/add-agent")
	@ResponseBody
	public RecipeConversionResult addAgent(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId,
			@RequestParam String agentId,
			@RequestParam String template,
			@RequestParam(required=false) String starterCodeCollectionId,
			@RequestParam(required=false) String starterCodeTemplateId
	) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// The agent is created first; the template usage is recorded afterwards using the
			// plugin and recipe ids that the creation result carries.
			RecipeConversionResult result = devPluginsService.addAgentToDevPlugin(pluginId, agentId, template, authCtx);
			// Runs inside the same read transaction; any failure in it is caught and logged, so it
			// never changes the returned result.
			recordStarterCodeTemplateUse(starterCodeCollectionId, starterCodeTemplateId, result, authCtx);
			return result;
		}
	}

	private void recordStarterCodeTemplateUse(String collectionId, String starterCodeTemplateId, RecipeConversionResult createdAgent, AuthCtx authCtx) {
		// Usage is recorded only when both the collection id and the template id are supplied;
		// with either one missing, the method returns without doing anything.
		if (collectionId == null || starterCodeTemplateId == null) return;
		try {
			// The template must exist in that collection as a CODE_AGENT template for this caller;
			// otherwise nothing is recorded and no error is raised.
			if (enterpriseAssetLibraryService.hasStarterCodeTemplate(collectionId, starterCodeTemplateId, EnterpriseStarterCodeTemplate.TemplateType.CODE_AGENT, authCtx)) {
				enterpriseAssetLibraryUsageService.recordStarterCodeTemplateUse(collectionId, starterCodeTemplateId, EnterpriseAssetUsageTarget.forDevPluginAgent(createdAgent.pluginId, createdAgent.recipeId), authCtx.getIdentifier());
			}
		} catch (Exception e) {
			// Failures are logged and swallowed, so the agent that was already created is still
			// returned to the client.
			logger.error("Failed to record usage of starter code template " + starterCodeTemplateId, e);
		}
	}

	@AuditedCall({"msgType", "plugindev-add-agent-tool", "pluginId", "${pluginId}", "toolId", "${toolId}"})
	@RequestMapping(value = "/api/plugins/dev/add-agent-tool")
	@ResponseBody
	public RecipeConversionResult addAgentTool(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId,
			@RequestParam String toolId
	) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// toolId is passed raw, with no plugin-id prefix.
			return devPluginsService.addAgentToolToDevPlugin(pluginId, toolId, authCtx);
		}
	}

	@AuditedCall({"msgType", "plugindev-add-agent-block", "pluginId", "${pluginId}", "blockId", "${blockId}"})
	@RequestMapping(value = "/api/plugins/dev/add-agent-block")
	@ResponseBody
	public RecipeConversionResult addAgentBlock(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId,
			@RequestParam String blockId
	) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// blockId is passed raw, with no plugin-id prefix.
			return devPluginsService.addAgentBlockToDevPlugin(pluginId, blockId, authCtx);
		}
	}

	@AuditedCall({"msgType", "plugindev-add-custom-llm", "pluginId", "${pluginId}", "llmId", "${llmId}"})
	@RequestMapping(value = "/api/plugins/dev/add-custom-llm")
	@ResponseBody
	public RecipeConversionResult addCustomLLM(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String pluginId,
			@RequestParam String llmId,
			@RequestParam String codeTemplate
	) throws Exception {
		String jsonModelTemplate, pythonModelTemplate;
		// Maps the requested model kind to a pair of bootstrap template file names before
		// authentication; for example "embedding" selects bootstrap-python-custom-embedding.json
		// and bootstrap-python-custom-embedding.py.
		switch (codeTemplate) {
			case "text-completion":
				jsonModelTemplate = "bootstrap-python-custom-llm.json";
				pythonModelTemplate = "bootstrap-python-custom-llm.py";
				break;
			case "embedding":
				jsonModelTemplate = "bootstrap-python-custom-embedding.json";
				pythonModelTemplate = "bootstrap-python-custom-embedding.py";
				break;
			case "image-generation":
				jsonModelTemplate = "bootstrap-python-custom-image-generation.json";
				pythonModelTemplate = "bootstrap-python-custom-image-generation.py";
				break;
			case "reranking":
				jsonModelTemplate = "bootstrap-python-custom-reranking.json";
				pythonModelTemplate = "bootstrap-python-custom-reranking.py";
				break;
			default:
				// Any other value is rejected with an IllegalArgumentException that lists the four
				// accepted kinds; matching is exact and case-sensitive.
				throw new IllegalArgumentException(String.format("'%s' model type is not recognized, expecting one of 'text-completion', 'image-generation', 'embedding' or 'reranking'.", codeTemplate));
		}
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = getAndCheckDevUser(req);
			// The template names chosen above are passed to the service after llmId and the
			// caller's context.
			return devPluginsService.addCustomLLMToDevPlugin(pluginId, llmId, authCtx, jsonModelTemplate, pythonModelTemplate);
		}
	}

	/**
	 * Wraps getAndCheckDevUser in its own read transaction and closes it before returning, so
	 * callers can run _NT service methods with no transaction open.
	 */
	private AuthCtx getAndCheckDevUser_NT(HttpServletRequest req) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			return getAndCheckDevUser(req);
		}
	}
	
	/**
	 * Must be called while a transaction is open; every caller shown here either opens one itself
	 * or goes through getAndCheckDevUser_NT. It throws through the auth or permission service when
	 * the caller is unknown or lacks the develop-plugin privilege.
	 */
	private AuthCtx getAndCheckDevUser(HttpServletRequest req) throws Exception {
		AuthCtx authCtx = authService.getMandatoryUser(req);
		permissionsService.checkDevelopPluginPrivilege(authCtx);
		return authCtx;
	}
}
