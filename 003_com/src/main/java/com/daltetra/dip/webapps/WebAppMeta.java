/*
 * Describes one web app type: its type key, params class, handler and runner factories, and flags
 * for coding and custom apps. WebAppRegistry keys metas by getType and registers getParamsClass
 * with the adapter.
 */
package com.daltetra.dip.webapps;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.webapps.backend.WebAppBackend;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance;
import com.daltetra.dip.webapps.backend.WebAppBackendRunner;
import com.daltetra.dip.webapps.plugins.WebAppDesc;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;

public interface WebAppMeta {

    Class<? extends WebApp.WebAppParams> getParamsClass();

    String getType();

    boolean isCodingWebApp();

    WebAppBackendRunner buildRunner(WebApp webApp, WebAppBackend backend, JsonObject customPluginConfig, AuthCtx ctx, WebAppBackendInstance instance);

    WebAppHandler buildHandler(WebApp webApp);

    WebAppHandler buildCustomHandler(WebApp webApp, File rootdir);

    WebAppDesc getWebAppDesc();

    boolean isCustomWebApp();

    List<Object> getHashElements(WebApp webApp);

    /**
     * WebAppHandler uses this as the file name for standard starter code's python content.
     */
    String getBackendMainFile();
}
