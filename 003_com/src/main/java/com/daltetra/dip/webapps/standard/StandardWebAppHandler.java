/*
 * Serves standard web apps owned by a project, whose code files live in the transactional store
 * under projects/<projectKey>/web_apps/<id>. Reads use the current read transaction and writes and
 * deletes the current write transaction, so callers must have the right transaction open. New apps
 * get an API key with no dataset privileges; template-based apps also load code, libraries and
 * backend flags from a template directory.
 */
package com.daltetra.dip.webapps.standard;

import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppTemplate;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

public class StandardWebAppHandler extends AbstractStandardWebAppHandler {
	
	private RelFile directory;
	
	public StandardWebAppHandler(WebApp webapp) {
		super(webapp);
		directory = new RelFile(new String[] { "projects", webapp.projectKey, "web_apps", webapp.id });
	}
	
	@Override
	public void readCodeFiles()  {
		try {
			TransactionRef t = TransactionContext.retrieveRead();
			params.html = t.readStringUTF8(getHtmlFile());
			params.js = t.readStringUTF8(getJsFile());
			// Unlike plugin apps, style.css is required here; only backend.py is optional.
			params.css = t.readStringUTF8(getStyleFile());
			if(t.isFile(getBackendFile()))
				params.python = t.readStringUTF8(getBackendFile());
		} catch(IOException e) {
			throw new RuntimeException("Failed to read web app.", e);
		}
	}
	
	@Override
	public void initCustomWebApp() throws IOException  {
		// nothing to do
	}
	
	@Override
	public void initWebApp() throws IOException {
		initApiKey(null);
	}
	
	@Override
	public void initWebAppTemplate(String templateId, File templateDir) throws IOException {
		// The key carries no dataset privileges.
		initApiKey(null);
		
		logger.info("Init webapp with template: " + templateId);
		
		params.js = FileUtils.readFileToString(new File(templateDir, "app.js"), "UTF-8");
		params.html = FileUtils.readFileToString(new File(templateDir, "app.html"), "UTF-8");
		params.css = FileUtils.readFileToString(new File(templateDir, "app.css"), "UTF-8");
		if(new File(templateDir, "app.py").isFile())
			params.python = FileUtils.readFileToString(new File(templateDir, "app.py"), "UTF-8");
		
		// meta.json supplies library names and backend flags for the new app.
		StandardWebAppMeta.StandardWebAppTemplate meta = JSON.parseFile(new File(templateDir, "meta.json"), StandardWebAppMeta.StandardWebAppTemplate.class);
		for(String lib : meta.libraries)
			params.libraries.add(WebAppTemplate.JavaScriptLibrary.valueOf(lib));
		
		params.backendEnabled = meta.backendEnabled;
		params.autoStartBackend = meta.autoStartBackend;
	}
	
	@Override
	public void writeCodeFiles() throws IOException {
		RWTransactionRef t = TransactionContext.retrieveWrite();
		
		t.writeStringUTF8(getHtmlFile(), params.html);
		t.writeStringUTF8(getStyleFile(), params.css);
		t.writeStringUTF8(getJsFile(), params.js);
		// With no python code, no backend.py is written and an existing one is left in place.
		if(params.python != null)
			t.writeStringUTF8(getBackendFile(), params.python);
	}
	
	@Override
	public void deleteCodeFiles() throws IOException {
		RWTransactionRef t = TransactionContext.retrieveWrite();
		
		// Removes the app's whole directory, including any backend.py.
		t.deleteDirectory(directory);
	}
	
	private RelFile getHtmlFile() {
		return directory.append("body.html");
	}
	
	private RelFile getStyleFile() {
		return directory.append("style.css");
	}
	
	private RelFile getJsFile() {
		return directory.append("app.js");
	}
	
	private RelFile getBackendFile() {
		return directory.append("backend.py");
	}
	
	static DKULogger logger = DKULogger.getLogger("dku.webapps.standard");
}
