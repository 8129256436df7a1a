package com.daltetra.dip.shaker.processors.typespecific;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * Splits a URL into scheme, host, port, path, query string and anchor.
 */
public class URLSplitterAlgorithm {

    private static final Map<String, Integer> DEFAULT_PORTS = Map.of("http", 80, "https", 443, "ftp", 21, "ws", 80, "wss", 443);

    public static class URLSplitterResult {
        public String protocol;
        public String host;
        /** The port of the URL, else the default port of its scheme, else -1 */
        public int port;
        public String path;
        public String queryString;
        public String anchor;
    }

    private URLSplitterAlgorithm() {
    }

    /** Null when the value is null or not a URL with a host */
    public static URLSplitterResult process(String value) {
        if (value == null) {
            return null;
        }
        URI uri;
        try {
            uri = new URI(value.trim());
        } catch (URISyntaxException e) {
            return null;
        }
        if (uri.getHost() == null) {
            return null;
        }
        URLSplitterResult result = new URLSplitterResult();
        result.protocol = uri.getScheme();
        result.host = uri.getHost();
        result.port = uri.getPort() >= 0 ? uri.getPort()
                : DEFAULT_PORTS.getOrDefault(result.protocol == null ? "" : result.protocol.toLowerCase(), -1);
        result.path = uri.getRawPath();
        result.queryString = uri.getRawQuery();
        result.anchor = uri.getRawFragment();
        return result;
    }
}
