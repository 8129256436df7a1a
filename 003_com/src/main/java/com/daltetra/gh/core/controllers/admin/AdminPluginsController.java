/*
 * Exposes admin endpoints that list loaded plugins, run one plugin's install script, reload all
 * plugins and upload a plugin zip. Each handler resolves the calling user in a short read
 * transaction, closes it, and passes the AuthCtx to IAdminPluginsService. The list and upload
 * handlers both convert the service result with UIPluginsList.build, so the client receives the
 * same response shape from either.
 */
package com.daltetra.gh.core.controllers.admin;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.plugins.UIPluginsList;
import com.daltetra.gh.core.models.plugins.install.PluginInstallScriptRun;
import com.daltetra.gh.core.services.plugins.IAdminPluginsService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class AdminPluginsController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private IAdminPluginsService pluginsService;

    @AuditedCall({"msgType", "admin-plugin-list"})
    @RequestMapping(value = "/api/admin/plugins/list", method = RequestMethod.GET)
    @ResponseBody
    public UIPluginsList listPlugins(HttpServletRequest req) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return UIPluginsList.build(pluginsService.getLoadedPlugins(authCtx));
    }

    /**
     * force is false when the parameter is absent, and what it changes is left to the service. The
     * audit annotation records the pluginId request parameter through its placeholder.
     */
    @AuditedCall({"msgType", "plugin-install-scripts", "pluginId", "${pluginId}"})
    @RequestMapping(value = "/api/admin/plugins/install", method = RequestMethod.POST)
    @GovernAction(ActionType.PLUGIN_INSTALL_SCRIPT_RUN)
    @ResponseBody
    public PluginInstallScriptRun runInstallScript(HttpServletRequest req,
                                        @RequestParam String pluginId,
                                        @RequestParam(required = false, defaultValue = "false") boolean force
    ) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return pluginsService.runInstallScript(authCtx, pluginId, force);
    }

    @AuditedCall({"msgType", "plugin-reload-all"})
    @RequestMapping(value = "/api/admin/plugins/reload", method = RequestMethod.POST)
    @GovernAction(ActionType.PLUGIN_RELOAD_ALL)
    @ResponseBody
    public InfoMessage.InfoMessages reloadPlugins(HttpServletRequest req) throws Exception {
        // Reloading takes no plugin id, and the service's messages are returned to the client as
        // they are.
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return pluginsService.reloadPlugins(authCtx);
    }

    /**
     * Upload is audited inline, and the success event carries no details. Any failure, including
     * one from building the list, is audited and then rethrown unchanged.
     */
    @AuditInline
    @RequestMapping(value = "/api/admin/plugins/upload", method = RequestMethod.POST)
    @GovernAction(ActionType.PLUGIN_UPLOAD)
    @ResponseBody
    public UIPluginsList uploadPluginZip(HttpServletRequest req, @RequestParam("file") MultipartFile file) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // The response is built from what uploadPluginZip returns, so the client receives a
            // plugin list in the same round trip as the upload.
            UIPluginsList uiPluginsList = UIPluginsList.build(pluginsService.uploadPluginZip(authCtx, file));
            auditTrailService.generic("plugin-upload").emit();
            return uiPluginsList;
        } catch (Exception e) {
            auditTrailService.failure("plugin-upload", e).emit();
            throw e;
        }
    }
}
