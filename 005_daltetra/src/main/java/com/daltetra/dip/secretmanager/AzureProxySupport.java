/*
 * Builds the Azure HTTP client used by the Key Vault code, on top of OkHttp. When proxy settings
 * are present and active, they are applied to the OkHttp builder before it is wrapped.
 */
package com.daltetra.dip.secretmanager;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dss.shadelibazure.com.azure.core.http.HttpClient;
import com.daltetra.dss.shadelibazure.com.azure.core.http.okhttp.OkHttpAsyncHttpClientBuilder;
import com.daltetra.dss.shadelibazure.okhttp3.OkHttpClient;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

final class AzureProxySupport {
    private AzureProxySupport() {
    }

    static HttpClient getAzureHttpClient(ProxySettings proxySettings) {
        try {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            // Null settings, or settings without a proxy, give a plain direct client.
            if (proxySettings != null && proxySettings.hasProxy()) {
                ProxyUtils.applyToOkHttpClient(proxySettings, false, clientBuilder);
            }
            // The configured OkHttp client is wrapped so the Azure SDK can use it as its
            // HttpClient.
            return new OkHttpAsyncHttpClientBuilder(clientBuilder.build()).build();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            // The checked TLS setup errors from applying the proxy are rethrown unchecked, so
            // callers declare no extra exceptions.
            throw new IllegalStateException("Couldn't setup proxy for Azure HTTP client", e);
        }
    }
}
