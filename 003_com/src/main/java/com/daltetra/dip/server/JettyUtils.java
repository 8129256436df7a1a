package com.daltetra.dip.server;

import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.HttpConfiguration;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.Server;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Common Jetty setup shared by the backend, the Govern server and the Hadoop proxy.
 */
public class JettyUtils {
    /**
     * HTTP settings of the servers' connectors: request headers up to 8 KB (callers may raise
     * it) and no server version in the responses.
     */
    public static HttpConfiguration createHttpConfiguration() {
        HttpConfiguration config = new HttpConfiguration();
        config.setRequestHeaderSize(8192);
        config.setSendServerVersion(false);
        config.setSendXPoweredBy(false);
        return config;
    }

    /**
     * Makes the servlet context the handler of the server.
     */
    public static void addHandlers(Server server, ServletContextHandler sch) {
        server.setHandler(sch);
    }

    /**
     * Reads the request body to its end, for calls whose body is not used, so that the
     * connection can be reused.
     */
    public static void consumeRequest(HttpServletRequest req) throws IOException {
        try (InputStream is = req.getInputStream()) {
            is.transferTo(OutputStream.nullOutputStream());
        }
    }
}
