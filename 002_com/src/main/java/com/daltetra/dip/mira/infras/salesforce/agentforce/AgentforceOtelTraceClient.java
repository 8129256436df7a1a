/*
 * Fetches the OpenTelemetry trace of one Agentforce session from the Einstein audit endpoint of a
 * Salesforce connection. Each constructor opens a SalesforceHttpClient that this object owns until
 * close releases it. That makes the class suited to try-with-resources around one or more
 * getSessionTrace calls.
 */
package com.daltetra.dip.mira.infras.salesforce.agentforce;

import com.daltetra.dip.connections.SalesforceConnection;
import com.daltetra.dip.mira.infras.salesforce.SalesforceHttpClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;

final class AgentforceOtelTraceClient implements AutoCloseable {

    private static final String DEFAULT_API_VERSION = "66.0";
    /**
     * Built once at class load from the version constant. Every request goes to this fixed path
     * plus the session id.
     */
    private static final String SESSION_TRACE_OTEL_PATH =
            "/services/data/v" + DEFAULT_API_VERSION + "/einstein/audit/otel";

    private final SalesforceHttpClient client;

    /** Same, with no bound on the wait for a pooled connection */
    AgentforceOtelTraceClient(SalesforceConnection connection, AuthCtx authCtx, int connectTimeout, int socketTimeout) throws Exception {
        this.client = connection.getClient(authCtx, connectTimeout, socketTimeout);
    }

    /**
     * Forwards the extra bound on the wait for a pooled connection to the client.
     */
    AgentforceOtelTraceClient(SalesforceConnection connection, AuthCtx authCtx, int connectTimeout, int socketTimeout,
            int connectionRequestTimeout) throws Exception {
        this.client = connection.getClient(authCtx, connectTimeout, socketTimeout, connectionRequestTimeout);
    }

    JsonObject getSessionTrace(String sessionId) throws IOException, URISyntaxException {
        // A blank id is rejected before any request is sent.
        if (StringUtils.isBlank(sessionId)) {
            throw ErrorContext.iae("Missing Agentforce session id");
        }
        // The session id is appended as given after a slash.
        JsonObject trace = client.getJsonObject(SESSION_TRACE_OTEL_PATH + "/" + sessionId);
        // Decodes HTML entities in place throughout the parsed object, so the caller receives
        // decoded text.
        JSON.unescapeHtmlEntitiesRecursively(trace);
        return trace;
    }

    @Override
    public void close() {
        client.close();
    }
}
