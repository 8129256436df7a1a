/*
 * Runs the event server as a child JVM on a free port, using a data dir whose config files the
 * test writes. It checks the path of an event from an HTTP POST to /events/ down to gzip files in
 * a filesystem connection, split into folders by topic and routing key. It then rewrites the
 * settings and triggers /configure/ with the shared secret the server leaves under run/. After
 * that it checks topic filtering and key-protected stats. Files show up only after the periodic
 * flush, so reads go through waitForLines, which polls the folder.
 */
package com.daltetra.dip.eventserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.ChildJvm;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Events posted to the event server land, one JSON line each, in the file target of the data dir. */
public class EventServerMainTest {
    @TempDir
    Path dipHome;

    private final HttpClient http = HttpClient.newHttpClient();

    /**
     * The target JSON is left without its closing brace so each settings text can append extra
     * fields before closing it. flushEveryS of 1 lets waitForLines see closed files within a few
     * polls.
     */
    private static final String TARGET = "{\"type\": \"FILE_LIKE_CONNECTION_PATH\", \"runAs\": \"admin\", \"fileLikeConnectionName\": \"events\","
            + " \"fileLikePathWithinConnection\": \"ev\", \"flushEveryS\": 1";

    @Test
    public void writesEventsToTheFileTargetAndReconfigures() throws Exception {
        Path config = Files.createDirectories(dipHome.resolve("config"));
        Path root = Files.createDirectories(dipHome.resolve("managed"));
        Files.writeString(config.resolve("dip.properties"), "");
        Files.writeString(config.resolve("connections.json"),
                "{\"connections\": {\"events\": {\"type\": \"Filesystem\", \"params\": {\"root\": \"" + root + "\"}}}}");
        Files.writeString(config.resolve("users.json"), "{\"users\": [{\"login\": \"admin\", \"groups\": [\"administrators\"],"
                + " \"sourceType\": \"LOCAL\", \"enabled\": true}], \"groups\": [{\"name\": \"administrators\", \"admin\": true}]}");
        Files.writeString(config.resolve("general-settings.json"), "{\"eventServerSettings\": {\"targets\": [" + TARGET + "}]}}");
        // Binds port 0 to get a free port number from the OS, closes the socket, and hands the
        // number to the child through DKU_EVENTSERVER_PORT.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String base = "http://127.0.0.1:" + port;
        ChildJvm server = ChildJvm.start(Map.of("DIP_HOME", dipHome.toString(), "DKUINSTALLDIR", dipHome.toString(),
                "DKU_EVENTSERVER_PORT", Integer.toString(port)), EventServerMain.class.getName());
        try {
            HttpResponse<String> resp = null;
            // Retries the first post up to 600 times at 500 ms, about five minutes, while the
            // child starts. An IOException means nothing is listening yet, and the liveness check
            // makes a crashed child fail at once with its output.
            for (int i = 0; i < 600 && resp == null; i++) {
                try {
                    resp = post(base + "/events/", "{\"topic\": \"clicks\", \"routingKey\": \"web\", \"events\": [{\"a\": 1}, {\"b\": \"x\"}]}", Map.of());
                } catch (java.io.IOException e) {
                    assertTrue(server.process.isAlive(), server.output());
                    Thread.sleep(500);
                }
            }
            assertEquals(200, resp.statusCode(), server.output());
            // A body with no topic and an empty events list is refused with 400.
            assertEquals(400, post(base + "/events/", "{\"events\": []}", Map.of()).statusCode());
            // Events land under the target path, then the topic folder, then the routing-key
            // folder, so topic "clicks" and key "web" give ev/clicks/web.
            List<String> lines = waitForLines(root.resolve("ev/clicks/web"), 2);
            assertTrue(lines.get(0).startsWith("{\"clientEvent\":{\"a\":1},\"origAddress\":\"127.0.0.1\""), lines.toString());
            assertTrue(lines.get(1).contains("{\"b\":\"x\"}"), lines.toString());

            // A hyphenated topic without routing key, and a topic and routing key that join to the same text, keep their own folders.
            assertEquals(200, post(base + "/events/", "{\"topic\": \"shop-eu\", \"events\": [{\"x\": 1}]}", Map.of()).statusCode());
            assertEquals(200, post(base + "/events/", "{\"topic\": \"shop\", \"routingKey\": \"eu\", \"events\": [{\"y\": 2}]}", Map.of()).statusCode());
            // "shop" plus key "eu" goes to ev/shop/eu, while topic "shop-eu" goes to ev/shop-eu.
            // Each folder must hold just its own single event.
            List<String> routed = waitForLines(root.resolve("ev/shop/eu"), 1);
            assertEquals(1, routed.size(), routed.toString());
            assertTrue(routed.get(0).contains("{\"y\":2}"), routed.toString());
            assertEquals(1, waitForLines(root.resolve("ev/shop-eu"), 1).size());

            // New settings: stats need a key, only topic "orders" reaches the target.
            Files.writeString(config.resolve("general-settings.json"), "{\"eventServerSettings\": {\"requireAuthenticationForStats\": true,"
                    + " \"statsAuthenticationKeys\": [{\"key\": \"k1\"}], \"targets\": [" + TARGET + ", \"topicsFiltering\": \"SELECTED\", \"topics\": [\"orders\"]}]}}");
            // The server writes this secret file under run/, and /configure/ accepts only a
            // request that carries it in the X-DKU-IPythonSharedSecret header.
            String secret = Files.readString(dipHome.resolve("run/shared-secret.txt")).trim();
            assertEquals(200, post(base + "/configure/", "", Map.of("X-DKU-IPythonSharedSecret", secret)).statusCode());
            assertEquals(200, post(base + "/events/", "{\"topic\": \"clicks\", \"events\": [{\"c\": 1}]}", Map.of()).statusCode());
            assertEquals(200, post(base + "/events/", "{\"topic\": \"orders\", \"events\": [{\"o\": 1}]}", Map.of()).statusCode());
            assertEquals(1, waitForLines(root.resolve("ev/orders"), 1).size());
            // With expected 0, waitForLines sleeps once and reads once. Files.walk also descends
            // into ev/clicks/web, so the count 2 is the two earlier events, and the filtered "c"
            // event must not have added a line.
            assertEquals(2, waitForLines(root.resolve("ev/clicks"), 0).size());

            // Stats now need authentication: with no header the answer is 401. Basic auth with key
            // k1 and an empty password gets 200.
            assertEquals(401, get(base + "/stats/", null).statusCode());
            HttpResponse<String> stats = get(base + "/stats/", "Basic " + java.util.Base64.getEncoder().encodeToString("k1:".getBytes()));
            assertEquals(200, stats.statusCode());
            assertTrue(stats.body().contains("\"dku.eventserver.events.received\""), stats.body());
        } finally {
            // Stops the child and waits for it, even when an assertion failed, so the process does
            // not outlive the test.
            server.process.destroy();
            server.process.waitFor();
        }
    }

    private HttpResponse<String> post(String url, String body, Map<String, String> headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body));
        headers.forEach(b::header);
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> get(String url, String auth) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url));
        if (auth != null) {
            b.header("Authorization", auth);
        }
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The lines of the gzip files under dir, once the periodic flush has closed them. */
    private static List<String> waitForLines(Path dir, int expected) throws Exception {
        List<String> lines = List.of();
        // The i == 0 term forces at least one sleep and read, even when expected is 0. Polling
        // stops at 600 rounds of 500 ms, and whatever was last read is returned even if short;
        // callers assert the count.
        for (int i = 0; i < 600 && (i == 0 || lines.size() < expected); i++) {
            Thread.sleep(500);
            if (Files.isDirectory(dir)) {
                try (Stream<Path> files = Files.walk(dir)) {
                    // Walks recursively, keeps only .gz files and sorts them by path, so the lines
                    // come out in file-name order across subfolders.
                    lines = files.filter(p -> p.toString().endsWith(".gz")).sorted().flatMap(EventServerMainTest::gunzipLines).collect(Collectors.toList());
                }
            }
        }
        return lines;
    }

    private static Stream<String> gunzipLines(Path gz) {
        try (InputStream in = new GZIPInputStream(Files.newInputStream(gz))) {
            // Reads the whole file before the stream closes. A file that fails to decompress gives
            // no lines this round, so a later poll tries it again.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().collect(Collectors.toList()).stream();
        } catch (java.io.IOException e) {
            return Stream.of();
        }
    }
}
