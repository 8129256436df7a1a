/*
 * Exposes plugin management over the public HTTP API under /publicapi/plugins: listing loaded
 * plugins, downloading them, installing or updating from an uploaded zip, the store or a Git
 * repository, editing dev plugin files, reading and saving settings, creating or updating a
 * plugin's code env, listing usages and deleting. Each handler first resolves the caller's auth
 * context inside a read transaction from the transaction service and checks a privilege (admin,
 * plugin development, or code env rights), then does the work, mostly after that transaction has
 * closed, and writes the result as JSON. Only savePluginSettings runs inside a write transaction
 * and commits it. Both zip endpoints share installStreamAsPlugin, which stages the upload in a
 * temporary folder that is deleted afterwards.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.AvailablePythonInterpretersService;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvUtilsBase;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.PluginSettingsAccessService;
import com.daltetra.dip.plugins.PluginStoreService;
import com.daltetra.dip.plugins.PluginsLoadService;
import com.daltetra.dip.plugins.RegularPluginsRegistryService;
import com.daltetra.dip.plugins.dev.DevPluginsService;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.plugins.model.InstalledPluginState;
import com.daltetra.dip.plugins.model.PluginDisplayMetadata;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.PluginValidatorHelper;
import com.daltetra.dip.server.controllers.PluginsController;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dss.shadelib.com.amazonaws.util.IOUtils;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jsoup.internal.StringUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

/**
 * Handlers return void and write straight to the HttpServletResponse through writeJSON or a
 * service, so no view is resolved.
 */
@Controller
@RequestMapping("/publicapi/plugins")
public class PublicAPIPluginsController extends PublicAPIControllerBase {

    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;

    @Autowired private TransactionService transactionService;

    @Autowired private DevPluginsService devPluginsService;
    @Autowired private PluginStoreService pluginStoreService;
    @Autowired private PluginsLoadService pluginsLoadService;
    @Autowired private PluginSettingsAccessService pluginSettingsAccessService;
    /**
     * Used only by updateFromGit to locate the plugin folder holding state.json; every other
     * lookup goes through pluginsRegistry.
     */
    @Autowired private RegularPluginsRegistryService registryService;
    @Autowired private IPluginsRegistryService pluginsRegistry;
    @Autowired private DesignNodeCodeEnvsService designNodeEnvsService;
    @Autowired private AutomationNodeCodeEnvsService automationNodeEnvsService;
    @Autowired private AvailablePythonInterpretersService availablePythonInterpretersService;
    @Autowired private FutureService futureService;
    @Autowired PluginUsagesInspector pluginUsagesInspector;

    /**
     * Compact view of a loaded plugin returned by listPlugins; isDev is true only for plugins
     * whose origin is DEV, so store, zip and Git installs all report false.
     */
    public static class ShortPluginDesc {
        public final boolean isDev;
        public final String id;
        public final PluginDisplayMetadata meta;
        public final String version;

        /**
         * Reads id, meta and version from the nested desc, so ipd.desc must be non-null.
         */
        public ShortPluginDesc(InstalledPluginDesc ipd) {
            this.isDev = (ipd.origin == InstalledPluginDesc.PluginOrigin.DEV);
            this.id = ipd.desc.id;
            this.meta = ipd.desc.meta;
            this.version = ipd.desc.version;
        }
    }

    /**
     * JSON body of installFromStore; only pluginId is read from it.
     */
    public static class InstallFromStoreParams {
        public String pluginId;
    }

    /**
     * JSON body of installFromGit and updateFromGit; the three fields go to startCloneAndInstall
     * as repository URL, checkout and subpath, in that order.
     */
    public static class InstallFromGitParams {
        public String gitRepositoryUrl;
        public String gitCheckout;
        public String gitSubpath;
    }

    /**
     * Requires the plugin development privilege, not admin, and returns every loaded plugin
     * regardless of origin; with none loaded it writes an empty JSON array.
     */
    @AuditedCall(value =  {"msgType", "plugins-list"})
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public void listPlugins(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The listing is built and written while the read transaction is still open, unlike most
        // handlers here.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);

            Collection<InstalledPluginDesc> loadedPlugins = pluginsLoadService.getLoadedPlugins();
            List<ShortPluginDesc> ret = Lists.newArrayList();
            for (InstalledPluginDesc ipd : loadedPlugins) {
                ret.add(new ShortPluginDesc(ipd));
            }
            writeJSON(resp, ret);
        }
    }

    /**
     * The privilege check runs in its own read transaction, which is closed before the zip is
     * streamed.
     */
    @AuditedCall(value = {"msgType", "plugin-download", "pluginId", "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/download", method = RequestMethod.GET)
    public void downloadDevPlugin(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String pluginId) throws Exception {
        // Preliminary checks
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }

        // The pattern begins with an underscore and the name below adds another, so plugin "foo"
        // downloads as "dssPlugin_foo__" followed by year, month and day joined by underscores,
        // then ".zip".
        String now = DKUtils.getDateFormatter("_yyyy_MM_dd").print(new Date().getTime());
        String dlName = "dssPlugin_" + pluginId + "_" + now + ".zip";
        String cd = String.format("attachment; filename=\"%s\"", dlName);
        // The header is set before the body is streamed, because headers cannot change once output
        // has been committed.
        resp.setHeader("Content-Disposition", cd);
        devPluginsService.streamPluginContent_NT(pluginId, resp.getOutputStream());
    }

    /**
     * Same flow as updateFromZip except that isUpdate is false, so the upload is handled as a new
     * install.
     */
    @AuditedCall(value = {"msgType", "plugin-install-from-zip", "pluginId", "${pluginId}"})
    @RequestMapping(value = "/actions/installFromZip", method = RequestMethod.POST)
    public void installFromZip(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam("file") MultipartFile filePart) throws Exception {
        installStreamAsPlugin(req, resp, filePart, false);
    }

    /**
     * Admin only; authentication and the check happen before the request body is parsed, so an
     * unauthorised caller never has its body read.
     */
    @AuditedCall(value = {"msgType", "plugin-install-from-store", "pluginId", "${pluginId}"})
    @RequestMapping(value = "/actions/installFromStore", method = RequestMethod.POST)
    public void installFromStore(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        InstallFromStoreParams params = getRequestBodyAs(req, InstallFromStoreParams.class);
        // The false flag marks an install; updateFromStore calls the same method with true.
        writeJSON(resp, pluginStoreService.downloadAndInstall(params.pluginId, authCtx, false));
    }

    /**
     * Admin only; the three Git fields come from the request body and are passed on unchanged,
     * with no fallback to saved state.
     */
    @AuditedCall(value = {"msgType", "plugin-install-from-git", "pluginId", "${pluginId}"})
    @RequestMapping(value = "/actions/installFromGit", method = RequestMethod.POST)
    public void installFromGit(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        InstallFromGitParams params = getRequestBodyAs(req, InstallFromGitParams.class);
        writeJSON(resp, pluginStoreService.startCloneAndInstall(params.gitRepositoryUrl, params.gitCheckout, params.gitSubpath, authCtx, false));
    }

    /**
     * Same flow as installFromZip with isUpdate true; the pluginId in the path is not bound to any
     * parameter here.
     */
    @AuditedCall(value = {"msgType", "plugin-update-from-zip", "pluginId", "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/actions/updateFromZip", method = RequestMethod.POST)
    public void updateFromZip(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam("file") MultipartFile filePart) throws Exception {
        installStreamAsPlugin(req, resp, filePart, true);
    }

    /**
     * Admin only; the plugin id comes from the path rather than from a body as in
     * installFromStore.
     */
    @AuditedCall(value = {"msgType", "plugin-update-from-store", "pluginId", "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/actions/updateFromStore", method = RequestMethod.POST)
    public void updateFromStore(HttpServletRequest req, HttpServletResponse resp, @PathVariable String pluginId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        writeJSON(resp, pluginStoreService.downloadAndInstall(pluginId, authCtx, true));
    }

    /**
     * Admin only; when the body gives no repository URL, the Git origin recorded at install time
     * is reused.
     */
    @AuditedCall(value = {"msgType", "plugin-update-from-git", "pluginId", "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/actions/updateFromGit", method = RequestMethod.POST)
    public void updateFromGit(HttpServletRequest req, HttpServletResponse resp, @PathVariable String pluginId) throws Exception {
        AuthCtx authCtx;
        InstallFromGitParams params;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            // The body is parsed inside the read transaction, unlike installFromGit, because the
            // fallback below also reads plugin state.
            params = getRequestBodyAs(req, InstallFromGitParams.class);
            
            // A blank URL makes the whole saved triple replace the request values, so any checkout
            // or subpath sent alongside it is overwritten.
            if (StringUtil.isBlank(params.gitRepositoryUrl)) {
                File stateFile = new File(registryService.getActualPluginFolder(pluginId), "state.json");
                // A missing state file, an unparsable one and one without gitState all end in the
                // same IllegalArgumentException, e.g. a plugin installed from a zip has no Git
                // state to reuse.
                if (!stateFile.exists()) {
                    throw new IllegalArgumentException("No Git repository specified to update plugin");
                }
                InstalledPluginState pluginState = JSON.parseFile(stateFile, InstalledPluginState.class);
                if (pluginState == null || pluginState.gitState == null) {
                    throw new IllegalArgumentException("No Git repository specified to update plugin");
                }
                params.gitRepositoryUrl = pluginState.gitState.repository;
                params.gitCheckout = pluginState.gitState.checkout;
                params.gitSubpath = pluginState.gitState.path;
            }
        }
        // The clone runs after the read transaction closes, with true marking it as an update.
        writeJSON(resp, pluginStoreService.startCloneAndInstall(params.gitRepositoryUrl, params.gitCheckout, params.gitSubpath, authCtx, true));
    }

    
    /**
     * Admin only; the move itself runs after the read transaction is closed and its result is
     * written as JSON.
     */
    @AuditedCall(value = {"msgType", "plugin-move-to-dev"})
    @RequestMapping(value = "/{pluginId}/actions/moveToDev", method = RequestMethod.POST)
    public void moveToDev(HttpServletRequest req, HttpServletResponse resp, @PathVariable String pluginId) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        writeJSON(resp, pluginStoreService.movePluginToDev_NT(pluginId));
    }


    /**
     * Shared by installFromZip and updateFromZip: checks admin rights, writes the upload to disk,
     * hands it to the store service and writes the result or fails.
     */
    private void installStreamAsPlugin(HttpServletRequest req, HttpServletResponse resp, MultipartFile filePart,
            boolean isUpdate) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        logger.info("Uploading " + filePart.getOriginalFilename());
        // The folder is named after the current time in milliseconds, giving each upload its own
        // directory under tmp/plugin-uploads.
        File tmpDir = ApplicationConfigurator.getFileUnsafe("tmp", "plugin-uploads", "" + System.currentTimeMillis());
        try {
            // Commons IO creates the missing parent directories here, so tmpDir need not exist
            // beforehand.
            FileUtils.copyInputStreamToFile(filePart.getInputStream(), new File(tmpDir, "plugin.zip"));

            logger.info("Plugin received, installing it");
            PluginStoreService.InstallationResult ret = pluginStoreService.installUploaded(authCtx, new File(tmpDir, "plugin.zip"), isUpdate, new DKUtils.SmartLogTailBuilder());
            // A failed installation turns its error message into a plain Exception, so no JSON
            // result is written for it.
            if (ret.success) {
                writeJSON(resp, ret);
            } else {
                throw new Exception(ret.errorMessage);
            }
        } finally {
            // Runs on success and on failure, so the uploaded zip never stays in the temporary
            // area.
            FileUtils.deleteDirectory(tmpDir);
        }
    }

    /**
     * Plugin development privilege is enough; the content listing is produced inside the read
     * transaction.
     */
    @AuditedCall(value = {"msgType", "plugindev-get", "pluginId", "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/contents", method = RequestMethod.GET)
    public void listPluginContents(HttpServletRequest req, HttpServletResponse resp, @PathVariable String pluginId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);

            writeJSON(resp, devPluginsService.getDevPluginContent_NT(pluginId));
        }
    }

    /**
     * Returns details of one file inside a dev plugin, addressed by the path that follows details/
     * in the URL.
     */
    @AuditedCall(value = {"msgType", "plugindev-get", "pluginId", "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/details/**", method = RequestMethod.GET)
    public void getFileDetails(HttpServletRequest req, HttpServletResponse resp, @PathVariable String pluginId) throws Exception {
        String itemPath = extractPathFromRequest(req);

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }

        // Details are read under a transaction from the plugin's own transaction provider,
        // separate from the global one used for the privilege check.
        try (Transaction t = devPluginsService.getTransactionProvider(pluginId).beginRead()){
            writeJSON(resp, devPluginsService.getFileDetails(pluginId, itemPath, t));    
        }
    }
    
    /**
     * Streams the raw bytes of one plugin file straight into the response, outside any
     * transaction.
     */
    @AuditedCall(value = {"msgType", "plugindev-get", "pluginId", "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/contents/**", method = RequestMethod.GET)
    public void getPluginContent(HttpServletRequest req, HttpServletResponse resp, @PathVariable String pluginId) throws Exception {
        String itemPath = extractPathFromRequest(req);

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }

        devPluginsService.getRawDevPluginContent_NT(resp, pluginId, itemPath);
    }

    /**
     * The whole request body is read as one string and stored at itemPath, replacing or creating
     * the file; nothing is written back to the caller.
     */
    @AuditedCall(value = {"msgType", "plugindev-edit", "pluginId", "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/contents/**", method = RequestMethod.POST)
    public void setPluginContent(HttpServletRequest req, HttpServletResponse resp, @PathVariable String pluginId) throws Exception {
        String itemPath = extractPathFromRequest(req);

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }

        devPluginsService.setOrAddDevPluginContent_NT(pluginId, itemPath, IOUtils.toString(req.getInputStream()), authCtx);
    }

    /**
     * Same checks as file editing; passes true to addDevPluginContent_NT for the folders route and
     * writes no response body.
     */
    @AuditedCall(value = {"msgType", "plugindev-add-folder", "pluginId", "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/folders/**", method = RequestMethod.POST)
    public void addPluginFolder(HttpServletRequest req, HttpServletResponse resp, @PathVariable String pluginId) throws Exception {
        String itemPath = extractPathFromRequest(req);

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }

        devPluginsService.addDevPluginContent_NT(pluginId, itemPath, true, authCtx);
    }

    /**
     * Removes the file or folder at itemPath in a dev plugin after the development privilege
     * check; no response body is written.
     */
    @AuditedCall(value = {"msgType", "plugindev-delete", "pluginId", "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/contents/**", method = RequestMethod.DELETE)
    public void deletePluginContent(HttpServletRequest req, HttpServletResponse resp, @PathVariable String pluginId) throws Exception {
        String itemPath = extractPathFromRequest(req);

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        
        devPluginsService.removeDevPluginContent_NT(pluginId, itemPath, authCtx);
    }

    /**
     * Admins may read settings of any plugin; others need the develop-plugins permission and the
     * plugin must be a dev plugin.
     */
    @AuditedCall(value = {"msgType", "plugin-get-settings", "pluginId", "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/settings", method = RequestMethod.GET)
    public void getPluginSettings(
            HttpServletRequest req, HttpServletResponse resp, @PathVariable String pluginId,
            @RequestParam(defaultValue="") String projectKey) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            // The cast assumes the auth service returns a DSSAuthCtx; any other AuthCtx type fails
            // here with ClassCastException.
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);

            // && binds tighter than ||, so this reads admin OR (developer AND dev plugin); a
            // non-admin developer asking about a store-installed plugin gets false and is refused.
            boolean allowed = authCtx.isAdmin() || 
                    authCtx.getPermissions().mayDevelopPlugins() && devPluginsService.isPluginDev(pluginId);

            if (!allowed) {
                throw new UnauthorizedException("Action forbidden", "plugin-save-settings");
            }
            // The empty default and a blank value both become null, so an absent projectKey and
            // "projectKey=" are treated alike.
            writeJSON(resp, pluginSettingsAccessService.get(authCtx, pluginId, StringUtils.defaultIfBlank(projectKey, null)));
        }
    }
    
    /**
     * Same permission rule as getPluginSettings, but the save happens inside a write transaction
     * that is committed at the end.
     */
    @AuditedCall(value = {"msgType", "plugin-set-settings", "pluginId", "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/settings", method = {RequestMethod.POST, RequestMethod.PUT})
    public void savePluginSettings(
            HttpServletRequest req, HttpServletResponse resp, @PathVariable String pluginId,
            @RequestParam(defaultValue="") String projectKey) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);

            boolean allowed = authCtx.isAdmin() || 
                    authCtx.getPermissions().mayDevelopPlugins() && devPluginsService.isPluginDev(pluginId);

            if (!allowed) {
                throw new UnauthorizedException("Action forbidden", "plugin-save-settings");
            }
            PluginSettingsAccessService.PluginUISettings settings = getRequestBodyAs(req,  PluginSettingsAccessService.PluginUISettings.class);
            // projectKey is passed as received, so an absent parameter arrives as an empty string
            // rather than null as in getPluginSettings.
            writeJSON(resp, pluginSettingsAccessService.save(authCtx, pluginId, projectKey, settings));
            // The commit runs only after the save and the JSON write succeed; an exception before
            // it leaves the transaction closed without commit.
            t.commit("Saved settings on plugin " + pluginId);
        }
    }
    
    /**
     * Requires UPDATE privilege on the plugin's named code env, then starts the update through the
     * service for the current node type.
     */
    @AuditedCall(value = {"msgType", "plugin-update-code-env", "pluginId", "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/code-env/actions/update", method = RequestMethod.POST)
    public void updateCodeEnv(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String pluginId) throws Exception {
        // Preliminary checks
        String codeEnvName;
        CodeEnvModel.EnvLang codeEnvLang;
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            // Both the env name and its language are read inside the read transaction because the
            // privilege check below needs them.
            codeEnvName = pluginsRegistry.getSettings(pluginId).codeEnvName;
            codeEnvLang = pluginsRegistry.getInstalledDesc(pluginId).codeEnvLang;
            permissionsService.checkCodeEnvPrivileges(authCtx, codeEnvLang, codeEnvName, Privileges.CodeEnvLevelPrivilegeType.UPDATE);
        }
        // A blank env name is rejected only after the privilege check, so an unauthorised caller
        // gets the permission error first.
        if (StringUtils.isBlank(codeEnvName)) {
            throw new CodedException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_WITHOUT_CODEENV, "The plugin " + pluginId + " doesn't specify a code env, cannot update");
        }
        // The env definition lives in the plugin folder under code-env/ plus the language's folder
        // name.
        File envFolder = DKUFileUtils.build(pluginsRegistry.getActualPluginFolder(pluginId), "code-env", codeEnvLang.getFolderName());
        // Only automation and design nodes are handled; any other node type throws an Error.
        switch(ApplicationConfigurator.getNodeType()) {
            case AUTOMATION:
                writeJSON(resp, automationNodeEnvsService.startUpdatePluginEnv(authCtx, codeEnvLang, codeEnvName, envFolder, new CodeEnvModel.CodeEnvUpdateSettings(), pluginId));
                break;
            case DESIGN:
                writeJSON(resp, designNodeEnvsService.startUpdatePluginEnv(authCtx, codeEnvLang, codeEnvName, envFolder, new CodeEnvModel.CodeEnvUpdateSettings(), pluginId));
                break;
            default:
                throw new Error("unreachable");
        }
    }    
        
    /**
     * Requires the create-code-env privilege; the request body describes the env and its type
     * depends on the plugin's declared language.
     */
    @AuditedCall(value = {"msgType", "plugin-create-code-env", "pluginId", "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/code-env/actions/create", method = RequestMethod.POST)
    public void createCodeEnv(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String pluginId) throws Exception {    
        CodeEnvModel.EnvLang codeEnvLang;
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx =  authService.getTicketOrKey(req);
            // The Mand lookup is used here, while updateCodeEnv uses getInstalledDesc.
            codeEnvLang = pluginsRegistry.getInstalledDescMand(pluginId).codeEnvLang;
            permissionsService.checkCreateCodeEnvPrivilege(authCtx);
        }
        if (codeEnvLang == null) {
            throw new CodedException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_WITHOUT_CODEENV,
                    "The plugin " + pluginId + " doesn't specify a code env, cannot create it");
        }
        final CodeEnvModel.AbstractEnvDesc envDesc;
        // Python plugins take a PythonEnvDesc body and R plugins an REnvDesc; any other language
        // throws an Error.
        if (codeEnvLang == CodeEnvModel.EnvLang.PYTHON) {
            envDesc = getRequestBodyAs(req, CodeEnvModel.PythonEnvDesc.class);
        } else if (codeEnvLang == CodeEnvModel.EnvLang.R) {
            envDesc = getRequestBodyAs(req, CodeEnvModel.REnvDesc.class);
        } else {
            throw new Error("unreachable");
        }
        // For plugin "foo" this gives "plugin_foo_managed" when the deployment mode is
        // PLUGIN_MANAGED and "plugin_foo_non_managed" for any other mode.
        String initialEnvName = "plugin_" + pluginId + "_" + (envDesc.deploymentMode == CodeEnvModel.CodeEnvDeploymentMode.PLUGIN_MANAGED ? "managed" : "non_managed");
        // Every existing env name is registered as already used before the initial name is
        // transmogrified.
        StringTransmogrifier st = new StringTransmogrifier();
        for (String name : CodeEnvUtilsBase.getEnvNamesSet()) {
            st.addAlreadyTransmogrified(name);
        }
        String envName = st.transmogrify(initialEnvName);
        File envFolder = DKUFileUtils.build(pluginsRegistry.getActualPluginFolder(pluginId), "code-env", codeEnvLang.getFolderName());
        // The prepared directory is passed to startImportEnv in both of its directory arguments.
        File unzipDir = CodeEnvUtilsBase.preparePluginImport(envFolder, codeEnvLang, envDesc, availablePythonInterpretersService.getAvailablePythonInterpreters());
        switch(ApplicationConfigurator.getNodeType()) {
        case AUTOMATION:
            writeJSON(resp, automationNodeEnvsService.startImportEnv(authCtx, authCtx.getIdentifier(), envDesc.deploymentMode, envName, codeEnvLang, unzipDir, unzipDir, new CodeEnvModel.CodeEnvUpdateSettings()));
            break;
        case DESIGN:
            writeJSON(resp, designNodeEnvsService.startImportEnv(authCtx, authCtx.getIdentifier(), envDesc.deploymentMode, envName, codeEnvLang, unzipDir, unzipDir, new CodeEnvModel.CodeEnvUpdateSettings()));
            break;
        default:
            throw new Error("unreachable");
    }
    }
    
    /**
     * Dev plugins' usages are open to admins and plugin developers, other plugins' usages to
     * admins only; projectKey is optional and may be null.
     */
    @AuditedCall(value = {"msgType", "plugin-list-usages", "pluginId", "${pluginId}", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/{pluginId}/actions/listUsages", method = RequestMethod.GET)
    public void listUsages(
            HttpServletRequest request, HttpServletResponse response, @PathVariable String pluginId,
            @RequestParam(required=false) String projectKey) throws Exception {
        DSSAuthCtx authCtx;
        
        // The descriptor is fetched before authentication and outside any transaction, since its
        // origin decides which check applies.
        InstalledPluginDesc installedDesc = PluginsController.getInstalledPluginDesc(pluginsRegistry, pluginId);
        
        try(Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(request);
            // Usages of dev plugins are only accessible by admins and plugin developers
            // Usages of non-dev plugins are only accessible by admins
            if (installedDesc.origin == InstalledPluginDesc.PluginOrigin.DEV) {
                if (!authCtx.isAdmin() && !authCtx.getPermissions().mayDevelopPlugins()) {
                    throw new DKUSecurityException("Restricted to admins and plugin developers");
                }
            } else {
                permissionsService.checkAdmin(authCtx);
            }
        }
        
        // The usage scan runs after the read transaction has closed.
        writeJSON(response, pluginUsagesInspector.getUsages(authCtx, projectKey, pluginId));
    }

    /**
     * Deletes a plugin after the same origin-based permission check as listUsages; unless force is
     * set, a plugin with usages or unresolved types is kept.
     */
    @AuditedCall(value = {"msgType", "plugin-delete", "pluginId", "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/actions/delete", method = RequestMethod.POST)
    public void delete(
            HttpServletRequest request, HttpServletResponse response, @PathVariable String pluginId
            ) throws Exception {
        DSSAuthCtx authCtx;
        
        InstalledPluginDesc installedDesc = PluginsController.getInstalledPluginDesc(pluginsRegistry, pluginId);
        
        try(Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(request);
            // Dev plugins may only be deleted by admins and plugin developers
            // Non-dev plugins may only be deleted by admins
            if (installedDesc.origin == InstalledPluginDesc.PluginOrigin.DEV) {
                if (!authCtx.isAdmin() && !authCtx.getPermissions().mayDevelopPlugins()) {
                    throw new DKUSecurityException("Restricted to admins and plugin developers");
                }
            } else {
                permissionsService.checkAdmin(authCtx);
            }
        }
        
        // Checked after the permission check, so an unauthorised caller is refused before any
        // deletability error.
        PluginValidatorHelper.checkDeletablePlugin(installedDesc);
        
        DeleteParams params = getRequestBodyAs(request, DeleteParams.class);
        // Without force, usages are gathered with a null project key; any usage, or any type that
        // could not be resolved during the scan, blocks deletion with the same error code.
        if (!params.force) {
            PluginUsagesInspector.PluginUsages usages = pluginUsagesInspector.getUsages(authCtx, null, pluginId);
            if (!usages.usages.isEmpty()) {
                throw new CodedException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_USED_PLUGIN_DELETION, "The plugin " + pluginId + " is used; its deletion may be forced");
            }
            if (!usages.missingTypes.isEmpty()) {
                throw new CodedException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_USED_PLUGIN_DELETION, "Types were missing when looking for usages of the plugin " + pluginId + "; its deletion may be forced");
            }
        }
        
        // Reached directly when force is true, skipping the usage scan entirely.
        writeJSON(response, pluginStoreService.remove(pluginId, authCtx));
    }
    
    /**
     * Body of the delete action; a body without force leaves it false, so usage checks run.
     */
    public static class DeleteParams {
        public boolean force = false;
    }
    
    /**
     * Shared "dku.plugins" logger, used here only to trace zip uploads.
     */
    private static Logger logger = Logger.getLogger("dku.plugins");
}
