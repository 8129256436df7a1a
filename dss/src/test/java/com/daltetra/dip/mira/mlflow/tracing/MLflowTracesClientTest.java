/*
 * Runs MLflowTracesClient's main in a child JVM against an HTTP server on a free local port that
 * answers under /api/3.0/mlflow/. The handler records each request's Authorization header, URI and
 * body, then picks its answer from the URI: two search pages linked by the token p2, an empty
 * trace object for any trace id, spans for tr-1, and a 404 for any other artifact request. The
 * assertions then read the client's output and the recorded requests.
 */
package com.daltetra.dip.mira.mlflow.tracing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.ChildJvm;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * The command-line client searches an experiment's traces page after page on an MLflow tracking server (one of the
 * test's own), and fetches each trace's info and spans; a missing artifact does not stop the listing.
 */
public class MLflowTracesClientTest {
    @Test
    public void fetchesEveryPageOfTraces() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer mlflow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mlflow.createContext("/api/3.0/mlflow/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String call = ex.getRequestURI().toString();
            // Header, URI and body go into one string so that a single assertion can check the
            // prefix and the JSON fields together.
            requests.add(ex.getRequestHeaders().getFirst("Authorization") + " " + call + " " + body);
            String answer;
            if (call.endsWith("/traces/search")) {
                // The first page holds tr-1 and one trace without trace_id, plus next_page_token
                // p2; a body asking for p2 gets the last page, tr-2, with no token, so paging
                // stops there.
                answer = body.contains("\"page_token\":\"p2\"") ? "{\"traces\": [{\"trace_id\": \"tr-2\", \"state\": \"ERROR\"}]}"
                        : "{\"traces\": [{\"trace_id\": \"tr-1\", \"state\": \"OK\"}, {\"state\": \"OK\"}], \"next_page_token\": \"p2\"}";
            } else if (call.contains("/traces/tr-")) {
                answer = "{\"trace\": {}}";
            } else {
                // Artifact calls are told apart by their request_id query parameter: only tr-1 has
                // spans, any other gets null here and therefore a 404 below.
                answer = call.endsWith("request_id=tr-1") ? "{\"spans\": [{\"name\": \"span-of-tr-1\"}]}" : null;
            }
            byte[] bytes = (answer == null ? "gone" : answer).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        mlflow.start();
        try {
            ChildJvm run = ChildJvm.run(null, Map.of(), 60, MLflowTracesClient.class.getName(),
                    "http://127.0.0.1:" + mlflow.getAddress().getPort(), "tok", "42", "5");
            String out = run.output();
            assertEquals(0, run.process.exitValue(), out);
            assertTrue(out.contains("Skipping SearchTracesV3 result without a trace_id."), out);
            assertTrue(out.contains("span-of-tr-1"), out);
            assertTrue(out.contains("get-trace-artifact failed for trace tr-2"), out);
            assertTrue(out.contains("Fetched 2 trace(s)."), out);
            // Six requests: two searches, then one info and one artifact request for each of tr-1
            // and tr-2; the trace without trace_id makes none.
            assertEquals(6, requests.size(), requests.toString());
            // The token is sent as a Bearer Authorization header.
            assertTrue(requests.get(0).startsWith("Bearer tok /api/3.0/mlflow/traces/search {"), requests.get(0));
            assertTrue(requests.get(0).contains("\"experiment_id\":\"42\"") && requests.get(0).contains("\"max_results\":5"), requests.get(0));
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            mlflow.stop(0);
        }
    }
}
