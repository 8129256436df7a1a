/*
 * Base handler for Dash web apps. On construction it reads the web app's params as Dash params and
 * asks Spring to inject its fields. When a template is applied, it loads the template's backend
 * script into those params. Subclasses decide where the code is stored and how it is read and
 * written.
 */
package com.daltetra.dip.webapps.dash;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppHandler;

import java.io.File;
import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractDashWebAppHandler extends WebAppHandler {

    @Autowired protected VariablesService variablesService;
    protected DashWebAppMeta.DashWebAppParams params;

    public AbstractDashWebAppHandler(WebApp webapp) {
        this.webapp = webapp;
        this.params = webapp.getParamsAs(DashWebAppMeta.DashWebAppParams.class);
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void initWebApp() throws IOException {
    }

    @Override
    public void initWebAppTemplate(String templateId, File templateDirectory) throws IOException {
        logger.info("Init webapp with template: " + templateId);
        // Cleared first, so a template without a backend file leaves empty code rather than null
        // or the code of an earlier template.
        params.python = "";

        File pythonScript = new File(templateDirectory, getBackendMainFileName());
        if(pythonScript.exists()) {
            params.python = DKUFileUtils.readFileToStringUTF8(pythonScript);
        }
    }

    protected static DKULogger logger = DKULogger.getLogger("dku.webapps.dash");
}
