/*
 * Applies optional proxy settings to an Apache HttpClient. When the settings exist and report a
 * proxy, the client's default route proxy is set to that host and port. When the settings also
 * report authentication, username and password credentials scoped to that proxy host are
 * registered. Null settings, or settings without a proxy, leave the client unchanged.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dss.shadelib.org.apache.http.HttpHost;
import com.daltetra.dss.shadelib.org.apache.http.auth.AuthScope;
import com.daltetra.dss.shadelib.org.apache.http.auth.UsernamePasswordCredentials;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.DefaultHttpClient;

import javax.annotation.Nullable;

public class HttpClientProxyUtils {
    public static void setHttpClientProxy(DefaultHttpClient client, @Nullable ProxySettings proxySettings) {
        if (proxySettings != null && proxySettings.hasProxy()) {
            HttpHost proxyHost = new HttpHost(proxySettings.host, proxySettings.port);
            client.getParams().setParameter("http.route.default-proxy", proxyHost);
            
            // Credentials are only registered once a proxy host exists, and the AuthScope limits
            // them to that host.
            if (proxySettings.hasAuthentication()) {
                client.getCredentialsProvider().setCredentials(
                        new AuthScope(proxyHost),
                        new UsernamePasswordCredentials(proxySettings.username,
                                proxySettings.password));
            }
        }
    }
}
