/*
 * Serves standard web apps shipped inside a plugin, whose code is read from files in the plugin's
 * directory rather than stored with the project. initCustomWebApp creates an API key limited to
 * the datasets chosen in the app's config and copies the plugin descriptor's flags and libraries
 * into params. readCodeFiles loads body.html and app.js, which must exist, plus style.css and
 * backend.py when present. Writing and deleting code leave the plugin files untouched, and the
 * base href points at the plugin folder.
 */
package com.daltetra.dip.webapps.standard;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.webapps.CustomWebAppHandler;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppMeta;
import com.daltetra.dip.webapps.WebAppRegistry;
import com.daltetra.dip.webapps.WebAppTemplate;
import com.daltetra.dip.webapps.plugins.CustomWebAppDesc;
import com.daltetra.dip.webapps.plugins.CustomWebAppMeta;
import com.daltetra.dip.webapps.plugins.LoadedCustomWebApp;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CustomStandardWebAppHandler extends AbstractStandardWebAppHandler implements CustomWebAppHandler {
	
	private File directory;
	
	public CustomStandardWebAppHandler(WebApp webapp, File directory) {
		super(webapp);
		this.directory = directory;
	}
	
	@Override
	public String getBaseHref() {
		WebAppMeta meta = WebAppRegistry.getMeta(webapp.type);
		LoadedCustomWebApp loadedCustomWebApp = ((CustomWebAppMeta) meta).loaded;
		// Assumes the registered meta is a CustomWebAppMeta; plugin "p" with folder "w" gives
		// "/plugins/p/w/".
		return String.format("/plugins/%s/%s/", loadedCustomWebApp.getOwnerPluginId(), loadedCustomWebApp.getFolderName());
	}
	
	
	@Override
	public void readCodeFiles() {
		try {
			// A missing required file raises IllegalStateException; read failures are rethrown
			// unchecked.
			if(!getHtmlFile().exists())
				throw new IllegalStateException("The plugin webapp has no HTML file");
			if(!getJsFile().exists())
				throw new IllegalStateException("The plugin webapp has no JavaScript file");
			
			params.html = FileUtils.readFileToString(getHtmlFile(), "UTF-8");
			params.js = FileUtils.readFileToString(getJsFile(), "UTF-8");;
			// When style.css is absent, params.css keeps whatever value it already had.
			if(getStyleFile().exists())
				params.css = FileUtils.readFileToString(getStyleFile(), "UTF-8");
			
			if(getBackendFile().exists())
				params.python = FileUtils.readFileToString(getBackendFile(), "UTF-8");
		
		} catch(IOException e) {
			throw new RuntimeException("Failed to read web app.", e);
		}
	}
	
	@Override
	public void initWebApp() throws IOException {
		
	}
	
	@Override
	public void initWebAppTemplate(String templateId, File templateDir) throws IOException {
		
	}
	
	@Override
	public void initCustomWebApp() throws IOException {
		// The key only grants read access to datasets selected in this app's config.
		initApiKey(getDatasetsToAuthorize());
		params.backendEnabled = getDesc().hasBackend;
		params.hideJSSecurityPanel = getDesc().noJSSecurity;
		params.enableJavascriptModules = getDesc().enableJavascriptModules;
		
		List<WebAppTemplate.JavaScriptLibrary> usedJsLibraries = getDesc().standardWebAppLibraries;
		// Appended to existing libraries; duplicates are collapsed later when the page is built.
		if(usedJsLibraries != null)
			params.libraries.addAll(usedJsLibraries);
	}
	
	private CustomWebAppDesc getDesc() {
		return (CustomWebAppDesc) WebAppRegistry.getMeta(webapp.type).getWebAppDesc();
	}
	
	/**
	 * Collects values of dataset-typed params present in the config; the set removes duplicates,
	 * and the result is never null, so initApiKey always attaches a dataset privilege entry,
	 * possibly empty.
	 */
	private List<String> getDatasetsToAuthorize() {
		Set<String> datasets = new HashSet<>();
		try {
			if(getDesc().params != null) {
				for(ParamDesc p : getDesc().params) {
					if(p.type == ParamDesc.Type.DATASET && webapp.config.has(p.name))
						datasets.add(webapp.config.get(p.name).getAsString());
				}
			}
		} catch(Exception e) {
			throw new IllegalArgumentException("Failed to read webapp config", e);
		}
		
		List<String> ret = new ArrayList<>(datasets.size());
		ret.addAll(datasets);
		return ret;
	}
	
	/**
	 * Nothing is written; the code stays as shipped in the plugin directory.
	 */
	@Override
	public void writeCodeFiles() throws IOException {
		
	}
	
	@Override
	public void deleteCodeFiles() throws IOException {
		
	}
	
	@Override
	public void expandVariablesForConversion() {
		// Conversion just reloads the code from the plugin files into params.
		readCodeFiles();
	}
	
	protected File getHtmlFile() {
		return new File(directory, "body.html");
	}
	
	protected File getStyleFile() {
		return new File(directory, "style.css");
	}
	
	protected File getJsFile() {
		return new File(directory, "app.js");
	}
	
	protected File getBackendFile() {
		return new File(directory, "backend.py");
	}
	
	static DKULogger logger = DKULogger.getLogger("dku.webapps.standard");
}
