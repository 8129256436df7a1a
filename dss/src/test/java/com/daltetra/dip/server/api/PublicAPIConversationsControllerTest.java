package com.daltetra.dip.server.api;

import com.daltetra.dip.testutil.BackendProcess;
import com.daltetra.dip.testutil.ChildJvm;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A conversation kept by the backend: each turn goes through the LLM Mesh and is stored with its answer and trace. */
class PublicAPIConversationsControllerTest {
    @TempDir
    Path tmp;

    @Test
    void turnsAreAnsweredAndStored() throws Exception {
        int stubPort;
        try (ServerSocket s = new ServerSocket(0)) {
            stubPort = s.getLocalPort();
        }
        ChildJvm stub = ChildJvm.start(Map.of(), "stubs.llm.OpenAICompatibleServer", Integer.toString(stubPort));
        try (BackendProcess dss = BackendProcess.start(tmp.resolve("home"), Map.of())) {
            stub.awaitPort(stubPort);
            assertEquals(200, dss.post("api/projects/create", "projectKey=P1&name=P1").statusCode());
            String connection = "{\"name\":\"stub\",\"type\":\"OpenAI\",\"usableBy\":\"ALL\",\"params\":{\"apiKey\":\"k\",\"customURL\":\"http://127.0.0.1:"
                    + stubPort + "/v1\",\"models\":[{\"id\":\"chat\",\"providerId\":\"m1\",\"modelType\":\"COMPLETION_CHAT\"}]}}";
            assertEquals(200, dss.post("api/admin/connections/save", "data=" + URLEncoder.encode(connection, StandardCharsets.UTF_8)).statusCode());
            String key = JsonParser.parseString(dss.post("api/publicapi/create-personal-api-key", "label=t&description=t").body())
                    .getAsJsonObject().get("key").getAsString();

            HttpResponse<String> created = call(dss, key, "POST", "", "{\"defaultLlmId\":\"openai:stub:chat\"}");
            assertEquals(201, created.statusCode(), created.body());
            String id = JsonParser.parseString(created.body()).getAsJsonObject().get("conversationId").getAsString();
            JsonObject turn = json(call(dss, key, "POST", id + "/turns", "{\"messages\":[{\"role\":\"user\",\"content\":\"Weather in Paris?\"}]}"));
            assertEquals("You said: Weather in Paris?", turn.get("text").getAsString());
            json(call(dss, key, "POST", id + "/turns", "{\"messages\":[{\"role\":\"user\",\"content\":\"And Rome?\"}]}"));

            JsonArray messages = JsonParser.parseString(call(dss, key, "GET", id + "/messages", null).body()).getAsJsonArray();
            assertEquals(4, messages.size());
            JsonObject answer = messages.get(3).getAsJsonObject();
            assertEquals("assistant", answer.get("role").getAsString());
            assertEquals("You said: And Rome?", answer.getAsJsonObject("message").get("content").getAsString());
            assertEquals(messages.get(2).getAsJsonObject().get("messageId"), answer.get("parentMessageId"));
            assertTrue(answer.has("trace"));
            assertEquals(404, call(dss, key, "GET", "nosuch/messages", null).statusCode());
        } finally {
            stub.process.destroy();
        }
    }

    private static HttpResponse<String> call(BackendProcess dss, String key, String method, String path, String body) throws Exception {
        return dss.send(HttpRequest.newBuilder(dss.uri("publicapi/projects/P1/conversations/" + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((key + ":").getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)));
    }

    private static JsonObject json(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }
}
