/*
 * A first backend start creates the data directory and a global admin key; after it stops,
 * install.ini is rewritten to name the agent management product and the backend main class is
 * started again in a child JVM on the same port and home. Once it answers a ping, the test reads
 * the settings through the public API, checks that a stale revision is refused with 409, saves a
 * change with the fetched revision and reads it back. It then logs in through the UI routes, saves
 * the settings with a null schedule mode and checks that the public API reports MINUTES.
 */
package com.daltetra.dip.server.api.mira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.BackendProcess;
import com.daltetra.dip.testutil.ChildJvm;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The agent management settings through the public API, on a backend whose install is the agent management product. */
class PublicAPIMiraSettingsControllerTest {

    @Test
    void readsAndSavesTheSettingsAndRefusesAStaleRevision() throws Exception {
        // A new temporary directory on each run, so the first start always begins from an empty
        // home.
        Path home = Files.createTempDirectory("mira-dss");
        String key;
        int port;
        // The setup and a first start make the data dir and a global key; the install then names the product.
        try (BackendProcess first = BackendProcess.start(home, Map.of())) {
            port = first.port;
            // The key's JSON definition goes URL-encoded as the form field key; the response's key
            // field is used for Basic auth later.
            key = JsonParser.parseString(first.post("api/admin/publicapi/create-global-key", "key="
                    + URLEncoder.encode("{\"label\":\"k\",\"globalPermissions\":{\"admin\":true}}", StandardCharsets.UTF_8)).body())
                    .getAsJsonObject().get("key").getAsString();
        }
        Files.writeString(home.resolve("install.ini"), "[general]\nnodetype = design\nproduct = agent_management\n\n[git]\nmode = global\n");
        Path root = Path.of("").toAbsolutePath();
        while (!Files.isDirectory(root.resolve("003_com"))) root = root.getParent();
        ChildJvm backend = ChildJvm.start(Map.of("DIP_HOME", home.toString(), "DKUINSTALLDIR", root.resolve("003_com/src/main").toString(),
                "DKU_BACKEND_PORT", Integer.toString(port), "DKU_NO_XSRF", "1", "JAVA_TOOL_OPTIONS", "-Xmx2g"), "com.daltetra.dip.DSSBackendMain");
        try {
            HttpClient client = HttpClient.newHttpClient();
            String base = "http://127.0.0.1:" + port + "/dip/";
            String auth = "Basic " + Base64.getEncoder().encodeToString((key + ":").getBytes(StandardCharsets.UTF_8));
            // 300,000 ms gives the child JVM five minutes to start answering.
            long deadline = System.currentTimeMillis() + 300_000;
            while (true) {
                try {
                    // A connection error or any status other than 200 leads to another try one
                    // second later.
                    if (client.send(HttpRequest.newBuilder(URI.create(base + "api/ping")).build(), HttpResponse.BodyHandlers.ofString()).statusCode() == 200) break;
                } catch (java.io.IOException e) {
                    // not listening yet
                }
                // Stops waiting as soon as the child process has died, and puts its output into
                // the failure.
                if (!backend.process.isAlive() || System.currentTimeMillis() > deadline) throw new AssertionError(backend.output());
                Thread.sleep(1000);
            }
            // Each request takes a copy() of this builder, so setting a method and body never
            // changes the shared URI and headers.
            HttpRequest.Builder settings = HttpRequest.newBuilder(URI.create(base + "publicapi/agent-management/settings"))
                    .header("Authorization", auth).header("Content-Type", "application/json");
            JsonObject read = JsonParser.parseString(client.send(settings.copy().GET().build(), HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
            // The read settings must carry fetchedRevision, which the later save sends back
            // unchanged.
            assertTrue(read.has("fetchedRevision"), read.toString());

            // A body holding only the revision "stale" must be refused with 409 and a body naming
            // STALE_REVISION.
            HttpResponse<String> stale = client.send(settings.copy().PUT(HttpRequest.BodyPublishers.ofString("{\"fetchedRevision\":\"stale\"}")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(409, stale.statusCode());
            assertTrue(stale.body().contains("STALE_REVISION"), stale.body());

            // read still holds the revision just fetched, so this save is accepted.
            read.addProperty("aiAlertsAdditionalInstructions", "Be brief");
            HttpResponse<String> saved = client.send(settings.copy().PUT(HttpRequest.BodyPublishers.ofString(read.toString())).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, saved.statusCode(), saved.body());
            assertEquals("Be brief", JsonParser.parseString(client.send(settings.copy().GET().build(), HttpResponse.BodyHandlers.ofString()).body())
                    .getAsJsonObject().get("aiAlertsAdditionalInstructions").getAsString());

            // The UI's save of settings with no alert evaluation schedule mode keeps a mode that schedules.
            HttpClient ui = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
            assertEquals(200, ui.send(HttpRequest.newBuilder(URI.create(base + "api/login?login=admin&password=admin")).POST(HttpRequest.BodyPublishers.noBody())
                    .build(), HttpResponse.BodyHandlers.ofString()).statusCode());
            // Gson writes JsonNull as an explicit null, so the UI route receives the field present
            // but empty.
            read.add("alertEvaluationScheduleMode", JsonNull.INSTANCE);
            HttpResponse<String> uiSaved = ui.send(HttpRequest.newBuilder(URI.create(base + "api/mira/settings/save")).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("settings=" + URLEncoder.encode(read.toString(), StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, uiSaved.statusCode(), uiSaved.body());
            assertEquals("MINUTES", JsonParser.parseString(client.send(settings.copy().GET().build(), HttpResponse.BodyHandlers.ofString()).body())
                    .getAsJsonObject().get("alertEvaluationScheduleMode").getAsString());
        } finally {
            // The finally block kills the child JVM and waits for it to exit, even when an
            // assertion has failed.
            backend.process.destroy();
            backend.process.waitFor();
        }
    }
}
