/*
 * Checks the PII detection guardrail end to end on the shared backend. The test creates project
 * PIIGUARD, prepares the internal code env through another test class's helper, and saves two
 * OpenAI connections that reuse the customURL of the existing "stub" connection and differ only in
 * guardrail params. Completions then go through the public API with complete, which requires HTTP
 * 200 and returns the first per-query response. Guardrail outcomes therefore show as ok and text,
 * or as ok false with an error message, inside a successful call.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.testutil.SharedBackend;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The PII detection guardrail of an LLM connection, run in the PII detection process (in the internal code env
 * INTERNAL_pii_detection_v1): its action on a query (the provider gets the replaced text) and on a response (refused).
 */
class PublicAPIPIIDetectionGuardrailTest {
    private static final String PROJECT = "PIIGUARD";

    @Test
    void replacesPiiInQueryAndRefusesPiiInResponse() throws Exception {
        assertEquals(200, SharedBackend.get().post("api/projects/create", "projectKey=" + PROJECT + "&name=" + PROJECT).statusCode());
        // Must run before the queries, since the guardrail runs in this env.
        PublicAPIDocExtractorControllerTest.internalCodeEnv("INTERNAL_pii_detection_v1");
        // REPLACE substitutes detected entities before the prompt is sent to the provider.
        connection("pii-replace", "\"detectionAction\":\"REPLACE\"");
        // FAIL with query filtering off and response filtering on checks only the model's answer.
        connection("pii-fail", "\"detectionAction\":\"FAIL\",\"filterQueries\":false,\"filterResponses\":true");

        // the provider stand-in restates the prompt it was given
        JsonObject replaced = complete("pii-replace", "Write to john.smith@example.com or call +1 (555) 123-4567");
        assertTrue(replaced.get("ok").getAsBoolean(), replaced.toString());
        // The email address and phone number come back as entity-type placeholders, and the echo
        // shows they were replaced before the provider saw the prompt.
        assertEquals("You said: Write to <EMAIL_ADDRESS> or call <PHONE_NUMBER>", replaced.get("text").getAsString());

        assertEquals("You said: nothing personal", complete("pii-fail", "nothing personal").get("text").getAsString());
        // The card number passes unchecked in the query, is echoed back, and the response check
        // refuses it, naming CREDIT_CARD.
        JsonObject refused = complete("pii-fail", "my card is 4111 1111 1111 1111");
        assertFalse(refused.get("ok").getAsBoolean());
        assertTrue(refused.get("errorMessage").getAsString().contains("PII detected: CREDIT_CARD"), refused.toString());
    }

    private static void connection(String name, String params) throws Exception {
        // Reads the customURL of the connection named "stub", which must already exist on the
        // shared backend, so the new connections reach the same server.
        String llmUrl = JsonParser.parseString(SharedBackend.get().get("api/admin/connections/get?name=stub").body())
                .getAsJsonObject().getAsJsonObject("params").get("customURL").getAsString();
        String connection = "{\"name\":\"" + name + "\",\"type\":\"OpenAI\",\"usableBy\":\"ALL\",\"params\":{\"apiKey\":\"k\",\"customURL\":\"" + llmUrl
                + "\",\"models\":[{\"id\":\"chat\",\"providerId\":\"m1\",\"modelType\":\"COMPLETION_CHAT\"}],"
                + "\"guardrailsPipelineSettings\":{\"guardrails\":[{\"type\":\"PIIDetector\",\"enabled\":true,\"params\":{" + params + "}}]}}}";
        HttpResponse<String> saved = SharedBackend.get().post("api/admin/connections/save", "data=" + URLEncoder.encode(connection, StandardCharsets.UTF_8));
        assertEquals(200, saved.statusCode(), saved.body());
    }

    private static JsonObject complete(String connection, String prompt) throws Exception {
        // The prompt is pasted into the JSON as is, so it must not contain quotes or backslashes.
        HttpResponse<String> response = SharedBackend.publicApi("POST", "projects/" + PROJECT + "/llms/completions", "{\"llmId\":\"openai:" + connection
                + ":chat\",\"queries\":[{\"messages\":[{\"role\":\"user\",\"content\":\"" + prompt + "\"}]}]}");
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonArray("responses").get(0).getAsJsonObject();
    }
}
