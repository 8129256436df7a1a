/*
 * Runs one backend process for the whole class, with project P1 and a project-level API key
 * created once in start and shared by every test through static fields. Most calls go to the
 * public API through request and send, which attach Basic authorization built from that key; send
 * also demands a 200 reply. Admin routes (project creation, connections, channels) go through
 * backend.post instead. The metric test posts events to an intercom route guarded by a secret read
 * from the data directory. The mail test runs a one-shot SMTP listener on a background thread
 * while the backend sends to it.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.testutil.BackendProcess;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * An agent's dataset lookup tool (a visual agent using it: VisualAgentTest); an agent asked for without a type; agents' operational
 * metrics; a knowledge bank created through the public API (built, searched and queried: KnowledgeBanksTest); a mail sent through an
 * SMTP messaging channel.
 */
class AgentsKnowledgeBanksAndMessagingTest {
    /**
     * Set in start and closed in stop; it stays null if the start fails, which stop checks.
     */
    static BackendProcess backend;
    /**
     * API key of P1 with project admin rights, read by auth for every public API call.
     */
    static String key;

    @BeforeAll
    static void start() throws Exception {
        // the install's launcher opens java.base to the backend, whose JSON serialization reflects on JDK classes
        backend = BackendProcess.start(Files.createTempDirectory("agents-dss"),
                Map.of("JAVA_TOOL_OPTIONS", "-Xmx2g --add-opens=java.base/java.lang=ALL-UNNAMED"));
        // The project must exist before the next line can create a key scoped to it.
        assertEquals(200, backend.post("api/projects/create", "projectKey=P1&name=P1").statusCode());
        // The key's settings are form-encoded as one JSON value; the reply's key field is then
        // used as the Basic user name.
        key = JsonParser.parseString(backend.post("api/admin/publicapi/create-project-api-key", "key="
                + enc("{\"projectKey\":\"P1\",\"label\":\"t\",\"projectPrivileges\":{\"admin\":true}}")).body()).getAsJsonObject().get("key").getAsString();
    }

    @AfterAll
    static void stop() throws Exception {
        if (backend != null) backend.close();
    }

    @Test
    void datasetLookupToolReportsNoMatchAndRefusesOtherColumns() throws Exception {
        // Declares the dataset and its schema first, so the upload below has a target.
        send("POST", "projects/P1/datasets/", "{\"projectKey\":\"P1\",\"name\":\"cities\",\"type\":\"UploadedFiles\",\"params\":{\"uploadConnection\":"
                + "\"filesystem_managed\"},\"formatType\":\"csv\",\"formatParams\":{\"style\":\"excel\",\"separator\":\",\",\"charset\":\"utf8\","
                + "\"parseHeaderRow\":true},\"schema\":{\"columns\":[{\"name\":\"city\",\"type\":\"string\"},{\"name\":\"country\",\"type\":\"string\"}]}}");
        // Uploads the two rows Lyon,FR and Oslo,NO as cities.csv; this must come before the
        // lookups, which read these rows.
        assertEquals(200, backend.send(PublicAPIProjectsDatasetsSQLTest.upload(HttpRequest.newBuilder(backend.uri("publicapi/projects/P1/datasets/cities/uploaded/files"))
                .header("Authorization", auth()), "cities.csv", "city,country\nLyon,FR\nOslo,NO\n".getBytes(StandardCharsets.UTF_8))).statusCode());
        // a signed-in user's tool creation needs a licensed profile: the tool is written as its DAO reads it
        Path tools = Files.createDirectories(backend.dipHome.resolve("config/projects/P1/agent-tools"));
        // Only city may be filtered on, while both columns are returned; the file name lookup.json
        // gives the tool id lookup, as the listing check below confirms.
        Files.writeString(tools.resolve("lookup.json"), "{\"name\":\"City lookup\",\"type\":\"DatasetRowLookup\",\"params\":{\"datasetRef\":\"cities\","
                + "\"usableLookupColumns\":[\"city\"],\"returnedColumns\":[\"city\",\"country\"]}}");
        assertTrue(send("GET", "projects/P1/agents/tools", null).contains("\"id\":\"lookup\""));

        // Rome is a value of the permitted column that matches none of the two rows, so the tool
        // answers with the no-match marker instead of failing.
        assertEquals("NO_MATCHING_RECORDS", lookup("city", "Rome").getAsJsonObject("output").get("response").getAsString());
        // Filtering on country, which is returned but not a lookup column, is refused in the
        // output's status and not by an HTTP error, since lookup goes through send and still needs
        // a 200.
        assertTrue(lookup("country", "FR").getAsJsonObject("output").get("status").getAsString().contains("not allowed"));
    }

    @Test
    void agentWithoutATypeIsRefusedAsAnInvalidType() throws Exception {
        // Uses backend.send directly because a refusal is expected, and send would fail on any
        // status other than 200.
        HttpResponse<String> r = backend.send(request("POST", "projects/P1/agents", "{\"name\":\"Untyped\"}"));
        // The lazy message, built only on failure, shows the status and at most the first 300
        // characters of the body.
        assertTrue(r.statusCode() >= 400 && r.body().contains("Invalid agent type"),
                () -> r.statusCode() + " " + r.body().substring(0, Math.min(300, r.body().length())));
    }

    @Test
    void agentOperationalMetricsAreAggregatedIntoTheAgentSeries() throws Exception {
        // A typed agent is created so the metric events below can name it by its id.
        String agentId = JsonParser.parseString(send("POST", "projects/P1/agents", "{\"type\":\"TOOLS_USING_AGENT\",\"name\":\"Measured\"}"))
                .getAsJsonObject().get("id").getAsString();
        // the agents' processes report each call through the backend's privileged intercom route
        String secret = Files.readString(backend.dipHome.resolve("run/shared-secret.txt")).trim();
        long now = System.currentTimeMillis();
        // Two calls: 2000 ms, successful, 10 prompt tokens; 1000 ms, failed, 5 prompt tokens. The
        // expected totals are 2 calls, 1 success, 15 prompt tokens and an average latency of (2000
        // + 1000) / 2 = 1500.0 ms.
        for (String call : new String[]{"\"durationMs\":2000,\"success\":true,\"promptTokens\":10,\"completionTokens\":4",
                "\"durationMs\":1000,\"success\":false,\"promptTokens\":5,\"completionTokens\":0"}) {
            // Each event is form-encoded under the event field and names the agent through
            // savedModelLoc; both start 2000 ms before now and end at now.
            assertEquals(200, backend.send(HttpRequest.newBuilder(backend.uri("api/pintercom/agent-operational-metrics/publish"))
                    .header("X-DKU-IPythonSharedSecret", secret).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("event=" + enc("{\"savedModelLoc\":{\"projectKey\":\"P1\",\"id\":\"" + agentId + "\"},"
                            + "\"startedAtMs\":" + (now - 2000) + ",\"endedAtMs\":" + now + "," + call + "}")))).statusCode());
        }
        // the events are stored by the next periodic flush (every minute), which may come between the two
        String calls = "";
        // Polls every 2 seconds for up to 300 seconds and stops once the summary starts with 2
        // calls; the query window begins 120 seconds before now, before both events started.
        for (long deadline = now + 300_000; System.currentTimeMillis() < deadline && !calls.startsWith("2 "); Thread.sleep(2000)) {
            for (var point : JsonParser.parseString(send("GET", "projects/P1/agents/" + agentId + "/operational-metrics/series?fromTimestampMs="
                    + (now - 120_000), null)).getAsJsonArray()) {
                JsonObject p = point.getAsJsonObject();
                // Empty points are skipped and each non-empty point overwrites calls, so the
                // summary reflects the last non-empty point of the series.
                if (p.get("callsTotal").getAsInt() > 0) {
                    calls = p.get("callsTotal") + " " + p.get("successesTotal") + " " + p.get("promptTokensTotal") + " " + p.get("avgLatencyMs");
                }
            }
        }
        // If the deadline passes first, calls holds the last partial summary or stays empty, and
        // this comparison reports it.
        assertEquals("2 1 15 1500.0", calls);
    }

    @Test
    void knowledgeBankIsCreatedAndListedThroughThePublicApi() throws Exception {
        // Registers a connection named llm with a chat model chat and an embedding model emb; the
        // bank below refers to emb through an id made of a type prefix, the connection name and
        // the model id.
        assertEquals(200, backend.post("api/admin/connections/save", "data=" + enc("{\"name\":\"llm\",\"type\":\"OpenAI\",\"usableBy\":\"ALL\","
                + "\"params\":{\"apiKey\":\"k\",\"models\":[{\"id\":\"chat\",\"providerId\":\"m1\",\"modelType\":\"COMPLETION_CHAT\"},"
                + "{\"id\":\"emb\",\"providerId\":\"m2\",\"modelType\":\"TEXT_EMBEDDING_EXTRACTION\"}]}}")).statusCode());
        // Creating the bank returns its generated id, which the listing must then contain.
        String kb = JsonParser.parseString(send("POST", "projects/P1/knowledge-banks/", "{\"name\":\"docs\",\"vectorStoreType\":\"FAISS\","
                + "\"embeddingLLMId\":\"openai:llm:emb\"}")).getAsJsonObject().get("id").getAsString();
        assertTrue(send("GET", "projects/P1/knowledge-banks", null).contains("\"id\":\"" + kb + "\""));
    }

    @Test
    void mailIsSentThroughAnSmtpMessagingChannel() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the channel settings;
        // the socket closes when the block ends, also on failure.
        try (ServerSocket smtp = new ServerSocket(0)) {
            // The listener starts waiting on a pool thread before the send, so the backend's
            // connection has somewhere to land.
            CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> receiveOneMail(smtp));
            // Saves the channel list as one SMTP channel named mail, usable by all users and
            // pointing at the local listener.
            assertEquals(200, backend.post("api/admin/integration-channels/save-all", "data=" + enc("[{\"id\":\"mail\",\"type\":\"smtp\","
                    + "\"permissions\":[{\"group\":\"$$ALL_USERS$$\",\"canUse\":true}],\"configuration\":{\"host\":\"127.0.0.1\",\"port\":"
                    + smtp.getLocalPort() + ",\"sender\":\"dss@example.org\"}}]")).statusCode());
            String boundary = "mailboundary";
            // Two parts, projectKey and the message JSON, each opened by the boundary with CRLF
            // line ends; the body closes with the boundary followed by two dashes.
            String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"projectKey\"\r\n\r\nP1\r\n--" + boundary
                    + "\r\nContent-Disposition: form-data; name=\"message\"\r\nContent-Type: application/json\r\n\r\n{\"to\":[\"ann@example.org\"],"
                    + "\"subject\":\"Build done\",\"body\":\"The build of P1 is done\",\"plainText\":true}\r\n--" + boundary + "--\r\n";
            HttpResponse<String> sent = backend.send(HttpRequest.newBuilder(backend.uri("publicapi/messaging-channels/mail/actions/send"))
                    .header("Authorization", auth()).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .POST(HttpRequest.BodyPublishers.ofString(body)));
            assertEquals(200, sent.statusCode(), sent.body());
            // Waits at most 300 seconds for the listener to return the recorded dialogue.
            String mail = received.get(300, java.util.concurrent.TimeUnit.SECONDS);
            // The recipient command, the subject header and the body text must all appear; the
            // whole dialogue is the failure message.
            assertTrue(mail.contains("RCPT TO:<ann@example.org>") && mail.contains("Subject: Build done") && mail.contains("The build of P1 is done"), mail);
        }
    }

    /** A mail server reduced to what a client needs to hand over one mail: accepts every command, returns the session. */
    private static String receiveOneMail(ServerSocket server) {
        StringBuilder session = new StringBuilder();
        try (Socket s = server.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            // SMTP clients wait for a 220 greeting before sending anything.
            out.print("220 test\r\n");
            out.flush();
            // True between the DATA command and the lone dot that ends the message.
            boolean data = false;
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                session.append(line).append('\n');
                // Inside the message, content lines get no reply and only the closing dot gets
                // 250. Outside it, DATA gets 354, QUIT gets 221 and any other command gets 250.
                String reply = data ? (line.equals(".") ? "250 ok" : null)
                        : line.startsWith("DATA") ? "354 go" : line.startsWith("QUIT") ? "221 bye" : "250 ok";
                // The mode flips after the reply is chosen, so the DATA line is answered as a
                // command and the dot as the end of the message.
                if (!data && line.startsWith("DATA")) data = true;
                else if (data && line.equals(".")) data = false;
                if (reply != null) {
                    out.print(reply + "\r\n");
                    out.flush();
                }
                // The dialogue ends after QUIT; a closed connection also ends it through a null
                // line.
                if (line.startsWith("QUIT")) break;
            }
        } catch (Exception e) {
            // The error is appended, not thrown, so it surfaces in the test's assertion message.
            session.append(e);
        }
        return session.toString();
    }

    private static JsonObject lookup(String column, String value) throws Exception {
        // The invocation body nests input twice around an EQUALS filter on one column; the tool's
        // whole JSON reply is returned.
        return JsonParser.parseString(send("POST", "projects/P1/agents/tools/lookup/invocations", "{\"input\":{\"input\":{\"filter\":"
                + "{\"operator\":\"EQUALS\",\"column\":\"" + column + "\",\"value\":\"" + value + "\"}}}}")).getAsJsonObject();
    }

    private static HttpRequest.Builder request(String method, String path, String json) {
        // A null json sends an empty body, as the GET calls need; every path is relative to
        // publicapi/.
        return HttpRequest.newBuilder(backend.uri("publicapi/" + path)).header("Authorization", auth()).header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
    }

    private static String send(String method, String path, String json) throws Exception {
        HttpResponse<String> r = backend.send(request(method, path, json));
        // Fails on any status other than 200, showing the method, the path and at most 500
        // characters of the body.
        assertEquals(200, r.statusCode(), () -> method + " " + path + ": " + r.body().substring(0, Math.min(500, r.body().length())));
        return r.body();
    }

    private static String auth() {
        // Basic credentials with the key as user name and an empty password: the key plus a colon,
        // Base64-encoded from UTF-8.
        return "Basic " + Base64.getEncoder().encodeToString((key + ":").getBytes(StandardCharsets.UTF_8));
    }

    private static String enc(String s) {
        // Encodes values for form bodies; spaces become plus signs.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
