package com.treasuredata.client;

/**
 * Stand-in for the Treasure Data client class TDClientBuilder, which is not served by the
 * registries of this build: collects the API key, endpoint, port, TLS flag and proxy, then builds
 * the client. No configuration file is ever read.
 */
public class TDClientBuilder {
    private String apiKey;
    private String endpoint;
    private Integer port;
    private boolean useSSL = true;
    private ProxyConfig proxy;

    public TDClientBuilder(boolean loadDefaultConfigFile) {
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public void setProxy(ProxyConfig proxy) {
        this.proxy = proxy;
    }

    public TDClient build() {
        String url = (useSSL ? "https://" : "http://") + endpoint + (port != null ? ":" + port : "");
        return new TDClient(url, proxy);
    }
}
