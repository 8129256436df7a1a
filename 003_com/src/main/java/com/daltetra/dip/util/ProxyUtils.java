/*
 * Copies one ProxySettings value into the proxy configuration of several targets: Apache HTTP
 * clients, a Nimbus OAuth2 request, a Google NetHttpTransport builder, plain HttpURLConnections,
 * an Azure OperationContext, an AWS ClientConfiguration, driver property maps and a JDBC URL
 * fragment. Most methods change nothing unless hasProxy() is true, and add credentials only when
 * hasAuthentication() is also true. Credentials reach each target differently: an Apache
 * credentials provider scoped to the proxy, a preemptive Basic Proxy-Authorization header, the
 * target's own username and password setters, or a JVM-wide Authenticator. The methods share no
 * state and need no call order, and getNetHttpTransport builds its transport through the
 * NetHttpTransport.Builder overload.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dss.shadelib.com.amazonaws.ClientConfiguration;
import com.daltetra.dss.shadelib.com.google.api.client.http.javanet.NetHttpTransport;
import com.daltetra.dss.shadelib.com.microsoft.azure.storage.OperationContext;
import com.daltetra.dss.shadelib.com.nimbusds.jose.util.Base64;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.daltetra.dss.shadelib.org.apache.http.HttpHost;
import com.daltetra.dss.shadelib.org.apache.http.auth.AuthScope;
import com.daltetra.dss.shadelib.org.apache.http.auth.UsernamePasswordCredentials;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.BasicCredentialsProvider;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.DefaultHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClientBuilder;

import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * 
 * Utility functions for applying proxy settings to HTTP clients in various cloud services SDK
 *
 */
public class ProxyUtils {
    
    /**
     * Configures an existing DefaultHttpClient in place. The proxy goes into the client's params,
     * and the credentials go into the client's own credentials provider, scoped by AuthScope to
     * the proxy host and port so they are offered only to the proxy.
     */
    public static void applyProxySettings(ProxySettings proxySettings, DefaultHttpClient client) {
        if (proxySettings != null && proxySettings.hasProxy()) {
            HttpHost proxyHost = new HttpHost(proxySettings.host, proxySettings.port);
            
            // "http.route.default-proxy" is the parameter the legacy Apache client reads for its
            // default proxy route.
            client.getParams().setParameter("http.route.default-proxy", proxyHost);
        
            if (proxySettings.hasAuthentication()) {                
                client.getCredentialsProvider().setCredentials(
                        new AuthScope(proxyHost),
                        new UsernamePasswordCredentials(proxySettings.username, proxySettings.password));
            }
        }
    }

    /**
     * Unlike the DefaultHttpClient overload, this creates a new BasicCredentialsProvider and
     * installs it as the builder's default. Any provider set on the builder before this call is
     * replaced.
     */
    public static void applyProxySettings(ProxySettings proxySettings, HttpClientBuilder builder) {
        if (proxySettings != null && proxySettings.hasProxy()) {
            HttpHost proxyHost = new HttpHost(proxySettings.host, proxySettings.port);
            builder.setProxy(proxyHost);

            if (proxySettings.hasAuthentication()) {
                BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(
                        new AuthScope(proxyHost),
                        new UsernamePasswordCredentials(proxySettings.username, proxySettings.password));
                builder.setDefaultCredentialsProvider(credentialsProvider);
            }
        }
    }

    /**
     * HTTPRequest gets no credentials provider, so proxy authentication is sent up front as a
     * header on the request itself.
     */
    public static void applyProxySettings(ProxySettings proxySettings, HTTPRequest httpRequest) {
        if (proxySettings != null && proxySettings.hasProxy()) {
            httpRequest.setProxy(proxySettings.getProxy());

            if (proxySettings.hasAuthentication()) {
                // The value is "Basic " followed by the Base64 of username, a colon and password;
                // for example, user "u" with password "p" encodes the string "u:p".
                httpRequest.setHeader("Proxy-Authorization", "Basic " + Base64.encode(proxySettings.username + ":" + proxySettings.password).toString());
            }
        }
    }

    /**
     * With authentication, setProxy is not called, because the connection factory opens every
     * connection through the proxy itself. Without authentication, only setProxy is used. The
     * lambda reads the settings' fields each time it opens a connection, not once at configuration
     * time.
     */
    public static void applyProxySettings(ProxySettings proxySettings, NetHttpTransport.Builder builder) {
        if (proxySettings != null && proxySettings.hasProxy()) {
            if (proxySettings.hasAuthentication()) {
                // Open connections through the proxy here so the proxy authorization header can be added to each one
                builder.setConnectionFactory(url -> {
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection(proxySettings.getProxy());
                    httpURLConnection.setRequestProperty("Proxy-Authorization", "Basic " + Base64.encode(proxySettings.username + ":" + proxySettings.password).toString());
                    return httpURLConnection;
                });
            } else {
                builder.setProxy(proxySettings.getProxy());
            }
        }
    }

    /**
     * Null or proxy-less settings give a plain direct transport, because the overload then leaves
     * the builder untouched.
     */
    public static NetHttpTransport getNetHttpTransport(ProxySettings proxySettings) {
        NetHttpTransport.Builder builder = new NetHttpTransport.Builder();
        applyProxySettings(proxySettings, builder);
        return builder.build();
    }
    
    /**
     * Registers a global default Authenticator that answers proxy authentication requests
     * for the proxy currently given by the supplier
     * @param proxySettingsSupplier supplies the proxy settings to check against
     */
    public static void registerProxyAuthenticator(Supplier<ProxySettings> proxySettingsSupplier) {
        // Replaces the process-wide default Authenticator, so it applies to every java.net
        // connection in the JVM until another setDefault call replaces it. The supplier is queried
        // on each challenge, so new settings take effect without registering again.
        Authenticator.setDefault (new Authenticator() { 
            @Override
            public PasswordAuthentication getPasswordAuthentication() { 
                if (getRequestorType() == RequestorType.PROXY) {
                    ProxySettings proxySettings = proxySettingsSupplier.get();
                    // Credentials go only to a proxy challenge from the configured host, compared
                    // case-insensitively, and port. For example, settings "Proxy.local" with port
                    // 3128 match a challenge from "proxy.local" on 3128 but not one on 8080.
                    if (proxySettings != null
                             &&proxySettings.hasProxy() 
                             && proxySettings.hasAuthentication()
                             && getRequestingHost().equalsIgnoreCase(proxySettings.host)
                             && proxySettings.port == getRequestingPort()) {
                        return new PasswordAuthentication(proxySettings.username, proxySettings.password.toCharArray());
                    }
                }
                
                // Null offers no credentials; this is the answer for server challenges, for other
                // proxies and when no authenticated proxy is configured.
                return null;
            } 
        });
    }
    
    /**
     * Only adds the header and does not route through the proxy, so the connection must already
     * have been opened with the proxy, as the NetHttpTransport factory above does.
     */
    public static void applyProxyAuthentication(ProxySettings proxySettings, HttpURLConnection httpURLConnection) {
        if (proxySettings != null && proxySettings.hasProxy() && proxySettings.hasAuthentication()) {
            httpURLConnection.setRequestProperty("Proxy-Authorization", "Basic " + Base64.encode(proxySettings.username + ":" + proxySettings.password).toString());
        }
    }
    
    /**
     * Returns null when no proxy is set, so callers must accept a null context. Unlike the HTTP
     * overloads, this calls hasProxy() directly, so proxySettings must not be null.
     */
    public static OperationContext getOperationContextForAzure(ProxySettings proxySettings) {
        OperationContext ctx = null;
        if (proxySettings.hasProxy()) {
            ctx = new OperationContext();
            ctx.initialize();
            ctx.setProxy(proxySettings.getProxy());
            if (proxySettings.hasAuthentication()) {
                ctx.setProxyUsername(proxySettings.username);
                ctx.setProxyPassword(proxySettings.password);
            }
        }
        
        return ctx;
    }
    
    /**
     * Mutates the AWS configuration in place, passing host and port separately rather than as a
     * java.net.Proxy; proxySettings must not be null.
     */
    public static void applyProxySettings(ProxySettings proxySettings, ClientConfiguration awsConfig) {
        if (proxySettings.hasProxy()) {
            awsConfig.setProxyHost(proxySettings.host);
            awsConfig.setProxyPort(proxySettings.port);

            if (proxySettings.hasAuthentication()) {
                awsConfig.setProxyUsername(proxySettings.username);
                awsConfig.setProxyPassword(proxySettings.password);
            }
        }
    }

    /**
     * Writes into the caller's map, with the port as a decimal string such as "8080". Existing
     * entries under these keys are overwritten, other entries are left alone, and without a proxy
     * the map is unchanged.
     */
    public static void applyProxySettings(ProxySettings proxySettings, Map<String, String> accessInfo) {
        if (proxySettings.hasProxy()) {
            accessInfo.put("proxyHost", proxySettings.host);
            accessInfo.put("proxyPort", Integer.toString(proxySettings.port));

            if (proxySettings.hasAuthentication()) {
                accessInfo.put("proxyUser", proxySettings.username);
                accessInfo.put("proxyPassword", proxySettings.password);
            }
        }
    }
    
    /**
     * Produces pairs, each starting with a semicolon, to append to a JDBC URL. For example, host
     * "p" on port 8080 without authentication gives ";ProxyHost=p;ProxyPort=8080", and settings
     * without a proxy give an empty string.
     */
    public static String getJdbcUrlProxySettings(ProxySettings proxySettings) {
        StringBuilder jdbcUrlProxySettings = new StringBuilder();
        if (proxySettings.hasProxy()) {
            jdbcUrlProxySettings
                    .append(";ProxyHost=").append(proxySettings.host)
                    .append(";ProxyPort=").append(proxySettings.port);

            if (proxySettings.hasAuthentication()) {
                jdbcUrlProxySettings
                        .append(";ProxyUid=").append(proxySettings.username)
                        .append(";ProxyPwd=").append(proxySettings.password);
            }
        }

        return jdbcUrlProxySettings.toString();
    }

    /**
     * Returns a map of proxy connection properties, in the form used by Simba-like ODBC/JDBC drivers
     * @param proxySettings the proxy settings to convert
     * @return the proxy properties, empty when no proxy is set
     */
    public static Map<String, String> getSimbaLikeProxyProperties(ProxySettings proxySettings) {
        Map<String, String> props = new HashMap<>();
        
        if (proxySettings.hasProxy()) {
            // UseProxy and ProxyAuth are flags with the string value "1"; when off they are left
            // out of the map rather than set to "0".
            props.put("UseProxy", "1");
            props.put("ProxyHost", proxySettings.host);
            // Concatenating with an empty string turns the int port into text, so 8080 becomes
            // "8080".
            props.put("ProxyPort", proxySettings.port + "");
            
            if (proxySettings.hasAuthentication()) {
                props.put("ProxyAuth", "1");
                props.put("ProxyUID", proxySettings.username);
                props.put("ProxyPWD", proxySettings.password);
            }
        }
        
        return props;
    }

}
