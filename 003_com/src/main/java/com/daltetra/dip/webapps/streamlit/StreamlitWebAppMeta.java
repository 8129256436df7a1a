/*
 * Describes the Streamlit web app type through one shared instance, META. It names the params
 * class, builds the runner that launches the backend, and builds a handler for either
 * project-stored or folder-based code. StreamlitWebAppParams holds the Python source, the
 * config.toml text, the auto-start flag and the code environment choice. It feeds them into
 * sensitive settings, change hashing and code-env usage reports. The handlers fill python and
 * config from files, so those fields have to be loaded before settings or hashes are computed.
 */
package com.daltetra.dip.webapps.streamlit;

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
import com.daltetra.dip.webapps.backend.WebAppBackend;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance;
import com.daltetra.dip.webapps.backend.WebAppBackendRunner;
import com.daltetra.dip.webapps.plugins.WebAppDesc;
import com.daltetra.dip.webapps.streamlit.backend.StreamlitWebAppBackendRunner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class StreamlitWebAppMeta implements WebAppMeta, MetaWithSelectableCodeEnv {
    public static final String TYPE = "STREAMLIT";
    public static final String LIVENESS_CHECK_PATH = "/_stcore/health";

    public static class StreamlitWebAppParams extends WebApp.WebAppParams implements ParamsWithSelectableCodeEnv {
        /**
         * The handlers' readCodeFiles fills this from backend.py, and fills config below from
         * config.toml.
         */
        @JSON.FileTransient
        public String python;

        @JSON.FileTransient
        public String config;

        public boolean autoStartBackend;

        public CodeEnvSelection envSelection = new CodeEnvSelection();

        @Override
        public boolean isBackendEnabled() {
            // Hardcoded to true, so StreamlitWebAppHandler.writeCodeFiles always writes whichever
            // code fields are non-null.
            return true;
        }

        @Override
        public boolean isAutoStartBackend() {
            return autoStartBackend;
        }

        @Override
        public JsonObject getSensitiveSettings(AuthCtx authCtx) throws IOException, DKUSecurityException {
            // Throws a NullPointerException when the source was never loaded. A null config is
            // allowed and goes out as a JSON null.
            Preconditions.checkNotNull(python);

            JsonObject ret = super.getSensitiveSettings(authCtx);
            ret.addProperty("type", TYPE);
            ret.addProperty("python", python);
            ret.addProperty("config", config);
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
        public List<Object> getHashElements() {
            // A change to the auth flag, to either code file or to the environment choice changes
            // the hash. autoStartBackend is not part of it.
            return Lists.newArrayList((Object)forceAuthentication, python, config, envSelection);
        }

        @Override
        public boolean setCodeForFile(String code, String path) {
            // This matches the handler's config file name, and the second branch matches
            // backend.py through META. Any other path returns false, so the caller knows nothing
            // was stored.
            if ("config.toml".equals(path)) {
                config = code;
                return true;
            } else if (META.getBackendMainFile().equals(path)) {
                python = code;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public CodeEnvSelection getCodeEnvSelection() {
            return this.envSelection;
        }

        @Override
        public void setCodeEnvSelection(CodeEnvSelection selection) {
            this.envSelection = selection;
        }

        @Override
        public List<CodeEnvModel.CodeEnvUsage> collectCodeEnvUsage(TaggableObjectsService.TaggableObject object) {
            List<CodeEnvModel.CodeEnvUsage> usages = Lists.newArrayList();
            // Only an explicitly chosen environment is reported, as a Python web app usage keyed
            // by the object's project and id. Any other mode gives an empty list.
            if (envSelection.envMode == CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
                usages.add(new CodeEnvModel.CodeEnvUsage(CodeEnvModel.EnvLang.PYTHON, envSelection.envName, CodeEnvModel.EnvUsage.WEBAPP, object.getProjectKey(), object.getId()));
            }
            return usages;
        }
    }

    @Override
    public Class<? extends WebApp.WebAppParams> getParamsClass() {
        return StreamlitWebAppParams.class;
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
    public WebAppBackendRunner buildRunner(WebApp webApp, WebAppBackend webAppBackend, JsonObject variables, AuthCtx authCtx, WebAppBackendInstance webAppBackendInstance) {
        return new StreamlitWebAppBackendRunner(webApp, webAppBackend, variables, authCtx, webAppBackendInstance);
    }

    @Override
    public WebAppHandler buildHandler(WebApp webApp) {
        // buildHandler works on the project's transaction-backed files, while buildCustomHandler
        // below reads from the given folder instead.
        return new StreamlitWebAppHandler(webApp);
    }

    @Override
    public WebAppHandler buildCustomHandler(WebApp webApp, File folder) {
        return new CustomStreamlitWebAppHandler(webApp, folder);
    }

    @Override
    public CodeEnvModel.EnvLang getEnvLang() {
        return CodeEnvModel.EnvLang.PYTHON;
    }

    private static WebAppDesc makeDesc() {
        String shortDesc = "Use <a target=\"_blank\" rel=\"noopener noreferrer\" href=\"https://streamlit.io/\">Streamlit</a> to generate interactive visualizations using Python";
        DkuComponentMetadataWithCategory data = new DkuComponentMetadataWithCategory("Streamlit", shortDesc, "dku-icon-streamlit-48", null);
        return new WebAppDesc(TYPE, data);
    }

    @Override
    public WebAppDesc getWebAppDesc() {
        return desc;
    }

    @Override
    public List<Object> getHashElements(WebApp webApp) {
        StreamlitWebAppParams params = webApp.getParamsAs(StreamlitWebAppParams.class);
        // The params are read from the web app at call time, so the hash reflects whatever python
        // and config it holds at that moment.
        return params.getHashElements();
    }

    @Override
    public String getBackendMainFile() {
        return "backend.py";
    }

    /**
     * Private, so META stays the only instance.
     */
    private StreamlitWebAppMeta() {}

    /**
     * Built once when the class loads and shared by every getWebAppDesc call.
     */
    private final static WebAppDesc desc = makeDesc();

    public final static StreamlitWebAppMeta META = new StreamlitWebAppMeta();
    private static DKULogger logger = DKULogger.getLogger("dku.webapps.streamlit");
}
