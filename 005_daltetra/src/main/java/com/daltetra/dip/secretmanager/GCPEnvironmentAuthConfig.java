/*
 * Configures Google authentication from the surrounding environment. Credentials come from
 * Google's application default lookup through the given transport factory. Validation checks only
 * the shared advanced Google settings, since this class holds no credential fields of its own.
 */
package com.daltetra.dip.secretmanager;

import com.daltetra.dss.shadelibgcp.com.google.auth.http.HttpTransportFactory;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.GoogleCredentials;

import java.io.IOException;

public class GCPEnvironmentAuthConfig extends AbstractGCPSecretManagerAuthConfig {

    @Override
    public GCPSecretManagerAuthMode getType() {
        return GCPSecretManagerAuthMode.ENVIRONMENT;
    }

    @Override
    public void validate() {
        validateAdvancedGoogleSettings();
    }

    @Override
    protected GoogleCredentials buildBaseCredentials(HttpTransportFactory httpTransportFactory)
            throws IOException {
        return GoogleCredentials.getApplicationDefault(httpTransportFactory);
    }
}
