/*
 * Builds the StartCommand for one webapp. Identity and backend settings are copied from its
 * params, then the handler built for the webapp's type decides how the front end is shipped. A
 * standard handler yields rendered HTML plus a deps folder prepared under the working dir, a proxy
 * handler ships no HTML, and any other handler is rejected with UnsupportedOperationException.
 */
package com.daltetra.dip.webapps.standard.backend;

import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppHandler;
import com.daltetra.dip.webapps.WebAppRegistry;
import com.daltetra.dip.webapps.WebAppSecurityInfo;
import com.daltetra.dip.webapps.proxy.ProxyWebAppHandler;
import com.daltetra.dip.webapps.standard.AbstractStandardWebAppHandler;
import com.daltetra.dip.webapps.standard.StandardWebAppMeta;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class StandardWebAppCommandUtils {
    private final WebApp webApp;

    public StandardWebAppCommandUtils(WebApp webApp) {
        this.webApp =webApp;
    }

    protected StandardWebAppBackendRunner.StartCommand makeCommand(WebAppSecurityInfo securityInfo, File workingDir) throws IOException {
        StandardWebAppMeta.StandardWebAppParams params = webApp.getParamsAs(StandardWebAppMeta.StandardWebAppParams.class);

        StandardWebAppBackendRunner.StartCommand command = new StandardWebAppBackendRunner.StartCommand();
        command.projectKey = webApp.projectKey;
        command.webAppId =  webApp.id;

        command.code = params.python;
        command.framework = params.backendFramework;
        command.nbProcesses = params.nbProcesses;
        command.securityInfo = securityInfo;

        // The handler comes from the registry meta for webApp.type, so its class, not the params,
        // selects the branch below.
        WebAppHandler rawHandler = WebAppRegistry.getMeta(webApp.type).buildHandler(webApp);

        if(rawHandler instanceof AbstractStandardWebAppHandler) {
            AbstractStandardWebAppHandler handler = (AbstractStandardWebAppHandler) rawHandler;
            AbstractStandardWebAppHandler.HtmlAndDeps htmlAndDeps = handler.getHtmlAndDeps(true);
            command.html = htmlAndDeps.html;
            // This relative "deps" must match the folder prepared just below inside workingDir.
            command.htmlDepsBase = "deps";  // relative to working dir

            File depsFolder = new File(workingDir, "deps");
            handler.prepareDepsFolder(htmlAndDeps, new ArrayList<>(), depsFolder);
        } else if(rawHandler instanceof ProxyWebAppHandler){
            // No HTML is sent, but htmlDepsBase is still set to "deps".
            command.html = null;
            command.htmlDepsBase = "deps";
        } else {
            throw new UnsupportedOperationException("Unexpected webapp handler type " + rawHandler.getClass().getCanonicalName());
        }
        return command;
    }
}
