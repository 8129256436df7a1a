/*
 * Defines the "STANDARD" webapp type. A shared meta object names the type, describes it, and
 * builds its front-end handlers and its backend runner. The params class holds the app's HTML,
 * CSS, JavaScript and optional Python backend code, together with the backend settings. Editors
 * push code into params by file name through setCodeForFile, and the meta's getHashElements
 * reduces a webapp to the params values that identify its content. The backend settings feed the
 * backend package, which turns them into a start command for a local, Docker or Kubernetes kernel.
 */
package com.daltetra.dip.webapps.standard;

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
import com.daltetra.dip.webapps.standard.backend.StandardWebAppBackendRunner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class StandardWebAppMeta implements WebAppMeta, MetaWithSelectableCodeEnv {

    /**
     * Per-webapp settings. The four code fields are marked FileTransient and are filled by
     * setCodeForFile, while backendEnabled gates auto-start, Python library loading and whether
     * the Python code is exported.
     */
    public static class StandardWebAppParams extends WebApp.WebAppParams implements ParamsWithSelectableCodeEnv {

        /**
         * A new app starts with a placeholder HTML comment and an empty body rule for CSS; js and
         * python start as null.
         */
        @JSON.FileTransient
        public String html = "<!-- Body of your app -->";

        @JSON.FileTransient
        public String css = "body {\n}";

        @JSON.FileTransient
        public String js;

        @JSON.FileTransient
        public String python;

        public boolean backendEnabled;

        public boolean enableJavascriptModules;

        /**
         * If true (and the backend is enabled), the backend is started automatically
         */
        public boolean autoStartBackend;

        /**
         * If true, the JS security panel will be hidden
         */
        public boolean hideJSSecurityPanel;

        /**
         * If true, the webapp config panel will be hidden.
         */
        public boolean hideWebAppConfig;

        /**
         * Python environment
         */
        public CodeEnvSelection envSelection = new CodeEnvSelection();

        /**
         * Number of processes the backend server launches
         */
        public int nbProcesses = 0;

        /**
         * API access
         */
        public boolean backendAPIAccessEnabled;

        /**
         * The framework used by the Python backend
         */
        public BackendFramework backendFramework = BackendFramework.FLASK;

        /**
         * JavaScript libraries
         */
        public Set<WebAppTemplate.JavaScriptLibrary> libraries = EnumSet.of(WebAppTemplate.JavaScriptLibrary.jquery, WebAppTemplate.JavaScriptLibrary.daltetra);

        @Override
        public boolean isBackendEnabled() {
            return backendEnabled;
        }

        @Override
        public boolean isAutoStartBackend() {
            // Auto-start needs both flags: autoStartBackend alone returns false while the backend
            // is disabled.
            return backendEnabled && autoStartBackend;
        }

        /**
         * Adds the webapp's code to the parent's settings. html must be non-null or checkNotNull
         * throws NullPointerException, and a null js or css is written by Gson as JSON null.
         * python is included only when the backend is enabled, so code left from a disabled
         * backend is not exported.
         */
        @Override
        public JsonObject getSensitiveSettings(AuthCtx authCtx) throws IOException, DKUSecurityException {
            Preconditions.checkNotNull(html);
            JsonObject ret = super.getSensitiveSettings(authCtx);

            ret.addProperty("type", TYPE);
            ret.addProperty("html", html);
            ret.addProperty("css", css);
            ret.addProperty("js", js);
            ret.addProperty("backendEnabled", backendEnabled);
            if (backendEnabled) {
                ret.addProperty("python", python);
            }
            return ret;
        }

        @Override
        public boolean isLoadingPythonLibraries() {
            // Python libraries are loaded only for an enabled backend; R libraries never are.
            return backendEnabled;
        }

        @Override
        public boolean isLoadingRLibraries() {
            return false;
        }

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
            // Only an explicitly named env counts as a usage, reported as Python for this webapp's
            // project and id; any other env mode yields an empty list.
            if (envSelection.envMode == CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
                usages.add(new CodeEnvModel.CodeEnvUsage(CodeEnvModel.EnvLang.PYTHON, envSelection.envName, CodeEnvModel.EnvUsage.WEBAPP, object.getProjectKey(), object.getId()));
            }
            return usages;
        }
        /**
         * Values that identify the webapp's content. Flags such as backendEnabled,
         * autoStartBackend, the hide flags and backendAPIAccessEnabled are left out, so changing
         * only those leaves the list unchanged.
         */
        @Override
        public List<Object> getHashElements() {
            return Lists.newArrayList(
                    this.forceAuthentication,
                    this.python,
                    this.envSelection,
                    this.html, this.js, this.css, this.enableJavascriptModules, this.libraries,
                    this.nbProcesses,
                    this.backendFramework
                    );
        }

        /**
         * Routes an edited file to its field by exact name: "backend.py" (read through META) sets
         * python, "app.js" sets js, "body.html" sets html and "style.css" sets css. For example
         * "main.py" matches none, is logged at debug level and returns false with nothing changed.
         */
        @Override
        public boolean setCodeForFile(String code, String filename) {
            if(META.getBackendMainFile().equals(filename)) {
                this.python = code;
            } else if("app.js".equals(filename)) {
                this.js = code;
            } else if("body.html".equals(filename)) {
                this.html = code;
            } else if("style.css".equals(filename)) {
                this.css = code;
            } else {
                logger.debug("standard web app does not contain any file " + filename);
                return false;
            }
            return true;

        }
    }

    /**
     * Template defaults: no libraries and both backend flags off.
     */
    public static class StandardWebAppTemplate extends WebAppTemplate {
        public List<String> libraries = new ArrayList<>();
        public boolean backendEnabled = false;
        public boolean autoStartBackend = false;
    }

    @Override
    public Class<? extends WebApp.WebAppParams> getParamsClass() {
        return StandardWebAppParams.class;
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
    public WebAppBackendRunner buildRunner(WebApp app, WebAppBackend webAppBackend, JsonObject userVariables, AuthCtx user, WebAppBackendInstance webAppBackendInstance) {
        return new StandardWebAppBackendRunner(app, webAppBackend, userVariables, user, webAppBackendInstance);
    }

    @Override
    public WebAppHandler buildHandler(WebApp webapp) {
        return new StandardWebAppHandler(webapp);
    }

    /**
     * Unlike buildHandler, this handler is also given a folder on disk for the webapp.
     */
    @Override
    public WebAppHandler buildCustomHandler(WebApp webApp, File webappFolder) {
        return new CustomStandardWebAppHandler(webApp, webappFolder);
    }

    @Override
    public CodeEnvModel.EnvLang getEnvLang() {
        return CodeEnvModel.EnvLang.PYTHON;
    }

    /**
     * Builds the catalog entry for the type from a fixed label, short description and icon name;
     * it is called once, while the class initializes.
     */
    private static WebAppDesc makeDesc() {
        String shortDesc = "Standard HTML webapp with JavaScript, CSS and an optional python server";
        DkuComponentMetadataWithCategory data = new DkuComponentMetadataWithCategory("Standard", shortDesc, "dku-icon-code-48", null);
        return new WebAppDesc(TYPE, data);
    }

    @Override
    public WebAppDesc getWebAppDesc() {
        return desc;
    }

    /**
     * Reads the webapp's params as StandardWebAppParams and delegates to their own hash list.
     */
    @Override
    public List<Object> getHashElements(WebApp webApp) {
        StandardWebAppParams params = webApp.getParamsAs(StandardWebAppParams.class);
        return params.getHashElements();
    }

    @Override
    public String getBackendMainFile() {
        return "backend.py";
    }

    /**
     * Initialized before META in textual order. makeDesc can use TYPE although TYPE is declared
     * below, because a static final String set from a literal is a compile-time constant and is
     * inlined rather than read during initialization.
     */
    private static final WebAppDesc desc = makeDesc();
    /**
     * Shared instance; setCodeForFile reads the backend file name through it.
     */
    public static final StandardWebAppMeta META = new StandardWebAppMeta();

    public static final String TYPE = "STANDARD";
    /**
     * Logger name resolves to "dku.webapps.standard".
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.webapps." + TYPE.toLowerCase());

    /**
     * Path on which the backend is checked alive: the runner uses it as its liveliness path and
     * the Kubernetes kernel as its readiness probe.
     */
    public static final String LIVELINESS_CHECK_PATH = "/__ping";

    /**
     * Python web framework passed to the backend in the start command; params default to FLASK.
     */
    public enum BackendFramework {
        FLASK, FASTAPI
    }
}
