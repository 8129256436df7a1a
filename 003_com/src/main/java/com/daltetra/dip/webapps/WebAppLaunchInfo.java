/*
 * Gathers what a web app backend needs at launch: code env name, configs, library and resource
 * folders, plugin id and backend id. create branches on the type's meta. Plugin-provided custom
 * types get expanded plugin settings, plugin folders and no project libraries. Built-in types use
 * project libraries and pick a code env from their params' env selection.
 */
package com.daltetra.dip.webapps;

import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.webapps.bokeh.BokehWebAppMeta;
import com.daltetra.dip.webapps.dash.DashWebAppMeta;
import com.daltetra.dip.webapps.plugins.CustomWebAppMeta;
import com.daltetra.dip.webapps.plugins.CustomWebAppsService;
import com.daltetra.dip.webapps.shiny.ShinyWebAppMeta;
import com.daltetra.dip.webapps.standard.StandardWebAppMeta;
import com.daltetra.dip.webapps.streamlit.StreamlitWebAppMeta;
import com.google.gson.JsonObject;

import java.io.IOException;

public class WebAppLaunchInfo {
    /**
     * config and pluginConfig are set only for custom web apps and stay null for built-in types.
     */
    public JsonObject config;
    public JsonObject pluginConfig;
    public boolean useProjectLibs;
    /**
     * Null for a built-in type whose params class matches none of the checked classes.
     */
    public String envName;
    public String pythonLibFolder;
    public String resourceFolder;
    public String pluginId;
    public String backendId;

    public static WebAppLaunchInfo create(AuthCtx authCtx, WebApp webApp, String backendId) throws IOException, DKUSecurityException {
        WebAppLaunchInfo ret = new WebAppLaunchInfo();
        ret.backendId = backendId;
        WebAppMeta meta = WebAppRegistry.getMeta(webApp.type);
        if (meta instanceof CustomWebAppMeta) {
            CustomWebAppMeta cmeta = (CustomWebAppMeta) meta;
            // Fetched from the Spring context because create is static.
            CustomWebAppsService customWebAppsService = SpringUtils.getBean(CustomWebAppsService.class);

            ret.envName = getCustomWebAppCodeEnvName(webApp, cmeta);

            // Settings are expanded under the caller's auth context against the web app's stored
            // config.
            PluginSettingsResolver.ResolvedSettings expandedPluginSettings = customWebAppsService.getExpandedPluginSettings(meta.getType(), authCtx,  webApp.projectKey, webApp.config);
            ret.config = expandedPluginSettings.config;
            ret.pluginConfig = expandedPluginSettings.pluginConfig;

            ret.useProjectLibs = false;
            ret.pythonLibFolder = customWebAppsService.getPythonLibFolder(meta.getType());
            ret.resourceFolder = customWebAppsService.getResourceFolder(meta.getType());
            ret.pluginId = cmeta.getOwnerPluginId();
        } else {
            ret.useProjectLibs = true;
            ret.pythonLibFolder = null;
            ret.resourceFolder = null;
            ret.config = null;
            ret.pluginConfig = null;
            ret.pluginId = null;
            // isAssignableFrom also matches subclasses, and the first matching branch wins; Shiny
            // selects an R env while the other four select a Python env.
            if (StandardWebAppMeta.StandardWebAppParams.class.isAssignableFrom(meta.getParamsClass())) {
                ret.envName = new CodeEnvSelector()
                        .selectForPythonRecipe(webApp.projectKey, webApp.getParamsAs(StandardWebAppMeta.StandardWebAppParams.class).envSelection);
            } else if (ShinyWebAppMeta.ShinyWebAppParams.class.isAssignableFrom(meta.getParamsClass())) {
                ret.envName = new CodeEnvSelector()
                        .selectForRRecipe(webApp.projectKey, webApp.getParamsAs(ShinyWebAppMeta.ShinyWebAppParams.class).envSelection);
            } else if (BokehWebAppMeta.BokehWebAppParams.class.isAssignableFrom(meta.getParamsClass())) {
                ret.envName = new CodeEnvSelector()
                        .selectForPythonRecipe(webApp.projectKey, webApp.getParamsAs(BokehWebAppMeta.BokehWebAppParams.class).envSelection);
            } else if (DashWebAppMeta.DashWebAppParams.class.isAssignableFrom(meta.getParamsClass())) {
                ret.envName = new CodeEnvSelector()
                        .selectForPythonRecipe(webApp.projectKey, webApp.getParamsAs(DashWebAppMeta.DashWebAppParams.class).envSelection);
            } else if (StreamlitWebAppMeta.StreamlitWebAppParams.class.isAssignableFrom(meta.getParamsClass())) {
                ret.envName = new CodeEnvSelector()
                        .selectForPythonRecipe(webApp.projectKey, webApp.getParamsAs(StreamlitWebAppMeta.StreamlitWebAppParams.class).envSelection);
            } else {
                ret.envName = null;
            }
        }
        return ret;
    }

    static String getCustomWebAppCodeEnvName(WebApp webApp, CustomWebAppMeta cmeta) throws IOException {
        // The plugin's own code env is used unless its descriptor opts into a contextual env and
        // the params can carry an env selection; then the params' chosen env name is returned.
        if (cmeta.loaded.desc.useContextualCodeEnv && webApp.params instanceof ParamsWithSelectableCodeEnv) {
            return ((ParamsWithSelectableCodeEnv) webApp.params).getCodeEnvSelection().envName;
        } else {
            return new CodeEnvSelector().getCodeEnvNameForPlugin(cmeta.getOwnerPluginId());
        }
    }
}
