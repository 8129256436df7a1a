/*
 * Exposes one POST endpoint that runs a named action of a named plugin. The JSON body becomes the
 * action's parameters, and the service's result is written back as JSON. Auditing comes only from
 * the annotation, whose placeholders pick up the two path variables.
 */
package com.daltetra.gh.core.publicapi;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.services.plugins.IPluginsRegistryService;
import com.daltetra.gh.security.auth.MetaAuthService;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/publicapi/plugins")
public class PublicAPIPluginsController extends PublicAPIControllerBase {
    @Autowired
    private MetaAuthService authService;
    @Autowired
    private IPluginsRegistryService pluginsRegistryService;

    @AuditedCall({ "msgType", "plugin-action-run", "pluginId", "${pluginId}", "actionId", "${actionId}" })
    @RequestMapping(value = "/{pluginId}/actions/{actionId}/run", method = RequestMethod.POST)
    @GovernAction(ActionType.PLUGIN_ACTION_RUN)
    public void runAction(HttpServletRequest req, HttpServletResponse resp,
                                  @PathVariable String pluginId,
                                  @PathVariable String actionId) throws Exception {
        // The body is parsed before auth is resolved, the reverse of the DSS handlers. It stays a
        // raw JsonObject with no fixed schema at this layer.
        JsonObject params = getRequestBodyAs(req, JsonObject.class);
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        // Passes the caller's context, both path segments and the body to the service, with the
        // fourth argument as null. The result is serialized directly as the response.
        writeJSON(resp, pluginsRegistryService.runAction(authCtx, pluginId, actionId, null, params));
    }
}
