/*
 * Helpers for calling Google Cloud APIs through the Google HTTP client. They rebuild credentials
 * on a given transport, create request factories with or without a configured proxy, and turn
 * error responses into readable messages. The three nested classes hold a Google API error body as
 * public fields, from which extractMessage picks the first usable text. The helpers keep no state
 * besides the shared logger and line separator.
 */
package com.daltetra.dip.utils;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dss.shadelibgcp.com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.HttpRequestFactory;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.HttpRequestInitializer;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.HttpResponse;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.HttpTransport;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.apache.ApacheHttpTransport;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

public class GoogleCloudUtils {

	private static final String NEW_LINE = PrettyString.eol();
	
    /**
     * The outer object wraps a GoogleCloudError under "error", as Google API error bodies do.
     */
    public static class GoogleCloudErrorResponse {
        public GoogleCloudError error;
    }
    public static class GoogleCloudError {
        public int code;
        public List<GoogleCloudSubError> errors = new ArrayList<GoogleCloudSubError>();
        public String message;
        public String status;
    }
    public static class GoogleCloudSubError {
        public String domain;
        public String reason;
        public String message;
    }

    /**
     * Returns a copy of the credentials rebound to httpTransport, so token refreshes also use that
     * transport and its proxy. On any failure it logs a warning and returns the input unchanged.
     */
    public static com.daltetra.dss.shadelibgcp.com.google.api.client.googleapis.auth.oauth2.GoogleCredential setupCredentialsForProxy(com.daltetra.dss.shadelibgcp.com.google.api.client.googleapis.auth.oauth2.GoogleCredential credentials, final com.daltetra.dss.shadelibgcp.com.google.api.client.http.HttpTransport httpTransport) {
        try{                
            // we need to keep accessToken and refreshToken if set
            String accessToken = credentials.getAccessToken();
            String refreshToken = credentials.getRefreshToken();
            GoogleCredential credentialsWithProxy = credentials.toBuilder()
                    .setTransport(httpTransport)
                    .setTokenServerEncodedUrl(credentials.getTokenServerEncodedUrl())
                    .setRequestInitializer(credentials.getRequestInitializer())
                    .build();
            // Tokens read before the rebuild are set on the new credential only when non-empty, so
            // an empty token is never written over it.
            if (org.apache.commons.lang.StringUtils.isNotEmpty(accessToken)) {
                credentialsWithProxy.setAccessToken(accessToken);
            }
            if (org.apache.commons.lang.StringUtils.isNotEmpty(refreshToken)) {
                credentialsWithProxy.setRefreshToken(refreshToken);
            }
            credentials = credentialsWithProxy;
        }catch(Exception e) {
            logger.warn("Unable to set transport on credentials, proxying might fail", e);
        }
        return credentials;
    }

    /**
     * useApache selects an Apache transport with a fixed proxy selector; otherwise
     * ProxyUtils.getNetHttpTransport builds the transport from proxySettings. In both cases
     * requestInitializer is applied to each request the factory creates.
     */
    public static HttpRequestFactory buildRequestFactory(final ProxySettings proxySettings, final HttpRequestInitializer requestInitializer, boolean useApache)
            throws GeneralSecurityException, IOException {
        boolean hasProxy = proxySettings.hasProxy();
        logger.trace(() -> "Setup httpTransport hasProxy="+hasProxy + " useApache=" + useApache);
        HttpTransport httpTransport = null;

        if (useApache) {
            httpTransport = getApacheHttpTransport(proxySettings, hasProxy);
        } else {
            httpTransport =  ProxyUtils.getNetHttpTransport(proxySettings);
        }

        return httpTransport.createRequestFactory(requestInitializer);
    }

    private static ApacheHttpTransport getApacheHttpTransport(final ProxySettings proxySettings, boolean hasProxy) {
        ApacheHttpTransport.Builder builder =  new ApacheHttpTransport.Builder();
        // Without a proxy, no selector is set and the builder's default stays. With a proxy, every
        // URI maps to the single configured proxy, and connection failures are ignored.
        if(hasProxy) {
            builder.setProxySelector(new ProxySelector() {

                @Override
                public List<Proxy> select(URI uri) {
                    return Lists.newArrayList(proxySettings.getProxy());
                }

                @Override
                public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {}
                
            });
        }
        return builder.build();
    }

    /**
     * The order of preference is a non-blank top-level message, then the first non-null sub-error
     * that has a non-blank message, or else a non-blank reason. A null response, a null error or
     * no text anywhere gives "Unknown error".
     */
    public static String extractMessage(GoogleCloudErrorResponse response) {
        GoogleCloudError error = response == null ? null : response.error;
        if(error != null) {
            if(org.apache.commons.lang.StringUtils.isNotBlank(error.message)) {
                return error.message;
            }
            if(error.errors != null) {
                for(GoogleCloudSubError se : error.errors) {
                    if(se != null) {
                        if(org.apache.commons.lang.StringUtils.isNotBlank(se.message)) {
                            return se.message;
                        } else if(org.apache.commons.lang.StringUtils.isNotBlank(se.reason)) {
                            return se.reason;
                        }
                    }
                }
            }
        }

        return "Unknown error";
    }

    /**
     * Extracts useful details from an error response even when the body contains nothing interesting
     */
    public static String extractErrorMessage(HttpResponse response, String responseBody) {
        // Parts are added only when present. Status 404, message "Not Found" and a non-blank body
        // give "404 Not Found", a line break, then the body. A status of 0 is dropped along with
        // its space, and when all parts are absent the result is empty.
        StringBuilder detailsBuilder = new StringBuilder();

        int statusCode = response.getStatusCode();
        if (statusCode != 0) {
            detailsBuilder.append(statusCode);
        }

        String statusMessage = response.getStatusMessage();
        if (statusMessage != null) {
            if (statusCode != 0) {
                detailsBuilder.append(' ');
            }
            detailsBuilder.append(statusMessage);
        }

        if (org.apache.commons.lang.StringUtils.isNotBlank(responseBody)) {
            detailsBuilder.append(NEW_LINE)
                    .append(responseBody);
        }

        return detailsBuilder.toString();
    }
    
    private final static DKULogger logger = DKULogger.getLogger("dku.utils.googlecloud");

    private GoogleCloudUtils() {}
}
