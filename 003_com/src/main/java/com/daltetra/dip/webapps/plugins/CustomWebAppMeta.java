/*
 * Adapts a web app loaded from a plugin to the WebAppMeta interface, handing most work to the
 * registered meta of its base type, which is read from the descriptor's baseType. Building
 * runners, building handlers and computing hash elements go ahead only for base types in
 * supportedBaseTypes. Otherwise they throw java.lang.Error, which a catch block for Exception does
 * not intercept. isCustomWebApp is always true and isCodingWebApp always false here.
 */
package com.daltetra.dip.webapps.plugins;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.custom.IElementLoadedDesc;
import com.daltetra.dip.custom.IPluginifiedMeta;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.recipes.MetaWithSelectableCodeEnv;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppHandler;
import com.daltetra.dip.webapps.WebAppMeta;
import com.daltetra.dip.webapps.WebAppRegistry;
import com.daltetra.dip.webapps.backend.WebAppBackend;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance;
import com.daltetra.dip.webapps.backend.WebAppBackendRunner;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;
import java.util.Set;

public class CustomWebAppMeta implements WebAppMeta, IPluginifiedMeta {

    private static final DKULogger logger = DKULogger.getLogger("dku.webapps.plugins.CustomWebAppMeta");
    public final LoadedCustomWebApp loaded;

    public CustomWebAppMeta(LoadedCustomWebApp loaded) {
        this.loaded = loaded;
    }

    @Override
    public String getType() {
        return loaded.getType();
    }

    @Override
    public boolean isCodingWebApp() {
        return false;
    }

    /**
     * Returns null after logging a warning when the base type's meta doesn't offer a selectable
     * code env, so callers must cope with a null language.
     */
    public CodeEnvModel.EnvLang getEnvLang() {
        WebAppMeta meta =  WebAppRegistry.getMeta(getBaseType());
        if (meta instanceof MetaWithSelectableCodeEnv) {
            MetaWithSelectableCodeEnv metaWithSelectableCodeEnv = (MetaWithSelectableCodeEnv) meta;
            return metaWithSelectableCodeEnv.getEnvLang();
        } else {
            logger.warn("No env lang found for " + getBaseType());
            return null;
        }
    }

    @Override
    public boolean isCustomWebApp() {
        return true;
    }

    /**
     * Unlike the builders below, this method and getBackendMainFile skip the supportedBaseTypes
     * check and go straight to the registry.
     */
    public Class<? extends WebApp.WebAppParams> getParamsClass() {
        return WebAppRegistry.getMeta(getBaseType()).getParamsClass();
    }

    /**
     * CustomWebAppsService.validate checks descriptors against this same set and reports a fatal
     * message for any other baseType.
     */
    public static final Set<String> supportedBaseTypes = Set.of("STANDARD", "SHINY", "BOKEH", "DASH", "STREAMLIT");

    public WebAppBackendRunner buildRunner(WebApp webapp, WebAppBackend webappBackend, JsonObject userVariables, AuthCtx user, WebAppBackendInstance webAppBackendInstance) {
        if (supportedBaseTypes.contains(getBaseType())) {
            WebAppMeta meta = WebAppRegistry.getMeta(getBaseType());
            return meta.buildRunner(webapp, webappBackend, userVariables, user, webAppBackendInstance);
        }
        throw new Error(getBaseType() + " custom web app not implemented");
    }

    public WebAppHandler buildHandler(WebApp webapp) {
        if (supportedBaseTypes.contains(getBaseType())) {
            IPluginsRegistryService pluginsService = SpringUtils.getBean(IPluginsRegistryService.class);
            File pluginFolder = pluginsService.getActualPluginFolder(loaded.ownerPluginId);
            // The web app's files sit in a subfolder, named by the loaded element's folderName,
            // inside the plugin's actual folder, which is looked up through the Spring-managed
            // plugin registry.
            File webappFolder = new File(pluginFolder, loaded.folderName);
            WebAppMeta meta = WebAppRegistry.getMeta(getBaseType());
            return meta.buildCustomHandler(webapp, webappFolder);
        }
        throw new Error(getBaseType() + " custom web app not implemented");
    }

    /**
     * Always throws: a custom app gets its handler from buildHandler, which calls
     * buildCustomHandler on the base type's meta instead.
     */
    public WebAppHandler buildCustomHandler(WebApp webapp, File webappFolder) {
        throw new Error("Cannot build custom handler for custom app");
    }

    public WebAppDesc getWebAppDesc() {
        return loaded.desc;
    }

    public List<Object> getHashElements(WebApp webApp) {
        if (supportedBaseTypes.contains(getBaseType())) {
            // The list starts with the web app config and then appends the params' own hash
            // elements, in that order.
            List<Object> elements = Lists.newArrayList(webApp.config);
            elements.addAll(webApp.params.getHashElements());
            return elements;
        }
        throw new Error(getBaseType() + " custom web app not implemented");
    }

    @Override
    public String getBackendMainFile() {
        return WebAppRegistry.getMeta(getBaseType()).getBackendMainFile();
    }

    public String getBaseType() {
        return loaded.desc.baseType;
    }

    public String getOwnerPluginId() {
        return loaded.ownerPluginId;
    }

    @Override
    public IElementLoadedDesc getLoadedDesc() {
        return loaded;
    }
}
