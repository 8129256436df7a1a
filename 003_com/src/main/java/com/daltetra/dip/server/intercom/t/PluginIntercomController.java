/*
 * Serves internal HTTP endpoints that plugin code calls back into: library folder lookup, ML
 * plugin file download and usage listing, plugin version, plugin element settings resolution and
 * credential refresh. Several handlers first identify the caller through a mandatory API ticket
 * read from the request, then do registry or permission lookups inside a read transaction, and
 * reply through writeJSON from the base class. Settings resolution has two steps: the caller's
 * auth context, project key, plugin id and parameter list are worked out first, then
 * PluginSettingsResolver combines them with the element config. The credential refresh refuses
 * webapp callers and checks the right to use the preset before asking the credential service for a
 * new token.
 */
package com.daltetra.dip.server.intercom.t;

import com.daltetra.dip.analysis.ml.MLPluginsService;
import com.daltetra.dip.analysis.model.core.PreTrainModelingParams;
import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.cluster.ClusterRegistry;
import com.daltetra.dip.cluster.PythonPluginClusterHandler;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.scheduler.runnables.DSSRunnableRegistry;
import com.daltetra.dip.scheduler.runnables.DSSRunnableThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.PublicAPIKeyAuthService;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.security.model.OAuth2Client;
import com.daltetra.dip.security.model.PluginCredentialRequestService;
import com.daltetra.dip.security.model.ProjectScopePublicAPIKey;
import com.daltetra.dip.security.model.PublicAPIKey;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.controllers.PluginsController;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppMeta;
import com.daltetra.dip.webapps.WebAppRegistry;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.webapps.backend.WebAppBackendRunner;
import com.daltetra.dip.webapps.plugins.CustomWebAppMeta;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.Instant;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Spring registers this as a controller and fills every field below by injection, so the handlers
 * work only on a container-built instance.
 */
@Controller
public class PluginIntercomController extends DIPInternalControllerBase {
    @Autowired
    TransactionService transactionService;
    @Autowired
    IPluginsRegistryService pluginsRegistryService;
    @Autowired
    PublicAPIKeyAuthService publicAPIKeyAuthService;
    @Autowired
    TicketAuthService ticketAuthService;
    @Autowired
    PermissionsService permissionsService;
    @Autowired
    WebAppsService webAppsService;
    @Autowired
    AuthCtxCreationService authCtxCreationService;
    @Autowired
    MLPluginsService mlPluginsService;
    @Autowired
    PluginCredentialRequestService pluginCredentialRequestService;

    @AuditNotNeeded
    @RequestMapping("/api/tintercom/plugins/get-lib-folders")
    public void getLibFolders(HttpServletRequest req,
                              HttpServletResponse resp,
                              @RequestParam String pluginId) throws Exception {
        // The safe-code check has its own try block, so the transaction and the ticket usage are
        // both closed before the registry lookup below runs; a ticket context without safe-code
        // permission stops the request with a SecurityException.
        try (Transaction t = transactionService.beginRead();
             APITicketService.TicketUsage tu = ticketAuthService.getAndUseMandTicket(req);) {
            if (!tu.getAuthCtx().isSafeCodeAllowed()) {
                throw new SecurityException("You are not allowed to use code-related functions");
            }
        }
        InstalledPluginDesc installedDesc = pluginsRegistryService.getInstalledDesc(pluginId);
        // A null installed descriptor means the plugin is not installed, which is reported as a
        // coded error instead of an empty reply.
        if (installedDesc == null) {
            throw new CodedException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_NOT_INSTALLED, "Plugin " +
                    pluginId + " not found");
        } else {
            // Reached only once the plugin is known to be installed.
            writeJSON(resp, new PluginsController.LibFolders(pluginsRegistryService, pluginId));
        }
    }

    @AuditedCall({"msgType", "plugins-get-ml-plugin-files", "pluginId", "${pluginId}", "elementId", "${elementId}"})
    @RequestMapping("/api/tintercom/plugins/get-ml-plugin-files")
    public void getMlPluginFiles(HttpServletRequest req,
                                 HttpServletResponse resp,
                                 @RequestParam String pluginId,
                                 @RequestParam String elementId) throws Exception {

        // The ticket usage stays open for the whole call, so it spans the time the service writes
        // the plugin files into the response.
        try (APITicketService.TicketUsage ticketUsage = ticketAuthService.getAndUseMandTicket(req)) {
            mlPluginsService.downloadMlPlugins(pluginId, elementId, resp);
        }
    }

    @AuditedCall({"msgType", "plugins-get-used-plugins", "modeling_params", "${modeling_params}"})
    @RequestMapping("/api/tintercom/plugins/get-used-plugins")
    public void getMlUsedPlugins(HttpServletResponse resp, @RequestParam String modeling_params) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // The modeling parameters arrive as a JSON string in a request parameter and are
            // parsed into PreTrainModelingParams before asking which plugins they use.
            PreTrainModelingParams modeling = JSON.parse(modeling_params, PreTrainModelingParams.class);
            writeJSON(resp, mlPluginsService.getUsedPlugins(modeling));
        }
    }

    @AuditedCall({"msgType", "plugins-get-plugin-version", "pluginId", "${pluginId}"})
    @RequestMapping("/api/tintercom/plugins/get-plugin-version")
    public void getMlPluginVersion(HttpServletResponse resp, @RequestParam String pluginId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // Only the version field of the descriptor is written, as a bare JSON value.
            writeJSON(resp, pluginsRegistryService.getDesc(pluginId).version);
        }
    }

    /**
     * Resolves the settings of a plugin element for the caller of the API ticket.
     * When plugin-level config is part of the result, the caller must be admin of the plugin.
     */
    @AuditNotNeeded
    @RequestMapping("/api/tintercom/plugins/get-plugin-settings")
    public void getPluginSettings(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam() String projectKey,
            @RequestParam("params") String paramsData,
            @RequestParam("elementConfig") String elementConfigData,
            @RequestParam String pluginId) throws Exception {

        // A TypeToken subclass is needed so Gson keeps the element type of the generic list, which
        // a plain List class literal would lose.
        List<ParamDesc> params = JSON.parse(paramsData, new TypeToken<List<ParamDesc>>() {
        });
        JsonObject elementConfig = JSON.parse(elementConfigData, JsonObject.class);
        try (APITicketService.TicketUsage tu = ticketAuthService.getAndUseMandTicket(req)) {
            AuthCtx authCtx = tu.getAuthCtx();
            // Settings are resolved before any privilege check, and the result decides whether a
            // check is made at all.
            PluginSettingsResolver.ResolvedSettings pluginSettings = new PluginSettingsResolver(authCtx, projectKey)
                    .getPluginSettings(params, elementConfig, pluginId);
            // A null or empty plugin config skips the admin check, so a result with only
            // element-level values needs nothing beyond a valid ticket.
            if (pluginSettings.pluginConfig != null && !pluginSettings.pluginConfig.entrySet().isEmpty()) {
                // The admin check opens its own read transaction because this handler holds none
                // while resolving.
                try (Transaction t = transactionService.beginRead()) {
                    permissionsService.checkPluginPrivileges(tu.getAuthCtx(), pluginId, Privileges.PluginLevelPrivilegeType.ADMIN);
                }
            }

            writeJSON(resp, pluginSettings);
        }
    }

    /**
     * Resolves the settings of a plugin element on the server side, with the plugin and params taken from the caller's context.
     * Accepted callers:
     *  - an API ticket of a macro, for a python cluster element of the same plugin
     *  - an API ticket of a webapp backend, for that plugin webapp
     *  - a project-scoped public API key tied to a running plugin webapp
     */
    @AuditNotNeeded
    @RequestMapping("/api/tintercom/plugins/get-resolved-settings")
    public void getResolvedSettings(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam(required = false) String elementType,
            @RequestParam("elementConfig") String elementConfigData) throws Exception {

        // The element config is parsed before the caller is identified, so malformed JSON fails
        // the request first.
        JsonObject elementConfig = JSON.parse(elementConfigData, JsonObject.class);

        // Each branch below that does not throw assigns all four of these values; the resolver
        // call after the transaction needs every one of them.
        AuthCtx authCtx;

        String projectKey;
        String pluginId;
        List<ParamDesc> params;

        // All caller identification runs inside one read transaction; resolution itself runs after
        // it closes.
        try (Transaction t = transactionService.beginRead()) {
            // The presence of the API ticket header selects ticket authentication; otherwise the
            // request must carry a public API key.
            if (req.getHeader("x-dku-apiticket") != null) {
                try (APITicketService.TicketUsage tu = ticketAuthService.getAndUseMandTicket(req)) {
                    authCtx = tu.getAuthCtx();
                    // The ticket payload tells what the ticket was issued for: a runnable thread
                    // is treated as a macro, a webapp backend runner as a webapp, and any other
                    // payload is refused.
                    if (tu.getTicket().getPayload() instanceof DSSRunnableThread) {
                        if (StringUtils.isBlank(elementType))
                            throw new DKUSecurityException("Can't get settings for macro without specifying the target component type");
                        // A macro ticket can only resolve settings of a python cluster element
                        if (!elementType.startsWith("pycluster_")) {
                            throw new DKUSecurityException("Can't get settings for macro for a " + elementType);
                        }
                        // The registry entry for the pycluster_ type is cast to a Python plugin
                        // cluster meta; its loaded descriptor supplies the owning plugin id and
                        // the parameter list.
                        PythonPluginClusterHandler.PythonPluginClusterMeta meta = (PythonPluginClusterHandler.PythonPluginClusterMeta) ClusterRegistry.getMeta(elementType);
                        // Macro-side resolution carries no project, so the resolver gets a null
                        // project key.
                        projectKey = null;
                        pluginId = meta.getLoadedDesc().getOwnerPluginId();
                        params = meta.getLoadedDesc().getParams();
                        // The macro's owning plugin is found through its runnable type; if it
                        // differs from the cluster's plugin the request is refused, so a macro
                        // reads settings only for clusters of its own plugin.
                        String runnableType = ((DSSRunnableThread) tu.getTicket().getPayload()).getRunnableType();
                        String macroPluginId = DSSRunnableRegistry.getMeta(runnableType).getLoadedDesc().getOwnerPluginId();
                        if (!StringUtils.equals(pluginId, macroPluginId))
                            throw new DKUSecurityException(
                                    "Can't get settings for macro of a different plugin : macro=" + macroPluginId + " element=" + pluginId);
                    } else if (tu.getTicket().getPayload() instanceof WebAppBackendRunner) {
                        // For a webapp backend ticket the project comes from the webapp itself,
                        // and the ticket's context still needs READ_CONF on that project.
                        WebApp wa = ((WebAppBackendRunner) tu.getTicket().getPayload()).getWebApp();
                        projectKey = wa.projectKey;
                        String webAppId = wa.id;
                        permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                        WebAppMeta meta = WebAppRegistry.getMeta(wa.type);
                        // Only custom webapp metas carry an owning plugin and a parameter list;
                        // any other webapp type is rejected.
                        if (meta instanceof CustomWebAppMeta) {
                            CustomWebAppMeta cmeta = (CustomWebAppMeta) meta;
                            pluginId = cmeta.getOwnerPluginId();
                            params = cmeta.getLoadedDesc().getParams();
                        } else {
                            throw new IllegalArgumentException("Virtual webapp " + projectKey + "." + webAppId + " is not a plugin webapp");
                        }
                    } else {
                        throw new DKUSecurityException("API Ticket doesn't belong to a webapp or a cluster action (" + tu.getTicket().getPayload() + ")");
                    }
                }
            } else {
                // Without a ticket, the key must be project-scoped and must name a webapp in
                // onBehalf; each failed condition has its own error.
                PublicAPIKey key = publicAPIKeyAuthService.getKey(req);
                if (!(key instanceof ProjectScopePublicAPIKey)) {
                    throw new DKUSecurityException("API Key isn't project-scoped");
                }
                ProjectScopePublicAPIKey psKey = (ProjectScopePublicAPIKey) key;
                if (StringUtils.isBlank(psKey.onBehalf)) {
                    throw new DKUSecurityException("API Key isn't tied to a webapp");
                }
                // The webapp is looked up by the key's project and its onBehalf id; null means no
                // such webapp was found.
                WebApp wa = webAppsService.getOrNullUnsafe_noCode(psKey.projectKey, psKey.onBehalf);
                if (wa == null) {
                    throw new DKUSecurityException("API Key isn't tied to a running webapp");
                }
                // The auth context belongs to the webapp's last author rather than to the key, so
                // the READ_CONF check and the resolution below use that user's rights.
                authCtx = authCtxCreationService.create(wa.creationTag.getLastAuthor());
                projectKey = wa.projectKey;
                String webAppId = wa.id;

                permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                WebAppMeta meta = WebAppRegistry.getMeta(wa.type);
                if (meta instanceof CustomWebAppMeta) {
                    CustomWebAppMeta cmeta = (CustomWebAppMeta) meta;
                    pluginId = cmeta.getOwnerPluginId();
                    params = cmeta.getLoadedDesc().getParams();
                } else {
                    throw new IllegalArgumentException("Virtual webapp " + projectKey + "." + webAppId + " is not a plugin webapp");
                }
            }
        }

        // Runs outside the transaction with whichever auth context, project, plugin and params the
        // chosen branch set; the project key is null for the macro case.
        PluginSettingsResolver.ResolvedSettings pluginSettings = new PluginSettingsResolver(authCtx, projectKey)
                .getPluginSettings(params, elementConfig, pluginId);
        writeJSON(resp, pluginSettings);
    }

    @AuditedCall({"msgType", "plugin-refresh-credentials", "pluginId", "${pluginId}", "parameterSetId",
            "${parameterSetId}", "presetId", "${presetId}", "paramName", "${paramName}"})
    @RequestMapping("/api/tintercom/plugins/auth/refresh-credentials")
    public void refreshCredentials(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam(name = "plugin_id") String pluginId,
            @RequestParam(name = "parameter_set_id") String parameterSetId,
            @RequestParam(name = "preset_id") String presetId,
            @RequestParam(name = "parameter_name") String paramName) throws Exception {

        // Calls without a ticket header, which would authenticate by public API key, are refused
        // before any ticket lookup, with the same webapp message as below.
        if (req.getHeader("x-dku-apiticket") == null) {
            throw new DKUSecurityException("WebApps do not support credentials refresh.");
        }

        final AuthCtx authCtx;
        // Webapp backend tickets are refused as well; the auth context is captured and the ticket
        // usage closed before the preset check and the refresh run.
        try (APITicketService.TicketUsage tu = ticketAuthService.getAndUseMandTicket(req)) {
            if (tu.getTicket().getPayload() instanceof WebAppBackendRunner) {
                throw new DKUSecurityException("WebApps do not support credentials refresh.");
            }
            authCtx = tu.getAuthCtx();
        }

        PluginCredentialRequestService.PluginCredentialRequestInfo credentialRequestInfo = new PluginCredentialRequestService.PluginCredentialRequestInfo(
                pluginId,
                parameterSetId,
                presetId,
                paramName
        );

        // An empty route param value is passed, so the check is not contextual
        boolean canUsePreset = permissionsService.hasPluginPresetPrivilege(
                authCtx,
                credentialRequestInfo.pluginId,
                "",
                credentialRequestInfo.presetId,
                credentialRequestInfo.paramSetId,
                Privileges.PluginPresetLevelPrivilegeType.USE);

        // The refusal message lists preset, parameter set, plugin and auth context, in that order.
        if (!canUsePreset) {
            throw new DKUSecurityException(String.format(
                    "Preset '%s' of parameter set '%s' from plugin '%s' cannot be used by '%s'",
                    credentialRequestInfo.presetId,
                    credentialRequestInfo.paramSetId,
                    credentialRequestInfo.pluginId,
                    authCtx
            ));
        }

        // Only the access token, id token and soft expiry time of the refresh result are passed
        // back to the caller.
        OAuth2Client.AccessTokenResult result = pluginCredentialRequestService.refreshCredentials(authCtx, credentialRequestInfo);
        writeJSON(resp, new PluginCredentialRefreshResult(result.getAccessToken(), result.getIdToken(), result.getSoftAccessTokenExpiryTime()));
    }

    /**
     * JSON reply of the credential refresh; the SerializedName annotations set the snake_case keys
     * written to the response, and the id token and expiry may be null.
     */
    public static class PluginCredentialRefreshResult {
        @SerializedName("access_token")
        public String accessToken;

        @SerializedName("id_token")
        public @Nullable String idToken;

        @SerializedName("access_token_expiry_time_utc")
        public @Nullable String accessTokenExpiryTime;

        /**
         * Leaves every field null.
         */
        public PluginCredentialRefreshResult() {
        }

        public PluginCredentialRefreshResult(String accessToken, @Nullable String idToken, @Nullable Instant expiryTimeUtc) {
            this.accessToken = accessToken;
            this.idToken = idToken;
            // Instant.toString yields ISO-8601 text in UTC ending in Z; a null expiry stays null
            // instead of becoming text.
            this.accessTokenExpiryTime = expiryTimeUtc != null ? expiryTimeUtc.toString() : null;
        }
    }
}
