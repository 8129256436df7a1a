/*
 * Models a Vertex AI reasoning engine agent found by a scan, holding its Google resource path,
 * reasoning engine id and agent framework, and turns it into an external agent config for a Vertex
 * infra. toExternalAgentConfig takes the connection name and region from the infra and the
 * framework and project id from the agent's own fields, so googleId and vertexAgentFramework must
 * be set before it is called. The static methods listAgents, main and getTrace each call a Google
 * API directly with default client settings and print what they receive to standard output.
 */
package com.daltetra.dip.mira.infras.vertex;

import com.daltetra.dip.agents.external.AbstractExternalAgentConfig;
import com.daltetra.dip.agents.external.VertexExternalAgentConfig;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.ScanManaged;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelibgcpmira.com.google.api.client.http.GenericUrl;
import com.daltetra.dss.shadelibgcpmira.com.google.api.client.http.HttpRequest;
import com.daltetra.dss.shadelibgcpmira.com.google.api.client.http.HttpRequestFactory;
import com.daltetra.dss.shadelibgcpmira.com.google.api.client.http.HttpRequestInitializer;
import com.daltetra.dss.shadelibgcpmira.com.google.api.client.http.HttpResponse;
import com.daltetra.dss.shadelibgcpmira.com.google.api.client.http.HttpTransport;
import com.daltetra.dss.shadelibgcpmira.com.google.api.client.http.javanet.NetHttpTransport;
import com.daltetra.dss.shadelibgcpmira.com.google.auth.http.HttpCredentialsAdapter;
import com.daltetra.dss.shadelibgcpmira.com.google.auth.oauth2.GoogleCredentials;
import com.daltetra.dss.shadelibgcpmira.com.google.cloud.logging.Logging;
import com.daltetra.dss.shadelibgcpmira.com.google.cloud.logging.LoggingOptions;
import com.daltetra.dss.shadelibgcpmira.com.google.cloud.trace.v1.TraceServiceClient;
import com.daltetra.dss.shadelibgcpmira.com.google.devtools.cloudtrace.v1.ListTracesRequest;
import com.daltetra.dss.shadelibgcpmira.com.google.devtools.cloudtrace.v1.Trace;
import com.daltetra.dss.shadelibgcpmira.com.google.protobuf.Timestamp;

import java.io.InputStream;
import java.util.Collections;

import org.apache.commons.lang.StringUtils;

/**
 * A Vertex Agent in Google.
 * As it's stored in Google : /projects/PROJECTID/locations/LOCATION/reasoningEngines
 */
public class VertexKnownAgent extends KnownAgent {
    public static final String AGENT_TYPE_VERTEX_REASONING_ENGINE = "VERTEX_REASONING_ENGINE";
    public static final String AGENT_TYPE_VERTEX_ADK = "ADK";
    public static final String AGENT_TYPE_VERTEX_LANGCHAIN = "LANGCHAIN";

    public enum VertexAgentFramework {
        ADK,
        LANGCHAIN
    }

    public enum VertexTraceCollectionMethod {
        ACTIVE_COLLECTION,
        MAGIC_UNKNOWN_STUFF
    }

    @ScanManaged
    public String googleId;

    @ScanManaged
    public String reasoningEngineId;

    @ScanManaged
    public VertexAgentFramework vertexAgentFramework;

    public VertexTraceCollectionMethod traceCollectionMethod;

    public static void listAgents(String[] args) throws Exception {
        // Create a sample client
        GoogleCredentials credentials = GoogleCredentials.getApplicationDefault()
                .createScoped(Collections.singleton("https://www.googleapis.com/auth/cloud-platform"));
        // Every request from this factory is authorised through the adapter by the application
        // default credentials scoped to cloud-platform.
        HttpRequestInitializer requestInitializer = new HttpCredentialsAdapter(credentials);
        HttpTransport transport = new NetHttpTransport();
        HttpRequestFactory requestFactory = transport.createRequestFactory(requestInitializer);

        String parent = "projects/123456789012/locations/europe-west1";
        // The host carries the same region as the location in the parent path.
        String url = String.format("https://europe-west1-aiplatform.googleapis.com/v1/%s/reasoningEngines", parent);
        GenericUrl genericUrl = new GenericUrl(url);
        HttpRequest request = requestFactory.buildGetRequest(genericUrl);
        HttpResponse response = request.execute();
        try (InputStream content = response.getContent()) {
            // new String(byte[]) decodes with the platform default charset.
            String body = new String(content.readAllBytes());
            System.out.println(body);
        } finally {
            // disconnect runs in finally, so the connection is released even when reading the body
            // throws.
            response.disconnect();
        }
    }

    public static void main(String[] args) throws Exception {
        String logFilter = "trace=projects/example-project/traces/33ad67e4cf02cfc066f6a1c1610908d0";
        LoggingOptions.Builder loggingOptions = LoggingOptions.newBuilder()
                .setProjectId("123456789012");
        // An optional first argument points the client at a Cloud Logging endpoint of this machine
        // (for example 127.0.0.1:8085, reached over TLS: a "localhost" endpoint gets a plain-text
        // channel that the client library closes before the first call).
        if (args.length > 0) {
            loggingOptions.setHost(args[0]);
        }
        Logging logging = loggingOptions.build().getService();
        // iterateAll walks through every page of matching entries, so the loop covers all results
        // rather than only the first page.
        logging.listLogEntries(Logging.EntryListOption.filter(logFilter)).iterateAll().forEach(logEntry -> {
            System.out.println("Log entry: " + logEntry.getLogName() + " with payload: " + logEntry.getPayload() + " and labels: " + logEntry.getLabels() + " and time " + logEntry.getTimestamp() + " and severity " + logEntry.getSeverity());
        });
    }

    public static void getTrace(String[] args) throws Exception {
        // Try-with-resources closes the client after the listing finishes or fails.
        try (TraceServiceClient tsv1 = TraceServiceClient.create()) {
            ListTracesRequest ltr = ListTracesRequest.newBuilder()
                    .setProjectId("123456789012")
                    .setFilter("service.name:6171821549985726464")
                    .setStartTime(Timestamp.newBuilder().setSeconds(System.currentTimeMillis()/1000 - 2764800L).build()) // 32 days
                    .build();
            System.out.println("Hello, starting to list");
            for (TraceServiceClient.ListTracesPage p : tsv1.listTraces(ltr).iteratePages()) {
                System.out.println("Got page with " + JSON.log(p.getResponse()));
                for (Trace t : p.getValues()) {
                    System.out.println("Trace: " + JSON.log(t) + " with " + t.getSpansCount() + " spans");
                    // Each listed trace is fetched again by project and trace id, and the span
                    // counts of the listed and fetched forms are printed one after the other.
                    Trace fullTrace = tsv1.getTrace("123456789012", t.getTraceId());
                    System.out.println("  Full trace: " + JSON.log(fullTrace) + " with " + fullTrace.getSpansCount() + " spans");
                }
            }
        }
    }

    /**
     * The null check gives a clear message where a switch on null would throw
     * NullPointerException. The switch expression covers both enum constants, so adding a constant
     * stops compilation until it is mapped.
     */
    private VertexExternalAgentConfig.VertexAgentFramework mapVertexFramework(VertexAgentFramework vertexAgentFramework) {
        if (vertexAgentFramework == null) {
            throw new UnsupportedOperationException("Missing Vertex agent framework, cannot convert to an external agent config");
        }

        return switch (vertexAgentFramework) {
            case ADK -> VertexExternalAgentConfig.VertexAgentFramework.ADK;
            case LANGCHAIN -> VertexExternalAgentConfig.VertexAgentFramework.LANGCHAIN;
        };
    }

    private String parseProjectId(String googleId) {
        if (StringUtils.isBlank(googleId)) {
            throw new IllegalArgumentException("Missing Vertex googleId");
        }

        // For googleId projects/p1/locations/eu/reasoningEngines/42 the tokens are projects, p1,
        // locations, eu, reasoningEngines and 42, and p1 is returned; a leading slash only adds an
        // empty first token. The loop stops one short of the end, so a trailing projects has no
        // next token to read, and only the first projects segment counts.
        String[] tokens = googleId.split("/");
        for (int i = 0; i < tokens.length - 1; i++) {
            if ("projects".equals(tokens[i])) {
                return tokens[i + 1];
            }
        }
        throw new IllegalArgumentException("Unable to extract project ID from Vertex googleId");
    }

    @Override
    public String toExternalAgentType(AbstractMiraInfra infra) {
        // The type is VERTEX_AI whatever infra is passed.
        return "VERTEX_AI";
    }

    @Override
    public AbstractExternalAgentConfig toExternalAgentConfig(AbstractMiraInfra infra) {
        VertexExternalAgentConfig config = new VertexExternalAgentConfig();
        // The cast fails with ClassCastException if the infra is not a VertexMiraInfra.
        VertexMiraInfra vertexInfra = (VertexMiraInfra) infra;
        config.connectionName = vertexInfra.connectionName;
        // Both helpers throw when the framework or googleId is missing or unusable, so no partly
        // filled config is returned.
        config.framework = mapVertexFramework(vertexAgentFramework);
        config.projectId = parseProjectId(googleId);
        config.region = vertexInfra.region;
        config.reasoningEngineId = reasoningEngineId;
        return config;
    }
}
