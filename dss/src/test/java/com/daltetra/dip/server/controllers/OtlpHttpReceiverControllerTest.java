/*
 * Runs a full backend in a child JVM and drives it over HTTP. A first backend run creates an admin
 * API key. The home is then rewritten as an agent management design node and started again on the
 * same port. The test registers an OpenTelemetry receiver platform, posts hand-encoded OTLP
 * protobuf traces, then polls the agent, metric, alert, risk and topic endpoints until each shows
 * the values implied by those traces and the written data. The fields client, base and auth are
 * set only once the backend answers, and send and sendTrace both rely on them.
 */
package com.daltetra.dip.server.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.BackendProcess;
import com.daltetra.dip.testutil.ChildJvm;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Agent monitoring: OTLP protobuf traces sent to an OpenTelemetry receiver platform discover their agent, are written
 * to its monitoring dataset once monitoring is set up, feed the agent's performance metrics, raise an alert by a rule, and the
 * agent's risk assessment gives the risk exposure view; the topic modeling view sums its aggregated topics.
 */
class OtlpHttpReceiverControllerTest {
    /**
     * Holds cookies, so the admin form login later in the test carries over to the calls that
     * follow on this client.
     */
    private HttpClient client;
    /**
     * Root URL of the backend, ending in /dip/, to which every relative path is appended.
     */
    private String base;
    /**
     * Basic auth header value, with the API key as user name and an empty password.
     */
    private String auth;

    @Test
    void tracesFeedTheAgentMetricsAlertsRiskAndTopicViews() throws Exception {
        // One home dir for both backend runs, so the key created in the first run can still be
        // used in the second.
        Path home = Files.createTempDirectory("mira-otlp");
        String key;
        int port;
        // The first run only mints a global admin key and records its port, which the child JVM
        // below is started on.
        try (BackendProcess first = BackendProcess.start(home, Map.of())) {
            port = first.port;
            key = JsonParser.parseString(first.post("api/admin/publicapi/create-global-key", "key="
                    + URLEncoder.encode("{\"label\":\"k\",\"globalPermissions\":{\"admin\":true}}", StandardCharsets.UTF_8)).body())
                    .getAsJsonObject().get("key").getAsString();
        }
        // Written after the first backend has stopped, so the next start runs as a design node for
        // product agent_management with global git mode.
        Files.writeString(home.resolve("install.ini"), "[general]\nnodetype = design\nproduct = agent_management\n\n[git]\nmode = global\n");
        // a trace is complete once idle for 500 ms (instead of 10 s)
        Files.writeString(home.resolve("config/dip.properties"), "dku.mira.opentelemetry.traceAssembly.idleTimeoutMs=500\n", StandardOpenOption.APPEND);
        // Walks up from the working directory to the folder that contains 003_com, whose src/main
        // is passed as DKUINSTALLDIR.
        Path root = Path.of("").toAbsolutePath();
        while (!Files.isDirectory(root.resolve("003_com"))) root = root.getParent();
        ChildJvm backend = ChildJvm.start(Map.of("DIP_HOME", home.toString(), "DKUINSTALLDIR", root.resolve("003_com/src/main").toString(),
                "DKU_BACKEND_PORT", Integer.toString(port), "DKU_NO_XSRF", "1", "JAVA_TOOL_OPTIONS", "-Xmx2g"), "com.daltetra.dip.DSSBackendMain");
        try {
            client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
            base = "http://127.0.0.1:" + port + "/dip/";
            auth = "Basic " + Base64.getEncoder().encodeToString((key + ":").getBytes(StandardCharsets.UTF_8));
            // Polls api/ping once a second for up to 300 s; an IOException only means the server
            // is not listening yet.
            long deadline = System.currentTimeMillis() + 300_000;
            while (true) {
                try {
                    if (client.send(HttpRequest.newBuilder(URI.create(base + "api/ping")).build(), HttpResponse.BodyHandlers.ofString()).statusCode() == 200) break;
                } catch (java.io.IOException e) {
                    // not listening yet
                }
                // Fails at once with the child's output if the process died, instead of waiting
                // out the deadline.
                if (!backend.process.isAlive() || System.currentTimeMillis() > deadline) throw new AssertionError(backend.output());
                Thread.sleep(1000);
            }
            // Prefix shared by all agent management public API paths below.
            String am = "publicapi/agent-management/";
            assertEquals(201, send(am + "platforms", "POST", "{\"id\":\"otel\",\"displayName\":\"OTel\",\"type\":\"OpenTelemetryReceiver\"}").statusCode());
            JsonObject settings = JsonParser.parseString(send(am + "platforms/otel/settings", "GET", null).body()).getAsJsonObject();
            // Settings are read, patched and written back whole: a 500 ms flush interval, and a
            // permission entry granting admin sendOtlpTraces.
            settings.addProperty("flushIntervalMs", 500);
            settings.add("permissions", JsonParser.parseString("[{\"user\":\"admin\",\"read\":true,\"write\":true,\"admin\":true,\"sendOtlpTraces\":true}]"));
            assertEquals(200, send(am + "platforms/otel/settings", "PUT", settings.toString()).statusCode());

            // JSON is refused: the receiver takes OTLP protobuf only
            HttpResponse<String> json = send("api/otlp/otel/v1/traces", "POST", "{}");
            // 415 is Unsupported Media Type: the body sent as application/json is refused.
            assertEquals(415, json.statusCode());

            // Trace 1 makes the platform discover one agent, named after the resource's
            // service.name, weather-agent.
            assertEquals(200, sendTrace(1).statusCode());
            JsonArray agents = JsonParser.parseString(send(am + "agents/search", "POST", "{}").body()).getAsJsonObject().getAsJsonArray("agents");
            assertEquals(1, agents.size());
            JsonObject agent = agents.get(0).getAsJsonObject();
            assertEquals("weather-agent", agent.get("displayName").getAsString());
            String agentId = agent.get("id").getAsString();
            // the first trace is dropped once assembled, as the backend logs: its agent is not monitored yet
            for (long end = System.currentTimeMillis() + 120_000; !backend.output().contains("is not monitored"); Thread.sleep(500)) {
                if (System.currentTimeMillis() > end) throw new AssertionError("the first trace was not dropped:\n" + backend.output());
            }

            assertEquals(200, send("publicapi/projects/", "POST", "{\"projectKey\":\"MIRA\",\"name\":\"Mira\",\"owner\":\"admin\"}").statusCode());
            // Sets up monitoring in project MIRA on connection filesystem_managed, with no first
            // fetch and no uptime tests; the response must list the agent as configured.
            String setup = send(am + "platforms/otel/agents/actions/setup-monitoring", "POST", "{\"agentIds\":[\"" + agentId
                    + "\"],\"runFirstFetch\":false,\"includeInUptimeTests\":false,\"projectKey\":\"MIRA\",\"connectionName\":\"filesystem_managed\"}").body();
            assertTrue(setup.contains("\"configuredAgentIds\":[\"" + agentId + "\"]"), setup);

            // Trace 2 differs from trace 1 in the last byte of its trace id, so it is assembled as
            // a new trace.
            assertEquals(200, sendTrace(2).statusCode());
            long now = System.currentTimeMillis();
            // Asks for DAY buckets from one day before now to one day after, so the bucket holding
            // trace 2 is in range.
            String metrics = "{\"bucket\":\"DAY\",\"fromTimestamp\":" + (now - 86_400_000L) + ",\"toTimestamp\":" + (now + 86_400_000L)
                    + ",\"metrics\":[\"activity.interactions\",\"consumption.tokens.input\",\"consumption.tokens.output\"]}";
            String rows = "";
            // the trace is assembled after its idle timeout, then written and indexed by the dataset worker
            for (long end = System.currentTimeMillis() + 300_000; !rows.contains("1,12,30") && System.currentTimeMillis() < end; ) {
                Thread.sleep(1000);
                JsonElement series = JsonParser.parseString(send(am + "agents/metrics/buckets", "POST", metrics).body()).getAsJsonArray().get(0);
                rows = series.getAsJsonObject().getAsJsonArray("rows").toString();
            }
            assertTrue(rows.contains("1,12,30"), "one interaction, 12 input and 30 output tokens: " + rows);

            // an alert rule on the agent's output tokens opens a warning once evaluated
            String agentPath = am + "platforms/otel/agents/" + agentId;
            // An HOUR-bucketed rule on output tokens, current bucket included, with a fixed
            // warning threshold of 20; trace 2 has 30 output tokens, which is above it.
            assertEquals(200, send(agentPath + "/alert-configurations", "POST", "{\"name\":\"tokens\",\"subjectId\":\"consumption.tokens.output\","
                    + "\"evaluationSettings\":{\"type\":\"TIME_BUCKETED_METRIC\",\"granularity\":\"HOUR\",\"includeCurrentBucket\":true,"
                    + "\"detectionPolicy\":{\"type\":\"FIXED_THRESHOLD\",\"warningThreshold\":20}}}").statusCode());
            // Evaluation is requested explicitly, but the alert may appear only later, so alert
            // search is polled for up to 300 s.
            assertEquals(200, send(agentPath + "/actions/evaluate-alerts", "POST", "{}").statusCode());
            String alerts = "";
            for (long end = System.currentTimeMillis() + 300_000; !alerts.contains("\"severity\":\"WARNING\"") && System.currentTimeMillis() < end; ) {
                Thread.sleep(1000);
                alerts = send(am + "alerts/search", "POST", "{}").body();
            }
            assertTrue(alerts.contains("\"severity\":\"WARNING\"") && alerts.contains("\"state\":\"OPEN\""), alerts);

            // the risk view: a taxonomy replacing the shipped default, the agent's assessment, the exposure computed from it
            String revision = json(send(am + "risk-taxonomy", "GET", null)).get("fetchedRevision").getAsString();
            String taxonomy = "\"taxonomy\":{\"agentCategories\":[{\"id\":\"privacy\",\"title\":\"Privacy\",\"risks\":[{\"id\":\"pii-leak\","
                    + "\"title\":\"PII leak\",\"controls\":[{\"id\":\"pii-guardrail\",\"description\":\"PII guardrail\"}]}]}]}";
            // Replacing the taxonomy is first refused with 409. The refusal's details carry an
            // impactFingerprint, and the second PUT sends it back as expectedImpactFingerprint to
            // be accepted.
            HttpResponse<String> unreviewed = send(am + "risk-taxonomy", "PUT", "{\"fetchedRevision\":\"" + revision + "\"," + taxonomy + "}");
            assertEquals(409, unreviewed.statusCode(), unreviewed.body());
            String impact = JsonParser.parseString(unreviewed.body()).getAsJsonObject().getAsJsonObject("details").get("impactFingerprint").getAsString();
            assertEquals(200, send(am + "risk-taxonomy", "PUT", "{\"fetchedRevision\":\"" + revision + "\",\"expectedImpactFingerprint\":\"" + impact
                    + "\"," + taxonomy + "}").statusCode());
            // The agent's assessment has its own revision, read just before it is updated.
            String assessmentRevision = json(send(agentPath + "/risk-assessment", "GET", null)).get("fetchedRevision").getAsString();
            String assessment = "{\"associatedRisks\":[{\"riskId\":\"pii-leak\",\"likelihood\":4,\"impact\":5,\"controls\":{\"pii-guardrail\":{\"implemented\":false}}}]}";
            // Unlike the JSON calls, this update is sent as a form body: the URL-encoded
            // assessment JSON plus fetchedRevision.
            HttpRequest.Builder assess = HttpRequest.newBuilder(URI.create(base + agentPath + "/risk-assessment")).header("Authorization", auth)
                    .header("Content-Type", "application/x-www-form-urlencoded").PUT(HttpRequest.BodyPublishers.ofString("assessment="
                            + URLEncoder.encode(assessment, StandardCharsets.UTF_8) + "&fetchedRevision=" + assessmentRevision));
            assertEquals(200, client.send(assess.build(), HttpResponse.BodyHandlers.ofString()).statusCode());
            // The assessment has one risk with likelihood 4 and impact 5, and its only control is
            // not implemented. The asserted score of 20 equals 4 times 5, and one agent counts as
            // high exposure.
            JsonObject exposure = json(send(am + "risk-exposure", "GET", null)).getAsJsonObject("exposure");
            assertEquals(1, exposure.get("highExposureAgentCount").getAsInt());
            assertEquals(20, exposure.getAsJsonArray("riskExposures").get(0).getAsJsonObject().get("score").getAsInt());

            // topic modeling: the view is computed from the agent's aggregated topics dataset (written here as a recipe would)
            Files.createDirectories(home.resolve("managed_datasets/topics"));
            // Today's date in UTC between commas, spliced into each CSV row; it lies in the
            // current QUARTER queried below.
            String day = "," + LocalDate.now(ZoneOffset.UTC) + ",";
            Files.writeString(home.resolve("managed_datasets/topics/topics.csv"), "infra_name,agent_id,day,primary_topic,count\n"
                    + "otel," + agentId + day + "Weather,3\notel," + agentId + day + "Weather,2\notel," + agentId + day + "Travel,15\n");
            // Registers dataset topics in MIRA on filesystem_managed at path /topics, parsing the
            // header row and typing count as bigint.
            assertEquals(200, send("publicapi/projects/MIRA/datasets/", "POST", "{\"projectKey\":\"MIRA\",\"name\":\"topics\",\"type\":\"Filesystem\","
                    + "\"params\":{\"connection\":\"filesystem_managed\",\"path\":\"/topics\"},\"formatType\":\"csv\",\"formatParams\":{\"separator\":\",\","
                    + "\"style\":\"excel\",\"charset\":\"utf8\",\"parseHeaderRow\":true},\"schema\":{\"columns\":[{\"name\":\"infra_name\",\"type\":\"string\"},"
                    + "{\"name\":\"agent_id\",\"type\":\"string\"},{\"name\":\"day\",\"type\":\"string\"},{\"name\":\"primary_topic\",\"type\":\"string\"},"
                    + "{\"name\":\"count\",\"type\":\"bigint\"}]}}").statusCode());
            // Agent settings are fetched, topic modeling is enabled and pointed at MIRA.topics,
            // and the settings are written back without toolInferenceRecipeId; json asserts the
            // PUT returned 200.
            JsonObject agentSettings = json(send(agentPath + "/settings", "GET", null));
            agentSettings.getAsJsonObject("configuration").addProperty("enableTopicModeling", true);
            agentSettings.getAsJsonObject("configuration").addProperty("modeledTopicsAggregatedDatasetId", "MIRA.topics");
            agentSettings.remove("toolInferenceRecipeId");
            json(send(agentPath + "/settings", "PUT", agentSettings.toString()));
            // Logs in as admin with the form endpoint; the client's CookieManager keeps the
            // session for the api/mira call.
            HttpRequest login = HttpRequest.newBuilder(URI.create(base + "api/login")).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("login=admin&password=admin")).build();
            assertEquals(200, client.send(login, HttpResponse.BodyHandlers.ofString()).statusCode());
            JsonObject topics = json(send("api/mira/agents/topic-modeling/get?infraName=otel&agentId=" + agentId + "&periodicity=QUARTER", "GET", null));
            assertEquals(20, topics.get("currentPeriodTotal").getAsInt(), topics.toString());
            JsonObject top = topics.getAsJsonArray("topics").get(0).getAsJsonObject();
            assertEquals("Travel", top.get("topic").getAsString());
            assertEquals(75.0, top.get("currentSharePct").getAsDouble());
        } finally {
            // The child JVM is killed and awaited whatever the outcome, so it does not outlive the
            // test.
            backend.process.destroy();
            backend.process.waitFor();
        }
    }

    /**
     * Asserts status 200, using the body as the failure message, then parses the body as a JSON
     * object.
     */
    private static JsonObject json(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /**
     * Sends with the key's Basic auth and a JSON content type; a null body, as passed for GET,
     * becomes an empty body.
     */
    private HttpResponse<String> send(String path, String method, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", auth)
                .header("Content-Type", "application/json");
        return client.send(request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** One OTLP export: an agent span and its chat span (12 input, 30 output tokens) of service weather-agent. */
    private HttpResponse<String> sendTrace(int id) throws Exception {
        // Sixteen-byte trace id that is all zero except its last byte, so each id passed gives a
        // distinct trace.
        byte[] traceId = new byte[16];
        traceId[15] = (byte) id;
        // OTLP span times are nanoseconds since the epoch, so milliseconds are multiplied by 1 000
        // 000.
        long end = System.currentTimeMillis() * 1_000_000L;
        // Root span with span id 1 and no parent, lasting from 5 s before end to end. OTLP Span
        // fields 1, 2, 5, 7, 8 and 9 are trace_id, span_id, name, start time, end time and
        // attributes.
        byte[] root = concat(field(1, traceId), field(2, new byte[]{0, 0, 0, 0, 0, 0, 0, 1}), field(5, str("invoke_agent weather")),
                fixed64(7, end - 5_000_000_000L), fixed64(8, end), field(9, keyValue("gen_ai.operation.name", "invoke_agent")));
        // Chat span with id 2 and parent span id (field 4) 1, running from 4 s to 1 s before end.
        // Its attributes give provider, model, the chat operation and 12 input and 30 output
        // tokens.
        byte[] chat = concat(field(1, traceId), field(2, new byte[]{0, 0, 0, 0, 0, 0, 0, 2}), field(4, new byte[]{0, 0, 0, 0, 0, 0, 0, 1}),
                field(5, str("chat gpt-stub")), fixed64(7, end - 4_000_000_000L), fixed64(8, end - 1_000_000_000L),
                field(9, keyValue("gen_ai.provider.name", "openai")), field(9, keyValue("gen_ai.request.model", "gpt-stub")),
                field(9, keyValue("gen_ai.operation.name", "chat")), field(9, intKeyValue("gen_ai.usage.input_tokens", 12)),
                field(9, intKeyValue("gen_ai.usage.output_tokens", 30)));
        // ExportTraceServiceRequest field 1 holds resource_spans. That holds a resource (1), whose
        // attribute (1) is service.name, and scope_spans (2), whose spans (2) list the chat span
        // before its parent.
        byte[] payload = field(1, concat(field(1, field(1, keyValue("service.name", "weather-agent"))), field(2, concat(field(2, chat), field(2, root)))));
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "api/otlp/otel/v1/traces")).header("Authorization", auth)
                .header("Content-Type", "application/x-protobuf").POST(HttpRequest.BodyPublishers.ofByteArray(payload)).build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static byte[] str(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Encodes a KeyValue: the key as field 1, the value as an AnyValue whose field 1 is the string
     * value.
     */
    private static byte[] keyValue(String key, String value) {
        return concat(field(1, str(key)), field(2, field(1, str(value))));
    }

    /**
     * Like keyValue, but the AnyValue holds int_value, field 3, as a varint: tag 3<<3 is 24, which
     * is wire type 0.
     */
    private static byte[] intKeyValue(String key, long value) {
        return concat(field(1, str(key)), field(2, concat(varint(3 << 3), varint(value))));
    }

    /**
     * Length-delimited field: tag number<<3|2, then the data length as a varint, then the data.
     * For example, field 1 with three bytes starts 0x0A 0x03.
     */
    private static byte[] field(int number, byte[] data) {
        return concat(varint((long) number << 3 | 2), varint(data.length), data);
    }

    /**
     * Fixed 64-bit field: tag number<<3|1, then the value as 8 little-endian bytes. For example,
     * field 7 gives tag 57.
     */
    private static byte[] fixed64(int number, long value) {
        return concat(varint((long) number << 3 | 1), ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array());
    }

    /**
     * Base-128 varint: seven bits per byte, lowest first, with the high bit set on every byte but
     * the last. For example, 300 gives 0xAC 0x02.
     */
    private static byte[] varint(long value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while ((value & ~0x7FL) != 0) {
            out.write((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }
}
