/*
 * Describes a Vertex reasoning engine agent found by a scan and converts it into an external agent
 * config. toExternalAgentConfig combines the agent's own framework, googleId and reasoningEngineId
 * with the connection name and region of the VertexMiraInfra it belongs to, and parses the project
 * ID out of googleId. listAgents, main and getTrace are standalone entry points that call Vertex
 * AI, Cloud Logging and Cloud Trace with default credentials and fixed project values, and print
 * what they get to standard output.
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

public class VertexKnownAgent extends KnownAgent {
    public static final String AGENT_TYPE_VERTEX_REASONING_ENGINE = "VERTEX_REASONING_ENGINE";
    public static final String AGENT_TYPE_VERTEX_ADK = "ADK";
    public static final String AGENT_TYPE_VERTEX_LANGCHAIN = "LANGCHAIN";

    /**
     * mapVertexFramework maps each value one to one onto the external config's framework enum.
     */
    public enum VertexAgentFramework {
        ADK,
        LANGCHAIN
    }

    public enum VertexTraceCollectionMethod {
        ACTIVE_COLLECTION,
        MAGIC_UNKNOWN_STUFF
    }

    /**
     * A resource path from which parseProjectId takes the segment after projects; it must contain
     * that pair for the conversion to succeed.
     */
    @ScanManaged
    public String googleId;

    @ScanManaged
    public String reasoningEngineId;

    @ScanManaged
    public VertexAgentFramework vertexAgentFramework;

    public VertexTraceCollectionMethod traceCollectionMethod;

    public static void listAgents(String[] args) throws Exception {
        // Application default credentials scoped to cloud-platform sign every request made through
        // this factory.
        GoogleCredentials credentials = GoogleCredentials.getApplicationDefault()
            .createScoped(Collections.singleton("https://www.googleapis.com/auth/cloud-platform"));
        HttpRequestInitializer requestInitializer = new HttpCredentialsAdapter(credentials);
        HttpTransport transport = new NetHttpTransport();
        HttpRequestFactory requestFactory = transport.createRequestFactory(requestInitializer);

        String parent = "projects/000000000000/locations/europe-west1";
        String url = String.format("https://europe-west1-aiplatform.googleapis.com/v1/%s/reasoningEngines", parent);

        GenericUrl genericUrl = new GenericUrl(url);
        HttpRequest request = requestFactory.buildGetRequest(genericUrl);
        HttpResponse response = request.execute();
        try (InputStream content = response.getContent()) {
            // Decoded with the platform default charset, since no charset is given;
            // try-with-resources closes the stream, and finally disconnects even if reading fails.
            String body = new String(content.readAllBytes());
            System.out.println(body);
        } finally {
            response.disconnect();
        }

    }

    public static void main(String[] args) throws Exception {
        String traceId = "33ad67e4cf02cfc066f6a1c1610908d0";
        String logFilter = "trace=projects/example-project/traces/"+ traceId;
        // Cloud Logging client for a fixed project; the filter keeps only entries linked to the
        // given trace, and iterateAll walks through every result page.
        LoggingOptions loggingOptions = (LoggingOptions.newBuilder().setProjectId("000000000000")).build();
        Logging logging = loggingOptions.getService();

        logging.listLogEntries(Logging.EntryListOption.filter(logFilter))
            .iterateAll().forEach(logEntry -> System.out.println("Log entry: " + logEntry.getLogName() + " with payload: " + logEntry.getPayload() + " and labels: " + logEntry.getLabels() + " and time " + logEntry.getTimestamp() + " and severity " + logEntry.getSeverity()));
    }

    public static void getTrace(String[] args) throws Exception {
        try (TraceServiceClient tsv1 = TraceServiceClient.create()) {
            // The start time is now in epoch seconds minus 32 * 24 * 3600 = 2,764,800 seconds.
            ListTracesRequest ltr = ListTracesRequest.newBuilder()
                .setProjectId("000000000000")
                .setFilter("service.name:6171821549985726464")
                .setStartTime(Timestamp.newBuilder()
                    .setSeconds(System.currentTimeMillis() / 1000 - 32 * 24 * 3600) // last 32 days
                    .build())
                .build();
            System.out.println("Hello, starting to list");
            // The raw response of each page is printed, then every trace on it is fetched again by
            // ID with getTrace and printed with its span count beside the listed version.
            for (TraceServiceClient.ListTracesPage page : tsv1.listTraces(ltr).iteratePages()) {
                System.out.println("Got page with " + JSON.log(page.getResponse()));
                for (Trace t: page.getValues()) {
                    System.out.println("Trace: " + JSON.log(t) + " with " + t.getSpansCount() + " spans");
                    Trace t2 = tsv1.getTrace("000000000000", t.getTraceId());
                    System.out.println("  Full trace: " + JSON.log(t2) + " with " + t2.getSpansCount() + " spans");
                }
            }
        }
    }

    /**
     * A null framework fails with UnsupportedOperationException; the switch covers both enum
     * values, so every non-null value maps.
     */
    private VertexExternalAgentConfig.VertexAgentFramework mapVertexFramework(VertexAgentFramework framework) {
        if (framework == null)
            throw new UnsupportedOperationException("Missing Gemini Agent framework, cannot convert to an external agent config");
        return switch (framework) {
            case ADK -> VertexExternalAgentConfig.VertexAgentFramework.ADK;
            case LANGCHAIN -> VertexExternalAgentConfig.VertexAgentFramework.LANGCHAIN;
        };
    }

    private String parseProjectId(String googleId) {
        if (StringUtils.isBlank(googleId))
            throw new IllegalArgumentException("Missing Gemini Agent googleId");
        // The loop stops one short of the end so that tokens[i + 1] always exists; for
        // projects/p1/locations/europe-west1/reasoningEngines/42 it returns p1, while a path that
        // ends in projects or lacks that segment throws.
        String[] tokens = googleId.split("/");
        for (var i = 0; i < tokens.length - 1; i++) {
            if ("projects".equals(tokens[i]))
                return tokens[i + 1];
        }
        throw new IllegalArgumentException("Unable to extract project ID from Gemini Agent googleId");
    }

    @Override
    public String toExternalAgentType(AbstractMiraInfra infra) {
        // The type string is the same for every infra passed in.
        return "VERTEX_AI";
    }

    @Override
    public AbstractExternalAgentConfig toExternalAgentConfig(AbstractMiraInfra infra) {
        VertexExternalAgentConfig config = new VertexExternalAgentConfig();
        // infra must be a VertexMiraInfra or the cast fails; the framework mapping and the project
        // parsing can also throw before any config is returned.
        config.connectionName = ((VertexMiraInfra) infra).connectionName;
        config.framework = mapVertexFramework(this.vertexAgentFramework);
        config.projectId = parseProjectId(this.googleId);
        config.region = ((VertexMiraInfra) infra).region;
        config.reasoningEngineId = this.reasoningEngineId;
        return config;
    }
}
