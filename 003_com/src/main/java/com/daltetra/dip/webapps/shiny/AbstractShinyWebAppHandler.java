/*
 * Shiny webapp handlers build on this base: the constructor takes the webapp's settings as Shiny
 * params, then has Spring inject its fields. When a webapp is created from a template, the ui and
 * server code come from the template folder's ui.R and server.R files.
 */
package com.daltetra.dip.webapps.shiny;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppHandler;

import java.io.File;
import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractShinyWebAppHandler extends WebAppHandler {

    @Autowired
    protected VariablesService variablesService;

    protected ShinyWebAppMeta.ShinyWebAppParams params;

    public AbstractShinyWebAppHandler(WebApp webapp) {
        this.webapp = webapp;
        this.params = webapp.getParamsAs(ShinyWebAppMeta.ShinyWebAppParams.class);
        // The injected fields are filled here, after params is set. variablesService is still null
        // at any earlier point in the constructor.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void initWebApp() throws IOException {
        // do nothing
    }

    @Override
    public void initWebAppTemplate(String templateId, File templateDir) throws IOException {
        logger.info("Init webapp with template: " + templateId);
        // Both fields are cleared first, so a template that lacks one of the files leaves that
        // code empty rather than keeping earlier code.
        this.params.ui = "";
        this.params.server = "";
        File uiFile = new File(templateDir, "ui.R");
        if (uiFile.exists()) {
            this.params.ui = DKUFileUtils.readFileToStringUTF8(uiFile);
        }
        File serverFile = new File(templateDir, "server.R");
        if (serverFile.exists()) {
            this.params.server = DKUFileUtils.readFileToStringUTF8(serverFile);
        }
    }

    protected static DKULogger logger = DKULogger.getLogger("dku.webapps.shiny");
}
