/*
 * Describes the Dash web app type to the platform: it names the type "DASH", supplies the params
 * class, and builds the handlers and the backend runner for a web app. DashWebAppParams holds the
 * backend Python code and the run settings. The code is kept out of the params file and reported
 * only through the sensitive settings. It is part of the hash list together with
 * forceAuthentication, the env selection, nbProcesses and serveLocally. The shared instance META
 * is what the params use to recognise the backend file name.
 */
package com.daltetra.dip.webapps.dash;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.coremodel.DkuComponentMetadataWithCategory;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.MetaWithSelectableCodeEnv;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppHandler;
import com.daltetra.dip.webapps.WebAppMeta;
import com.daltetra.dip.webapps.WebAppTemplate;
import com.daltetra.dip.webapps.backend.WebAppBackend;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance;
import com.daltetra.dip.webapps.backend.WebAppBackendRunner;
import com.daltetra.dip.webapps.dash.backend.DashWebAppBackendRunner;
import com.daltetra.dip.webapps.plugins.WebAppDesc;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DashWebAppMeta implements WebAppMeta, MetaWithSelectableCodeEnv {
    public static final String TYPE = "DASH";

    public static class DashWebAppParams extends WebApp.WebAppParams implements ParamsWithSelectableCodeEnv {
        /**
         * Left out when the params are written to file, because the code is stored on its own as
         * the backend file by DashWebAppHandler.
         */
        @JSON.FileTransient
        public String python;

        public boolean autoStartBackend;
        public CodeEnvSelection envSelection = new CodeEnvSelection();
        /**
         * Passed through unchanged, both as a command-line argument of the local kernel and in the
         * container StartCommand.
         */
        public int nbProcesses = 0;
        public boolean serveLocally = true;

        public boolean backendAPIAccessEnabled;

        @Override
        public boolean isBackendEnabled() {
            // Always true, so DashWebAppHandler.writeCodeFiles writes the code whenever it is not
            // null.
            return true;
        }

        @Override
        public boolean isAutoStartBackend() {
            return this.autoStartBackend;
        }

        @Override
        public JsonObject getSensitiveSettings(AuthCtx authCtx) throws IOException, DKUSecurityException {
            // Throws NullPointerException if the code was never loaded, instead of returning
            // settings without it.
            Preconditions.checkNotNull(this.python);
            JsonObject ret = super.getSensitiveSettings(authCtx);
            ret.addProperty("type", TYPE);
            ret.addProperty("python", this.python);
            return ret;
        }

        @Override
        public boolean isLoadingPythonLibraries() {
            return true;
        }

        @Override
        public boolean isLoadingRLibraries() {
            return false;
        }

        @Override
        public CodeEnvSelection getCodeEnvSelection() {
            return this.envSelection;
        }

        @Override
        public void setCodeEnvSelection(CodeEnvSelection envSelection) {
            this.envSelection = envSelection;
        }

        @Override
        public List<CodeEnvModel.CodeEnvUsage> collectCodeEnvUsage(TaggableObjectsService.TaggableObject object) {
            List<CodeEnvModel.CodeEnvUsage> usages = Lists.newArrayList();
            // Only an explicitly named env is reported as a usage; any other mode gives an empty
            // list.
            if (this.envSelection.envMode == CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
                usages.add(new CodeEnvModel.CodeEnvUsage(CodeEnvModel.EnvLang.PYTHON, this.envSelection.envName, CodeEnvModel.EnvUsage.WEBAPP, object.getProjectKey(), object.getId()));
            }
            return usages;
        }

        @Override
        public List<Object> getHashElements() {
            // autoStartBackend and backendAPIAccessEnabled are not in this list, so changing them
            // alone leaves the elements equal.
            return Lists.newArrayList(forceAuthentication, python, envSelection, nbProcesses, serveLocally);
        }

        @Override
        public boolean setCodeForFile(String code, String filename) {
            // Compared with META's name "backend.py": "backend.py" sets the code and returns true,
            // while "app.py" returns false and leaves the code unchanged.
            if (META.getBackendMainFile().equals(filename)) {
                this.python = code;
                return true;
            } else {
                return false;
            }
        }
    }

    public static class DashWebAppTemplateMeta extends WebAppTemplate {
    }

    @Override
    public Class<? extends WebApp.WebAppParams> getParamsClass() {
        return DashWebAppParams.class;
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
    public WebAppBackendRunner buildRunner(WebApp webApp, WebAppBackend webAppBackend, JsonObject variables,
            AuthCtx user, WebAppBackendInstance webAppBackendInstance) {
        return new DashWebAppBackendRunner(webApp, webAppBackend, variables, user, webAppBackendInstance);
    }

    @Override
    public WebAppHandler buildHandler(WebApp webapp) {
        return new DashWebAppHandler(webapp);
    }

    @Override
    public WebAppHandler buildCustomHandler(WebApp webApp, File webappFolder) {
        return new CustomDashWebAppHandler(webApp, webappFolder);
    }

    @Override
    public CodeEnvModel.EnvLang getEnvLang() {
        return CodeEnvModel.EnvLang.PYTHON;
    }

    private static WebAppDesc makeDesc() {
        String shortDesc = "Use <a target=\"_blank\" rel=\"noopener noreferrer\" href=\"https://plotly.com/dash/\">Dash</a> to generate interactive visualizations using only Python";
        DkuComponentMetadataWithCategory data = new DkuComponentMetadataWithCategory("Dash", shortDesc, "dku-icon-plotly-48", null);
        return new WebAppDesc(TYPE, data);
    }

    /**
     * Built once when the class loads and returned as the same object by every getWebAppDesc call.
     */
    private static final WebAppDesc desc = makeDesc();

    @Override
    public WebAppDesc getWebAppDesc() {
        return desc;
    }

    @Override
    public List<Object> getHashElements(WebApp webApp) {
        // Reads the params in their Dash form, so the result is exactly the list
        // DashWebAppParams.getHashElements builds.
        DashWebAppParams params = webApp.getParamsAs(DashWebAppParams.class);
        return params.getHashElements();
    }

    /**
     * Shared instance that DashWebAppParams.setCodeForFile reads for the backend file name; it
     * exists once the class has loaded.
     */
    public static final DashWebAppMeta META = new DashWebAppMeta();

    @Override
    public String getBackendMainFile() {
        return "backend.py";
    }
}
