package com.daltetra.lambda.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.daltetra.dip.deployer.apideployer.datamodel.actual.APIServiceDeploymentHeavyStatus;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.ApiEndpointQuery;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * Test queries of an API service deployment played on an API node (one of the test's own).
 */
public class LambdaAPIClientTest {
    @Test
    public void postsAPromptEndpointsQueriesToItsPromptPath() throws Exception {
        List<String> paths = new CopyOnWriteArrayList<>();
        HttpServer apiNode = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        apiNode.createContext("/", ex -> {
            paths.add(ex.getRequestURI().getPath().replaceAll("/+", "/"));
            if (paths.size() == 1) {
                ex.sendResponseHeaders(204, -1);
                ex.close();
                return;
            }
            byte[] bytes = "{\"text\": \"hi\"}".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        apiNode.start();
        try {
            APIServiceDeploymentHeavyStatus.EndpointSummary endpoint = new APIServiceDeploymentHeavyStatus.EndpointSummary();
            endpoint.id = "ep";
            endpoint.type = LambdaEndpointConfig.EndpointType.LLM_PROMPT;
            BaseLambdaAPIClient.ApiEndpointResponses resps = LambdaAPIClient.runQueries("http://127.0.0.1:" + apiNode.getAddress().getPort(),
                    null, null, "svc", endpoint, List.of(new ApiEndpointQuery("q1", new JsonObject())), null, false);

            assertEquals(List.of("/ping", "/svc/ep/prompt"), paths);
            assertEquals(1, resps.responses.size());
            assertNull(resps.responses.get(0).error);
        } finally {
            apiNode.stop(0);
        }
    }
}
