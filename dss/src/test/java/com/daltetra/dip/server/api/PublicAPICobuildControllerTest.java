/*
 * Starts a backend of its own in a temporary home, closed by try-with-resources, so the admin
 * settings it changes stay local to this test; it talks to that backend with a personal API key.
 * The test reads the cobuild status, switches cobuild on through the general settings, and reads
 * the status again. It then opens a conversation in P1 and sends one turn, whose answer must be an
 * error naming licenseKind. call sends Basic auth with the key as the user name and an empty
 * password, and json asserts 200 before parsing.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.testutil.BackendProcess;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The cobuild assistant through the public API: off until the admin switches it on with a mesh LLM, then a conversation
 * starts; each turn's request carries the licence's content, so without a licence the turn answers an error.
 */
class PublicAPICobuildControllerTest {
    /**
     * JUnit supplies a new directory for each test.
     */
    @TempDir
    Path tmp;

    @Test
    void aConversationStartsOnceEnabledAndItsTurnNeedsTheLicenceContent() throws Exception {
        try (BackendProcess dss = BackendProcess.start(tmp.resolve("home"), Map.of())) {
            assertEquals(200, dss.post("api/projects/create", "projectKey=P1&name=P1").statusCode());
            // The personal key is created through the signed-in internal API and is used for every
            // public API call below.
            String key = JsonParser.parseString(dss.post("api/publicapi/create-personal-api-key", "label=t&description=t").body())
                    .getAsJsonObject().get("key").getAsString();
            assertFalse(json(call(dss, key, "GET", "cobuild/status", null)).get("enabled").getAsBoolean());

            // The general settings are read whole, two parts are edited, and the whole object is
            // saved back as the URL-encoded form field data.
            JsonObject settings = JsonParser.parseString(dss.get("api/admin/get-general-settings").body()).getAsJsonObject();
            settings.getAsJsonObject("aiDrivenAnalyticsSettings").addProperty("enabled", true);
            // The local AI server with a main LLM id is the LLM setup that makes the status report
            // enabled.
            settings.add("localAIServerSettings", JsonParser.parseString("{\"useLocalServer\":true,\"mainLLMId\":\"openai:llm:chat\"}"));
            assertEquals(200, dss.post("api/admin/save-general-settings", "data=" + URLEncoder.encode(settings.toString(), StandardCharsets.UTF_8)).statusCode());
            assertTrue(json(call(dss, key, "GET", "cobuild/status", null)).get("enabled").getAsBoolean());

            String conversation = json(call(dss, key, "POST", "projects/P1/cobuild/conversations", "{}")).get("conversationId").getAsString();
            JsonObject turn = json(call(dss, key, "POST", "projects/P1/cobuild/conversations/" + conversation + "/messages",
                    "{\"message\":\"Add a dataset of cities\"}"));
            // The turn still answers 200, since json asserts that first; the failure comes back as
            // type error.
            assertEquals("error", turn.get("type").getAsString(), turn.toString());
            assertTrue(turn.get("message").getAsString().contains("licenseKind"), turn.toString());
        }
    }

    private static HttpResponse<String> call(BackendProcess dss, String key, String method, String path, String body) throws Exception {
        // Credentials are "key:" in Base64. A null body sends no body at all, rather than an empty
        // string.
        return dss.send(HttpRequest.newBuilder(dss.uri("publicapi/" + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((key + ":").getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)));
    }

    private static JsonObject json(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }
}
