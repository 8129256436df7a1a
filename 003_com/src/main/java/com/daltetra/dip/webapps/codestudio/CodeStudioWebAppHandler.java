/*
 * Links a webapp to an existing Code Studio. Most lifecycle hooks do nothing here. `readCodeFiles`
 * looks up the stored Code Studio object and copies its library name and display name into the
 * params, together with the webapp's project key. `getSensitiveSettings` in the meta class builds
 * its fingerprint paths from `projectKey` and `libName`, so these must be filled before it runs.
 */
package com.daltetra.dip.webapps.codestudio;

import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.dao.CodeStudioObjectsDAO;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppHandler;

import java.io.File;
import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class CodeStudioWebAppHandler extends WebAppHandler {

    @Autowired protected VariablesService variablesService;

    /**
     * Read once in the constructor from the webapp's settings. `readCodeFiles` later fills more
     * fields on this object.
     */
    protected CodeStudioWebAppMeta.CodeStudioWebAppParams params;

    public CodeStudioWebAppHandler(WebApp webapp) {
        super();
        this.webapp = webapp;
        params = webapp.getParamsAs(CodeStudioWebAppMeta.CodeStudioWebAppParams.class);
        // The handler is created with `new` by the meta's `buildHandler`, so `@Autowired` fields
        // such as `variablesService` stay null until this call injects them.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void initWebApp() throws IOException {
    }

    @Override
    public void initWebAppTemplate(String templateId, File unzippedFolder) throws IOException {
        logger.info("Init webapp with template: " + templateId);
    }

    @Override
    public void initCustomWebApp() throws IOException {
    }

    @Override
    public void readCodeFiles() {
        try {
            // Copied from the webapp because this params field is marked `FileTransient`.
            params.projectKey = webapp.projectKey;
            CodeStudioObject codeStudio = SpringUtils.<CodeStudioObjectsDAO>getBean(CodeStudioObjectsDAO.class).getMandatoryUnsafe(webapp.projectKey, params.codeStudioId);
            this.params.libName = codeStudio.libName;
            this.params.codeStudioName = codeStudio.name;
        } catch (IOException e) {
            // The override declares no checked exceptions, so the lookup's `IOException` is
            // rethrown unchecked.
            throw new RuntimeException("Failed to read web app.", e);
        }
    }

    @Override
    public void writeCodeFiles() throws IOException {
    }

    @Override
    public void deleteCodeFiles() throws IOException {
    }

    protected static DKULogger logger = DKULogger.getLogger("dku.webapps.codestudio");

}
