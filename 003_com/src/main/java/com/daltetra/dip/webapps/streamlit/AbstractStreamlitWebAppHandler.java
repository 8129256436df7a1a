/*
 * Base for the two Streamlit handlers. The constructor pulls the Streamlit params out of the web
 * app and then injects Spring fields. Shared helpers find backend.py and config.toml inside a web
 * app folder, either as a plain File or as a transaction-relative RelFile. Subclasses read and
 * write params.python and params.config through those paths.
 */
package com.daltetra.dip.webapps.streamlit;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppHandler;

import java.io.File;
import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractStreamlitWebAppHandler extends WebAppHandler {
    @Autowired protected VariablesService variablesService;

    protected final StreamlitWebAppMeta.StreamlitWebAppParams params;

    AbstractStreamlitWebAppHandler(WebApp webapp) {
        this.webapp = webapp;
        this.params = webapp.getParamsAs(StreamlitWebAppMeta.StreamlitWebAppParams.class);
        // Injection runs last, so variablesService stays null while the two fields above are being
        // set.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void initWebApp() throws IOException {
        // Nothing to do
    }

    @Override
    public void initCustomWebApp() throws IOException {
        // Nothing to do
    }

    private static final String MAIN_PYTHON_FILE_NAME = "backend.py";
    private static final String CONFIG_FILE_NAME = "config.toml";

    protected File getMainPythonFile(File webAppFolder) {
        return new File(webAppFolder, MAIN_PYTHON_FILE_NAME);
    }

    protected File getConfigFile(File webAppFolder) {
        return new File(webAppFolder, CONFIG_FILE_NAME);
    }

    protected RelFile getMainPythonRelFile(RelFile webAppFolder) {
        return webAppFolder.append(MAIN_PYTHON_FILE_NAME);
    }

    protected RelFile getConfigRelFile(RelFile webAppFolder) {
        return webAppFolder.append(CONFIG_FILE_NAME);
    }
}
