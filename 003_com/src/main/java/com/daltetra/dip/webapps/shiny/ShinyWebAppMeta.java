/*
 * These are the type descriptor and settings model for Shiny webapps, coded in R through a ui
 * script and a server script. ShinyWebAppParams holds both scripts, the auto-start flag and the
 * code env choice. It exposes them to the sensitive-settings JSON, to the hash list and to
 * per-file code edits. The shared META instance ties the type to its collaborators. It builds a
 * ShinyWebAppBackendRunner to launch backends, a plain or custom-folder handler, and a fixed
 * description. Its per-webapp hash list is delegated to the params.
 */
package com.daltetra.dip.webapps.shiny;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.coremodel.DkuComponentMetadataWithCategory;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.MetaWithSelectableCodeEnv;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppHandler;
import com.daltetra.dip.webapps.WebAppMeta;
import com.daltetra.dip.webapps.WebAppTemplate;
import com.daltetra.dip.webapps.backend.WebAppBackend;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance;
import com.daltetra.dip.webapps.backend.WebAppBackendRunner;
import com.daltetra.dip.webapps.plugins.WebAppDesc;
import com.daltetra.dip.webapps.shiny.backend.ShinyWebAppBackendRunner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ShinyWebAppMeta implements WebAppMeta, MetaWithSelectableCodeEnv {
    public static final String TYPE = "SHINY";
    /**
     * The backend runner uses this path as its liveliness path, and the Kubernetes kernel uses it
     * as its readiness probe path.
     */
    public static final String LIVELINESS_CHECK_PATH = "/shared/shiny.js";

    public static class ShinyWebAppTemplateMeta extends WebAppTemplate {

    }

    public static class ShinyWebAppParams extends WebApp.WebAppParams implements ParamsWithSelectableCodeEnv {
        /**
         * The ui.R for the app
         */
        @JSON.FileTransient
        public String ui = "";
        /**
         * The server.R for the app
         */
        @JSON.FileTransient
        public String server = "";
        public boolean autoStartBackend;

        @Override
        public boolean isBackendEnabled() {
            // The flag is hard-coded, so every Shiny webapp counts as having a backend. Only the
            // auto-start choice is configurable.
            return true;
        }

        @Override
        public boolean isAutoStartBackend() {
            return autoStartBackend;
        }

        @Override
        public JsonObject getSensitiveSettings(AuthCtx authCtx) throws IOException, DKUSecurityException {
            // The check throws NullPointerException when server is null, before any JSON is built.
            Preconditions.checkNotNull(server);
            // The parent's sensitive settings are extended with the type marker and the full text
            // of both scripts.
            JsonObject js = super.getSensitiveSettings(authCtx);
            js.addProperty("type", TYPE);
            js.addProperty("ui", ui);
            js.addProperty("server", server);
            return js;
        }

        @Override
        public boolean isLoadingPythonLibraries() {
            return false;
        }

        @Override
        public boolean isLoadingRLibraries() {
            return true;
        }

        @Override
        public List<Object> getHashElements() {
            // A change to the authentication flag, either script or the env selection changes this
            // list, and through getHashElements(WebApp) the webapp's hash.
            return Lists.newArrayList(forceAuthentication, ui, server, envSelection);
        }

        @Override
        public boolean setCodeForFile(String code, String filename) {
            // Matching is by suffix, so a path such as "src/server.R" sets server and "src/ui.R"
            // sets ui. The server test runs first. Any other name logs a warning and returns
            // false, with neither field changed.
            if (filename.endsWith("server.R")) {
                server = code;
            } else if (filename.endsWith("ui.R")) {
                ui = code;
            } else {
                logger.warn("Shiny app does not contain code file " + filename);
                return false;
            }
            return true;
        }

        public CodeEnvSelection envSelection = new CodeEnvSelection();

        @Override
        public CodeEnvSelection getCodeEnvSelection() {
            return envSelection;
        }

        @Override
        public void setCodeEnvSelection(CodeEnvSelection envSelection) {
            this.envSelection = envSelection;
        }

        @Override
        public List<CodeEnvModel.CodeEnvUsage> collectCodeEnvUsage(TaggableObjectsService.TaggableObject object) {
            List<CodeEnvModel.CodeEnvUsage> usages = Lists.newArrayList();
            // Only an explicitly chosen env is reported, as one R usage tied to the object's
            // project key and id. In any other mode the list is empty.
            if (envSelection.envMode == CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
                usages.add(new CodeEnvModel.CodeEnvUsage(CodeEnvModel.EnvLang.R, envSelection.envName, CodeEnvModel.EnvUsage.WEBAPP, object.getProjectKey(), object.getId()));
            }
            return usages;
        }
    }

    @Override
    public Class<? extends WebApp.WebAppParams> getParamsClass() {
        return ShinyWebAppParams.class;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public boolean isCodingWebApp() {
        return true;
    }

    @Override
    public boolean isCustomWebApp() {
        return false;
    }

    @Override
    public WebAppBackendRunner buildRunner(WebApp webApp, WebAppBackend webAppBackend, JsonObject variables, AuthCtx user, WebAppBackendInstance webAppBackendInstance) {
        // Each call creates a new runner for the given webapp, backend, variables, user and
        // backend instance.
        return new ShinyWebAppBackendRunner(webApp, webAppBackend, variables, user, webAppBackendInstance);
    }

    @Override
    public WebAppHandler buildHandler(WebApp webapp) {
        return new ShinyWebAppHandler(webapp);
    }

    @Override
    public WebAppHandler buildCustomHandler(WebApp webApp, File webappFolder) {
        // Unlike buildHandler, this variant also takes a folder and builds a
        // CustomShinyWebAppHandler.
        return new CustomShinyWebAppHandler(webApp, webappFolder);
    }

    @Override
    public CodeEnvModel.EnvLang getEnvLang() {
        return CodeEnvModel.EnvLang.R;
    }

    @Override
    public WebAppDesc getWebAppDesc() {
        return desc;
    }

    @Override
    public List<Object> getHashElements(WebApp webApp) {
        ShinyWebAppParams params = webApp.getParamsAs(ShinyWebAppParams.class);
        return params.getHashElements();
    }

    @Override
    public String getBackendMainFile() {
        // The backend's entry script is server.R, which matches the file name setCodeForFile maps
        // to the server field.
        return "server.R";
    }

    /**
     * The description is built once, during class initialisation.
     */
    private static WebAppDesc makeDesc() {
        String shortDesc = "Use <a target=\"_blank\" rel=\"noopener noreferrer\" href=\"https://shiny.rstudio.com\">Shiny</a> to generate interactive visualizations using only R";
        DkuComponentMetadataWithCategory data = new DkuComponentMetadataWithCategory("Shiny", shortDesc, "dku-icon-recipe-r-circle-fill-48", null);
        return new WebAppDesc(TYPE, data);
    }

    /**
     * Static fields are initialised in textual order, so desc exists before META is created, and
     * logger is set only after META.
     */
    private static final WebAppDesc desc = makeDesc();
    public static final ShinyWebAppMeta META = new ShinyWebAppMeta();
    private static DKULogger logger = DKULogger.getLogger("dku.webapps.shiny");
}
