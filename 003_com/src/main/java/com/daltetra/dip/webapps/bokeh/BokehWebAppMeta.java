/*
 * Describes the Bokeh webapp type to the rest of the program: it names the type, supplies its
 * params class, and builds the handlers and backend runner that serve it. The nested params hold
 * the Python backend code, the code environment choice, the process count and the auto-start flag.
 * They also decide which of these feed the webapp's hash elements and its code-env usage. A single
 * shared META instance answers which file name holds the backend code, and setCodeForFile uses it
 * to route incoming code.
 */
package com.daltetra.dip.webapps.bokeh;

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
import com.daltetra.dip.webapps.bokeh.backend.BokehWebAppBackendRunner;
import com.daltetra.dip.webapps.plugins.WebAppDesc;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class BokehWebAppMeta implements WebAppMeta, MetaWithSelectableCodeEnv {

	public static final String TYPE = "BOKEH";
	public static final String LIVELINESS_CHECK_PATH = "/static/js/bokeh.min.js";

	@Override
	public Class<? extends WebApp.WebAppParams> getParamsClass() {
		return BokehWebAppParams.class;
	}

	public static class BokehWebAppTemplateMeta extends WebAppTemplate {

	}

	public static class BokehWebAppParams extends WebApp.WebAppParams implements ParamsWithSelectableCodeEnv {
		/**
		 * Filled and saved by the handlers' readCodeFiles and writeCodeFiles from the backend
		 * file.
		 */
		@JSON.FileTransient
		public String python;

		public boolean autoStartBackend;

		public CodeEnvSelection envSelection = new CodeEnvSelection();

		public int nbProcesses = 0;

        @Override
		public boolean isBackendEnabled() {
			return true;
		}

		@Override
		public boolean isAutoStartBackend() {
			return autoStartBackend;
		}

		@Override
		public JsonObject getSensitiveSettings(AuthCtx authCtx) throws IOException, DKUSecurityException {
			// Throws NullPointerException before any settings are built if the code has not been
			// loaded.
			Preconditions.checkNotNull(python);
			JsonObject ret = super.getSensitiveSettings(authCtx);
			ret.addProperty("type", TYPE);
			ret.addProperty("python", python);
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
			return envSelection;
		}

		@Override
		public void setCodeEnvSelection(CodeEnvSelection envSelection) {
			this.envSelection = envSelection;
		}

		@Override
		public List<CodeEnvModel.CodeEnvUsage> collectCodeEnvUsage(TaggableObjectsService.TaggableObject object) {
			List<CodeEnvModel.CodeEnvUsage> usages = Lists.newArrayList();
			// Only an explicitly named environment is reported; any other mode yields an empty
			// list.
			if (this.envSelection.envMode == CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
				usages.add(new CodeEnvModel.CodeEnvUsage(CodeEnvModel.EnvLang.PYTHON, this.envSelection.envName,
						CodeEnvModel.EnvUsage.WEBAPP, object.getProjectKey(), object.getId()));
			}
			return usages;
		}

		@Override
		public List<Object> getHashElements() {
			// autoStartBackend is not among these, so changing auto-start alone leaves the
			// elements unchanged.
			return Lists.<Object>newArrayList(forceAuthentication, python, envSelection, nbProcesses);
		}

		@Override
		public boolean setCodeForFile(String code, String filename) {
			// For example, code sent for "backend.py" replaces python and returns true, while any
			// other file name is ignored and returns false.
			if (META.getBackendMainFile().equals(filename)) {
				python = code;
				return true;
			} else {
				return false;
			}
		}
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
		return new BokehWebAppBackendRunner(webApp, webAppBackend, variables, user, webAppBackendInstance);
	}

	/**
	 * The standard handler keeps code in the project through transactions, while the custom one
	 * below reads it from the given folder on disk.
	 */
	@Override
	public WebAppHandler buildHandler(WebApp webapp) {
		return new BokehWebAppHandler(webapp);
	}

	@Override
	public WebAppHandler buildCustomHandler(WebApp webApp, File webappFolder) {
		return new CustomBokehWebAppHandler(webApp, webappFolder);
	}


	@Override
	public CodeEnvModel.EnvLang getEnvLang() {
		return CodeEnvModel.EnvLang.PYTHON;
	}

	/**
	 * Built once when the class loads and returned to every caller of getWebAppDesc.
	 */
	private static final WebAppDesc desc = makeDesc();

	@Override
	public WebAppDesc getWebAppDesc() {
		return desc;
	}

	private static WebAppDesc makeDesc() {
		String shortDesc = "Use <a target=\"_blank\" rel=\"noopener noreferrer\" href=\"http://bokeh.pydata.org/\">Bokeh</a> to generate interactive visualizations using only Python";

		// Display name, short HTML description and icon; the last argument is left null.
		DkuComponentMetadataWithCategory data = new DkuComponentMetadataWithCategory("Bokeh", shortDesc, "dku-icon-bokeh-48", null);

		return new WebAppDesc(TYPE, data);
	}

	/**
	 * Shared instance, used by setCodeForFile to look up the backend file name.
	 */
	public static final BokehWebAppMeta META = new BokehWebAppMeta();

	@Override
	public List<Object> getHashElements(WebApp webApp) {
		BokehWebAppParams params = webApp.getParamsAs(BokehWebAppParams.class);

		// Delegates to the params, so the elements are exactly those of
		// BokehWebAppParams.getHashElements.
		return params.getHashElements();
	}

	@Override
	public String getBackendMainFile() {
		return "backend.py";
	}

}
