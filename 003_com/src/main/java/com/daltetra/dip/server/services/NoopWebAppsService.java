package com.daltetra.dip.server.services;

import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsService;

import java.io.IOException;
import java.util.List;

/**
 * Webapps service of the reduced Spring contexts that the command line builds (registered by
 * CLISetup, not scanned): it holds none of the webapp machinery, and every method throws
 * NotImplementedException.
 */
public class NoopWebAppsService extends WebAppsService {
    @Override
    public List<WebApp> list(String projectKey) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    public List<WebApp> listUnsafe(String projectKey) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    public String computeRunAs(WebApp webApp) {
        throw new NotImplementedException();
    }
}
