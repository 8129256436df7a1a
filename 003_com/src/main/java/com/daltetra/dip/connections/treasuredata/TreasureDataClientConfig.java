/*
 * Holds the settings for a Treasure Data client and turns them into a TDClient. The settings come
 * either from an endpoint URL, which is split into host, optional port and SSL flag, or from
 * separate values. buildClient passes to TDClientBuilder only the values that are set, so the
 * builder's defaults cover the rest, and it adds a proxy when the proxy settings report one.
 */
package com.daltetra.dip.connections.treasuredata;

import com.daltetra.dip.ProxySettings;
import com.treasuredata.client.ProxyConfig;
import com.treasuredata.client.TDClient;
import com.treasuredata.client.TDClientBuilder;

import java.net.URI;
import java.util.Optional;

public class TreasureDataClientConfig {
    private final String host;
    private final Integer port;
    private final Boolean useSSL;
    private final ProxySettings proxySettings;
    private final String apiKey;
    
    public TreasureDataClientConfig(String endpoint, ProxySettings proxySettings, String apiKey) {
        URI uri = URI.create(endpoint);
        String host = uri.getHost();
        // URI.getPort returns -1 when the endpoint has no explicit port, so the port is stored as
        // null and buildClient leaves it to the builder.
        Integer port = uri.getPort() == -1 ? null : uri.getPort();
        Boolean useSSL;
        // Only the http and https schemes are accepted; any other scheme, such as ftp, throws
        // IllegalArgumentException before any field is set.
        switch (uri.getScheme()) {
            case "http":
                useSSL = false;
                break;
            case "https":
                useSSL = true;
                break;
            default:
                throw new IllegalArgumentException("Invalid endpoint scheme found in apiBaseURL: " + uri.getScheme());
        }
        this.host = host;
        this.port = port;
        this.useSSL = useSSL;
        this.proxySettings = proxySettings;
        this.apiKey = apiKey;
    }
    
    /**
     * A null port or useSSL means buildClient skips that setting and the builder's default
     * applies.
     */
    public TreasureDataClientConfig(String host, Integer port, Boolean useSSL, ProxySettings proxySettings, String apiKey) {
        this.host = host;
        this.port = port;
        this.useSSL = useSSL;
        this.proxySettings = proxySettings;
        this.apiKey = apiKey;
    }

    public TDClient buildClient() {
        TDClientBuilder builder = new TDClientBuilder(false /* no default config file */);
        builder.setApiKey(this.apiKey);
        builder.setEndpoint(this.host);
        if (this.port != null) {
            builder.setPort(this.port);
        }
        if (this.useSSL != null) {
            builder.setUseSSL(this.useSSL);
        }
        // Empty or null proxy credentials become Optional.empty, so the proxy is configured
        // without that credential.
        if (this.proxySettings != null && this.proxySettings.hasProxy()) {
            Optional<String> user =
                (this.proxySettings.username != null && !this.proxySettings.username.isEmpty()) ?
                    Optional.of(this.proxySettings.username) :
                    Optional.empty();
            Optional<String> password =
                (this.proxySettings.password != null && !this.proxySettings.password.isEmpty()) ?
                    Optional.of(this.proxySettings.password) :
                    Optional.empty();
            // The third argument is true only when the proxy port is 443; a proxy on port 3128
            // gets false.
            ProxyConfig proxyConfig = new ProxyConfig(this.proxySettings.host, this.proxySettings.port, this.proxySettings.port == 443, user, password);
            builder.setProxy(proxyConfig);
        }
        return builder.build();
    }
}
