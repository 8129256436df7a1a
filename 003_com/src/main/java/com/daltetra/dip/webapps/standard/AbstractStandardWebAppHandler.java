/*
 * Builds the HTML page for a standard web app by filling a bundled template with the app's stored
 * HTML, CSS and JavaScript, its chosen libraries, API key and config, and records which static
 * paths the page depends on. The constructor reads the app's params and autowires the services,
 * after which subclasses call initApiKey to create a project-scoped key that is stored on
 * webapp.apiKey. getHtmlAndDeps returns the page together with its install-dir and data-dir
 * dependency paths, and prepareDepsFolder takes that result and copies each dependency into a
 * target folder. backendReady judges readiness by probing the registered backend.
 */
package com.daltetra.dip.webapps.standard;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.model.ProjectScopePublicAPIKey;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppHandler;
import com.daltetra.dip.webapps.WebAppRegistry;
import com.daltetra.dip.webapps.WebAppTemplate;
import com.daltetra.dip.webapps.backend.WebAppBackend;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.text.StrSubstitutor;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractStandardWebAppHandler extends WebAppHandler {
	
	@Autowired
	protected VariablesService variablesService;
	
	@Autowired
	protected PublicAPIKeysService publicAPIKeysService;
	
	/**
	 * Read once in the constructor and then mutated in place by subclasses when they load code
	 * files or initialise the app.
	 */
	protected StandardWebAppMeta.StandardWebAppParams params;
	
	public AbstractStandardWebAppHandler(WebApp webapp) {
		super();
		this.webapp = webapp;
		params = webapp.getParamsAs(StandardWebAppMeta.StandardWebAppParams.class);
		// Injects the two service fields; without it publicAPIKeysService stays null and
		// initApiKey fails with a NullPointerException.
		SpringUtils.getInstance().autowire(this);
	}
	
	/**
	 * With null datasets the key gets no dataset privilege; otherwise it gets one entry granting
	 * READ_DATA, READ_METADATA and READ_SCHEMA on every listed dataset.
	 */
	protected void initApiKey(List<String> datasets) throws IOException  {
		ProjectScopePublicAPIKey psKey = new ProjectScopePublicAPIKey(webapp.projectKey);
		psKey.label = "Key for Web app " + webapp.name +"(" + webapp.id + ")";
		psKey.onBehalf = webapp.id;
		if(datasets != null) {
			ProjectScopePublicAPIKey.LocalDatasetPrivilege dsp = new ProjectScopePublicAPIKey.LocalDatasetPrivilege();
			dsp.datasets = datasets;
			dsp.privileges.add(Privileges.DatasetLevelPrivilegeType.READ_DATA);
			dsp.privileges.add(Privileges.DatasetLevelPrivilegeType.READ_METADATA);
			dsp.privileges.add(Privileges.DatasetLevelPrivilegeType.READ_SCHEMA);
			psKey.getLocalDatasetPrivileges().add(dsp);
		}
		
		// The service returns the created key, whose key string is what gets stored on the web
		// app.
		psKey = publicAPIKeysService.createProjectAPIKey(psKey);
		
		webapp.apiKey = psKey.key;
	}
	
	@Override
	public void copyDatasetPermissionsFrom(String apiKey) throws Exception {
		// Does nothing unless both the source key and this app's key exist; needs an active write
		// transaction, whose user performs both the read and the write of permissions.
		if (apiKey != null && webapp.apiKey != null) {
			AuthCtx user = TransactionContext.retrieveWrite().getUser();
			PublicAPIKeysService.WebAppDatasetLevelPermissions permissionsToCopy = publicAPIKeysService.getDatasetLevelPermissions(user, webapp.projectKey, apiKey);
			publicAPIKeysService.setDatasetLevelPermissions(user, webapp.projectKey, webapp.apiKey, permissionsToCopy);
		}
	}
	

	@Override
	public boolean backendReady(WebAppBackendInstance.BackendState backendState) {
		// With no state or no exposed endpoint there is nothing to probe.
		if (backendState == null || !backendState.hasExposedEndpoint) {
			return false;
		} else {
			try {
				WebAppBackend backend = backendsManager.getBackendOrNull(webapp.projectKey, webapp.id);
				if (backend == null) {
					throw ErrorContext.iaef("Backend not registered for webapp %s.%s", webapp.projectKey, webapp.id);
				}

				int code = backend.probeBackend().code;

				// A 401 still means the backend answered, so it counts as ready; any exception,
				// including an unregistered backend, yields false.
				return (code == 200) || (code == 401);
			} catch (Exception e) {
				return false;
			}
		}
	}
	
	/**
	 * Root by default; plugin apps override this with their plugin folder path.
	 */
	public String getBaseHref() {
		return "/";
	}

	@Override
	public String getHtml() throws IOException {
		return getHtmlAndDeps(false).html;
	}

	/**
	 * installDirDeps are paths under the install's frontend tree and dataDirDeps paths under the
	 * data dir, as prepareDepsFolder resolves them.
	 */
	public static class HtmlAndDeps {
		public String html;
		public List<String> installDirDeps = Lists.newArrayList();
		public List<String> dataDirDeps = Lists.newArrayList();
	}
	
	/**
	 * @param forDirectAccess true if the webapp html is being used to access the backend directly, without any proxy
	 */
	public HtmlAndDeps getHtmlAndDeps(boolean forDirectAccess) throws IOException  {
		HtmlAndDeps htmlAndDeps = new HtmlAndDeps();
		
		String js;
		// Classic scripts are wrapped in an immediately invoked function so the user's top-level
		// declarations stay local to it.
		if(params.enableJavascriptModules) {
			js = "<script type=\"module\" id=\"dku_js\">%s</script>";
		} else {
			js = "<script id=\"dku_js\">(function(){  %s}  )()</script>";
		}
		Map<String, String> map = new HashMap<>();
		map.put("html", params.html);
		map.put("css", params.css);
		// The user JS is a format argument, not the format string, so any % in it is copied
		// verbatim.
		map.put("js", String.format(js, params.js));
		List<SimpleKeyValue> libraries = buildLibrariesCode(forDirectAccess);
		List<String> librariesMarkup = Lists.newArrayList();
		for (SimpleKeyValue library : libraries) {
			librariesMarkup.add(library.value);
			htmlAndDeps.installDirDeps.add(library.key);
		}
		// These fixed paths are always listed, whatever libraries are chosen.
		htmlAndDeps.installDirDeps.add("/static/daltetra/fonts/");
		htmlAndDeps.installDirDeps.add("/static/public/");
		htmlAndDeps.dataDirDeps.add("/local/static/");
		
		map.put("libraries", Joiner.on("\n").join(librariesMarkup));
		map.put("title",webapp.name);
		map.put("apiKey",webapp.apiKey);
		map.put("projectKey",webapp.projectKey);
		map.put("webAppConfig", JSON.pretty(webapp.config));
		// Direct access leaves base href and backend prefix empty so URLs resolve relative to
		// wherever the page is served; otherwise a root base href renders as <base href=/>.
		if (forDirectAccess) {
			map.put("baseHref", "");
		} else {
			map.put("baseHref", "<base href=" + getBaseHref() + ">");
		}
		if (forDirectAccess) {
			map.put("backendUrlPrefix", "");
		} else {
			// With no registered backend the key stays unset, and StrSubstitutor leaves that
			// ${backendUrlPrefix} placeholder unchanged in the page.
			WebAppBackend backend = backendsManager.getBackendOrNull(webapp.projectKey, webapp.id);
			if (backend != null) {
				map.put("backendUrlPrefix", backend.getBackendUrl());
			}
		}
		
		map.put("webAppDesc", JSON.pretty(WebAppRegistry.getMeta(webapp.type).getWebAppDesc()));

		String template = DKUtils.getResourceFileContentUTF8("com/daltetra/dip/webapps/standard/standard-webapp-template.html");
		// Replaces each ${name} placeholder in the template with the matching map value.
		htmlAndDeps.html = StrSubstitutor.replace(template, map);
		
		return htmlAndDeps;
	}

	private List<SimpleKeyValue> buildLibrariesCode(boolean forDirectAccess) {
		List<SimpleKeyValue> ret = Lists.newArrayList();
		// EnumSet.copyOf rejects an empty collection that is not already an EnumSet, so this early
		// return also guards that call.
		if(params.libraries == null || params.libraries.isEmpty())
			return ret;

		// The copy drops duplicate libraries and iterates in enum declaration order, so markup
		// order does not depend on selection order.
		for(WebAppTemplate.JavaScriptLibrary lib : EnumSet.copyOf(params.libraries)) {
			if(lib.jsHref != null) {
				ret.add(new SimpleKeyValue(lib.jsHref, "<script type=\"text/javascript\" src=\""+prepareHref(forDirectAccess, lib.jsHref)+"\"></script>"));
			}
			if(lib.cssHref != null) {
				ret.add(new SimpleKeyValue(lib.cssHref, "<link rel=\"stylesheet\" href=\""+prepareHref(forDirectAccess, lib.cssHref)+"\" />"));
			}
		}

		return ret;
	}
	
	private String prepareHref(boolean forDirectAccess, String href) {
		// For direct access "/static/x.js" becomes "static/x.js", resolving relative to the page
		// rather than the server root.
		if (forDirectAccess && href.startsWith("/")) {
			href = href.substring(1);
		}
		return href;
	}
	
	/**
	 * Each dependency keeps its relative path inside the folder: "/static/public/" is normalised
	 * and split into [static, public], read from frontend/static/public under the install dir and
	 * copied to folder/static/public.
	 */
	public void prepareDepsFolder(HtmlAndDeps htmlAndDeps, List<String> depsPaths, File folder) throws IOException {
		DKUFileUtils.mkdirs(folder);
		List<Pair<File, File>> copies = Lists.newArrayList();
		for (String dep : htmlAndDeps.installDirDeps) {
			List<String> chunks = Lists.newArrayList();
			// When DSS_DEV is "1", files come from the source tree's src/main/platypus instead of
			// frontend.
			if ("1".equals(System.getenv("DSS_DEV"))) {
				chunks.add("src");
				chunks.add("main");
				chunks.add("platypus");
			} else {
				chunks.add("frontend");
			}
			dep = PathUtils.makeNotLeadingNoTrailing(dep);
			String[] depChunks = dep.split("/");
			chunks.addAll(Lists.newArrayList(depChunks));
			File file = ApplicationConfigurator.getInstallFile(chunks.toArray(new String[0]));
			File target = DKUFileUtils.getWithin(folder, depChunks);
			copies.add(new Pair(file, target));
		}
		for (String dep : htmlAndDeps.dataDirDeps) {
			List<String> chunks = Lists.newArrayList();
			dep = PathUtils.makeNotLeadingNoTrailing(dep);
			String[] depChunks = dep.split("/");
			chunks.addAll(Lists.newArrayList(depChunks));
			File file = ApplicationConfigurator.getFile(chunks.toArray(new String[0]));
			File target = DKUFileUtils.getWithin(folder, depChunks);
			copies.add(new Pair(file, target));
		}
		// All sources are resolved before any copying; a missing or special entry is logged and
		// skipped, never fatal.
		for (Pair<File, File> copy : copies) {
			File file = copy.first;
			File target = copy.second;
			if (!file.exists())  {
				logger.warn("Dependency " + file.getAbsolutePath() + " not found");
			} else if (file.isFile()) {
				logger.info("Copying file dependency " + file.getAbsolutePath());
				FileUtils.copyFile(file, target);
			} else if (file.isDirectory()) {
				logger.info("Copying folder dependency " + file.getAbsolutePath());
				DKUFileUtils.copyDirectory(file, target);
			} else {
				logger.warn("Dependency " + file.getAbsolutePath() + " is not a file or dir");
			}
		}
		// Every listed path is reported, including ones that were skipped as missing.
		depsPaths.addAll(htmlAndDeps.installDirDeps);
		depsPaths.addAll(htmlAndDeps.dataDirDeps);
	}
	
	static DKULogger logger = DKULogger.getLogger("dku.webapps.standard");
}
