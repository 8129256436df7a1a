/*
 * Exposes one POST endpoint that runs a named action of a named plugin against an artifact. The
 * plugin and action ids come from the URL path, and the artifact id and optional JSON params come
 * from request parameters. The handler resolves the caller in a short read transaction, hands
 * everything to the plugins registry service and writes that service's result as JSON.
 */
package com.daltetra.gh.core.controllers;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.services.plugins.IPluginsRegistryService;
import com.daltetra.gh.security.auth.UIAuthService;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/api/plugins")
public class PluginsController extends DIPInternalControllerBase {
    @Autowired 
    private TransactionService transactionService;
    @Autowired
    private UIAuthService authService;
    @Autowired
    private IPluginsRegistryService pluginsRegistryService;

    /**
     * The annotation names all three identifiers, so the audit fields show which plugin, action
     * and artifact a run involved.
     */
    @AuditedCall({"msgType", "plugin-action-run", "pluginId", "${pluginId}", "actionId", "${actionId}", "artifactId", "${artifactId}"})
    @RequestMapping(value="/{pluginId}/actions/{actionId}/run", method=RequestMethod.POST)
    @GovernAction(ActionType.PLUGIN_ACTION_RUN)
    public void runAction(final HttpServletRequest req, final HttpServletResponse resp, 
    		@PathVariable String pluginId, 
    		@PathVariable String actionId, 
    		@RequestParam String artifactId, 
    		@RequestParam(required=false) JsonObject params) throws Exception {
        // params is optional: when the request omits it, Spring binds null, and that null is
        // passed unchanged to runAction.
        AuthCtx authCtx;
        // The transaction covers only the user lookup and is closed before the plugin action runs.
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        writeJSON(resp, pluginsRegistryService.runAction(authCtx, pluginId, actionId, artifactId, params));
    }
}
