/*
 * Describes a network endpoint that an exposition makes reachable, and the consumer that is told
 * when such an endpoint appears or goes away. ExposedEndpoint holds where the service lives, who
 * may reach it, optional proxied headers and an optional forced URL, and it builds its URL from
 * these. Implementations of registerPort and deregisterPort receive these objects.
 */
package com.daltetra.dip.exposition;

import com.daltetra.dip.utils.NginxUtils;
import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public interface ExposedEndpointConsumer {
    enum ExposedEndpointAvailability {
        PUBLIC,
        CLUSTER,
        LOCAL
    }
    static class ExposedEndpoint {
        public String expositionType;
        public String id;
        public String scheme;
        public String host;
        public int port;
        public String path;
        public Map<String, String> proxiedHeaders;
        public ExposedEndpointAvailability availability;
        public String forcedUrl;
        public boolean shouldAddPublicApiPath = true;

            public ExposedEndpoint(String expositionType, String id, String scheme, String host, int port, String path, ExposedEndpointAvailability availability) {
            this.expositionType = expositionType;
            this.path = path;
            this.availability = availability;
            this.id = StringUtils.defaultIfBlank(id, "");
            this.scheme = StringUtils.defaultIfBlank(scheme, "http");
            this.host = StringUtils.defaultIfBlank(host, "127.0.0.1");
            this.port = port;
        }

        public ExposedEndpoint(String expositionType, String id, String scheme, String host, int port, String path, ExposedEndpointAvailability availability, boolean shouldAddPublicApiPath) {
            this(expositionType, id, scheme, host, port, path, availability);
            this.shouldAddPublicApiPath = shouldAddPublicApiPath;
        }

        public String getUrl() {
            // The path gets a leading slash added, so it is expected without one; a blank path
            // adds nothing to the URL.
            String pathPart = StringUtils.isNotBlank(path) ? "/" + path : "";
            if (StringUtils.isNotBlank(forcedUrl)) {
                return String.format("%s%s", forcedUrl, pathPart);
            } else {
                String hostPart = NginxUtils.ensureSafe(host);
                String portPart = port > 0 ? ":" + port : "";
                return String.format("%s://%s%s%s", scheme, hostPart, portPart, pathPart);
            }
        }

        public Map<String, String> getProxiedHeaders() {
            // With no headers set, each call returns a new empty map, so entries put into it are
            // not kept. Otherwise the stored map itself is returned.
            if (proxiedHeaders == null) {
                return Maps.newHashMap();
            } else {
                return proxiedHeaders;
            }
        }

        public ExposedEndpoint withForcedUrl(String forcedUrl) {
            this.forcedUrl = forcedUrl;
            return this;
        }

        public ExposedEndpoint withHeaders(Map<String, String> proxiedHeaders) {
            this.proxiedHeaders = proxiedHeaders;
            return this;
        }
    }
    void registerPort(ExposedEndpoint endpoint) throws Exception;
    void deregisterPort(ExposedEndpoint  endpoint) throws Exception;
}
