/*
 * Runs a proxy webapp by reusing the standard webapp parameter class, read from the webapp once
 * when the handler is built. Most lifecycle and code-file hooks do nothing. Template setup copies
 * app.py source and the JavaScript library names from the template folder's meta.json into those
 * parameters. The backend counts as ready only when its state reports an exposed endpoint.
 */
package com.daltetra.dip.webapps.proxy;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppHandler;
import com.daltetra.dip.webapps.WebAppTemplate;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance;
import com.daltetra.dip.webapps.standard.StandardWebAppMeta;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ProxyWebAppHandler extends WebAppHandler {
	
	private StandardWebAppMeta.StandardWebAppParams params;
	
	public ProxyWebAppHandler(WebApp webapp) {
		this.webapp = webapp;
		this.params = webapp.getParamsAs(StandardWebAppMeta.StandardWebAppParams.class);
	}
	
	@Override
	public void initWebApp() throws IOException {
	}
	
	@Override
	public void initCustomWebApp() throws IOException {
	}
	
	/**
	 * Reads app.py only when it exists, so params.python otherwise keeps its value. meta.json is
	 * always parsed, and each library name must match a JavaScriptLibrary constant exactly,
	 * because valueOf throws IllegalArgumentException on an unknown name. Each matching library is
	 * added to params.libraries.
	 */
	private void generateDefaultCode(File appFolder) throws IOException {
		if (new File(appFolder, "app.py").isFile()) {
			params.python = FileUtils.readFileToString(new File(appFolder, "app.py"), StandardCharsets.UTF_8);
		}
		
		StandardWebAppMeta.StandardWebAppTemplate meta = JSON.parseFile(new File(appFolder, "meta.json"), StandardWebAppMeta.StandardWebAppTemplate.class);

        for(String lib : meta.libraries) {
        	params.libraries.add(WebAppTemplate.JavaScriptLibrary.valueOf(lib));
        }
	}
	
	@Override
	public void initWebAppTemplate(String templateId, File appFolder) throws IOException {
		logger.info("Init webapp with template: " + templateId);
		generateDefaultCode(appFolder);
	}

	@Override
	public void readCodeFiles() {
	}

	@Override
	public void writeCodeFiles() throws IOException {
    }

	@Override
	public void deleteCodeFiles() throws IOException {
	}

    @Override
    public boolean backendReady(WebAppBackendInstance.BackendState currentState, int requestTimeout) {
        // A null state counts as not ready, so a backend that has not reported yet never passes.
        return (currentState!=null && currentState.hasExposedEndpoint);
    }
    
    @Override
    public String getHtml(int requestTimeout) {
		return null;
	}

	

    static DKULogger logger = DKULogger.getLogger("dku.webapps.proxy");
}
