/*
 * Base for Bokeh webapp handlers: binds the webapp's params as Bokeh params and, when a webapp is
 * created from a template, loads its Python backend code from the template folder.
 */
package com.daltetra.dip.webapps.bokeh;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppHandler;

import java.io.File;
import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractBokehWebAppHandler extends WebAppHandler {

	@Autowired
	protected VariablesService variablesService;

	protected BokehWebAppMeta.BokehWebAppParams params;
	
	public AbstractBokehWebAppHandler(WebApp webapp) {
		this.webapp = webapp;
		this.params = webapp.getParamsAs(BokehWebAppMeta.BokehWebAppParams.class);

		// Runs after the fields are set; variablesService stays null until this call.
		SpringUtils.getInstance().autowire(this);
	}

	@Override
	public void initWebApp() throws IOException {
	}

	@Override
	public void initWebAppTemplate(String templateId, File templateDir) throws IOException {
		logger.info("Init webapp with template: " + templateId);

		// Cleared first so that a template without a backend file leaves no code from earlier.
		params.python = "";

		File backendFile = new File(templateDir, getBackendMainFileName());
		if (backendFile.exists()) {
			params.python = DKUFileUtils.readFileToStringUTF8(backendFile);
		}
	}

	protected static DKULogger logger = DKULogger.getLogger("dku.webapps.bokeh");


}
