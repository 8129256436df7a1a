/*
 * Classifies web apps by the plugin that owns their custom type, and builds reduced copies of web
 * apps with their settings stripped. The three is-methods share isWebAppDaltetraPlugin and differ
 * only in the plugin id they compare against.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppRegistry;
import com.daltetra.dip.webapps.plugins.CustomWebAppMeta;
import com.daltetra.dip.webapps.standard.StandardWebAppMeta;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;

import org.apache.directory.api.util.Strings;

public class WebAppUtils {
    
    private static final String DALTETRA_ANSWERS_PLUGIN_ID = "document-question-answering";
    private static final String DALTETRA_AGENT_CONNECT_PLUGIN_ID = "agent-connect";
    private static final String DALTETRA_AGENT_HUB_PLUGIN_ID = "agent-hub";
    
    public static boolean isDaltetraAnswers(WebApp webApp) {
        return isWebAppDaltetraPlugin(webApp, DALTETRA_ANSWERS_PLUGIN_ID);
    }
    
    public static boolean isAgentConnect(WebApp webApp) {
        return isWebAppDaltetraPlugin(webApp, DALTETRA_AGENT_CONNECT_PLUGIN_ID);
    }

    public static boolean isAgentHub(WebApp webApp) {
        return isWebAppDaltetraPlugin(webApp, DALTETRA_AGENT_HUB_PLUGIN_ID);
    }

    /**
     * Works on the result of JSON.deepCopy. A custom type is first mapped to its base type, so a
     * custom web app built on STANDARD is treated like STANDARD. STANDARD keeps only
     * backendEnabled and libraries in fresh params, every other type loses params entirely, and
     * config is always cleared.
     */
    public static WebApp removeSensitiveInfos(WebApp webApp) {
        WebApp webAppCopy = JSON.deepCopy(webApp);
        String webAppType = webAppCopy.type;
        if (WebAppRegistry.getMeta(webAppType).isCustomWebApp()) {
            webAppType = ((CustomWebAppMeta) WebAppRegistry.getMeta(webApp.type)).getBaseType();
        }
        if (webAppType.equals("STANDARD")) {
            StandardWebAppMeta.StandardWebAppParams params = new StandardWebAppMeta.StandardWebAppParams();
            params.backendEnabled = ((StandardWebAppMeta.StandardWebAppParams)webAppCopy.params).backendEnabled;
            params.libraries = ((StandardWebAppMeta.StandardWebAppParams)webAppCopy.params).libraries;
            webAppCopy.params = params;
        } else {
            webAppCopy.params = null;
        }
        webAppCopy.config = null;

        return webAppCopy;
    }
    
    /**
     * A blank type returns false before the registry is consulted. Otherwise the type's meta must
     * be custom, be a CustomWebAppMeta, and name pluginId as its owner plugin.
     */
    private static boolean isWebAppDaltetraPlugin(WebApp webApp, String pluginId) {
        return StringUtils.isNotBlank(webApp.type) && 
                WebAppRegistry.getMeta(webApp.type).isCustomWebApp() &&
                WebAppRegistry.getMeta(webApp.type) instanceof CustomWebAppMeta &&
                Strings.equals(((CustomWebAppMeta)WebAppRegistry.getMeta(webApp.type)).getOwnerPluginId(), pluginId);
    }

}
