/*
 * Builds the browser page for a standard web app by filling a bundled HTML template with the app's
 * HTML, CSS and JavaScript, library tags, decrypted API key and config. It also records which
 * static install and data directories that page refers to. The constructor reads the app params
 * and autowires the services that every other method relies on. getHtmlAndDeps returns an
 * HtmlAndDeps whose dependency lists prepareDepsFolder later uses to copy those files into a
 * folder. backendReady separately probes the registered backend to decide whether it answers.
 */
package com.daltetra.dip.webapps.standard;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.model.ProjectScopePublicAPIKey;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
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
	@Autowired
	private PasswordEncryptionService passwordEncryptionService;

	/**
	 * Parsed once in the constructor, so later changes to the web app's params are not seen by
	 * this handler.
	 */
	protected StandardWebAppMeta.StandardWebAppParams params;

	public AbstractStandardWebAppHandler(WebApp webapp) {
		this.webapp = webapp;
		this.params = webapp.getParamsAs(StandardWebAppMeta.StandardWebAppParams.class);
		// Injects the @Autowired services; without this call they stay null and initApiKey or
		// getHtmlAndDeps would fail.
		SpringUtils.getInstance().autowire(this);
	}

	/**
	 * Creates a project-scoped key acting on behalf of the web app id. A null list adds no dataset
	 * privilege entry, while a non-null list grants read data, metadata and schema on those
	 * datasets. The key is stored encrypted in webapp.apiKey, which getHtmlAndDeps decrypts into
	 * the page.
	 */
	protected void initApiKey(List<String> datasets) throws IOException {
		ProjectScopePublicAPIKey psKey = new ProjectScopePublicAPIKey(webapp.projectKey);
		psKey.label = "Key for Web app " + webapp.name + "(" + webapp.id + ")";
		psKey.onBehalf = webapp.id;
		if (datasets != null) {
			ProjectScopePublicAPIKey.LocalDatasetPrivilege dsp = new ProjectScopePublicAPIKey.LocalDatasetPrivilege();
			dsp.datasets = datasets;
			dsp.privileges.add(Privileges.DatasetLevelPrivilegeType.READ_DATA);
			dsp.privileges.add(Privileges.DatasetLevelPrivilegeType.READ_METADATA);
			dsp.privileges.add(Privileges.DatasetLevelPrivilegeType.READ_SCHEMA);
			psKey.getLocalDatasetPrivileges().add(dsp);
		}

		// The returned object is used because its key field is what gets stored.
		psKey = publicAPIKeysService.createProjectAPIKey(psKey);
		webapp.apiKey = passwordEncryptionService.ensureEncryptedWithConfigKey(psKey.key);
	}

	@Override
	public boolean backendReady(WebAppBackendInstance.BackendState currentState, int requestTimeout) {
		// A null state or one with no exposed endpoint means static content only.
		if (currentState == null || !currentState.hasExposedEndpoint) {
			// We do not have a backend, so we only serve static content
			return false;
		}

		/*
		 * 401 is a valid response: it means the backend was reached.
		 */

		try {
			WebAppBackend backend = backendsManager.getBackendOrNull(webapp.projectKey, webapp.id);
			if (backend == null) {
				throw ErrorContext.iaef("Backend not registered for webapp %s.%s", webapp.projectKey, webapp.id);
			}
			int code = backend.probeBackend(requestTimeout).code;
			return code == 200 || code == 401;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Used only in the base tag for non-direct access.
	 */
	public String getBaseHref() {
		return "/";
	}

	@Override
	public String getHtml(int requestTimeout) throws IOException {
		return getHtmlAndDeps(false).html;
	}

	/**
	 * installDirDeps holds paths under the install's frontend tree and dataDirDeps holds paths
	 * under the data directory, both as written in the page.
	 */
	public static class HtmlAndDeps {
		public String html;
		public List<String> installDirDeps = Lists.newArrayList();
		public List<String> dataDirDeps = Lists.newArrayList();
	}


	/**
	 * With forDirectAccess, the base tag and backend prefix are empty and library hrefs lose their
	 * leading slash, so the page resolves everything relative to itself.
	 */
	public HtmlAndDeps getHtmlAndDeps(boolean forDirectAccess) throws IOException {
		HtmlAndDeps htmlAndDeps = new HtmlAndDeps();

		String js;
		// Module scripts already have their own scope, so only classic scripts get the function
		// wrapper.
		if (params.enableJavascriptModules) {
			js = "<script type=\"module\" id=\"dku_js\">%s</script>";
		} else {
			js = "<script id=\"dku_js\">(function(){  %s}  )()</script>";
		}


		Map<String, String> map = new HashMap<>();
		map.put("html", params.html);
		map.put("css", params.css);
		// wrap javascript in function(){ ... }() to avoid polluting the global namespace
		map.put("js", String.format(js, params.js));

		List<SimpleKeyValue> libraries = buildLibrariesCode(forDirectAccess);

		List<String> librariesMarkup = Lists.newArrayList();
		for (SimpleKeyValue library : libraries) {
			librariesMarkup.add(library.value);
			htmlAndDeps.installDirDeps.add(library.key);
		}

		// Fonts and public static folders are always listed, whatever libraries are chosen.
		htmlAndDeps.installDirDeps.add("/static/daltetra/fonts/");
		htmlAndDeps.installDirDeps.add("/static/public/");
		htmlAndDeps.dataDirDeps.add("/local/static/");
		
		map.put("libraries", Joiner.on("\n").join(librariesMarkup));
		map.put("title", webapp.name);
		map.put("apiKey", passwordEncryptionService.ensureDecryptedWithConfigKey(webapp.apiKey));
		// Swapping $ for its JSON unicode escape keeps the same string value in JavaScript while
		// leaving no $ in the value.
		map.put("projectKey", JSON.json(webapp.projectKey).replace("$", "\\u0024"));
		// hideWebAppConfig puts an empty object in the page instead of the real config.
		map.put("webAppConfig", params.hideWebAppConfig ? "{}" : JSON.pretty(webapp.config));
		if (forDirectAccess) {
			map.put("baseHref", "");
		} else {
			map.put("baseHref", "<base href=" + getBaseHref() + ">");
		}

		if (forDirectAccess) {
			map.put("backendUrlPrefix", "");
		} else {
			// If no backend is registered, the key is left out of the map, and StrSubstitutor then
			// leaves that placeholder unreplaced in the output.
			WebAppBackend backend = backendsManager.getBackendOrNull(webapp.projectKey, webapp.id);
			if (backend != null) {
				map.put("backendUrlPrefix", backend.getBackendUrl());
			}
		}
		map.put("webAppDesc", JSON.pretty(WebAppRegistry.getMeta(webapp.type).getWebAppDesc()));

		String template = DKUtils.getResourceFileContentUTF8("com/daltetra/dip/webapps/standard/standard-webapp-template.html");
		htmlAndDeps.html = StrSubstitutor.replace(template, map);
		return htmlAndDeps;
	}

	private List<SimpleKeyValue> buildLibrariesCode(boolean forDirectAccess) {
		List<SimpleKeyValue> ret = Lists.newArrayList();
		if (params.libraries == null || params.libraries.isEmpty()) {
			return ret;
		}
		// EnumSet.copyOf removes duplicates and orders libraries by enum declaration. It throws on
		// an empty plain collection, which the check above rules out.
		for (WebAppTemplate.JavaScriptLibrary lib : EnumSet.copyOf(params.libraries)) {
			if (lib.jsHref != null) {
				// The key is the raw href, later used as an install dependency path, and the value
				// is the tag put in the page.
				ret.add(new SimpleKeyValue(lib.jsHref,
						"<script type=\"text/javascript\" src=\"" + prepareHref(forDirectAccess, lib.jsHref) + "\"></script>"));
			}
			if (lib.cssHref != null) {
				ret.add(new SimpleKeyValue(lib.cssHref,
						"<link rel=\"stylesheet\" href=\"" + prepareHref(forDirectAccess, lib.cssHref) + "\" />"));
			}
		}
		return ret;
	}

	private String prepareHref(boolean forDirectAccess, String href) {
		// For example, "/static/lib/a.js" becomes "static/lib/a.js" for direct access.
		if (forDirectAccess && href.startsWith("/")) {
			href = href.substring(1);
		}
		return href;
	}

	/**
	 * Gathers source and target pairs first, then copies them, then appends every dependency
	 * string to depsPaths.
	 */
	public void prepareDepsFolder(HtmlAndDeps htmlAndDeps, List<String> depsPaths, File folder) throws IOException {
		DKUFileUtils.mkdirs(folder);

		List<Pair<File,File>> copies = Lists.newArrayList();

		for (String dep : htmlAndDeps.installDirDeps) {
			List<String> chunks = Lists.newArrayList();
			// For example, "/static/public/" becomes the chunks frontend, static, public for the
			// install source, or src, main, platypus, static, public when DSS_DEV is "1". The
			// target is static/public inside the folder.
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
			// Data dependencies resolve against the data directory with no prefix chunks.
			File file = ApplicationConfigurator.getFile(chunks.toArray(new String[0]));
			File target = DKUFileUtils.getWithin(folder, depChunks);
			copies.add(new Pair(file, target));
		}

		for (Pair<File,File> copy : copies) {
			File file = copy.first;
			File target = copy.second;
			// A missing source is logged and skipped, so one absent dependency does not stop the
			// others.
			if (!file.exists()) {
				logger.warn("Dependency " + file.getAbsolutePath() + " not found");
			} else if (file.isFile()) {
				logger.info("Copying file dependency " + file.getAbsolutePath());
				FileUtils.copyFile(file, target);
			} else if (file.isDirectory()) {
				logger.info("Copying folder dependency " + file.getAbsolutePath());
				DKUFileUtils.copyDirectory(file, target,
						EnumSet.of(DKUFileUtils.CopyDirectoryFlags.ExcludeGitFolder)
				);
			} else {
				logger.warn("Dependency " + file.getAbsolutePath() + " is not a file or dir");
			}
		}
		// The strings are added as originally written, with their leading and trailing slashes.
		depsPaths.addAll(htmlAndDeps.installDirDeps);
		depsPaths.addAll(htmlAndDeps.dataDirDeps);
	}


	static DKULogger logger = DKULogger.getLogger("dku.webapps.standard");
}
