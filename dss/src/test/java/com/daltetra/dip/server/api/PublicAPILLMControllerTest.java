/*
 * End-to-end checks of the LLM layer in three tests. Two of them each start their own stub
 * OpenAI-compatible server in a child JVM and a fresh backend on a temp home, create project P1
 * and OpenAI connections to the stub, then drive completions, chat, embeddings, guardrails, audit
 * and rate limits through the public API. The third works in-process against a JDK HttpServer and
 * checks that closing a streamed response returns promptly. Each backend test destroys its stub in
 * a finally block; complete, call and auth build authenticated requests, and json requires HTTP
 * 200 before parsing.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.llm.online.rawllmclient.ExternalJSONRawLLMTransport;
import com.daltetra.dip.testutil.BackendProcess;
import com.daltetra.dip.testutil.ChildJvm;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** LLM Mesh through the public API, on an OpenAI connection whose URL points at the stubs' stand-in server. */
class PublicAPILLMControllerTest {
    /**
     * An instance field, so each test gets its own temp directory and a backend home that no other
     * test shares.
     */
    @TempDir
    Path tmp;

    @Test
    void connectionTestCompletionChatEmbeddingCostAndRateLimitRefusal() throws Exception {
        // Binding port 0 yields a free port; the socket is closed so the stub can take it.
        int stubPort;
        try (ServerSocket s = new ServerSocket(0)) {
            stubPort = s.getLocalPort();
        }
        // the stand-in allows 5 requests a minute: the sixth is refused with HTTP 429
        ChildJvm stub = ChildJvm.start(Map.of(), "stubs.llm.OpenAICompatibleServer", Integer.toString(stubPort), "5");
        try (BackendProcess dss = BackendProcess.start(tmp.resolve("home"), Map.of())) {
            // Waits until the stub listens, since the connection test below calls it right away.
            stub.awaitPort(stubPort);
            assertEquals(200, dss.post("api/projects/create", "projectKey=P1&name=P1").statusCode());
            // The chat model uses explicit costs, 2.0 per prompt and 10.0 per completion, with
            // useDefaultCosts false; a second model m2 serves embeddings.
            String connection = "{\"name\":\"stub\",\"type\":\"OpenAI\",\"usableBy\":\"ALL\",\"params\":{\"apiKey\":\"k\","
                    + "\"customURL\":\"http://127.0.0.1:" + stubPort + "/v1\",\"networkSettings\":{\"maxRetries\":0},\"models\":["
                    + "{\"id\":\"chat\",\"providerId\":\"m1\",\"modelType\":\"COMPLETION_CHAT\",\"useDefaultCosts\":false,\"promptCost\":2.0,\"completionCost\":10.0},"
                    + "{\"id\":\"emb\",\"providerId\":\"m2\",\"modelType\":\"TEXT_EMBEDDING_EXTRACTION\"}]}}";
            assertEquals(200, dss.post("api/admin/connections/save", "data=" + URLEncoder.encode(connection, StandardCharsets.UTF_8)).statusCode());
            // the connection test calls each model once
            assertTrue(json(dss.post("api/admin/connections/test-openai", "data=" + URLEncoder.encode(connection, StandardCharsets.UTF_8)))
                    .get("connectionOk").getAsBoolean());
            // The key is read from the JSON of a 200 response, because json asserts the status
            // first.
            String key = json(dss.post("api/publicapi/create-personal-api-key", "label=t&description=t")).get("key").getAsString();

            JsonObject completion = json(call(dss, key, "completions",
                    "{\"llmId\":\"openai:stub:chat\",\"queries\":[{\"messages\":[{\"role\":\"user\",\"content\":\"one two three four\"}]}]}"))
                    .getAsJsonArray("responses").get(0).getAsJsonObject();
            // The echo "You said: one two three four" is 6 words, counted as completion tokens.
            // With the costs set above this gives 4×2/1000 + 6×10/1000 = 0.008 + 0.06 = 0.068.
            assertEquals("You said: one two three four", completion.get("text").getAsString());
            // 4 prompt tokens at 2 and 6 completion tokens at 10, per thousand tokens
            assertEquals(0.068, completion.get("estimatedCost").getAsDouble(), 1e-9);

            // The OpenAI-compatible chat route takes "model" where the native route takes "llmId",
            // and answers in the OpenAI choices layout.
            JsonObject chat = json(call(dss, key, "openai/v1/chat/completions",
                    "{\"model\":\"openai:stub:chat\",\"messages\":[{\"role\":\"user\",\"content\":\"Name three colours\"}]}"));
            assertEquals("You said: Name three colours", chat.getAsJsonArray("choices").get(0).getAsJsonObject()
                    .getAsJsonObject("message").get("content").getAsString());

            JsonObject embedding = json(call(dss, key, "embeddings", "{\"llmId\":\"openai:stub:emb\",\"queries\":[{\"text\":\"red green blue\"}]}"))
                    .getAsJsonArray("responses").get(0).getAsJsonObject();
            // The stub returns 64-dimension vectors.
            assertEquals(64, embedding.getAsJsonArray("embedding").size());

            // Three queries were counted (completion, chat, embedding), so the connection test's
            // two calls are left out of this quota. The cost must exceed 0.068 because the chat
            // query adds its own cost.
            JsonObject counters = json(dss.get("api/admin/get-cost-limit-counters")).getAsJsonObject("DKU-FALLBACK-QUOTA");
            assertEquals(3, counters.get("allowedQueries").getAsInt());
            assertTrue(counters.get("accruedCost").getAsDouble() > 0.068);

            // The stub has now served five requests: two from the connection test, then
            // completion, chat and embedding. This sixth one gets 429, which arrives inside a 200
            // response as ok false.
            JsonObject refused = json(call(dss, key, "completions",
                    "{\"llmId\":\"openai:stub:chat\",\"queries\":[{\"messages\":[{\"role\":\"user\",\"content\":\"again\"}]}]}"))
                    .getAsJsonArray("responses").get(0).getAsJsonObject();
            assertFalse(refused.get("ok").getAsBoolean());
            assertTrue(refused.get("errorMessage").getAsString().contains("429"), refused.toString());
        } finally {
            stub.process.destroy();
        }
    }

    @Test
    void guardrailsDenyOrHandOffAQueryUsageIsAuditedAndTheTokenLimitRefusesTheNext() throws Exception {
        int stubPort;
        try (ServerSocket s = new ServerSocket(0)) {
            stubPort = s.getLocalPort();
        }
        ChildJvm stub = ChildJvm.start(Map.of(), "stubs.llm.OpenAICompatibleServer", Integer.toString(stubPort));
        try (BackendProcess dss = BackendProcess.start(tmp.resolve("home"), Map.of())) {
            stub.awaitPort(stubPort);
            assertEquals(200, dss.post("api/projects/create", "projectKey=P1&name=P1").statusCode());
            // a project key: a signed-in user's dataset creation needs a licensed profile
            String key = json(dss.post("api/admin/publicapi/create-project-api-key", "key=" + URLEncoder.encode(
                    "{\"projectKey\":\"P1\",\"label\":\"t\",\"projectPrivileges\":{\"admin\":true}}", StandardCharsets.UTF_8))).get("key").getAsString();
            // the guardrail reads its terms from a column of a dataset
            json(dss.send(HttpRequest.newBuilder(dss.uri("publicapi/projects/P1/datasets/")).header("Authorization", auth(key))
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"projectKey\":\"P1\",\"name\":\"terms\","
                            + "\"type\":\"UploadedFiles\",\"params\":{\"uploadConnection\":\"filesystem_managed\"},\"formatType\":\"csv\","
                            + "\"formatParams\":{\"style\":\"excel\",\"separator\":\",\",\"charset\":\"utf8\",\"parseHeaderRow\":true},"
                            + "\"schema\":{\"columns\":[{\"name\":\"term\",\"type\":\"string\"}]}}"))));
            // Uploads a CSV with header "term" and two terms, Banana and c[a4]t, through an upload
            // helper of another test class.
            assertEquals(200, dss.send(PublicAPIProjectsDatasetsSQLTest.upload(HttpRequest.newBuilder(dss.uri("publicapi/projects/P1/datasets/terms/uploaded/files"))
                    .header("Authorization", auth(key)), "terms.csv", "term\nBanana\nc[a4]t\n".getBytes(StandardCharsets.UTF_8))).statusCode());
            // One connection per matching mode, named after the mode, so the llmId in complete
            // selects the mode.
            for (String mode : new String[]{"CONTAINS_IGNORE_CASE", "REGEXP_MATCHES"}) {
                String connection = "{\"name\":\"" + mode + "\",\"type\":\"OpenAI\",\"usableBy\":\"ALL\",\"params\":{\"apiKey\":\"k\","
                        + "\"customURL\":\"http://127.0.0.1:" + stubPort + "/v1\",\"models\":[{\"id\":\"chat\",\"providerId\":\"m1\",\"modelType\":\"COMPLETION_CHAT\"}],"
                        + "\"guardrailsPipelineSettings\":{\"guardrails\":[{\"type\":\"ForbiddenTermsDetector\",\"enabled\":true,\"params\":{"
                        + "\"datasetProject\":\"P1\",\"datasetName\":\"terms\",\"datasetColumn\":\"term\",\"matchingMode\":\"" + mode + "\"}}]}}}";
                assertEquals(200, dss.post("api/admin/connections/save", "data=" + URLEncoder.encode(connection, StandardCharsets.UTF_8)).statusCode());
            }

            // BANANA contains the term Banana when case is ignored, so the query is refused with
            // ERR_LLM_QUERY_FORBIDDEN_TERM.
            JsonObject denied = complete(dss, key, "CONTAINS_IGNORE_CASE", "I like BANANA bread");
            assertFalse(denied.get("ok").getAsBoolean());
            assertEquals("ERR_LLM_QUERY_FORBIDDEN_TERM", denied.get("errorCode").getAsString());
            assertEquals("You said: I like apples", complete(dss, key, "CONTAINS_IGNORE_CASE", "I like apples").get("text").getAsString());
            // a term is a plain text in one mode, a pattern in the other
            assertTrue(complete(dss, key, "CONTAINS_IGNORE_CASE", "my C4T sleeps").get("ok").getAsBoolean());
            // The literal text c[a4]t appears nowhere in the prompt, so the contains mode lets it
            // through. As a regular expression, the bracket class matches c4t, and the test
            // expects this mode to refuse the upper-case C4T.
            assertFalse(complete(dss, key, "REGEXP_MATCHES", "my C4T sleeps").get("ok").getAsBoolean());

            // the PII detection guardrail runs in its internal code env, which this data dir has not made:
            // the query is stopped at that hand-off, before the provider
            String pii = "{\"name\":\"pii\",\"type\":\"OpenAI\",\"usableBy\":\"ALL\",\"params\":{\"apiKey\":\"k\",\"customURL\":\"http://127.0.0.1:"
                    + stubPort + "/v1\",\"models\":[{\"id\":\"chat\",\"providerId\":\"m1\",\"modelType\":\"COMPLETION_CHAT\"}],"
                    + "\"guardrailsPipelineSettings\":{\"guardrails\":[{\"type\":\"PIIDetector\",\"enabled\":true,\"params\":{}}]}}}";
            assertEquals(200, dss.post("api/admin/connections/save", "data=" + URLEncoder.encode(pii, StandardCharsets.UTF_8)).statusCode());
            // A query containing a name, sent through the pii connection, fails because its code
            // env was never created.
            JsonObject handedOff = complete(dss, key, "pii", "My name is John Smith");
            assertTrue(handedOff.get("errorMessage").getAsString().contains("PYTHON env INTERNAL_pii_detection_v1 not found"), handedOff.toString());

            // each query is recorded in the audit trail, with its tokens when the provider answered
            String audit = dss.post("api/security/get-audit-buffer", "includeAllCalls=false").body();
            assertTrue(audit.contains("\"errorCode\":\"ERR_LLM_QUERY_FORBIDDEN_TERM\""), audit);
            assertTrue(audit.contains("\"llmConnection\":\"CONTAINS_IGNORE_CASE\",\"llmType\":\"OPENAI\",\"llmModel\":\"m1\",\"promptTokens\":3,\"completionTokens\":5"), audit);

            // the mesh's own limit on the provider's completion tokens: a query's tokens are charged once it answered,
            // and the next query would wait for them longer than the mesh allows
            JsonObject settings = json(dss.get("api/admin/get-general-settings"));
            // The whole general settings object is read, changed in place and saved back. The
            // change sets the OpenAI completion default to 1 token per minute, unmanaged, with no
            // per-model overrides.
            settings.getAsJsonObject("generativeAISettings").getAsJsonObject("rateLimitingSettings").add("perProviderSettings",
                    JsonParser.parseString("{\"OpenAI\":{\"completionDefault\":{\"tokensPerMinute\":1,\"managed\":false},\"perModelConfigs\":{}}}"));
            assertEquals(200, dss.post("api/admin/save-general-settings", "data=" + URLEncoder.encode(settings.toString(), StandardCharsets.UTF_8)).statusCode());
            // 15 words, so the echo "You said: " plus these words is 17 completion tokens, far
            // above the one-token budget.
            String words = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen";
            // The first query still answers; the second is refused, and its message names the TPM
            // limit.
            assertTrue(complete(dss, key, "CONTAINS_IGNORE_CASE", words).get("ok").getAsBoolean());
            JsonObject limited = complete(dss, key, "CONTAINS_IGNORE_CASE", words);
            assertTrue(limited.get("errorMessage").getAsString().contains("subject to TPM limits"), limited.toString());
        } finally {
            stub.process.destroy();
        }
    }

    @Test
    void closingAStreamedCompletionEarlyDoesNotWaitForItsEnd() throws Exception {
        // Configures the in-process app on the temp directory before the transport is built; no
        // backend process runs in this test.
        DKUApp.configureNoConfig(tmp.toString(), tmp.toString());
        // Released in the finally block; until then the handler keeps streaming, so close cannot
        // wait for a natural end.
        CountDownLatch testDone = new CountDownLatch(1);
        // Port 0 binds an ephemeral port on the loopback address; the port is read back for the
        // transport URL.
        HttpServer provider = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // a completion streamed until the test is over
        provider.createContext("/", ex -> {
            // A length of 0 makes the JDK server send a chunked body of open-ended length.
            ex.sendResponseHeaders(200, 0);
            try {
                // Writes one empty SSE event every 100 ms until the latch opens. If a write fails
                // because the client closed, the exception ends the loop.
                while (!testDone.await(100, TimeUnit.MILLISECONDS)) {
                    ex.getResponseBody().write("data: {}\n\n".getBytes(StandardCharsets.UTF_8));
                    ex.getResponseBody().flush();
                }
            } catch (Exception e) {
                // the client went away
            }
            ex.close();
        });
        provider.start();
        // The transport points at the local server's base URL with empty maps and lists and
        // default network settings; try-with-resources closes it after the check.
        try (ExternalJSONRawLLMTransport transport = new ExternalJSONRawLLMTransport(new ExternalJSONRawLLMTransport.TransportConfig(
                "http://127.0.0.1:" + provider.getAddress().getPort(), Map.of(), List.of(),
                new AbstractLLMConnection.HTTPBasedLLMNetworkSettings(), null, null, null, null), false, false)) {
            InputStream stream = transport.postStream("chat/completions", Map.of(), new JsonObject());
            // Reading one byte confirms the stream is live before it is closed mid-response.
            assertTrue(stream.read() >= 0);
            // close must return within 10 seconds while the server is still streaming;
            // assertTimeoutPreemptively runs it on another thread and fails the test if it
            // overruns.
            assertTimeoutPreemptively(Duration.ofSeconds(10), stream::close);
        } finally {
            // Opening the latch lets the handler leave its loop, and stop(0) shuts the server down
            // without a grace delay.
            testDone.countDown();
            provider.stop(0);
        }
    }

    /**
     * Builds llmId openai:<connection>:chat and returns the first per-query response. The prompt
     * is pasted into the JSON as is, so it must not hold quotes or backslashes.
     */
    private static JsonObject complete(BackendProcess dss, String key, String connection, String prompt) throws Exception {
        return json(call(dss, key, "completions", "{\"llmId\":\"openai:" + connection + ":chat\",\"queries\":[{\"messages\":[{\"role\":\"user\","
                + "\"content\":\"" + prompt + "\"}]}]}")).getAsJsonArray("responses").get(0).getAsJsonObject();
    }

    /**
     * Basic auth with the key as user name and an empty password.
     */
    private static String auth(String key) {
        return "Basic " + Base64.getEncoder().encodeToString((key + ":").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Paths are relative to project P1's LLM endpoints, sent as a JSON POST.
     */
    private static HttpResponse<String> call(BackendProcess dss, String key, String path, String body) throws Exception {
        return dss.send(HttpRequest.newBuilder(dss.uri("publicapi/projects/P1/llms/" + path))
                .header("Authorization", auth(key))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    /**
     * Asserts 200 first so a failing call shows its body.
     */
    private static JsonObject json(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }
}
