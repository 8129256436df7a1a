// Stand-in for the Treasure Data client class ProxyConfig, which is not served by the registries of this build (see the class comment).
package com.treasuredata.client;

import java.util.Optional;

/**
 * Stand-in for the Treasure Data client class ProxyConfig, which is not served by the registries
 * of this build: the proxy host, port, TLS flag and optional credentials for the client.
 */
public class ProxyConfig {
    private final String host;
    private final int port;
    private final boolean useSSL;
    private final Optional<String> user;
    private final Optional<String> password;

    public ProxyConfig(String host, int port, boolean useSSL, Optional<String> user, Optional<String> password) {
        this.host = host;
        this.port = port;
        this.useSSL = useSSL;
        this.user = user;
        this.password = password;
    }

    @Override
    public String toString() {
        return (useSSL ? "https://" : "http://") + user.map(u -> u + "@").orElse("") + host + ":" + port;
    }
}
